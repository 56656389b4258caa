/*
 * Shows the splash layout for 1.5 seconds, then opens MainActivity and finishes itself so Back
 * does not return to the splash.
 */
package me.key.iwifimanager;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

public class SplashActivity extends Activity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.splash);
		new Handler().postDelayed(() ->
		{
			startActivity(new Intent(this, MainActivity.class));
			finish();
		}, 1500);
	}
}

/*
 * Screen that drives an eight-relay board over a socket link. Clicks become two-byte frames posted
 * to SocketThread.socketHandler, and the link reports back through this activity's handler with
 * connect success or failure, a state string and a disconnect request. The connected flag is
 * changed only in that handler and gates every send, so clicks made while unlinked are dropped.
 * Index i of every per-relay array belongs to relay i+1, and that relay's spinner chooses how its
 * button acts.
 */
package me.key.iwifimanager;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import me.key.iwifimanager.util.Global;

@SuppressLint("HandlerLeak")
public class MainActivity extends Activity
{
	/**
	 * Last relay state as a bitmask, bit n being relay n+1; toggle mode reads it.
	 */
	public static int receivedata;

	private static final int[] BTN = { R.id.btn_1, R.id.btn_2, R.id.btn_3,
			R.id.btn_4, R.id.btn_5, R.id.btn_6, R.id.btn_7, R.id.btn_8 };
	private static final int[] BTN_T = { R.id.btn_t1, R.id.btn_t2, R.id.btn_t3,
			R.id.btn_t4, R.id.btn_t5, R.id.btn_t6, R.id.btn_t7, R.id.btn_t8 };
	private static final int[] SP = { R.id.sp_1, R.id.sp_2, R.id.sp_3,
			R.id.sp_4, R.id.sp_5, R.id.sp_6, R.id.sp_7, R.id.sp_8 };

	private Button btnConnect;
	private EditText etIp, etPort;
	private Button[] buttons = new Button[8];
	private Button[] delayButtons = new Button[8];
	private Spinner[] spinners = new Spinner[8];
	private boolean connected;

	private Handler handler = new Handler()
	{
		public void handleMessage(Message msg)
		{
			switch (msg.what)
			{
				case Global.MY_CONNECT_SUCCESS:
					connected = true;
					btnConnect.setText(R.string.str_disconnect);
					break;
				case Global.MY_CONNECT_FAILLY:
					connected = false;
					btnConnect.setText(R.string.str_connect);
					break;
				case Global.MY_RECEIVE_MESSAGE:
					// "00000101": the last character is relay 1
					String state = (String) msg.obj;
					// The string is read right to left: "00000101" turns relays 1 and 3 green and
					// the rest light grey.
					for (int i = 0; i < 8; i++)
						buttons[i].setBackgroundColor(state.charAt(7 - i) == '1'
								? Color.GREEN : Color.LTGRAY);
					break;
				case Global.MY_RECONNECT:
					disconnect();
					break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		btnConnect = findViewById(R.id.btn_connect);
		etIp = findViewById(R.id.et_ip);
		etPort = findViewById(R.id.et_port);
		for (int i = 0; i < 8; i++)
		{
			final int n = i;
			buttons[i] = findViewById(BTN[i]);
			delayButtons[i] = findViewById(BTN_T[i]);
			spinners[i] = findViewById(SP[i]);
			spinners[i].setAdapter(new ArrayAdapter<String>(this,
					android.R.layout.simple_spinner_item, Global.MODE));
			// The button text is the relay's off delay in seconds, starting at one.
			delayButtons[i].setText("1");
			buttons[i].setOnClickListener(v -> switchRelay(n));
			delayButtons[i].setOnClickListener(v -> setDelay(n));
		}
		btnConnect.setOnClickListener(v -> connect());
		findViewById(R.id.btn_allon).setOnClickListener(v -> switchAll(0x10));
		findViewById(R.id.btn_alloff).setOnClickListener(v -> switchAll(0x00));
		findViewById(R.id.btn_help).setOnClickListener(v -> new AlertDialog.Builder(this)
				.setTitle(R.string.str_help)
				.setView(getLayoutInflater().inflate(R.layout.help, null)).show());
	}

	private void connect()
	{
		String ip = etIp.getText().toString();
		String port = etPort.getText().toString();
		// When linked, the button disconnects; otherwise a link starts only with both fields
		// filled, and connected changes only once the link reports back.
		if (connected)
			disconnect();
		else if (ip.length() > 0 && port.length() > 0)
			new SocketThread(handler, ip, Integer.parseInt(port)).start();
	}

	private void disconnect()
	{
		// Skipped without a live link, so a reconnect request on a dead link does nothing.
		if (connected)
			SocketThread.socketHandler.sendEmptyMessage(Global.DISSCONNET);
	}

	/**
	 * Sends the frame 0x0F, op: 0x00 + n turns relay n+1 off, 0x10 + n turns it on.
	 */
	private void send(int op)
	{
		if (!connected)
			return;
		Message msg = SocketThread.socketHandler.obtainMessage(Global.SEND_MESSAGE);
		msg.obj = new byte[] { 0x0F, (byte) op };
		SocketThread.socketHandler.sendMessage(msg);
	}

	private void switchAll(int op)
	{
		// Base 0x10 sends 0x10 to 0x17, all on; base 0x00 sends 0x00 to 0x07, all off.
		for (int i = 0; i < 8; i++)
			send(op + i);
	}

	private void switchRelay(int n)
	{
		String mode = (String) spinners[n].getSelectedItem();
		if (mode.equals(Global.MODE[2]))
		{
			// Toggle: with receivedata 0x05, n=0 finds its bit set and sends 0x00, while n=1 finds
			// it clear and sends 0x11.
			send(((receivedata >> n & 1) == 1 ? 0x00 : 0x10) + n);
			return;
		}
		send(0x10 + n);
		// The other modes switch on first. Pulse mode then switches off at once; any other mode
		// waits for the delay text read now, so "3" sends n 3000 ms later, and only if still
		// linked.
		if (mode.equals(Global.MODE[1]))
			send(n);
		else
			handler.postDelayed(() -> send(n), 1000 * Integer
					.parseInt(delayButtons[n].getText().toString()));
	}

	private void setDelay(int n)
	{
		final EditText input = (EditText) getLayoutInflater().inflate(R.layout.dialogview, null);
		new AlertDialog.Builder(this).setTitle(R.string.str_delay).setView(input)
				.setPositiveButton(android.R.string.ok, (dialog, which) ->
				{
					// Empty input keeps the old delay.
					if (input.length() > 0)
						delayButtons[n].setText(input.getText());
				}).show();
	}
}

/*
 * Robolectric tests that run MainActivity against a local ServerSocket playing the relay board.
 * Each test binds a fresh loopback port. connect() fills the fields, clicks Connect, accepts the
 * app's socket, checks the first frame 0x0F 0x18 and waits for the button to read Disconnect;
 * tests then write state bytes into the link and read frames back with expect. Replies from the
 * link's threads land on the paused main looper, which runs only when idled, so until polls with
 * short sleeps and idle(0).
 */
package me.key.iwifimanager;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.*;
import java.io.*;
import java.net.*;
import java.time.Duration;
import java.util.Set;
import java.util.function.BooleanSupplier;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest
{
	/**
	 * A fresh activity for each test, as JUnit builds a new instance per test method.
	 */
	private final MainActivity activity = Robolectric.setupActivity(MainActivity.class);
	private ServerSocket board;
	private Socket link;
	private InputStream in;

	@Before
	public void setUp() throws IOException
	{
		board = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
		// A connection that never comes fails accept after 5 s instead of hanging the test.
		board.setSoTimeout(5000);
	}

	@After
	public void tearDown() throws IOException
	{
		board.close();
	}

	private String text(int id)
	{
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private void click(int id)
	{
		activity.findViewById(id).performClick();
	}

	private void idle(int seconds)
	{
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
	}

	private void until(BooleanSupplier condition) throws InterruptedException
	{
		// At most 100 polls 50 ms apart, about 5 s, then a final assert fails on timeout.
		for (int i = 0; i < 100 && !condition.getAsBoolean(); i++)
		{
			Thread.sleep(50);
			idle(0);
		}
		assertTrue(condition.getAsBoolean());
	}

	private void connect(int port)
	{
		((EditText) activity.findViewById(R.id.et_ip)).setText("127.0.0.1");
		((EditText) activity.findViewById(R.id.et_port)).setText("" + port);
		click(R.id.btn_connect);
	}

	private void connect() throws Exception
	{
		connect(board.getLocalPort());
		link = board.accept();
		link.setSoTimeout(5000);
		in = link.getInputStream();
		expect(0x18);
		until(() -> text(R.id.btn_connect).equals("Disconnect"));
	}

	private void expect(int... ops) throws IOException
	{
		for (int op : ops)
			assertArrayEquals(new int[] { 0x0F, op }, new int[] { in.read(), in.read() });
	}

	private int colour(int id)
	{
		return ((ColorDrawable) activity.findViewById(id).getBackground()).getColor();
	}

	private void mode(int spinner, int mode)
	{
		((Spinner) activity.findViewById(spinner)).setSelection(mode);
	}

	private void ok()
	{
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle(0);
	}

	@Test
	public void emptyPortOrNoBoardStartsNoLink() throws Exception
	{
		// With empty fields nothing starts, and the relay click is dropped while unlinked.
		click(R.id.btn_connect);
		click(R.id.btn_1);
		ServerSocket closed = new ServerSocket(0);
		closed.close();
		connect(closed.getLocalPort());
		Throwable[] uncaught = new Throwable[1];
		Thread.setDefaultUncaughtExceptionHandler((thread, e) -> uncaught[0] = e);
		// 70000 is above the highest TCP port, 65535; like the refused port, it must fail without
		// an uncaught exception.
		connect(70000);
		Thread.sleep(500);
		idle(0);
		assertNull(uncaught[0]);
		assertEquals("Connect", text(R.id.btn_connect));
		connect();
	}

	@Test
	public void disconnectClosesTheLinkAndEndsItsThreads() throws Exception
	{
		Set<Thread> before = Thread.getAllStackTraces().keySet();
		connect();
		click(R.id.btn_connect);
		assertEquals(-1, in.read());
		until(() -> text(R.id.btn_connect).equals("Connect"));
		for (Thread thread : Thread.getAllStackTraces().keySet())
			if (!before.contains(thread) && thread.getClass().getName().startsWith(SocketThread.class.getName()))
			{
				thread.join(21000);
				assertFalse(thread.getClass().getName(), thread.isAlive());
			}
	}

	@Test
	public void stateColoursTheRelaysAndLatchToggles() throws Exception
	{
		connect();
		// 0x05 is binary 00000101: relays 1 and 3 on.
		link.getOutputStream().write(0x05);
		until(() -> activity.findViewById(R.id.btn_1).getBackground() instanceof ColorDrawable);
		assertEquals(Color.GREEN, colour(R.id.btn_1));
		assertEquals(Color.LTGRAY, colour(R.id.btn_2));
		assertEquals(Color.GREEN, colour(R.id.btn_3));
		// Index 2 is toggle mode; from 0x05, relay 1 goes off (0x00) and relay 2 goes on (0x11).
		mode(R.id.sp_1, 2);
		mode(R.id.sp_2, 2);
		click(R.id.btn_1);
		click(R.id.btn_2);
		expect(0x00, 0x11);
	}

	@Test
	public void pulseTimerAndAll() throws Exception
	{
		connect();
		// Pulse mode: 0x12 on, then 0x02 off at once.
		mode(R.id.sp_3, 1);
		click(R.id.btn_3);
		expect(0x12, 0x02);
		click(R.id.btn_t4);
		((EditText) ShadowAlertDialog.getLatestDialog().findViewById(R.id.input)).setText("3");
		ok();
		// A second dialog confirmed empty must leave the delay at 3.
		click(R.id.btn_t4);
		ok();
		assertEquals("3", text(R.id.btn_t4));
		click(R.id.btn_4);
		expect(0x13);
		// At 2 s the off frame is not yet due; after All on and one more second, 0x03 arrives
		// between the on and off runs.
		idle(2);
		click(R.id.btn_allon);
		idle(1);
		click(R.id.btn_alloff);
		expect(0x10, 0x11, 0x12, 0x13, 0x14, 0x15, 0x16, 0x17, 0x03, 0x00, 0x01, 0x02, 0x03, 0x04, 0x05, 0x06, 0x07);
	}

	@Test
	public void lostLinkLetsTheUserConnectAgain() throws Exception
	{
		connect();
		link.close();
		// Clicking All on in each poll sends on the closed link while the test waits for the
		// button to return to Connect.
		until(() ->
		{
			click(R.id.btn_allon);
			return text(R.id.btn_connect).equals("Connect");
		});
		connect();
	}

	@Test
	public void helpShowsHowToUse()
	{
		click(R.id.btn_help);
		ViewGroup help = (ViewGroup) shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).getView();
		assertEquals(activity.getString(R.string.str_oper), ((TextView) help.getChildAt(0)).getText().toString());
	}

	@Test
	public void launcherOpensMainScreen()
	{
		SplashActivity splash = Robolectric.setupActivity(SplashActivity.class);
		// Two seconds passes the splash's 1500 ms delay.
		idle(2);
		assertTrue(splash.isFinishing());
		MainActivity main = Robolectric.buildActivity(MainActivity.class,
				shadowOf(splash).getNextStartedActivity()).setup().get();
		assertEquals("Relay 1", ((TextView) main.findViewById(R.id.btn_1)).getText().toString());
	}
}

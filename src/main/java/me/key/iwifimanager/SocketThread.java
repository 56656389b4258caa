/*
 * Runs a TCP client on its own looper thread. run() first builds the static socketHandler here,
 * then connects with a five-second timeout, then processes queued messages until the looper quits.
 * Once connected, a reader thread polls the input stream and posts each received byte to
 * mainHandler as an eight-character binary string. A monitor thread queues a two-byte message
 * through socketHandler, so every write runs on this looper thread. The volatile isRunning flag is
 * shared by all three threads, and clearing it ends the reader and monitor loops.
 */
package me.key.iwifimanager;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;

import me.key.iwifimanager.util.Global;

@SuppressLint("HandlerLeak")
public class SocketThread extends Thread
{
	private SocketAddress socketAddress;
	private Socket socket;
	private Handler mainHandler;

	private OutputStream outputStream = null;
	private InputStream inputStream = null;
	private String ip;
	private int port;

	public static Handler socketHandler;

	public SocketThread(Handler handler, String ip, int port)
	{
		this.mainHandler = handler;
		this.ip = ip;
		this.port = port;
	}

	/**
	 * 连接TCP服务器
	 */
	void connect()
	{
		isRunning = true;
		socket = new Socket();
		try
		{
			socketAddress = new InetSocketAddress(ip, port);
			socket.connect(socketAddress, 5000);
			inputStream = socket.getInputStream();
			outputStream = socket.getOutputStream();
			// Success is reported before the reader and monitor threads start, so the UI may hear
			// of the connection before any data arrives.
			mainHandler.sendEmptyMessage(Global.MY_CONNECT_SUCCESS);

			rxThread = new RxThread();
			rxThread.start();
			MonitorThread monitorThread = new MonitorThread();
			monitorThread.start();
		}
		catch (Exception e)
		{
			mainHandler.sendEmptyMessage(Global.MY_CONNECT_FAILLY);
		}
	}

	void initChildHandler()
	{
		// 创建子线程Handler
		Looper.prepare();
		// The field is static, so each new SocketThread replaces the handler that earlier
		// instances and their monitor threads send to.
		socketHandler = new Handler()
		{
			public void handleMessage(Message msg)  
			{
				switch (msg.what)
				{
					case Global.SEND_MESSAGE:// 接收到发送消息请求
						byte[] message = (byte[]) msg.obj;
						try
						{
							outputStream.write(message);
							outputStream.flush();
						}
						catch (IOException e)
						{
							mainHandler.sendEmptyMessage(Global.MY_RECONNECT);
						}

						break;
					case Global.DISSCONNET:
						// Clearing isRunning ends the reader loop after its current pass.
						isRunning = false;
						try
						{
							// If any close throws, MY_CONNECT_FAILLY is not sent, but the looper
							// below still quits.
							inputStream.close();
							outputStream.close();
							socket.close();
							mainHandler.sendEmptyMessage(Global.MY_CONNECT_FAILLY);
						}
						catch (IOException e)
						{
							e.printStackTrace();
						}
						// Quitting lets Looper.loop() in run() return, which ends this thread.
						socketHandler.getLooper().quit();
						break;
				}
			}
		};
	}

	@Override
	public void run()
	{
		// The handler exists before connect() starts MonitorThread, which sends through it.
		initChildHandler();
		connect();
		Looper.loop();
	}

	private RxThread rxThread;
	private volatile boolean isRunning = true;

	public class RxThread extends Thread
	{
		public void run()
		{
			// 如果socket未断开，循环监听接收到的消息
			while (isRunning)
			{
				try
				{
					// The buffer is sized by available(), so with nothing pending it has length
					// zero, read returns at once, and the pass only sleeps.
					final byte[] buffer = new byte[inputStream.available()];
					inputStream.read(buffer);
					if (buffer.length > 0)
					{
						for (int i = 0; i < buffer.length; i++)
						{
							// Holds the unsigned value of each byte in turn, so after the loop it
							// keeps the last byte of the batch.
							MainActivity.receivedata = buffer[i] & 0xff;
							String hex = Integer.toHexString(buffer[i] & 0xff);
							// Pads single-digit hex to two characters, e.g. byte 0x05 gives "5"
							// then "05", which keeps the even length hexString2binaryString
							// requires.
							if (hex.length() == 1)
							{
								hex = '0' + hex;
							}
							Log.e("tag", "hex = "
									+ hexString2binaryString(hex));
							Message msg = mainHandler
									.obtainMessage(Global.MY_RECEIVE_MESSAGE);
							msg.obj = hexString2binaryString(hex);
							mainHandler.sendMessage(msg);
						}
					}
					// 线程sleep100ms
					try
					{
						Thread.sleep(100);
					}
					catch (InterruptedException e)
					{
						mainHandler.sendEmptyMessage(Global.MY_RECONNECT);
					}
				}
				catch (IOException e)
				{
					isRunning = false;
					mainHandler.sendEmptyMessage(Global.MY_RECONNECT);
				}
			}
			try
			{
				// Runs once the loop has ended, whether isRunning was cleared here on an
				// IOException or by DISSCONNET.
				if (socket.isConnected())
				{
					socket.close();// 关闭socket
				}
			}
			catch (IOException e)
			{
				mainHandler.sendEmptyMessage(Global.MY_RECONNECT);
			}
		}
	}

	public String hexString2binaryString(String hexString)
	{
		String bString = "", tmp;
		// Odd-length or null input yields null instead of a bit string.
		if (hexString == null || hexString.length() % 2 != 0)
			return null;
		for (int i = 0; i < hexString.length(); i++)
		{
			// Each hex digit becomes four bits: for "0f", "0" gives "00000" trimmed to "0000" and
			// "f" gives "00001111" trimmed to "1111", so the result is "00001111".
			tmp = "0000" + Integer.toBinaryString(Integer.parseInt(
					hexString.substring(i, i + 1), 16));
			bString += tmp.substring(tmp.length() - 4);
		}
		return bString;
	}

	private class MonitorThread extends Thread
	{
		public void run()
		{
			// Queues these two bytes every 20 seconds until the link is closed; any failure stops
			// the loop and asks the writer thread to disconnect.
			byte[] mes = new byte[2];
			mes[0] = 0x0F;
			mes[1] = 0x18;
			boolean isMonitor = true;
			while (isMonitor && isRunning)
			{
				try
				{
					Message msg = socketHandler
							.obtainMessage(Global.SEND_MESSAGE);
					msg.obj = mes;
					socketHandler.sendMessage(msg);
				}
				catch (Exception e)
				{
					isMonitor = false;
					socketHandler.sendEmptyMessage(Global.DISSCONNET);
				}
				try
				{
					sleep(20000);
				}
				catch (Exception e)
				{
					isMonitor = false;
					socketHandler.sendEmptyMessage(Global.DISSCONNET);
				}
			}
			super.run();
		}
	}
}

/*
 * Stand-in for the 8-relay Wi-Fi board, a device that can't be had here. Run it with
 * "java stubs/RelayBoard.java PORT"; it listens on 127.0.0.1 at PORT, serves one connection after
 * another, and answers every two-byte frame (0x0F, op) with its state byte: op 0x00 + n turns
 * relay n+1 off, 0x10 + n turns it on, 0x18 only asks.
 */
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

public class RelayBoard
{
	public static void main(String[] args) throws Exception
	{
		ServerSocket server = new ServerSocket(Integer.parseInt(args[0]), 1,
				InetAddress.getByName("127.0.0.1"));
		int state = 0;
		while (true)
		{
			try (Socket socket = server.accept())
			{
				InputStream in = socket.getInputStream();
				OutputStream out = socket.getOutputStream();
				int head, op;
				while ((head = in.read()) >= 0 && (op = in.read()) >= 0)
				{
					if (head == 0x0F && op < 0x08)
						state &= ~(1 << op);
					else if (head == 0x0F && op >= 0x10 && op < 0x18)
						state |= 1 << (op - 0x10);
					out.write(state);
					out.flush();
					System.out.printf("frame %02X %02X, state %s%n", head, op,
							Integer.toBinaryString(state | 0x100).substring(1)).flush();
				}
			}
			catch (Exception e)
			{
				System.out.println("connection closed: " + e);
			}
		}
	}
}

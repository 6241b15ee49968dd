/*
 * Checks that an unreachable licence server brings up a network-failure question whose retry
 * really connects again and fails again, and whose other answer exits the game. A local socket on
 * a free port accepts and closes each connection unanswered, counting them in s_requests.
 */
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.Test;

public class LicenceNetFailTest
{
	/**
	 * volatile because the dropper thread writes it while the test thread reads it inside waitFor.
	 */
	static volatile int s_requests;

	@Test
	public void failedConnectionOffersRetryWhichAsksAgainThenExit() throws Exception
	{
		// a server that drops every connection unanswered
		final ServerSocket socket = new ServerSocket(0, 5, java.net.InetAddress.getByName("127.0.0.1"));
		Thread dropper = new Thread()
		{
			public void run()
			{
				try
				{
					while (true)
					{
						Socket s = socket.accept();
						s_requests++;
						s.close();
					}
				}
				catch (Exception e)
				{
				}
			}
		};
		// The loop ends when socket.close() in the finally block makes accept() throw, and the
		// empty catch absorbs that.
		dropper.start();
		try
		{
			final CVEngine e = GameHost.start("MRC_ACTIVE: TRUE",
					"MRC_URL: 127.0.0.1:" + socket.getLocalPort() + "/validate", "MRC_CARRIER: test");
			final CVUIMode ui = e.m_UIMode;
			GameHost.waitFor("sound question", () -> ui.m_mode == CVUIMode.MODE_CONFIRM, 20000);
			GameHost.press(GameHost.RSK);
			GameHost.waitFor("network failure", () -> ui.m_mode == CVUIMode.MODE_CONFIRM
					&& ui.m_confirmMode == CVUIMode.CONFIRM_MRC_NETFAIL, 20000);
			// The count is taken here so that the retry is proven by a new connection, not by the
			// first one.
			final int first = s_requests;
			GameHost.press(GameHost.LSK);
			GameHost.waitFor("retry fails again", () -> ui.m_mode == CVUIMode.MODE_CONFIRM
					&& ui.m_confirmMode == CVUIMode.CONFIRM_MRC_NETFAIL && s_requests > first, 20000);
			GameHost.press(GameHost.RSK);
			GameHost.waitFor("exit", () -> e.m_bExit, 5000);
		}
		finally
		{
			socket.close();
		}
	}
}

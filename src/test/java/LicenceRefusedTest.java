/*
 * Runs the game against MRCServer on a free port (port 0), which answers every request with a
 * refusal, and checks the refusal question and its two keys.
 */
import static org.junit.Assert.*;

import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

public class LicenceRefusedTest
{
	@Test
	public void standInServerRefusesAndExitClosesTheGame() throws Exception
	{
		HttpServer server = MRCServer.start(0);
		try
		{
			final CVEngine e = GameHost.start("MRC_ACTIVE: TRUE",
					"MRC_URL: http://127.0.0.1:" + server.getAddress().getPort() + "/validate",
					"MRC_CARRIER: test");
			final CVUIMode ui = e.m_UIMode;
			GameHost.waitFor("sound question", () -> ui.m_mode == CVUIMode.MODE_CONFIRM
					&& ui.m_confirmMode == CVUIMode.CONFIRM_SOUNDON, 20000);
			GameHost.press(GameHost.LSK);
			GameHost.waitFor("refusal", () -> ui.m_mode == CVUIMode.MODE_CONFIRM
					&& ui.m_confirmMode == CVUIMode.CONFIRM_MRC_DENIED, 20000);
			// LSK on the refusal must neither change the question nor take the game back to
			// loading; only RSK exits.
			GameHost.press(GameHost.LSK);
			assertEquals(CVUIMode.CONFIRM_MRC_DENIED, ui.m_confirmMode);
			assertNotSame(e.m_loadingMode, e.m_modeManager.getCurrentMode());
			GameHost.press(GameHost.RSK);
			GameHost.waitFor("exit", () -> e.m_bExit, 5000);
		}
		finally
		{
			// stop(0) closes the server at once, even when an assertion has failed.
			server.stop(0);
		}
	}
}

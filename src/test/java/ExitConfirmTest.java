import static org.junit.Assert.*;

import org.junit.Test;

/** The main menu's Exit item and its right soft key both ask first; No goes back to the menu. */
public class ExitConfirmTest
{
	@Test
	public void exitAsksForConfirmation() throws Exception
	{
		CVUIMode ui = GameHost.toMainMenu().m_UIMode;
		// At the main menu the right soft key asks the exit question, as the Exit item does.
		GameHost.press(GameHost.RSK);
		GameHost.waitFor("exit question", () -> ui.m_mode == CVUIMode.MODE_CONFIRM, 5000);
		assertEquals(CVUIMode.CONFIRM_EXIT, ui.m_confirmMode);
		assertEquals("Exit the game?", ui.m_confirmMessage);
		// RSK answers No, so the main menu must come back instead of the game ending.
		GameHost.press(GameHost.RSK);
		GameHost.waitFor("main menu", GameHost::atMainMenu, 5000);

		GameHost.choose(CVUIMode.MENU_EXIT);
		GameHost.waitFor("exit question", () -> ui.m_mode == CVUIMode.MODE_CONFIRM, 5000);
		assertEquals(CVUIMode.CONFIRM_EXIT, ui.m_confirmMode);
		GameHost.press(GameHost.RSK);
		GameHost.waitFor("main menu", GameHost::atMainMenu, 5000);
	}
}

/*
 * GameHost's default "memory" record stores start empty, so there is no saved sound choice and the
 * question must appear.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** A first start with an empty RMS: the sound question, Yes, logos and loading, the main menu. */
public class StartupTest
{
	@Test
	public void firstStartAsksForSoundThenReachesTheMainMenu() throws Exception
	{
		CVEngine e = GameHost.start();
		CVUIMode ui = e.m_UIMode;
		GameHost.waitFor("sound question", () -> ui.m_mode == CVUIMode.MODE_CONFIRM, 20000);
		assertEquals(CVUIMode.CONFIRM_SOUNDON, ui.m_confirmMode);
		assertEquals("Enable sound?", ui.m_confirmMessage);

		GameHost.press(GameHost.LSK);
		// This is checked right after press(), so Yes must take effect within its 60 ms, before
		// the main menu appears.
		assertTrue(e.getSoundManager().getSoundOn());
		GameHost.waitFor("main menu", GameHost::atMainMenu, 30000);

		FGMenuModel menu = ui.m_mainMenu.getModel();
		String[] items = new String[menu.getNumItems()];
		// The labels are read in menu order, so the assertion fixes their order too.
		for (int i = 0; i < items.length; i++)
			items[i] = menu.m_strings[i].getNativeString();
		assertArrayEquals(new String[] {"Campaign", "Quick Play", "Options", "Help", "About", "Exit"}, items);
	}
}

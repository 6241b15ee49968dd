/*
 * Answers Yes to the first-start question, then toggles sound twice from Options. After each
 * toggle the in-memory setting is forced to the opposite value and load() is called, so only the
 * saved file can bring back the chosen value.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Options' sound item toggles sound and writes civ.sav, so load() brings the choice back. */
public class OptionsSoundSaveTest
{
	@Test
	public void soundToggleIsSaved() throws Exception
	{
		CVEngine e = GameHost.start();
		GameHost.waitFor("sound question", () -> e.m_UIMode.m_mode == CVUIMode.MODE_CONFIRM, 20000);
		GameHost.press(GameHost.LSK);
		GameHost.waitFor("main menu", GameHost::atMainMenu, 30000);
		GameHost.choose(CVUIMode.MENU_OPTIONS);

		// Choosing the item changes its id from MENU_SOUND_IS_ON to MENU_SOUND_IS_OFF, so the
		// selected id reflects the current state.
		GameHost.choose(CVUIMode.MENU_SOUND_IS_ON);
		assertFalse(e.getSoundManager().getSoundOn());
		assertEquals(CVUIMode.MENU_SOUND_IS_OFF, e.m_UIMode.m_optionsMenu.getModel().getSelectionID());
		assertTrue(e.getFileSystem().fileExists("civ.sav"));
		// Holding EXECUTION_MUTEX keeps an engine tick from running between setSoundOn and load().
		synchronized (FGEngine.EXECUTION_MUTEX)
		{
			e.getSoundManager().setSoundOn(true);
			assertTrue(e.load());
		}
		assertFalse("load() reads the saved 'off'", e.getSoundManager().getSoundOn());

		GameHost.choose(CVUIMode.MENU_SOUND_IS_OFF);
		synchronized (FGEngine.EXECUTION_MUTEX)
		{
			e.getSoundManager().setSoundOn(false);
			assertTrue(e.load());
		}
		assertTrue("load() reads the saved 'on'", e.getSoundManager().getSoundOn());
	}
}

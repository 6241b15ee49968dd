import static org.junit.Assert.*;

import org.junit.Test;

/** Answering No to the first-start sound question leaves sound off, as Options then shows. */
public class SoundOffAnswerTest
{
	@Test
	public void noTurnsSoundOff() throws Exception
	{
		CVEngine e = GameHost.start();
		GameHost.waitFor("sound question", () -> e.m_UIMode.m_mode == CVUIMode.MODE_CONFIRM, 20000);
		// RSK answers No; sound is off at once, before the menu shows.
		GameHost.press(GameHost.RSK);
		assertFalse(e.getSoundManager().getSoundOn());
		GameHost.waitFor("main menu", GameHost::atMainMenu, 30000);

		GameHost.choose(CVUIMode.MENU_OPTIONS);
		assertEquals(CVUIMode.MENU_SOUND_IS_OFF, e.m_UIMode.m_optionsMenu.getModel().getSelectionID());
	}
}

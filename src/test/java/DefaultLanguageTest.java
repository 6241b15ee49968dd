/*
 * Starts the game with CIV_LANGS: EFIGS and CIV_DEFLANG: G, then checks that the sound prompt, the
 * language file, the soft keys and, later, the main menu all come up in German.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** CIV_DEFLANG picks the language the game starts in: G gives German from the first screen on. */
public class DefaultLanguageTest
{
	@Test
	public void germanDefaultLanguage() throws Exception
	{
		CVEngine e = GameHost.start("CIV_LANGS: EFIGS", "CIV_DEFLANG: G");
		GameHost.waitFor("sound question", () -> e.m_UIMode.m_mode == CVUIMode.MODE_CONFIRM, 20000);
		assertEquals("strings_g.dat", e.getLanguageFilename("strings").getNativeString());
		assertEquals("Ton einschalten?", e.m_strings.getString("STR_ENABLE_SOUND"));
		assertEquals("Ja", e.m_softkeyLeft.getNativeString());
		assertEquals("Nein", e.m_softkeyRight.getNativeString());

		// The right soft key is the Nein answer, so sound stays off. The menu checks then show
		// that the language holds past the first prompt.
		GameHost.press(GameHost.RSK);
		GameHost.waitFor("main menu", GameHost::atMainMenu, 30000);
		assertEquals("Feldzug", e.m_UIMode.m_mainMenu.getModel().m_strings[0].getNativeString());
		assertEquals("Beenden", e.m_softkeyRight.getNativeString());
	}
}

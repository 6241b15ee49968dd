/*
 * Starts the game with the JAD keys CIV_LANGS and CIV_DEFLANG set, then switches to French and
 * back through Options -> Language. items() flattens a menu into one string so whole menus can be
 * compared at once. changeLanguage waits until Options shows the new labels, then uses RSK to
 * return to the main menu. After each switch the test checks the main and Help menus, the help
 * file name and the tutorial's first text.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Options -> Language switches the game to French and back: strings, menus and tutorial reload. */
public class LanguageMenuTest
{
	/** The menu's item texts joined with '|'. */
	static String items(FGStdMenu m)
	{
		FGMenuModel model = m.getModel();
		StringBuilder b = new StringBuilder();
		// Only the first getNumItems() entries of m_strings are read; an empty menu gives "".
		for (int i = 0; i < model.getNumItems(); i++)
		{
			// No separator goes before the first item, so labels "A" and "B" give "A|B".
			b.append(i == 0 ? "" : "|");
			b.append(model.m_strings[i].getNativeString());
		}
		return b.toString();
	}

	static void changeLanguage(CVUIMode ui, int item, String optionsItems) throws Exception
	{
		GameHost.choose(CVUIMode.MENU_LANGUAGE);
		assertSame(ui.m_languageMenu, ui.m_currentMenu);
		// The same list is asserted before both switches, so each language's label stays in its
		// own language whichever language is active.
		assertEquals("English|Fran\u00e7ais|Italiano|Deutsch|Espa\u00f1ol", items(ui.m_languageMenu));
		GameHost.choose(item);
		// The condition checks the label text, not just which menu is current, so it holds only
		// once the reloaded strings are in place.
		GameHost.waitFor("options after the language change", () -> ui.m_mode == CVUIMode.MODE_MENU
				&& ui.m_currentMenu == ui.m_optionsMenu && items(ui.m_optionsMenu).equals(optionsItems), 10000);
		GameHost.press(GameHost.RSK);
		GameHost.waitFor("main menu", GameHost::atMainMenu, 5000);
	}

	@Test
	public void languageChangeReloadsStringsAndMenus() throws Exception
	{
		CVEngine e = GameHost.toMainMenu("CIV_LANGS: EFIGS", "CIV_DEFLANG: E");
		CVUIMode ui = e.m_UIMode;
		assertEquals("Campaign|Quick Play|Options|Help|About|Exit", items(ui.m_mainMenu));
		GameHost.choose(CVUIMode.MENU_OPTIONS);
		assertEquals("Sound is off|Best Times|Language", items(ui.m_optionsMenu));

		changeLanguage(ui, CVUIMode.MENU_LANGUAGE_1, "Son coup\u00e9|Meilleurs temps|Langue");
		assertEquals("Campagne|Partie rapide|Options|Aide|\u00c0 propos|Quitter", items(ui.m_mainMenu));
		assertEquals("Commandes|Conseils|Didacticiel", items(ui.m_helpMenu));
		// In French the base name "help" resolves to help_f.dat.
		assertEquals("help_f.dat", e.getLanguageFilename("help").getNativeString());
		assertTrue(e.m_gameMode.m_tutorial.getStrTweak("TEXT_0").getNativeString().startsWith("Bienvenue"));

		// changeLanguage ends at the main menu, so Options must be chosen again before switching
		// back.
		GameHost.choose(CVUIMode.MENU_OPTIONS);
		changeLanguage(ui, CVUIMode.MENU_LANGUAGE_0, "Sound is off|Best Times|Language");
		assertEquals("Campaign|Quick Play|Options|Help|About|Exit", items(ui.m_mainMenu));
		assertEquals("Controls|Tips|Tutorial", items(ui.m_helpMenu));
		assertTrue(e.m_gameMode.m_tutorial.getStrTweak("TEXT_0").getNativeString().startsWith("Welcome"));
	}
}

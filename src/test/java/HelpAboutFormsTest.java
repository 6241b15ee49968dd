/*
 * Both tests share one engine brought to the main menu once in @BeforeClass, and each drives the
 * UI through GameHost by choosing menu items by id and pressing keys. Each test ends back at the
 * main menu, because the next one starts there with no restart in between. openAndClose opens an
 * item's form, checks its opening words, closes it with RSK and waits for the expected menu.
 * formText reads the form's text by reflection.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Field;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Help's Controls and Tips forms and the About form open with their files' text and close again;
 * Help's Tutorial runs in a battle of its own and comes back to Help.
 */
public class HelpAboutFormsTest
{
	static String formText(CVUIMode ui) throws Exception
	{
		// m_text is private, so it is read by reflection; getDeclaredField throws
		// NoSuchFieldException if the field is renamed or declared in a superclass instead.
		Field f = FGForm.class.getDeclaredField("m_text");
		f.setAccessible(true);
		return ((FGString) f.get(ui.m_form)).getNativeString();
	}

	static void openAndClose(CVUIMode ui, int item, String start, FGStdMenu back) throws Exception
	{
		GameHost.choose(item);
		GameHost.waitFor("form", () -> ui.m_mode == CVUIMode.MODE_FORM, 5000);
		// The loaded text is the failure message, so a mismatch shows what the form actually held.
		assertTrue(formText(ui), formText(ui).startsWith(start));
		GameHost.press(GameHost.DOWN);
		GameHost.press(GameHost.RSK);
		// back is the menu expected after closing: the Help menu for its forms, the main menu for
		// About.
		GameHost.waitFor("menu again", () -> ui.m_mode == CVUIMode.MODE_MENU && ui.m_currentMenu == back, 5000);
	}

	static CVEngine e;

	@BeforeClass
	public static void start() throws Exception
	{
		e = GameHost.toMainMenu();
	}

	@Test
	public void helpFormsAndAboutOpen() throws Exception
	{
		CVUIMode ui = e.m_UIMode;
		GameHost.choose(CVUIMode.MENU_HELP);
		// There is no waitFor here, so the switch to Help must happen within the 60 ms that
		// press() sleeps after FIRE.
		assertSame(ui.m_helpMenu, ui.m_currentMenu);
		openAndClose(ui, CVUIMode.MENU_HELP_CONTROLS, "Build units", ui.m_helpMenu);
		openAndClose(ui, CVUIMode.MENU_HELP_TIPS, "Food grows", ui.m_helpMenu);
		// RSK on the Help menu returns to the main menu, where About is an item.
		GameHost.press(GameHost.RSK);
		GameHost.waitFor("main menu", GameHost::atMainMenu, 5000);
		openAndClose(ui, CVUIMode.MENU_ABOUT, "Battle", ui.m_mainMenu);
	}

	@Test
	public void helpTutorialRunsOutsideABattleAndReturnsToHelp() throws Exception
	{
		final CVUIMode ui = e.m_UIMode;
		final CVGameMode g = e.m_gameMode;
		GameHost.choose(CVUIMode.MENU_HELP);
		GameHost.choose(CVUIMode.MENU_HELP_TUTORIAL);
		GameHost.waitFor("tutorial", () -> e.m_modeManager.getCurrentMode() == g
				&& g.m_mode == CVGameMode.MODE_TUTORIAL, 20000);
		assertTrue(g.m_bExternalTutorial);
		// RSK must leave the tutorial for the Help menu without leaving a game marked in progress.
		GameHost.press(GameHost.RSK);
		GameHost.waitFor("help menu", () -> e.m_modeManager.getCurrentMode() == ui
				&& ui.m_currentMenu == ui.m_helpMenu, 5000);
		assertFalse(g.m_bGameInProgress);
		GameHost.press(GameHost.RSK);
		GameHost.waitFor("main menu", GameHost::atMainMenu, 5000);
	}
}

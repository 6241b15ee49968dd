import static org.junit.Assert.*;

import java.lang.reflect.Field;

import org.junit.Test;

/** Help's Controls and Tips forms and the About form open with their files' text and close again. */
public class HelpAboutFormsTest
{
	static String formText(CVUIMode ui) throws Exception
	{
		Field f = FGForm.class.getDeclaredField("m_text");
		f.setAccessible(true);
		return ((FGString) f.get(ui.m_form)).getNativeString();
	}

	static void openAndClose(CVUIMode ui, int item, String start, FGStdMenu back) throws Exception
	{
		GameHost.choose(item);
		GameHost.waitFor("form", () -> ui.m_mode == CVUIMode.MODE_FORM, 5000);
		assertTrue(formText(ui), formText(ui).startsWith(start));
		GameHost.press(GameHost.DOWN);
		GameHost.press(GameHost.RSK);
		GameHost.waitFor("menu again", () -> ui.m_mode == CVUIMode.MODE_MENU && ui.m_currentMenu == back, 5000);
	}

	@Test
	public void helpFormsAndAboutOpen() throws Exception
	{
		CVEngine e = GameHost.start();
		CVUIMode ui = e.m_UIMode;
		GameHost.waitFor("sound question", () -> ui.m_mode == CVUIMode.MODE_CONFIRM, 20000);
		GameHost.press(GameHost.RSK);
		GameHost.waitFor("main menu", GameHost::atMainMenu, 30000);

		GameHost.choose(CVUIMode.MENU_HELP);
		assertSame(ui.m_helpMenu, ui.m_currentMenu);
		openAndClose(ui, CVUIMode.MENU_HELP_CONTROLS, "Build units", ui.m_helpMenu);
		openAndClose(ui, CVUIMode.MENU_HELP_TIPS, "Food grows", ui.m_helpMenu);
		GameHost.press(GameHost.RSK);
		GameHost.waitFor("main menu", GameHost::atMainMenu, 5000);
		openAndClose(ui, CVUIMode.MENU_ABOUT, "Battle", ui.m_mainMenu);
	}
}

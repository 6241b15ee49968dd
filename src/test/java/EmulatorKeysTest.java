/*
 * Starts one shared engine as the emulator build and records which logo follows each of two fire
 * presses made during start-up. The tests then check that cheats are on and that the logos were
 * skipped. They also check that the '*', '0' and '#' debug keys change a running battle. The
 * engine and its game mode are static state shared by every test, and @After brings each test back
 * to the main menu so the next one starts from there.
 */
import static org.junit.Assert.*;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/** The emulator build (FGFW_SKU: SKU_EMULATOR): keys skip the logos, and debug keys in battle. */
public class EmulatorKeysTest
{
	static CVEngine e;
	static CVGameMode g;
	/**
	 * One slot per fire press, in order. keysSkipTheLogos reads them after start-up is over.
	 */
	static int[] s_logoAfterKey = new int[2];

	@BeforeClass
	public static void startPressingKeysOverTheLogos() throws Exception
	{
		e = GameHost.start("FGFW_SKU: SKU_EMULATOR");
		final CVLoadingMode lm = e.m_loadingMode;
		GameHost.waitFor("sound question", () -> e.m_UIMode.m_mode == CVUIMode.MODE_CONFIRM, 20000);
		GameHost.press(GameHost.RSK);
		GameHost.waitFor("first logo shown", () -> e.m_modeManager.getCurrentMode() == lm
				&& lm.m_bCalledPrimaryInit && lm.m_logoMode == CVLoadingMode.LOGO_OASYS, 20000);
		// Each press and the read of m_logoMode happen while the engine's execution mutex is held.
		// The recorded value is the logo that key left, expected LOGO_FG after the first and
		// LOGO_NONE after the second.
		for (int i = 0; i < 2; i++)
			synchronized (FGEngine.EXECUTION_MUTEX)
			{
				GameHost.press(GameHost.FIRE);
				s_logoAfterKey[i] = lm.m_logoMode;
			}
		GameHost.waitFor("main menu", GameHost::atMainMenu, 30000);
		g = e.m_gameMode;
	}

	@After
	public void backToMainMenu() throws Exception
	{
		GameHost.backToMainMenu();
	}

	@Test
	public void keysSkipTheLogos()
	{
		assertTrue(e.m_bCheats);
		assertEquals(CVLoadingMode.LOGO_FG, s_logoAfterKey[0]);
		assertEquals(CVLoadingMode.LOGO_NONE, s_logoAfterKey[1]);
	}

	/**
	 * Checks that the battle is over with the player as winner. It then sleeps past
	 * TIME_IGNORE_INPUT so that the next key, such as the FIRE that leaves the result screen, is
	 * not dropped.
	 */
	static void assertPlayerWon() throws Exception
	{
		assertEquals(CVGameMode.MODE_OVER, g.m_mode);
		assertEquals(CVGameMode.SIDE_PLAYER, g.m_winner);
		Thread.sleep(CVGameMode.TIME_IGNORE_INPUT + 100);
	}

	@Test
	public void starFillsFoodAndOreToTheirMaximumAndZeroWins() throws Exception
	{
		GameHost.startQuickPlay();
		CVArmy a = g.m_armies[0];
		// All three checks run under the mutex, so the values '*' set are read before any game
		// step can change food or ore.
		synchronized (FGEngine.EXECUTION_MUTEX)
		{
			GameHost.press('*');
			assertEquals(e.m_maxFood, a.m_food);
			assertEquals(e.m_maxOre, a.m_ore);
			GameHost.press('0');
			assertPlayerWon();
		}
		GameHost.press(GameHost.FIRE);
		GameHost.waitFor("main menu", GameHost::atMainMenu, 5000);
	}

	@Test
	public void hashWinsACampaignBattleAndMovesTheCampaignToItsLastLevel() throws Exception
	{
		GameHost.choose(CVUIMode.MENU_PLAY);
		GameHost.choose(CVUIMode.MENU_SELECT_CIV_0);
		GameHost.choose(CVUIMode.MENU_EASY);
		GameHost.toBattlePlay();
		synchronized (FGEngine.EXECUTION_MUTEX)
		{
			GameHost.press('#');
			// After '#' the campaign must sit at level 19, which the test name calls its last
			// level, and the battle must count as won.
			assertEquals(19, e.m_campaignLevel);
			assertPlayerWon();
		}
	}
}

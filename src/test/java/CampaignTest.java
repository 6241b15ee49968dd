/*
 * Plays campaign flows with key presses in the running game and checks the rules under them: a new
 * campaign through civ select, difficulty, intro and tutorial; the tech pick after a win; replay
 * after a loss; the final win with its best times and the unlocking of Hard; the ordering and size
 * of the best-times table; the tech pick's refusals; and each level's era and owed techs. Fields
 * hold the engine and its two modes from one start, and @After returns to the main menu after each
 * test. Blocks that set campaign state directly hold FGEngine.EXECUTION_MUTEX.
 */
import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/** The campaign jobs driven with keys in the running game, and the campaign rules they rest on. Each test starts and ends at the main menu. */
public class CampaignTest
{
	static final Object MUTEX = FGEngine.EXECUTION_MUTEX;
	static CVEngine e;
	static CVUIMode ui;
	static CVGameMode g;

	@BeforeClass
	public static void toMainMenu() throws Exception
	{
		// the emulator SKU lets a key skip the logos; its cheat keys are not pressed here
		e = GameHost.start("FGFW_SKU: SKU_EMULATOR");
		ui = e.m_UIMode;
		g = e.m_gameMode;
		// The sound question comes first and RSK answers it.
		GameHost.waitFor("sound question", () -> ui.m_mode == CVUIMode.MODE_CONFIRM, 20000);
		GameHost.press(GameHost.RSK);
		GameHost.skipToMainMenu();
	}

	@After
	public void backToMainMenu() throws Exception
	{
		GameHost.backToMainMenu();
	}

	static boolean shows(FGStdMenu menu)
	{
		return e.m_modeManager.getCurrentMode() == ui && ui.m_mode == CVUIMode.MODE_MENU && ui.m_currentMenu == menu;
	}

	static void waitForGame(String what, final int mode) throws Exception
	{
		// Waits up to 30 seconds for the game mode to be current and in the given state.
		GameHost.waitFor(what, () -> e.m_modeManager.getCurrentMode() == g && g.m_mode == mode, 30000);
	}

	static void waitForTechPick() throws Exception
	{
		// The pick counts as ready only when the tech screen is selecting, no selection is showing
		// and the sweep timer has run out.
		GameHost.waitFor("tech pick", () -> e.m_modeManager.getCurrentMode() == ui && ui.m_mode == CVUIMode.MODE_TECH
				&& ui.m_bSelectingTech && !ui.m_bShowingTechSelection && ui.m_techSweepTimer.isOver(), 5000);
	}

	static int[] playerTechs()
	{
		return new int[] {e.m_campaignMTech[0], e.m_campaignSTech[0], e.m_campaignETech[0]};
	}

	/** At the intro: RSK (Quit) goes to the main menu. */
	static void quitAtIntro() throws Exception
	{
		GameHost.press(GameHost.RSK);
		GameHost.waitFor("main menu", GameHost::atMainMenu, 5000);
	}

	@Test
	public void aNewCampaignGoesThroughCivSelectDifficultyIntroAndTheTutorialToTheFirstBattle() throws Exception
	{
		synchronized (MUTEX)
		{
			e.m_bShowedTutorial = false;
			// With no campaign level set, PLAY must go straight to civ select.
			e.m_campaignLevel = CVEngine.CAMPAIGN_UNDEFINED;
		}
		GameHost.choose(CVUIMode.MENU_PLAY);
		assertTrue("no campaign to abandon: straight to civ select", shows(ui.m_civSelectMenu));
		FGMenuModel civs = ui.m_civSelectMenu.getModel();
		civs.setSelectionID(CVUIMode.MENU_SELECT_CIV_0); // the screen keeps the civ picked last
		// LEFT from the first civ must wrap to the last, and two RIGHTs then reach civ 1, which
		// must turn out to be the Japanese.
		GameHost.press(GameHost.LEFT);
		assertEquals("wraps", CVUIMode.MENU_SELECT_CIV_3, civs.getSelectionID());
		GameHost.press(GameHost.RIGHT);
		GameHost.press(GameHost.RIGHT);
		assertEquals(CVUIMode.MENU_SELECT_CIV_1, civs.getSelectionID());
		GameHost.press(GameHost.FIRE);
		assertTrue(shows(ui.m_difficultyMenu));
		ui.m_difficultyMenu.getModel().setSelectionID(CVUIMode.MENU_EASY); // kept from the last visit too
		// One DOWN from Easy must give campaign difficulty 1.
		GameHost.press(GameHost.DOWN);
		GameHost.press(GameHost.FIRE);
		waitForGame("intro", CVGameMode.MODE_INTRO);
		assertTrue(g.m_bIsCampaign);
		assertEquals(0, e.m_campaignLevel);
		assertEquals(CVEngine.CIV_JAPANESE, e.m_campaignPlayerCiv);
		assertEquals(1, e.m_campaignDifficulty);
		assertEquals(CVEngine.CIV_JAPANESE, g.m_armies[0].m_civID);
		assertEquals("the first enemy is Rome", CVEngine.CIV_ROMANS, g.m_armies[1].m_civID);
		assertEquals("the Japanese start with military 1", 1, g.m_armies[0].m_militaryTechLevel);

		GameHost.press(GameHost.FIRE);
		waitForGame("first-time tutorial", CVGameMode.MODE_TUTORIAL);
		assertEquals(0, g.m_tutorialStep);
		// LSK moves the tutorial from step 0 to 1, RIGHT to 2 and LEFT back to 1; '*' then leaves
		// it.
		GameHost.press(GameHost.LSK);
		GameHost.press(GameHost.RIGHT);
		assertEquals(2, g.m_tutorialStep);
		GameHost.press(GameHost.LEFT);
		assertEquals(1, g.m_tutorialStep);
		GameHost.press('*');
		assertTrue(e.m_bShowedTutorial);
		waitForGame("the first battle", CVGameMode.MODE_PLAY);
		GameHost.quitBattle();
	}

	@Test
	public void aCampaignWinLeadsToTheTechPickWhoseTechThePlayerGetsThenToTheNextBattle() throws Exception
	{
		GameHost.startCampaign(CVEngine.CIV_ROMANS, CVUIMode.MENU_EASY);
		GameHost.endBattle(CVGameMode.SIDE_PLAYER);
		GameHost.press(GameHost.FIRE);
		waitForTechPick();
		assertEquals(1, e.m_campaignLevel);
		// The cursor starts on some line, and its scroll there must be one past the tech the
		// player holds.
		int line = ui.m_selectedTech;
		int[] before = playerTechs();
		assertEquals("the cursor is on the next tech", before[line] + 1, ui.m_techScroll[line]);
		GameHost.press(GameHost.FIRE);
		int[] after = playerTechs();
		assertEquals(before[line] + 1, after[line]);
		// Taking the new tech back out equals the old array only if no other line changed.
		after[line]--;
		assertArrayEquals("the other lines stay", before, after);

		waitForGame("the next battle", CVGameMode.MODE_INTRO);
		assertTrue(g.m_bIsCampaign);
		assertEquals(1, e.m_campaignLevel);
		CVArmy a = g.m_armies[0];
		assertArrayEquals("the battle has the new tech", playerTechs(),
				new int[] {a.m_militaryTechLevel, a.m_scienceTechLevel, a.m_engineeringTechLevel});
		quitAtIntro();
	}

	@Test
	public void aCampaignLossLeadsToTheDefeatMenuWhoseReplayStartsTheSameLevel() throws Exception
	{
		GameHost.startCampaign(CVEngine.CIV_AMERICANS, CVUIMode.MENU_EASY);
		final int level = e.m_campaignLevelsPerEra; // the first battle of the second era
		int[] techs;
		synchronized (MUTEX)
		{
			// The level is moved to the first battle of the second era under the lock before the
			// loss, so the replay must return to that level.
			e.m_campaignLevel = level;
			techs = playerTechs();
		}
		GameHost.endBattle(CVGameMode.SIDE_ENEMY);
		GameHost.press(GameHost.RSK);
		GameHost.waitFor("defeat menu", () -> shows(ui.m_defeatMenu), 5000);
		GameHost.choose(CVUIMode.MENU_REPLAY_LEVEL);
		waitForGame("the same battle again", CVGameMode.MODE_INTRO);
		assertTrue(g.m_bIsCampaign);
		assertEquals(level, e.m_campaignLevel);
		// That level's era is 1, whose enemy is the Japanese.
		assertEquals(1, g.m_era);
		assertEquals(CVEngine.CIV_JAPANESE, g.m_armies[1].m_civID);
		assertEquals(CVEngine.CIV_AMERICANS, g.m_armies[0].m_civID);
		assertArrayEquals("a loss brings no tech", techs, playerTechs());
		quitAtIntro();
	}

	@Test
	public void theLastWinShowsTheVictoryThenTheBestTimesWithTheNewEntryAndUnlocksHardAfterMedium() throws Exception
	{
		synchronized (MUTEX)
		{
			e.m_bHardModeUnlocked = false;
			Arrays.fill(e.m_highScores, -1);
			Arrays.fill(e.m_hsDifficulties, -1);
			e.m_highScores[0] = 500; // a Hard run ranks above any Medium one
			e.m_hsDifficulties[0] = 2;
			e.m_highScores[1] = 1;
			e.m_hsDifficulties[1] = 0;
		}
		GameHost.choose(CVUIMode.MENU_PLAY);
		// If PLAY first asks for a confirmation, LSK accepts it and the flow goes on to civ
		// select.
		if (ui.m_mode == CVUIMode.MODE_CONFIRM)
			GameHost.press(GameHost.LSK);
		GameHost.choose(CVUIMode.MENU_SELECT_CIV_2);
		GameHost.choose(CVUIMode.MENU_HARD);
		assertEquals("Hard is locked", CVUIMode.MODE_CONFIRM, ui.m_mode);
		assertEquals(CVUIMode.CONFIRM_HARDERROR, ui.m_confirmMode);
		GameHost.press(GameHost.RSK);
		assertTrue(shows(ui.m_difficultyMenu));
		GameHost.choose(CVUIMode.MENU_MEDIUM);
		GameHost.toBattlePlay();

		synchronized (MUTEX)
		{
			// The level is set to the last one, NUM_ERAS * perEra - 1, so the coming win ends the
			// campaign.
			e.m_campaignLevel = CVEngine.NUM_ERAS * e.m_campaignLevelsPerEra - 1;
		}
		GameHost.endBattle(CVGameMode.SIDE_PLAYER);
		GameHost.press(GameHost.RSK);
		GameHost.waitFor("victory", () -> e.m_modeManager.getCurrentMode() == ui && ui.m_mode == CVUIMode.MODE_WINGAME, 5000);
		assertEquals("the campaign is over", CVEngine.CAMPAIGN_UNDEFINED, e.m_campaignLevel);
		assertTrue(e.m_bHardModeUnlocked);
		for (int i = 0; i < CVUIMode.NUM_FIREWORKS; i++)
			assertFalse("firework " + i, ui.m_fireworks[i].finishedPlaying());
		int score = e.getScore();
		// The Medium run lands between the Hard 500 and the Easy 1, as difficulty ranks before
		// time; the slot after it stays empty at -1.
		assertArrayEquals(new int[] {500, score, 1, -1}, Arrays.copyOf(e.m_highScores, 4));
		assertArrayEquals(new int[] {2, 1, 0, -1}, Arrays.copyOf(e.m_hsDifficulties, 4));

		GameHost.press(GameHost.FIRE);
		assertEquals(CVUIMode.MODE_HIGHSCORES, ui.m_mode);
		// The best-times screen highlights the new entry at index 1.
		assertEquals("the new entry is highlighted", 1, ui.m_focusIdx);
		GameHost.press(GameHost.FIRE);
		GameHost.waitFor("main menu", GameHost::atMainMenu, 5000);
		assertEquals("no campaign to continue", CVUIMode.MENU_PLAY, ui.m_mainMenu.getModel().getSelectionID());

		GameHost.choose(CVUIMode.MENU_PLAY);
		GameHost.choose(CVUIMode.MENU_SELECT_CIV_2);
		GameHost.choose(CVUIMode.MENU_HARD);
		waitForGame("a Hard campaign", CVGameMode.MODE_INTRO);
		assertEquals(2, e.m_campaignDifficulty);
		quitAtIntro();
	}

	/**
	 * Records a finished run: the campaign play time is set from seconds * 1000 ms and paused
	 * before the score is added.
	 */
	static void addRun(int difficulty, int seconds)
	{
		e.m_campaignDifficulty = difficulty;
		e.m_campaignPlayTime.startAt(0, seconds * 1000);
		e.m_campaignPlayTime.pause();
		e.addHighScore();
	}

	@Test
	public void bestTimesListHarderRunsFirstThenFasterOnesAndKeepTheTenBest()
	{
		synchronized (MUTEX)
		{
			Arrays.fill(e.m_highScores, -1);
			Arrays.fill(e.m_hsDifficulties, -1);
			addRun(1, 100);
			addRun(0, 50);
			addRun(2, 200);
			addRun(1, 80);
			addRun(1, 100);
			addRun(0, 40);
			addRun(0, 45);
			addRun(0, 70);
			addRun(0, 60);
			addRun(0, 65);
			// Harder runs come first and, within a difficulty, faster ones: Hard 200, then Medium
			// 80, 100, 100, then Easy from 40 up to 70.
			assertArrayEquals(new int[] {200, 80, 100, 100, 40, 45, 50, 60, 65, 70}, e.m_highScores);
			assertArrayEquals(new int[] {2, 1, 1, 1, 0, 0, 0, 0, 0, 0}, e.m_hsDifficulties);
			addRun(0, 71); // the table is full and this run is the worst: dropped
			addRun(0, 55); // the worst entry falls off
			assertArrayEquals(new int[] {200, 80, 100, 100, 40, 45, 50, 55, 60, 65}, e.m_highScores);
			addRun(2, 999); // any Hard run ranks above Medium ones
			// The second Hard run goes in right after the first Hard 200, and the Easy 65 at the
			// end falls off the ten-entry table.
			assertArrayEquals(new int[] {200, 999, 80, 100, 100, 40, 45, 50, 55, 60}, e.m_highScores);
			assertArrayEquals(new int[] {2, 2, 1, 1, 1, 0, 0, 0, 0, 0}, e.m_hsDifficulties);
		}
	}

	@Test
	public void theTechPickRefusesHeldTechsSkippedTechsAndTechsAboveTheDifficultyCap() throws Exception
	{
		// The military tech cap the pick allows is 7 on Easy, 8 on Medium and 9 on Hard.
		int[] caps = {7, 8, 9};
		for (int d = 0; d < 3; d++)
		{
			synchronized (MUTEX)
			{
				e.m_campaignPlayerCiv = CVEngine.CIV_RUSSIANS;
				e.m_campaignLevel = 19; // owes far more techs than are picked here
				e.m_campaignDifficulty = d;
				g.m_difficulty = d; // as the campaign's battle start sets it
				// Military starts one below the cap, so the first pick reaches the cap and the
				// second asks for one past it.
				e.m_campaignMTech[0] = caps[d] - 1;
				e.m_campaignSTech[0] = -1;
				e.m_campaignETech[0] = -1;
				ui.takeControl(ui.m_mainMenu);
			}
			GameHost.waitFor("main menu", GameHost::atMainMenu, 5000);
			GameHost.choose(CVUIMode.MENU_CONTINUE_FROM_MM);
			waitForTechPick();
			// DOWN is pressed until the cursor sits on the military line.
			while (ui.m_selectedTech != 0)
				GameHost.press(GameHost.DOWN);
			assertEquals(caps[d], ui.m_techScroll[0]);
			GameHost.press(GameHost.FIRE);
			assertEquals("difficulty " + d + ": the cap is a valid pick", caps[d], e.m_campaignMTech[0]);
			waitForTechPick();
			GameHost.press(GameHost.FIRE);
			assertEquals(caps[d], e.m_campaignMTech[0]);
			// above the cap; on Hard the cursor stops at the held top tech
			assertEquals("difficulty " + d, d < 2 ? CVUIMode.TECH_FAIL_DIFFLEVEL : CVUIMode.TECH_FAIL_ALREADY_HAVE, ui.m_techFailNotify);
			if (d < 2)
				GameHost.press(GameHost.RSK);
		}
		// science is at -1: its tech 1 is out of reach until 0 is picked
		GameHost.press(GameHost.DOWN);
		// After these presses the science line's cursor must sit on tech 1 while that line still
		// holds no tech, and the pick must be refused as out of reach with nothing gained.
		GameHost.press(GameHost.RIGHT);
		waitForTechPick();
		assertEquals(1, ui.m_techScroll[1]);
		GameHost.press(GameHost.FIRE);
		assertEquals(CVUIMode.TECH_FAIL_INACCESSIBLE, ui.m_techFailNotify);
		assertEquals(-1, e.m_campaignSTech[0]);
		GameHost.press(GameHost.RSK);
	}

	@Test(timeout = 10000)
	public void eachLevelHasItsEraAndEachSideIsOwedTheTechsOfItsCiv()
	{
		// civBonus gives the extra enemy techs per era, and usa is the number of levels for each
		// extra tech the Americans get.
		int perEra = e.m_campaignLevelsPerEra, usa = e.m_usaBonusTechLevels;
		int[] civBonus = {3, 2, 0, 0};
		synchronized (MUTEX)
		{
			e.m_campaignDifficulty = 2;
			e.m_campaignLevel = 0;
			e.setUpTechForCiv(1, CVEngine.CIV_ROMANS);
			for (int level = 0; level < CVEngine.NUM_ERAS * perEra; level++)
			{
				int era = level / perEra;
				assertEquals("level " + level, era, e.getCampaignEra(level));
				// the enemy is the era's civ, with one tech a level plus its civ's bonus
				int enemy = e.m_campaignMTech[1] + e.m_campaignSTech[1] + e.m_campaignETech[1] + 3;
				// The enemy holds one tech a level plus its era's bonus, and in the Americans' era
				// level / usa more; level 12 with usa 4 adds 3.
				assertEquals("enemy techs at level " + level, level + civBonus[era] + (era == CVEngine.CIV_AMERICANS ? level / usa : 0), enemy);
				for (int civ = 0; civ < CVEngine.NUM_CIVS; civ++)
				{
					e.m_campaignPlayerCiv = civ;
					e.setUpTechForCiv(0, civ);
					int picks = 0;
					// Counts how often deservesTech says yes while military is raised by one each
					// time, which is the number of picks owed.
					for (; e.deservesTech(0); picks++)
						e.m_campaignMTech[0]++;
					assertEquals("picks owed to civ " + civ + " at level " + level, level + (civ == CVEngine.CIV_AMERICANS ? level / usa : 0), picks);
				}
				// nextWar must report another war for every level but the last, after which the
				// campaign level must be undefined.
				assertEquals("level " + level, level < CVEngine.NUM_ERAS * perEra - 1, e.nextWar());
			}
			assertEquals(CVEngine.CAMPAIGN_UNDEFINED, e.m_campaignLevel);
		}
	}
}

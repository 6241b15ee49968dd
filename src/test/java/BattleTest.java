/*
 * Drives battles with key presses in the running game and checks the battle rules they rest on:
 * building units for food, aiming and paying for an artillery shot, the pause menu's tech screens,
 * farm and mine ownership that follows the border, app pause and resume, unit-cost percentages,
 * campaign ore income, and skirmish and explosion edge cases. The engine, its UI mode and its game
 * mode are taken once from the first trip to the main menu, and @After returns there after each
 * test. Blocks that read or write game state between presses hold FGEngine.EXECUTION_MUTEX.
 */
import static org.junit.Assert.*;
import static org.junit.Assume.assumeTrue;

import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/** Battle jobs driven with keys in the running game, and the battle rules they rest on. Each test starts and ends at the main menu. */
public class BattleTest
{
	static final Object MUTEX = FGEngine.EXECUTION_MUTEX;
	static CVEngine e;
	static CVUIMode ui;
	static CVGameMode g;

	@BeforeClass
	public static void toMainMenu() throws Exception
	{
		e = GameHost.toMainMenu();
		ui = e.m_UIMode;
		g = e.m_gameMode;
	}

	@After
	public void backToMainMenu() throws Exception
	{
		GameHost.backToMainMenu();
	}

	static boolean uiShows(final FGStdMenu menu)
	{
		// All three must hold: the mode manager is on the UI mode, that mode is in its menu state,
		// and the menu shown is this very object.
		return e.m_modeManager.getCurrentMode() == ui && ui.m_mode == CVUIMode.MODE_MENU && ui.m_currentMenu == menu;
	}

	static boolean inPlay()
	{
		// True only while the game mode is current and in MODE_PLAY, so the intro, tutorial,
		// aiming and the result screen all count as not in play.
		return e.m_modeManager.getCurrentMode() == g && g.m_mode == CVGameMode.MODE_PLAY;
	}

	static int validUnits(int side)
	{
		// Counts the side's slots that pass isValid out of MAX_UNITS_PER_SIDE, so a successful
		// build shows up as one more.
		int n = 0;
		for (int i = 0; i < CVGameMode.MAX_UNITS_PER_SIDE; i++)
			if (g.m_armies[side].m_units[i].isValid())
				n++;
		return n;
	}

	@Test
	public void aQuickPlayBattleRunsThroughIntroAndTutorialToItsResultAndBackToTheMainMenu() throws Exception
	{
		// With the flag cleared the tutorial follows the intro, as on a first run; dismissing it
		// with '*' must set the flag again.
		e.m_bShowedTutorial = false;
		GameHost.choose(CVUIMode.MENU_QUICKPLAY);
		assertSame(ui.m_difficultyMenu, ui.m_currentMenu);
		GameHost.choose(CVUIMode.MENU_EASY);
		GameHost.waitFor("intro", () -> e.m_modeManager.getCurrentMode() == g && g.m_mode == CVGameMode.MODE_INTRO, 30000);
		assertFalse(g.m_bIsCampaign);
		// In quick play the expected enemy civ id equals the era index.
		assertEquals("the enemy is the era's civ", g.m_era, g.m_armies[1].m_civID);
		GameHost.press(GameHost.FIRE);
		GameHost.waitFor("first-time tutorial", () -> g.m_mode == CVGameMode.MODE_TUTORIAL, 2000);
		GameHost.press('*');
		assertTrue(e.m_bShowedTutorial);
		GameHost.waitFor("play", BattleTest::inPlay, 2000);
		synchronized (MUTEX)
		{
			// Declaring the enemy the winner under the lock skips the fighting itself, since the
			// result screen is what is under test.
			g.win(CVGameMode.SIDE_ENEMY);
		}
		Thread.sleep(100);
		GameHost.press(GameHost.FIRE); // too soon: a held key must not skip the result
		// After the early FIRE and a wait of TIME_IGNORE_INPUT, the game must still be on its
		// result with the enemy as winner.
		Thread.sleep(CVGameMode.TIME_IGNORE_INPUT);
		assertSame(g, e.m_modeManager.getCurrentMode());
		assertEquals(CVGameMode.MODE_OVER, g.m_mode);
		assertEquals(CVGameMode.SIDE_ENEMY, g.m_winner);
		// RSK on the result screen must lead back to the main menu within five seconds.
		GameHost.press(GameHost.RSK);
		GameHost.waitFor("main menu after the result", GameHost::atMainMenu, 5000);
	}

	@Test
	public void keysBuildAUnitForItsFoodAndFireAPaidArtilleryShot() throws Exception
	{
		GameHost.startQuickPlay();
		final CVArmy a = g.m_armies[0];
		// The cost is asked from getUnitCost for side 0, so it already carries the army's civ and
		// tech percentages.
		final int cost = g.getUnitCost(0, CVUnit.TYPE_INFANTRY);
		GameHost.waitFor("food for infantry", () -> a.m_food >= cost, 20000);
		synchronized (MUTEX)
		{
			// Food and unit count are read under the same lock as the press, so the comparison is
			// against the state just before it.
			int food = a.m_food, units = validUnits(0);
			GameHost.press('1');
			assertEquals(food - cost, a.m_food);
			assertEquals(units + 1, validUnits(0));
			assertEquals(CVUnit.TYPE_INFANTRY, g.m_blinkIcon);
			assertFalse(g.m_iconBlinkTimer.isOver());
			// Builds until food falls below the cost, stopping after 20 presses at most; the press
			// after that must build nothing and make the food bar blink.
			for (int i = 0; i < 20 && a.m_food >= cost; i++)
				GameHost.press('1');
			food = a.m_food;
			units = validUnits(0);
			GameHost.press('1');
			assertEquals("too little food builds nothing", food, a.m_food);
			assertEquals(units, validUnits(0));
			assertTrue("the food bar blinks", g.m_bBlinkingFoodBar && !g.m_uiBlinkTimer.isOver());
		}
		// Waiting happens outside the lock, for up to 30 seconds, until the player can afford a
		// shot.
		GameHost.waitFor("ore for a shot", () -> g.canFireArtillery(0), 30000);
		synchronized (MUTEX)
		{
			int ore = a.m_ore;
			GameHost.press(GameHost.FIRE);
			assertEquals(CVGameMode.MODE_ARTILLERY, g.m_mode);
			assertTrue(g.m_bSelectingAngle);
			// scroll keys work while aiming: '9' enemy castle, '4' a quarter screen left, '7' own castle
			int w = e.getScreenWidth(), maxScroll = g.m_map.getWidth() - w;
			GameHost.press('9');
			int s9 = Math.min(maxScroll, Math.max(0, g.m_armies[1].m_unitsStart - w / 2));
			assertEquals(s9, g.m_scroll);
			GameHost.press('4');
			// '4' moves the view left by m_scrollDistance from the enemy-castle view, not below 0.
			assertEquals(Math.max(0, s9 - g.m_scrollDistance), g.m_scroll);
			GameHost.press('7');
			assertEquals(Math.min(maxScroll, Math.max(0, a.m_unitsStart - w / 2)), g.m_scroll);
			GameHost.press(GameHost.RSK);
			assertEquals("RSK cancels the aim", CVGameMode.MODE_PLAY, g.m_mode);
			// Cancelling must leave ore untouched and no shell in flight.
			assertEquals("without cost", ore, a.m_ore);
			assertFalse(a.m_artillery.m_bActive);
			GameHost.press(GameHost.FIRE); // aim again: the battle stands still while aiming
		}
		// The first sleep lets the angle swing before FIRE locks it; the second lets the power
		// swing before the next FIRE fires.
		Thread.sleep(300);
		GameHost.press(GameHost.FIRE);
		assertFalse("FIRE locks the angle, then the power swings", g.m_bSelectingAngle);
		Thread.sleep(300);
		synchronized (MUTEX)
		{
			int ore = a.m_ore;
			GameHost.press(GameHost.FIRE);
			assertEquals(CVGameMode.MODE_PLAY, g.m_mode);
			// The shot takes m_artilleryCost ore at firing, not when aiming starts, as the cancel
			// above kept the ore.
			assertEquals(ore - e.m_artilleryCost, a.m_ore);
			assertTrue(a.m_artillery.m_bActive);
		}
		GameHost.quitBattle();
	}

	/**
	 * Checks the tech screen for one side: its inspect side, its own or enemy title string, and
	 * each of the three lines' scroll at that army's level clamped to 0..9, so a level of -1 shows
	 * as 0; RSK must then go back to the pause menu.
	 */
	static void assertTechScreen(int side) throws Exception
	{
		GameHost.waitFor("tech screen", () -> e.m_modeManager.getCurrentMode() == ui && ui.m_mode == CVUIMode.MODE_TECH, 2000);
		assertEquals(side, ui.m_techInspectSide);
		assertEquals(e.m_strings.getString(side == 0 ? "STR_TECH_TITLE" : "STR_ENEMY_TECH_TITLE"), ui.getTitle());
		CVArmy a = g.m_armies[side];
		int[] levels = {a.m_militaryTechLevel, a.m_scienceTechLevel, a.m_engineeringTechLevel};
		for (int i = 0; i < 3; i++)
			assertEquals("line " + i, Math.max(0, Math.min(9, levels[i])), ui.m_techScroll[i]);
		GameHost.press(GameHost.RSK);
		GameHost.waitFor("back to the pause menu", () -> uiShows(ui.m_pauseMenu), 2000);
	}

	@Test
	public void thePauseMenuShowsOwnAndEnemyTechAndContinuesTheBattle() throws Exception
	{
		GameHost.startQuickPlay();
		// RSK during play opens the pause menu.
		GameHost.press(GameHost.RSK);
		GameHost.waitFor("pause menu", () -> uiShows(ui.m_pauseMenu), 2000);
		GameHost.choose(CVUIMode.MENU_SHOW_TECH);
		assertTechScreen(0);
		GameHost.choose(CVUIMode.MENU_SHOW_ENEMY_TECH);
		assertTechScreen(1);
		GameHost.choose(CVUIMode.MENU_CONTINUE_FROM_PAUSE);
		GameHost.waitFor("battle again", BattleTest::inPlay, 2000);
		GameHost.quitBattle();
	}

	@Test
	public void farmsAndMinesChangeHandsWithTheBorder() throws Exception
	{
		GameHost.startQuickPlay();
		final CVArmy player = g.m_armies[0];
		// Totals over both sides are the counts the player must hold once the border is moved.
		final int farms = player.m_farmsControlled + g.m_armies[1].m_farmsControlled;
		final int mines = player.m_minesControlled + g.m_armies[1].m_minesControlled;
		// The enemy must own something at the start, or moving the border could not show a change
		// of hands.
		assertTrue(g.m_armies[1].m_farmsControlled + g.m_armies[1].m_minesControlled > 0);
		synchronized (MUTEX)
		{
			// The border, in fixed point, is put at the map's right edge, so every farm and mine
			// lies on the player's side.
			g.m_fixBorderX = FGFixed.toFixed(g.m_map.getWidth());
		}
		GameHost.waitFor("player owns every farm and mine", () -> player.m_farmsControlled == farms
				&& player.m_minesControlled == mines, 2000);
		// Each map element with id "farm" must then draw the player's farm image, compared by
		// identity.
		for (int i = 0; i < g.m_map.m_numElements; i++)
			if (FGString.nativeEquals(g.m_map.getElementIDString(i), "farm"))
				assertSame(player.m_farmImg, g.m_map.m_images[i]);
		GameHost.quitBattle();
	}

	@Test
	public void anAppPausedAndResumedMidBattleComesBackToThePauseMenu() throws Exception
	{
		GameHost.startQuickPlay();
		// While the app is paused the battle stays in play mode; after startApp it must come back
		// to the pause menu rather than straight into play.
		FGApp.g_app.pauseApp();
		Thread.sleep(200);
		assertTrue(inPlay());
		FGApp.g_app.startApp();
		GameHost.waitFor("pause menu after resume", () -> uiShows(ui.m_pauseMenu), 3000);
		GameHost.choose(CVUIMode.MENU_CONTINUE_FROM_PAUSE);
		GameHost.waitFor("battle again", BattleTest::inPlay, 2000);
		GameHost.quitBattle();
	}

	@Test
	public void unitCostsFollowTechThenCivPercentages()
	{
		// Each case sets one army's civ, military and science levels (engineering -1) and checks
		// the first three unit types against the base cost scaled by the tech percentage and then
		// the civ percentage, each step rounding down; base 100, iron 80 and Russian infantry 90
		// give 100*80/100 = 80, then 80*90/100 = 72.
		int[] base = e.m_unitCosts;
		int iron = e.m_techValues[CVGameMode.TECH_IRON], civil = e.m_techValues[CVGameMode.TECH_CIVIL];
		int feud = e.m_techValues[CVGameMode.TECH_FEUDALISM];
		// civ, military level, science level, then expected infantry, ranged, mobile; even cases on the player's army, odd on the enemy's
		int[][] cases = {
			{0, -1, -1, base[0], base[1], base[2]},
			{1, -1, -1, base[0], base[1] * e.m_japanRangedCost / 100, base[2] * e.m_japanMobileCost / 100},
			{2, -1, -1, base[0] * e.m_russiaInfantryCost / 100, base[1], base[2] * e.m_russiaMobileCost / 100},
			{3, -1, -1, base[0], base[1] * e.m_usaRangedCost / 100, base[2]},
			{0, CVGameMode.TECH_IRON, -1, base[0] * iron / 100, base[1], base[2]},
			{0, CVGameMode.TECH_CIVIL, CVGameMode.TECH_FEUDALISM - 10, base[0] * iron / 100, base[1] * civil / 100, base[2] * feud / 100},
			{2, CVGameMode.TECH_IRON, -1, base[0] * iron / 100 * e.m_russiaInfantryCost / 100, base[1], base[2] * e.m_russiaMobileCost / 100},
			{1, -1, CVGameMode.TECH_FEUDALISM - 10, base[0], base[1] * e.m_japanRangedCost / 100, base[2] * feud / 100 * e.m_japanMobileCost / 100},
		};
		synchronized (MUTEX)
		{
			for (int c = 0; c < cases.length; c++)
			{
				// Cases alternate between the player's and the enemy's army, so both sides' costs
				// are looked up.
				int side = c % 2;
				CVArmy a = g.m_armies[side];
				a.m_civID = cases[c][0];
				a.m_militaryTechLevel = cases[c][1];
				a.m_scienceTechLevel = cases[c][2];
				a.m_engineeringTechLevel = -1;
				for (int type = 0; type < 3; type++)
					assertEquals("case " + c + " type " + type, cases[c][3 + type], g.getUnitCost(side, type));
			}
		}
	}

	@Test
	public void aCampaignBattleTakesTheEnemyOreIncomeFromTheOreColumn()
	{
		// Looks from level 1 for the first row where the ore and food production columns differ,
		// since only there could a swapped column show; assumeTrue skips the test when no row
		// differs.
		FGTweaks t = e.m_levelTable;
		int level = 1;
		while (level < t.getTableHeight() && t.getTableValue(CVGameMode.TABLE_ORE_PRODUCE_DIFF, level)
				== t.getTableValue(CVGameMode.TABLE_FOOD_PRODUCE_DIFF, level))
			level++;
		assumeTrue("ltable.txt: OPROD equals FPROD at every level", level < t.getTableHeight());
		synchronized (MUTEX)
		{
			// Campaign level and difficulty are restored in finally, so later tests see the
			// campaign they had.
			int savedLevel = e.m_campaignLevel, savedDiff = e.m_campaignDifficulty;
			try
			{
				// The war is started at one below the found level, and the assertions read the
				// table row at the found level itself.
				e.m_campaignLevel = level - 1;
				e.m_campaignDifficulty = 1;
				e.startCurrentWar();
				assertTrue(g.m_bIsCampaign);
				// Expected income is the difficulty percentage times the column value, divided by
				// 100 in integers; 120 and 150 give 120*150/100 = 180.
				int dp = e.m_difficultyLevels[1];
				assertEquals(dp * t.getTableValue(CVGameMode.TABLE_ORE_PRODUCE_DIFF, level) / 100, g.m_diffProduceOre);
				assertEquals(dp * t.getTableValue(CVGameMode.TABLE_FOOD_PRODUCE_DIFF, level) / 100, g.m_diffProduceFood);
			}
			finally
			{
				e.m_campaignLevel = savedLevel;
				e.m_campaignDifficulty = savedDiff;
			}
		}
	}

	@Test
	public void aDeadSkirmisherBehindTheLeaderLeavesTheSkirmish() throws Exception
	{
		pausedBattle();
		synchronized (MUTEX)
		{
			// Infantry are placed 4 pixels apart going back from the middle: the player's at mid
			// and mid - 4, the enemy's at mid, mid + 4 and mid + 8.
			int mid = g.m_map.getWidth() / 2, inf = CVUnit.TYPE_INFANTRY;
			CVUnit[] p = new CVUnit[2], en = new CVUnit[3];
			for (int i = 0; i < 3; i++)
			{
				if (i < 2)
					p[i] = g.m_armies[0].m_units[g.addUnit(inf, 0, mid - 4 * i)];
				en[i] = g.m_armies[1].m_units[g.addUnit(inf, 1, mid + 4 * i)];
			}
			// Any skirmish left from play is cleared first, so the line holds only the units set
			// up here.
			g.clearSkirmish();
			g.beginSkirmish(p[0], en[0]);
			g.addToSkirmish(p[1]);
			g.addToSkirmish(en[1]);
			g.addToSkirmish(en[2]);
			// A hit of 1 must kill the player's second skirmisher; tickSkirmish must then drop it
			// while the leader and all three enemies stay.
			p[1].takeHit(1, CVUnit.TYPE_INFANTRY);
			assertFalse(p[1].mechanicallyExists());
			g.tickSkirmish();
			assertEquals(1, g.m_armies[0].m_numUnitsInSkirmish);
			assertFalse(p[1].m_bInSkirmish);
			assertTrue(p[0].m_bInSkirmish);
			assertEquals(3, g.m_armies[1].m_numUnitsInSkirmish);
			// The skirmish is cleared again so its units do not stay held when the battle is quit.
			g.clearSkirmish();
		}
		quitFromPause();
	}

	/** From the battle to its pause menu, where the rules below are driven by hand. */
	static void pausedBattle() throws Exception
	{
		GameHost.startQuickPlay();
		GameHost.press(GameHost.RSK);
		GameHost.waitFor("pause menu", () -> uiShows(ui.m_pauseMenu), 2000);
	}

	static void quitFromPause() throws Exception
	{
		GameHost.choose(CVUIMode.MENU_QUIT_GAME);
		GameHost.waitFor("main menu", GameHost::atMainMenu, 5000);
	}

	@Test
	public void anExplosionNoWiderThanAFrameAndAContainerIsDrawnAndEnds() throws Exception
	{
		pausedBattle();
		synchronized (MUTEX)
		{
			CVArtillery art = g.m_armies[0].m_artillery;
			// Era 0 uses the artillery's first smoke animation and other eras the game's
			// explosion; the width is taken from that animation's second-to-last frame.
			FGAnimation exp = g.m_era == 0 ? art.m_smokeAnims[0] : g.m_explosion;
			int frameWidth = exp.getFrame(exp.m_numFrames - 2).getWidth();
			int saved = e.m_artilleryImpactWidth;
			// Drawing goes into an off-screen image the size of the screen.
			FGGraphics screen = new FGGraphics(Image.createImage(e.getScreenWidth(), e.getScreenHeight()).getGraphics());
			try
			{
				art.m_mode = CVArtillery.MODE_EXPLODE;
				art.m_bActive = true;
				art.m_pos.m_fixX = FGFixed.toFixed(g.m_map.getWidth() / 2);
				// as wide as one frame, then a pixel wider: less than a container frame beyond it
				for (int extra = 0; extra < 2; extra++)
				{
					e.m_artilleryImpactWidth = frameWidth + extra;
					assertEquals(frameWidth + extra, g.getArtilleryImpactWidth(0));
					// The test passes when drawSelf returns without an exception at both widths;
					// no pixels are checked.
					art.drawSelf(screen, 0, 0);
				}
			}
			finally
			{
				// The engine's impact width is restored and the shell switched off, even when a
				// draw throws.
				e.m_artilleryImpactWidth = saved;
				art.m_bActive = false;
			}
		}
		quitFromPause();
	}

	@Test
	public void aUnitKilledAtItsFirstContactMeetsNoOtherEnemy() throws Exception
	{
		pausedBattle();
		synchronized (MUTEX)
		{
			int mid = g.m_map.getWidth() / 2;
			// The ranged unit at mid has enemy infantry 2 and 4 pixels behind it.
			CVUnit ranged = g.m_armies[0].m_units[g.addUnit(CVUnit.TYPE_RANGED, 0, mid)];
			CVUnit first = g.m_armies[1].m_units[g.addUnit(CVUnit.TYPE_INFANTRY, 1, mid - 2)];
			CVUnit second = g.m_armies[1].m_units[g.addUnit(CVUnit.TYPE_INFANTRY, 1, mid - 4)];
			// One intersection pass must kill the ranged unit on its first contact and set only
			// the first enemy attacking; the second must stay in ANIM_NORMAL.
			ranged.checkIntersections();
			assertFalse(ranged.mechanicallyExists());
			assertEquals(CVUnit.ANIM_ATTACK, first.m_animState);
			assertEquals("the dead unit meets the second enemy", CVUnit.ANIM_NORMAL, second.m_animState);
		}
		quitFromPause();
	}
}

/*
 * Checks that a campaign comes back after the MIDlet restarts, with its record stores kept as
 * files under a new user.home directory. One test starts a campaign battle, restarts and resumes
 * it with Continue; the other saves the sound option, best times and a won battle through Exit,
 * then checks that they all return and that Continue opens the owed tech pick.
 */
import static org.junit.Assert.*;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/** A campaign across restarts of the MIDlet: record stores in files under a new user.home in target/. */
public class CampaignRestartTest
{
	static final String SKU = "FGFW_SKU: SKU_EMULATOR"; // a key skips the logos; no cheat key is pressed

	@BeforeClass
	public static void toMainMenu() throws Exception
	{
		// Each run makes its own new directory under target and points user.home at it before the
		// game starts.
		System.setProperty("user.home", Files.createTempDirectory(Paths.get("target"), "home").toAbsolutePath().toString());
		GameHost.rms = "file";
		final CVEngine e = GameHost.start(SKU);
		// The sound question is answered with RSK before the way to the main menu goes on.
		GameHost.waitFor("sound question", () -> e.m_UIMode.m_mode == CVUIMode.MODE_CONFIRM, 20000);
		GameHost.press(GameHost.RSK);
		GameHost.skipToMainMenu();
	}

	@After
	public void backToMainMenu() throws Exception
	{
		GameHost.backToMainMenu();
	}

	@Test
	public void afterARestartContinueResumesTheBattleSavedAtItsStart() throws Exception
	{
		GameHost.startCampaign(CVEngine.CIV_RUSSIANS, CVUIMode.MENU_MEDIUM);
		CVEngine e = GameHost.restart(SKU);
		// After a restart the main menu's selection must start on Continue.
		assertEquals("Continue is offered first", CVUIMode.MENU_CONTINUE_FROM_MM, e.m_UIMode.m_mainMenu.getModel().getSelectionID());
		GameHost.press(GameHost.FIRE);
		final CVGameMode g = e.m_gameMode;
		GameHost.waitFor("the battle", () -> g.m_mode == CVGameMode.MODE_INTRO, 30000);
		assertTrue(g.m_bIsCampaign);
		// The resumed battle must be the first level with the Russian civ and difficulty 1, as the
		// campaign was started on Medium.
		assertEquals(0, e.m_campaignLevel);
		assertEquals(CVEngine.CIV_RUSSIANS, g.m_armies[0].m_civID);
		assertEquals(1, g.m_difficulty);
		GameHost.toBattlePlay();
		GameHost.quitBattle();
	}

	@Test
	public void exitSavesSoTheCampaignSoundAndBestTimesComeBackAndContinueResumesAtTheOwedTechPick() throws Exception
	{
		final CVEngine e = GameHost.engine;
		synchronized (FGEngine.EXECUTION_MUTEX)
		{
			for (int i = 0; i < 3; i++)
			{
				// Scores 300, 200, 100 with difficulties 2, 1, 0 form a set that the restart must
				// bring back unchanged.
				e.m_highScores[i] = 100 * (3 - i);
				e.m_hsDifficulties[i] = 2 - i;
			}
		}
		GameHost.choose(CVUIMode.MENU_OPTIONS);
		// The sound option is flipped from its current value, so the check after the restart
		// cannot pass by chance on a default.
		boolean sound = !e.getSoundManager().getSoundOn();
		GameHost.choose(sound ? CVUIMode.MENU_SOUND_IS_OFF : CVUIMode.MENU_SOUND_IS_ON);
		assertEquals(sound, e.getSoundManager().getSoundOn());
		GameHost.press(GameHost.RSK);
		GameHost.startCampaign(CVEngine.CIV_ROMANS, CVUIMode.MENU_EASY);
		GameHost.endBattle(CVGameMode.SIDE_PLAYER);
		GameHost.press(GameHost.FIRE);
		GameHost.waitFor("tech pick", () -> e.m_UIMode.m_mode == CVUIMode.MODE_TECH, 5000);
		GameHost.press(GameHost.RSK); // Quit: the win is not saved yet
		GameHost.waitFor("main menu", GameHost::atMainMenu, 5000);
		// Copies are taken before Exit, so the restarted game is compared with the values at exit.
		int[] scores = e.m_highScores.clone(), difficulties = e.m_hsDifficulties.clone();
		GameHost.choose(CVUIMode.MENU_EXIT);
		GameHost.press(GameHost.LSK);
		// Exit waits until the running MIDlet is no longer this app.
		GameHost.waitFor("exit", () -> org.microemu.MIDletBridge.getCurrentMIDlet() != FGApp.g_app, 5000);

		CVEngine e2 = GameHost.restart(SKU);
		// Campaign level 1 after the restart shows that Exit saved the win that Quit had left
		// unsaved.
		assertEquals(1, e2.m_campaignLevel);
		assertEquals(CVEngine.CIV_ROMANS, e2.m_campaignPlayerCiv);
		assertEquals(sound, e2.getSoundManager().getSoundOn());
		assertArrayEquals(scores, e2.m_highScores);
		assertArrayEquals(difficulties, e2.m_hsDifficulties);
		GameHost.choose(CVUIMode.MENU_CONTINUE_FROM_MM);
		CVUIMode ui = e2.m_UIMode;
		assertEquals("the owed tech first", CVUIMode.MODE_TECH, ui.m_mode);
		assertTrue(ui.m_bSelectingTech);
		GameHost.press(GameHost.RSK);
	}
}

import java.io.File;
import java.io.FileWriter;

import javax.microedition.lcdui.Alert;

import org.microemu.app.Headless;

/**
 * Starts the real MIDlet headless in MicroEmulator, in this JVM, and drives it with the
 * engine's own key entry points. One start a JVM: surefire forks one for each test class.
 */
public class GameHost
{
	public static final int LSK = -6;
	public static final int RSK = -7;
	public static final int FIRE = -5;
	public static final int UP = 1;
	public static final int DOWN = 6;
	public static final int LEFT = 2;
	public static final int RIGHT = 5;

	/**
	 * Set by start, startEngine and restart; the helpers below use it, so one of those must run
	 * first.
	 */
	public static CVEngine engine;

	/** The record stores of the next start: "memory", or "file" (under user.home, so that a restart finds them). */
	public static String rms = "memory";

	/** Starts FGApp with a JAD holding the given "Key: value" lines; waits for entInit. */
	public static CVEngine start(String... jadLines) throws Exception
	{
		launch(jadLines);
		waitFor("entInit", () -> FGEngine.getEngine() != null, 20000);
		engine = (CVEngine) FGEngine.getEngine();
		return engine;
	}

	/**
	 * Starts FGApp and waits until entInit is over: the engine ticks, or it has stopped at a fatal
	 * (as it does while game data is missing). For tests that need only the engine's file system
	 * and timers.
	 */
	public static CVEngine startEngine() throws Exception
	{
		launch();
		long end = System.currentTimeMillis() + 20000;
		while (true)
		{
			FGEngine e = FGEngine.getEngine();
			// An Alert on the display also ends the wait: at a fatal the engine stops without
			// ticking.
			if (e != null && (e.getTickTime() > 0
					|| FGApp.g_app.m_display.getCurrent() instanceof Alert))
				break;
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out waiting for the end of entInit");
			Thread.sleep(20);
		}
		engine = (CVEngine) FGEngine.getEngine();
		return engine;
	}

	/**
	 * Writes a temporary JAD: a fixed header naming FGApp as MIDlet-1, then each given line on its
	 * own line.
	 */
	private static void launch(String... jadLines) throws Exception
	{
		File jad = File.createTempFile("test", ".jad");
		jad.deleteOnExit();
		FileWriter w = new FileWriter(jad);
		w.write("MIDlet-1: Battle, , FGApp\nMIDlet-Name: Battle\nMIDlet-Vendor: FG\nMIDlet-Version: 1.0\n");
		for (String line : jadLines)
			w.write(line + "\n");
		w.close();
		// "--appclassloader system" loads the MIDlet with this JVM's class loader, so FGEngine and
		// FGApp here are the classes the game runs and share their statics.
		Headless.main(new String[] {"--rms", rms, "--appclassloader", "system",
				"FGApp", "--propertiesjad", jad.getAbsolutePath()});
	}

	public interface Condition
	{
		boolean holds() throws Exception;
	}

	/** Polls until the condition holds; fails at once on the engine's fatal error. */
	public static void waitFor(String what, Condition c, long timeoutMs) throws Exception
	{
		long end = System.currentTimeMillis() + timeoutMs;
		while (true)
		{
			FGEngine e = FGEngine.getEngine();
			// The fatal check comes before the condition on every poll, so its failure text is
			// reported instead of a timeout.
			if (e != null && e.hasFailed())
				throw new AssertionError("fatal while waiting for " + what + ": " + e.m_failStr);
			// The condition runs under EXECUTION_MUTEX, the lock that choose and endBattle take to
			// change engine state.
			synchronized (FGEngine.EXECUTION_MUTEX)
			{
				if (c.holds())
					return;
			}
			// The deadline is checked after the condition, so a condition that holds on the last
			// poll still passes.
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out waiting for " + what);
			Thread.sleep(20);
		}
	}

	/** A key press and release, as the phone sends them, then a few ticks. */
	public static void press(int key) throws Exception
	{
		engine.entKeyPressed(key);
		engine.entKeyReleased(key);
		// The key calls return at once; this pause gives the engine ticks to act on them, and
		// callers still waitFor the result.
		Thread.sleep(60);
	}

	/** Starts the game, answers the sound question (No) and waits for the main menu. */
	public static CVEngine toMainMenu(String... jadLines) throws Exception
	{
		start(jadLines);
		waitFor("sound question", () -> engine.m_UIMode.m_mode == CVUIMode.MODE_CONFIRM, 20000);
		press(RSK);
		waitFor("main menu", GameHost::atMainMenu, 30000);
		return engine;
	}

	public static boolean atMainMenu()
	{
		CVUIMode ui = engine.m_UIMode;
		// All three must hold: the UI mode is current, it is in menu mode, and it shows the main
		// menu rather than another menu.
		return engine.m_modeManager.getCurrentMode() == ui && ui.m_mode == CVUIMode.MODE_MENU
				&& ui.m_currentMenu == ui.m_mainMenu;
	}

	/** Moves the current menu's selection to the item with this id and presses FIRE. */
	public static void choose(int id) throws Exception
	{
		synchronized (FGEngine.EXECUTION_MUTEX)
		{
			// The selection is set directly instead of being stepped to with UP and DOWN.
			engine.m_UIMode.m_currentMenu.getModel().setSelectionID(id);
		}
		press(FIRE);
	}

	/** After a menu choice that starts a battle: FIRE past the intro, '*' past the tutorial, to MODE_PLAY. */
	public static CVGameMode toBattlePlay() throws Exception
	{
		final CVGameMode g = engine.m_gameMode;
		waitFor("battle in play", () -> {
			if (engine.m_modeManager.getCurrentMode() != g)
				return false;
			// This runs on every 20 ms poll, so the key is sent again until the mode moves on; '*'
			// is passed as its char code.
			int key = g.m_mode == CVGameMode.MODE_INTRO ? FIRE : g.m_mode == CVGameMode.MODE_TUTORIAL ? '*' : 0;
			if (key != 0)
			{
				engine.entKeyPressed(key);
				engine.entKeyReleased(key);
			}
			return g.m_mode == CVGameMode.MODE_PLAY;
		}, 30000);
		return g;
	}

	/** Main menu -> Quick Play -> Easy -> the battle in play. */
	public static CVGameMode startQuickPlay() throws Exception
	{
		choose(CVUIMode.MENU_QUICKPLAY);
		choose(CVUIMode.MENU_EASY);
		return toBattlePlay();
	}

	/** For an @After: takes a test that stopped half-way (even in an app pause) back to the main menu. */
	public static void backToMainMenu() throws Exception
	{
		// startApp comes first so that an app left paused runs again.
		FGApp.g_app.startApp();
		if (!atMainMenu())
			synchronized (FGEngine.EXECUTION_MUTEX)
			{
				engine.m_UIMode.takeControl(engine.m_UIMode.m_mainMenu);
			}
		waitFor("main menu", GameHost::atMainMenu, 5000);
	}

	/** In battle: RSK -> pause menu -> Quit Game -> main menu. */
	public static void quitBattle() throws Exception
	{
		press(RSK);
		waitFor("pause menu", () -> engine.m_modeManager.getCurrentMode() == engine.m_UIMode
				&& engine.m_UIMode.m_currentMenu == engine.m_UIMode.m_pauseMenu, 5000);
		choose(CVUIMode.MENU_QUIT_GAME);
		waitFor("main menu", GameHost::atMainMenu, 5000);
	}

	/** Waits for the main menu, pressing LEFT while the logos show (a key skips them on the J2SE/emulator SKUs). */
	public static void skipToMainMenu() throws Exception
	{
		waitFor("main menu", () -> {
			if (engine.m_modeManager.getCurrentMode() == engine.m_loadingMode)
			{
				engine.entKeyPressed(LEFT);
				engine.entKeyReleased(LEFT);
			}
			return atMainMenu();
		}, 30000);
	}

	/**
	 * Starts FGApp again in this JVM and waits for its main menu. A copy still running stops as if
	 * switched off (its loop ends, no exit code runs). The record stores stay with rms "file".
	 */
	public static CVEngine restart(String... jadLines) throws Exception
	{
		final FGEngine old = engine;
		final FGApp app = FGApp.g_app;
		// m_bExit ends the old copy's loop; the new launch waits until that MIDlet has stopped or
		// been replaced.
		old.m_bExit = true;
		waitFor("the old copy's end", () -> !app.appWasStarted()
				|| org.microemu.MIDletBridge.getCurrentMIDlet() != app, 5000);
		launch(jadLines);
		// getEngine still returns the old engine until the new entInit sets its own.
		waitFor("entInit", () -> FGEngine.getEngine() != old, 20000);
		engine = (CVEngine) FGEngine.getEngine();
		skipToMainMenu();
		return engine;
	}

	/** Main menu -> Campaign [-> Abandon? Yes] -> civ -> difficulty -> the first battle in play (tutorial seen). */
	public static CVGameMode startCampaign(int civ, int difficultyItem) throws Exception
	{
		// Marked as seen, so no tutorial stands between the difficulty choice and MODE_PLAY.
		engine.m_bShowedTutorial = true;
		choose(CVUIMode.MENU_PLAY);
		// A campaign in progress brings an abandon question, and LSK answers Yes; this is read
		// right after choose's 60 ms pause.
		if (engine.m_UIMode.m_mode == CVUIMode.MODE_CONFIRM)
			press(LSK);
		choose(CVUIMode.MENU_SELECT_CIV_0 + civ);
		choose(difficultyItem);
		return toBattlePlay();
	}

	/** Ends the battle through CVGameMode.win, as the game does, and waits until its result screen takes keys. */
	public static void endBattle(int winner) throws Exception
	{
		synchronized (FGEngine.EXECUTION_MUTEX)
		{
			engine.m_gameMode.win(winner);
		}
		// Keys are ignored until m_ignoreInputTimer is over, so callers press keys on the result
		// screen only after this wait.
		waitFor("result screen", () -> engine.m_gameMode.m_ignoreInputTimer.isOver(), 2000);
	}
}

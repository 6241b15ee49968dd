import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDletStateChangeException;

/**
 * @brief base engine class
 */
public abstract class FGEngine
{
	public static final boolean OVERRIDE_SCREEN_SIZE = false;
	public static final int OVERRIDE_SCREEN_X = 176;
	public static final int OVERRIDE_SCREEN_Y = 220;

	/**
	 * Size of the parallel key arrays below; entInit fills exactly slots 0 to 22 of m_keyIDs, so
	 * adding a key means raising this count and filling the new slot there.
	 */
	public static final int NUM_KEYCODES = 23;

	// actual virtual keys
	public static final int AVK_1 = 49;
	/**
	 * The digit, star and pound values are the character codes of those keys, the same raw key
	 * codes a MIDP Canvas reports, so they match the key table without mapping.
	 */
	public static final int AVK_2 = 50;
	public static final int AVK_3 = 51;
	public static final int AVK_4 = 52;
	public static final int AVK_5 = 53;
	public static final int AVK_6 = 54;
	public static final int AVK_7 = 55;
	public static final int AVK_8 = 56;
	public static final int AVK_9 = 57;
	public static final int AVK_0 = 48;
	public static final int AVK_STAR = 42;
	public static final int AVK_POUND = 35;
	/**
	 * The direction values equal the Canvas game actions LEFT, RIGHT, UP and DOWN, so arrow keys
	 * whose raw codes are not in the key table still reach these slots once
	 * MidletScreen.getGameAction maps them.
	 */
	public static final int AVK_LEFT = 2;
	public static final int AVK_RIGHT = 5;
	public static final int AVK_UP = 1;
	public static final int AVK_DOWN = 6;

	/**
	 * Platform key codes are instance fields because setUpForSku sets them at run time from
	 * defaults or application properties; they must hold their final values before entInit copies
	 * them into m_keyIDs.
	 */
	public int AVK_LEFT_SOFT;
	public int AVK_RIGHT_SOFT;
	public int AVK_FIRE;
	public int AVK_SEND;
	public int AVK_END;
	public int AVK_CLR;
	public int AVK_VOLUME_UP;
	public int AVK_VOLUME_DOWN;
	public int AVK_BACKSPACE;
	public int AVK_SONYQUIT;	// Sony Ericsson exit key.

	/**
	 * Held by paint, key and tick handling, so the game's draw, key and tick hooks never run on
	 * two threads at once.
	 */
	protected static final Object EXECUTION_MUTEX = new Object();

	public static String g_log = ""; // appended to the fatal error message

	//////////////////////////////////////////////////////
	// PROTECTED MEMBERS
	//////////////////////////////////////////////////////

	private static FGEngine g_engine;

	/**
	 * Parallel arrays indexed by slot: m_keyIDs holds each slot's key code, m_bKeyStates whether
	 * that key is held now, and m_bKeysWereDown whether it was pressed since entTick last cleared
	 * it.
	 */
	protected boolean[] m_bKeyStates = new boolean[NUM_KEYCODES];
	protected boolean[] m_bKeysWereDown = new boolean[NUM_KEYCODES];
	protected int[] m_keyIDs = new int[NUM_KEYCODES];
	protected boolean m_bFailed = false;
	protected String m_failStr;
	public MidletScreen m_midletScreen;
	/**
	 * False by default, so entPaint draws nothing until a subclass sets it.
	 */
	public boolean m_bDoRepaint = false; // if true, ent will call onDrawSelf()

	/**
	 * A value of -1 means unset: the MidletScreen constructor fills both from the canvas only
	 * while the width is -1, setUpForSku can then replace them from properties, and sizeChanged
	 * replaces them later.
	 */
	private int m_screenWidth = -1, m_screenHeight = -1;
	private int m_nextRandNum; // for rand/srand
	/**
	 * m_lastTickTime is the start of the current tick interval; m_lastTickDuration is the length
	 * in milliseconds that the last entTick measured.
	 */
	long m_lastTickTime, m_lastTickDuration;
	private FGFileSystem m_fileSystem = new FGFileSystem();
	private FGSoundManager m_soundManager = new FGSoundManager();
	private FGGraphics m_graphics = new FGGraphics();

	public boolean m_bExit;

	public FGString m_skuName = new FGString();

	boolean m_bOffscreen;

	// Offscreen buffer used when m_bOffscreen is set.
	Image m_offscreenImg;
	Graphics m_offscreenG;

	/**
	 * m_bPaused is true between entPause and entResume; m_bWasPaused stays true until the first
	 * entTick after the resume, which uses m_pauseTime to shift the timers.
	 */
	boolean m_bPaused;

	private FGPointerList m_timerRegistry = new FGPointerList();
	private boolean m_bWasPaused;
	private long m_pauseTime;

	//////////////////////////////////////////////////////
	// VIRTUAL FNS
	//////////////////////////////////////////////////////

	public void init()
	{
	}


	/**
	 * Subclass hooks, each an empty default here; the key, draw and tick hooks run inside
	 * EXECUTION_MUTEX from the ent* methods.
	 */
	public void onKeyPressed(int keyCode)
	{
	}


	public void onKeyReleased(int keyCode)
	{
	}


	public void onDrawSelf(FGGraphics g)
	{
	}


	public void onTick()
	{
	}

	/**
	 * onPause is called from entPause, and onResume from the first entTick after a resume, both
	 * outside EXECUTION_MUTEX.
	 */
	public void onPause()
	{
	}

	public void onResume()
	{
	}

	public void onExitApp()
	{
	}


	/**
	  * If true, the screen canvas is put into full-screen mode.
	 **/
	public boolean isFullScreenApp() { return true; }


	/////////////////////////////////////////////////////
	// PUBLIC FNS
	//////////////////////////////////////////////////////

	public static FGEngine getEngine()
	{
		// Null until entInit runs.
		return g_engine;
	}


	/**
	 * Linear search of the key table; a code not in the table reads as not down, and if codes
	 * repeat, the first matching slot answers.
	 */
	public boolean isKeyDown(int keyID)
	{
		for (int i = 0; i < NUM_KEYCODES; i++)
			if (m_keyIDs[i] == keyID)
				return m_bKeyStates[i];
		return false;
	}


	/**
	 * Same lookup on the latch array, so a key pressed and released within one tick still reads
	 * true here until entTick clears it.
	 */
	public boolean wasKeyDownSinceTick(int keyID)
	{
		for (int i = 0; i < NUM_KEYCODES; i++)
			if (m_keyIDs[i] == keyID)
				return m_bKeysWereDown[i];
		return false;
	}


	/**
	 * Only the first failure is kept; later calls return at once. Calling this before entInit sets
	 * g_engine throws NullPointerException.
	 */
	public static void fatal(String err)
	{
		FGEngine e = getEngine();

		if (e.m_bFailed)
			return;
		if(err==null)
			e.m_failStr = "Unspecified Fatal Error.";
		else
			e.m_failStr = err;
		// Example: err "x" with g_log "y" gives m_failStr "x:y".
		if (g_log.length() > 0)
		{
			e.m_failStr += ":";
			e.m_failStr += g_log;
		}
		// Once this flag is set, entPaint fills the screen white, entTick shows the alert and the
		// next key press exits.
		e.m_bFailed = true;
		// The exception is thrown and caught only to print a stack trace showing where fatal was
		// called.
		try
		{
			throw new RuntimeException("Fatal called: " + err);
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}


	public boolean hasFailed()
	{
		return m_bFailed;
	}


	public int getScreenWidth()
	{
		return m_screenWidth;
	}


	public int getScreenHeight()
	{
		return m_screenHeight;
	}


	public FGString getSku()
	{
		return m_skuName;
	}


	public void exitApp()
	{
		// Runs the engine and subclass shutdown first, then destroys the MIDlet unconditionally
		// and tells the platform it is done.
		entExitApp();
		try
		{
			FGApp.g_app.destroyApp(true);
			FGApp.g_app.notifyDestroyed();
		}
		catch (MIDletStateChangeException e)
		{
			// Ignore, we're exiting anyways.
		}
	}


	public int getTickTime()
	{
		// Narrowed to int; entTick only calls onTick when this duration is above zero.
		return (int) m_lastTickDuration;
	}


	public void resetTickTimer()
	{
		m_lastTickTime = System.currentTimeMillis();
	}


	/** 
	 * @brief
	 * get a random number from 0 to 2^15
	 */
	public int rand()
	{
		// Linear congruential step: int multiplication wraps on overflow, and Java division and
		// remainder keep the sign, so a negative result is flipped and the range is 0 to 32767.
		// Example: with seed 1 the state becomes 1103527590, 1103527590 / 65536 = 16838, and 16838
		// % 32768 = 16838.
		final int A = 1103515245, B = 12345;
		m_nextRandNum = (m_nextRandNum * A) + B;
		int r = m_nextRandNum / 65536 % 32768;
		if (r < 0)
			r = -r;
		return r;
	}


	/** 
	 * @brief
	 * seed random number generator with a seed from the system clock
	 */
	public void srand()
	{
		// The cast keeps only the low 32 bits of the clock.
		srand((int) System.currentTimeMillis());
	}


	public void srand(int seed)
	{
		m_nextRandNum = seed;
	}


	public FGFileSystem getFileSystem()
	{
		return m_fileSystem;
	}


	public FGSoundManager getSoundManager()
	{
		return m_soundManager;
	}


	public FGPointerList getTimerRegistry()
	{
		// Recreated if the field was cleared, so callers always receive a list.
		if( m_timerRegistry == null ) {
			m_timerRegistry = new FGPointerList();
		}
		return m_timerRegistry;
	}


	public FGEngine()
	{
		m_bOffscreen = false;
		m_offscreenImg = null;
		m_offscreenG = null;
		m_bPaused = false;
		m_bWasPaused = false;
		m_pauseTime = 0;
		// Seeds from the clock, so rand differs between runs unless srand(int) is called.
		srand();
	}


	/**
	 * A release clears the held state of every key, not only the released one; a press sets every
	 * slot whose code matches and latches m_bKeysWereDown for it.
	 */
	public void keyStateChange(int keyCode, boolean down)
	{
		if (!down)
		{
			clearKeyStates();
			return;
		}
		for (int i = 0; i < NUM_KEYCODES; i++)
		{
			if (m_keyIDs[i] == keyCode)
			{
				m_bKeyStates[i] = down;
				if (down)
					m_bKeysWereDown[i] = true;
			}
		}
	}


	public void clearKeyStates()
	{
		for (int i = 0; i < NUM_KEYCODES; i++)
			m_bKeyStates[i] = false;
	}


	public void clearKeyWasStates()
	{
		for (int i = 0; i < NUM_KEYCODES; i++)
			m_bKeysWereDown[i] = false;
	}


	// Called on initialization.
	public void entInit()
	{
		// Order matters: g_engine is set first so fatal and getEngine work during setup; the
		// screen exists before setUpForSku, which may turn off its full-screen mode; setUpForSku
		// runs before the table is filled so the soft keys carry their final codes; subclass init
		// runs last.
		g_engine = this;
		m_midletScreen = new MidletScreen(this);
		FGApp.g_app.m_display.setCurrent(m_midletScreen);
		m_lastTickTime = System.currentTimeMillis();
		setUpForSku();	// Platform-specific stuff.
		m_keyIDs[0] = AVK_1;
		m_keyIDs[1] = AVK_2;
		m_keyIDs[2] = AVK_3;
		m_keyIDs[3] = AVK_4;
		m_keyIDs[4] = AVK_5;
		m_keyIDs[5] = AVK_6;
		m_keyIDs[6] = AVK_7;
		m_keyIDs[7] = AVK_8;
		m_keyIDs[8] = AVK_9;
		m_keyIDs[9] = AVK_0;
		m_keyIDs[10] = AVK_STAR;
		m_keyIDs[11] = AVK_POUND;
		m_keyIDs[12] = AVK_LEFT;
		m_keyIDs[13] = AVK_RIGHT;
		m_keyIDs[14] = AVK_UP;
		m_keyIDs[15] = AVK_DOWN;
		m_keyIDs[16] = AVK_LEFT_SOFT;
		m_keyIDs[17] = AVK_RIGHT_SOFT;
		m_keyIDs[18] = AVK_FIRE;
		m_keyIDs[19] = AVK_VOLUME_UP;
		m_keyIDs[20] = AVK_VOLUME_DOWN;
		m_keyIDs[21] = AVK_BACKSPACE;
		m_keyIDs[22] = AVK_SONYQUIT;
		clearKeyStates();
		clearKeyWasStates();
		m_fileSystem.init();
		m_soundManager.init();
		init();
	}

	/**
	 * Reads an application property from the JAD or manifest through the MIDlet; the result is
	 * null when the property is absent.
	 */
	public String getProperty( String key ) {
		return FGApp.g_app.getAppProperty( key );
	}

	/**
	 * Defaults are set first, then each property that is present replaces its default. A property
	 * that is not a valid integer makes Integer.parseInt throw NumberFormatException out of
	 * entInit.
	 */
	private void setUpForSku() 
	{
		// Default soft menu key mappings.
		AVK_LEFT_SOFT = -6;
		AVK_RIGHT_SOFT = -7;
		AVK_FIRE = -5;
		AVK_CLR = -8;
		AVK_VOLUME_UP = -36;
		AVK_VOLUME_DOWN = -37;
		AVK_BACKSPACE = -8;
		AVK_SONYQUIT = -11;
		AVK_SEND = -10;
		AVK_END = -11;
		m_bOffscreen = false;	// Set this variable to true if we'd like to paint to an offscreen graphics.

		// Read from JAD file to see if we need to set special key mappings (for different platforms).

		String skuStr = FGApp.g_app.getAppProperty("FGFW_SKU");
		String leftSoftStr = FGApp.g_app.getAppProperty("FGFW_LSK");
		String rightSoftStr = FGApp.g_app.getAppProperty("FGFW_RSK");
		String fireKeyStr = FGApp.g_app.getAppProperty("FGFW_FIRE");
		String clearKeyStr = FGApp.g_app.getAppProperty("FGFW_CLR");
		String sendKeyStr = FGApp.g_app.getAppProperty("FGFW_SEND");
		String endKeyStr = FGApp.g_app.getAppProperty("FGFW_END");
		String displayWidthStr = FGApp.g_app.getAppProperty("FGFW_WIDTH");
		String displayHeightStr = FGApp.g_app.getAppProperty("FGFW_HEIGHT");
		String fullScreenStr = FGApp.g_app.getAppProperty("FGFW_FULLSCREEN");
		String offscreenStr = FGApp.g_app.getAppProperty("FGFW_OFFSCREEN");

		if (skuStr != null)
			m_skuName.set(skuStr);
		if (leftSoftStr != null)
			AVK_LEFT_SOFT = Integer.parseInt(leftSoftStr);
		if (rightSoftStr != null)
			AVK_RIGHT_SOFT = Integer.parseInt(rightSoftStr);
		if (fireKeyStr != null)
			AVK_FIRE = Integer.parseInt(fireKeyStr);
		if (clearKeyStr != null)
			AVK_CLR = Integer.parseInt(clearKeyStr);
		if (sendKeyStr != null)
			AVK_SEND = Integer.parseInt(sendKeyStr);
		if (endKeyStr != null)
			AVK_END = Integer.parseInt(endKeyStr);
		if (displayWidthStr != null)
			m_screenWidth = Integer.parseInt(displayWidthStr);
		if (displayHeightStr != null)
			m_screenHeight = Integer.parseInt(displayHeightStr);
		// Only the exact string "false" leaves full-screen mode, and only "true" turns on
		// offscreen painting; any other value keeps the earlier choice.
		if (fullScreenStr != null && fullScreenStr.equals("false"))
			m_midletScreen.setFullScreenMode(false);
		if (offscreenStr != null && offscreenStr.equals("true"))
			m_bOffscreen = true;
	}

	public void entPaint(Graphics g)
	{
		// Nothing is drawn while paused, or until the first tick after a resume has run.
		if (m_bPaused)
			return;
		if (m_bWasPaused)
			return;

		if (!m_bDoRepaint)
			return;

		// After fatal, paint fills the screen white instead of calling the game.
		if (hasFailed())
		{
			g.setColor(0x00FFFFFF);
			g.fillRect(0, 0, getScreenWidth(), m_screenHeight);
			return;
		}

		synchronized (EXECUTION_MUTEX)
		{
			Graphics gEng = g;	// Target to paint everything else to.

			if (m_bOffscreen) 
			{
				// Create a graphics to run the game loop on.
				if (m_offscreenG == null || m_offscreenImg == null) 
				{
					// Created once, at the screen size current on the first offscreen paint; the
					// game draws into it, and the result is copied to the screen with a single
					// drawImage.
					m_offscreenImg = Image.createImage(m_screenWidth,m_screenHeight);
					m_offscreenG = m_offscreenImg.getGraphics();
				}
				gEng = m_offscreenG;
			}

			// Resets the clip so the whole screen area can be drawn, whatever region the platform
			// passed in.
			gEng.setClip(0, 0, m_screenWidth, m_screenHeight);

			m_graphics.setGraphics(gEng);
			// While the game lobby is in control, it receives drawing, key presses and ticks
			// instead of the subclass hooks.
			if( FGApp.g_app.isGameLobbyIncontrol() ) {
				FGApp.g_app.glDrawSelf(m_graphics);
			} else {
				onDrawSelf(m_graphics);
			}

			if (m_bOffscreen) 
			{
				// Put our buffered image into the main display graphics.
				g.drawImage(m_offscreenImg,0,0,Graphics.LEFT|Graphics.TOP);
			}
		}
	}


	public void entKeyPressed(final int keyCode)
	{
		if (m_bPaused)
			// Ignore input during pause.
			return;

		// Send and end codes are dropped before they touch key state. Code 0 is what the canvas
		// passes for a key with no game action, so unmapped keys are ignored.
		if(keyCode == AVK_SEND || keyCode == AVK_END)
			return;
		if (keyCode == 0) {
			return;
		}

		synchronized (EXECUTION_MUTEX)
		{
			// Once the engine has failed, any key press closes the application.
			if (hasFailed())
			{
				exitApp();
				return;
			}

			keyStateChange(keyCode, true);
			if( FGApp.g_app.isGameLobbyIncontrol() ) {
				FGApp.g_app.glKeyPressed(keyCode);
			} else {
				onKeyPressed(keyCode);
			}
		}
	}


	public void entKeyReleased(int keyCode)
	{
		if (m_bPaused)
			// Ignore input during pause.
			return;

		if(keyCode == AVK_SEND || keyCode == AVK_END)
			return;
		if (keyCode == 0) {
			return;
		}

		synchronized (EXECUTION_MUTEX)
		{
			// Releases are not checked for failure and always go to onKeyReleased, even while the
			// lobby is in control.
			keyStateChange(keyCode, false);
			onKeyReleased(keyCode);
		}
	}


	public void entTick()
	{
		if (m_bPaused)
		{
			return;
		}
		// First tick after a resume: input from before the pause is dropped, and every running
		// timer is pushed back by the paused time. Example: paused at 10000 ms, with this tick at
		// 13000 ms, so each unpaused timer gets advance(-3000).
		if (m_bWasPaused)
		{
			clearKeyStates();
			clearKeyWasStates();

			int ms = (int)(System.currentTimeMillis() - m_pauseTime);
			for (int i = 0; i < m_timerRegistry.getNumPointers(); i++)
			{
				FGTimer t = (FGTimer) m_timerRegistry.getPointer(i);
				if (!t.isPaused())
					t.advance(-ms);
			}
			m_bWasPaused = false;
			onResume();
		}

		// showFatalAlert does not return, so this thread stops here.
		if (hasFailed())
		{
			showFatalAlert();
			return;
		}

		synchronized (EXECUTION_MUTEX)
		{
			m_lastTickDuration = System.currentTimeMillis() - m_lastTickTime;
			// A zero-length interval skips the tick without resetting the timer, so the next call
			// measures from the same start.
			if (m_lastTickDuration <= 0)
				return;
			resetTickTimer();
			if( FGApp.g_app.isGameLobbyIncontrol() ) {
				FGApp.g_app.glTick();
			} else {
				onTick();
			}
			// Cleared after the hook, so wasKeyDownSinceTick covers exactly the presses between
			// two ticks.
			clearKeyWasStates();
		}
	}

	public void entPause()
	{
		// Repeated pauses are ignored, so m_pauseTime keeps the start of the first one.
		if (m_bPaused)
			return;

		m_bPaused = true;
		m_bWasPaused = true;
		m_pauseTime = System.currentTimeMillis();
		onPause();
	}

	public void entResume()
	{
		if (!m_bPaused)
			return;

		m_bPaused = false;
		// Resets the tick timer so the pause is not counted as one long tick; the timer shift and
		// onResume wait for the next entTick.
		resetTickTimer();
	}


	public void entExitApp()
	{
		m_bExit = true;
		onExitApp();
		m_soundManager.shutDown();
	}


	public void entExitAppQuiet()
	{
		// no error checking, and onExitApp() is not called
		m_bExit = true;
		m_soundManager.shutDown();
		// From here on, getSoundManager returns null.
		m_soundManager = null;

	}


	/**
	 * Replaces the display with an alert that stays until dismissed, then sleeps in a loop whose
	 * condition never changes, so the calling thread never returns.
	 */
	public void showFatalAlert()
	{
		Alert alert = new Alert("Fatal");
		alert.setString(m_failStr);
		alert.setTimeout(Alert.FOREVER);
		FGApp.g_app.m_display.setCurrent(alert);
		int condition = 1;
		while (condition != 0)
		{
			try
			{
				Thread.sleep(100);
			}
			catch (Exception e)
			{
			}
		}
	}


	/// ABSTRACT HOOKS FOR HEAP (NON)-IMPLEMENTERS

	public void setAlternateHeapSize(int bytes)
	{
	}


	public boolean isUsingAlternateHeap()
	{
		return false;
	}


	public void useAlternateHeap(boolean use)
	{
	}


	// end hook implementations


	//////////////////////////////////////////////////////
	// INNER CLASSES
	//////////////////////////////////////////////////////

	static class MidletScreen extends Canvas
	{
		/**
		 * MidletScreen is the Canvas that entInit shows; it passes paint, key, size and visibility
		 * events to the engine and turns any exception they raise into a fatal error.
		 */
		private final FGEngine engine;
		public MidletScreen(FGEngine _engine)
		{
			engine = _engine;

			if (engine.isFullScreenApp())
			{
				setFullScreenMode(true);
			}

			// Takes the size from the canvas only if no width is set yet; properties read later in
			// setUpForSku can still replace it.
			if (engine.m_screenWidth == -1)
			{
				engine.m_screenWidth = getWidth();
				engine.m_screenHeight = getHeight();
			}
		}


		/**
		 * Called by the platform when the canvas size changes; later paints clip to the new size.
		 */
		protected void sizeChanged(int w, int h)
		{
			engine.m_screenWidth = w;
			engine.m_screenHeight = h;
		}


		public void paint(Graphics g)
		{
			try
			{
				engine.entPaint(g);
			}
			catch (Exception e)
			{
				e.printStackTrace();
				FGEngine.fatal(e.toString());
			}
		}


		/**
		 * The code goes through getGameAction below: a code the platform rejects throws and is
		 * dropped, and a code with no game action arrives as 0, which entKeyPressed ignores.
		 */
		protected void keyPressed(int keyCode)
		{
			// Keys not in the engine's key table are mapped through their game action.
			int keyCodeToUse = 0;
			try
			{
				keyCodeToUse = getGameAction(keyCode);
			}
			catch (Exception e)
			{
				// Ignore keys that can't be mapped.
				return;
			}
			try
			{
				engine.entKeyPressed(keyCodeToUse);
			}
			catch (Exception e)
			{
				e.printStackTrace();
				FGEngine.fatal(e.toString());
			}
		}


		protected void keyReleased(int keyCode)
		{
			// Keys not in the engine's key table are mapped through their game action.
			int keyCodeToUse = 0;
			try
			{
				keyCodeToUse = getGameAction(keyCode);
			}
			catch (Exception e)
			{
				// Ignore keys that can't be mapped.
				return;
			}
			try
			{
				engine.entKeyReleased(keyCodeToUse);
			}
			catch (Exception e)
			{
				e.printStackTrace();
				FGEngine.fatal(e.toString());
			}
		}

		/**
		 * Pauses the MIDlet when the canvas is hidden, unless it is already paused.
		 */
		public void hideNotify()
		{
			try {
				if( !FGApp.g_app.isPaused() ) {
					FGApp.g_app.pauseApp();
				}
			} catch( Exception e ) {
				e.printStackTrace();
				FGEngine.fatal( e.toString() );
			}

		}

		/**
		 * Restarts only a MIDlet that is paused and was started before, so the first showing does
		 * not call startApp.
		 */
		public void showNotify()
		{
			try {
				if( FGApp.g_app.isPaused() && FGApp.g_app.appWasStarted() ) {
					FGApp.g_app.startApp();
				}
			} catch( Exception e ) {
				e.printStackTrace();
				FGEngine.fatal( e.toString() );
			}
		}


		/**
		 * Codes found in the engine's table pass through unchanged, so digits and soft keys keep
		 * their own values; any other code becomes its Canvas game action, which for arrow keys
		 * equals the AVK direction constants.
		 */
		public int getGameAction(int keyCode)
		{
			for (int i = 0; i < NUM_KEYCODES; i++)
				if (engine.m_keyIDs[i] == keyCode)
					return keyCode;	

			return super.getGameAction(keyCode);
		}
	}
}

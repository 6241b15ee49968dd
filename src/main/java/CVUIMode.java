/**
 * Runs the menu and interstitial screens as one mode object: menus, the tech tree, victory, help
 * forms, confirmations, best times, language loading, exit and the MRC web check. The int m_mode
 * picks which branch tick, drawSelf and keyPressed take. The to*Mode methods set it along with the
 * softkey labels, and the takeControl* methods also make this object the engine's current mode.
 * While m_mode is MODE_MENU, m_currentMenu picks which menu is drawn and gets keys, and setMenu
 * rebuilds the menus whose items depend on state. Several states use a handshake: drawSelf draws a
 * message and sets a flag, and the next tick acts on it. Art is registered and then fetched in two
 * passes, and on small screens tech boxes are plain coloured rectangles instead of images.
 */
class CVUIMode extends CVMode
{
	////////////////////////////////////////////////////////////////////////////////////////////////
	// menu selection IDs
	////////////////////////////////////////////////////////////////////////////////////////////////
	public static final int MENU_BACK				= 1, MENU_EXIT				= 2, MENU_EASY			= 3,
							MENU_MEDIUM				= 4, MENU_HARD				= 5,

							MENU_PLAY				= 7, MENU_SELECT_CIV_0		= 8, MENU_SELECT_CIV_1	= 9,
							MENU_SELECT_CIV_2		= 10, MENU_SELECT_CIV_3		= 11,

							MENU_CONTINUE_FROM_PAUSE= 12, MENU_QUICKPLAY		= 13, MENU_OPTIONS		= 14,
							MENU_HELP				= 15, MENU_QUIT_GAME		= 16, MENU_CONTINUE_FROM_MM= 17,

							MENU_REPLAY_LEVEL		= 21,
							MENU_MAIN_MENU			= 22, MENU_SHOW_TECH		= 23, MENU_SHOW_ENEMY_TECH = 24,
							MENU_SOUND_IS_ON		= 25, MENU_SOUND_IS_OFF		= 26,

							MENU_ABOUT				= 28, MENU_GAMELOBBY		= 29,
							MENU_HELP_CONTROLS		= 30,
							MENU_HELP_TIPS			= 31,
							MENU_HELP_TUTORIAL		= 32,
							MENU_BEST_TIMES			= 33,
							MENU_LANGUAGE_0			= 34,
							MENU_LANGUAGE_1			= 35,
							MENU_LANGUAGE_2			= 36,
							MENU_LANGUAGE_3			= 37,
							MENU_LANGUAGE_4			= 38,
							MENU_LANGUAGE			= 39,

							MENU_LOG				= 40;

	/**
	 * Values of m_mode. tick, drawSelf and keyPressed each branch on this value, and MODE_NONE
	 * holds until a takeControl or to* method picks a screen.
	 */
	public static final int MODE_NONE = -1,
							MODE_MENU = 0,
							MODE_TECH = 1,
							MODE_WINGAME = 2,
							MODE_FORM = 3,
							MODE_CONFIRM = 4,
							MODE_HIGHSCORES = 5,
							MODE_LOADLANGUAGE = 6,
							MODE_EXITING = 7,
							MODE_MRC = 8,
							MODE_EXIT_CONFIRMATION = 9;

	/**
	 * Values of m_confirmMode, set by toConfirmMode. Each one chooses the message and softkey
	 * labels there, and the meaning of each softkey in keyPressed.
	 */
	public static final int CONFIRM_SOUNDON			= 0,
							CONFIRM_ABANDON			= 1,
							CONFIRM_HARDERROR		= 2,
							CONFIRM_MRC_DENIED		= 3,
							CONFIRM_MRC_NETFAIL		= 4,
							CONFIRM_EXIT			= 5;

	/**
	 * Durations passed to FGTimer.start. TIME_TECH_SWEEP is the length of the slide drawTechLine
	 * animates after the cursor moves left or right.
	 */
	public static final int TIME_TECH_SWEEP = 300,
							TIME_SHOW_TECH_SELECTION = 200; /* time to display the selected tech before moving on */

	/**
	 * Values of m_techFailNotify. techKey sets one when a pick is refused, and drawTech shows the
	 * matching message in place of the tech description until the next key.
	 */
	public static final int TECH_FAIL_NONE			= 0,
							TECH_FAIL_ALREADY_HAVE	= 1,
							TECH_FAIL_INACCESSIBLE	= 2,
							TECH_FAIL_DIFFLEVEL		= 3;

	// victory sequence data
	public static final int NUM_FIREWORKS = 5,
							TIME_FIREWORK_ANIM = 120;

	// constants for drawing techs
	public static final int 
		SMALL_TECHBOX_CAP_WIDTH	= 3,
		SMALL_TECHBOX_HEIGHT	   = 11;

	/**
	 * Box styles for drawTechBox. Any other value makes drawTechBox call FGEngine.fatal and return
	 * without drawing.
	 */
	public static final int
		TECHBOX_TYPE_HAVE		  = 0,
		TECHBOX_TYPE_AVAIL		  = 1,
		TECHBOX_TYPE_NOHAVE		= 2,
		TECHBOX_TYPE_UNAVAIL	   = 3,
		TECHBOX_TYPE_SELECTION	 = 4,
		TECHBOX_TYPE_GREYED		= 5;

	/**
	 * Colours drawTechBox uses on small screens, where boxes are rectangles and not images. The
	 * first four are fills. SELECTION and GREYED are only used as outlines.
	 */
	public static final int
		COLOR_TECHBOX_TYPE_HAVE		  = 0xfff200,
		COLOR_TECHBOX_TYPE_AVAIL		  = 0xaba000,
		COLOR_TECHBOX_TYPE_NOHAVE		 = 0x464646,
		COLOR_TECHBOX_TYPE_UNAVAIL	   = 0x000000,
		COLOR_TECHBOX_TYPE_SELECTION	 = 0xffffff,
		COLOR_TECHBOX_TYPE_GREYED		 = 0x7f7f7f;	

	/**
	 * Capacity given to m_webBuffer in init. The MRC response parsing in tick reads no further
	 * than the buffer's m_dataLength.
	 */
	public static final int WEB_BUFFER_SIZE = 1024;

	////////////////////////////////////////////////////////////////////////////////////////////////
	// member variables 
	////////////////////////////////////////////////////////////////////////////////////////////////

	// the current ui mode
	public int m_mode;

	// the menu the mode should operate on as long as MODE_MENU is current... set to null when
	// no menus are active
	public FGStdMenu m_mainMenu, 
					m_currentMenu,
					m_difficultyMenu,
					m_civSelectMenu,
					m_pauseMenu,
					m_defeatMenu,
					m_optionsMenu,
					m_helpMenu,
					m_languageMenu;

	// art assets
	public FGImage m_bannerEdge,
				   m_bannerTile,
				   m_arrowUp,
				   m_arrowDown;

	////////////////////////////////////////////////////////////////////////////////////////////////
	// members for menu state storage
	////////////////////////////////////////////////////////////////////////////////////////////////

	// settings chosen for the next game
	int m_map, m_difficulty, m_civ, m_era, m_opponent;

	int m_descCenterY;

	////////////////////////////////////////////////////////////////////////////////////////////////
	// members for animated tech mode -- local variables in UIMode because they persist between
	// ticks and draws
	////////////////////////////////////////////////////////////////////////////////////////////////
	boolean m_bSelectingTech; // true if we are selecting a tech

	/**
	 * Also indexes the campaign tech arrays and m_armies in getDisplayTechValue, so it must be a
	 * valid side index whenever tech mode draws.
	 */
	int m_techInspectSide; // 0 if we're inspecting player techs
						 // 1 if we're inspecting enemy techs
	int[] m_techScroll = new int[3]; // selected cell of each tech line: military, science, engineering
	/**
	 * Index into m_techScroll of the line under the cursor. techKey wraps it within 0..2, and
	 * drawTech picks the category name and icon from it.
	 */
	int m_selectedTech; // select tech line
	/**
	 * Computed in getNeededResources from the widest tech name plus the cap width, so every cell
	 * in drawTechLine has the same width and the scroll arithmetic stays linear.
	 */
	int m_techCellWidth; // width of one tech cell

	// art assets
	FGImage m_haveTechCap,	   // end cap of "technology I have" box
			m_haveTechTile,
			m_noHaveTechCap,	 // end cap of "technology I don't have" box
			m_noHaveTechTile,

			m_selectableTechCap,	 // end cap of "technology I can currently select" box
			m_selectableTechTile,

			m_highlightTechCap,	 // end cap of "technology I'm currently selecting" box
			m_highlightTechTile,

			m_greyTechCap, // end cap of grey box used for techs above this difficulty's cap
			m_greyTechTile,

			m_techArrow,		// arrow which signals that there are more techs down the line
			m_milTechIcon,   // icons shown next to selected categories of tech
			m_sciTechIcon,
			m_engTechIcon;

	/**
	 * Runs while a tech line slides after left or right. drawTechLine reads its elapsed time to
	 * offset the selected line, and techKey ignores up, down and fire until it ends.
	 */
	FGTimer m_techSweepTimer = new FGTimer();
	/**
	 * Set by techKey at the same moment the sweep timer starts. drawTechLine uses it to choose the
	 * sign of the slide offset.
	 */
	boolean m_bSweepLeft; // movement direction: other direction is right
	/**
	 * Set to TECH_FAIL_NONE by toTechMode and at the start of every key in techKey except right
	 * soft, so a refusal message lasts only until the next key.
	 */
	int m_techFailNotify; // TECH_FAIL_* code of the message to show, TECH_FAIL_NONE for none
	/**
	 * m_bAtOptionsFromPause picks where leaving options goes. m_bQPChosen makes the difficulty
	 * pick start a single quickplay game instead of a campaign. m_bDiffSelectReturnToCivSelect
	 * sends Back from the difficulty menu to civ select instead of the main menu.
	 */
	boolean m_bAtOptionsFromPause, m_bQPChosen, m_bDiffSelectReturnToCivSelect;

	////////////////////////////////////////////////////////////////////////////////////////////////
	// members for victory display
	////////////////////////////////////////////////////////////////////////////////////////////////
	FGLayout m_victoryLayout = new FGLayout();
	/**
	 * Five firework animations, each set up from m_fireworks[0] in getNeededResources. Each has
	 * its own centre point in m_fireworksX and m_fireworksY, chosen by startFirework.
	 */
	FGAnimation[] m_fireworks = new FGAnimation[NUM_FIREWORKS];
	int[]		  m_fireworksX = new int[NUM_FIREWORKS],
				  m_fireworksY = new int[NUM_FIREWORKS];

	////////////////////////////////////////////////////////////////////////////////////////////////
	// members for form mode
	////////////////////////////////////////////////////////////////////////////////////////////////
	FGForm m_form = new FGForm();
	/**
	 * dismissForm returns to m_formReturnMenu, which toFormMode records. Leaving the help menu
	 * returns to m_helpMenuReturn, which menuSelect records on MENU_HELP.
	 */
	FGStdMenu m_formReturnMenu, m_helpMenuReturn;

	////////////////////////////////////////////////////////////////////////////////////////////////
	// member timers
	////////////////////////////////////////////////////////////////////////////////////////////////
	FGTimer m_modeTimer = new FGTimer();

	////////////////////////////////////////////////////////////////////////////////////////////////
	// members for CONFIRM mode
	////////////////////////////////////////////////////////////////////////////////////////////////
	boolean m_bShowingTechSelection;
	/**
	 * CONFIRM_* code. keyPressed reads it to decide what each softkey does while in MODE_CONFIRM.
	 */
	int m_confirmMode;
	/**
	 * Text drawn by drawConfirm, set by toConfirmMode from the string table.
	 */
	String m_confirmMessage;

	////////////////////////////////////////////////////////////////////////////////////////////////
	// members for HIGHSCORES mode
	////////////////////////////////////////////////////////////////////////////////////////////////
	int m_hsHighlightScore, m_hsHighlightDiff, 
		m_numVisibleScores,			// calculated on first draw
		m_focusIdx;
	/**
	 * Times formatted once per visit by toHighScores for each slot that holds a score.
	 * drawHighScores reads only the leading filled slots.
	 */
	FGString[] m_highScoreStrs = new FGString[CVEngine.MAX_HIGH_SCORES];
	/**
	 * Index of the first visible row. Kept between 0 and MAX_HIGH_SCORES minus m_numVisibleScores
	 * by both drawHighScores and keyPressed.
	 */
	int		  m_hsScroll;

	////////////////////////////////////////////////////////////////////////////////////////////////
	// members for LOADLANGUAGE mode
	////////////////////////////////////////////////////////////////////////////////////////////////
	int m_changeLanguageTo;
	/**
	 * Set by drawSelf once the loading message is on screen. tick waits for it, so the message is
	 * visible before setLanguage runs.
	 */
	boolean m_bDrewLoadLanguage;

	////////////////////////////////////////////////////////////////////////////////////////////////
	// members for EXITING mode
	////////////////////////////////////////////////////////////////////////////////////////////////
	boolean m_bConfirmedExit, m_bDrewExiting,
			m_bCalledExit;

	////////////////////////////////////////////////////////////////////////////////////////////////
	// members for MRC validation
	////////////////////////////////////////////////////////////////////////////////////////////////
	FGWeb m_web = new FGWeb();
	/**
	 * Receives the MRC response from m_web.getPage. tick parses it once m_web reports that a
	 * response arrived.
	 */
	FGData m_webBuffer = new FGData();

	String m_mrcDeniedMsg;

	////////////////////////////////////////////////////////////////////////////////////////////////
	// methods
	////////////////////////////////////////////////////////////////////////////////////////////////

	////////////////////////////////////////////////////////////////////////////////////////////////
	public CVUIMode()
	{
		// Starts with no menu. setMenu assigns one when a menu screen is entered.
		m_currentMenu = null;

		// Every menu is a CVMenu object. Items are added later, in setMenu and initImmutableMenus,
		// once strings and fonts are loaded.
		m_mainMenu		   = new CVMenu();
		m_difficultyMenu   = new CVMenu();
		m_civSelectMenu	= new CVMenu();
		m_pauseMenu		= new CVMenu();
		m_defeatMenu	   = new CVMenu();
		m_optionsMenu	  = new CVMenu();
		m_helpMenu		= new CVMenu();
		m_languageMenu	= new CVMenu();

		// Each firework needs its own object so the five can play at staggered times.
		for (int i = 0; i < NUM_FIREWORKS; i++)
			m_fireworks[i] = new FGAnimation();

		// One FGString per high score slot. toHighScores reuses these through set instead of
		// allocating new ones on each visit.
		for (int i = 0; i < CVEngine.MAX_HIGH_SCORES; i++)
			m_highScoreStrs[i] = new FGString();

		// No screen is active until a takeControl or to* call sets a mode.
		m_mode = MODE_NONE;
		m_selectedTech = 0;
	}

	////////////////////////////////////////////////////////////////////////////////////////////////
	// init()
	////////////////////////////////////////////////////////////////////////////////////////////////
	public void init()
	{
		// The parent's init runs first. Then the web client and its response buffer of
		// WEB_BUFFER_SIZE bytes are prepared, and toMRCMode depends on both.
		super.init();
		m_web.init();
		m_webBuffer.init(WEB_BUFFER_SIZE);
	}

	////////////////////////////////////////////////////////////////////////////////////////////////
	// initMenu()
	// initialize a menu to have the game's defined fonts for its various parts
	////////////////////////////////////////////////////////////////////////////////////////////////
	public void initMenu(FGStdMenu menu)
	{
		// Gives every menu the same title and main fonts. setMenu calls this before re-adding the
		// main and options items, and initImmutableMenus calls it before building each fixed menu.
		menu.init(m_engine.m_titleFont, m_engine.m_mainFont, null, null, 0xff00ff, 0xff00ff, 0xff0000);
	}

	////////////////////////////////////////////////////////////////////////////////////////////////
	// geometry for drawing tech
	////////////////////////////////////////////////////////////////////////////////////////////////
	public int getTechCapWidth()
	{
		// Small screens load no cap images, so the fixed SMALL_TECHBOX_CAP_WIDTH is used.
		// Elsewhere the width comes from the gold cap image, which getNeededResources loads only
		// when the screen is not small.
		if ( m_engine.isSmall() )
			return SMALL_TECHBOX_CAP_WIDTH;
		else
			return m_haveTechCap.getWidth();
	}

	public int getTechBoxHeight()
	{
		// Row height for tech boxes and for the high score rows. The image branch relies on
		// m_haveTechTile, which is loaded only when the screen is not small.
		if ( m_engine.isSmall() )
			return SMALL_TECHBOX_HEIGHT;
		else
			return m_haveTechTile.getHeight();
	}

	/**
	 * Draws one box of a TECHBOX_TYPE at x,y with the given width. Small screens get a filled
	 * and/or outlined rectangle. Other screens get a capped image drawn by the engine's
	 * drawCappedElement.
	 */
	public void drawTechBox(FGGraphics g, int x, int y, int type, int width)
	{
		if ( m_engine.isSmall() )
		{
			// 0xff00ff means "don't draw"
			int outline = 0xff00ff;
			int fill = 0xff00ff;

			// HAVE, AVAIL, NOHAVE and UNAVAIL fill the box and outline it in black. SELECTION and
			// GREYED set only an outline, so they can be laid over a box that is already filled,
			// as drawTechLine does.
			switch(type)
			{
				case TECHBOX_TYPE_HAVE:
				{
					outline = 0x000000;
					fill	= COLOR_TECHBOX_TYPE_HAVE;
				}
				break;

				case TECHBOX_TYPE_AVAIL:
				{
					outline = 0x000000;
					fill	= COLOR_TECHBOX_TYPE_AVAIL;
				}
				break;

				case TECHBOX_TYPE_NOHAVE:
				{
					outline = 0x000000;
					fill	= COLOR_TECHBOX_TYPE_NOHAVE;
				}
				break;

				case TECHBOX_TYPE_UNAVAIL:
				{
					outline = 0x000000;
					fill	= COLOR_TECHBOX_TYPE_UNAVAIL;
				}
				break;

				case TECHBOX_TYPE_SELECTION:
				{
					outline = COLOR_TECHBOX_TYPE_SELECTION;
				}
				break;

				case TECHBOX_TYPE_GREYED:
				{
					outline = COLOR_TECHBOX_TYPE_GREYED;
				}
				break;

				default:
				{
					// An unknown type stops before anything is drawn.
					FGEngine.fatal("unknown techbox type");
					return;
				}
			}
			
			// A fill still equal to 0xff00ff is skipped. The fill goes first so the outline stays
			// on top of it.
			if ( fill != 0xff00ff )
			{
				g.setColor(fill);
				g.fillRect(x, y, width, getTechBoxHeight());
			}

			if ( outline != 0xff00ff )
			{
				g.setColor(outline);
				g.drawRect(x, y, width, getTechBoxHeight());
			}
		}
		else
		{
			FGImage cap = null, tile = null;

			switch (type)
			{
				case TECHBOX_TYPE_HAVE:
				{
					cap	= m_haveTechCap;
					tile = m_haveTechTile;
				}
				break;

				case TECHBOX_TYPE_AVAIL:
				{
					cap	= m_selectableTechCap;
					tile = m_selectableTechTile;
				}
				break;

				// On large screens UNAVAIL uses the same grey images as NOHAVE. drawTechLine then
				// lays the dithered GREYED box over inaccessible techs to set them apart.
				case TECHBOX_TYPE_UNAVAIL:
				case TECHBOX_TYPE_NOHAVE:
				{
					cap	= m_noHaveTechCap;
					tile = m_noHaveTechTile;
				}
				break;

				case TECHBOX_TYPE_SELECTION:
				{
					cap	= m_highlightTechCap;
					tile = m_highlightTechTile;
				}
				break;

				case TECHBOX_TYPE_GREYED:
				{
					cap	= m_greyTechCap;
					tile = m_greyTechTile;
				}
				break;

				default:
				{
					FGEngine.fatal("unknown techbox type");
					return;
				}
			}

			// cap and tile come from images that getNeededResources loads only on screens that are
			// not small, which is the case for this branch.
			m_engine.drawCappedElement(g, x, y, cap, tile, width);
		}		
	}

	////////////////////////////////////////////////////////////////////////////////////////////////
	// tick()
	////////////////////////////////////////////////////////////////////////////////////////////////
	public void tick()
	{
		// In victory, every firework that has finished is restarted at a new random spot, so the
		// display loops. Small screens have no fireworks.
		if (m_mode == MODE_WINGAME)
		{
			if ( m_engine.isSmall() )
				return;

			// wrap around all of our fireworks
			for (int i = 0; i < NUM_FIREWORKS; i++)
				if (m_fireworks[i].finishedPlaying())
					startFirework(i);
		}
		else if (m_mode == MODE_TECH)
		{
			// After a successful tech pick, waits for m_modeTimer before moving on to the next
			// pick or to the war.
			if (m_bShowingTechSelection)
			{
				if (m_modeTimer.isOver())
					advanceFromTechMode();
			}
		}
		else if (m_mode == MODE_LOADLANGUAGE)
		{
			// Acts only after drawSelf has shown the loading message. setMenu then leaves
			// MODE_LOADLANGUAGE, so setLanguage runs once.
			if (m_bDrewLoadLanguage)
			{
				m_engine.setLanguage(m_changeLanguageTo);
				setMenu(m_optionsMenu);
			}
		}
		else if (m_mode == MODE_EXITING)
		{
			// The same handshake is used for exiting. The message is drawn first, then
			// m_bCalledExit makes sure exitApp is called at most once, and the main menu is set
			// behind it.
			if (m_bDrewExiting && !m_bCalledExit)
			{
				m_engine.exitApp();
				m_bCalledExit = true;
				setMenu(m_mainMenu);
			}
		}
		else if (m_mode == MODE_MRC)
		{
			// Any status other than the two handled here leaves the mode in MODE_MRC, so tick
			// polls again on the next frame.
			int status = m_web.getStatus();
			if (status == 5) // request failed
				toConfirmMode(CONFIRM_MRC_NETFAIL);
			else if (status == 6) // response received
			{
				// readStr with a limit of 4 returns the first four bytes whatever follows them.
				// Any prefix other than INIT counts as a network failure.
				if (!readStr(m_webBuffer, 0, 4).equals("INIT"))
				{
					toConfirmMode(CONFIRM_MRC_NETFAIL);
					return;
				}

				// the response is a list of entries, each an id byte followed by a string
				String line;
				// Entries start at offset 5, one byte past the four-byte prefix.
				int byteIdx = 5;
				int endOfList = 0;
				// Scans entries until an empty string or the end of the received data. Only the
				// entry with id 1 decides the outcome.
				while (endOfList == 0)
				{
					// Reads the id byte, then the text after it. readStr stops at a zero byte, so
					// line ends at the next zero, and byteIdx moves on by the text's length.
					byte id = m_webBuffer.m_data[byteIdx++];
					line = readStr(m_webBuffer, byteIdx);
					byteIdx += line.length();
					if (line.length() == 0)
						endOfList = 1;
					else if (id == 1)
					{
						// The id 1 entry holds a number. "0" passes the check and calls postMRC,
						// any other number such as "2" is a denial, and text that fails to parse
						// counts as a network failure.
						try
						{
							if (Integer.parseInt(line) == 0)
								postMRC();
							else
								toConfirmMode(CONFIRM_MRC_DENIED);
						}
						catch (Exception exception)
						{
							toConfirmMode(CONFIRM_MRC_NETFAIL);
						}

						// Returns once the id 1 entry is handled, so the failure below does not
						// also run.
						return;
					}

					// Stops at the end of the received bytes even if no empty entry marked the end
					// of the list.
					if (byteIdx >= m_webBuffer.m_dataLength)
						endOfList = 1;
				}

				// Reaching here means no id 1 entry was found. toConfirmMode also leaves MODE_MRC,
				// so this branch runs once per response.
				toConfirmMode(CONFIRM_MRC_NETFAIL);
			}
		}
	}

	/**
	 * Reads a zero-terminated string of at most 1000 bytes.
	 */
	private String readStr(FGData data, int start) {
		return readStr(data, start, 1000);
	}

	/**
	 * Returns the bytes from start up to the first zero byte, or exactly maxLen bytes, decoded
	 * with the platform default charset. If start is at or past the data end, or the data ends
	 * before a zero or the limit, it returns "". For example, data A,B,0 read from 0 gives "AB",
	 * and read from 3 gives "".
	 */
	private String readStr(FGData data, int start, int maxLen) {
		if (data.m_dataLength <= start) {
			return "";
		}

		int i = start;
		for (i = start; i < data.m_dataLength; i++) {
			if (data.m_data[i] == 0 || i - start >= maxLen) {
				return new String(data.m_data, start, i - start);
			}
		}
		return "";
	}

	////////////////////////////////////////////////////////////////////////////////////////////////
	// drawSelf()
	////////////////////////////////////////////////////////////////////////////////////////////////
	public void drawSelf(FGGraphics g)
	{
		// Each draw also asks the screen for another repaint, which keeps frames coming for the
		// timers and animations.
		FGStringManager strings = m_engine.m_strings;
		m_engine.m_midletScreen.repaint();

		// Each non-menu mode draws its whole screen and returns. The menu drawing below is reached
		// only in MODE_MENU.
		if (m_mode == MODE_TECH)
		{
			drawTech(g);
			return;
		}

		if (m_mode == MODE_WINGAME)
		{
			drawWinGame(g);
			return;
		}
		 
		if (m_mode == MODE_FORM)
		{
			m_engine.drawSplash(g, false);
			m_form.drawSelf(g);
			return;
		}

		if (m_mode == MODE_CONFIRM)
		{
			drawConfirm(g);
			return;
		}

		if (m_mode == MODE_HIGHSCORES)
		{
			drawHighScores(g);
			return;
		}

		if (m_mode == MODE_LOADLANGUAGE)
		{
			String str;
			// Shows the change message for the target language. An unknown index shows a fixed
			// fallback string.
			switch(m_changeLanguageTo)
			{
				case CVEngine.LANGUAGE_ENGLISH:	str = strings.getString("STR_LANG_CHANGE_E");
					   break;

				case CVEngine.LANGUAGE_FRENCH:	str = strings.getString("STR_LANG_CHANGE_F");
					   break;

				case CVEngine.LANGUAGE_ITALIAN:	str = strings.getString("STR_LANG_CHANGE_I");
					   break;

				case CVEngine.LANGUAGE_GERMAN:	str = strings.getString("STR_LANG_CHANGE_G");
					   break;

				case CVEngine.LANGUAGE_SPANISH:	str = strings.getString("STR_LANG_CHANGE_S");
					   break;

				default:					str = "undef";
			}
			
			drawMessageScreen(g, str);
			// Marks the message as on screen, so the next tick may call setLanguage.
			m_bDrewLoadLanguage = true;

			return;
		}

		if (m_mode == MODE_EXITING)
		{
			drawMessageScreen(g, m_engine.m_strings.getString("STR_EXITING"));
			// Marks the exit message as drawn, so the next tick may call exitApp.
			m_bDrewExiting = true;
			return;
		}

		if (m_mode == MODE_MRC)
		{
			// No flag is needed here. tick watches the web status instead of waiting for a draw.
			drawMessageScreen(g, m_engine.m_strings.getString("STR_VALIDATING"));
			return;
		}

		if (m_mode == MODE_MENU)
		{
			// Civ select has its own layout with a portrait and a description, and does not use
			// the menu's normal draw.
			if (m_currentMenu == m_civSelectMenu)
			{
				drawCivSelect(g);
				return;
			}
		
			// The main menu sits on the splash drawn with true. Other menus are drawn over the
			// running game if there is one, or else over the splash drawn with false.
			if (m_currentMenu == m_mainMenu)
				m_engine.drawSplash(g, true);
			else
				if (m_engine.m_gameMode.m_bGameInProgress)
					m_engine.m_gameMode.drawSelf(g);
				else
					m_engine.drawSplash(g, false);

			// Drawn last, so the menu appears on top of the backdrop.
			m_currentMenu.drawSelf(g);
		}
	}

	/**
	 * Centres a single line of text vertically on the notice background. For example, a screen
	 * height of 320 and a font height of 16 put its top at 152.
	 */
	public void drawMessageScreen(FGGraphics g, String msg)
	{
		int w = m_engine.getScreenWidth(), 
		    h = m_engine.getScreenHeight();

		drawNotifyBK(g);

		int y = (h - m_engine.m_mainFont.getHeight()) / 2;

		// justify 2 centers horizontally, 0 is left
		m_engine.m_mainFont.setJustify(FGFont.JUSTIFY_CENTER);
		m_engine.m_mainFont.drawText(g, msg, 0, y, w);
		// Restores left justification, since the main font is shared and other draws assume left
		// alignment.
		m_engine.m_mainFont.setJustify(FGFont.JUSTIFY_LEFT);
	}

	/**
	 * Draws the best-times table. Each visible row is a box holding rank, time and difficulty in
	 * three centred columns, with scroll arrows below. A message below the rows shows the player's
	 * time, a new record, or that the table is empty.
	 */
	public void drawHighScores(FGGraphics g)
	{
		int w = m_engine.getScreenWidth(), 
		    h = m_engine.getScreenHeight();

		FGFont font = m_engine.m_mainFont;

		m_engine.drawSplash(g, false);

		String title = m_engine.m_strings.getString("STR_BEST_TIMES");
		m_engine.drawScreenTitle(g, title);

		// Scores fill from slot 0, and the first -1 ends the list, so numScores counts only the
		// leading filled slots.
		int numScores = 0;
		for (int i = 0; i < CVEngine.MAX_HIGH_SCORES && m_engine.m_highScores[i] != -1; i++)
			numScores++;

		int i;

		FGString highlightMsg = new FGString();
		// A highlight score of -1 means the table was opened from options and has no result to
		// show.
		if (m_hsHighlightScore != -1)
		{
			if (m_focusIdx == -1)
			{
				// we didn't beat the high scores
				highlightMsg.add(m_engine.m_strings.getString("STR_YOUR_SCORE"));
				highlightMsg.add(": ");
				highlightMsg.add(" ");
				highlightMsg.add(getTimeStr(m_hsHighlightScore));
			}
			else
			{
				// When the time made the table (m_focusIdx was found), the new record text is
				// shown and m_engine.save() is called as part of drawing.
				highlightMsg.add(m_engine.m_strings.getString("STR_NEW_HIGH_SCORE"));
				m_engine.save();
			}
		}

		// An empty table replaces any message with the no-scores text.
		if (numScores == 0)
			highlightMsg.set(m_engine.m_strings.getString("STR_NO_HS"));

		// strAreaH reserves the message's wrapped height plus one line of gap, so the rows leave
		// room for it.
		int strH = 0, strAreaH = 0;
		if (highlightMsg.length() > 0)
		{
			strH = font.getDisplayHeight(highlightMsg.getNativeString(), w);
			strAreaH = strH + font.getHeight();
		}

		int titleH = m_engine.getScreenTitleHeight(title);
		// Height left for rows between the title, the softkeys and the message area.
		int areaH = h - titleH - m_engine.getSoftkeyAreaHeight() - strAreaH;

		// how many elements can we fit on the screen?
		int boxH = getTechBoxHeight(), spacing = getTechBoxHeight() / 5;
		// Computed once per visit, because toHighScores resets it to -1. For example, areaH 200
		// with boxH 20 and spacing 4 gives 200/24 = 8 rows, capped at MAX_HIGH_SCORES.
		if (m_numVisibleScores == -1)
		{
			m_numVisibleScores = areaH / (boxH + spacing);
			if (m_numVisibleScores > CVEngine.MAX_HIGH_SCORES)
				m_numVisibleScores = CVEngine.MAX_HIGH_SCORES;

			// if we're highlighting a focus idx, make sure we can see it
			if (m_focusIdx != -1)
			{
				// Centres the focused row, then clamps. With 10 slots, 4 visible and focus 8: max
				// is 6, and 8 - 2 = 6 stays 6. With focus 1 the result is -1, raised to 0.
				int max = CVEngine.MAX_HIGH_SCORES - m_numVisibleScores;

				m_hsScroll = m_focusIdx - m_numVisibleScores / 2;
				if (m_hsScroll > max)
					m_hsScroll = max;
				if (m_hsScroll < 0)
					m_hsScroll = 0;
			}
		}

		// Height of the visible rows, with gaps only between them. For example, 8 rows of 20 with
		// gap 4 use 160 + 28 = 188.
		int areaUsed = (boxH * m_numVisibleScores) + (spacing * (m_numVisibleScores - 1));

		// Centres the block of rows inside the area left for them.
		int y = titleH + (areaH - areaUsed) / 2;

		// width of the rank column
		int numX = font.getDisplayLength("10.");

		// offset of the score column
		int scoreX = numX + (font.getSpaceWidth() * 3);
		// Widest time string, at least as wide as 00:00, so the difficulty column clears every
		// time, including times with an hour part.
		int longestScore = font.getDisplayLength("00:00");
		for (i = 0; i < numScores; i++)
		{
			int thisScoreLen = font.getDisplayLength(m_highScoreStrs[i].getNativeString());
			if (thisScoreLen > longestScore)
				longestScore = thisScoreLen;
		}

		// The difficulty column starts three spaces after the widest time.
		int diffX = scoreX + longestScore + (font.getSpaceWidth() * 3);

		int longestLevel = 0;
		FGString levelStr = new FGString();
		// Measures the "(name)" label of every difficulty, so the column width does not depend on
		// which ones are on screen.
		for (i = 0; i < CVGameMode.NUM_DIFFICULTIES; i++)
		{
			levelStr.set("(");
			levelStr.add(m_engine.getDifficultyStr(i));
			levelStr.add(")");
			int lenStr = font.getDisplayLength(levelStr.getNativeString());
			if (lenStr > longestLevel)
				longestLevel = lenStr;
		}

		// Total width of the three columns with three spaces between them. x centres this width,
		// and each column offset is shifted by it.
		int columnsLen = numX + (font.getSpaceWidth() * 3) + 
						 longestScore + (font.getSpaceWidth() * 3) +
						 longestLevel;

		int x = (w - columnsLen) / 2;
		numX += x;
		scoreX += x;
		diffX += x;

		// Vertical offset that centres a text line inside its box.
		int textPaddingY = (boxH - font.getHeight()) / 2;

		FGString numStr = new FGString();

		int yStart = y;
		// Each box spans the columns plus both caps plus four spaces, and is centred on its own.
		// The box and the columns therefore share a centre.
		int boxW = columnsLen + (getTechCapWidth() * 2) + (font.getSpaceWidth() * 4);
		x = (w - boxW) / 2;

		// Draws m_numVisibleScores rows starting at m_hsScroll. Rows past numScores still get a
		// box and a rank, but no time.
		for (i = 0; i < m_numVisibleScores; i++)
		{
			int elemIdx = m_hsScroll + i;
			int textY = y + textPaddingY;

			int boxStyle = TECHBOX_TYPE_NOHAVE;
			// The row holding this game's result is drawn in the HAVE style to stand out.
			if (m_focusIdx == elemIdx)
				boxStyle = TECHBOX_TYPE_HAVE;

			drawTechBox(g, x, y, boxStyle, boxW);

			// the num string
			numStr.set("");
			numStr.add(elemIdx + 1); // ranks are shown starting at 1
			numStr.add(".");

			// Right-justified at numX, whose width is that of "10.", so one- and two-digit ranks
			// end in line.
			font.setJustify(FGFont.JUSTIFY_RIGHT);
			font.drawText(g, numStr.getNativeString(), numX, textY);
			font.setJustify(FGFont.JUSTIFY_LEFT);

			// if there's a string for this index
			if (elemIdx < numScores)
			{
				font.drawText(g, m_highScoreStrs[elemIdx].getNativeString(), scoreX, textY);
				// m_hsDifficulties runs parallel to m_highScores, one difficulty per slot.
				int iDiff = m_engine.m_hsDifficulties[elemIdx];
				levelStr.set("(");
				levelStr.add(m_engine.getDifficultyStr(iDiff));
				levelStr.add(")");
				font.drawText(g, levelStr.getNativeString(), diffX, textY);
			}

			y += boxH + spacing;
		}

		// draw the arrows
		int ax1, ax2, ay = h - m_arrowUp.getHeight() - 1;
		// When both arrows show they sit side by side about the centre. When only one shows, it is
		// centred alone.
		if (m_hsScroll > 0 && m_hsScroll < CVEngine.MAX_HIGH_SCORES - m_numVisibleScores)
		{
			ax1 = w / 2 - m_arrowUp.getWidth();
			ax2 = w / 2;
		}
		else
		{
			ax1 = (w - m_arrowUp.getWidth()) / 2;
			ax2 = (w - m_arrowDown.getWidth()) / 2;
		}

		if (m_hsScroll > 0)
			m_arrowUp.drawSelf(g, ax1, ay);
		if (m_hsScroll < CVEngine.MAX_HIGH_SCORES - m_numVisibleScores)
			m_arrowDown.drawSelf(g, ax2, ay);

		if (highlightMsg.length() > 0)
		{
			// The message goes in the gap between the last row and the softkeys, centred in that
			// gap.
			y = yStart + areaUsed;
			y += (h - m_engine.getSoftkeyAreaHeight() - y - strH) / 2;

			font.setJustify(FGFont.JUSTIFY_CENTER);
			font.drawText(g, highlightMsg.getNativeString(), 0, y, w);
			font.setJustify(FGFont.JUSTIFY_LEFT);
		}
	}

	/**
	 * Formats a count of seconds as [h:]mm:ss. For 3725: h = 1, 125 is left, m = 2, s = 5, giving
	 * "1:02:05". For 65 the result is "01:05", with no hour part.
	 */
	public FGString getTimeStr(int t)
	{
		int h, m, s;

		h = t / 3600;
		t -= h * 3600;
		m = t / 60;
		t -= m * 60;
		s = t;

		FGString out = new FGString();

		// The hour appears only when it is non-zero, and it is not padded.
		if (h > 0)
		{
			out.add(h);
			out.add(":");
		}
		add2Digits(out, m);
		out.add(":");
		add2Digits(out, s);

		return out;
	}

	/**
	 * Adds a leading 0 below 10, so 5 becomes "05" and 42 stays "42".
	 */
	private void add2Digits(FGString str, int val)
	{
		if (val < 10)
			str.add("0");
		str.add(val);
	}

	/**
	 * Centres the wrapped confirm text in the space above the softkeys.
	 */
	public void drawConfirm(FGGraphics g)
	{
		int w = m_engine.getScreenWidth(), 
		    h = m_engine.getScreenHeight();

		FGFont font = m_engine.m_mainFont;

		drawNotifyBK(g);

		// Measures the text wrapped to the full screen width, so long messages spread over several
		// lines before being centred.
		int strH = font.getDisplayHeight(m_confirmMessage, w);
		int y = (h - m_engine.getSoftkeyAreaHeight() - strH) / 2;

		font.setJustify(FGFont.JUSTIFY_CENTER);
		font.drawText(g, m_confirmMessage, 0, y, w);
		font.setJustify(FGFont.JUSTIFY_LEFT);
	}

	/**
	 * Uses the same layout as drawConfirm, but with a fixed question, and sets the Yes/No softkeys
	 * while drawing.
	 */
	public void drawConfirmExit(FGGraphics g)
	{
		int w = m_engine.getScreenWidth(), 
		    h = m_engine.getScreenHeight();

		FGFont font = m_engine.m_mainFont;

		drawNotifyBK(g);

		int strH = font.getDisplayHeight(m_confirmMessage, w);
		int y = (h - m_engine.getSoftkeyAreaHeight() - strH) / 2;

		font.setJustify(FGFont.JUSTIFY_CENTER);
		font.drawText(g, "Are you sure you want to exit?", 0, y, w);
		font.setJustify(FGFont.JUSTIFY_LEFT);
		m_engine.setSoftkeys(m_engine.m_strings.getString("STR_YES"), null, m_engine.m_strings.getString("STR_NO"));
	}

	/**
	 * Backdrop for message and confirm screens. It is the splash, or a solid dark fill when the
	 * splash layout has no elements.
	 */
	private void drawNotifyBK(FGGraphics g)
	{
		int w = m_engine.getScreenWidth();
		int h = m_engine.getScreenHeight();

		if ( m_engine.m_splash.getNumElements() == 0 )
		{
			// no splash available: fill with a plain background
			g.setColor(0x2e3c46);
			g.fillRect(0, 0, w, h);
		}
		else
		{
			m_engine.drawSplash(g, false);
		}
	}

	////////////////////////////////////////////////////////////////////////////////////////////////
	// drawCivSelect()
	////////////////////////////////////////////////////////////////////////////////////////////////
	public void drawCivSelect(FGGraphics g)
	{
		// Civ select screen: the chosen civ's portrait between two arrows, the selected civ's name
		// row below it, then its description centred in the space left above the softkeys.
		m_engine.drawSplash(g, false);

		int w = m_engine.getScreenWidth(), h = m_engine.getScreenHeight();
		int x, y, elemH;

		final int x_pad = 4;
		int textW = w - (2 * x_pad);

		FGFont mainFont = m_engine.m_mainFont;
		int fontH = mainFont.getHeight();

		// Civ index taken from the selection ID. This needs MENU_SELECT_CIV_0..3 to be
		// consecutive: ID 10 gives civ 2.
		int civ = m_civSelectMenu.getModel().getSelectionID() - MENU_SELECT_CIV_0;

		String title = m_engine.m_strings.getString("STR_SELECT_CIV");
		m_engine.drawScreenTitle(g, title);
		int yOrig = m_engine.getScreenTitleHeight(title);

		// draw their badge
		int barrelW = m_engine.m_gameMode.m_redFrameLayout.getWidth(),
			barrelH = m_engine.m_gameMode.m_redFrameLayout.getHeight();

		// Centres the portrait frame horizontally. Its size also sets how far down the name row
		// goes.
		int barrelX = (w - barrelW) / 2;
		y = yOrig;

		// The portrait and arrows are drawn only on larger screens. The space for them is still
		// reserved below, since y is set past the frame either way.
		if ( !CVEngine.isSmall() )
		{
			m_engine.m_gameMode.drawPortrait(g, barrelX, y, civ, 0);

			FGImage arrow = m_engine.m_leftArrow;
			int arrowTotalW = arrow.getWidth();

			// The arrows sit a quarter of the frame width outside it, with a mirrored copy on the
			// right. A frame at x 80, 80 wide, with a 12-wide arrow gives a left arrow at 48 and a
			// right arrow at 180.
			x = barrelX - (barrelW / 4) - arrowTotalW;
			int arrowRx = barrelX + barrelW + (barrelW / 4);

			int arrowY = yOrig + ((barrelH - arrow.getHeight()) / 2);

			arrow.drawSelf(g, x, arrowY);
			arrow.drawSelfFlippedH(g, arrowRx, arrowY);
		}

		// set y below badge
		y = yOrig + barrelH + fontH;

		elemH = m_bannerEdge.getHeight();

		// Only the selected row is drawn, so the list reads as one choice changed with left and
		// right.
		final int selectedID = m_civSelectMenu.getModel().getSelectionIndex();

		// civ selection list
		m_civSelectMenu.drawElement(g, selectedID, y);	

		y += elemH;

		// draw their description
		FGString civDescIDstr = new FGString();
		// Builds the description key from the civ index. Civ 2 gives STR_CIVDESC_2.
		civDescIDstr.set("STR_CIVDESC_");
		civDescIDstr.add(civ);

		String desc = m_engine.m_strings.getString(civDescIDstr.getNativeString());
		elemH = mainFont.getDisplayHeight(desc, textW);
		// Centres the description between the name row and the softkeys.
		y += (h - y - m_engine.getSoftkeyAreaHeight() - elemH) / 2;

		mainFont.setJustify(FGFont.JUSTIFY_CENTER);
		mainFont.drawText(g, desc, x_pad, y, textW);
		mainFont.setJustify(FGFont.JUSTIFY_LEFT);
	}

	/**
	 * Heading for drawTech. Picking a tech takes priority over whose techs are being viewed.
	 */
	public String getTitle()
	{
		if (m_bSelectingTech)
			return m_engine.m_strings.getString("STR_SELECT_TECH_TITLE");

		if (m_techInspectSide == CVGameMode.SIDE_PLAYER)
			return m_engine.m_strings.getString("STR_TECH_TITLE");

		return m_engine.m_strings.getString("STR_ENEMY_TECH_TITLE");
	}

	////////////////////////////////////////////////////////////////////////////////////////////////
	// drawTech()
	////////////////////////////////////////////////////////////////////////////////////////////////
	public void drawTech(FGGraphics g)
	{
		// Tech screen: a title on larger screens, the selected category with its cursor position,
		// three stacked tech lines, and below them the cursor tech's description or a refusal
		// message.
		int line1Y, line2Y, line3Y, screenW, screenH;
		int y;
		FGFont font = m_engine.m_mainFont;

		screenW = m_engine.getScreenWidth();
		screenH = m_engine.getScreenHeight();

		m_engine.drawSplash(g, false);

		// The gap between tech lines is a quarter of a box height.
		int lineGap =  getTechBoxHeight() / 4;
		int catIconY = 0, catStrY, centerStart, categoryStrLen;
		FGString catStr = new FGString();

		if ( !m_engine.isSmall() )
		{
			String str = getTitle();
			m_engine.drawScreenTitle(g, str);

			// The category row starts below the title. On small screens there is no title, so it
			// starts at 0.
			catIconY = m_engine.getScreenTitleHeight(str);
		}
		catStrY = catIconY + (font.getHeight() / 2);
		
		// draw the proper category and category icon
		String catName = null;
		FGImage catIcon = null;
		// techKey keeps m_selectedTech within 0..2, so one of these cases always sets catName and
		// catIcon.
		switch ( m_selectedTech )
		{
			case CVGameMode.TECH_TYPE_MILITARY: catName = m_engine.m_strings.getString("STR_TECHTYPE_0");
					catIcon = m_milTechIcon;
					break;

			case CVGameMode.TECH_TYPE_SCIENCE: catName = m_engine.m_strings.getString("STR_TECHTYPE_1");
					catIcon = m_sciTechIcon;
					break;

			case CVGameMode.TECH_TYPE_ENGINEERING: catName = m_engine.m_strings.getString("STR_TECHTYPE_2");
					catIcon = m_engTechIcon;
					break;
		}

		catStr.set(catName);
		catStr.add(" ");
		// Shows the cursor position counted from 1. A scroll value of 3 is shown as 4.
		catStr.add(m_techScroll[m_selectedTech] + 1);

		categoryStrLen = font.getDisplayLength(catStr.getNativeString());

		centerStart = (screenW - categoryStrLen) / 2;

		font.setJustify(FGFont.JUSTIFY_CENTER);
		font.drawText(g, catStr.getNativeString(), 0, catStrY, screenW);
		font.setJustify(FGFont.JUSTIFY_LEFT);

		if ( !m_engine.isSmall() )
		{
			// The icons sit one space outside each end of the centred label, vertically centred on
			// its text line.
			catIconY = catStrY + (font.getHeight() - catIcon.getHeight()) / 2;

			int catIconLeftX  = centerStart - font.getSpaceWidth() - catIcon.getWidth(),
				catIconRightX = (screenW + categoryStrLen) / 2 + font.getSpaceWidth();

			catIcon.drawSelf(g, catIconLeftX, catIconY);
			catIcon.drawSelf(g, catIconRightX, catIconY);
		}

		// The first line starts half a text line below the category label.
		line1Y = catStrY + font.getHeight() + (font.getHeight() / 2);
		drawTechLine(g, line1Y, CVGameMode.TECH_TYPE_MILITARY);

		line2Y = line1Y + getTechBoxHeight() + lineGap;
		drawTechLine(g, line2Y, CVGameMode.TECH_TYPE_SCIENCE);

		line3Y = line2Y + getTechBoxHeight() + lineGap;
		drawTechLine(g, line3Y, CVGameMode.TECH_TYPE_ENGINEERING);

		y = line3Y + getTechBoxHeight();

		// Height left between the last line and the softkeys, where the description is centred.
		int supportBoxH = screenH - m_engine.getSoftkeyAreaHeight() - y;

		final int x_pad = 4;
		int textW = screenW - (2 * x_pad);
		String desc = null;

		// A refused pick's message replaces the description until the next key clears
		// m_techFailNotify.
		if (m_techFailNotify == TECH_FAIL_ALREADY_HAVE)
			desc = m_engine.m_strings.getString("STR_TECH_ALREADY_HAVE");
		else if (m_techFailNotify == TECH_FAIL_INACCESSIBLE)
			desc = m_engine.m_strings.getString("STR_TECH_INACCESSABLE");
		else if (m_techFailNotify == TECH_FAIL_DIFFLEVEL)
			desc = m_engine.m_strings.getString("STR_TECH_DIFFLEVEL");
		else
			desc = m_engine.getTechDesc(m_selectedTech, m_techScroll[m_selectedTech]);

		int h = font.getDisplayHeight(desc, textW);
		int textY = y + (supportBoxH - h) / 2;

		font.setJustify(FGFont.JUSTIFY_CENTER);
		font.drawText(g, desc, x_pad, textY, textW);
		font.setJustify(FGFont.JUSTIFY_LEFT);
	}

	////////////////////////////////////////////////////////////////////////////////////////////////
	// drawTechLine()
	// arg 0 draws the military line
	// arg 1 draws the science line
	// arg 2 draws the engineering line
	// this display is made from boxes which indicate the status of each tech
	// display is scrolled by m_techScroll[techLine]
	////////////////////////////////////////////////////////////////////////////////////////////////
	public void drawTechLine(FGGraphics g, int y, int techLine)
	{
		int i, lv, x;
		FGFont font;

		font = m_engine.m_mainFont;
		
		int screenW = m_engine.getScreenWidth();

		// Each arrow slot is 1.5 arrow widths. A 10-wide arrow gets a 15 px slot and is drawn 2 px
		// in.
		int arrowRange = m_techArrow.getWidth() + (m_techArrow.getWidth() / 2);
		int strH = font.getHeight();

		int strY = y + ((getTechBoxHeight() - strH) / 2);
		int arrowY = y + ((getTechBoxHeight() - m_techArrow.getHeight()) / 2);

		// Left edge that centres one cell on the screen.
		int centerStart = (screenW - m_techCellWidth) / 2;

		int lineScroll = m_techScroll[techLine];
		// A negative scroll value is treated as 0 for layout.
		if (lineScroll < 0)
			lineScroll = 0;

		// Shifts the line so the cell at lineScroll lands in the centre. With a 240 screen,
		// 60-wide cells and a 90 px step, centerStart is 90, and scroll 2 puts cell 0 at -90 and
		// cell 2 at 90.
		x = centerStart - (lineScroll * (m_techCellWidth + arrowRange));

		// if display doesn't require movement, leave display at basic line scroll
		if (techLine == m_selectedTech)
		{
			// if the timer is still in effect
			int scrollAnimMove = 0;
			// While the sweep runs, only the selected line is offset, by the step times the
			// fraction of time left, shrinking to 0. With a step of 90 over 300 and 100 elapsed,
			// the offset is 90 - 30 = 60, negated for a left sweep.
			if (!m_techSweepTimer.isOver())
			{
				// make sure we advance from 1 to 0, not 0 to 1
				scrollAnimMove = (m_techCellWidth + arrowRange) - 
										((m_techSweepTimer.elapsedTime() * 
										  (m_techCellWidth + arrowRange)) / 
											m_techSweepTimer.totalTime());

				if (m_bSweepLeft)
					scrollAnimMove = -scrollAnimMove;
			}

			x += scrollAnimMove;
		}

		// calculate the maximum tech we have in this category
		switch (techLine)
		{
			// The level shown depends on the mode, through getDisplayTechValue. An unknown line
			// draws nothing.
			case CVGameMode.TECH_TYPE_MILITARY: lv = getDisplayTechValue(CVGameMode.TECH_TYPE_MILITARY); break;	// military
	
			case CVGameMode.TECH_TYPE_SCIENCE: lv = getDisplayTechValue(CVGameMode.TECH_TYPE_SCIENCE); break;	// science

			case CVGameMode.TECH_TYPE_ENGINEERING: lv = getDisplayTechValue(CVGameMode.TECH_TYPE_ENGINEERING); break;	// engineering

			default: return;
		}

		// for each of our techs
		for (i = 0; i < 10; i++)
		{
			// if it's off the left or right side of the screen, we don't need to draw it
			if (!(x < -m_techCellWidth || x > screenW))
			{
				// can we access this tech at this difficulty?
				int canAccess = 1;
				// Techs above m_techMax for the game's difficulty are inaccessible. This overrides
				// the style chosen below.
				if (i > m_engine.m_gameMode.m_techMax[m_engine.m_gameMode.m_difficulty])
					canAccess = 0;

				// what kind of box do we need?
				int box;
				// Techs up to lv are owned, and while picking the next one is AVAIL. With lv 3,
				// cells 0 to 3 are HAVE and cell 4 is AVAIL.
				if (lv >= i)
					box = TECHBOX_TYPE_HAVE;
				else if (m_bSelectingTech && lv + 1 == i)
					box = TECHBOX_TYPE_AVAIL;
				else
					box = TECHBOX_TYPE_NOHAVE;	

				if (canAccess == 0)
					box = TECHBOX_TYPE_UNAVAIL;

				// The selection outline, if any, is drawn over this base box.
				drawTechBox(g, x, y, box, m_techCellWidth);

				// if this element is the one we're selecting
				if (m_selectedTech == techLine && i == lineScroll)
					drawTechBox(g, x, y, TECHBOX_TYPE_SELECTION, m_techCellWidth);

				// text
				String techName = m_engine.getTechName(techLine, i);
				font.setJustify(FGFont.JUSTIFY_CENTER);
				// The name is centred within the cell.
				font.drawText(g, techName, x, strY, m_techCellWidth);
				font.setJustify(FGFont.JUSTIFY_LEFT);

				// On small screens an inaccessible tech shows only the black UNAVAIL fill. Larger
				// screens add the dithered overlay.
				if ( !CVEngine.isSmall() )
				{
					// if they can't access this tech, draw a grey box
					if (canAccess == 0)
						drawTechBox(g, x, y, TECHBOX_TYPE_GREYED, m_techCellWidth);
				}
			}

			// x advances even for cells that were skipped off screen, so later cells keep their
			// positions.
			x += m_techCellWidth;
	
			// no spacer arrow after the last tech
			if (i != 9)
			{
				// Centres the arrow in its slot between two cells.
				int arrowX = x + ((arrowRange - m_techArrow.getWidth()) / 2);
				m_techArrow.drawSelf(g, arrowX, arrowY);
			}

			x += arrowRange;
		}
	}

	/**
	 * Level shown for a line on the side being viewed. While picking it comes from the campaign
	 * arrays, otherwise from the army's current levels. An unknown line gives -1.
	 */
	public int getDisplayTechValue(int techLine)
	{
		if (m_bSelectingTech)
		{
			switch (techLine)
			{
				case CVGameMode.TECH_TYPE_MILITARY: return m_engine.m_campaignMTech[m_techInspectSide];	// military
					
				case CVGameMode.TECH_TYPE_SCIENCE: return m_engine.m_campaignSTech[m_techInspectSide];	// science
	
				case CVGameMode.TECH_TYPE_ENGINEERING: return m_engine.m_campaignETech[m_techInspectSide];	// engineering
			}
		}
		else
		{
			switch(techLine)
			{
				case CVGameMode.TECH_TYPE_MILITARY: return m_engine.m_gameMode.m_armies[m_techInspectSide].m_militaryTechLevel;
	
				case CVGameMode.TECH_TYPE_SCIENCE: return m_engine.m_gameMode.m_armies[m_techInspectSide].m_scienceTechLevel;

				case CVGameMode.TECH_TYPE_ENGINEERING: return m_engine.m_gameMode.m_armies[m_techInspectSide].m_engineeringTechLevel;
			}
		}

		return -1;
	}

	////////////////////////////////////////////////////////////////////////////////////////////////
	// drawWinGame()
	////////////////////////////////////////////////////////////////////////////////////////////////
	public void drawWinGame(FGGraphics g)
	{
		// Victory screen: sky colour or background art, the victory layout with the player's
		// castle at the bottom, fireworks, the title, and on larger screens the player's portrait
		// between banner edges.
		int screenW = m_engine.getScreenWidth();
		int screenH = m_engine.getScreenHeight();
		
		CVGameMode gm = m_engine.m_gameMode;

		if ( m_engine.isSmall() )
			g.setColor(CVGameMode.COLOR_SKY);
		else
			g.setColor(gm.m_background.m_backgroundColor);

		g.fillRect(0, 0, screenW, screenH);

		if ( !m_engine.isSmall() )
		{
			// The background art sits two terrain widths above the bottom of the screen.
			int bgY = screenH - gm.m_background.getHeight() - (2 * gm.TERRAIN_PIECE_WIDTH);
			gm.m_backgroundSky.drawSelf(g, 0, bgY);
			gm.m_background.drawSelf(g, 0, bgY);
		}

		int x = (screenW - m_victoryLayout.getWidth()) / 2;
		int y = screenH - m_victoryLayout.getHeight();

		FGImage castleGFX = gm.m_armies[CVGameMode.SIDE_PLAYER].m_castleGFX;
		// Fills the layout's castle note with the player's castle image. registerNeededResources
		// registers that note name.
		m_victoryLayout.drawImageAt(g, castleGFX, "castle", x, y);
		m_victoryLayout.drawSelf(g, x, y);
		
		if ( !m_engine.isSmall() )
		{
			for (int i = 0; i < NUM_FIREWORKS; i++)
			{
				// Frames can be null, since the animation ends with two empty frames. Those frames
				// draw nothing and leave a pause between bursts.
				FGImage frame = m_fireworks[i].getCurrentFrame();
				if (frame == null)
					continue;

				// Each frame is centred on its firework's point.
				frame.drawSelf(g, 
								m_fireworksX[i] - frame.getWidth() / 2, 
								m_fireworksY[i] - frame.getHeight() / 2);
			}
		}

		String title = m_engine.m_strings.getString("STR_WIN_WAR");
		m_engine.drawScreenTitle(g, title);

		// Starts half a title line above the bottom of the title, then centres the portrait
		// between there and the top of the victory layout.
		y = m_engine.getScreenTitleHeight(title) - (m_engine.m_titleFont.getHeight() / 2);

		int barrelW = gm.m_redFrameLayout.getWidth(),
			barrelH = gm.m_redFrameLayout.getHeight();

		if ( !m_engine.isSmall() )
		{
			x = (screenW - barrelW) / 2;

			y += (screenH - m_victoryLayout.getHeight() - y - barrelH) / 2;

			// draw the ribbon left and right
			int bannerXl = x - m_bannerEdge.getWidth(),
				bannerXr = x + barrelW,
				bannerY = y + ((barrelH - m_bannerEdge.getHeight()) / 2);	

			// The banner edge is drawn against the frame's left side and mirrored against its
			// right side.
			m_bannerEdge.drawSelf(g, bannerXl, bannerY);
			m_bannerEdge.drawSelfFlippedH(g, bannerXr, bannerY);

			gm.drawPortrait(g, x, y, gm.m_armies[CVGameMode.SIDE_PLAYER].m_civID, 0);
		}
	}

	////////////////////////////////////////////////////////////////////////////////////////////////
	// takeControl()
	////////////////////////////////////////////////////////////////////////////////////////////////
	public void takeControl(FGStdMenu menu)
	{
		// setMenu sets MODE_MENU and the softkeys, then setMode makes this object the engine's
		// current mode.
		setMenu(menu);
		m_engine.m_modeManager.setMode(this);
	}

	////////////////////////////////////////////////////////////////////////////////////////////////
	// takeControl()
	////////////////////////////////////////////////////////////////////////////////////////////////
	public void takeControl(int mode)
	{
		// Enters a mode given by value. Only MODE_WINGAME needs extra setup here.
		m_mode = mode;

		if (m_mode == MODE_WINGAME)
		{
			// add a highscore
			m_engine.addHighScore();

			// Winning on medium unlocks hard mode, which menuSelect checks before starting a hard
			// game.
			if (m_engine.m_campaignDifficulty == CVGameMode.DIFFICULTY_MEDIUM)
				m_engine.m_bHardModeUnlocked = true;

			if ( !m_engine.isSmall() )
			{
				// stagger the start times of the fireworks
				int deltaTime = m_fireworks[0].getDuration() / NUM_FIREWORKS;
				for (int i = 0; i < NUM_FIREWORKS; i++)
				{
					// Each firework starts now and is advanced by i fifths of its duration. A
					// duration of 600 gives offsets 0, 120, 240, 360 and 480.
					startFirework(i);
					m_fireworks[i].m_timer.advance(deltaTime * i);
				}
			}

			// Only Quit is labelled. keyPressed takes right soft or fire on this screen to the
			// best times.
			m_engine.setSoftkeys(null, null, m_engine.m_strings.getString("STR_QUIT"));
		}

		m_engine.m_modeManager.setMode(this);
	}

	////////////////////////////////////////////////////////////////////////////////////////////////
	// toHighScores()
	////////////////////////////////////////////////////////////////////////////////////////////////
	public void toHighScores(int highlightScore, int highlightDifficulty)
	{
		// -1 for both means there is no result to highlight, as when the table is opened from the
		// options menu.
		m_hsHighlightScore = highlightScore;
		m_hsHighlightDiff = highlightDifficulty;

		m_mode = MODE_HIGHSCORES;
		m_hsScroll = 0;
		// -1 makes the next drawHighScores work out the row count and the scroll needed to reach
		// the focus.
		m_numVisibleScores = -1;

		for (int i = 0; i < CVEngine.MAX_HIGH_SCORES; i++)
		{
			if (m_engine.m_highScores[i] != -1)
				m_highScoreStrs[i].set(getTimeStr(m_engine.m_highScores[i]));
		}

		m_focusIdx = -1;
		if (m_hsHighlightScore != -1)
		{
			for (int i = 0; i < CVEngine.MAX_HIGH_SCORES &&
							m_engine.m_highScores[i] != -1; i++)
			{
				// The first slot matching both the time and the difficulty becomes the focus. If
				// none matches, m_focusIdx stays -1 and drawHighScores shows the time as a plain
				// result.
				if (m_engine.m_highScores[i] == m_hsHighlightScore &&
					m_engine.m_hsDifficulties[i] == m_hsHighlightDiff)
				{
					m_focusIdx = i;
					break;
				}
			}
		}

		m_engine.setSoftkeys(null, null, m_engine.m_strings.getString("STR_DONE"));
	}

	////////////////////////////////////////////////////////////////////////////////////////////////
	// toFormMode()
	////////////////////////////////////////////////////////////////////////////////////////////////
	public void toFormMode(String header, String filename, FGStdMenu returnMenu)
	{
		// Loads the named text file into the form, gives it the arrow images, and leaves only Back
		// as a softkey.
		m_formReturnMenu = returnMenu;
		m_form.init(m_engine.m_mainFont, m_arrowUp, m_arrowDown, filename, header, 0xff00ff);
		m_engine.setSoftkeys(null, null, m_engine.m_strings.getString("STR_BACK"));
		m_mode = MODE_FORM;
	}

	////////////////////////////////////////////////////////////////////////////////////////////////
	// toLoadLanguage()
	////////////////////////////////////////////////////////////////////////////////////////////////
	public void toLoadLanguage()
	{
		m_mode = MODE_LOADLANGUAGE;
		// Clears the drawn flag, so tick waits for a fresh draw of the message. keyPressed ignores
		// keys in this mode.
		m_bDrewLoadLanguage = false;
		m_engine.setSoftkeys(null, null, null);
	}

	////////////////////////////////////////////////////////////////////////////////////////////////
	// toExit()
	////////////////////////////////////////////////////////////////////////////////////////////////
	public void toExit()
	{
		m_mode = MODE_EXITING;
		// Both flags are reset, so the exit message is drawn before tick calls exitApp, and
		// exitApp runs once.
		m_bDrewExiting = false;
		m_bCalledExit = false;

		m_engine.setSoftkeys(null, null, null);
	}

	////////////////////////////////////////////////////////////////////////////////////////////////
	// takeControlConfirm()
	////////////////////////////////////////////////////////////////////////////////////////////////
	public void takeControlConfirm(int mode)
	{
		// Like toConfirmMode, but it also makes this object the engine's current mode.
		toConfirmMode(mode);
		m_engine.m_modeManager.setMode(this);
	}

	////////////////////////////////////////////////////////////////////////////////////////////////
	// toConfirmMode()
	////////////////////////////////////////////////////////////////////////////////////////////////
	public void toConfirmMode(int mode)
	{
		// Each case sets the text and the softkey labels. keyPressed gives the left softkey the
		// first label's action and the right softkey the last label's action.
		m_confirmMode = mode;
		m_mode = MODE_CONFIRM;

		switch (m_confirmMode)
		{
			case CONFIRM_SOUNDON:
			{
				m_confirmMessage = m_engine.m_strings.getString("STR_ENABLE_SOUND");
				m_engine.setSoftkeys(m_engine.m_strings.getString("STR_YES"), 
										null, 
									  m_engine.m_strings.getString("STR_NO"));
			}
			break;

			case CONFIRM_ABANDON:
			{
				m_confirmMessage = m_engine.m_strings.getString("STR_ABANDON_CONFIRM");
				m_engine.setSoftkeys(m_engine.m_strings.getString("STR_YES"), 
										null, 
									  m_engine.m_strings.getString("STR_NO"));
			}
			break;
			
			case CONFIRM_HARDERROR:
			{
				m_confirmMessage = m_engine.m_strings.getString("STR_HARD_ERROR");
				// A hard-mode error offers only Back, which keyPressed sends to the difficulty
				// menu.
				m_engine.setSoftkeys(null, null, m_engine.m_strings.getString("STR_BACK"));
			}
			break;

			case CONFIRM_MRC_DENIED:
			{
				m_confirmMessage = m_engine.m_strings.getString("STR_MRC_DENIED");
				m_engine.setSoftkeys(null, null, m_engine.m_strings.getString("STR_EXIT"));
			}
			break;

			case CONFIRM_MRC_NETFAIL:
			{
				m_confirmMessage = m_engine.m_strings.getString("STR_MRC_NETFAIL");
				// Retry sends the MRC request again through toMRCMode, and Exit quits the app.
				m_engine.setSoftkeys(m_engine.m_strings.getString("STR_RETRY"), 
										null, 
									  m_engine.m_strings.getString("STR_EXIT"));
			}
			break;

			case CONFIRM_EXIT:
			{
				m_confirmMessage = m_engine.m_strings.getString("STR_EXIT_CONFIRM");
				m_engine.setSoftkeys(m_engine.m_strings.getString("STR_YES"),
										null,
									  m_engine.m_strings.getString("STR_NO"));
			}
			break;

			default:
			{
				// An unknown code is fatal, and leaves the message and softkeys from the previous
				// confirm.
				FGEngine.fatal("unknown confirm state");
				break;
			}
		}
	}

	////////////////////////////////////////////////////////////////////////////////////////////////
	// startFirework()
	////////////////////////////////////////////////////////////////////////////////////////////////
	public void startFirework(int idx)
	{
		// fireworks are not drawn in low res devices
		if ( m_engine.isSmall() )
			return;

		int w = m_engine.getScreenWidth(), h = m_engine.getScreenHeight();

		// Picks a random centre within the middle 80% of the width, and between one title line
		// from the top and one title line into the victory layout. A width of 240 gives a pad of
		// 24 and x from 24 to 215 for a non-negative rand.
		final int x_pad = w / 10;

		int firework_range_x = w - (2 * x_pad),
			firework_lower_y = h - m_victoryLayout.getHeight() + m_engine.m_titleFont.getHeight();

		int firework_min_y = m_engine.m_titleFont.getHeight();
		int firework_range_y = firework_lower_y - firework_min_y;

		m_fireworksX[idx] = x_pad + (m_engine.rand() % firework_range_x);
		m_fireworksY[idx] = firework_min_y + (m_engine.rand() % firework_range_y);

		// Plays once. tick restarts the firework at a new spot when it finishes.
		m_fireworks[idx].playOnce();
	}

	////////////////////////////////////////////////////////////////////////////////////////////////
	// takeControlTech()
	////////////////////////////////////////////////////////////////////////////////////////////////
	public void takeControlTech()
	{
		// Starts a tech pick for the player and makes this object the current mode.
		m_techInspectSide = CVGameMode.SIDE_PLAYER;
		toTechMode(true);
		m_engine.m_modeManager.setMode(this);
	}

	////////////////////////////////////////////////////////////////////////////////////////////////
	// toTechMode()
	////////////////////////////////////////////////////////////////////////////////////////////////
	public void toTechMode(boolean bSelecting)
	{
		// we're not showing a tech selection
		m_bShowingTechSelection = false;

		// our mode is to select techs
		m_mode = MODE_TECH;

		// if we are selecting techs
		m_bSelectingTech = bSelecting;

		// center each tech row on the highest tech we have
		m_techScroll[CVGameMode.TECH_TYPE_MILITARY] = getDisplayTechValue(CVGameMode.TECH_TYPE_MILITARY);
		m_techScroll[CVGameMode.TECH_TYPE_SCIENCE] = getDisplayTechValue(CVGameMode.TECH_TYPE_SCIENCE);
		m_techScroll[CVGameMode.TECH_TYPE_ENGINEERING] = getDisplayTechValue(CVGameMode.TECH_TYPE_ENGINEERING);

		// When picking, the cursor starts one past the current level, on the next tech. Military
		// level 3 puts it on cell 4.
		if (m_bSelectingTech)
		{
			for (int i = 0; i < 3; i++)
				m_techScroll[i]++;
		}

		// upper and lower bound
		for (int i = 0; i < 3; i++)
		{
			// Clamps to 0..9, the ten cells drawTechLine draws. Level 9 while picking gives 10,
			// which is clamped to 9.
			if (m_techScroll[i] < 0)
				m_techScroll[i] = 0;
			if (m_techScroll[i] > 9)
				m_techScroll[i] = 9;
		}

		// no failure notification at this time
		m_techFailNotify = TECH_FAIL_NONE;

		// establish our softkey text
		if (m_bSelectingTech)
			m_engine.setSoftkeys(null, null, m_engine.m_strings.getString("STR_QUIT"));
		else
			m_engine.setSoftkeys(null, null, m_engine.m_strings.getString("STR_BACK"));
	}

	////////////////////////////////////////////////////////////////////////////////////////////////
	// takeControlMRC()
	////////////////////////////////////////////////////////////////////////////////////////////////
	public void takeControlMRC()
	{
		toMRCMode();
		m_engine.m_modeManager.setMode(this);
	}

	////////////////////////////////////////////////////////////////////////////////////////////////
	// toMRCMode()
	////////////////////////////////////////////////////////////////////////////////////////////////
	public void toMRCMode()
	{
		// If the MRC_ACTIVE property is not TRUE, the check is skipped and postMRC runs at once.
		String mrc_active = m_engine.getProperty("MRC_ACTIVE");
		if (!FGString.nativeEquals(mrc_active, "TRUE"))
		{
			postMRC();
			return;
		}

		// make request
		String base_url = m_engine.getProperty("MRC_URL");
		// A missing URL or carrier is fatal when the check is active.
		if (base_url == null)
		{
			FGEngine.fatal("MRC is active, but MRC_URL is not set in jad.");
			return;
		}

		String carrier = m_engine.getProperty("MRC_CARRIER");
		if (carrier == null)
		{
			FGEngine.fatal("MRC is active, but MRC_CARRIER is not set in jad.");
			return;
		}

		// The auth value comes from AuthCodeGenerator and is sent as the auth parameter.
		String appKey = AuthCodeGenerator.getAppKey("YOUR_APP_ID", "YOUR_APP_SECRET");

		// The device id comes from a property, with a fixed fallback when it is absent.
		String deviceId = m_engine.getProperty("CarrierDeviceId");
		if (deviceId == null)
			deviceId = "TESTID-ebxxoi";

		// Builds the query string: auth, carrier, subid for one carrier value only, then os and
		// ver.
		base_url += "?";
		base_url += "auth=";
		base_url += appKey;
		base_url += "&carrier=";
		base_url += carrier;

		if (carrier.equals("cing"))
		{
			base_url += "&subid=";
			base_url += deviceId;
		}

		base_url += "&os=j2me";
		base_url += "&ver=1.0";
		String queryString = base_url;

		// The result is not used here. tick reads it from m_web.getStatus() and m_webBuffer.
		m_web.getPage(queryString, m_webBuffer);

		// No softkeys are shown while validating, and keyPressed ignores keys in this mode.
		m_mode = MODE_MRC;
		m_engine.setSoftkeys(null, null, null);
	}

	////////////////////////////////////////////////////////////////////////////////////////////////
	// bypassMRC()
	////////////////////////////////////////////////////////////////////////////////////////////////
	public void bypassMRC()
	{
		// if we're in an MRC confirm dialog
		if (m_engine.m_modeManager.getCurrentMode() == this && 
			m_mode == MODE_CONFIRM && 
			(m_confirmMode == CONFIRM_MRC_DENIED || 
			 m_confirmMode == CONFIRM_MRC_NETFAIL) )
		{
			// Acts only while this object is current and showing an MRC denial or network failure.
			// It then proceeds as if the check had passed.
			postMRC();
		}
	}

	////////////////////////////////////////////////////////////////////////////////////////////////
	// postMRC()
	////////////////////////////////////////////////////////////////////////////////////////////////
	public void postMRC()
	{
		// Every path that passes or skips the check ends here and hands over to the engine.
		m_engine.postMRC();
	}

	////////////////////////////////////////////////////////////////////////////////////////////////
	// setMenu(FGStdMenu menu)
	// begin drawing the default contents of given menu
	////////////////////////////////////////////////////////////////////////////////////////////////
	private void setMenu(FGStdMenu menu)
	{
		// we are in menu mode
		m_mode = MODE_MENU;

		// this is our current menu
		m_currentMenu = menu;

		// A null menu clears the softkeys.
		if (m_currentMenu == null)
		{
			// we have no menu
			m_engine.setSoftkeys(null, null, null);
		}
		//----------------------------------------------------------------------------------------//
		// the main menu
		//----------------------------------------------------------------------------------------//
		else if (m_currentMenu == m_mainMenu)
		{
			// game is no longer in progress
			m_engine.m_gameMode.m_bGameInProgress = false;

			// Rebuilt on every visit, because the Continue and Game Lobby items depend on the
			// state at that moment.
			FGStringManager strings = m_engine.m_strings;
			initMenu(m_mainMenu);

			// if we can continue, add a continue option
			if (m_engine.m_campaignLevel != CVEngine.CAMPAIGN_UNDEFINED)
				m_mainMenu.getModel().addMenuItem(strings.getString("STR_CONTINUE"), MENU_CONTINUE_FROM_MM);

			// you can always start a campaign
			m_mainMenu.getModel().addMenuItem(strings.getString("STR_CAMPAIGN"), MENU_PLAY);
			m_mainMenu.getModel().addMenuItem(strings.getString("STR_QUICKPLAY"), MENU_QUICKPLAY);
			m_mainMenu.getModel().addMenuItem(strings.getString("STR_OPTIONS"), MENU_OPTIONS);
			m_mainMenu.getModel().addMenuItem(strings.getString("STR_HELP"), MENU_HELP);
			m_mainMenu.getModel().addMenuItem(strings.getString("STR_ABOUT"), MENU_ABOUT);

			// The Game Lobby item appears only when FGApp reports the lobby as active.
			if (FGApp.g_app.isGameLobbyActive())
				m_mainMenu.getModel().addMenuItem("Game Lobby", MENU_GAMELOBBY);

			m_mainMenu.getModel().addMenuItem(strings.getString("STR_EXIT"), MENU_EXIT);

			// update the menu model
			m_mainMenu.modelChanged();

			// Centred horizontally, and vertically in the space below the splash's title element.
			// A title ending at 100 on a 320 screen with a 120-high menu gives y = 100 + 50 = 150.
			int y = m_engine.m_splash.getElementY("title") +
					m_engine.m_splash.getElementHeight("title");
			int h = m_engine.getScreenHeight() - y;

			y += (h - m_mainMenu.getHeight()) / 2;
			int x = (m_engine.getScreenWidth() - m_mainMenu.getWidth()) / 2;

			m_mainMenu.setPos(x, y);

			m_engine.setSoftkeys(null, null, strings.getString("STR_EXIT"));

			// Returns early because the chain below starts a new if. Without this, its final else
			// would overwrite the Exit softkey with Back.
			return;
		}

		//----------------------------------------------------------------------------------------//
		// the defeat menu
		//----------------------------------------------------------------------------------------//
		if (m_currentMenu == m_defeatMenu)
			m_engine.setSoftkeys(null, null, m_engine.m_strings.getString("STR_BACK"));

		//----------------------------------------------------------------------------------------//
		// the options menu
		//----------------------------------------------------------------------------------------//
		else if (m_currentMenu == m_optionsMenu)
		{
			// Rebuilt on every visit, so the sound item shows the current state and its ID tells
			// menuSelect which way to toggle.
			FGStringManager strings = m_engine.m_strings;

			initMenu(m_optionsMenu);

			// if sound is currently on
			if (m_engine.getSoundManager().getSoundOn())
				m_optionsMenu.getModel().addMenuItem(strings.getString("STR_SOUND_IS_ON"), MENU_SOUND_IS_ON);
			else
				m_optionsMenu.getModel().addMenuItem(strings.getString("STR_SOUND_IS_OFF"), MENU_SOUND_IS_OFF);

			m_optionsMenu.getModel().addMenuItem(strings.getString("STR_BEST_TIMES"), MENU_BEST_TIMES);

			// The Language item appears only when the build holds more than one language.
			if (!m_engine.isSingleLanguageBuild())
				m_optionsMenu.getModel().addMenuItem(strings.getString("STR_LANGUAGE"), MENU_LANGUAGE);

			// set menu title
			m_optionsMenu.getModel().setTitle(strings.getString("STR_OPTIONS"));

			m_optionsMenu.modelChanged();

			m_engine.setSoftkeys(null, null, m_engine.m_strings.getString("STR_BACK"));
		}

		//----------------------------------------------------------------------------------------//
		// the help menu
		//----------------------------------------------------------------------------------------//
		else if (m_currentMenu == m_helpMenu)
		{
			// Each visit resets the help cursor to Controls.
			m_helpMenu.getModel().setSelectionID(MENU_HELP_CONTROLS);
			m_engine.setSoftkeys(null, null, m_engine.m_strings.getString("STR_BACK"));
		}

		//----------------------------------------------------------------------------------------//
		// the pause menu
		//----------------------------------------------------------------------------------------//
		else if (m_currentMenu == m_pauseMenu)
		{
			// Each visit resets the pause cursor to Continue.
			m_pauseMenu.getModel().setSelectionID(MENU_CONTINUE_FROM_PAUSE);
			m_engine.setSoftkeys(null, null, m_engine.m_strings.getString("STR_BACK"));
		}

		//----------------------------------------------------------------------------------------//
		// anything else
		//----------------------------------------------------------------------------------------//
		else
			m_engine.setSoftkeys(null, null, m_engine.m_strings.getString("STR_BACK"));
	}

	////////////////////////////////////////////////////////////////////////////////////////////////
	// pause()
	////////////////////////////////////////////////////////////////////////////////////////////////
	public void pause()
	{
	}

	////////////////////////////////////////////////////////////////////////////////////////////////
	// resume()
	////////////////////////////////////////////////////////////////////////////////////////////////
	public void resume()
	{
	}

	////////////////////////////////////////////////////////////////////////////////////////////////
	// keyPressed()
	////////////////////////////////////////////////////////////////////////////////////////////////
		public void keyPressed(int key)
		{
			// Dispatches on m_mode. Each branch returns, and only MODE_MENU reaches the menu
			// handling below.
			if (m_mode == MODE_TECH)
			{
				techKey(key);
				return;
			}

			if (m_mode == MODE_WINGAME)
			{
				// Right soft or fire moves from victory to the best times, highlighting this
				// game's score and difficulty.
				if (key == m_engine.AVK_RIGHT_SOFT || key == m_engine.AVK_FIRE)
					toHighScores(m_engine.getScore(), m_engine.m_campaignDifficulty);
				return;
			}

			if (m_mode == MODE_FORM)
			{
				// Any other key goes to the form for scrolling.
				if (key == m_engine.AVK_RIGHT_SOFT || key == m_engine.AVK_FIRE)
					dismissForm();

				else
					m_form.handleKey(key);

				return;
			}

			if (m_mode == MODE_CONFIRM)
			{
				// Either answer saves the sound choice and hands control back to the engine
				// through postSoundConfirm.
				if (m_confirmMode == CONFIRM_SOUNDON)
				{
					if (key == m_engine.AVK_LEFT_SOFT)
					{
						// turn sound on
						m_engine.getSoundManager().setSoundOn(true);
						m_engine.save();
						m_engine.postSoundConfirm();
					}
					else if (key == m_engine.AVK_RIGHT_SOFT)
					{
						// turn sound off
						m_engine.getSoundManager().setSoundOn(false);
						m_engine.save();
						m_engine.postSoundConfirm();
					}
				}
				else if (m_confirmMode == CONFIRM_ABANDON)
				{
					// quit?
					if (key == m_engine.AVK_LEFT_SOFT)
						startNewCampaign();
					else if (key == m_engine.AVK_RIGHT_SOFT)
						setMenu(m_mainMenu);
				}
				else if (m_confirmMode == CONFIRM_HARDERROR)
				{
					// Back from the hard-mode error returns to the difficulty menu.
					if (key == m_engine.AVK_RIGHT_SOFT)
						setMenu(m_difficultyMenu);
				}
				else if (m_confirmMode == CONFIRM_MRC_DENIED)
				{
					if (key == m_engine.AVK_RIGHT_SOFT)
						m_engine.exitApp();
				}
				else if (m_confirmMode == CONFIRM_MRC_NETFAIL)
				{
					// Both checks run for the same key. Left soft retries the request, and right
					// soft quits.
					if (key == m_engine.AVK_LEFT_SOFT)
						toMRCMode();
					if (key == m_engine.AVK_RIGHT_SOFT)
						m_engine.exitApp();
				}
				else if (m_confirmMode == CONFIRM_EXIT)
				{
					// Yes starts the exit sequence, and No returns to the main menu.
					if (key == m_engine.AVK_LEFT_SOFT)
						toExit();
					else if (key == m_engine.AVK_RIGHT_SOFT)
						setMenu(m_mainMenu);
				}

				return;
			}

			// if we are looking at highscores
			if (m_mode == MODE_HIGHSCORES)
			{
				// Scrolling waits until the first draw has set m_numVisibleScores, because the
				// limit is unknown before that.
				if (m_numVisibleScores != -1)
				{
					if (key == FGEngine.AVK_UP) // up
					{
						m_hsScroll--;
						if (m_hsScroll < 0)
							m_hsScroll = 0;
					}
					else if (key == FGEngine.AVK_DOWN) // down
					{
						m_hsScroll++;
						
						// Uses the same upper bound drawHighScores applies, so the last page stays
						// full.
						int max = CVEngine.MAX_HIGH_SCORES - m_numVisibleScores;
						if (m_hsScroll > max)
							m_hsScroll = max;
					}
				}

				if (key == m_engine.AVK_RIGHT_SOFT || key == m_engine.AVK_FIRE)
				{
					// Opened from options (no highlight), it returns to options. After a game, it
					// goes to the main menu and posts the score through g_app.glPostScore.
					if (m_hsHighlightScore == -1)
						setMenu(m_optionsMenu);
					else
					{
						setMenu(m_mainMenu);
						
						int score = m_engine.getScore();
						FGApp.g_app.glPostScore(score);
					}
				}

				return;
			}

			// Modes without their own branch above ignore keys.
			if (m_mode != MODE_MENU)
				return;

			// if we are currently selecting our civ
			if (m_currentMenu == m_civSelectMenu)
			{
				// remap left/right to up/down
				if (key == FGEngine.AVK_LEFT) // left
					key = FGEngine.AVK_UP; // up
				else if (key == FGEngine.AVK_RIGHT) // right
					key = FGEngine.AVK_DOWN; // down
			}

			// pass this event to the appropriate menu
			m_currentMenu.handleKey(key);

			// if the player selected an item, act on it (it might change the menu)
			if (key == m_engine.AVK_FIRE)
				menuSelect(m_currentMenu.getModel().getSelectionID());

			// if this menu is dismissible
			if (key == m_engine.AVK_RIGHT_SOFT || key == m_engine.AVK_CLR ||
				key == m_engine.AVK_END)
			{
				// Back keys: the main menu asks to confirm exit, and the pause menu resumes the
				// game. Other menus return to where they came from, using the flags and
				// m_helpMenuReturn recorded on the way in.
				if (m_currentMenu == m_mainMenu)
					toConfirmMode(CONFIRM_EXIT);
				else if (m_currentMenu == m_civSelectMenu)
					setMenu(m_mainMenu);
				else if (m_currentMenu == m_difficultyMenu)
				{
					if (m_bDiffSelectReturnToCivSelect)
						setMenu(m_civSelectMenu);
					else
						setMenu(m_mainMenu);
				}
				else if (m_currentMenu == m_pauseMenu)
					menuSelect(MENU_CONTINUE_FROM_PAUSE);
				else if (m_currentMenu == m_optionsMenu)
				{
					if (m_bAtOptionsFromPause)
						setMenu(m_pauseMenu);
					else
						setMenu(m_mainMenu);
				}
				else if (m_currentMenu == m_defeatMenu)
					setMenu(m_mainMenu);
				else if (m_currentMenu == m_helpMenu)
					setMenu(m_helpMenuReturn);
				else if (m_currentMenu == m_languageMenu)
					setMenu(m_optionsMenu);
			}
		}

	////////////////////////////////////////////////////////////////////////////////////////////////
	// techKey()
	////////////////////////////////////////////////////////////////////////////////////////////////
	public void techKey(int key)
	{
		// Keys are ignored while a picked tech is on show. tick moves on when m_modeTimer ends.
		if (m_bShowingTechSelection)
			return;

		// Right soft leaves tech mode: to the main menu while picking, or to the pause menu while
		// viewing during a game.
		if (key == m_engine.AVK_RIGHT_SOFT)
		{
			if (m_bSelectingTech)
				setMenu(m_mainMenu);
			else
				setMenu(m_pauseMenu);

			return;
		}

		// clear failure state, in case the player has changed their tech selection
		m_techFailNotify = TECH_FAIL_NONE;

		// Left and right move the cursor one cell within 0..9 and start the sweep. The direction
		// flag tells drawTechLine which side to slide from.
		if (key == FGEngine.AVK_LEFT) // left
		{
			if (m_techScroll[m_selectedTech] > 0)
			{
				m_techScroll[m_selectedTech]--;
				m_techSweepTimer.start(TIME_TECH_SWEEP);
				m_bSweepLeft = true;
			}
		}
		else if (key == FGEngine.AVK_RIGHT) // right
		{
			if (m_techScroll[m_selectedTech] < 9)
			{
				m_techScroll[m_selectedTech]++;
				m_techSweepTimer.start(TIME_TECH_SWEEP);
				m_bSweepLeft = false;
			}
		}

		// if our timer is still working
		if (!m_techSweepTimer.isOver())
			return;

		// otherwise, react to up/down presses
		if (key == FGEngine.AVK_DOWN) // down
		{
			// Up and down switch lines, wrapping within 0..2.
			m_selectedTech++;
			if (m_selectedTech >= 3)
				m_selectedTech = 0;
		}
		else if (key == FGEngine.AVK_UP) // up
		{
			m_selectedTech--;
			if (m_selectedTech < 0)
				m_selectedTech = 2;
		}

		if (key == m_engine.AVK_FIRE)
		{
			// if we are selecting a new tech
			if (m_bSelectingTech)
			{
				// The cursor cell is the requested level. It is checked in order for already
				// owned, over the difficulty cap, and skipping a level. With level 3 and cap 6:
				// cell 3 is already owned, 7 is over the cap, 5 skips a level, and 4 raises the
				// level to 4.
				int newTechLevel = m_techScroll[m_selectedTech];

				int[] techLineToAdvance;
				// Picks the campaign array for the selected line. The player's entry in it is
				// raised in place.
				switch (m_selectedTech)
				{
					case CVGameMode.TECH_TYPE_MILITARY:
						techLineToAdvance = m_engine.m_campaignMTech;

						break;

					case CVGameMode.TECH_TYPE_SCIENCE:
						techLineToAdvance = m_engine.m_campaignSTech;
						break;

					case CVGameMode.TECH_TYPE_ENGINEERING:
						techLineToAdvance = m_engine.m_campaignETech;
						break;

					default:
					   return;
				}

				// if it isn't a valid tech
				if (newTechLevel <= techLineToAdvance[CVGameMode.SIDE_PLAYER])
				{
					// we've already got the selected tech
					m_techFailNotify = TECH_FAIL_ALREADY_HAVE;
				}
				else if (newTechLevel > m_engine.m_gameMode.m_techMax[m_engine.m_gameMode.m_difficulty])
				{
					// the tech is above this difficulty's cap
					m_techFailNotify = TECH_FAIL_DIFFLEVEL;
				}
				else if (newTechLevel > techLineToAdvance[CVGameMode.SIDE_PLAYER] + 1)
				{
					// tech levels can't be skipped
					m_techFailNotify = TECH_FAIL_INACCESSIBLE;
				}
				else
					techLineToAdvance[CVGameMode.SIDE_PLAYER]++;

				// if it's a valid tech
				if (m_techFailNotify == TECH_FAIL_NONE)
				{
					// wait a bit so the player can see the new tech
					m_modeTimer.start(TIME_SHOW_TECH_SELECTION);
					// While this is set, techKey ignores keys and tick waits for m_modeTimer, then
					// calls advanceFromTechMode.
					m_bShowingTechSelection = true;
					m_engine.playSound(CVEngine.SND_TECH_SELECT);
				}
			}
			else
				dismissAndSetMode(m_engine.m_gameMode);
		}
	}

	public void dismissForm()
	{
		// Clears the form before returning to the menu recorded by toFormMode.
		m_form.clear();
		setMenu(m_formReturnMenu);
	}

	////////////////////////////////////////////////////////////////////////////////////////////////
	// keyReleased()
	////////////////////////////////////////////////////////////////////////////////////////////////
	public void keyReleased(int key)
	{
	}

	////////////////////////////////////////////////////////////////////////////////////////////////
	// registerNeededResources()
	////////////////////////////////////////////////////////////////////////////////////////////////
	public void registerNeededResources(FGResLoader resLoader)
	{
		// Must list the same images getNeededResources fetches later. Button, icon and firework
		// images are skipped on small screens, and the fields for them stay unset there.
		resLoader.registerImage("bannerL.png");
		resLoader.registerImage("bannerM.png");

		if ( !m_engine.isSmall() )
		{
			resLoader.registerImage("buttonGoldL.png");
			resLoader.registerImage("buttonGoldM.png");

			resLoader.registerImage("buttonGrayL.png");
			resLoader.registerImage("buttonGrayM.png");

			resLoader.registerImage("buttonGreenL.png");
			resLoader.registerImage("buttonGreenM.png");

			resLoader.registerImage("buttonBorderL.png");
			resLoader.registerImage("buttonBorderM.png");

			resLoader.registerImage("buttonDitherL.png");
			resLoader.registerImage("buttonDitherM.png");
		}

		resLoader.registerImage("arrowLarge.png");

		if ( !m_engine.isSmall() )
		{
			resLoader.registerImage("iconWeapons.png");
			resLoader.registerImage("iconScience.png");
			resLoader.registerImage("iconEngineering.png");
		}

		// Loads the victory layout and registers the castle note, which drawWinGame fills with the
		// player's castle.
		m_victoryLayout.init("victory.lyt");
		m_victoryLayout.registerNoteName("castle");
		m_victoryLayout.registerNeededImages(resLoader);

		if ( !m_engine.isSmall() )
		{
			resLoader.registerImage("fireworks1.png");
			resLoader.registerImage("fireworks2.png");
			resLoader.registerImage("fireworks3.png");
		}

		resLoader.registerImage("arrowUp.png");
		resLoader.registerImage("arrowDown.png");
	}

	////////////////////////////////////////////////////////////////////////////////////////////////
	// getNeededResources()
	////////////////////////////////////////////////////////////////////////////////////////////////
	public void getNeededResources(FGResLoader resLoader)
	{
		m_bannerEdge = resLoader.getImage("bannerL.png");
		m_bannerTile = resLoader.getImage("bannerM.png");

		if ( !m_engine.isSmall() )
		{
			m_haveTechCap = resLoader.getImage("buttonGoldL.png");
			m_haveTechTile = resLoader.getImage("buttonGoldM.png");

			m_noHaveTechCap = resLoader.getImage("buttonGrayL.png");
			m_noHaveTechTile = resLoader.getImage("buttonGrayM.png");

			m_selectableTechCap = resLoader.getImage("buttonGreenL.png");
			m_selectableTechTile = resLoader.getImage("buttonGreenM.png");

			m_highlightTechCap = resLoader.getImage("buttonBorderL.png");
			m_highlightTechTile = resLoader.getImage("buttonBorderM.png");

			m_greyTechCap = resLoader.getImage("buttonDitherL.png");
			m_greyTechTile = resLoader.getImage("buttonDitherM.png");
		}

		m_techArrow = resLoader.getImage("arrowLarge.png");

		if ( !m_engine.isSmall() )
		{
			m_milTechIcon = resLoader.getImage("iconWeapons.png");			
			m_sciTechIcon = resLoader.getImage("iconScience.png");				
			m_engTechIcon = resLoader.getImage("iconEngineering.png");	
		}

		m_victoryLayout.getNeededImages(resLoader);

		if ( !m_engine.isSmall() )
		{
			// Firework animation: three frames, then two empty ones. The other four animations are
			// set up from this one.
			m_fireworks[0].init(TIME_FIREWORK_ANIM);
			m_fireworks[0].addFrame(resLoader.getImage("fireworks1.png"));
			m_fireworks[0].addFrame(resLoader.getImage("fireworks2.png"));
			m_fireworks[0].addFrame(resLoader.getImage("fireworks3.png"));
			m_fireworks[0].addFrame(null);
			m_fireworks[0].addFrame(null);
			for (int i = 1; i < NUM_FIREWORKS; i++)
				m_fireworks[i].init(m_fireworks[0]);
		}

		m_arrowUp = resLoader.getImage("arrowUp.png");
		m_arrowDown = resLoader.getImage("arrowDown.png");

		// track longest tech name
		int longestWidth = 0;

		// longest possible tech name
		for (int iTechType = 0; iTechType < 3; iTechType++)
		{
			// Cell width must fit the widest of all thirty names, ten per line, measured in the
			// main font.
			for (int lv = 0; lv < 10; lv++)
			{
				String techName = m_engine.getTechName(iTechType, lv);
				int len = m_engine.m_mainFont.getDisplayLength(techName);
				if (longestWidth < len)
					longestWidth = len;
			}
		}

		// A widest name of 50 px with an 8 px cap gives 50 + 16 = 66. Small screens add only 3.
		if ( m_engine.isSmall() )
			m_techCellWidth = SMALL_TECHBOX_CAP_WIDTH + longestWidth;
		else
			m_techCellWidth = m_haveTechCap.getWidth() * 2 + longestWidth;

		// The fixed menus are built here, after strings and fonts are available.
		initImmutableMenus();
	}

	public void initImmutableMenus()
	{
		// Builds the menus whose items don't depend on game state. languageChanged calls it again
		// to refresh their text.
		FGStringManager strings = m_engine.m_strings;

		// setup the difficulty menu
		initMenu(m_difficultyMenu);
		m_difficultyMenu.getModel().addMenuItem(strings.getString("STR_EASY"), MENU_EASY);
		m_difficultyMenu.getModel().addMenuItem(strings.getString("STR_MEDIUM"), MENU_MEDIUM);
		m_difficultyMenu.getModel().addMenuItem(strings.getString("STR_HARD"), MENU_HARD);

		// set difficulty menu title
		m_difficultyMenu.getModel().setTitle(strings.getString("STR_DIFFICULTY"));

		m_difficultyMenu.modelChanged();

		// setup civ select menu
		initMenu(m_civSelectMenu);
		m_civSelectMenu.getModel().addMenuItem(strings.getString("STR_CIVNAME_0"), MENU_SELECT_CIV_0);
		m_civSelectMenu.getModel().addMenuItem(strings.getString("STR_CIVNAME_1"), MENU_SELECT_CIV_1);
		m_civSelectMenu.getModel().addMenuItem(strings.getString("STR_CIVNAME_2"), MENU_SELECT_CIV_2);
		m_civSelectMenu.getModel().addMenuItem(strings.getString("STR_CIVNAME_3"), MENU_SELECT_CIV_3);
		// Wrapping lets left and right cycle through the four civs.
		m_civSelectMenu.getModel().setSelectionWrap(true);

		m_civSelectMenu.modelChanged();

		// setup pause menu
		initMenu(m_pauseMenu);
		m_pauseMenu.getModel().addMenuItem(strings.getString("STR_CONTINUE_GAME"), MENU_CONTINUE_FROM_PAUSE);
		m_pauseMenu.getModel().addMenuItem(strings.getString("STR_QUIT_GAME"), MENU_QUIT_GAME);
		m_pauseMenu.getModel().addMenuItem(strings.getString("STR_OPTIONS"), MENU_OPTIONS);
		m_pauseMenu.getModel().addMenuItem(strings.getString("STR_HELP"), MENU_HELP);
		m_pauseMenu.getModel().addMenuItem(strings.getString("STR_SHOW_TECH"), MENU_SHOW_TECH);
		m_pauseMenu.getModel().addMenuItem(strings.getString("STR_SHOW_ENEMY_TECH"), MENU_SHOW_ENEMY_TECH);

		m_pauseMenu.modelChanged();

		// setup defeat menu
		initMenu(m_defeatMenu);
		m_defeatMenu.getModel().addMenuItem(strings.getString("STR_REPLAY_LEVEL"), MENU_REPLAY_LEVEL);
		m_defeatMenu.getModel().addMenuItem(strings.getString("STR_QUIT_GAME"), MENU_MAIN_MENU);

		// set defeat menu title
		m_defeatMenu.getModel().setTitle(strings.getString("STR_DEFEAT"));

		m_defeatMenu.modelChanged();

		// setup help menu
		initMenu(m_helpMenu);
		m_helpMenu.getModel().addMenuItem(strings.getString("STR_CONTROLS"), MENU_HELP_CONTROLS);
		m_helpMenu.getModel().addMenuItem(strings.getString("STR_TIPS"), MENU_HELP_TIPS);

		// The tutorial item appears only on screens that are not small.
		if ( !m_engine.isSmall() )
			m_helpMenu.getModel().addMenuItem(strings.getString("STR_TUTORIAL"), MENU_HELP_TUTORIAL);

		// set help menu title
		m_helpMenu.getModel().setTitle(strings.getString("STR_HELP"));

		m_helpMenu.modelChanged();

		// setup language menu
		initMenu(m_languageMenu);

		// NOTE: names of languages should be in the language of the name
		if (m_engine.isLanguageAvailable(CVEngine.LANGUAGE_ENGLISH))
			m_languageMenu.getModel().addMenuItem("English", MENU_LANGUAGE_0);

		// Each language keeps its own item ID even when others are missing, so menuSelect turns
		// the ID back into an index by subtracting MENU_LANGUAGE_0.
		if (m_engine.isLanguageAvailable(CVEngine.LANGUAGE_FRENCH))
			m_languageMenu.getModel().addMenuItem("Fran\u00e7ais", MENU_LANGUAGE_1);

		if (m_engine.isLanguageAvailable(CVEngine.LANGUAGE_ITALIAN))
			m_languageMenu.getModel().addMenuItem("Italiano", MENU_LANGUAGE_2);

		if (m_engine.isLanguageAvailable(CVEngine.LANGUAGE_GERMAN))
			m_languageMenu.getModel().addMenuItem("Deutsch", MENU_LANGUAGE_3);

		if (m_engine.isLanguageAvailable(CVEngine.LANGUAGE_SPANISH))
			m_languageMenu.getModel().addMenuItem("Espa\u00f1ol", MENU_LANGUAGE_4);

		m_languageMenu.modelChanged();
	}

	////////////////////////////////////////////////////////////////////////////////////////////////
	// activate()
	////////////////////////////////////////////////////////////////////////////////////////////////
	public void activate()
	{
		super.activate();
	}

	////////////////////////////////////////////////////////////////////////////////////////////////
	// deactivate()
	////////////////////////////////////////////////////////////////////////////////////////////////
	public void deactivate()
	{
		super.deactivate();
	}

	///////////////////////////////////////////////////////////////////////////////////////////////
	public void menuSelect(int id)
	{
		// Acts on a menu item ID. IDs with no case here are ignored.
		switch (id)
		{
			case MENU_SELECT_CIV_0:
			case MENU_SELECT_CIV_1:
			case MENU_SELECT_CIV_2:
			case MENU_SELECT_CIV_3:
			{
				// Civ IDs run consecutively from MENU_SELECT_CIV_0, so ID 9 gives civ 1. This case
				// then falls through into the quickplay case, which only opens the difficulty menu
				// for it.
				m_civ = id - MENU_SELECT_CIV_0;
				m_bDiffSelectReturnToCivSelect = true;
			}

			case MENU_QUICKPLAY:
			{
				// Quickplay randomises the civ and the era, uses the era as the opponent, and sets
				// m_bQPChosen so the difficulty pick starts a single game.
				if (id == MENU_QUICKPLAY)
				{
					m_map = m_engine.m_forcedMapID;
					m_civ = m_engine.rand() % CVEngine.NUM_CIVS;
					m_era = m_engine.rand() % CVEngine.NUM_ERAS;
					m_opponent = m_era;

					m_bQPChosen = true;
					m_bDiffSelectReturnToCivSelect = false;
				}

				setMenu(m_difficultyMenu);
				break;
			}

			case MENU_EASY:
			case MENU_MEDIUM:
			case MENU_HARD:
			{
				// Hard stays locked until a medium campaign is won.
				if (id == MENU_HARD && !m_engine.m_bHardModeUnlocked)
				{
					toConfirmMode(CONFIRM_HARDERROR);
					break;
				}

				// Difficulty is an offset from DIFFICULTY_EASY, so hard is easy plus 2.
				m_difficulty = (id - MENU_EASY) + CVGameMode.DIFFICULTY_EASY;

				// if this is a quickplay map
				if (m_bQPChosen)
				{
					// Quickplay starts the game directly and clears the mode stack behind it.
					m_engine.m_gameMode.startNewGame(m_map, m_difficulty, m_era, m_civ, m_opponent, false);
					dismissAndSetMode(m_engine.m_gameMode);
				}
				else
					m_engine.startNewCampaign(m_civ, m_difficulty);
				break;
			}

			case MENU_PLAY:
			{
				// if there is a game to replay, then show a confirmation dialog if selected...
				// otherwise, go right to the civ select screen
				if (m_engine.m_campaignLevel != CVEngine.CAMPAIGN_UNDEFINED)
					toConfirmMode(CONFIRM_ABANDON);
				else
					startNewCampaign();
				break;
			}

			case MENU_MAIN_MENU:
			{
				// this is the defeat menu's "quit" button
				setMenu(m_mainMenu);
			}
			break;

			case MENU_SHOW_TECH:
			{
				m_techInspectSide = CVGameMode.SIDE_PLAYER;
				toTechMode(false);
				break;
			}

			case MENU_SHOW_ENEMY_TECH:
			{
				m_techInspectSide = CVGameMode.SIDE_ENEMY;
				toTechMode(false);
				break;
			}

			case MENU_HELP:
			{
				// Remembers the calling menu, main or pause, for the way back.
				m_helpMenuReturn = m_currentMenu;
				setMenu(m_helpMenu);
				break;
			}

			case MENU_HELP_TUTORIAL:
			{
				if (m_engine.m_gameMode.m_bGameInProgress)
				{
					// a game is running: show the tutorial within it
					m_engine.m_gameMode.toTutorial();
					// Tells the game mode to return to the help menu when the tutorial ends.
					m_engine.m_gameMode.m_bTutorialReturnToHelpMenu = true;
					dismissAndSetMode(m_engine.m_gameMode);
				}
				else
				{
					// no game running: start one just for the tutorial
					m_engine.m_gameMode.startNewGame(m_engine.m_forcedMapID, 0, 0, 0, 0, false);
					m_engine.m_gameMode.toExternalTutorialMode();
					dismissAndSetMode(m_engine.m_gameMode);
				}

				break;
			}

			case MENU_HELP_CONTROLS:
			{
				// Help text comes from a per-language file. Back returns to the help menu.
				toFormMode(m_engine.m_strings.getString("STR_CONTROLS"),
				   m_engine.getLanguageFilename("help").getNativeString(), m_helpMenu);
				break;
			}

			case MENU_HELP_TIPS:
			{
				toFormMode(m_engine.m_strings.getString("STR_TIPS"),
				   m_engine.getLanguageFilename("tips").getNativeString(), m_helpMenu);
				break;
			}

			case MENU_OPTIONS:
			{
				// Options may be entered only from the main or pause menu. The flag records which
				// one, for the way back.
				if (m_currentMenu == m_mainMenu)
					m_bAtOptionsFromPause = false;
				else if (m_currentMenu == m_pauseMenu)
					m_bAtOptionsFromPause = true;
				else
				{
					FGEngine.fatal("invalid entry state for options menu mode");
				}

				setMenu(m_optionsMenu);
				break;
			}

			case MENU_QUIT_GAME:
			{
				setMenu(m_mainMenu);
				break;
			}

			case MENU_CONTINUE_FROM_PAUSE:
			{
				dismissAndSetMode(m_engine.m_gameMode);
				break;
			}

			case MENU_CONTINUE_FROM_MM:
			{
				// Continue goes to a tech pick first when the player is owed one, and otherwise
				// straight into the current war.
				if (m_engine.deservesTech(CVGameMode.SIDE_PLAYER))
					toTechMode(true);
				else
				{
					m_engine.startCurrentWar();
					dismissAndSetMode(m_engine.m_gameMode);
				}

				break;
			}

			case MENU_REPLAY_LEVEL:
			{
				m_engine.startCurrentWar();
				dismissAndSetMode(m_engine.m_gameMode);
				break;
			}

			case MENU_SOUND_IS_ON:
			{
				// The item shows the current state, so choosing it flips the sound. The choice is
				// saved and the menu is rebuilt with the other label.
				m_engine.getSoundManager().setSoundOn(false);
				m_engine.save();
				setMenu(m_optionsMenu);
				break;
			}

			case MENU_SOUND_IS_OFF:
			{
				m_engine.getSoundManager().setSoundOn(true);
				m_engine.save();
				// Plays a sound right away as audible confirmation that sound is now on.
				m_engine.playSound(CVEngine.SND_ART_FIRE);
				setMenu(m_optionsMenu);
				break;
			}

			case MENU_GAMELOBBY:
			{
				FGApp.g_app.toGameLobbyMenu();
				break;
			}

			case MENU_BEST_TIMES:
			{
				toHighScores(-1, -1);
				break;
			}

			case MENU_LANGUAGE:
			{
				setMenu(m_languageMenu);
				break;
			}

			case MENU_LANGUAGE_0:
			case MENU_LANGUAGE_1:
			case MENU_LANGUAGE_2:
			case MENU_LANGUAGE_3:
			case MENU_LANGUAGE_4:
			{
				// Converts the item ID back to a language index for toLoadLanguage and the later
				// setLanguage.
				m_changeLanguageTo = id - MENU_LANGUAGE_0;
				toLoadLanguage();
				break;
			}

			case MENU_LOG:
			{
				// The log form returns to the help menu.
				toFormMode("log", "log.txt", m_helpMenu);
				break;
			}

			case MENU_ABOUT:
			{
				// The About form returns to the main menu.
				toFormMode(m_engine.m_strings.getString("STR_ABOUT"),
				   m_engine.getLanguageFilename("about").getNativeString(), m_mainMenu);
				break;
			}

			case MENU_EXIT:
			{
				toConfirmMode(CONFIRM_EXIT);
				break;
			}
		}
	}

	////////////////////////////////////////////////////////////////////////////////////////////////
	// startNewCampaign()
	////////////////////////////////////////////////////////////////////////////////////////////////
	public void startNewCampaign()
	{
		// Resets the map, opponent and era for a campaign, and clears m_bQPChosen so the
		// difficulty pick starts a campaign through the engine. Civ select comes first.
		m_map = m_engine.m_forcedMapID;
		m_opponent = 0;
		m_era = 0;
		m_bQPChosen = false;
		setMenu(m_civSelectMenu);	   
	}

	//---------------------------------------------------------------------------------------------/
	// advanceFromTechMode()
	//---------------------------------------------------------------------------------------------/
	public void advanceFromTechMode()
	{
		// Loops back into another pick while the player is still owed a tech, and otherwise starts
		// the war with the mode stack cleared.
		if (m_engine.deservesTech(CVGameMode.SIDE_PLAYER))
			toTechMode(true);
		else
		{
			m_engine.startCurrentWar();
			dismissAndSetMode(m_engine.m_gameMode);
		}
	}

	////////////////////////////////////////////////////////////////////////////////////////////////
	// dismissAndSetMode()
	////////////////////////////////////////////////////////////////////////////////////////////////
	public void dismissAndSetMode(CVMode nextMode)
	{
		// clear the mode stack
		m_engine.m_modeManager.clearModeStack();

		// set the passed mode as current
		m_engine.m_modeManager.setMode(nextMode);
	}

	////////////////////////////////////////////////////////////////////////////////////////////////
	public void languageChanged()
	{
		// Rebuilds the fixed menus with the new strings. The main and options menus need no update
		// here, since setMenu rebuilds them on every visit.
		initImmutableMenus();
	}
}

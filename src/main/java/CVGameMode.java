/**
 * Runs one battle between a player army on the left and an enemy army on the right. tick advances
 * the match each frame, doDrawSelf renders it, and keyPressed turns input into unit builds,
 * scrolling and artillery aiming. startNewGame stores the settings and sets MODE_UNINITTED, so the
 * next tick calls doStartNewGame, which registers era art and hands the loader to the loading
 * mode. postEraLoad then builds a seeded random map, places castles, walls, farms and mines, and
 * enters the intro, followed by the tutorial or smack talk, then play, with artillery aiming as a
 * sub-mode and MODE_OVER at the end. State shared by these methods includes the border
 * m_fixBorderX, which decides who owns each farm and mine, and one skirmish whose center pins both
 * sides' front units. Names with a fix prefix hold FGFixed fixed-point values, while terrain, map
 * and scroll values are plain pixels.
 */
class CVGameMode extends CVMode 
{
	/**
	 * Values of m_mode. MODE_UNINITTED makes the next tick run doStartNewGame instead of any
	 * gameplay, and keyPressed and doDrawSelf do nothing in it.
	 */
	public static final int MODE_UNINITTED              = -1;
	public static final int MODE_TUTORIAL               = 1;
	public static final int MODE_SMACKTALK              = 2;
	public static final int MODE_PLAY                   = 3;
	public static final int MODE_ARTILLERY              = 4;
	public static final int MODE_OVER                   = 5;
	public static final int MODE_INTRO                  = 6;
	
	/**
	 * Capacity of the per-tile terrain arrays below. randomizeMap writes one entry per generated
	 * terrain piece, so the map width in pieces has to stay within this count.
	 */
	public static final int MAX_TERRAIN_PIECES          = 60;
	/**
	 * Capacity of the forest range arrays; processMap calls FGEngine.fatal when the map holds more
	 * forest elements than this.
	 */
	public static final int MAX_FORESTS                 = 20;
	
	/**
	 * Milliseconds for the clouds to drift one screen width. tick turns it into pixels per second
	 * as screenWidth * 1000 / 50000, so a 320-pixel screen gives 6 after integer division.
	 */
	public static final int CLOUD_TRAVERSE_TIME         = 50000;
	
	/**
	 * Pixel spacing between stacked skirmishers, also the distance from the border at which
	 * addDemocracyArmy spawns its infantry.
	 */
	public static final int SKIRMISH_OFFSET             = 4;
	public static final int WALL_DISTANCE               = 45;
	
	/**
	 * Side indices used for m_armies and everywhere a side is passed; getOtherSide treats any
	 * value other than SIDE_PLAYER as the enemy.
	 */
	public static final int SIDE_PLAYER                 = 0;
	public static final int SIDE_ENEMY                  = 1;

	/**
	 * Fixed number of unit slots per army. Slots are reused, with isValid marking occupied ones,
	 * so a build fails once all of them are taken.
	 */
	public static final int MAX_UNITS_PER_SIDE          = 16;
	
	/**
	 * Milliseconds between resource payouts. Per-second rates are multiplied by 200 / 1000, so
	 * each payout gives a fifth of the per-second amount.
	 */
	public static final int RESOURCE_DISTRIBUTION_TIME  = 200;
	
	public static final int ANGLE_CHUNK                 = 5;
	
	/**
	 * Difficulty indices into m_techMax and into the engine's per-difficulty tables such as
	 * m_difficultyLevels and the wall HP arrays.
	 */
	public static final int DIFFICULTY_EASY             = 0;
	public static final int DIFFICULTY_MEDIUM           = 1;
	public static final int DIFFICULTY_HARD             = 2;
	
	public static final int NUM_DIFFICULTIES            = 3;
	
	/**
	 * How long a popup alert stays visible, and how long the intro screen waits before advancing
	 * by itself.
	 */
	public static final int TIME_POPUP_DURATION         = 1500;
	
	public static final int TIME_INTRO                  = 3000;
	
	/**
	 * Packed RGB colors; only COLOR_SKY and COLOR_INTRO_BOX are used in this class, for the
	 * small-screen sky and the empty small power bar.
	 */
	public static final int COLOR_WALLSFORTS            = 0x959595;
	public static final int COLOR_PLAYER_UNIT           = 0x0072bc;
	public static final int COLOR_ENEMY_UNIT            = 0xed1c24;
	public static final int COLOR_TERRAIN               = 0x754c24;
	public static final int COLOR_SKY                   = 0xd6edff;
	public static final int COLOR_INTRO_BOX             = 0x7f7f7f;

	
	/**
	 * Tech IDs come in blocks of ten: 0-9 military, 10-19 science, 20-29 engineering. hasTech
	 * finds the track from the block and compares the offset within it to the army's level in that
	 * track, so the order inside each block is the unlock order.
	 */
	public static final int TECH_BRONZE                 = 0;
	public static final int TECH_ROADS                  = 1;
	public static final int TECH_ARCHERY                = 2;
	public static final int TECH_IRON                   = 3;
	public static final int TECH_CIVIL                  = 4;
	public static final int TECH_TRADITION              = 5;
	public static final int TECH_MEDICINE               = 6;
	public static final int TECH_STEEL                  = 7;
	public static final int TECH_RADIO                  = 8;
	public static final int TECH_ADV_MUNITIONS          = 9;

	public static final int TECH_AGRICULTURE            = 10;
	public static final int TECH_MINING                 = 11;
	public static final int TECH_CURRENCY               = 12;
	public static final int TECH_FEUDALISM              = 13;
	public static final int TECH_GUILDS                 = 14;
	public static final int TECH_DEMOCRACY              = 15;
	public static final int TECH_RIFLING                = 16;
	public static final int TECH_INDUSTRIALISM          = 17;
	public static final int TECH_CHEMISTRY              = 18;
	public static final int TECH_MASSMEDIA              = 19;

	public static final int TECH_MASONRY                = 20;
	public static final int TECH_CONSTRUCTION           = 21;
	public static final int TECH_MATH                   = 22;
	public static final int TECH_MACHINERY              = 23;
	public static final int TECH_ENGINEERING            = 24;
	public static final int TECH_GUNPOWDER              = 25;
	public static final int TECH_STEAM                  = 26;
	public static final int TECH_RAILROAD               = 27;
	public static final int TECH_PLASTICS               = 28;
	public static final int TECH_SATELLITES             = 29;

	public static final int NUM_TECHS                   = 30;

	/**
	 * Indices of the three tech tracks; also used to pick a floater icon in addTechFloater and to
	 * count advances per track in QPTechAdvances.
	 */
	public static final int TECH_TYPE_MILITARY          = 0;
	public static final int TECH_TYPE_SCIENCE           = 1;
	public static final int TECH_TYPE_ENGINEERING       = 2;
	
	/**
	 * Per-difficulty tech caps, copied into m_techMax by the constructor.
	 */
	public static final int TECH_MAX_EASY               = 7;
	public static final int TECH_MAX_MEDIUM             = 8;
	public static final int TECH_MAX_HARD               = 9;
	
	/**
	 * Castles stand on a flat pad of this many pieces at each map end, and walls are placed one
	 * piece short of its inner edge.
	 */
	public static final int CASTLE_FLAT_LENGTH          = 5; // in terrain pieces
	
	/**
	 * Slope kinds for terrain tiles. The first five are the only ones the generator picks, indexed
	 * directly into its five weights, so their values have to stay 0 to 4.
	 */
	public static final int TERRAIN_DOWN45              = 0;
	public static final int TERRAIN_DOWN22              = 1;
	public static final int TERRAIN_FLAT                = 2;
	public static final int TERRAIN_UP22                = 3;
	public static final int TERRAIN_UP45                = 4;
	
	/**
	 * Tile repeated under every terrain column down to the screen bottom.
	 */
	public static final int TERRAIN_FILL                = 5;
	
	/**
	 * Corner pieces drawn right under a slope tile where a step up or down would leave a gap;
	 * m_cornerClipTypes holds one of these or -1.
	 */
	public static final int TERRAIN_CLIPL               = 6;
	public static final int TERRAIN_CLIPR               = 7;

	public static final int NUM_TERRAINS                = 8;

	/**
	 * HUD bar colors: dark backgrounds, fill colors and the red used to flash a failed purchase.
	 */
	public static final int HUDCOLOR_FOODBACK           = 0x0c360c;
	public static final int HUDCOLOR_OREBACK            = 0x4d1f00;
	public static final int HUDCOLOR_FOODFILL           = 0x29b427;
	public static final int HUDCOLOR_OREFILL            = 0xff6600;
	public static final int HUDCOLOR_FAILBLINK          = 0xfd0309;

	/**
	 * Length of a HUD bar or icon blink, length of one blink cycle, and how long keyPressed drops
	 * all input after MODE_OVER is entered.
	 */
	public static final int TIME_HUDBLINK               = 400;
	public static final int TIME_HUDBLINK_CYCLE         = 100;
	public static final int TIME_IGNORE_INPUT           = 300;
	
	/**
	 * Upper bound for m_angle during the angle sweep in tickArtillery.
	 */
	public static final int MAX_ANGLE                   = 60;
	
	/**
	 * Reasons passed to autoScroll; only SCROLL_REASON_WINLOSE is handled differently, the others
	 * behave alike.
	 */
	public static final int SCROLL_REASON_UNKNOWN       = -1;
	public static final int SCROLL_REASON_WINLOSE       = 0; // don't track artillery
	public static final int SCROLL_REASON_RESOURCER     = 1;
	public static final int SCROLL_REASON_FORTWALL      = 2;
	public static final int SCROLL_REASON_UNITMAKE      = 3;
	
	/**
	 * Row keys passed to m_levelTable.getTableValue together with a one-based level number.
	 */
	public static final int TABLE_PFARMS                = 1;
	public static final int TABLE_PMINES                = 2;
	public static final int TABLE_PFORTS                = 3;
	public static final int TABLE_EFARMS                = 4;
	public static final int TABLE_EMINES                = 5;
	public static final int TABLE_EFORTS                = 6;
	public static final int TABLE_FORESTS               = 7;
	public static final int TABLE_FWIDTH                = 8;
	public static final int TABLE_MWIDTH                = 9;
	public static final int TABLE_FOOD_PRODUCE_DIFF     = 10;
	public static final int TABLE_ORE_PRODUCE_DIFF      = 11;
	public static final int TABLE_ARTILLERY_MISS_DIFF   = 12;
	
	/**
	 * Size of the floater pool, and milliseconds for a floater to rise one screen height.
	 */
	public static final int MAX_FLOATERS                = 5;
	public static final int FLOATER_SCREEN_TRAVERSE     = 6000;
	
	public static final int TECH_STRUCTURE_THRESHOLD    = 4;
	
	/**
	 * QPTechAdvances rejects more than nine advances per call; with three tracks each capped at
	 * MAX_QPTECH_ADD (3), nine is the most its retry loop can place.
	 */
	public static final int MAX_QPTECH                  = 9;
	public static final int MAX_QPTECH_ADD              = 3; // most advances a single tech track can get in quick play
	public static final int MAX_QP_LEVEL_LINE           = 10;
	
	public static final int SPARKLE_ANIM_TIME           = 150;
	
	/**
	 * Power bar size drawn with rectangles on small screens, where the bar images are not loaded.
	 */
	public static final int SMALL_POWERBAR_WIDTH        = 71;
	public static final int SMALL_POWERBAR_HEIGHT       = 6;

	/**
	 * Size-dependent metrics set once in the constructor from the screen class. STEEP_HILL_HEIGHT
	 * is half a piece plus one, e.g. 13 for 24-pixel pieces.
	 */
	public int TERRAIN_PIECE_WIDTH;
	public int STEEP_HILL_HEIGHT;
	public int NUM_EXPLOSION_FRAMES;
	public int NUM_SMOKE_FRAMES;

	/**
	 * True for a campaign battle, false for quick play; it selects the difficulty source, the tech
	 * setup, smack talk and where the game-over screen leads.
	 */
	public boolean m_bIsCampaign;
	public int     m_mode; // MODE_PLAY, etc
	public int     m_subMode;
	/**
	 * Side that won, set by win and read when drawing and leaving the result screen.
	 */
	public int     m_winner;
	public int     m_era;
	public int     m_mapID;
	boolean        m_bPaused;
	
	/**
	 * m_map holds the battlefield elements and is rebuilt by randomizeMap for each game; the other
	 * three are background layers that scroll at a slower rate than the map.
	 */
	public FGLayout           m_map = new FGLayout();
	public FGLayout           m_background = new FGLayout();
	public FGLayout           m_backgroundSky = new FGLayout();
	public FGLayout           m_backgroundClouds = new FGLayout();
	public FGResLoader        m_loader = new FGResLoader();

	/**
	 * Vertical placement of the background layers; processMap sets it so the large background's
	 * bottom meets the lowest terrain bottom.
	 */
	int                       m_backgroundY;
	/**
	 * Left edge of the visible part of the map in pixels; setScroll keeps it between 0 and map
	 * width minus screen width.
	 */
	public int                m_scroll;
	/**
	 * While set, tick keeps centering the view on the player's shell; scroll keys, cancelling the
	 * aim and a win or loss clear it, and so does the shell landing.
	 */
	public boolean            m_bTrackArtillery;
	/**
	 * Pixels moved by one left or right scroll key, set to a quarter of the screen width in init.
	 */
	public int                m_scrollDistance;
	/**
	 * Terrain height at each tile's left and right edge, in pixels from the top; getTerrainY
	 * interpolates between them.
	 */
	public int[]              m_terrainLeftHeights = new int[MAX_TERRAIN_PIECES];
	public int[]              m_terrainRightHeights = new int[MAX_TERRAIN_PIECES];
	public int[]              m_terrainYValues = new int[MAX_TERRAIN_PIECES];      // relative to the terrain image's top-left corner
	public int[]              m_terrainTypes = new int[MAX_TERRAIN_PIECES];        // TERRAIN_FLAT, etc
	public int[]              m_cornerClipTypes = new int[MAX_TERRAIN_PIECES];     // TERRAIN_CLIPL, etc : for steep hills, we cut off certain corners. 
	/**
	 * Number of terrain tiles actually generated; only entries below this are drawn or read.
	 */
	public int                m_numTerrainTiles;
	/**
	 * Armies indexed by SIDE_PLAYER and SIDE_ENEMY.
	 */
	CVArmy[]                  m_armies = new CVArmy[2];
	
	/**
	 * Fixed-point x ranges of each forest, filled by processMap and tested by isInForest.
	 */
	public int                m_numForests;
	public int[]              m_fixForestStarts = new int[MAX_FORESTS];
	public int[]              m_fixForestEnds = new int[MAX_FORESTS];

	/**
	 * The one shared skirmish: its unit type, its fixed-point extent X1..X2 around the center, and
	 * whether it exists. clearSkirmish resets the numbers to -1 and the flag to false.
	 */
	public int                m_skirmishUnitType;
	public int                m_fixSkirmishX1;
	public int                m_fixSkirmishX2;
	public boolean            m_bSkirmishExists;
	public int                m_fixSkirmishCenter;
	
	/**
	 * Fixed-point x of the territory border. Farms and mines whose center is at or left of it
	 * belong to the player, the rest to the enemy.
	 */
	int                       m_fixBorderX;
	boolean                   m_bBorderMoved; // set when a skirmish pushed the border during this tick
	
	/**
	 * Intervals for Engineering repairs and resource payouts, started in postEraLoad and restarted
	 * each time they run out.
	 */
	FGTimer                   m_engineeringTimer = new FGTimer();
	FGTimer                   m_resourceGainTimer = new FGTimer();

	/**
	 * Unit type the enemy AI saves food for; rerolled to 0, 1 or 2 after each build attempt.
	 */
	int               m_aiDesiredUnitType;
	
	/**
	 * Artillery aim state: power range, current power and angle, and the last fired power and
	 * angle drawn as markers, which are -1 until the first player shot of a game.
	 */
	int               m_maxPower, m_power, m_angle;
	int               m_lastPower, m_lastAngle;
	/**
	 * Scratch vector overwritten on each drawArtilleryIndicator call.
	 */
	FGVector          w_workingVector = new FGVector();
	FGTimer           m_artilleryUITimer = new FGTimer();
	/**
	 * True during the first aiming phase, where the sweep sets the angle, false during the power
	 * phase.
	 */
	boolean           m_bSelectingAngle;
	/**
	 * Gates on enemy building and enemy firing, set true by doStartNewGame.
	 */
	boolean           m_bEnemyCanBuild;
	boolean           m_bEnemyCanFire;
	/**
	 * Popup alert state: whether a message shows, its text, and when it expires.
	 */
	boolean           m_bShowingPopup;
	FGString          m_popupStr = new FGString();
	FGTimer           m_popupTimer = new FGTimer();
	
	FGImage           m_flag;
	
	FGLayout          m_hud = new FGLayout();
	FGImage           m_powerBarEmpty;
	FGImage           m_powerBarFull;
	FGImage           m_lastPowerImg;
	
	FGImage[]         m_terrainTileImages = new FGImage[NUM_TERRAINS];

	FGImage           m_angleImg;
	FGImage           m_angleCapImg;
	FGImage           m_angleSelectImg;
	FGImage           m_lastAngleImg;
	FGImage           m_tutorialArrowUpImg;
	FGImage           m_tutorialArrowDownImg;
	FGImage           m_tutorialParchmentFill;
	FGImage           m_tutorialParchmentTop;
	FGImage           m_tutorialParchmentBottom;
    FGImage           m_milStructure;
    FGImage           m_sciStructure;
    FGImage           m_engStructure;
	FGImage           m_skullImg;
	FGImage           m_infIconOff;
	FGImage           m_infIconOn;
	FGImage           m_ranIconOff;
	FGImage           m_ranIconOn;
	FGImage           m_mobIconOff;
	FGImage           m_mobIconOn;
	FGImage           m_artIconOff;
	FGImage           m_artIconOn;
	FGImage           m_infIconGlow;
	FGImage           m_ranIconGlow;
	FGImage           m_mobIconGlow;
	FGImage           m_artIconGlow;
    FGImage           m_strongWall;
    FGImage           m_strongFort;
	FGImage           m_dottedLine;

	FGImage           m_sky;

	/**
	 * Radius from the artillery origin to the aiming ball and x offset of the cap image, both
	 * measured from arc.lyt in registerNeededResources.
	 */
	int               m_angleSelectLength;
	int               m_angleCapOffsetX;
	FGLayout          m_redFrameLayout = new FGLayout();
	FGLayout          m_blueFrameLayout = new FGLayout();
	FGTimer           m_uiBlinkTimer = new FGTimer();
	/**
	 * Failed-purchase blink: which bar flashes and how far, as a percent of that bar.
	 */
	boolean           m_bBlinkingFoodBar;
	int               m_blinkPct;
	/**
	 * Unit type whose icon glows after a build, or -1 for the artillery icon.
	 */
	int               m_blinkIcon;
	FGTimer           m_iconBlinkTimer = new FGTimer();
	
	FGString[]        m_terrainTileFileNames = new FGString[NUM_TERRAINS];
	
	FGAnimation       m_explosion = new FGAnimation();

	boolean           m_bRedrawFull; // in artillery mode: should we redraw the entire screen or just the artillery UI?
	/**
	 * Toggles each time the artillery UI timer runs out: the first tick only flags a full redraw,
	 * the next restarts the sweep.
	 */
	boolean           m_bArtilleryStutter;
	
	/**
	 * Tutorial tweak file holding NUM_STEPS and per-step TEXT_, POINT_ and PIC_ entries; reloaded
	 * by languageChanged.
	 */
	FGTweaks          m_tutorial = new FGTweaks();
	String            m_tutorialText;
	int               m_numTutorialSteps;
	/**
	 * Arrow target in screen pixels, -1 when the current step has no arrow.
	 */
	int               m_tutorialPointAtX;
	int               m_tutorialPointAtY;
	/**
	 * Tutorial box top and height, computed by setTutorialStep and read by drawTutorial.
	 */
	int               m_tutorialBoxY;
	int               m_tutorialBoxH;
	boolean           m_bPointingUp;
	FGImage           m_tutorialImage;
	int               m_tutorialStep;
	
	/**
	 * Fixed pool of rising tech icons; a slot is free when its exists flag is false.
	 */
	boolean[]         m_bFloaterExists = new boolean[MAX_FLOATERS];
	FGVector[]        m_floaterPos = new FGVector[MAX_FLOATERS];
	FGImage[]         m_floaterImage = new FGImage[MAX_FLOATERS];

	/**
	 * Enemy production percentages and artillery miss spread in pixels after difficulty scaling in
	 * startNewGame.
	 */
	int               m_diffProduceFood;
	int               m_diffProduceOre;
	int               m_diffMiss;
	int               m_difficulty;
	
	int[]             m_techMax = new int[NUM_DIFFICULTIES];

	/**
	 * True from entering MODE_PLAY until the game ends or an external tutorial is left.
	 */
	boolean           m_bGameInProgress;
	/**
	 * Set when the tutorial was opened outside a game; finishing or leaving such a tutorial goes
	 * to the help menu instead of into play.
	 */
	boolean           m_bExternalTutorial;
	boolean           m_bTutorialReturnToHelpMenu;
	/**
	 * Started on entering MODE_OVER; keyPressed ignores keys until it runs out.
	 */
	FGTimer           m_ignoreInputTimer = new FGTimer();

	/**
	 * Sparkle frames, loaded only on large screens.
	 */
	FGAnimation       m_sparkleAnim = new FGAnimation();
    FGString          m_introMsg = new FGString();
    FGTimer           m_introTimer = new FGTimer();
	
	/**
	 * Fixed-point horizontal drift of the cloud layer, wrapped into one layer width by tick and
	 * reset to 0 when a game's art is fetched.
	 */
	int m_fixCloudOffset;
	
	/**
	 * Creates both armies and the floater vectors, names the terrain tile files, and sets sizes
	 * for the screen class; images and the map come later.
	 */
	public CVGameMode()
	{
		int i;
		
		for (i = 0; i < 2; i++)
			m_armies[i] = new CVArmy();
		
		for (i = 0; i < MAX_FLOATERS; i++)
			m_floaterPos[i] = new FGVector();
		
		m_terrainTileFileNames[TERRAIN_DOWN45] = new FGString("terrain_down45.png");
		m_terrainTileFileNames[TERRAIN_DOWN22] = new FGString("terrain_down22.png");
		m_terrainTileFileNames[TERRAIN_FLAT  ] = new FGString("terrain_flat.png");
		m_terrainTileFileNames[TERRAIN_UP22  ] = new FGString("terrain_up22.png");
		m_terrainTileFileNames[TERRAIN_UP45  ] = new FGString("terrain_up45.png");
		m_terrainTileFileNames[TERRAIN_FILL  ] = new FGString("terrain_fill1.png");
		m_terrainTileFileNames[TERRAIN_CLIPL ] = new FGString("terrain_clipl.png");
		m_terrainTileFileNames[TERRAIN_CLIPR ] = new FGString("terrain_clipr.png");

		m_bGameInProgress = false;
		
		m_bExternalTutorial = false;
		
		m_techMax[DIFFICULTY_EASY  ] = TECH_MAX_EASY;
		m_techMax[DIFFICULTY_MEDIUM] = TECH_MAX_MEDIUM;
		m_techMax[DIFFICULTY_HARD  ] = TECH_MAX_HARD;

        // Larger screens get wider terrain pieces and more explosion and smoke frames; a medium
        // screen gives 18-pixel pieces and a steep hill height of 18 / 2 + 1 = 10.
        if (CVEngine.isLarge())
        {
    		TERRAIN_PIECE_WIDTH = 24;
    		NUM_EXPLOSION_FRAMES = 4;
		    NUM_SMOKE_FRAMES = 5;
        }
        else if (CVEngine.isMedium())
        {
    		TERRAIN_PIECE_WIDTH = 18;
    		NUM_EXPLOSION_FRAMES = 4;
		    NUM_SMOKE_FRAMES = 5;
        }
        else if (CVEngine.isSmall())
        {
    		TERRAIN_PIECE_WIDTH = 12;
	    	NUM_EXPLOSION_FRAMES = 2;
		    NUM_SMOKE_FRAMES = 2;
        }
		STEEP_HILL_HEIGHT = TERRAIN_PIECE_WIDTH / 2 + 1;
	}
	
	/**
	 * Calls super.init before reading the screen width from m_engine, then gives each army this
	 * mode and its side index.
	 */
	public void init()
	{
		int i;
		
		super.init();
		
		// A quarter of the screen, e.g. 60 pixels on a 240-pixel screen.
		m_scrollDistance = m_engine.getScreenWidth() / 4;
		for (i = 0; i < 2; i++)
			m_armies[i].init(this, i);
		
		m_bPaused = false;
	}
	
	/**
	 * Advances one frame. Uninitialized starts loading, intro waits for its timer, and tutorial
	 * and smack talk freeze everything. In play the order is: popup expiry, resource payout,
	 * Engineering repairs, AI, forward-most positions, unit ticks, skirmish, ownership alerts,
	 * shells, and finally Mass Media border drift unless combat moved the border this tick.
	 */
	public void tick()
	{
		int dt;

		if (m_mode == MODE_UNINITTED)
		{
			doStartNewGame();
			return;
		}

        if (m_mode == MODE_INTRO)
        {
            if (m_introTimer.isOver())
                advanceFromIntro();
            return;
        }
		
        if ((m_mode == MODE_TUTORIAL) || (m_mode == MODE_SMACKTALK))
            return;
        
        if (!CVEngine.isSmall() && !m_bPaused)
        {
            // Clouds drift only when not paused and not on small screens, where no cloud layer is
            // loaded.
            dt = FGFixed.toFixed(m_engine.getTickTime());
            int fixCloudSpeed = FGFixed.toFixed((m_engine.getScreenWidth() * 1000 / CLOUD_TRAVERSE_TIME));
            m_fixCloudOffset = FGGeometry.applyPPSVel(m_fixCloudOffset, fixCloudSpeed, dt);
            int cloudWidth = FGFixed.toFixed(m_backgroundClouds.getWidth());
            // Wrap by one layer width; drawBackground also draws a copy one width to the left, so
            // the wrap never leaves a gap.
            if (m_fixCloudOffset > cloudWidth)
                m_fixCloudOffset -= cloudWidth;
        }

        // Armies tick in MODE_OVER and artillery aiming as well, before those modes return.
        m_armies[SIDE_PLAYER].tick();
        m_armies[SIDE_ENEMY].tick();
		
        if (m_mode == MODE_OVER)
        	return;
        
		// While aiming, units, resources and the AI stand still; only the aiming sweep moves.
		if (m_mode == MODE_ARTILLERY)
		{
            tickArtillery();
			return;
		}

        tickFloaters();

        // Cleared every tick; tickSkirmish sets it when an infantry skirmish drags the border, and
        // then the Mass Media drift at the end of this tick is skipped.
        m_bBorderMoved = false;

		if (m_bShowingPopup && m_popupTimer.isOver())
			m_bShowingPopup = false;

        // Guilds overrides Agriculture for food, and Machinery overrides Mining for ore, instead
        // of stacking; only one tech's percentage is applied to the base.
        if (m_resourceGainTimer.isOver())
        {
        	int plrFoodBase = m_engine.m_foodBase;
        	if (hasTech(SIDE_PLAYER, TECH_GUILDS))
        		plrFoodBase = percentifyTech(plrFoodBase, SIDE_PLAYER, TECH_GUILDS);
        	else if (hasTech(SIDE_PLAYER, TECH_AGRICULTURE))
        		plrFoodBase = percentifyTech(plrFoodBase, SIDE_PLAYER, TECH_AGRICULTURE);
        	int enmFoodBase = m_engine.m_foodBase;
        	if (hasTech(SIDE_ENEMY, TECH_GUILDS))
        		enmFoodBase = percentifyTech(enmFoodBase, SIDE_ENEMY, TECH_GUILDS);
        	else if (hasTech(SIDE_ENEMY, TECH_AGRICULTURE))
        		enmFoodBase = percentifyTech(enmFoodBase, SIDE_ENEMY, TECH_AGRICULTURE);
        	
        	int plrOreBase = m_engine.m_oreBase;
        	if (hasTech(SIDE_PLAYER, TECH_MACHINERY))
        		plrOreBase = percentifyTech(plrOreBase, SIDE_PLAYER, TECH_MACHINERY);
        	else if (hasTech(SIDE_PLAYER, TECH_MINING))
        		plrOreBase = percentifyTech(plrOreBase, SIDE_PLAYER, TECH_MINING);
        	int enmOreBase = m_engine.m_oreBase;
        	if (hasTech(SIDE_ENEMY, TECH_MACHINERY))
        		enmOreBase = percentifyTech(enmOreBase, SIDE_ENEMY, TECH_MACHINERY);
        	else if (hasTech(SIDE_ENEMY, TECH_MINING))
        		enmOreBase = percentifyTech(enmOreBase, SIDE_ENEMY, TECH_MINING);
        	
        	// Per-second rate is the base plus a fixed amount per owned farm or mine. e.g. base 10
        	// and 5 per farm with 3 farms gives 25 per second and a patch of 25 * 200 / 1000 = 5.
        	int playerFood  = plrFoodBase + m_engine.m_foodPerFarm * m_armies[SIDE_PLAYER].m_farmsControlled;
        	int enemyFood   = enmFoodBase + m_engine.m_foodPerFarm * m_armies[SIDE_ENEMY].m_farmsControlled;     
        	int playerOre   = plrOreBase  + m_engine.m_orePerMine  * m_armies[SIDE_PLAYER].m_minesControlled;     
        	int enemyOre    = enmOreBase  + m_engine.m_orePerMine  * m_armies[SIDE_ENEMY].m_minesControlled;     
            int playerFoodPatch = playerFood * RESOURCE_DISTRIBUTION_TIME / 1000;
            int enemyFoodPatch  = enemyFood * RESOURCE_DISTRIBUTION_TIME  / 1000;
            int playerOrePatch  = playerOre * RESOURCE_DISTRIBUTION_TIME  / 1000;
            int enemyOrePatch   = enemyOre * RESOURCE_DISTRIBUTION_TIME  / 1000;
            // Only the enemy's income is scaled by the difficulty percentage.
            enemyFoodPatch = getEnemyProduction(enemyFoodPatch, true);
            enemyOrePatch  = getEnemyProduction(enemyOrePatch, false);
            m_armies[SIDE_PLAYER].m_food += playerFoodPatch;
            m_armies[SIDE_PLAYER].m_ore  += playerOrePatch;
            m_armies[SIDE_ENEMY].m_food  += enemyFoodPatch;
            m_armies[SIDE_ENEMY].m_ore   += enemyOrePatch;
            m_armies[SIDE_PLAYER].capResources();
            m_armies[SIDE_ENEMY].capResources();
            // Restarted only after paying, so payouts come every RESOURCE_DISTRIBUTION_TIME of
            // unpaused timer time.
            m_resourceGainTimer.start(RESOURCE_DISTRIBUTION_TIME);
        }
        
        // For each side with Engineering, every existing wall and fort gains 1 HP up to its start
        // HP; the engineering floater shows only when HP actually rose.
        if (m_engineeringTimer.isOver())
        {
        	for (int i = 0 ; i < 2; i++)
        	if (hasTech(i, TECH_ENGINEERING))
        	{
        		int wallHP = getStartHP(CVUnit.TYPE_WALL, i);
        		int fortHP = getStartHP(CVUnit.TYPE_FORT, i);
        		
        		for (int unitIdx = 0 ; unitIdx < MAX_UNITS_PER_SIDE ; unitIdx++)
        		{
        			CVUnit u = m_armies[i].m_units[unitIdx];
        			if (!u.mechanicallyExists())
        				continue;
        			if (!u.isFortOrWall())
        				continue;
        			// Increment then clamp: a unit already at full HP is put back to its maximum
        			// and gets no floater.
        			u.m_hp++;
        			boolean bHealed = true;
        			int maxHP = wallHP;
        			if (u.m_type == CVUnit.TYPE_FORT)
        				maxHP = fortHP;
        			if (u.m_hp > maxHP)
        			{
        				u.m_hp = maxHP;
        				bHealed = false;
        			}
        			if (bHealed)
        				u.addFloater(TECH_TYPE_ENGINEERING);
        		}
        	}
        	// Repair interval comes from the Engineering tech value.
        	m_engineeringTimer.start(m_engine.m_techValues[TECH_ENGINEERING]);
        }

        ai(); // if need be, build a unit/shoot at the player
		
		// give units the x-coordinate of the forwardmost unit on both sides.
		m_armies[SIDE_PLAYER].m_fixForwardMost = -1;
		m_armies[SIDE_ENEMY ].m_fixForwardMost = -1;
		// Refreshed before the unit loops; stays -1 for a side with no mechanically existing unit.
		CVUnit forwardMost = getForwardMostUnit(-1, SIDE_PLAYER);
		if (forwardMost != null)
			m_armies[SIDE_PLAYER].m_fixForwardMost = forwardMost.m_fixX;
		forwardMost = getForwardMostUnit(-1, SIDE_ENEMY);
		if (forwardMost != null)
			m_armies[SIDE_ENEMY].m_fixForwardMost = forwardMost.m_fixX;

		// All player units tick before any enemy unit.
		for (int i = 0; i < MAX_UNITS_PER_SIDE; i++)
			if (m_armies[SIDE_PLAYER].m_units[i].isValid())
				m_armies[SIDE_PLAYER].m_units[i].tick();
		for (int i = 0; i < MAX_UNITS_PER_SIDE; i++)
			if (m_armies[SIDE_ENEMY].m_units[i].isValid())
				m_armies[SIDE_ENEMY].m_units[i].tick();

		// tickSkirmish can call win and set MODE_OVER, so the mode is checked again before
		// ownership and shells are updated.
		tickSkirmish();

        if (m_mode == MODE_OVER)
        	return;

        // Ownership is split by one border, so a drop in the player's count means the enemy
        // gained: that triggers the enemy's Steam or Democracy bonus, and a rise triggers the
        // player's. Each popup overwrites the previous text, so only the last alert of a tick
        // shows.
        int oldMinesPlayer = m_armies[SIDE_PLAYER].m_minesControlled;
        int oldFarmsPlayer = m_armies[SIDE_PLAYER].m_farmsControlled;
        updateFarmsAndMines();
        if (oldMinesPlayer > m_armies[SIDE_PLAYER].m_minesControlled)
        {
        	popup(m_engine.m_strings.getString("STR_ALERT_LOSE_MINE"));
        	if (hasTech(SIDE_ENEMY, TECH_STEAM))
        		addSteamOre(SIDE_ENEMY);
        }
        if (oldMinesPlayer < m_armies[SIDE_PLAYER].m_minesControlled)
        {
        	popup(m_engine.m_strings.getString("STR_ALERT_GET_MINE"));
        	if (hasTech(SIDE_PLAYER, TECH_STEAM))
        		addSteamOre(SIDE_PLAYER);
        }
        if (oldFarmsPlayer > m_armies[SIDE_PLAYER].m_farmsControlled)
        {
        	popup(m_engine.m_strings.getString("STR_ALERT_LOSE_FARM"));
        	if (hasTech(SIDE_ENEMY, TECH_DEMOCRACY))
        		addDemocracyArmy(SIDE_ENEMY);
        }
        if (oldFarmsPlayer < m_armies[SIDE_PLAYER].m_farmsControlled)
        {
        	popup(m_engine.m_strings.getString("STR_ALERT_GET_FARM"));
        	if (hasTech(SIDE_PLAYER, TECH_DEMOCRACY))
        		addDemocracyArmy(SIDE_PLAYER);
        }
        
        // Taken before the shell ticks, so tracking can tell a shell that was flying: if it is
        // still active the view follows it, and once it stops tracking ends.
        boolean bPlayerWasFiring = false;
        if (m_armies[SIDE_PLAYER].m_artillery.m_bActive)
        	bPlayerWasFiring = true;
        m_armies[SIDE_PLAYER].m_artillery.tick();
        m_armies[SIDE_ENEMY].m_artillery.tick();
        if (bPlayerWasFiring && m_bTrackArtillery)
        {
        	if (m_armies[SIDE_PLAYER].m_artillery.m_bActive)
        		centerScroll(FGFixed.toInt(m_armies[SIDE_PLAYER].m_artillery.m_pos.m_fixX));
        	else
        		m_bTrackArtillery = false;
        }
        
        // A border moved by combat this tick takes precedence over the Mass Media drift.
        if (m_bBorderMoved)
        	return;

		// Mass Media pushes the border toward the enemy for the player and toward the player for
		// the enemy; when both sides have it the rates cancel to zero and the border stays.
		int moveRate = m_engine.m_techValues[TECH_MASSMEDIA];
    	int fixBorderRate = 0;
        if (hasTech(SIDE_PLAYER, TECH_MASSMEDIA))
        	fixBorderRate = FGFixed.toFixed(moveRate);
        if (hasTech(SIDE_ENEMY, TECH_MASSMEDIA))
        	fixBorderRate -= FGFixed.toFixed(moveRate);
        if (fixBorderRate != 0)
        {
            dt = FGFixed.toFixed(m_engine.getTickTime());
        	m_fixBorderX = FGGeometry.applyPPSVel(m_fixBorderX, fixBorderRate, dt);
        	boundsCheckBorder();
        }
	}
	
	/**
	 * Spawns one infantry unit for side SKIRMISH_OFFSET pixels behind the border on its own side,
	 * plus a science floater. With no free unit slot only the floater appears.
	 */
	public void addDemocracyArmy(int side)
	{
		int x = FGFixed.toInt(m_fixBorderX);
		if (side == SIDE_PLAYER)
			x -= SKIRMISH_OFFSET;
		else
			x += SKIRMISH_OFFSET;
		addUnit(CVUnit.TYPE_INFANTRY, side, x);
		addTechFloater(x, TECH_TYPE_SCIENCE);
	}

	/**
	 * Steam tops ore up to exactly one artillery shot. When the side already has more than the
	 * cost nothing happens and no floater is shown.
	 */
	public void addSteamOre(int side)
	{
		if (m_armies[side].m_ore > m_engine.m_artilleryCost)
			return;
		m_armies[side].m_ore = m_engine.m_artilleryCost;
		
		int x = FGFixed.toInt(m_fixBorderX);
		addTechFloater(x, TECH_TYPE_ENGINEERING);
	}

	/**
	 * A win or loss always recenters on x and stops shell tracking. Any other reason is ignored
	 * while a shell is tracked or while x is strictly inside the visible area, and otherwise
	 * recenters on x.
	 */
	public void autoScroll(int x, int reason)
	{
		if (reason == SCROLL_REASON_WINLOSE)
		{
			m_bTrackArtillery = false;
			centerScroll(x);
			return;
		}
		
		if (m_bTrackArtillery)
			return;
		
		if ((x > m_scroll) && (x < m_scroll + m_engine.getScreenWidth()))
			return;
		
		centerScroll(x);
	}

	/**
	 * Clamps the border between the two castle centers, comparing in whole pixels and snapping to
	 * the castle x when it is outside.
	 */
	public void boundsCheckBorder()
	{
		int borderX = FGFixed.toInt(m_fixBorderX);
		if (borderX < m_armies[SIDE_PLAYER].m_unitsStart)
		{
			m_fixBorderX = FGFixed.toFixed(m_armies[SIDE_PLAYER].m_unitsStart);
			return;
		}
		if (borderX > m_armies[SIDE_ENEMY].m_unitsStart)
			m_fixBorderX = FGFixed.toFixed(m_armies[SIDE_ENEMY].m_unitsStart);
	}
	
	/**
	 * Recounts ownership from scratch: an element is the player's when the border is at or right
	 * of its center. Each farm and mine also gets its owner's image, so the art follows ownership;
	 * e.g. a farm at x 100 with width 20 turns to the player once the border reaches 110.
	 */
	public void updateFarmsAndMines()
	{
		m_armies[SIDE_PLAYER].m_minesControlled = 0;
		m_armies[SIDE_ENEMY ].m_minesControlled = 0;
		m_armies[SIDE_PLAYER].m_farmsControlled = 0;
		m_armies[SIDE_ENEMY ].m_farmsControlled = 0;
		
		int borderX = FGFixed.toInt(m_fixBorderX);
		
		for (int i = 0; i < m_map.m_numElements; i++)
		{
			int side = SIDE_ENEMY;
			if (borderX >= m_map.m_xValues[i] + m_map.m_widths[i] / 2)
				side = SIDE_PLAYER;
			
			if (FGString.nativeEquals(m_map.getElementIDString(i), "farm"))
			{
				m_armies[side].m_farmsControlled++;
				m_map.m_images[i] = m_armies[side].m_farmImg;
			}
			if (FGString.nativeEquals(m_map.getElementIDString(i), "mine"))
			{
				m_armies[side].m_minesControlled++;
				m_map.m_images[i] = m_armies[side].m_mineImg;
			}
		}
	}
	
	/**
	 * Takes a fixed amount of food and ore from the side whose castle was hit, scaled by
	 * Construction when that side has it, clamps with capResources and starts the hit animation.
	 */
	public void castleHit(int side)
	{
		int foodDestroy = percentifyTech(m_engine.m_artilleryFoodDestroy, side, TECH_CONSTRUCTION);
		int oreDestroy  = percentifyTech(m_engine.m_artilleryOreDestroy,  side, TECH_CONSTRUCTION);
		m_armies[side].m_food -= foodDestroy;
		m_armies[side].m_ore  -= oreDestroy;
		m_armies[side].capResources();
		m_armies[side].startCastleHitAnim();
	}
	
	/**
	 * Enemy decisions each play tick. Building: once food covers the desired type's cost and
	 * building is allowed, it tries a build, pays only on success, and rerolls the type either
	 * way. Firing: whenever it can fire, it picks a target in priority order, skews the distance
	 * by the miss spread and shoots.
	 */
	public void ai()
	{	
		if (m_armies[SIDE_ENEMY].m_food >= getUnitCost(SIDE_ENEMY, m_aiDesiredUnitType))
		{
			if (m_bEnemyCanBuild)
			{
				// as for the player, food is paid only for a unit that was built
				if (buildUnit(m_aiDesiredUnitType, SIDE_ENEMY))
					m_armies[SIDE_ENEMY].m_food -= getUnitCost(SIDE_ENEMY, m_aiDesiredUnitType);
				// The new type is rolled even when the build failed, e.g. with every slot in use.
				m_aiDesiredUnitType = m_engine.rand() % 3;
			}
		}

		if (canFireArtillery(SIDE_ENEMY))
		{
			int x1 = FGFixed.toInt(m_armies[SIDE_ENEMY].m_artilleryStart.m_fixX);
			int x2 = -1;
			
			// First choice is a valid player unit standing exactly at the x of the enemy's forward
			// wall; x2 stays -1 when there is none.
			CVUnit forwardWall = getForwardWall(SIDE_ENEMY);
			if (forwardWall != null)
				for (int unitIdx = 0 ; unitIdx < MAX_UNITS_PER_SIDE ; unitIdx++)
				{
					CVUnit unit = m_armies[SIDE_PLAYER].m_units[unitIdx];
					if (!unit.isValid())
						continue;
					if (unit.m_fixX == forwardWall.m_fixX)
						x2 = FGFixed.toInt(unit.m_fixX);
				}
			
			// Second choice is the skirmish center, but only while both sides have the same number
			// of units in it.
			if (m_bSkirmishExists && (x2 == -1) && (m_armies[SIDE_PLAYER].m_numUnitsInSkirmish == m_armies[SIDE_ENEMY].m_numUnitsInSkirmish))
				x2 = FGFixed.toInt(m_fixSkirmishCenter);

			// Otherwise a roll of 0, 1 or 2 picks the player castle, the player's forward wall, or
			// a random map x; a missing wall also falls back to the random x.
			if (x2 == -1)
			{
				int aim = m_engine.rand() % 3;
				if (aim == 0)
					x2 = m_armies[SIDE_PLAYER].m_unitsStart;
				else if (aim == 1)
				{
					CVUnit wall = getForwardWall(SIDE_PLAYER);
					if (wall != null)
						x2 = FGFixed.toInt(wall.m_fixX); 
				}
				if (x2 == -1)
					x2 = m_engine.rand() % m_map.getWidth();
			}
			
			// dx is the distance from the enemy gun back to the target. With spread d, a roll in
			// -d..d-1 (for a non-negative rand) is added only when dx exceeds 2d, and the result
			// is kept at 0 or more; e.g. dx 200 with d 30 gives 170 to 229.
			int dx = x1 - x2;
			int enemyDeviance = getEnemyDeviance();
			if (enemyDeviance > 0)
			{
				if (dx > 2 * enemyDeviance)
				{
					int x3 = m_engine.rand() % (2 * enemyDeviance) - enemyDeviance;
					dx += x3;
					if (dx < 0)
						dx = 0;
				}
			}
			
			// canFireArtillery already checked the ore, which is charged after the shot starts.
			m_armies[SIDE_ENEMY].m_artillery.fire(dx);
			m_armies[SIDE_ENEMY].m_ore -= m_engine.m_artilleryCost;
			playArtilleryFire(SIDE_ENEMY);
		}
	}

	public int getOtherSide(int side)
	{
		if (side == SIDE_PLAYER)
			return SIDE_ENEMY;
		return SIDE_PLAYER;
	}
	
	/**
	 * Returns the existing unit of side furthest toward the enemy, limited to one type unless type
	 * is -1, or null. On equal x the earlier slot wins because passed is strict.
	 */
	public CVUnit getForwardMostUnit(int type, int side)
	{
		CVUnit forwardMost = null;
		
		for (int unitIdx = 0 ; unitIdx < MAX_UNITS_PER_SIDE ; unitIdx++)
		{
			CVUnit unit = m_armies[side].m_units[unitIdx];
			if (!unit.mechanicallyExists())
				continue;
			if ((type != -1) && (unit.m_type != type))
				continue;

			if (forwardMost == null)
				forwardMost = unit;
			else if (passed(unit.m_fixX, forwardMost.m_fixX, side))
				forwardMost = unit;
		}
		
		return forwardMost;
	}

	/**
	 * Same search as getForwardMostUnit but skipping forts and walls; used by the key that centers
	 * on the player's front unit.
	 */
	public CVUnit getForwardMostNonWallUnit(int side)
	{
		CVUnit forwardMost = null;
		
		for (int unitIdx = 0 ; unitIdx < MAX_UNITS_PER_SIDE ; unitIdx++)
		{
			CVUnit unit = m_armies[side].m_units[unitIdx];
			if (!unit.mechanicallyExists())
				continue;
			if (unit.isFortOrWall())
				continue;

			if (forwardMost == null)
				forwardMost = unit;
			else if (passed(unit.m_fixX, forwardMost.m_fixX, side))
				forwardMost = unit;
		}
		
		return forwardMost;
	}

	/**
	 * The player advances toward larger x and the enemy toward smaller x; equal values never
	 * count. e.g. passed(50, 40, SIDE_PLAYER) is true and passed(50, 40, SIDE_ENEMY) is false.
	 */
	public boolean passed(int val1, int val2, int side)
	{ // does val1 "go beyond" val2 on side grounds?
		if (side == SIDE_PLAYER)
		{
			if (val1 > val2)
				return true;
			return false;
		}
		
		if (val1 < val2)
			return true;
		return false;
	}
	
	/**
	 * Any exception from drawing is caught and its text drawn at the top-left in place of the rest
	 * of the frame.
	 */
	public void drawSelf(FGGraphics g)
	{
		try
			{ doDrawSelf(g); }
		catch (Exception e)
		{
			m_engine.m_mainFont.drawText(g, e.toString(), 0, 0, m_engine.getScreenWidth());
		}
	}
	
	/**
	 * Draws back to front: background, terrain columns, map elements, castles, border flag, units
	 * in two passes, burn effects, shells, then mode overlays. In artillery mode only the aiming
	 * UI is redrawn over the last frame unless m_bRedrawFull requests one full redraw, which is
	 * then cleared.
	 */
	public void doDrawSelf(FGGraphics g)
	{
		FGFont font;

		if (m_mode == MODE_UNINITTED)
			return;

	    if (m_mode == MODE_ARTILLERY)
	    {
	    	if (m_bRedrawFull == false)
	    	{
	    		drawArtilleryUI(g);
	    		return;
	    	}
	    	m_bRedrawFull = false;
	    }
		
		int screenWidth = m_engine.getScreenWidth();
		int screenHeight = m_engine.getScreenHeight();
		
        drawBackground(g);
        
        // Only tiles overlapping the view are drawn; e.g. scroll 100 with 24-pixel tiles on a
        // 240-pixel screen covers tiles 4 to 14, clamped to the generated tile count.
        int low  = m_scroll / TERRAIN_PIECE_WIDTH;
        int high = (m_scroll + screenWidth) / TERRAIN_PIECE_WIDTH;
        if (low < 0)
        	low = 0;
        if (high >= m_numTerrainTiles)
        	high = m_numTerrainTiles - 1;
        
        FGImage fill = getTerrainTileImage(TERRAIN_FILL);
        for (int i = low; i <= high; i++)
        {
        	// Each column stacks the slope tile, an optional corner clip right under it, then fill
        	// tiles down to the screen bottom.
        	int dx = i * TERRAIN_PIECE_WIDTH - m_scroll;
        	int dy = m_terrainYValues[i];
        	FGImage image = getTerrainTileImage(m_terrainTypes[i]);
        	image.drawSelf(g, dx, dy);
        	dy += image.getHeight();
        	
        	if (m_cornerClipTypes[i] != -1)
        	{
        		image = getTerrainTileImage(m_cornerClipTypes[i]);
        		image.drawSelf(g, dx, dy);
        		dy += image.getHeight();
        	}
        	
        	fill.drawTiled(g, dx, dy, TERRAIN_PIECE_WIDTH, screenHeight - dy);
        }

		m_map.drawSelf(g, -m_scroll, 0);

		m_armies[SIDE_PLAYER].drawCastle(g);
		m_armies[SIDE_ENEMY ].drawCastle(g);
		
		int borderX = FGFixed.toInt(m_fixBorderX);
		int y = getTerrainY(borderX);
		// The flag is centered on the border with its bottom at the terrain height plus the army's
		// unit y offset.
		int x = borderX - m_scroll - m_flag.getWidth() / 2;
		y -= m_flag.getHeight() - m_armies[SIDE_PLAYER].m_unitOffsetY;
		m_flag.drawSelf(g, x, y);
		
		// Early drawers from both sides go first, so every other unit is drawn over them.
		for (int i = 0; i < 2; i++)
			for (int unitIdx = 0 ; unitIdx < MAX_UNITS_PER_SIDE ; unitIdx++)
				if (m_armies[i].m_units[unitIdx].isValid())
					if (m_armies[i].m_units[unitIdx].isEarlyDrawer())
						m_armies[i].m_units[unitIdx].drawSelf(g);
		
		for (int i = 0; i < 2; i++)
			for (int unitIdx = 0 ; unitIdx < MAX_UNITS_PER_SIDE ; unitIdx++)
				if (m_armies[i].m_units[unitIdx].isValid())
					if (!m_armies[i].m_units[unitIdx].isEarlyDrawer())
						m_armies[i].m_units[unitIdx].drawSelf(g);
		
		m_armies[SIDE_PLAYER].drawBurn(g);
		m_armies[SIDE_ENEMY ].drawBurn(g);

		m_armies[SIDE_PLAYER].m_artillery.drawSelf(g, -m_scroll, 0);
		m_armies[SIDE_ENEMY ].m_artillery.drawSelf(g, -m_scroll, 0);

		// The result screen draws only the win or lose text below the HUD; the HUD, popups and
		// floaters are skipped.
		if (m_mode == MODE_OVER)
		{
			FGString m = new FGString();
			if (m_winner == SIDE_PLAYER)
				m.set(m_engine.m_strings.getString("STR_YOU_WIN"));
			else
				m.set(m_engine.m_strings.getString("STR_YOU_LOSE"));
			font = m_engine.m_mainFont;
			int textY = m_hud.getHeight() + font.getHeight() / 2;
			font.setJustify(FGFont.JUSTIFY_CENTER);
			font.drawText(g, m.getNativeString(), 0, textY, screenWidth);
			font.setJustify(FGFont.JUSTIFY_LEFT);
			return;
		}
		
		// On a full redraw in artillery mode the aiming UI is drawn here, since the partial path
		// was skipped this frame.
		if (m_mode == MODE_ARTILLERY)
			drawArtilleryUI(g);
		
		if (m_mode == MODE_SMACKTALK)
        	drawSmacktalk(g);
		else if (m_mode == MODE_INTRO)
			drawIntro(g);
        else
        	drawHud(g);

		if (m_bShowingPopup && (m_mode == MODE_PLAY))
		{
			font = m_engine.m_mainFont;
			int textY = m_hud.getHeight() + font.getHeight() / 2;
			font.setJustify(FGFont.JUSTIFY_CENTER);
			font.drawText(g, m_popupStr.getNativeString(), 0, textY, m_engine.getScreenWidth());
			font.setJustify(FGFont.JUSTIFY_LEFT);
		}
		
		drawFloaters(g);
		
		if (m_mode == MODE_TUTORIAL)
        	drawTutorial(g);
	}

	/**
	 * Large screens draw three layers scrolled in proportion to the map, with two cloud copies;
	 * medium screens draw a tiled sky and the clouds; small screens fill a flat sky color.
	 */
	public void drawBackground(FGGraphics g)
	{
		int screenWidth = m_engine.getScreenWidth();
		int screenHeight = m_engine.getScreenHeight();
        if (CVEngine.isLarge())
        {
            g.setColor(m_background.m_backgroundColor);
            g.fillRect(0, 0, screenWidth, screenHeight);

            // Background scroll is scroll * (layer width - screen) / (map width - screen); e.g.
            // map 960, layer 600, screen 240 and scroll 360 give 360 * 360 / 720 = 180.
            int front = m_map.getWidth() - screenWidth;
            int back  = m_background.getWidth() - screenWidth;
            int scroll = m_scroll * back / front;
            m_backgroundSky.drawSelf(g, -scroll, m_backgroundY);
            // Clouds are drawn at their drift offset and again one width to the left, so together
            // they cover the view after the wrap in tick.
            int cloudX = FGFixed.toInt(m_fixCloudOffset) - scroll;
            m_backgroundClouds.drawSelf(g, cloudX, m_backgroundY);
            cloudX -= m_backgroundClouds.getWidth();
            m_backgroundClouds.drawSelf(g, cloudX, m_backgroundY);
            m_background.drawSelf(g, -scroll, m_backgroundY);
        }
        else if (CVEngine.isMedium())
        {
            m_sky.drawTiled(g, 0, 0, screenWidth, m_sky.getHeight());

            int front = m_map.getWidth() - screenWidth;
            int back  = m_backgroundClouds.getWidth() - screenWidth;
            int scroll = m_scroll * back / front;
            scroll = FGFixed.toInt(m_fixCloudOffset) - scroll;
            m_backgroundClouds.drawSelf(g, scroll, m_backgroundY);
            scroll -= m_backgroundClouds.getWidth();
            m_backgroundClouds.drawSelf(g, scroll, m_backgroundY);
        }
        else
        {
    		g.setColor(COLOR_SKY);
            g.fillRect(0, 0, screenWidth, screenHeight);
        }
	}

	/**
	 * Small screens show one centered line of both civ names joined by the vs text; larger screens
	 * show two portraits with the vs text between them, the civ names under each, and the era
	 * message below.
	 */
	public void drawIntro(FGGraphics g)
	{
		FGFont font;
		int x1, x2, y;
		
        int screenWidth = m_engine.getScreenWidth();
        int screenHeight = m_engine.getScreenHeight();
        
        font = m_engine.m_mainFont;

        if (CVEngine.isSmall())
        {
        	String vsStr = m_engine.m_strings.getString("STR_VS");
        	FGString totalText = new FGString();
        	totalText.add(m_armies[SIDE_PLAYER].m_civName.getNativeString());
        	totalText.add(" ");
        	totalText.add(vsStr);
        	totalText.add(" ");
        	totalText.add(m_armies[SIDE_ENEMY].m_civName.getNativeString());
			y = (screenHeight - font.getHeight()) / 2;
			font.setJustify(FGFont.JUSTIFY_CENTER);
			font.drawText(g, totalText.getNativeString(), 0, y, screenWidth);
			font.setJustify(FGFont.JUSTIFY_LEFT);
        }
        else
        {
        	FGFont introFont = m_engine.m_titleFont;

    		int screenTitleHeight = font.getHeight();
    		int portraitWidth = getPortraitWidth();
    		int portraitHeight = getPortraitHeight();
    		
        	String vsStr = m_engine.m_strings.getString("STR_VS");
        	
        	// Row width is two portraits plus twice the vs text width; the second portrait starts
        	// that double width after the first, which puts the middle of the gap at the screen
        	// center where the vs text is drawn.
        	int totalWidth = introFont.getDisplayLength(vsStr) * 2;
        	totalWidth += portraitWidth * 2;
    		x1 = (screenWidth - totalWidth) / 2;
    		x2 = x1 + portraitWidth + introFont.getDisplayLength(vsStr) * 2;
    		drawPortrait(g, x1, screenTitleHeight, m_armies[SIDE_PLAYER].m_civID, SIDE_PLAYER);
    		drawPortrait(g, x2, screenTitleHeight, m_armies[SIDE_ENEMY ].m_civID, SIDE_ENEMY);

    		y = screenTitleHeight + (portraitHeight - introFont.getHeight()) / 2;
    		introFont.setJustify(FGFont.JUSTIFY_CENTER);
    		introFont.drawText(g, vsStr, screenWidth / 2, y);
    		introFont.setJustify(FGFont.JUSTIFY_LEFT);
        	
    		y = screenTitleHeight + portraitHeight + font.getHeight() / 4;

    		// Moved to the portrait centers so the names can be drawn center-justified under them.
    		x1 += portraitWidth / 2;
    		x2 += portraitWidth / 2;

    		font.setJustify(FGFont.JUSTIFY_CENTER);
    		font.drawText(g, m_armies[SIDE_PLAYER].m_civName.getNativeString(), x1, y);
    		font.drawText(g, m_armies[SIDE_ENEMY ].m_civName.getNativeString(), x2, y);

    		y += font.getHeight() * 2;
			font.drawText(g, m_introMsg.getNativeString(), 0, y, screenWidth);
			font.setJustify(FGFont.JUSTIFY_LEFT);
        }
	}
	
	/**
	 * Taunt screen before a campaign battle: title and message strings chosen by the enemy civ,
	 * the enemy portrait centered under the title, and the message wrapped below with a 5-pixel
	 * margin.
	 */
	public void drawSmacktalk(FGGraphics g)
	{
		int screenWidth = m_engine.getScreenWidth();
		String str = null;
		String title = null;
		
		switch (m_armies[SIDE_ENEMY].m_civID)
		{
			case CVEngine.CIV_ROMANS: str = "STR_SMACKTALK_0"; title = "STR_BATTLE_ROME"; break;
			case CVEngine.CIV_JAPANESE: str = "STR_SMACKTALK_1"; title = "STR_BATTLE_TOKYO"; break;
			case CVEngine.CIV_RUSSIANS: str = "STR_SMACKTALK_2"; title = "STR_BATTLE_MOSCOW"; break;
			case CVEngine.CIV_AMERICANS: str = "STR_SMACKTALK_3"; title = "STR_BATTLE_WASHINGTON"; break;
			default: break;
		}

        FGFont font = m_engine.m_mainFont;

		String localizedStr = m_engine.m_strings.getString(str);
		String localizedTitle = m_engine.m_strings.getString(title);
		
		int margin = 5;
		
		m_engine.drawScreenTitle(g, localizedTitle);
		
		int portraitWidth = getPortraitWidth();
		int portraitHeight = getPortraitHeight();
		int screenTitleHeight = m_engine.getScreenTitleHeight(localizedTitle);

		drawPortrait(g, (screenWidth - portraitWidth) / 2, screenTitleHeight, m_armies[SIDE_ENEMY].m_civID, SIDE_ENEMY);

		int y = screenTitleHeight + portraitHeight + margin;
		int width = screenWidth - (margin * 2);

		font.setJustify(FGFont.JUSTIFY_CENTER);
		font.drawText(g, localizedStr, margin, y, width);
		font.setJustify(FGFont.JUSTIFY_LEFT);
	}

	/**
	 * Draws the tutorial box at the position and height setTutorialStep computed: top strip, tiled
	 * fill and bottom strip, then the optional picture, the centered step text and an arrow toward
	 * the target. Nothing is drawn on small screens.
	 */
	public void drawTutorial(FGGraphics g)
	{
		if (CVEngine.isSmall()) return;
		
        int screenWidth = m_engine.getScreenWidth();
		FGFont font = m_engine.m_mainFont;

		int x = 0;
		int y = m_tutorialBoxY;
		m_tutorialParchmentTop.drawTiled(g, x, y, screenWidth, m_tutorialParchmentTop.getHeight());
		y += m_tutorialParchmentTop.getHeight();
		
		int datY = y;
		
		// Fill height is the box height minus both edge strips, which setTutorialStep added to the
		// text height.
		int height = m_tutorialBoxH - m_tutorialParchmentTop.getHeight() - m_tutorialParchmentBottom.getHeight();
		m_tutorialParchmentFill.drawTiled(g, x, y, screenWidth, height);
		y += height;
		
		m_tutorialParchmentBottom.drawTiled(g, x, y, screenWidth, m_tutorialParchmentBottom.getHeight());
		
		int margin = font.getSpaceWidth();
		int width = m_engine.getScreenWidth() - margin * 2;
        
        y = datY;

        if (m_tutorialImage != null)
        {
        	x = (screenWidth - m_tutorialImage.getWidth()) / 2;
      		m_tutorialImage.drawSelf(g, x, y);
      		y += m_tutorialImage.getHeight() + margin;
        }
		
        font.setJustify(FGFont.JUSTIFY_CENTER);
		font.drawText(g, m_tutorialText, 0, y, width);
        font.setJustify(FGFont.JUSTIFY_LEFT);

		if (m_tutorialPointAtX != -1)
		{
			// An up arrow has its top at the target; a down arrow has its bottom at the target.
			if (m_bPointingUp)
			{
				x = m_tutorialPointAtX - m_tutorialArrowUpImg.getWidth() / 2;
				y = m_tutorialPointAtY;
				m_tutorialArrowUpImg.drawSelf(g, x, y);
			}
			else
			{
				x = m_tutorialPointAtX - m_tutorialArrowDownImg.getWidth() / 2;
				y = m_tutorialPointAtY - m_tutorialArrowDownImg.getHeight();
				m_tutorialArrowDownImg.drawSelf(g, x, y);
			}
		}
	}

 	/**
 	 * Draws the arc at the player's artillery origin, marker balls for the last and current angle,
 	 * and in the power phase a power bar centered on the screen above the arc with a tick at the
 	 * last power.
 	 */
 	public void drawArtilleryUI(FGGraphics g)
 	{
        int px = FGFixed.toInt(m_armies[SIDE_PLAYER].m_artilleryStart.m_fixX);
        int py = FGFixed.toInt(m_armies[SIDE_PLAYER].m_artilleryStart.m_fixY);

        int x = px;
        int y = py - m_angleImg.getHeight();
        m_angleImg.drawSelf(g, x, y);
        m_angleCapImg.drawSelf(g, x + m_angleCapOffsetX, py);
        
        drawArtilleryIndicator(g, m_lastAngleImg, m_lastAngle);
        drawArtilleryIndicator(g, m_angleSelectImg, m_angle);

		if (m_bSelectingAngle)
			return;

		int barWidth;
		int barHeight;
		if (CVEngine.isSmall())
		{
			barWidth = SMALL_POWERBAR_WIDTH;
			barHeight = SMALL_POWERBAR_HEIGHT;
			// The bar sits one and a half bar heights above the top of the arc image.
			y -= barHeight + barHeight / 2;
		}
		else
		{
			barWidth = m_powerBarEmpty.getWidth();
			barHeight = m_powerBarEmpty.getHeight();
			y -= m_powerBarEmpty.getHeight() + m_powerBarEmpty.getHeight() / 2;
		}
		x = (m_engine.getScreenWidth() - barWidth) / 2;
		// Filled width is proportional to power; e.g. a 71-pixel bar at power 30 of 60 fills 35
		// pixels.
		int width = barWidth * m_power / m_maxPower;
		if (CVEngine.isSmall())
		{
			g.setColor(COLOR_INTRO_BOX);
			g.fillRect(x, y, barWidth, barHeight);
			g.setColor(0xff0000);
			g.fillRect(x, y, width, barHeight);
			g.setColor(0x000000);
			g.drawRect(x, y, barWidth, barHeight);
		}
		else
		{
			m_powerBarEmpty.drawSelf(g, x, y);
			m_powerBarFull.drawTiled(g, x, y, width, m_powerBarFull.getHeight());
		}
		
		if (m_lastPower != -1)
		{
			y += (barHeight - m_lastPowerImg.getHeight()) / 2;
       		// The last-power tick uses the same scale and is centered on its x.
       		x += barWidth * m_lastPower / m_maxPower - m_lastPowerImg.getWidth() / 2;
       		m_lastPowerImg.drawSelf(g, x, y);
		}
	}
 	
 	/**
 	 * Places an indicator on a circle of radius m_angleSelectLength around the player's artillery
 	 * origin at minus the angle; -1 draws nothing. Both indicator images are centered using the
 	 * select ball's size.
 	 */
 	public void drawArtilleryIndicator(FGGraphics g, FGImage indicatorImg, int angle)
 	{
		if (angle == -1)
			return;

		w_workingVector.setRTheta(FGFixed.toFixed(m_angleSelectLength), FGFixed.toFixedFourkays(-angle));
    	w_workingVector.addVector(m_armies[SIDE_PLAYER].m_artilleryStart);
    	int px = FGFixed.toInt(w_workingVector.m_fixX);
    	int py = FGFixed.toInt(w_workingVector.m_fixY);
    	indicatorImg.drawSelf(g, px - m_angleSelectImg.getWidth() / 2, py - m_angleSelectImg.getHeight() / 2);
 	}

	/**
	 * Counts map elements with the given ID owned by side, using the same border-versus-center
	 * test as updateFarmsAndMines but without touching images or army counts.
	 */
	public int getNumResourcersControlled(int side, String name)
	{
		int controlled = 0;
        int borderX = FGFixed.toInt(m_fixBorderX);
        for (int i = 0; i < m_map.m_numElements; i++)
        	if (FGString.nativeEquals(m_map.getElementIDString(i), name))
        		if (borderX >= m_map.m_xValues[i] + m_map.m_widths[i] / 2)
        			{ if (side == SIDE_PLAYER) controlled++; }
        		else
        			{ if (side == SIDE_ENEMY ) controlled++; }

		return controlled;
	}

	/**
	 * The food bar represents the base mobile unit cost and the ore bar one artillery shot;
	 * fillHudBar caps anything above 100 percent.
	 */
	public int getFoodBarMax()
	{
		return m_engine.m_unitCosts[CVUnit.TYPE_MOBILE];
	}
		
	public int getOreBarMax()
	{
		return m_engine.m_artilleryCost;
	}

	/**
	 * Portrait size comes from the red frame layout and is 0 on small screens, where no frames are
	 * loaded.
	 */
	public int getPortraitHeight()
	{
		if (CVEngine.isSmall())
			return 0;
		return m_redFrameLayout.getWidth();
	}
	
	public int getPortraitWidth()
	{
		if (CVEngine.isSmall())
			return 0;
		return m_redFrameLayout.getHeight();
	}
	
	/**
	 * Draws a red frame for the enemy or a blue one for the player, then the civ portrait inset by
	 * the frame border sizes read from its layout elements. Small screens draw nothing.
	 */
	public void drawPortrait(FGGraphics g, int x, int y, int civID, int side)
	{
		if (CVEngine.isSmall())
			return;
		int leftWidth = m_redFrameLayout.getElementHeight("top");
		int topHeight = m_redFrameLayout.getElementWidth("left");
		if (side == SIDE_ENEMY)
			m_redFrameLayout.drawSelf(g, x, y);
		else
			m_blueFrameLayout.drawSelf(g, x, y);
		m_engine.m_portraits[civID].drawSelf(g, x + leftWidth, y + topHeight);
	}

	/**
	 * The HUD is centered horizontally; HUD layout x values are relative to it, so each element's
	 * screen x adds this.
	 */
	public int getHudX()
	{
		return (m_engine.getScreenWidth() - m_hud.getWidth()) / 2;
	}
	
	/**
	 * Draws the HUD and layers each bar: dark background at 100 percent, a red blink up to the
	 * failed cost while the blink timer runs, then the current fill. Dotted lines mark the three
	 * unit costs on the food bar, and each cost segment gets an icon that lights when affordable
	 * and glows right after a purchase.
	 */
	public void drawHud(FGGraphics g)
	{
		int hudX = getHudX();
		m_hud.drawSelf(g, hudX, 0);
		
		int foodBarMax = getFoodBarMax();
		int oreBarMax = getOreBarMax();

		fillHudBar(g, "food", 100, HUDCOLOR_FOODBACK);
		fillHudBar(g, "ore",  100, HUDCOLOR_OREBACK);
		
		if (!m_uiBlinkTimer.isOver())
		{
			int blinkCycle = m_uiBlinkTimer.elapsedTime() / TIME_HUDBLINK_CYCLE;
			if (m_bBlinkingFoodBar)
				fillHudBar(g, "food", m_blinkPct, HUDCOLOR_FAILBLINK);
			else
				fillHudBar(g, "ore", m_blinkPct, HUDCOLOR_FAILBLINK);
		}
		
		int food = m_armies[SIDE_PLAYER].m_food;
		int ore  = m_armies[SIDE_PLAYER].m_ore;
		// e.g. 45 food against a bar maximum of 90 gives 50 percent.
		int foodPct = food * 100 / foodBarMax;
		int orePct = m_armies[SIDE_PLAYER].m_ore * 100 / oreBarMax;

		fillHudBar(g, "food", foodPct, HUDCOLOR_FOODFILL);
		fillHudBar(g, "ore",  orePct,  HUDCOLOR_OREFILL);

		int foodIdx = m_hud.getFirstIdx("food");
		int foodX = m_hud.m_xValues[foodIdx] + hudX;
		int foodY = m_hud.m_yValues[foodIdx];
		int foodW = m_hud.m_widths [foodIdx];
		int foodH = m_hud.m_heights[foodIdx];
		int foodBR = foodY + m_hud.m_heights[foodIdx]; // food bar bottom
		
		int oreIdx = m_hud.getFirstIdx("ore");
		int oreX = m_hud.m_xValues[oreIdx] + hudX;
		int oreY = m_hud.m_yValues[oreIdx];
		int oreW = m_hud.m_widths [oreIdx];
		int oreBR = oreY + m_hud.m_heights[oreIdx]; // ore bar bottom
		
		// draw dotted lines on food bar to show unit costs
		int infCost = getUnitCost(SIDE_PLAYER, CVUnit.TYPE_INFANTRY);
		int ranCost = getUnitCost(SIDE_PLAYER, CVUnit.TYPE_RANGED);
		int mobCost = getUnitCost(SIDE_PLAYER, CVUnit.TYPE_MOBILE);
		int arCost  = m_engine.m_artilleryCost;
		
		int x0 = foodX;
		int x1 = foodX + infCost * foodW / foodBarMax;
		int x2 = foodX + ranCost * foodW / foodBarMax;
		int x3 = foodX + mobCost * foodW / foodBarMax;
		
		m_dottedLine.drawTiled(g, x1, foodY, m_dottedLine.getWidth(), foodH);
		m_dottedLine.drawTiled(g, x2, foodY, m_dottedLine.getWidth(), foodH);
		m_dottedLine.drawTiled(g, x3, foodY, m_dottedLine.getWidth(), foodH);
		
		FGImage img = null;
		
		// defaults
		img = m_infIconOff;
		// Icon state: off, on when affordable, and on larger screens glow while m_iconBlinkTimer
		// runs for the type just bought; m_blinkIcon -1 selects the artillery icon.
		if (food >= infCost)
			img = m_infIconOn;
		if (!CVEngine.isSmall() && (m_iconBlinkTimer.isOver() == false) && (m_blinkIcon == CVUnit.TYPE_INFANTRY))
			img = m_infIconGlow;
		drawHudComponent(g, img, x0, x1, foodY, foodBR);
		
		img = m_ranIconOff;
		if (food >= ranCost)
			img = m_ranIconOn;
		if (!CVEngine.isSmall() && (m_iconBlinkTimer.isOver() == false) && (m_blinkIcon == CVUnit.TYPE_RANGED))
			img = m_ranIconGlow;
		drawHudComponent(g, img, x1, x2, foodY, foodBR);
		
		img = m_mobIconOff;
		if (food >= mobCost)
			img = m_mobIconOn;
		if (!CVEngine.isSmall() && (m_iconBlinkTimer.isOver() == false) && (m_blinkIcon == CVUnit.TYPE_MOBILE))
			img = m_mobIconGlow;
		drawHudComponent(g, img, x2, x3, foodY, foodBR);
		
		img = m_artIconOff;
		if (ore >= arCost)
			img = m_artIconOn;
		if (!CVEngine.isSmall() && (m_iconBlinkTimer.isOver() == false) && (m_blinkIcon == -1))
			img = m_artIconGlow;
		drawHudComponent(g, img, oreX, oreX + oreW, oreY, oreBR);
		
		if (!CVEngine.isSmall())
		{		
			int ppX = m_hud.getElementX("portrait_player");
			int ppY = m_hud.getElementY("portrait_player");
			int epX = m_hud.getElementX("portrait_enemy");
			int epY = m_hud.getElementY("portrait_enemy");
			ppX += hudX;
			epX += hudX;
			drawPortrait(g, ppX, ppY, m_armies[SIDE_PLAYER].m_civID, SIDE_PLAYER);
			drawPortrait(g, epX, epY, m_armies[SIDE_ENEMY ].m_civID, SIDE_ENEMY );
		}
	}

	/**
	 * Fills progress percent of the named HUD element's rectangle from its left edge, capped at
	 * full width; a missing element draws nothing.
	 */
	public void fillHudBar(FGGraphics g, String barName, int progress, int color)
	{
		int idx = m_hud.getFirstIdx(barName);
		if (idx == -1)
			return;
		int x = m_hud.m_xValues[idx];
		int y = m_hud.m_yValues[idx];
		int w = m_hud.m_widths [idx];
		int h = m_hud.m_heights[idx];
		
		int width = w * progress / 100;
		if (width > w)
			width = w;
		
		x += getHudX();
		
		g.setColor(color);
		g.fillRect(x, y, width, h);
	}

	/**
	 * Centers img inside the box x1..x2, y1..y2.
	 */
	public void drawHudComponent(FGGraphics g, FGImage img, int x1, int x2, int y1, int y2)
	{
		int x = x1 + (x2 - x1 - img.getWidth()) / 2;
		int y = y1 + (y2 - y1 - img.getHeight()) / 2;
		
		img.drawSelf(g, x, y);
	}

	/**
	 * Small screens load no tutorial art, so the tutorial is finished at once and play begins.
	 */
	public void toTutorial()
	{
		if (CVEngine.isSmall())
		{
			finishTutorial();
			return;
		}
		setMode(MODE_TUTORIAL);
		m_bTutorialReturnToHelpMenu = false;
	}
	
    public void pause() { }
    public void resume() { }
        
    /**
     * Only the right soft key is labeled outside the tutorial. In the tutorial it reads Finish
     * once the tutorial has been seen or was opened externally, otherwise Quit.
     */
    public void setSoftkeys()
    {
        if (m_mode == MODE_ARTILLERY)
            m_engine.setSoftkeys(null, null, m_engine.m_strings.getString("STR_CANCEL"));
        else if (m_mode == MODE_TUTORIAL)
        {
        	if (m_bExternalTutorial || m_engine.m_bShowedTutorial)
        		m_engine.setSoftkeys(m_engine.m_strings.getString("STR_NEXT"), null, m_engine.m_strings.getString("STR_FINISH"));
        	else
        		m_engine.setSoftkeys(m_engine.m_strings.getString("STR_NEXT"), null, m_engine.m_strings.getString("STR_QUIT"));
        }
        else if (m_mode == MODE_INTRO)
        {
        	m_engine.setSoftkeys(null, null, m_engine.m_strings.getString("STR_QUIT"));
        }
        else if (m_mode == MODE_SMACKTALK)
        {
        	m_engine.setSoftkeys(null, null, m_engine.m_strings.getString("STR_NEXT"));
        }
        else if (m_mode == MODE_OVER)
        {
        	m_engine.setSoftkeys(null, null, m_engine.m_strings.getString("STR_NEXT"));
        }
        else if (m_mode == MODE_PLAY)
        {
        	m_engine.setSoftkeys(null, null, m_engine.m_strings.getString("STR_PAUSE"));
        }
        else
            m_engine.setSoftkeys(null, null, null);
    }
    
    /**
     * Routes a key by mode. Input is dropped while uninitialized and for TIME_IGNORE_INPUT after
     * MODE_OVER starts. Tutorial, smack talk, result and intro screens consume keys first, cheats
     * come before artillery aiming, and only in play do keys pause, scroll, build and open the
     * aiming UI.
     */
    public void keyPressed(int key)
    {
    	if (m_mode == MODE_UNINITTED)
    		return;
    	
    	if (!m_ignoreInputTimer.isOver())
    		return;
    	
    	if (m_mode == MODE_TUTORIAL)
        {
        	if (key == m_engine.AVK_RIGHT_SOFT)
        	{
        		backFromTutorial();
        		return;
        	}
        	if (key == FGEngine.AVK_STAR /* '*' */)
        	{
        		m_engine.m_bShowedTutorial = true;
        		finishTutorial();
        		return;
        	}
            else if (key == FGEngine.AVK_LEFT /* left */)
            {
            	backUpTutorialStep();
            	return;
            }
            else if ((key == m_engine.AVK_LEFT_SOFT) || (key == FGEngine.AVK_RIGHT /* right */))
            {
            	advanceTutorialStep();
            	return;
            }
            else
            	return;
        }
    	// Any key leaves the smack talk screen and starts play.
    	if (m_mode == MODE_SMACKTALK)
    	{
    		beginGameplay();
    		return;
    	}
    	if (m_mode == MODE_OVER)
    	{
            // Leaving the result screen: a campaign win goes to the tech screen when nextWar
            // returns true or the final win screen otherwise, a campaign loss to the defeat menu,
            // and quick play to the main menu.
            if ((key == m_engine.AVK_RIGHT_SOFT) || (key == m_engine.AVK_FIRE))
            {
                if (m_bIsCampaign)
                {
                    if (m_winner == SIDE_PLAYER)
                    {
                        if (m_engine.nextWar())
                            m_engine.m_UIMode.takeControlTech();
                        else
                            m_engine.m_UIMode.takeControl(CVUIMode.MODE_WINGAME);
                    }
                    else
                        m_engine.m_UIMode.takeControl(m_engine.m_UIMode.m_defeatMenu);
                }
                else
                    m_engine.m_UIMode.takeControl(m_engine.m_UIMode.m_mainMenu);
            }
            return;
    	}
    	if (m_mode == MODE_INTRO)
    	{
    		if (key == m_engine.AVK_RIGHT_SOFT)
    		{
    			m_engine.m_UIMode.takeControl(m_engine.m_UIMode.m_mainMenu);
    			return;
    		}
    		advanceFromIntro();
    		return;
    	}

    	// Cheat keys: star adds 1000 food and ore, pound wins and in a campaign also sets
    	// m_campaignLevel to 19, zero just wins.
    	if (m_engine.m_bCheats)
    	{
    		if (key == FGEngine.AVK_STAR /* '*' */)
    		{
    			m_armies[SIDE_PLAYER].m_food += 1000;
    			m_armies[SIDE_PLAYER].m_ore += 1000;
    			m_armies[SIDE_PLAYER].capResources();
    		}
    		if (key == FGEngine.AVK_POUND /* '#' */)
            {
    			if (m_bIsCampaign)
    				m_engine.m_campaignLevel = 19;
    			win(SIDE_PLAYER);
    			return;
            }
    		if (key == FGEngine.AVK_0 /* '0' */)
    		{
    			win(SIDE_PLAYER);
    			return;
    		}
    	}

		if (m_mode == MODE_ARTILLERY)
		{
            keyArtillery(key);
			return;
		}

        if (key == m_engine.AVK_RIGHT_SOFT)
        {
        	m_engine.m_UIMode.takeControl(m_engine.m_UIMode.m_pauseMenu);
        	return;
        }
		
		// Scroll keys are checked first; keys 1, 2 and 3 then build infantry, ranged and mobile
		// units.
		checkScrollKeys(key);

        if (key == FGEngine.AVK_1 /* '1' */)
        {
        	playerTriesToBuildUnit(CVUnit.TYPE_INFANTRY);
        }
        if (key == FGEngine.AVK_2 /* '2' */)
        {
        	playerTriesToBuildUnit(CVUnit.TYPE_RANGED);
        }
        if (key == FGEngine.AVK_3 /* '3' */)
        {
        	playerTriesToBuildUnit(CVUnit.TYPE_MOBILE);
        }
        // Fire opens aiming only when a shot is affordable and no player shell is flying;
        // otherwise the ore bar blinks up to the shot cost.
        if (key == m_engine.AVK_FIRE)
        {
        	if (canFireArtillery(SIDE_PLAYER))
        	{
        		setMode(MODE_ARTILLERY);
        		m_bRedrawFull = true;
        		m_bArtilleryStutter = false;
        	}
        	else
        		blinkUI(false, m_engine.m_artilleryCost);
        }
    }

    /**
     * Small screens and players who already saw the tutorial go to smack talk, which may pass
     * straight to play; a first game or an external tutorial shows the tutorial.
     */
    private void advanceFromIntro()
    {
        if (CVEngine.isSmall())
        	doSmackTalk();
        else if (m_engine.m_bShowedTutorial && (m_bExternalTutorial == false))
        	doSmackTalk();
        else
        	toTutorial();
    }
    
    /**
     * Handles view keys and reports whether one was used: left and right scroll by a quarter
     * screen, 7, 8 and 9 center on the player castle, the player's front non-wall unit and the
     * enemy castle. Any handled key stops shell tracking; 8 with no such unit counts as unhandled.
     */
    public boolean checkScrollKeys(int key)
    {
    	boolean bTookKey = false;

        if (key == FGEngine.AVK_RIGHT /* right */)
        {
        	setScroll(m_scroll + m_scrollDistance);
        	bTookKey = true;
        }
        else if (key == FGEngine.AVK_LEFT /* left */)
        {
        	setScroll(m_scroll - m_scrollDistance);
        	bTookKey = true;
        }
 		else if (key == FGEngine.AVK_7 /* '7' */)
        {
        	centerScroll(m_armies[SIDE_PLAYER].m_unitsStart);
        	bTookKey = true;
        }
 		else if (key == FGEngine.AVK_8 /* '8' */)
        {
 			CVUnit forwardUnit = getForwardMostNonWallUnit(SIDE_PLAYER);
 			if (forwardUnit != null)
 			{
	        	centerScroll(FGFixed.toInt(forwardUnit.m_fixX));
	        	bTookKey = true;
 			}
        }
 		else if (key == FGEngine.AVK_9 /* '9' */)
        {
        	centerScroll(m_armies[SIDE_ENEMY].m_unitsStart);
        	bTookKey = true;
        }
        
        if (bTookKey)
        	m_bTrackArtillery = false;
        
        return bTookKey;
    }
	
    /**
     * Food is charged only after buildUnit succeeds, so a build that fails for lack of a slot
     * costs nothing; too little food blinks the food bar up to the cost.
     */
    public void playerTriesToBuildUnit(int type)
    {
		int cost = getUnitCost(SIDE_PLAYER, type);
       	if (m_armies[SIDE_PLAYER].m_food >= cost)
       	{
       		if (buildUnit(type, SIDE_PLAYER) == false)
       			return;
			m_armies[SIDE_PLAYER].m_food -= cost;
			blinkIcon(type);
			playSound(m_armies[SIDE_PLAYER].m_unitsStart, CVEngine.SND_UNIT_CREATE);
       	}
       	else
       		blinkUI(true, cost);
    }

    /**
     * With Industrialism infantry comes as two units, and success then means the second one got a
     * slot.
     */
    public boolean buildUnit(int type, int side)
    {
		if ((type == CVUnit.TYPE_INFANTRY) && hasTech(side, TECH_INDUSTRIALISM))
			return addTwoUnits(type, side);
		if (addUnit(type, side) == -1)
			return false;
		return true;
    }
    
    /**
     * Initializes the first free slot and returns its index, or -1 when every slot is in use;
     * without x, CVUnit.init decides the position.
     */
    public int addUnit(int type, int side)
    {
    	int unitIdx = getAvailableUnit(side);
    	if (unitIdx == -1)
    		return -1;
    	m_armies[side].m_units[unitIdx].init(type, side);
    	return unitIdx;
    }
    
    public int addUnit(int type, int side, int x)
    {
    	int unitIdx = getAvailableUnit(side);
    	if (unitIdx == -1)
    		return -1;
    	m_armies[side].m_units[unitIdx].init(type, side, x);
    	return unitIdx;
    }

    /**
     * Spawns two units 10 pixels either side of the castle center, e.g. 50 and 70 for a castle at
     * 60, with the science floater on the second. When only one slot was free the first unit stays
     * and false is returned, so the caller does not charge.
     */
    public boolean addTwoUnits(int type, int side)
    {
    	int dx = 10;
    	int x1 = m_armies[side].m_unitsStart - dx;
    	int x2 = m_armies[side].m_unitsStart + dx;

    	addUnit(type, side, x1);
    	int unitIdx = addUnit(type, side, x2);
    	
		if (unitIdx == -1)
			return false;
		
    	m_armies[side].m_units[unitIdx].addFloater(TECH_TYPE_SCIENCE);
    	return true;
    }
    
    public void unitDisappears(CVUnit unit)
    {
    }

    public void keyReleased(int key)
    {
    }
    
    /**
     * Registers every image this mode needs on the loader, depending on the screen class;
     * getNeededResources fetches the same set afterwards, so the two lists have to change
     * together.
     */
    public void registerNeededResources(FGResLoader loader)
    {
		m_hud.init("hud.lyt");
		m_hud.registerNoteName("portrait_player");
		m_hud.registerNoteName("portrait_enemy");
		m_hud.registerNoteName("food");
		m_hud.registerNoteName("ore");
        m_hud.registerNoteName("vs");
		m_hud.registerNeededImages(loader);
		
		loader.registerImage("dottedLine.png");
        
        if (!CVEngine.isSmall())
        {
            if (CVEngine.isLarge()) 
            {
                m_backgroundSky.init("back_back.lyt");
        		m_backgroundSky.registerNeededImages(loader);
            }
            m_backgroundClouds.init("back_clouds.lyt");
    		m_backgroundClouds.registerNeededImages(loader);
    		loader.registerImage("bg1a.png");
        }

        if (!CVEngine.isSmall())
        {
    		m_redFrameLayout.init("redframe.lyt");
    		m_redFrameLayout.registerNeededImages(loader);
    		m_blueFrameLayout.init("blueframe.lyt");
    		m_blueFrameLayout.registerNeededImages(loader);
        }
		
		loader.registerImageSet("explosion", ".png", NUM_EXPLOSION_FRAMES, false, false);
		
		FGLayout arcLayout = new FGLayout();
		arcLayout.init("arc.lyt");
		int arcStartX = arcLayout.getElementX("arc");
		// Aiming radius runs from the arc origin to the ball center plus one pixel; e.g. arc at 0
		// and a ball at 40 with width 10 give 46.
		m_angleSelectLength = arcLayout.getElementX("ball") + arcLayout.getElementWidth("ball") / 2 + 1 - arcStartX;
		m_angleCapOffsetX = arcLayout.getElementX("cap") - arcStartX;

		loader.registerImage("arc.png");
		loader.registerImage("arc_cap.png");
		loader.registerImage("arc_ball.png");
		loader.registerImage("arc_tic.png");
        if (!CVEngine.isSmall())
        {
        	loader.registerImage("powerBarEmpty.png");
        	loader.registerImage("powerBarFull.png");
    	}
		loader.registerImage("powerBarTic.png");
		loader.registerImage("flag.png");

		for (int i = 0; i < NUM_TERRAINS; i++)
			loader.registerImage(getTerrainTileFileName(i));
		
		loader.registerImage("arrowUp.png");
		loader.registerImage("arrowDown.png");
        if (!CVEngine.isSmall())
        {
    		loader.registerImage("parchment_fill.png");
    		loader.registerImage("parchment_top.png");
    		loader.registerImage("parchment_bot.png");
        }
		loader.registerImage("skull.png");
		loader.registerImage("iconInfantry_off.png");
		loader.registerImage("iconInfantry_on.png");
		loader.registerImage("iconRanged_off.png");
		loader.registerImage("iconRanged_on.png");
		loader.registerImage("iconMobile_off.png");
		loader.registerImage("iconMobile_on.png");
		loader.registerImage("iconShot_off.png");
		loader.registerImage("iconShot_on.png");
        if (!CVEngine.isSmall())
        {
            loader.registerImage("iconInfantry_glow.png");
            loader.registerImage("iconRanged_glow.png");
            loader.registerImage("iconMobile_glow.png");
            loader.registerImage("iconShot_glow.png");
        }
        if (CVEngine.isLarge())
        {
            loader.registerImageSet("sparkle", ".png", 5, false, false);
            loader.registerImage("structure_wep.png");
            loader.registerImage("structure_sci.png");
            loader.registerImage("structure_eng.png");
        }
		loader.registerImage("wallStrong.png");
		loader.registerImage("fortStrong.png");
	}
	
	/**
	 * Fetches the images registered above once loaded. Items registered only on some screen
	 * classes are fetched only there and stay null elsewhere.
	 */
	public void getNeededResources(FGResLoader loader)
	{
		m_hud.getNeededImages(loader);
		
		m_dottedLine = loader.getImage("dottedLine.png");
		
        if (!CVEngine.isSmall())
        {
            if (CVEngine.isLarge())
            {
        		m_backgroundSky.getNeededImages(loader);
            }
            m_backgroundClouds.getNeededImages(loader);
        }
		
		// HUD elements whose ID starts with filled get their note flag set.
		for (int i = 0; i < m_hud.getNumElements(); i++)
		{
			FGString str = new FGString(m_hud.getElementIDString(i));
			if (str.startsWith("filled"))
				m_hud.setNote(i, true);
		}

        if (!CVEngine.isSmall())
        {
    		m_redFrameLayout.getNeededImages(loader);
    		m_blueFrameLayout.getNeededImages(loader);
        }

		if (!CVEngine.isSmall())
        	m_sky = loader.getImage("bg1a.png");
		
		m_explosion.init(25);
		m_explosion.addFrameSet(loader, "explosion", ".png", NUM_EXPLOSION_FRAMES, false, false);
		
		m_angleImg = loader.getImage("arc.png");
		m_angleCapImg = loader.getImage("arc_cap.png");
		m_angleSelectImg = loader.getImage("arc_ball.png");
		m_lastAngleImg = loader.getImage("arc_tic.png");
        if (!CVEngine.isSmall())
        {
        	m_powerBarEmpty = loader.getImage("powerBarEmpty.png");
        	m_powerBarFull = loader.getImage("powerBarFull.png");
        }
		m_lastPowerImg = loader.getImage("powerBarTic.png");
		m_flag = loader.getImage("flag.png");
		
		for (int i = 0; i < NUM_TERRAINS; i++)
			m_terrainTileImages[i] = loader.getImage(getTerrainTileFileName(i));

		m_tutorialArrowUpImg = loader.getImage("arrowUp.png");
		m_tutorialArrowDownImg = loader.getImage("arrowDown.png");
		// languageChanged loads the tutorial tweaks, which NUM_STEPS is read from just below, so
		// it must run first.
		languageChanged();
        if (!CVEngine.isSmall())
        {
    		m_tutorialParchmentFill = loader.getImage("parchment_fill.png");
    		m_tutorialParchmentTop = loader.getImage("parchment_top.png");
    		m_tutorialParchmentBottom = loader.getImage("parchment_bot.png");
            m_numTutorialSteps = m_tutorial.getIntTweak("NUM_STEPS");
        }
        
        if (CVEngine.isLarge())
        {
            m_milStructure = loader.getImage("structure_wep.png");
            m_sciStructure = loader.getImage("structure_sci.png");
            m_engStructure = loader.getImage("structure_eng.png");
        }
		m_skullImg = loader.getImage("skull.png");
		m_infIconOff = loader.getImage("iconInfantry_off.png");
		m_infIconOn = loader.getImage("iconInfantry_on.png");
		m_ranIconOff = loader.getImage("iconRanged_off.png");
		m_ranIconOn = loader.getImage("iconRanged_on.png");
		m_mobIconOff = loader.getImage("iconMobile_off.png");
		m_mobIconOn = loader.getImage("iconMobile_on.png");
		m_artIconOff = loader.getImage("iconShot_off.png");
		m_artIconOn = loader.getImage("iconShot_on.png");
        if (!CVEngine.isSmall())
        {
            m_infIconGlow = loader.getImage("iconInfantry_glow.png");
            m_ranIconGlow = loader.getImage("iconRanged_glow.png");
            m_mobIconGlow = loader.getImage("iconMobile_glow.png");
            m_artIconGlow = loader.getImage("iconShot_glow.png");
        }
        if (CVEngine.isLarge())
        {
            m_sparkleAnim.init(SPARKLE_ANIM_TIME);
		    m_sparkleAnim.addFrameSet(loader, "sparkle", ".png", 5, false, false);
        }
		m_strongWall = loader.getImage("wallStrong.png");
		m_strongFort = loader.getImage("fortStrong.png");
	}
	
    /**
     * Resumes units, shells and timers only when the game was in play, then refreshes the soft
     * keys.
     */
    public void activate()
    {
    	super.activate();
    	if (m_mode == MODE_PLAY)
    		resumeAction();
    	setSoftkeys();
    }

    /**
     * Leaving this mode during play pauses units, shells and timers.
     */
    public void deactivate()
    {
    	super.deactivate();
    	if (m_mode == MODE_PLAY)
    		pauseAction();
    }

    /**
     * Copies the engine's per-side campaign tech levels for all three tracks into both armies.
     */
    public void adoptTechsFromCampaign()
    {
        for (int i = 0; i < 2; i++)
        {
   		    m_armies[i].m_militaryTechLevel = m_engine.m_campaignMTech[i];
   		    m_armies[i].m_scienceTechLevel = m_engine.m_campaignSTech[i];
   		    m_armies[i].m_engineeringTechLevel = m_engine.m_campaignETech[i];
        }
    }

    /**
     * Records the settings for a new battle and sets MODE_UNINITTED so the next tick starts
     * loading. Difficulty percentage dp scales enemy food and ore production directly and the
     * artillery miss spread inversely, and the spread is then converted to pixels through the
     * terrain piece width.
     */
    public void startNewGame(int mapID, int difficulty, int era, int side1CivID, int side2CivID, boolean bIsCampaign)
    {
		m_bIsCampaign = bIsCampaign;

     	if (m_bIsCampaign) 
    	{	
			int level = m_engine.m_campaignLevel + 1;
			
	   		m_diffProduceFood = m_engine.m_levelTable.getTableValue(TABLE_FOOD_PRODUCE_DIFF, level);
	   		m_diffProduceOre  = m_engine.m_levelTable.getTableValue(TABLE_ORE_PRODUCE_DIFF, level);
	   		m_diffMiss        = m_engine.m_levelTable.getTableValue(TABLE_ARTILLERY_MISS_DIFF, level);
	   	}
	   	else // quick play : get it directly from the options, not a function of the current level
	   	{
	   		m_diffProduceFood = m_engine.m_qpFProd;
	   		m_diffProduceOre  = m_engine.m_qpOProd;
	   		m_diffMiss        = m_engine.m_qpArtMiss;
	   	}

		int dp = m_engine.m_difficultyLevels[difficulty]; // diff percentage
		m_difficulty = difficulty;
   		m_diffProduceFood = dp * m_diffProduceFood / 100;
   		m_diffProduceOre  = dp * m_diffProduceOre  / 100;
   		// The spread scales by (200 - dp) / dp; e.g. 50 at dp 150 becomes 16, then with 24-pixel
   		// pieces 16 * 24 / 100 = 3 pixels. A dp of 200 or more gives 0.
   		m_diffMiss        = m_diffMiss * (200 - dp) / dp;
   		if (m_diffMiss < 0)
   			m_diffMiss = 0;
   		m_diffMiss *= TERRAIN_PIECE_WIDTH;
   		m_diffMiss /= 100;
   		
		m_era            = era;
		m_armies[SIDE_ENEMY ].m_civID = side2CivID;
		m_armies[SIDE_PLAYER].m_civID = side1CivID;
		m_mapID = mapID;
		
		m_lastPower = -1;
		m_lastAngle = -1;
		
		m_armies[SIDE_PLAYER].m_militaryTechLevel = m_engine.m_playerMTechStart;
		m_armies[SIDE_PLAYER].m_scienceTechLevel = m_engine.m_playerSTechStart;
		m_armies[SIDE_PLAYER].m_engineeringTechLevel = m_engine.m_playerETechStart;
		m_armies[SIDE_ENEMY ].m_militaryTechLevel = m_engine.m_enemyMTechStart;
		m_armies[SIDE_ENEMY ].m_scienceTechLevel = m_engine.m_enemySTechStart;
		m_armies[SIDE_ENEMY ].m_engineeringTechLevel = m_engine.m_enemyETechStart;
		
		m_mode = MODE_UNINITTED;

		// Quick play: after setUpTechForCiv runs for both civs the armies adopt the campaign tech
		// arrays, which are then restored to their saved values; these levels replace the start
		// levels set above. Both sides then get the same random count of extra advances.
		if (!m_bIsCampaign)
		{
			int[] cMTech = new int[2];
			int[] cSTech = new int[2];
			int[] cETech = new int[2];
			
			for (int j = 0; j < 2; j++)
			{
                cMTech[j] = m_engine.m_campaignMTech[j];
                cSTech[j] = m_engine.m_campaignSTech[j];
                cETech[j] = m_engine.m_campaignETech[j];
			}
			
			m_engine.setUpTechForCiv(SIDE_PLAYER, m_armies[SIDE_PLAYER].m_civID);
			m_engine.setUpTechForCiv(SIDE_ENEMY, m_armies[SIDE_ENEMY].m_civID);
			
			adoptTechsFromCampaign();
			
			for (int j = 0; j < 2; j++)
			{
    			m_engine.m_campaignMTech[j] = cMTech[j];
    			m_engine.m_campaignSTech[j] = cSTech[j];
    			m_engine.m_campaignETech[j] = cETech[j];
			}
			
			// The count is 0 to 9 for a non-negative roll, within the limit QPTechAdvances
			// accepts.
			int changesToTryToAdd = m_engine.rand() % 10;
			QPTechAdvances(SIDE_PLAYER, changesToTryToAdd);
			QPTechAdvances(SIDE_ENEMY, changesToTryToAdd);
		}
		
		m_bExternalTutorial = false;
    }

    /**
     * Adds techsToAdd advances, each to a random track that has received fewer than MAX_QPTECH_ADD
     * in this call; e.g. 4 might give 2 military, 1 science and 1 engineering. Asking for more
     * than MAX_QPTECH is fatal, because three full tracks would leave the retry loop with no track
     * to pick.
     */
    public void QPTechAdvances(int side, int techsToAdd) // warning: logic maxes out at MAX_QPTECH
    {
    	if (MAX_QPTECH < techsToAdd)
    	{
    		FGEngine.fatal("MAX_QPTECH_ADD is too small for the numAdvances sent in");
    		return;
    	}
    	
    	int[] techs = new int[3];
    	for (int i = 0; i < 3; i++)
    		techs[i] = 0;

    	for (int numAdv = 0; numAdv < techsToAdd; numAdv++)
    	{
        	boolean bHasAdvance = false;
    		while (bHasAdvance == false)
    		{
    			int luckyTechType = m_engine.rand() % 3;
    			if (techs[luckyTechType] < MAX_QPTECH_ADD)
    			{
        			techs[luckyTechType]++;
        			bHasAdvance = true;
    			}
    		}
    	}

        m_armies[side].m_militaryTechLevel += techs[TECH_TYPE_MILITARY];
        m_armies[side].m_scienceTechLevel += techs[TECH_TYPE_SCIENCE];
        m_armies[side].m_engineeringTechLevel += techs[TECH_TYPE_ENGINEERING];
    }

    /**
     * First tick of a new game: clears the skirmish, armies, floaters and art, allows enemy
     * building and firing, registers this era's art, and hands the loader to the loading mode.
     */
    public void doStartNewGame()
    {
		int i;
		
		clearSkirmish();
		for (i = 0; i < 2; i++)
			m_armies[i].clear();
		
		m_bEnemyCanBuild = true;
		m_bEnemyCanFire = true;
		m_bShowingPopup = false;
		
		m_bTrackArtillery = false;
		
		clearGameArt();
		
		m_loader.beginRegistration();
		registerNeededGameResources(m_loader);
		m_loader.endRegistration();
		
		clearFloaters();
		
		m_engine.m_loadingMode.takeControl(m_loader, CVLoadingMode.SOURCE_CVGAMEMODE);
    }
    
    /**
     * Builds the battlefield from the loaded art. The RNG is seeded with m_mapID, or a random ID
     * when it is -1, for the layout rolls including quick play's random level; srand is called
     * with no argument once the layout is generated.
     */
    public void postEraLoad()
    {
		getNeededGameResources(m_loader);
		
        if (m_mapID == -1)
            m_mapID = m_engine.rand();

        m_engine.srand(m_mapID);

        int levelIdx = m_engine.m_campaignLevel;
        if (!m_bIsCampaign)
        	levelIdx = m_engine.rand() % 10;
        
        // Level numbers passed to the table are one-based, so campaign level 0 reads level 1.
        int level = levelIdx + 1;
		int numPlayerFarms = m_engine.m_levelTable.getTableValue(TABLE_PFARMS, level);
		int numPlayerMines = m_engine.m_levelTable.getTableValue(TABLE_PMINES, level);
		int numPlayerForts = m_engine.m_levelTable.getTableValue(TABLE_PFORTS, level);
		int numEnemyFarms  = m_engine.m_levelTable.getTableValue(TABLE_EFARMS, level);
		int numEnemyMines  = m_engine.m_levelTable.getTableValue(TABLE_EMINES, level);
		int numEnemyForts  = m_engine.m_levelTable.getTableValue(TABLE_EFORTS, level);
		int numForests     = m_engine.m_levelTable.getTableValue(TABLE_FORESTS, level);
		int forestWidth    = m_engine.m_levelTable.getTableValue(TABLE_FWIDTH , level);
		int mapWidth       = m_engine.m_levelTable.getTableValue(TABLE_MWIDTH , level);
		randomizeMap(m_loader, numPlayerFarms, numEnemyFarms, numPlayerMines, 
							   numEnemyMines, numPlayerForts, numEnemyForts, mapWidth, numForests, forestWidth);
		
		m_engine.srand();
		
		m_map.registerNoteName("forest");
		m_map.registerNoteName("wall");
		m_map.registerNoteName("fort");
		m_map.registerNoteName("castle_player");
		m_map.registerNoteName("castle_enemy");
		m_map.getNeededImages(m_loader);
        
        // Runs after the map images are fetched; it turns the layout into terrain heights, castle
        // positions, forests, wall and fort units and element heights.
        processMap(m_loader);
        
        setScroll(0);
        // The border starts at the map's middle, so ownership starts split there.
        m_fixBorderX = FGFixed.toFixed(m_map.getWidth() / 2);
        m_bBorderMoved = false;
        
        m_resourceGainTimer.start(RESOURCE_DISTRIBUTION_TIME);
        m_engineeringTimer.start(m_engine.m_techValues[TECH_ENGINEERING]);
        
        m_aiDesiredUnitType = m_engine.rand() % 3;
        updateFarmsAndMines();
        
        // Bronze gives a side one free infantry unit with a military floater.
        for (int i = 0; i < 2; i++)
			if (hasTech(i, TECH_BRONZE))
			{
				int unitIdx = addUnit(CVUnit.TYPE_INFANTRY, i);
				if (unitIdx != -1)
					m_armies[i].m_units[unitIdx].addFloater(TECH_TYPE_MILITARY);
			}
        
        if (m_bExternalTutorial)
        	toTutorial();
        else
        	setMode(MODE_INTRO);
    }
    
    public void toExternalTutorialMode()
    {
    	m_bExternalTutorial = true;
    }
    
    /**
     * Quick play skips the taunt; a campaign shows it only when getCampaignEra differs between the
     * current and the next campaign level.
     */
    public void doSmackTalk()
    {
		if (m_bIsCampaign == false)
		{
	    	beginGameplay();
	    	return;
		}
	        
	    if (m_engine.getCampaignEra(m_engine.m_campaignLevel) != m_engine.getCampaignEra(m_engine.m_campaignLevel + 1))
			setMode(MODE_SMACKTALK);
	    else
	        beginGameplay();
    }
    
    /**
     * Enters play, saves through the engine, and resumes the campaign play clock.
     */
    public void beginGameplay()
    {
        setMode(MODE_PLAY);
        m_engine.save();
		m_engine.m_campaignPlayTime.resume();
    }

    /**
     * Ends the battle: the losing army starts its defeat animation, the view centers on its
     * castle, MODE_OVER pauses the action, and the win or lose sound plays.
     */
    public void win(int side)
    {
    	m_winner = side;
    	int losingSide = getOtherSide(m_winner);
        m_armies[losingSide].startLoseBattleAnim();
        autoScroll(m_armies[losingSide].m_unitsStart, SCROLL_REASON_WINLOSE);
    	setMode(MODE_OVER);
		m_engine.m_campaignPlayTime.pause();
    	if (m_winner == SIDE_PLAYER)
	        playSound(CVEngine.SND_WIN_LEVEL);
	    else
	        playSound(CVEngine.SND_LOSE_LEVEL);
    }
    
    /**
     * Switches mode and runs its entry work. Every mode except MODE_PLAY pauses units, shells and
     * timers, MODE_PLAY resumes them, and the soft keys are refreshed last.
     */
    public void setMode(int mode)
    {
    	m_mode = mode;
    	
    	if (m_mode == MODE_ARTILLERY)
    	{
    		// Maximum power is sqrt(gravity * map width); e.g. gravity 10 on a 1000-pixel map
    		// gives 100.
    		m_maxPower = FGFixed.toInt(FGFixed.sqrt(FGFixed.toFixed(m_engine.m_artilleryGravity * m_map.getWidth())));
    		centerScroll(m_armies[SIDE_PLAYER].m_unitsStart);
    		m_power = m_maxPower;
    		m_angle = 0;
    		// Aiming starts in the angle phase at angle 0 and full power, with the view on the
    		// player castle.
    		m_bSelectingAngle = true;
    		
    		m_bRedrawFull = true;
    		m_bArtilleryStutter = false;
    	}
    	else if (m_mode == MODE_TUTORIAL)
    	{
    		setTutorialStep(0);
    	}
    	else if (m_mode == MODE_OVER)
    	{
    		m_bGameInProgress = false;
    		
    		m_ignoreInputTimer.start(TIME_IGNORE_INPUT);
    	}
        else if (m_mode == MODE_INTRO)
        {
            m_introMsg.set("");
            if (m_bIsCampaign)
            {
                // Battle number cycles 1 to 5; campaign level 7 shows battle 3.
                int battle = m_engine.m_campaignLevel % 5 + 1;
                m_introMsg.add(m_engine.m_strings.getString("STR_BATTLE"));
                m_introMsg.add(" ");
                m_introMsg.add(battle);
                m_introMsg.add("\n\n");
            }

            switch (m_era)
            {
                case CVEngine.ERA_ANCIENT: m_introMsg.add(m_engine.m_strings.getString("STR_ANCIENT_ERA")); break;
                case CVEngine.ERA_FEUDAL: m_introMsg.add(m_engine.m_strings.getString("STR_FEUDAL_ERA" )); break;
                case CVEngine.ERA_REN: m_introMsg.add(m_engine.m_strings.getString("STR_REN_ERA"    )); break;
                case CVEngine.ERA_MODERN: m_introMsg.add(m_engine.m_strings.getString("STR_MODERN_ERA" )); break;
                default: break;
            }
            m_introTimer.start(TIME_INTRO);
            playSound(CVEngine.SND_START_LEVEL);
        }
    	
		if (m_mode == MODE_PLAY)
		{
    		m_bGameInProgress = true;
			resumeAction();
		}
		else
			pauseAction();

    	setSoftkeys();
    }
    
	public void centerScroll(int x)
	{
		setScroll(x - m_engine.getScreenWidth() / 2);
	}
    
	/**
	 * Keeps the view inside the map; e.g. a 960-pixel map on a 240-pixel screen allows 0 to 720.
	 */
	public void setScroll(int s)
	{
		int screenWidth = m_engine.getScreenWidth();
		m_scroll = s;
		if (m_scroll < 0)
			m_scroll = 0;
		if (m_scroll > m_map.getWidth() - screenWidth)
			m_scroll = m_map.getWidth() - screenWidth;
	}

	/**
	 * Pauses every unit slot, both shells, the resource timer, both armies and the campaign clock,
	 * and hides any popup.
	 */
	public void pauseAction()
	{
		m_bPaused = true;
		
		for (int i = 0; i < MAX_UNITS_PER_SIDE; i++)
		{
			m_armies[SIDE_PLAYER].m_units[i].pause();
			m_armies[SIDE_ENEMY ].m_units[i].pause();
		}
    	m_armies[SIDE_PLAYER].m_artillery.pause();
    	m_armies[SIDE_ENEMY ].m_artillery.pause();
		m_resourceGainTimer.pause();
		
		for (int i = 0; i < 2; i++)
			m_armies[i].pause();
        m_engine.m_campaignPlayTime.pause();
        m_bShowingPopup = false;
	}

	/**
	 * Undoes pauseAction for the same units, shells, timer, armies and clock.
	 */
	public void resumeAction()
	{
		m_bPaused = false;
		
		for (int i = 0; i < MAX_UNITS_PER_SIDE; i++)
		{
			m_armies[SIDE_PLAYER].m_units[i].resume();
			m_armies[SIDE_ENEMY ].m_units[i].resume();
		}
    	m_armies[SIDE_PLAYER].m_artillery.resume();
    	m_armies[SIDE_ENEMY ].m_artillery.resume();
		m_resourceGainTimer.resume();

		for (int i = 0; i < 2; i++)
			m_armies[i].resume();
        m_engine.m_campaignPlayTime.resume();
	}
	
    /**
     * Turns the generated layout into play data: edge heights per terrain tile, castle centers in
     * m_unitsStart and castle draw positions, forest ranges, wall and fort units, farm, mine and
     * tree heights on the terrain, artillery origins and the background y.
     */
    public void processMap(FGResLoader loader) 
    {
    	int i;
    	int maxY = 0; // lowest terrain bottom, used to place the background
    	
        // calculate the left and right heights of each terrain tile
        for (i = 0 ; i < m_numTerrainTiles; i++)
        {
        	int terrain = m_terrainTypes[i];
        	FGImage img = getTerrainTileImage(terrain);

        	int topY = m_terrainYValues[i];
   		    int bottomY = topY + img.getHeight();
        	switch (terrain)
        	{
        		// Down slopes run from top-left to bottom-right and up slopes the other way; every
        		// other tile is level at its top.
        		case TERRAIN_DOWN45 : case TERRAIN_DOWN22 : m_terrainLeftHeights[i] = topY;    m_terrainRightHeights[i] = bottomY; break;
        		case TERRAIN_UP22   : case TERRAIN_UP45   : m_terrainLeftHeights[i] = bottomY; m_terrainRightHeights[i] = topY; break;
        		default: m_terrainLeftHeights[i] = topY; m_terrainRightHeights[i] = topY; break;
        	}
        	if (maxY < bottomY)
        		maxY = bottomY;
        }
        
        // Stays -1 until a castle element is found.
        m_armies[SIDE_PLAYER].m_unitsStart = -1;
        m_armies[SIDE_ENEMY ].m_unitsStart = -1;

        m_numForests = 0;
        
        for (i = 0; i < m_map.getNumElements(); i++)
        {
            if (FGString.nativeEquals(m_map.getElementIDString(i), "castle_player"))
            {
                int x = m_map.m_xValues[i];
                int w = m_map.m_widths[i];
                m_armies[SIDE_PLAYER].m_unitsStart = x + w / 2;
                m_armies[SIDE_PLAYER].m_castleDrawLocX = m_armies[SIDE_PLAYER].m_unitsStart;
                // Castle art is centered on the castle element, with its bottom on the element's
                // bottom.
                m_armies[SIDE_PLAYER].m_castleDrawLocX -= m_armies[SIDE_PLAYER].m_castleGFX.getWidth() / 2;
                m_armies[SIDE_PLAYER].m_castleDrawLocY = m_map.m_yValues[i] + m_map.m_heights[i];
                m_armies[SIDE_PLAYER].m_castleDrawLocY -= m_armies[SIDE_PLAYER].m_castleGFX.getHeight();
            }
            else if (FGString.nativeEquals(m_map.getElementIDString(i), "castle_enemy"))
            {
                int x = m_map.m_xValues[i];
                int w = m_map.m_widths[i];
                m_armies[SIDE_ENEMY ].m_unitsStart = x + w / 2;
                m_armies[SIDE_ENEMY ].m_castleDrawLocX = m_armies[SIDE_ENEMY ].m_unitsStart;
                m_armies[SIDE_ENEMY ].m_castleDrawLocX -= m_armies[SIDE_ENEMY ].m_castleGFX.getWidth() / 2;
                m_armies[SIDE_ENEMY ].m_castleDrawLocY = m_map.m_yValues[i] + m_map.m_heights[i];
                m_armies[SIDE_ENEMY ].m_castleDrawLocY -= m_armies[SIDE_ENEMY ].m_castleGFX.getHeight();
            }
            else if (FGString.nativeEquals(m_map.getElementIDString(i), "forest"))
            {
                if (m_numForests >= MAX_FORESTS)
                {
	            	FGEngine.fatal("too many forests in map");
	            	return;
                }
                m_fixForestStarts[m_numForests] = FGFixed.toFixed(m_map.m_xValues[i]);
                m_fixForestEnds[m_numForests] = m_fixForestStarts[m_numForests] + FGFixed.toFixed(m_map.m_widths[i]);
                m_numForests++;
            }
        }
        
        // add walls and forts to map
        for (i = 0; i < m_map.getNumElements(); i++)
        {
        	int type = -1;
            if (FGString.nativeEquals(m_map.getElementIDString(i), "wall"))
				type = CVUnit.TYPE_WALL;
            if (FGString.nativeEquals(m_map.getElementIDString(i), "fort"))
				type = CVUnit.TYPE_FORT;
            if (type == -1)
            	continue;
            // Elements right of the map center become enemy walls or forts at their left edge; the
            // rest become player ones at their right edge, the edge facing the other side.
            int side = SIDE_PLAYER;
            int x = m_map.m_xValues[i];
			if (m_map.m_xValues[i] > m_map.getWidth() / 2)
				{ side = SIDE_ENEMY; }
			else
				{ x += m_map.m_widths[i]; }
			addUnit(type, side, x);
        }
        
        // get farms, mines, forests onto terrain
        for (i = 0; i < m_map.getNumElements(); i++)
        {
        	boolean bOnTerrain = false;
        	int offsetY = m_armies[SIDE_PLAYER].m_unitOffsetY;
            if (FGString.nativeEquals(m_map.getElementIDString(i), "mine"))
            	bOnTerrain = true;
            if (FGString.nativeEquals(m_map.getElementIDString(i), "farm"))
            	bOnTerrain = true;
            FGString str = new FGString(m_map.getElementName(i));
            if (str.startsWith("tree"))
            {
            	bOnTerrain = true;
            	offsetY *= 2;
            }
            if (bOnTerrain == false)
            	continue;
            // Placed by the terrain height under each element's center plus the unit y offset,
            // doubled for trees.
            int x = m_map.m_xValues[i] + m_map.m_widths[i] / 2;
            m_map.m_yValues[i] = getTerrainY(x) - m_map.m_heights[i] + offsetY;
        }
        
		// Shells start at the castle center, at the top of the castle art.
		m_armies[SIDE_PLAYER].m_artilleryStart.setXY(FGFixed.toFixed(m_armies[SIDE_PLAYER].m_unitsStart), FGFixed.toFixed(m_armies[SIDE_PLAYER].m_castleDrawLocY));
		m_armies[SIDE_ENEMY ].m_artilleryStart.setXY(FGFixed.toFixed(m_armies[SIDE_ENEMY ].m_unitsStart), FGFixed.toFixed(m_armies[SIDE_ENEMY ].m_castleDrawLocY));

        // Only large screens align the background with the lowest terrain bottom.
        if (CVEngine.isLarge())
        {
            m_backgroundY = maxY - m_background.getHeight();
        }
		else m_backgroundY = 0;
    }

    /**
     * Interpolates across one tile; e.g. with 24-pixel tiles x 30 is tile 1 at offset 6, and left
     * 100, right 112 give 100 + 6 * 12 / 24 = 103.
     */
    public int getTerrainY(int x)
    {
    	int gx = getGridX(x); // grid x
        
        if (gx < 0)
            return m_terrainLeftHeights[0]; // caller shouldn't do this
        if (gx >= m_numTerrainTiles)
            return m_terrainRightHeights[0]; // caller shouldn't do this
        
        x -= gx * TERRAIN_PIECE_WIDTH;
        int deltaY = m_terrainRightHeights[gx] - m_terrainLeftHeights[gx];
        return m_terrainLeftHeights[gx] + (x * deltaY) / TERRAIN_PIECE_WIDTH;
    }
    
    public int getGridX(int x)
    {
            return x / TERRAIN_PIECE_WIDTH;
    }

    /**
     * First slot whose unit is not valid, scanning from 0; -1 when all are used.
     */
    public int getAvailableUnit(int side)
    {
        for (int i = 0; i < MAX_UNITS_PER_SIDE; i++) 
            if (!m_armies[side].m_units[i].isValid())
                return i;
        return -1;
    }
    
	/**
	 * Returns side's existing wall or fort furthest toward the enemy, or null. The search starts
	 * from the side's own map edge, 0 for the player or the map width in fixed point for the
	 * enemy, and passed is strict, so a structure exactly at that edge is not chosen.
	 */
	public CVUnit getForwardWall(int side)
	{
		CVUnit firstWall = null;
		
		int best = 0;
		if (side == SIDE_ENEMY)
			best = FGFixed.toFixed(m_map.getWidth());
		for (int i = 0 ; i < MAX_UNITS_PER_SIDE; i++)
		{
    		CVUnit unit = m_armies[side].m_units[i];
			if (!unit.mechanicallyExists())
				continue;
			if (!unit.isFortOrWall())
				continue;
			if (!passed(unit.m_fixX, best, side))
				continue;

			best = unit.m_fixX;
			firstWall = unit;
		}
		
		return firstWall;
	}

	/**
	 * Ends the skirmish in both armies and resets the shared skirmish fields.
	 */
	public void clearSkirmish()
	{
		for (int i = 0; i < 2; i++)
			m_armies[i].clearSkirmish();
		
		m_skirmishUnitType = -1;
		m_fixSkirmishX1 = -1;
		m_fixSkirmishX2 = -1;
		m_bSkirmishExists = false;
		m_fixSkirmishCenter = -1;
	}

	/**
	 * Starts the one shared skirmish between two units of the same type on opposite sides, each
	 * first in its side's list and centered at alpha's x. A skirmish already running or a
	 * mismatched pair is fatal.
	 */
	public void beginSkirmish(CVUnit alpha, CVUnit beta)
	{
		if (m_bSkirmishExists) 
		{
			FGEngine.fatal("beginSkirmish called with skirmish in progress");
			return;
		}
		
		if (alpha.m_side == beta.m_side)
		{
			FGEngine.fatal("beginSkirmish called with two units that are on the same side");
			return;
		}
		
		if (alpha.m_type != beta.m_type)
		{
			FGEngine.fatal("beginSkirmish called with two units that are not the same type");
			return;
		}
		
		m_armies[alpha.m_side].m_skirmishers[0] = alpha;
        m_armies[beta.m_side].m_skirmishers[0] = beta;

        alpha.m_bInSkirmish = true;
        beta.m_bInSkirmish = true;
        
        m_armies[SIDE_PLAYER].m_numUnitsInSkirmish = 1;
        m_armies[SIDE_ENEMY].m_numUnitsInSkirmish = 1;
        
        m_skirmishUnitType = alpha.m_type;
        m_fixSkirmishCenter = alpha.m_fixX;
        m_bSkirmishExists = true;
        
        positionSkirmishers();
	}
	
	/**
	 * Appends a unit of the skirmish type to its side's list at index m_numUnitsInSkirmish, sets
	 * it moving and lines everyone up again; no skirmish or another type is fatal.
	 */
	public void addToSkirmish(CVUnit beta)
	{
		if (!m_bSkirmishExists) 
		{
			FGEngine.fatal("addToSkirmish called with no skirmish in progress");
			return;
		}
		
		if (beta.m_type != m_skirmishUnitType)			
		{
			FGEngine.fatal("addToSkirmish called with a unit that is not the skirmish type");
			return;
		}
		
		int side = beta.m_side;
        m_armies[side].m_skirmishers[m_armies[side].m_numUnitsInSkirmish] = beta;

        m_armies[side].m_numUnitsInSkirmish++;
        beta.m_bInSkirmish = true;
        beta.m_mode = CVUnit.MODE_MOVING;
        
        positionSkirmishers();
	}
	
	/**
	 * Removes a unit and every unit listed after it on that side, clearing their flags; e.g.
	 * removing index 1 of 4 leaves 1. A unit not in the list is ignored, and a side left empty
	 * ends the whole skirmish.
	 */
	public void removeFromSkirmish(CVUnit alpha)
	{
		int side = alpha.m_side;

        int i, index;
        
        index = -1;
        for (i = 0; i < m_armies[side].m_numUnitsInSkirmish; i++) 
        {
            if (m_armies[side].m_skirmishers[i] == alpha)
                index = i;
        }
        
        if (index == -1)
            return;
        
        for (i = index; i < m_armies[side].m_numUnitsInSkirmish; i++)
        {
        	m_armies[side].m_skirmishers[i].m_bInSkirmish = false;
            m_armies[side].m_skirmishers[i] = null;
        }
        
        m_armies[side].m_numUnitsInSkirmish = index;
        
        if (m_armies[side].m_numUnitsInSkirmish == 0)
        	clearSkirmish();
	}
	
	/**
	 * Lines units up from the center outward, player units to the left and enemy units to the
	 * right, SKIRMISH_OFFSET apart; X1 and X2 lie one spacing beyond the last unit. e.g. center
	 * 100 with 3 player units gives 100, 96, 92 and X1 at 88.
	 */
	public void positionSkirmishers()
	{
		if (!m_bSkirmishExists)
			return;
		
        for (int i = 0; i < m_armies[SIDE_PLAYER].m_numUnitsInSkirmish; i++)
            m_armies[SIDE_PLAYER].m_skirmishers[i].m_fixX = m_fixSkirmishCenter - FGFixed.toFixed(i * SKIRMISH_OFFSET);
        
        for (int i = 0; i < m_armies[SIDE_ENEMY].m_numUnitsInSkirmish; i++)
        	m_armies[SIDE_ENEMY].m_skirmishers[i].m_fixX = m_fixSkirmishCenter + FGFixed.toFixed(i * SKIRMISH_OFFSET);
        
        m_fixSkirmishX1 = m_fixSkirmishCenter - FGFixed.toFixed(m_armies[SIDE_PLAYER].m_numUnitsInSkirmish * SKIRMISH_OFFSET);
        m_fixSkirmishX2 = m_fixSkirmishCenter + FGFixed.toFixed(m_armies[SIDE_ENEMY].m_numUnitsInSkirmish * SKIRMISH_OFFSET);
	}
	
	/**
	 * True when fixX has gone past the back end of that side's line: X1 for the player, X2 for the
	 * enemy.
	 */
	public boolean intersectsSkirmish(int fixX, int side)
	{
		if (!m_bSkirmishExists)
			return false;
		
		int fixCompare;
		
		if (side == SIDE_PLAYER)
			fixCompare = m_fixSkirmishX1;
		else
			fixCompare = m_fixSkirmishX2;

		return passed(fixX, fixCompare, side);
	}
	
	/**
	 * Drops dead skirmishers, moves the center by the larger side's push, stops it at forward
	 * walls, checks whether a castle center was crossed, lets infantry drag the border, and
	 * repositions the units.
	 */
	public void tickSkirmish()
	{
		if (!m_bSkirmishExists)
			return;
		
        int i;
        
		for (int side = 0; side < 2; side++)
        	for (i = 0; i < m_armies[side].m_numUnitsInSkirmish; i++)
        	{
        		CVUnit skirmisher = m_armies[side].m_skirmishers[i];
				if (!skirmisher.mechanicallyExists())
				{
					removeFromSkirmish(skirmisher);
	        		continue;
				}
        	}

		if (!m_bSkirmishExists)
			return;
        
        // Push follows the head-count difference: two or more extra units push at the lead unit's
        // full desired speed, one extra at m_pushPct percent of it, equal counts not at all, and
        // enemy pushes are negative. e.g. 20 pixels per second at 50 percent gives 10.
        int fixOffset = 0;
    	int numPlayer = m_armies[SIDE_PLAYER].m_numUnitsInSkirmish;
    	int numEnemy  = m_armies[SIDE_ENEMY ].m_numUnitsInSkirmish;
        if (numPlayer >= numEnemy + 2)
        	fixOffset = m_armies[SIDE_PLAYER].m_skirmishers[0].getFixDesiredMovement();
        else if (numPlayer == numEnemy + 1)
        	fixOffset = FGFixed.divide(FGFixed.multiply(
        									m_armies[SIDE_PLAYER].m_skirmishers[0].getFixDesiredMovement(), 
        									FGFixed.toFixed(m_engine.m_pushPct)), 
        									FGFixed.toFixed(100));
        else if (numEnemy == numPlayer + 1)
        	fixOffset = FGFixed.divide(FGFixed.multiply(-
        									m_armies[SIDE_ENEMY].m_skirmishers[0].getFixDesiredMovement(), 
        									FGFixed.toFixed(m_engine.m_pushPct)), 
        									FGFixed.toFixed(100));
        else if (numEnemy >= numPlayer + 2)
        	fixOffset = -m_armies[SIDE_ENEMY].m_skirmishers[0].getFixDesiredMovement();
        
        int dt = FGFixed.toFixed(m_engine.getTickTime());
		m_fixSkirmishCenter = FGGeometry.applyPPSVel(m_fixSkirmishCenter, fixOffset, dt);

		// A forward wall stops the center at its x, and the attacking side's skirmishers then try
		// to attack.
		CVUnit wall0 = getForwardWall(SIDE_PLAYER);
		CVUnit wall1 = getForwardWall(SIDE_ENEMY );
        if (wall0 != null)
        	if (m_fixSkirmishCenter < wall0.m_fixX)
        	{
        		m_fixSkirmishCenter = wall0.m_fixX;
        		for (int j = 0 ; j < m_armies[SIDE_ENEMY].m_numUnitsInSkirmish; j++)
        			m_armies[SIDE_ENEMY].m_skirmishers[j].tryAttack();
        	}
        if (wall1 != null)
        	if (m_fixSkirmishCenter > wall1.m_fixX)
        	{
        		m_fixSkirmishCenter = wall1.m_fixX;
        		for (int j = 0; j < m_armies[SIDE_PLAYER].m_numUnitsInSkirmish; j++)
        			m_armies[SIDE_PLAYER].m_skirmishers[j].tryAttack();
        	}

        // check for player loss/win condition
        int fixXPlayer = FGFixed.toFixed(m_armies[SIDE_PLAYER].m_unitsStart);
        int fixXEnemy  = FGFixed.toFixed(m_armies[SIDE_ENEMY ].m_unitsStart);
        // Crossing a castle center ends the battle; reaching it exactly does not, since passed is
        // strict.
        if (passed(m_fixSkirmishCenter, fixXPlayer, SIDE_ENEMY))
        {
        	win(SIDE_ENEMY);
        }
        if (passed(m_fixSkirmishCenter, fixXEnemy , SIDE_PLAYER))
        {
        	win(SIDE_PLAYER);
        }

        // Only infantry skirmishes carry the border, and only when the center has moved past it;
        // that also sets m_bBorderMoved, which skips Mass Media drift this tick.
        if (m_skirmishUnitType == CVUnit.TYPE_INFANTRY)
        {
        	if (passed(m_fixSkirmishCenter, m_fixBorderX, SIDE_ENEMY ))
        	{
	        	m_fixBorderX = m_fixSkirmishCenter;
	        	m_bBorderMoved = true;
        	}
        	if (passed(m_fixSkirmishCenter, m_fixBorderX, SIDE_PLAYER))
        	{
	        	m_fixBorderX = m_fixSkirmishCenter;
	        	m_bBorderMoved = true;
        	}
        }

        positionSkirmishers();
	}

	/**
	 * Sweeps the angle or power as a triangle wave: elapsed time rises to half the timer, then
	 * mirrors back down, and is scaled by period; e.g. with a period of 1000 the timer runs 2000,
	 * and at 1500 the angle is 500 * 60 / 1000 = 30. When the timer runs out, one tick flags a
	 * full redraw and holds at 0, and the next restarts it.
	 */
	public void tickArtillery()
	{
		int period = getArtilleryUITime(m_bSelectingAngle);
		if (m_artilleryUITimer.isOver())
		{
			if (m_bArtilleryStutter)
			{
				m_bArtilleryStutter = false;
				m_artilleryUITimer.start(period * 2);
			}
			else
			{
				m_bArtilleryStutter = true;
				m_bRedrawFull = true;
			}
		}
		
		int elapsed = m_artilleryUITimer.elapsedTime();
		if (elapsed >= m_artilleryUITimer.totalTime() / 2)
			elapsed = m_artilleryUITimer.totalTime() - elapsed;
		
		if (m_bSelectingAngle)
		{
			m_angle = elapsed * MAX_ANGLE / period;
			if (m_angle < 0)
				m_angle = 0;
			if (m_angle > MAX_ANGLE)
				m_angle = MAX_ANGLE;
		}
		else
		{
			m_power = elapsed * m_maxPower / period;
			if (m_power < 0)
				m_power = 0;
			if (m_power > m_maxPower)
				m_power = m_maxPower;
		}
	}
	
	/**
	 * Right soft cancels aiming without firing. Fire in the angle phase locks the angle and starts
	 * the power phase, with the timer started at 0 so the stutter path restarts it. Fire in the
	 * power phase launches the shot, records it for the markers, charges ore, returns to play and
	 * tracks the shell. Scroll keys force a full redraw.
	 */
	public void keyArtillery(int key)
	{
		if (key == m_engine.AVK_RIGHT_SOFT)
		{
			setMode(MODE_PLAY);
			m_bTrackArtillery = false;
			return;
		}
		if (key == m_engine.AVK_FIRE)
		{
			if (m_bSelectingAngle)
			{
				m_power = 0;
				m_artilleryUITimer.start(0);
				m_bSelectingAngle = false;

				m_bRedrawFull = true;
				m_bArtilleryStutter = false;
			}
			else
			{
				m_lastPower = m_power;
				m_lastAngle = m_angle;
				m_bTrackArtillery = true;
				m_armies[SIDE_PLAYER].m_artillery.fireAP(m_angle, m_power);
				m_armies[SIDE_PLAYER].m_ore -= m_engine.m_artilleryCost;
				setMode(MODE_PLAY);
				blinkIcon(-1);
				playArtilleryFire(SIDE_PLAYER);
			}
		}
		
		if (checkScrollKeys(key))
			m_bRedrawFull = true;
	}

	/**
	 * A side can fire when it has no shell flying and at least one shot's ore; the enemy also
	 * needs m_bEnemyCanFire.
	 */
	public boolean canFireArtillery(int side)
	{
		if (!m_bEnemyCanFire)
		{
			if (side == SIDE_ENEMY )
				return false;
		}
		
		if (m_armies[side].m_artillery.m_bActive)
			return false;

		if (m_armies[side].m_ore < m_engine.m_artilleryCost)
			return false;

		return true;
	}

	/**
	 * Inclusive test of a fixed-point x against each forest's range.
	 */
	public boolean isInForest(int fixX)
	{
		for (int j = 0; j < m_numForests; j++)
			if ((fixX >= m_fixForestStarts[j]) && (fixX <= m_fixForestEnds[j]))
				return true;
		
		return false;
	}
	
	/**
	 * Scales an enemy payout by the difficulty percentage; e.g. 5 at 120 gives 6.
	 */
	public int getEnemyProduction(int base, boolean bFood)
	{
		if (bFood)
			return (base * m_diffProduceFood) / 100;
		return(base * m_diffProduceOre) / 100;
	}

	/**
	 * Radio divides the miss spread by its percentage; e.g. 10 with a tech value of 200 gives 5.
	 */
	public int getEnemyDeviance()
	{
		int deviance = m_diffMiss;
		
		if (hasTech(SIDE_ENEMY, TECH_RADIO))
		{
			deviance = m_diffMiss * 100 / m_engine.m_techValues[TECH_RADIO];
		}
		
		return deviance;
	}
	
	public void popup(String str)
	{
		m_bShowingPopup = true;
		m_popupStr.set(str);
		m_popupTimer.start(TIME_POPUP_DURATION);
	}
	
	/**
	 * Blink length as percent of the bar; e.g. a cost of 60 against a bar maximum of 90 gives 66.
	 */
	public void blinkUI(boolean bBlinkingFoodBar, int cost)
	{
		m_bBlinkingFoodBar = bBlinkingFoodBar;
		if (m_bBlinkingFoodBar)
			m_blinkPct = cost * 100 / getFoodBarMax();
		else
			m_blinkPct = cost * 100 / getOreBarMax();
		m_uiBlinkTimer.start(TIME_HUDBLINK);
	}

	public void blinkIcon(int icon)
	{
		m_blinkIcon = icon;
		m_iconBlinkTimer.start(TIME_HUDBLINK);
	}

	/**
	 * Era-specific art: both armies, on large screens the back_ era layout, tree images (only
	 * tree2 on small screens, matching randomizeMap), and smoke frames.
	 */
	public void registerNeededGameResources(FGResLoader loader)
	{
		for (int i = 0; i < 2; i++)
			m_armies[i].registerNeededResources(loader);

        if (CVEngine.isLarge())
        {
    		FGString str = new FGString();
    		str.add("back_");
    		str.add(m_era);
    		str.add(".lyt");
    		m_background.init(str.getNativeString());
    		m_background.registerNeededImages(loader);
        }
		
        if (CVEngine.isSmall())
        {
            loader.registerImage("tree2.png");
        }
        else
        {
            loader.registerImage("tree1.png");
            loader.registerImage("tree2.png");
            loader.registerImage("tree3.png");
        }
        
        loader.registerImageSet("smoke", ".png", NUM_SMOKE_FRAMES, false, false);
	}
	
    /**
     * Fetches the era art registered above and resets the cloud drift.
     */
    public void getNeededGameResources(FGResLoader loader)
    {
        if (CVEngine.isLarge())
            m_background.getNeededImages(loader);
        
        m_fixCloudOffset = 0;

    	for (int i = 0; i < 2; i++)
    		m_armies[i].getNeededResources(loader);
    }

    public void clearGameArt()
    {
    	m_map.clearArt();

        if (CVEngine.isLarge())
            m_background.clearArt();
		
		for (int i = 0; i < 2; i++)
    		m_armies[i].clearArt();
    }

    /**
     * Looks up the string STR_CIVNAME_ followed by the numeric civ ID.
     */
    public String getCivName(int civID)
    {
    	FGString str = new FGString();
    	str.set("STR_CIVNAME_");
    	str.add(civID);
    	return m_engine.m_strings.getString(str.getNativeString());
    }

    /**
     * Lowest allowed terrain top, two pieces above the map bottom.
     */
    private int getTerrainMaxY()
    {
        return m_map.getHeight() - TERRAIN_PIECE_WIDTH * 2;
    }
    
    /**
     * Generates the layout: a flat castle pad at each end, a weighted random walk of slopes
     * between them, castles, forests with rows of trees, farms, mines and forts spread over each
     * side's half, and one wall near each end. The element count reserved in initManual has to
     * match what is placed.
     */
    private void randomizeMap(FGResLoader loader,
    			 int numPlayerFarms, int numEnemyFarms, int numPlayerMines,
    			 int numEnemyMines, int numPlayerForts, int numEnemyForts, int mapWidthPct, int numForests, int forestWidth)
    {
        // Map width is a percentage of the screen width; e.g. 400 percent of 240 pixels is 960, or
        // 40 pieces of 24.
        int mapWidth = mapWidthPct * m_engine.getScreenWidth() / 100;
        int startSize = CASTLE_FLAT_LENGTH;
        
        int numPieces = mapWidth / TERRAIN_PIECE_WIDTH;
        int width     = forestWidth * TERRAIN_PIECE_WIDTH; // width of each forest
        int treesWidth = 1;
        if (CVEngine.isSmall())
        	treesWidth = loader.getImage("tree2.png").getWidth();
        else
        	treesWidth = loader.getImage("tree1.png").getWidth() / 2;
        // Trees per forest is forest width over tree spacing; larger screens space trees at half a
        // tree1 width.
        int treesNum  = (width / treesWidth);
        // Every farm, mine and fort, each forest and its trees, two castles and two walls.
        int totalEntries = numPlayerFarms + numEnemyFarms + numPlayerMines + numEnemyMines + numPlayerForts + numEnemyForts + numForests + numForests * treesNum + 2 + 2;
        m_map.initManual(totalEntries, 0xff00ff, mapWidth, m_engine.getScreenHeight());
        
        int minY = 80 * m_map.getHeight() / 100; // highest location on the map for terrain pieces

        int maxY = getTerrainMaxY();
        // When the terrain band is empty, the upper bound moves to 90 percent of the height so the
        // roll below has a range.
        if (minY == maxY)
        	maxY = 90 * m_map.getHeight() / 100;

        int y              = minY + m_engine.rand() % (maxY - minY);
        int weightRoll     = 0; // used to pick a weighted random terrain type
        
        for (int i = 0; i < MAX_TERRAIN_PIECES; i++)
        	m_cornerClipTypes[i] = -1;
        
        int mapIndex = 0;
        
        for (int i = 0; i < startSize; i++)
        {
        	m_terrainTypes[mapIndex] = TERRAIN_FLAT;
        	m_terrainYValues[mapIndex] = y;
        	mapIndex++;
        }
        
        int[] weights = new int[5];
        
        // Middle tiles fill the width between both pads plus one; e.g. 40 pieces with 5-piece pads
        // give 31.
        int middleSize = numPieces - startSize * 2 + 1; 

        int lastOne = TERRAIN_FLAT;
        for (int i = 0; i < middleSize; i++)
        {
            if (mapIndex == 33)
                startSize = 5;
            
            // Weights favor continuing the last slope direction or going flat; e.g. after a down
            // slope the two down kinds get 50 of 100.
            switch (lastOne)
            {
                case TERRAIN_DOWN45:
                case TERRAIN_DOWN22:
                {
                    weights[TERRAIN_DOWN45] = 25;
                    weights[TERRAIN_DOWN22] = 25;
                    weights[TERRAIN_FLAT  ] = 30;
                    weights[TERRAIN_UP22  ] = 10;
                    weights[TERRAIN_UP45  ] = 10;
                    break;
                }
                case TERRAIN_FLAT:
                {
                    weights[TERRAIN_DOWN45] = 20;
                    weights[TERRAIN_DOWN22] = 20;
                    weights[TERRAIN_FLAT  ] = 20;
                    weights[TERRAIN_UP22  ] = 20;
                    weights[TERRAIN_UP45  ] = 20;
                    break;
                }
                case TERRAIN_UP22:
                case TERRAIN_UP45:
                {
                    weights[TERRAIN_DOWN45] = 10;
                    weights[TERRAIN_DOWN22] = 10;
                    weights[TERRAIN_FLAT  ] = 30;
                    weights[TERRAIN_UP22  ] = 25;
                    weights[TERRAIN_UP45  ] = 25;
                    break;
                }
            }
            
            // Above the top bound up slopes are barred; below the bottom bound down slopes are,
            // and after a down slope flat too, since a flat tile after a down tile steps lower.
            if (m_terrainYValues[mapIndex - 1] < minY)
            {
                weights[TERRAIN_UP22] = 0;
                weights[TERRAIN_UP45] = 0;
            }
            
            if (m_terrainYValues[mapIndex - 1] > maxY)
            {
                weights[TERRAIN_DOWN22] = 0;
                weights[TERRAIN_DOWN45] = 0;

                if ((lastOne == TERRAIN_DOWN22) || (lastOne == TERRAIN_DOWN45))
                	weights[TERRAIN_FLAT] = 0;
            }
            
            // TERRAIN_UP45 never follows TERRAIN_DOWN45.
            if (lastOne == TERRAIN_DOWN45)
            	weights[TERRAIN_UP45] = 0;
            
            weightRoll = 0;
            for (int j = 0; j < 5; j++)
            	weightRoll += weights[j];
            
            // Weighted pick: subtract each weight from a roll below the total until it goes
            // negative; e.g. weights 25, 25, 30, 10, 10 and roll 55 pick flat.
            weightRoll = m_engine.rand() % weightRoll;
            int randomType = TERRAIN_FLAT;
            
            for (int j = 0; j < 5; j++) 
            {
                weightRoll -= weights[j];
                if (weightRoll < 0)
                {
                    randomType = j;
                    break;
                }
            }
            
            lastOne = randomType;
            addTerrainCell(loader, mapIndex, randomType);
            mapIndex++;
        }
        
        for (int i = 0; i < startSize; i++)
        {
        	addTerrainCell(loader, mapIndex, TERRAIN_FLAT);
        	mapIndex++;
        }

        m_numTerrainTiles = mapIndex;
        // The enemy castle sits at the height of the last tile and the player castle at the first.
        y = m_terrainYValues[m_numTerrainTiles - 1];
        startSize = CASTLE_FLAT_LENGTH;
        int edge = 0;

        int index = 0;
        addCastle(SIDE_PLAYER, m_terrainYValues[0], index);
        index++;
        addCastle(SIDE_ENEMY, y, index);
        index++;
        // Forest x is rolled between the castle pads and shifted left by half a forest width.
        edge += startSize * TERRAIN_PIECE_WIDTH;

        int dX = edge;
        int dW = m_map.getWidth()  - edge * 2;
        
        // forests
        FGString element = new FGString();
        for (int i = 0; i < numForests; i++)
        {
            int x1 = dX + m_engine.rand()% dW - width / 2;
            int w = width;
            
            m_map.setImage(index, x1, 0, true, w, 5, "invalid", "forest", false);
            index++;
            
            // Trees form a centered row inside the forest, treesWidth apart.
            int x2 = x1 + (w - treesNum * treesWidth) / 2;
            for (int j = 0; j < treesNum; j++)
            {
                element.set("tree");
                int treeNum = m_engine.rand() % 3 + 1;
                if (CVEngine.isSmall())
	                treeNum = 2;
                element.add(treeNum);
                element.add(".png");
                FGImage tree = loader.getImage(element.getNativeString());
                m_map.setImage(index, x2, 0, false, tree.getWidth(), tree.getHeight(), element.getNativeString(), "", false);
                index++;
                x2 += treesWidth;
            }
        }

        // Each side's farms, mines and forts share one slot array, so none of them land in the
        // same slot.
        int numSidePlayer = numPlayerFarms + numPlayerMines + numPlayerForts;
        boolean[] filledPlayer = new boolean[numSidePlayer];
        for (int i = 0; i < numSidePlayer; i++)
        	filledPlayer[i] = false;
        
        int numSideEnemy = numEnemyFarms + numEnemyMines + numEnemyForts;
        boolean[] filledEnemy = new boolean[numSideEnemy];
        for (int i = 0; i < numSideEnemy; i++)
        	filledEnemy[i] = false;
        
        for (int i = 0; i < numPlayerFarms; i++)
        {
        	// The starting image is replaced by the owner's image in updateFarmsAndMines.
        	String filename = "farmRed.png";
        	if (CVEngine.isSmall())
	            filename = "farmBlue.png";
        	index += addPartitionedElement(index, loader, filename, "farm", SIDE_PLAYER, numSidePlayer, filledPlayer);
        }
        for (int i = 0; i < numPlayerMines; i++)
        {
        	String filename = "mineRed.png";
        	if (CVEngine.isSmall())
	            filename = "mineBlue.png";
        	index += addPartitionedElement(index, loader, filename, "mine", SIDE_PLAYER, numSidePlayer, filledPlayer);
        }
        for (int i = 0; i < numPlayerForts; i++)
        	index += addPartitionedElement(index, loader, "invalid", "fort", SIDE_PLAYER, numSidePlayer, filledPlayer);

        for (int i = 0; i < numEnemyFarms; i++)
        	index += addPartitionedElement(index, loader, "farmBlue.png", "farm", SIDE_ENEMY, numSideEnemy, filledEnemy);
        for (int i = 0; i < numEnemyMines; i++)
        	index += addPartitionedElement(index, loader, "mineBlue.png", "mine", SIDE_ENEMY, numSideEnemy, filledEnemy);
        for (int i = 0; i < numEnemyForts; i++)
        	index += addPartitionedElement(index, loader, "invalid", "fort", SIDE_ENEMY, numSideEnemy, filledEnemy);

        // Walls stand one piece inside each pad: 4 pieces from the left, and 4 pieces plus their
        // 8-pixel width from the right.
        int wallSize = CASTLE_FLAT_LENGTH - 1;

        dX = width = wallSize * TERRAIN_PIECE_WIDTH;
        m_map.setImage(index, dX, 0, false, 8, 8, "invalid", "wall", false);
        index++;
        dX = m_map.getWidth() - width - 8;
        m_map.setImage(index, dX, 0, false, 8, 8, "invalid", "wall", false);
        index++;
        
        // When addPartitionedElement places fewer elements than reserved, the shortfall shows up
        // here as a printed count mismatch.
        if (m_map.m_numElements != index)
        {
        	FGString err = new FGString();
        	err.add("element count mismatch in randomizeMap: ");
        	err.add(m_map.m_numElements);
        	err.add(" != ");
        	err.add(index);
        	System.out.println(err.getNativeString());
        	return;
        }
    }
    
	/**
	 * Places one element in a random free slot of the side's half, which starts 5 pieces in for
	 * the player or at the middle for the enemy and spans map width / 2 - 5 pieces, cut into
	 * numEntries slots. Returns 1 when placed, 0 when all slots are taken or 50 random picks found
	 * only filled ones.
	 */
	private int addPartitionedElement(int index, FGResLoader loader, String imageName, String locationName, int side, int numEntries, boolean[] filled)
	{
		int width     = 5 * TERRAIN_PIECE_WIDTH;
		int dX        = m_map.getWidth() / 2 - width;
		int edge      = width;
		
		if (side == SIDE_ENEMY)
			edge = m_map.getWidth() / 2;
		
		boolean bFilled = true;
		for (int i = 0; i < numEntries; i++)
			if (!filled[i])
				bFilled = false;
		if (bFilled)
			return 0;

		int slot = 0;
		int timer = 0;
		do
		{
			timer++;
			if (timer > 50)
				return 0;
			slot = m_engine.rand() % numEntries;
		} 
		while (filled[slot] == true);
		filled[slot] = true;

		// Names that are not loaded, such as invalid for forts, get an 8 by 8 box.
		int imgWidth = 8;
		int imgHeight = 8;

		if (loader.isResourceLoaded(imageName))
		{
			FGImage img = loader.getImage(imageName);
			imgWidth = img.getWidth();
			imgHeight = img.getHeight();
		}
		
		int localEdge = edge + slot * dX / numEntries;
		int localDX   = dX / numEntries;
		
		// e.g. map 960 with 24-pixel pieces and 3 player entries: dX 360, slot 1 starts at 120 +
		// 120 = 240, and x is 240 to 359 minus half the image width.
		int x = localEdge + m_engine.rand() % localDX - imgWidth / 2;
		
		m_map.setImage(index, x, 0, false, imgWidth, imgHeight, imageName, locationName, false);
		return 1;
	}

    /**
     * Puts the player castle at the left edge and the enemy castle flush with the right edge, each
     * with its bottom at the given terrain y.
     */
    private void addCastle(int side, int baseYPieceLevel, int index)
    {
    	int x;
        FGString name;
       	FGImage img;
        
       	img = m_armies[side].m_castleGFX;
        if (side == SIDE_PLAYER)
        {
           	x = 0;
            name = new FGString("castle_player");
        }
        else
        {
           	x = m_map.getWidth() - img.getWidth();
            name = new FGString("castle_enemy");
        }
        
       	int y = baseYPieceLevel - img.getHeight();
        y += 4; // sink the castle slightly into the terrain
        
       	m_map.setImage(index, x, y, false, img.getWidth(), img.getHeight(), "invalid", name.getNativeString(), true);
    }

    private void addTerrainCell(FGResLoader loader, int id, int type)
    {
        doAddTerrainCell(loader, id, type, true);
    }
    
    /**
     * Sets tile id's top y from tile id - 1, so id must be at least 1. After a down tile the new
     * tile steps down by the previous tile's height; an up tile after anything else steps up by
     * its own height; an up tile after a down tile shares its bottom. Steps also mark a corner
     * clip: CLIPL on the new tile when going up, CLIPR on the previous tile when going down.
     */
    private void doAddTerrainCell(FGResLoader loader, int id, int type, boolean bRecurse)
    {
        int maxY = getTerrainMaxY();

        int index = id - 1;
        
        int lastType = m_terrainTypes[index];
        
        FGImage img = getTerrainTileImage(type);
        FGImage lastImg = getTerrainTileImage(lastType);

        boolean bLastDown = (lastType == TERRAIN_DOWN45) || (lastType == TERRAIN_DOWN22);
        int step = 0; // -1: step up, 1: step down below the previous piece
        boolean bClip = true;
        
        switch (type) 
        {
            case TERRAIN_DOWN45:
            case TERRAIN_DOWN22:
            case TERRAIN_FLAT:
                if (bLastDown)
                    step = 1;
                break;
            case TERRAIN_UP22:
            case TERRAIN_UP45:
                if (bLastDown)
                    bClip = false; // concave up
                else
                    step = -1;
                break;
            default: FGEngine.fatal("Unknown terrain type sent to addTerrainTile"); return;
        }
        
        int y = m_terrainYValues[index];
        
        if (step == -1)
            y -= img.getHeight();
        else if (step == 1)
        	y += lastImg.getHeight();
        else if (bClip == false)
        	y += lastImg.getHeight() - img.getHeight();
        
        // A tile that would reach the bottom bound is retried once as TERRAIN_UP22, with no
        // further check.
        if (bRecurse && (y >= maxY))
        {
        	doAddTerrainCell(loader, id, TERRAIN_UP22, false);
            return;
        }
        
        m_terrainTypes[id] = type;
        m_terrainYValues[id] = y;
        
        if (step == -1)
            m_cornerClipTypes[id] = TERRAIN_CLIPL;
        else if (step == 1)
        	m_cornerClipTypes[index] = TERRAIN_CLIPR;
    }
    
    public void setMapImage(int index, int x, int y, boolean isForeGround, int width, int height, String imageName,
                            String locationName, boolean isLocation)
    {
    	m_map.setImage(index, x, y, isForeGround, width, height, imageName, locationName, isLocation);
    }

    public String getTerrainTileFileName(int type)
    {
    	return m_terrainTileFileNames[type].getNativeString();
    }
    
    /**
     * Entries are filled by getNeededResources and are null before it.
     */
    public FGImage getTerrainTileImage(int type)
    {
    	return m_terrainTileImages[type];
    }

    /**
     * e.g. TECH_MINING (11) needs science level 1 and TECH_STEAM (26) needs engineering level 6.
     */
    public boolean hasTech(int side, int requiredTech)
    {
    	if (requiredTech < 10)
    	{
    		if (m_armies[side].m_militaryTechLevel >= requiredTech)
    			return true;
    		return false;
    	}
    	if (requiredTech < 20)
    	{
    		if (m_armies[side].m_scienceTechLevel >= requiredTech - 10)
    			return true;
    		return false;
    	}
    	
		if (m_armies[side].m_engineeringTechLevel >= requiredTech - 20)
			return true;
		return false;
    }
   
    /**
     * Applies the tech's percentage only when side has it; e.g. 40 at 75 gives 30.
     */
    public int percentifyTech(int stat, int side, int requiredTech)
    {
    	if (hasTech(side, requiredTech) == false)
    		return stat;
    	int percent = m_engine.m_techValues[requiredTech];
    	return percentify(stat, percent);
    }
    
    /**
     * Integer scaling that truncates; e.g. 99 at 50 gives 49.
     */
    public int percentify(int stat, int percent)
    {
    	return stat * percent / 100;
    }
    
    /**
     * Non-structures return 1. Walls and forts use the per-difficulty player or enemy HP, forts
     * scaled by m_fortHPPct, then Plastics or else Masonry; e.g. 100 HP, forts at 150 and Masonry
     * at 120 give 180.
     */
    public int getStartHP(int type, int side)
    {
    	if ((type != CVUnit.TYPE_WALL) && (type != CVUnit.TYPE_FORT))
    		return 1;
    	
    	int hp = m_engine.m_plrWallHPs[m_difficulty];
    	if (side != SIDE_PLAYER)
    		hp = m_engine.m_enemyWallHPs[m_difficulty];
    	
    	if (type == CVUnit.TYPE_FORT)
    		hp = percentify(hp, m_engine.m_fortHPPct);
    	if (hasTech(side, TECH_PLASTICS))
    		hp = percentifyTech(hp, side, TECH_PLASTICS);
    	else
    		hp = percentifyTech(hp, side, TECH_MASONRY);

    	return hp;
    }
    
    /**
     * Impact width, widened or narrowed by Chemistry's percentage when side has it.
     */
    public int getArtilleryImpactWidth(int side)
    {
    	return percentifyTech(m_engine.m_artilleryImpactWidth, side, TECH_CHEMISTRY);
    }
    
    /**
     * Base cost, then the unit's cost tech, then the civ's multiplier, each step truncating; e.g.
     * 50 at 80 then at 90 gives 40 then 36.
     */
    public int getUnitCost(int side, int type)
    {
    	int cost = m_engine.m_unitCosts[type];

        if (type == CVUnit.TYPE_INFANTRY) cost = percentifyTech(cost, side, TECH_IRON);
        if (type == CVUnit.TYPE_RANGED)   cost = percentifyTech(cost, side, TECH_CIVIL);
        if (type == CVUnit.TYPE_MOBILE)   cost = percentifyTech(cost, side, TECH_FEUDALISM);

        if (m_armies[side].m_civID == CVEngine.CIV_JAPANESE) // Japan
        {
            if (type == CVUnit.TYPE_MOBILE) cost = percentify(cost, m_engine.m_japanMobileCost);
            else if (type == CVUnit.TYPE_RANGED) cost = percentify(cost, m_engine.m_japanRangedCost);
        }
        if (m_armies[side].m_civID == CVEngine.CIV_RUSSIANS) // Russia
        {
            if (type == CVUnit.TYPE_INFANTRY) cost = percentify(cost, m_engine.m_russiaInfantryCost);
            else if (type == CVUnit.TYPE_MOBILE) cost = percentify(cost, m_engine.m_russiaMobileCost);
        }
        if (m_armies[side].m_civID == CVEngine.CIV_AMERICANS) // USA
        {
            if (type == CVUnit.TYPE_RANGED) cost = percentify(cost, m_engine.m_usaRangedCost);
        }
    	
    	return cost;
    }
    
    /**
     * Sweep period for the angle or power phase, scaled by Radio when the player has it.
     */
    public int getArtilleryUITime(boolean bAngleSelect)
    {
    	int period = m_engine.m_artilleryPowerPeriod;
    	if (bAngleSelect)
    		period = m_engine.m_artilleryAnglePeriod;
    	return percentifyTech(period, SIDE_PLAYER, TECH_RADIO);
    }
    
    /**
     * An unknown type selects no icon and adds nothing.
     */
    public void addTechFloater(int x, int type)
    {
    	FGImage img = null;
    	switch (type)
    	{
    		case TECH_TYPE_MILITARY    : img = m_engine.m_UIMode.m_milTechIcon; break;
    		case TECH_TYPE_SCIENCE     : img = m_engine.m_UIMode.m_sciTechIcon; break;
    		case TECH_TYPE_ENGINEERING : img = m_engine.m_UIMode.m_engTechIcon; break;
    	}
    	if (img == null)
    		return;
    	addFloater(x, img);
    }
    
    /**
     * Takes the first free slot, dropping the floater when all are busy; it starts centered on x,
     * raised above the terrain by the wall sprite's height and its own height.
     */
    public void addFloater(int x, FGImage img)
    {
    	int i;
    	int index = -1;
    	for (i = 0; i < MAX_FLOATERS; i++)
    		if (m_bFloaterExists[i] == false)
    		{
    			index = i;
    			break;
    		}
    	if (index == -1)
    		return;

    	m_floaterImage[index] = img;
    	
    	int fixX = FGFixed.toFixed(x - img.getWidth() / 2);
    	m_floaterPos[index].m_fixX = fixX;
    	int fixY = FGFixed.toFixed(getTerrainY(x) - m_armies[SIDE_PLAYER].m_unitWalkGFX[CVUnit.TYPE_WALL].getFrame(0).getHeight() - img.getHeight());
    	m_floaterPos[index].m_fixY = fixY;
    	
    	m_bFloaterExists[index] = true;
    }
    
    public void clearFloaters()
    {
    	for (int i = 0; i < MAX_FLOATERS; i++)
    	{
    		m_bFloaterExists[i] = false;
    		m_floaterImage[i] = null;
    	}
    }
    
    /**
     * Floaters rise one screen height per FLOATER_SCREEN_TRAVERSE, e.g. 53 pixels per second on a
     * 320-pixel screen, and vanish once above mid-screen.
     */
    public void tickFloaters()
    {
        int dt = FGFixed.toFixed(m_engine.getTickTime());
    	int fixVel = -FGFixed.toFixed((m_engine.getScreenHeight() * 1000 / FLOATER_SCREEN_TRAVERSE));
    	for (int i = 0; i < MAX_FLOATERS; i++)
    	{
    		if (m_bFloaterExists[i] == false)
    			continue;
    		m_floaterPos[i].m_fixY = FGGeometry.applyPPSVel(m_floaterPos[i].m_fixY, fixVel, dt);
    		if (FGFixed.toInt(m_floaterPos[i].m_fixY) < m_engine.getScreenHeight() / 2)
    		{
    			m_bFloaterExists[i] = false;
    			m_floaterImage[i] = null;
    		}
    	}
    }
    
    /**
     * x is shifted by the scroll; y is already in screen space.
     */
    public void drawFloaters(FGGraphics g)
    {
    	for (int i = 0; i < MAX_FLOATERS; i++)
    	{
    		if (m_bFloaterExists[i] == false)
    			continue;
    		int x = FGFixed.toInt(m_floaterPos[i].m_fixX) - m_scroll;
    		int y = FGFixed.toInt(m_floaterPos[i].m_fixY);
    		m_floaterImage[i].drawSelf(g, x, y);
    	}
    }

    /**
     * Going past the last step marks the tutorial as seen and finishes it.
     */
    void advanceTutorialStep()
    {
    	m_tutorialStep++;
    	if (m_tutorialStep >= m_numTutorialSteps)
    	{
            m_engine.m_bShowedTutorial = true;
    	    finishTutorial();
    	}
    	else
    		setTutorialStep(m_tutorialStep);
    }
    
    /**
     * Going back from step 0 stays there.
     */
    void backUpTutorialStep()
    {
    	m_tutorialStep--;
    	if (m_tutorialStep < 0)
    	{
    		m_tutorialStep = 0;
    		return;
    	}
    	setTutorialStep(m_tutorialStep);
    }
    
    /**
     * An external tutorial returns to the help menu with the main menu as its back target;
     * otherwise play begins, passing to the help menu when m_bTutorialReturnToHelpMenu is set.
     */
    private void finishTutorial()
    {
    	if (m_bExternalTutorial)
    	{
    		m_bGameInProgress = false;
    		m_bExternalTutorial = false;
    	    m_engine.m_UIMode.m_helpMenuReturn = m_engine.m_UIMode.m_mainMenu;
    		m_engine.m_UIMode.takeControl(m_engine.m_UIMode.m_helpMenu);
    		return;
    	}
    	setMode(MODE_PLAY);
    	if (m_bTutorialReturnToHelpMenu)
    		m_engine.m_UIMode.takeControl(m_engine.m_UIMode.m_helpMenu);
    }
    
    /**
     * Right soft in the tutorial: external goes to the help menu; once seen, play resumes and the
     * help menu opens with the pause menu as its back target; otherwise the main menu.
     */
    private void backFromTutorial()
    {
    	if (m_bExternalTutorial)
    	{
    		m_bGameInProgress = false;
    		m_bExternalTutorial = false;
    	    m_engine.m_UIMode.m_helpMenuReturn = m_engine.m_UIMode.m_mainMenu;
    		m_engine.m_UIMode.takeControl(m_engine.m_UIMode.m_helpMenu);
    		return;
    	}
    	if (m_engine.m_bShowedTutorial)
    	{
        	setMode(MODE_PLAY);
            m_engine.m_UIMode.m_helpMenuReturn = m_engine.m_UIMode.m_pauseMenu;
            m_engine.m_UIMode.takeControl(m_engine.m_UIMode.m_helpMenu);
    	}
    	else
    		m_engine.m_UIMode.takeControl(m_engine.m_UIMode.m_mainMenu);
    }

    /**
     * Loads the step from the tweaks: TEXT_ text, an optional POINT_ target (border, fmeter,
     * ameter or a map element ID) and an optional PIC_ unit image. Map targets recenter the view.
     * The box is then sized and placed below an up arrow, above a down arrow, or centered with no
     * arrow.
     */
    void setTutorialStep(int index)
    {
        if (CVEngine.isSmall())
            return;
    	m_tutorialStep = index;
    	FGString cmd = new FGString();
    	cmd.add("TEXT_");
    	cmd.add(m_tutorialStep);
    	m_tutorialText = m_tutorial.getStrTweak(cmd.getNativeString()).getNativeString();
    	
    	m_tutorialPointAtX = -1;
    	m_tutorialPointAtY = -1;
    	int offset = 4;
    	
   	    cmd.set("POINT_"); 
        cmd.add(m_tutorialStep);
    	if (m_tutorial.tweakExists(cmd.getNativeString()) == true)
    	{
        	FGString str = m_tutorial.getStrTweak(cmd.getNativeString());
        	boolean bCenter = false;
        	int x = -1;
        	m_bPointingUp = false;
    		// Border and map targets get a down arrow pointing 4 pixels above them; the meters get
    		// an up arrow from 4 pixels inside their bottom.
    		if (str.equals("border"))
    		{
    			bCenter = true;
    			x = FGFixed.toInt(m_fixBorderX);
    			m_tutorialPointAtY = getTerrainY(x) - m_flag.getHeight() - offset;
    		}
    		else if (str.equals("fmeter"))
    		{
    			int idx = m_hud.getFirstIdx("food");
    			m_tutorialPointAtX = m_hud.m_xValues[idx] + m_hud.m_widths[idx] / 2;
    			m_tutorialPointAtY = m_hud.m_yValues[idx] + m_hud.m_heights[idx] - offset;
    			m_bPointingUp = true;
    		}
    		else if (str.equals("ameter"))
    		{
    			int idx = m_hud.getFirstIdx("ore");
    			m_tutorialPointAtX = m_hud.m_xValues[idx] + m_hud.m_widths[idx] / 2;
    			m_tutorialPointAtY = m_hud.m_yValues[idx] + m_hud.m_heights[idx] - offset;
    			m_bPointingUp = true;
    		}
    		else
    		{
    			int elem = m_map.getFirstIdx(str.getNativeString());
    			if (elem != -1)
    			{
    				bCenter = true;
    				x = m_map.m_xValues[elem] + m_map.m_widths[elem] / 2;
    				m_tutorialPointAtY = m_map.m_yValues[elem] - offset;
    			}
    		}
    		if (bCenter)
    		{
    			centerScroll(x);
    			// Screen x is taken after centerScroll, since clamping at the map ends can leave
    			// the target off center.
    			m_tutorialPointAtX = x - m_scroll;
    		}
    	}
    	
   	    cmd.set("PIC_"); 
        cmd.add(m_tutorialStep);
        m_tutorialImage = null;
    	if (m_tutorial.tweakExists(cmd.getNativeString()) == true)
    	{
    		FGString iname = m_tutorial.getStrTweak(cmd.getNativeString());
    		m_tutorialImage = m_armies[SIDE_PLAYER].m_unitGFX.getElementImage(iname.getNativeString());
    	}
    	
		FGFont font = m_engine.m_mainFont;
		int margin = font.getSpaceWidth();
		int width = m_engine.getScreenWidth() - margin * 2;
		
        // Box height is the wrapped text, the picture plus a margin when present, and both
        // parchment strips.
        m_tutorialBoxH = font.getDisplayHeight(m_tutorialText, width);
        if (m_tutorialImage != null)
        {
            m_tutorialBoxH += m_tutorialImage.getHeight();
            m_tutorialBoxH += margin;
        }
        m_tutorialBoxH += m_tutorialParchmentTop.getHeight();
        m_tutorialBoxH += m_tutorialParchmentBottom.getHeight();
		if (m_tutorialPointAtX == -1)
			m_tutorialBoxY = (m_engine.getScreenHeight() - m_tutorialBoxH) / 2;
		else
		{
			if (m_bPointingUp)
				m_tutorialBoxY = m_tutorialPointAtY + m_tutorialArrowUpImg.getHeight() + offset;
			else
				m_tutorialBoxY = m_tutorialPointAtY - m_tutorialArrowDownImg.getHeight() - offset - m_tutorialBoxH;
		}
    }
    
    /**
     * Reloads the tutorial for the current language on larger screens and hides any popup.
     */
    public void languageChanged()
    {
        if (!CVEngine.isSmall())
        	m_tutorial.init(m_engine.getLanguageFilename("tutorial").getNativeString());
		m_bShowingPopup = false;
    }

    /**
     * Positioned at the firing side's castle, so it plays only when that castle is on screen.
     */
    public void playArtilleryFire(int side)
    {
    	playSound(m_armies[side].m_unitsStart, CVEngine.SND_ART_FIRE);
    }
    
    public void playSound(int soundNum)
    {
    	doPlaySound(soundNum);
    }

    public void playSound(int x, int soundNum)
    {
      playSound(x, x, soundNum);
    }
    
    /**
     * Plays when at least one of x1 and x2 lies within the view, scroll to scroll plus screen
     * width, edges included.
     */
    public void playSound(int x1, int x2, int soundNum)
    {
    	if (x1 == -1) // no position: always play
    		doPlaySound(soundNum);
    	else
    	{
    		boolean bVisible1 = true;
    		boolean bVisible2 = true;

    		if (x1 < m_scroll)
    			bVisible1 = false;
    		if (x1 > m_scroll + m_engine.getScreenWidth())
    			bVisible1 = false;

    		if (x2 < m_scroll)
    			bVisible2 = false;
    		if (x2 > m_scroll + m_engine.getScreenWidth())
    			bVisible2 = false;

    		if (bVisible1 || bVisible2)
    			doPlaySound(soundNum);
    	}
    }
    
    private void doPlaySound(int soundNum)
    {
    	m_engine.playSound(soundNum);
    }
}

/**
 * CVEngine is the top-level game object: it reads language settings, fonts, tuning values and the
 * save file, then forwards input, drawing and ticks to the mode manager. It draws a softkey bar
 * over whatever mode is current. init loads the string table and fonts and picks the first UI
 * prompt. primaryInit then copies tuning values from tweaks.txt into public fields, registers
 * resources on the shared m_loader and restores the save. It relies on m_mainFont already being
 * set up by init whenever the screen is not large. Campaign state lives here: level, difficulty,
 * player civ, the tech tiers of both sides and the play timer. startNewCampaign, nextWar and
 * aiTechAdvance change that state, and save and load write and read it in one fixed field order.
 */
class CVEngine extends FGEngine {

    /**
     * Written as the first int of civ.sav; load deletes any save whose first int differs, so raise
     * this whenever the order or set of saved fields changes.
     */
    public static final int DATA_VERSION = 7;

    /**
     * Terrain modifier ids index the second dimension of m_unitPPS; NUM_TERRAINMODS sizes it.
     */
    public static final int TERRAINMOD_FLAT = 0;
    public static final int TERRAINMOD_SHALLOWHILL = 1;
    public static final int TERRAINMOD_STEEPHILL = 2;
    public static final int NUM_TERRAINMODS = 3;

    /**
     * Civ ids index m_portraits and are tested in setUpTechForCiv and howManyTechsShouldSideHave;
     * for the enemy side the campaign era number is used as the civ id, so era 0 fights as civ 0
     * and so on.
     */
    public static final int CIV_ROMANS = 0;
    public static final int CIV_JAPANESE = 1;
    public static final int CIV_RUSSIANS = 2;
    public static final int CIV_AMERICANS = 3;

    public static final int NUM_CIVS = 4;

    /**
     * getCampaignEra maps a campaign level to one of these eras; nextWar ends the campaign once
     * the era reaches NUM_ERAS.
     */
    public static final int ERA_ANCIENT = 0;
    public static final int ERA_FEUDAL = 1;
    public static final int ERA_REN = 2;
    public static final int ERA_MODERN = 3;

    public static final int NUM_ERAS = 4;

    public static final int CONFRESP_SOUNDOFF = 0;
    public static final int CONFRESP_SOUNDON = 1;


    //
    // Sound IDs
    //

    public static final int SND_THEME = 1;
    /**
     * Sound ids are passed to the loader in registerSounds (the theme goes straight to the sound
     * manager in primaryInit) and later to playSound.
     */
    public static final int SND_UNIT_DIES = 2;
    public static final int SND_ART_FIRE = 3;
    public static final int SND_ART_HIT = 4;
    public static final int SND_MODMOB_KILL = 5;
    public static final int SND_UNIT_CREATE = 6;
    public static final int SND_RANGED_KILL = 7;
    public static final int SND_LOSE_LEVEL = 8;
    public static final int SND_WIN_LEVEL = 9;
    public static final int SND_START_LEVEL = 10;
    public static final int SND_TECH_SELECT = 11;
    public static final int SND_WALL_DIES = 12;

    /**
     * playSound restarts m_soundTimer with this period after each sound it plays, and drops other
     * requests until the timer is over.
     */
    public static final int TIME_SOUND_DELAY = 500;


    /**
     * Marks that no campaign is in progress; set by the constructor and by nextWar after the last
     * era, and saved and loaded like any other level value.
     */
    public static final int CAMPAIGN_UNDEFINED = -100;


    /**
     * Sizes the two parallel high-score arrays, so save writes 2 * MAX_HIGH_SCORES ints for them
     * and load must read the same count.
     */
    public static final int MAX_HIGH_SCORES = 10;


    //
    // Language IDs
    //

    public static final int LANGUAGE_ENGLISH = 0;
    public static final int LANGUAGE_FRENCH = 1;
    public static final int LANGUAGE_ITALIAN = 2;
    public static final int LANGUAGE_GERMAN = 3;
    public static final int LANGUAGE_SPANISH = 4;
    /**
     * Sizes m_bLanguagesSupported; language ids above also pick the file suffix in
     * getLanguageFilename.
     */
    public static final int NUM_LANGUAGES = 5;



    // style for game lobby menu selections
    public static final int COLOR_GL_MENUSELECTOR =  0x796055;

    // Cheats
    public static final int CHEAT_ACTIVATE_CHEATS = 1;
    /**
     * Codes returned by m_cheats.keyPressed: the first toggles m_bCheats, the second makes the UI
     * mode call bypassMRC.
     */
    public static final int CHEAT_BYPASS_MRC = 2;

    /**
     * Static and append-only: every log call adds to it and writes the whole accumulated text to
     * log.txt again.
     */
    private static FGString m_log = new FGString ();

    /**
     * Shared loader: registerNeededResources and registerSounds add names to it, postMRC hands it
     * to the loading mode, and getNeededResources reads the loaded images back by the same names.
     */
    public FGResLoader m_loader = new FGResLoader ();
    public CVLoadingMode m_loadingMode = new CVLoadingMode ();
    public CVUIMode m_UIMode = new CVUIMode ();
    public CVGameMode m_gameMode = new CVGameMode ();
    public FGLayout m_splash = new FGLayout ();
    public FGModeManager m_modeManager = new FGModeManager ();
    public FGFont m_mainFont = new FGFont ();
    public FGFont m_titleFont = new FGFont ();
    public FGStringManager m_strings = new FGStringManager ();
    /**
     * Indexed [unit type][terrain modifier]; primaryInit fills the infantry, ranged and mobile
     * rows, and any other row keeps Java's default of 0.
     */
    public int[][] m_unitPPS = new int [4][NUM_TERRAINMODS];
    public int m_mobileForestPenalty;
    public int[] m_unitAttackTimes = new int [4];
    public int m_pushPct;
    public int m_rangedRange;
    /**
     * Wall hit points per difficulty id, one array for the player and one for the enemy.
     */
    public int[] m_plrWallHPs = new int [CVGameMode.NUM_DIFFICULTIES];
    public int[] m_enemyWallHPs = new int [CVGameMode.NUM_DIFFICULTIES];
    public int m_fortHPPct;
    public int m_rangedOdds;
    public int[] m_unitCosts = new int [4];
    public int m_foodBase;
    public int m_foodPerFarm;
    public int m_oreBase;
    public int m_orePerMine;
    public int m_artilleryCost;
    public int m_artilleryImpactWidth;
    public int m_artilleryPPS;
    public int m_artilleryGravity;
    public int m_artilleryWallDamage;
    public int m_artilleryFoodDestroy;
    public int m_artilleryOreDestroy;
    public int m_artilleryPowerPeriod;
    public int m_artilleryAnglePeriod;
    public int m_forcedMapID;
    /**
     * Divisor in getCampaignEra; a tweak value of 0 would make that division throw
     * ArithmeticException.
     */
    public int m_campaignLevelsPerEra;
    public int m_japanMobileCost;
    public int m_japanRangedCost;
    public int m_russiaInfantryCost;
    public int m_russiaMobileCost;
    public int m_usaRangedCost;
    /**
     * Divisor in howManyTechsShouldSideHave for the American civ, so it must also be non-zero when
     * that civ is used.
     */
    public int m_usaBonusTechLevels;
    public int m_maxFood;
    public int m_maxOre;
    public int m_meleeOdds;
    public int m_foodStart;
    public int m_oreStart;
    public int m_qpFProd;
    public int m_qpOProd;
    public int m_qpArtMiss;
    public int m_satelliteTechSpeed;
    /**
     * These six start values are stored as the tweak value minus one, e.g. a tweak of 1 is stored
     * as 0.
     */
    public int m_playerMTechStart;
    public int m_playerSTechStart;
    public int m_playerETechStart;
    public int m_enemyMTechStart;
    public int m_enemySTechStart;
    public int m_enemyETechStart;
    public int m_campaignPlayerCiv;
    /**
     * Current campaign level, counted from 0 by startNewCampaign; CAMPAIGN_UNDEFINED when no
     * campaign is running.
     */
    public int m_campaignLevel;
    public int m_campaignDifficulty;
    /**
     * Tech tiers per side, index 0 for the player and 1 for the enemy; -1 means no tier yet, which
     * is why deservesTech adds 3 to their sum.
     */
    public int[] m_campaignMTech = new int [2];
    public int[] m_campaignSTech = new int [2];
    public int[] m_campaignETech = new int [2];
    /**
     * Indexed by CVGameMode tech id; primaryInit zeroes every slot first and then fills those that
     * have a tweak key.
     */
    public int[] m_techValues = new int [CVGameMode.NUM_TECHS];
    public int[] m_difficultyLevels = new int [CVGameMode.NUM_DIFFICULTIES];
    /**
     * Softkey labels; an empty label draws no button and counts as width 0.
     */
    FGString m_softkeyLeft = new FGString ();
    FGString m_softkeyCenter = new FGString ();
    FGString m_softkeyRight = new FGString ();
    /**
     * Null until init creates it; getSoftkeyAreaHeight, drawSoftkeys and getSoftkeyButtonWidth all
     * check for null before using it.
     */
    public FGImage m_softkeyButtonCap;
    public FGImage m_softkeyButtonTile;
    public FGImage m_leftArrow;
    public FGImage m_softkeyBackArrow;
    public FGImage m_softkeyPause;
    /**
     * Filled only when the screen is not small; on small screens every entry and m_leftArrow stay
     * null.
     */
    public FGImage[] m_portraits = new FGImage [NUM_CIVS];
    FGCheats m_cheats = new FGCheats ();
    boolean m_bCheats;
    FGTweaks m_levelTable = new FGTweaks ();
    boolean m_bShowedTutorial;
    /**
     * Persisted in civ.sav together with m_bShowedTutorial.
     */
    boolean m_bHardModeUnlocked;
    /**
     * Started at 0 and paused by startNewCampaign; getScore turns its elapsed time into the score,
     * and it is written to the save through its own save method.
     */
    FGTimer m_campaignPlayTime = new FGTimer ();
    /**
     * Parallel arrays kept ordered by difficulty (highest first) and then by score (lowest first);
     * -1 marks an empty slot.
     */
    int[] m_highScores = new int [MAX_HIGH_SCORES];
    int[] m_hsDifficulties = new int [MAX_HIGH_SCORES];
    int m_currentLanguage;
    int m_defaultLanguage;
    boolean[] m_bLanguagesSupported = new boolean [NUM_LANGUAGES];
    FGTimer m_soundTimer = new FGTimer ();
    /**
     * False until primaryInit has loaded tweaks and the save, so a save triggered before that
     * returns early and cannot overwrite civ.sav with default fields.
     */
    boolean m_bCanSave;

    /**
     * The three size checks delegate to project settings; large picks a separate title font and
     * longer tech descriptions, while small skips portraits and several sounds.
     */
    static boolean isLarge () {
        return FGProjectSettings.isLarge ();
    }

    static boolean isMedium () {
        return FGProjectSettings.isMedium ();
    }

    static boolean isSmall () {
        return FGProjectSettings.isSmall ();
    }


    /**
     * High scores start as -1 in both arrays so that addHighScore treats every slot as empty and
     * fills it.
     */
    public CVEngine () {
        m_campaignLevel = CAMPAIGN_UNDEFINED;

        for (int i = 0; i < MAX_HIGH_SCORES; i++) {
            m_highScores[i] =
                -1;
            m_hsDifficulties[i] =
                -1;
        }

        m_bShowedTutorial = false;
        m_bHardModeUnlocked = false;
        m_bCanSave = false;
    }

    public int getDefaultLanguage () {
        return m_defaultLanguage;
    }

    /**
     * Precondition: language must be 0..NUM_LANGUAGES-1, or the array access throws.
     */
    public boolean isLanguageAvailable (int language) {
        return m_bLanguagesSupported [language];
    }

    /**
     * Returns false as soon as a second supported language is found; with zero or one supported
     * language the loop ends and the result is true.
     */
    public boolean isSingleLanguageBuild () {
        int count = 0;
        for (int lang = 0; lang < NUM_LANGUAGES; lang++) {
            if (isLanguageAvailable (lang)) {
                count++;
            }
            if (count > 1) {
                return false;
            }
        }
        return true;
    }

    /**
     * Must run before any string lookup: it decides m_currentLanguage, loads the matching string
     * file and sets up the main font and softkey images that later drawing uses.
     */
    public void init () {
        String s;

        //
        // Read in the default language.
        //

        s = getProperty ("CIV_DEFLANG");
        // With no property the default is English; otherwise each code is tested on its own, and a
        // value matching none of them leaves the field as it was (0, English, on a new object).
        if (s == null) {
            m_defaultLanguage = LANGUAGE_ENGLISH;
        }
        else {
            if (FGString.nativeEquals (s, "E")) {
                m_defaultLanguage = LANGUAGE_ENGLISH;
            }
            if (FGString.nativeEquals (s, "F")) {
                m_defaultLanguage = LANGUAGE_FRENCH;
            }
            if (FGString.nativeEquals (s, "I")) {
                m_defaultLanguage = LANGUAGE_ITALIAN;
            }
            if (FGString.nativeEquals (s, "G")) {
                m_defaultLanguage = LANGUAGE_GERMAN;
            }
            if (FGString.nativeEquals (s, "S")) {
                m_defaultLanguage = LANGUAGE_SPANISH;
            }
        }
        // Set before the string table is loaded because getLanguageFilename reads
        // m_currentLanguage.
        m_currentLanguage = getDefaultLanguage ();

        //
        // Read in the supported languages.
        //

        for (int i = 0; i < NUM_LANGUAGES; i++){
            // Cleared first so only languages named in CIV_LANGS, or English when the property is
            // missing, end up supported.
            m_bLanguagesSupported [i] = false;
        }

        s = getProperty ("CIV_LANGS");
        if (s == null) {
            m_bLanguagesSupported [LANGUAGE_ENGLISH] = true;
        }
        else {
            // Any occurrence of a letter counts, wherever it sits, so "E,F,G" or "EFG" both enable
            // English, French and German; other characters are ignored.
            FGString toks = new FGString (s);
            if (toks.indexOf ('E') != -1) {
                m_bLanguagesSupported [LANGUAGE_ENGLISH] = true;
            }
            if (toks.indexOf ('F') != -1) {
                m_bLanguagesSupported [LANGUAGE_FRENCH] = true;
            }
            if (toks.indexOf ('I') != -1) {
                m_bLanguagesSupported [LANGUAGE_ITALIAN] = true;
            }
            if (toks.indexOf ('G') != -1) {
                m_bLanguagesSupported [LANGUAGE_GERMAN] = true;
            }
            if (toks.indexOf ('S') != -1) {
                m_bLanguagesSupported [LANGUAGE_SPANISH] = true;
            }
        }

        // With English current this loads "strings_e.dat"; see getLanguageFilename.
        m_strings.init (getLanguageFilename ("strings").getNativeString ());

        m_mainFont.init ("smallfont.png", "smallfont.font");
        m_softkeyButtonCap = FGImage.createImage ("buttonMenuL.png");
        m_softkeyButtonTile = FGImage.createImage ("buttonMenuM.png");

        m_UIMode.init();

        m_loadingMode.init();

        // When civ.sav already exists the sound-on question is skipped and the flow moves on
        // through postSoundConfirm, since load restores the saved sound flag; otherwise the UI
        // asks.
        if (getFileSystem ().fileExists ("civ.sav")) {
            postSoundConfirm ();
        }

        else {
            m_UIMode.takeControlConfirm (CVUIMode.CONFIRM_SOUNDON);
        }

        FGApp.g_app.initGameLobby
            (m_mainFont, 0x2E3C46,
             0x2E3C46, COLOR_GL_MENUSELECTOR,
             0x2E3C46);

        // Time scoring matches getScore, which reports campaign play time rather than points.
        FGApp.g_app.setGameLobbyScoreType (FGApp.SCORETYPE_TIME);

    }

    public void primaryInit( ) {

        m_bCheats = false;
        // Cheats start enabled only for these two SKU strings; anywhere else they can still be
        // toggled with the cheat key sequence.
        if( getSku().equals ("SKU_J2SE") ||
            getSku().equals ("SKU_EMULATOR")) {

            m_bCheats = true;
        }
        FGTweaks tweaks;

        // The splash is loaded first, with its own loader, so it can be shown while the rest of
        // primaryInit runs.
        prepSplash ();

        getSoundManager().registerSound( "theme.mid", SND_THEME );

        // Only large screens get their own title font; otherwise m_titleFont becomes the same
        // object as m_mainFont, so a justify change on one changes the other.
        if(isLarge()) {
            m_titleFont.init("fontLarge.png",
                             "fontLarge.font");
        }
        else {
            m_titleFont = m_mainFont;
        }


        m_levelTable.initTable("ltable.txt");

        // A local tweaks object: every value is copied into a field below and the object itself is
        // not kept.
        tweaks = new FGTweaks ();
        tweaks.init( "tweaks.txt" );

        m_unitPPS[CVUnit.TYPE_INFANTRY][TERRAINMOD_FLAT] =
            tweaks.getIntTweak ("INFANTRY_PPS");
        m_unitPPS[CVUnit.TYPE_RANGED][TERRAINMOD_FLAT] =
            tweaks.getIntTweak ("RANGED_PPS");
        m_unitPPS[CVUnit.TYPE_MOBILE][TERRAINMOD_FLAT] =
            tweaks.getIntTweak ("MOBILE_PPS");
        m_unitPPS[CVUnit.TYPE_INFANTRY][TERRAINMOD_SHALLOWHILL] =
            tweaks.getIntTweak ("INFANTRY_PPS_SHALLOWHILL");
        m_unitPPS[CVUnit.TYPE_RANGED][TERRAINMOD_SHALLOWHILL] =
            tweaks.getIntTweak ("RANGED_PPS_SHALLOWHILL");
        m_unitPPS[CVUnit.TYPE_MOBILE][TERRAINMOD_SHALLOWHILL] =
            tweaks.getIntTweak ("MOBILE_PPS_SHALLOWHILL");
        m_unitPPS[CVUnit.TYPE_INFANTRY][TERRAINMOD_STEEPHILL] =
            tweaks.getIntTweak ("INFANTRY_PPS_STEEPHILL");
        m_unitPPS[CVUnit.TYPE_RANGED][TERRAINMOD_STEEPHILL] =
            tweaks.getIntTweak ("RANGED_PPS_STEEPHILL");
        m_unitPPS[CVUnit.TYPE_MOBILE][TERRAINMOD_STEEPHILL] =
            tweaks.getIntTweak ("MOBILE_PPS_STEEPHILL");

        m_unitAttackTimes[CVUnit.TYPE_INFANTRY] =
            tweaks.getIntTweak ("INFANTRY_ATTACK_TIME");
        m_unitAttackTimes[CVUnit.TYPE_RANGED] =
            tweaks.getIntTweak ("RANGED_ATTACK_TIME");
        m_unitAttackTimes[CVUnit.TYPE_MOBILE] =
            tweaks.getIntTweak ("MOBILE_ATTACK_TIME");

        m_mobileForestPenalty =
            tweaks.getIntTweak ("MOBILE_FOREST_PENALTY");

        m_pushPct =
            tweaks.getIntTweak ("PUSH_PERCENT");

        m_rangedRange =
            tweaks.getIntTweak ("RANGED_RANGE");

        m_plrWallHPs [CVGameMode.DIFFICULTY_EASY] =
            tweaks.getIntTweak ("PLR_WALL_HPS_EASY");
        m_plrWallHPs [CVGameMode.DIFFICULTY_MEDIUM] =
            tweaks.getIntTweak ("PLR_WALL_HPS_MEDIUM");
        m_plrWallHPs [CVGameMode.DIFFICULTY_HARD] =
            tweaks.getIntTweak ("PLR_WALL_HPS_HARD");
        m_enemyWallHPs [CVGameMode.DIFFICULTY_EASY] =
            tweaks.getIntTweak ("ENEMY_WALL_HPS_EASY");
        m_enemyWallHPs [CVGameMode.DIFFICULTY_MEDIUM] =
            tweaks.getIntTweak ("ENEMY_WALL_HPS_MEDIUM");
        m_enemyWallHPs [CVGameMode.DIFFICULTY_HARD] =
            tweaks.getIntTweak ("ENEMY_WALL_HPS_HARD");
        m_fortHPPct =
            tweaks.getIntTweak ("FORT_HP_PCT");

        m_rangedOdds =
            tweaks.getIntTweak ("RANGED_ODDS");
        m_meleeOdds =
            tweaks.getIntTweak ("MELEE_ODDS");
        m_foodBase =
            tweaks.getIntTweak ("FOOD_GAIN_BASE");
        m_foodPerFarm =
            tweaks.getIntTweak ("FOOD_GAIN_PER_FARM");
        m_oreBase =
            tweaks.getIntTweak ("ORE_GAIN_BASE");
        m_orePerMine =
            tweaks.getIntTweak ("ORE_GAIN_PER_MINE");
        m_maxFood =
            tweaks.getIntTweak ("FOOD_MAX");
        m_maxOre =
            tweaks.getIntTweak ("ORE_MAX");
        m_foodStart =
            tweaks.getIntTweak ("FOOD_START");
        m_oreStart =
            tweaks.getIntTweak ("ORE_START");

        m_unitCosts [CVUnit.TYPE_INFANTRY] =
            tweaks.getIntTweak ("INFANTRY_COST");
        m_unitCosts [CVUnit.TYPE_RANGED] =
            tweaks.getIntTweak ("RANGED_COST");
        m_unitCosts [CVUnit.TYPE_MOBILE] =
            tweaks.getIntTweak ("MOBILE_COST");
        // Slot 3 is never read from tweaks and stays 0.
        m_unitCosts [3] =
            0; // Artillery units cost nothing.

        m_artilleryCost =
            tweaks.getIntTweak ("ARTILLERY_COST");
        m_artilleryImpactWidth =
            tweaks.getIntTweak ("ARTILLERY_IMPACT_WIDTH");
        m_artilleryPPS =
            tweaks.getIntTweak ("ARTILLERY_PPS");
        m_artilleryGravity =
            tweaks.getIntTweak ("ARTILLERY_GRAVITY_PPSPS");
        m_artilleryWallDamage =
            tweaks.getIntTweak ("ARTILLERY_WALL_DAMAGE");
        m_artilleryFoodDestroy =
            tweaks.getIntTweak ("ARTILLERY_FOOD_DESTROY");
        m_artilleryOreDestroy =
            tweaks.getIntTweak ("ARTILLERY_ORE_DESTROY");
        m_artilleryPowerPeriod =
            tweaks.getIntTweak ("ARTILLERY_POWER_PERIOD");
        m_artilleryAnglePeriod =
            tweaks.getIntTweak ("ARTILLERY_ANGLE_PERIOD");
        m_forcedMapID =
            tweaks.getIntTweak ("FORCE_MAPID");

        m_campaignLevelsPerEra =
            tweaks.getIntTweak ("CAMPAIGN_LEVELS_PER_ERA");

        m_japanMobileCost =
            tweaks.getIntTweak ("JAPAN_MOBILE_COST");
        m_japanRangedCost =
            tweaks.getIntTweak ("JAPAN_RANGED_COST");

        m_russiaInfantryCost =
            tweaks.getIntTweak ("RUSSIA_INFANTRY_COST");
        m_russiaMobileCost =
            tweaks.getIntTweak ("RUSSIA_MOBILE_COST");

        m_usaRangedCost =
            tweaks.getIntTweak ("USA_RANGED_COST");
        m_usaBonusTechLevels =
            tweaks.getIntTweak ("USA_BONUS_TECH_LEVELS");

        m_difficultyLevels[CVGameMode.DIFFICULTY_EASY] =
            tweaks.getIntTweak ("DIFF_EASY");
        m_difficultyLevels[CVGameMode.DIFFICULTY_MEDIUM] =
            tweaks.getIntTweak ("DIFF_MEDIUM");
        m_difficultyLevels[CVGameMode.DIFFICULTY_HARD] =
            tweaks.getIntTweak ("DIFF_HARD");

        // Zeroed first so any tech id without a tweak key below keeps the value 0.
        for (int i = 0; i < CVGameMode.NUM_TECHS; i++) {
            m_techValues[i] = 0;
        }
        m_techValues[CVGameMode.TECH_ROADS] =
            tweaks.getIntTweak ("TECH_ROADS");
        m_techValues[CVGameMode.TECH_ARCHERY] =
            tweaks.getIntTweak ("TECH_ARCHERY");
        m_techValues[CVGameMode.TECH_IRON] =
            tweaks.getIntTweak ("TECH_IRON");
        m_techValues[CVGameMode.TECH_CIVIL] =
            tweaks.getIntTweak ("TECH_CIVIL");
        m_techValues[CVGameMode.TECH_CHEMISTRY] =
            tweaks.getIntTweak ("TECH_CHEMISTRY");
        m_techValues[CVGameMode.TECH_STEEL] =
            tweaks.getIntTweak ("TECH_STEEL");
        m_techValues[CVGameMode.TECH_RADIO] =
            tweaks.getIntTweak ("TECH_RADIO");
        m_techValues[CVGameMode.TECH_ADV_MUNITIONS] =
            tweaks.getIntTweak ("TECH_ADV_MUNITIONS");
        m_techValues[CVGameMode.TECH_AGRICULTURE] =
            tweaks.getIntTweak ("TECH_AGRICULTURE");
        m_techValues[CVGameMode.TECH_MINING] =
            tweaks.getIntTweak ("TECH_MINING");
        m_techValues[CVGameMode.TECH_CURRENCY] =
            tweaks.getIntTweak ("TECH_CURRENCY");
        m_techValues[CVGameMode.TECH_FEUDALISM] =
            tweaks.getIntTweak ("TECH_FEUDALISM");
        m_techValues[CVGameMode.TECH_GUILDS] =
            tweaks.getIntTweak ("TECH_GUILDS");
        m_techValues[CVGameMode.TECH_RIFLING] =
            tweaks.getIntTweak ("TECH_RIFLING");
        m_techValues[CVGameMode.TECH_DEMOCRACY] =
            tweaks.getIntTweak ("TECH_DEMOCRACY");
        m_techValues[CVGameMode.TECH_MASSMEDIA] =
            tweaks.getIntTweak ("TECH_MASSMEDIA");
        m_techValues[CVGameMode.TECH_MASONRY] =
            tweaks.getIntTweak ("TECH_MASONRY");
        m_techValues[CVGameMode.TECH_CONSTRUCTION] =
            tweaks.getIntTweak ("TECH_CONSTRUCTION");
        m_techValues[CVGameMode.TECH_MACHINERY] =
            tweaks.getIntTweak ("TECH_MACHINERY");
        m_techValues[CVGameMode.TECH_ENGINEERING] =
            tweaks.getIntTweak ("TECH_ENGINEERING");
        m_techValues[CVGameMode.TECH_GUNPOWDER] =
            tweaks.getIntTweak ("TECH_GUNPOWDER");
        m_techValues[CVGameMode.TECH_STEAM] =
            tweaks.getIntTweak ("TECH_STEAM");
        m_techValues[CVGameMode.TECH_MEDICINE] =
            tweaks.getIntTweak ("TECH_MEDICINE");
        // The tweak keys do not always match the constant names (TECH_PLASTICS reads
        // TECH_COMPOSITES, TECH_SATELLITES reads TECH_SATELLITES_HIT), so a rename on either side
        // must keep this mapping.
        m_techValues[CVGameMode.TECH_PLASTICS] =
            tweaks.getIntTweak ("TECH_COMPOSITES");
        m_techValues[CVGameMode.TECH_SATELLITES] =
            tweaks.getIntTweak ("TECH_SATELLITES_HIT");
        m_satelliteTechSpeed =
            tweaks.getIntTweak ("TECH_SATELLITES_SPD");

        // With a tweak of 0 the stored value is -1, the same value setUpTechForCiv uses for "no
        // tier".
        m_playerMTechStart =
            tweaks.getIntTweak ("PLAYER_MTECH_START") - 1;
        m_playerSTechStart =
            tweaks.getIntTweak ("PLAYER_STECH_START") - 1;
        m_playerETechStart =
            tweaks.getIntTweak ("PLAYER_ETECH_START") - 1;

        m_enemyMTechStart =
            tweaks.getIntTweak ("ENEMY_MTECH_START") - 1;
        m_enemySTechStart =
            tweaks.getIntTweak ("ENEMY_STECH_START") - 1;
        m_enemyETechStart =
            tweaks.getIntTweak ("ENEMY_ETECH_START") - 1;

        m_qpFProd =
            tweaks.getIntTweak ("QP_FPROD");
        m_qpOProd =
            tweaks.getIntTweak ("QP_OPROD");
        m_qpArtMiss =
            tweaks.getIntTweak ("QP_ART_MISS");

        // Runs only after every tuning field above has been set.
        m_gameMode.init();

        // Resources are registered before load, and m_bCanSave becomes true only after load, so
        // the first save writes the loaded state rather than constructor defaults.
        registerNeededResources();
        load();

        m_bCanSave = true;

        getSoundManager ().play (SND_THEME);

    }

    public void playTheme () {
        getSoundManager ().play (SND_THEME);
    }

    /**
     * Returns 0 before init has created the cap image, so layouts can reserve no softkey space at
     * that point.
     */
    public int getSoftkeyAreaHeight () {
        if (m_softkeyButtonCap == null) {
            return 0;
        }

        return m_softkeyButtonCap.getHeight ();
    }

    /**
     * Lays out three buttons: left at x 0, center centered and right flush with the right edge.
     * For example, on a 176-pixel screen a 60-pixel center button starts at (176 - 60) / 2 = 58.
     */
    public void drawSoftkeys (FGGraphics g) {


        if (m_softkeyButtonCap == null) {
            return;
        }

        int x = 0;

        drawSoftkey (g, m_softkeyLeft.getNativeString (), x);

        x = getSoftkeyButtonWidth (m_softkeyCenter.getNativeString ());
        x = (getScreenWidth () - x) / 2;
        drawSoftkey (g, m_softkeyCenter.getNativeString (), x);

        x = getSoftkeyButtonWidth (m_softkeyRight.getNativeString ());
        x = getScreenWidth () - x;
        drawSoftkey (g, m_softkeyRight.getNativeString (), x);

    }

    /**
     * Precondition: m_softkeyButtonCap is not null, which drawSoftkeys checks. The button width is
     * the text width plus two caps; with text 40 and caps 8 wide it is 56, and the text is drawn
     * centered at x + 28, halfway down the cap height.
     */
    private void drawSoftkey (FGGraphics g, String tag, int x) {
        if (FGString.nativeLength (tag) == 0) {
            return;
        }

        int y = getScreenHeight () - m_softkeyButtonCap.getHeight ();
        int width = m_mainFont.getDisplayLength (tag)
            + 2 * m_softkeyButtonCap.getWidth ();

        drawCappedElement (g, x, y, m_softkeyButtonCap,
                           m_softkeyButtonTile, width);

        y += (m_softkeyButtonCap.getHeight ()
            - m_mainFont.getHeight ()) / 2;
        x += width / 2;

        // 2 centers the text, 0 restores left justification
        m_mainFont.setJustify (FGFont.JUSTIFY_CENTER);
        // Justification is restored to left right after drawing because the same font object is
        // used by every other text call.
        m_mainFont.drawText (g, tag, x, y);
        m_mainFont.setJustify (FGFont.JUSTIFY_LEFT);

    }

    /**
     * Uses the same width formula as drawSoftkey, so the right and center positions worked out in
     * drawSoftkeys line up with the drawn buttons.
     */
    private int getSoftkeyButtonWidth (String tag) {
        if (m_softkeyButtonCap == null) {
            return 0;
        }

        if (FGString.nativeLength (tag) == 0) {
            return 0;
        }

        return 2 * m_softkeyButtonCap.getWidth ()
            + m_mainFont.getDisplayLength (tag);
    }

    // Sets the left, center and right softkey labels; null clears a label.
    public void setSoftkeys (String left, String center, String right) {
        if (left == null) {
            m_softkeyLeft.set ("");
        }
        else {
            m_softkeyLeft.set (left);
        }
        if (center == null) {
            m_softkeyCenter.set ("");
        }
        else {
            m_softkeyCenter.set (center);
        }
        if (right == null) {
            m_softkeyRight.set ("");
        }
        else {
            m_softkeyRight.set (right);
        }
    }

    /**
     * Key handling: cheat detection sees the raw key code before any remapping, then digits and
     * backspace are translated and the result goes to the current mode.
     */
    public void onKeyPressed (int keyCode) {


        switch (m_cheats.keyPressed (keyCode)) {
        case CHEAT_ACTIVATE_CHEATS:
            m_bCheats = !m_bCheats;
            break;
        case CHEAT_BYPASS_MRC:
            // bypassMRC is reached only through this cheat code.
            if (m_UIMode != null) {
                m_UIMode.bypassMRC ();
            }
            break;
        }

        // Backspace acts as the right softkey.
        if (keyCode == AVK_BACKSPACE) {
             keyCode = AVK_RIGHT_SOFT;
        }

        // Map the number keys onto the directional keys.
        if (keyCode == '4') {
            // The digits 4, 5 and 6 always act as left, fire and right.
            keyCode = AVK_LEFT;
        }
        if (keyCode == '5') {
            keyCode = AVK_FIRE;
        }
        if (keyCode == '6') {
            keyCode = AVK_RIGHT;
        }

        // The digits 2 and 8 act as up and down only outside the game mode, so the game mode
        // receives them as raw digits.
        if (m_modeManager.getCurrentMode () != m_gameMode) {
            if (keyCode == '2') {
                keyCode = AVK_UP;
            }
            if (keyCode == '8') {
                keyCode = AVK_DOWN;
            }
        }

        m_modeManager.keyPressed (keyCode);
    }

    /**
     * After the sound prompt, control goes to the UI mode's MRC step; postMRC then starts the
     * loading mode with the shared loader and a source tag naming this engine.
     */
    public void postSoundConfirm () {
        m_UIMode.takeControlMRC ();
    }

    public void postMRC () {
        m_loadingMode.takeControl (m_loader, CVLoadingMode.SOURCE_CVENGINE);
    }

    public void onKeyReleased (int keyCode) {
        m_modeManager.keyReleased (keyCode);
    }

    public void onDrawSelf (FGGraphics g) {
        m_modeManager.drawSelf (g);
        drawSoftkeys (g);
    }

    public void onMousePressed (int mbutton) {
        m_modeManager.mousePressed (mbutton);
    }

    public void onMouseReleased (int mbutton) {
        m_modeManager.mouseReleased (mbutton);
    }

    public void onMouseWheel( int wheelrotation ) {
        m_modeManager.mouseWheel( wheelrotation );
    }

    public void onTick () {
        m_modeManager.tick ();
    }

    /**
     * The whole accumulated log is written to log.txt on every call, so the file always holds
     * every line logged since start-up, and each call costs more as the log grows.
     */
    public void log (String s) {
        m_log.add (s);

        FGData data = new FGData ();
        data.adopt (m_log.getNativeString().getBytes(), m_log.length());
        getFileSystem ().putFile ("log.txt", data);
    }

    public void onPause () {
    }

    /**
     * Opens the pause menu on resume only when no mode switch is pending, the game mode is current
     * and it is in MODE_PLAY; onPause itself does nothing.
     */
    public void onResume () {
        if (m_modeManager.m_nextAction == FGModeManager.ACTION_NONE
            && m_modeManager.getCurrentMode () == m_gameMode
            && m_gameMode.m_mode == CVGameMode.MODE_PLAY) {
            m_UIMode.takeControl (m_UIMode.m_pauseMenu);
        }
    }

    /**
     * Saving on exit still depends on m_bCanSave, so exiting before primaryInit finishes writes
     * nothing.
     */
    public void onExitApp () {
        save();
    }

    /**
     * Returns early if the splash layout has no elements. While drawing, the title element's
     * m_bNotes flag is set to the opposite of showTag, and afterwards it is reset to false.
     */
    public void drawSplash (FGGraphics g, boolean showTag) {
        if (m_splash.getNumElements () == 0) {
            return;
        }

        int iTitle = m_splash.getFirstIdx ("title");
        m_splash.m_bNotes [iTitle] = !showTag;
        m_splash.drawSelf (g, 0, 0);
        m_splash.m_bNotes [iTitle] = false;
    }

    /**
     * The title is centered in the height from getScreenTitleHeight: (display height + font height
     * - display height) / 2, so y is always half the font height; a 12-pixel font gives y = 6.
     */
    public void drawScreenTitle (FGGraphics g, String title) {
        int y;
        int w = getScreenWidth ();
        FGFont f = m_titleFont;

        y = getScreenTitleHeight (title);
        y -= f.getDisplayHeight (title, w);
        y /= 2;

        f.setJustify (FGFont.JUSTIFY_CENTER);
        f.drawText (g, title, 0, y, w);
        f.setJustify (FGFont.JUSTIFY_LEFT);

    }

    /**
     * The height of the title wrapped to the screen width, plus one font line of padding that
     * drawScreenTitle splits above and below.
     */
    public int getScreenTitleHeight (String title) {
        int w = getScreenWidth ();
        FGFont f = m_titleFont;

        return f.getDisplayHeight (title, w) + f.getHeight ();
    }

    /**
     * Loads splash.lyt and its images synchronously with a loader of its own. The image is
     * centered horizontally at the bottom of the screen and the title is centered horizontally
     * above it.
     */
    public void prepSplash () {
        FGResLoader loader = new FGResLoader ();

        m_splash.init ("splash.lyt");
        m_splash.registerNeededImages (loader);
        loader.loadAllResources ();
        m_splash.getNeededImages (loader);

        int iSplash;
        int iTitle;
        int sw = getScreenWidth ();
        int sh = getScreenHeight ();

        m_splash.m_width = sw;
        m_splash.m_height = sh;

        iSplash = m_splash.getFirstIdx ("image");
        m_splash.m_xValues [iSplash]
            = (sw - m_splash.m_widths [iSplash]) / 2;
        m_splash.m_yValues [iSplash]
            = sh - m_splash.m_heights [iSplash];

        iTitle = m_splash.getFirstIdx ("title");
        m_splash.m_xValues [iTitle]
            = (sw - m_splash.m_widths [iTitle]) / 2;
        // On screens 128 pixels tall or less the title sits at y 1. Otherwise it is centered in
        // the gap above the image: with a 220-pixel screen, a 160-pixel image (top at 60) and a
        // 20-pixel title, y = (60 - 20) / 2 = 20.
        if (sh <= 128) {
            m_splash.m_yValues [iTitle] = 1;
        }
        else {
            m_splash.m_yValues [iTitle] = m_splash.m_yValues [iSplash]
                - m_splash.m_heights [iTitle];
            m_splash.m_yValues [iTitle] /= 2;
        }

        // Clamped so that a title taller than the gap above the image is not placed above the top
        // of the screen.
        if (m_splash.m_yValues [iTitle] < 0) {
            m_splash.m_yValues [iTitle] = 0;
        }
    }

    /**
     * The file names registered here must match the names getNeededResources reads back; on small
     * screens the portraits and the left arrow are skipped in both places.
     */
    public void registerNeededResources () {



        if (!isSmall()) {
            m_loader.registerImage ("port_0.png");
            m_loader.registerImage ("port_1.png");
            m_loader.registerImage ("port_2.png");
            m_loader.registerImage ("port_3.png");
            m_loader.registerImage ("arrowLeft.png");
        }

        m_loader.registerImage ("buttonBack.png");
        m_loader.registerImage ("buttonPause.png");

        m_UIMode.registerNeededResources (m_loader);
        m_gameMode.registerNeededResources (m_loader);
        registerSounds();
    }

    /**
     * Reads the images back from m_loader once it has loaded them; on small screens m_portraits
     * and m_leftArrow stay null, so their users must allow for that.
     */
    public void getNeededResources () {
        // Now grab the images.

        if (!isSmall()) {
            m_portraits[CIV_ROMANS] = m_loader.getImage ("port_0.png");
            m_portraits[CIV_JAPANESE] = m_loader.getImage ("port_1.png");
            m_portraits[CIV_RUSSIANS] = m_loader.getImage ("port_2.png");
            m_portraits[CIV_AMERICANS] = m_loader.getImage ("port_3.png");
            m_leftArrow = m_loader.getImage ("arrowLeft.png");
        }

        m_softkeyBackArrow = m_loader.getImage ("buttonBack.png");
        m_softkeyPause = m_loader.getImage ("buttonPause.png");


        m_UIMode.getNeededResources (m_loader);
        m_gameMode.getNeededResources (m_loader);
    }

    /**
     * The player side gets its civ's starting techs and the enemy starts as Romans (the civ for
     * era 0). The timer is started at 0 and paused at once, then the first war is set up before
     * the game mode takes over.
     */
    public void startNewCampaign (int playerCiv, int difficulty) {
        m_campaignPlayerCiv = playerCiv;
        m_campaignLevel = 0;

        setUpTechForCiv (0, m_campaignPlayerCiv);
        setUpTechForCiv (1, CIV_ROMANS);

        m_campaignDifficulty = difficulty;

        m_campaignPlayTime.start (0);
        m_campaignPlayTime.pause ();

        startCurrentWar ();

        m_modeManager.setMode (m_gameMode);
    }

    /**
     * Every tier starts at -1; Romans get 0 in all three tracks, Japanese get 1 in the military
     * track only, and any other civ keeps -1 everywhere.
     */
    public void setUpTechForCiv (int side, int civ) {
        m_campaignMTech [side] = -1;
        m_campaignSTech [side] = -1;
        m_campaignETech [side] = -1;

        if (civ == CIV_ROMANS) {
            m_campaignMTech [side] = 0;
            m_campaignSTech [side] = 0;
            m_campaignETech [side] = 0;
        }
        else if (civ == CIV_JAPANESE) {
            m_campaignMTech [side] = 1;
        }
    }

    /**
     * Raises one enemy tech track by one step, capped at the difficulty's maximum, and returns at
     * once when all three are already at the cap.
     */
    public void aiTechAdvance () {
        int m = m_campaignMTech [1];
        int s = m_campaignSTech [1];
        int e = m_campaignETech [1];
        int maxTech = m_gameMode.m_techMax [m_campaignDifficulty];
        boolean done;

        if (m + s + e == maxTech * 3) {
            return;
        }

        done = false;
        while (!done) {
            done = true;
            // 62.5% of the time the highest track is raised (ties go to military, then science);
            // otherwise a random track is. For m=2, s=1, e=1 the favored branch makes m=3.
            if (rand() % 1000 < 625) {
                if (m >= s && m >= e) {
                    m++;
                }
                else if (s >= m && s >= e) {
                    s++;
                }
                else {
                    e++;
                }
            }

            else {
                switch (rand() % 3) {
                case 0:
                    m++;
                    break;
                case 1:
                    s++;
                    break;
                case 2:
                    e++;
                    break;
                }
            }

            // If the chosen track was already at the cap, it is clamped and the loop picks again;
            // the early return above means at least one track still has room, so a later pass can
            // succeed.
            if (m > maxTech) {
                m = maxTech;
                done = false;
            }
            if (s > maxTech) {
                s = maxTech;
                done = false;
            }
            if (e > maxTech) {
                e = maxTech;
                done = false;
            }
        }

        m_campaignMTech [1] = m;
        m_campaignSTech [1] = s;
        m_campaignETech [1] = e;

    }

    /**
     * Moves to the next level and returns false, leaving the level CAMPAIGN_UNDEFINED, once the
     * era would reach NUM_ERAS.
     */
    public boolean nextWar () {
        int era = getCampaignEra (m_campaignLevel);
        int nextEra;

        m_campaignLevel++;
        nextEra = getCampaignEra (m_campaignLevel);

        if (nextEra >= NUM_ERAS) {
            m_campaignLevel = CAMPAIGN_UNDEFINED;
            return false;
        }
        // When the era changes, the enemy side is reset to the techs of the civ whose id equals
        // the new era number.
        if (era != nextEra) {
            setUpTechForCiv (1, nextEra);
        }

        // The enemy is then advanced one step at a time until its tier sum plus 3 reaches the
        // count howManyTechsShouldSideHave gives for side 1.
        while (deservesTech (1)) {
            aiTechAdvance ();
        }

        return true;
    }

    /**
     * The era comes from the current level and is passed in two argument positions; the campaign's
     * tech tiers are then copied into the game mode once it has been started.
     */
    public void startCurrentWar () {
        int era = getCampaignEra (m_campaignLevel);

        m_gameMode.startNewGame (-1, m_campaignDifficulty,
                                 era, m_campaignPlayerCiv,
                                 era, true);

        m_gameMode.adoptTechsFromCampaign ();
    }

    /**
     * Integer division: with 5 levels per era, level 7 is era 1 and level 20 is era 4, which
     * nextWar treats as the end of the campaign.
     */
    public int getCampaignEra (int level) {
        return level / m_campaignLevelsPerEra;
    }

    /**
     * Side 0 uses the player's civ and side 1 uses the era number as its civ. The target is the
     * level plus a civ bonus: Romans get 3, Japanese 2, Americans level / m_usaBonusTechLevels,
     * and any other civ gets none. For example, Americans at level 4 with a divisor of 2 should
     * have 4 + 2 = 6.
     */
    public int howManyTechsShouldSideHave (int side) {
        int civ = m_campaignPlayerCiv;
        int ret = 0;

        if (side == 1) {
            civ = getCampaignEra (m_campaignLevel);
        }

        ret = m_campaignLevel;

        if (civ == CIV_AMERICANS) {
            ret += m_campaignLevel / m_usaBonusTechLevels;
        }
        else if (civ == CIV_ROMANS) {
            ret += 3;
        }
        else if (civ == CIV_JAPANESE) {
            ret += 2;
        }

        return ret;
    }

    public boolean deservesTech (int side) {
        int totalTechs =
            m_campaignMTech [side] + m_campaignSTech [side] + m_campaignETech [side];

        // Adding 3 turns the -1 "none" value of each track into 0. Romans start at 0, 0, 0, giving
        // 3, which meets their level-0 target of 3, so they do not deserve a tech at the start.
        totalTechs += 3;

        if (totalTechs < howManyTechsShouldSideHave (side)) {
            return true;
        }

        return false;
    }

    /**
     * The write order here must match the read order in load field for field, starting with
     * DATA_VERSION.
     */
    public void save () {

        if (!m_bCanSave) {
            return;
        }

        FGDataWriter w = new FGDataWriter ();
        FGData data;

        w.init ();
        w.writeInt (DATA_VERSION);
        w.writeBoolean (getSoundManager().getSoundOn());
        w.writeInt (m_campaignLevel);
        w.writeInt (m_campaignDifficulty);
        w.writeInt (m_campaignPlayerCiv);
        m_campaignPlayTime.save (w);
        for (int i = 0; i < 2; i++) {
            w.writeInt (m_campaignMTech [i]);
            w.writeInt (m_campaignSTech [i]);
            w.writeInt (m_campaignETech [i]);
        }
        for (int i = 0; i < MAX_HIGH_SCORES; i++) {
            w.writeInt (m_highScores [i]);
            w.writeInt (m_hsDifficulties [i]);
        }
        w.writeBoolean (m_bShowedTutorial);
        w.writeBoolean (m_bHardModeUnlocked);

        data = w.getData ();

        getFileSystem ().putFile ("civ.sav", data);
    }

    /**
     * Returns false with the fields left unchanged when there is no save. A save with the wrong
     * version is deleted and also returns false; otherwise the sound flag is applied first and the
     * other fields are read in save's order.
     */
    public boolean load () {
        FGData data = getFileSystem ().getFile ("civ.sav");
        FGDataReader r;
        boolean soundOn;

        if (data == null) {
            return false;
        }

        r = new FGDataReader ();
        r.init (data);

        if (r.readInt () != DATA_VERSION) {
            getFileSystem ().deleteFile ("civ.sav");
            return false;
        }

        soundOn = r.readBoolean ();
        getSoundManager().setSoundOn( soundOn);
        m_campaignLevel = r.readInt ();
        m_campaignDifficulty = r.readInt ();
        m_campaignPlayerCiv = r.readInt ();
        m_campaignPlayTime.load (r);
        for (int i = 0; i < 2; i++) {
            m_campaignMTech [i] = r.readInt ();
            m_campaignSTech [i] = r.readInt ();
            m_campaignETech [i] = r.readInt ();
        }
        for (int i = 0; i < MAX_HIGH_SCORES; i++) {
            m_highScores [i] = r.readInt ();
            m_hsDifficulties [i] = r.readInt ();
        }
        m_bShowedTutorial = r.readBoolean ();
        m_bHardModeUnlocked = r.readBoolean ();

        return true;
    }

    /**
     * Draws a left cap, a tiled middle of length minus two caps, and a mirrored cap at the right
     * end. With length 56 and an 8-pixel cap, the middle is 40 pixels at x + 8 and the right cap
     * starts at x + 48.
     */
    public void drawCappedElement (FGGraphics g, int x, int y,
                                   FGImage cap, FGImage mid, int length) {
        cap.drawSelf (g, x, y);
        mid.drawTiled (g, x + cap.getWidth (),
                       y,
                       length - cap.getWidth () * 2,
                       mid.getHeight ());
        cap.drawSelfFlippedH (g, x + length - cap.getWidth (), y);
    }

    /**
     * Builds the lookup key from a prefix, a track letter and the id; for example, military id 2
     * gives "STR_TECHNAME_M2". A track type not listed adds no letter.
     */
    public String getTechName (int modtype, int tid) {
        FGString s = new FGString ();
        s.set ("STR_TECHNAME_");
        switch (modtype) {
        case CVGameMode.TECH_TYPE_MILITARY:
            s.add ("M");
            break;
        case CVGameMode.TECH_TYPE_SCIENCE:
            s.add ("S");
            break;
        case CVGameMode.TECH_TYPE_ENGINEERING:
            s.add ("E");
            break;
        }
        s.add (tid);
        return m_strings.getString (s.getNativeString ());
    }

    /**
     * Uses the same key scheme with the STR_TECHDESC_ prefix; on large screens the text is
     * preceded by the tech name, a colon and a blank line.
     */
    public String getTechDesc (int modtype, int tid) {
        FGString key = new FGString ();
        key.set ("STR_TECHDESC_");
        switch (modtype) {
        case CVGameMode.TECH_TYPE_MILITARY:
            key.add ("M");
            break;
        case CVGameMode.TECH_TYPE_SCIENCE:
            key.add ("S");
            break;
        case CVGameMode.TECH_TYPE_ENGINEERING:
            key.add ("E");
            break;
        }
        key.add (tid);

        String desc = m_strings.getString (key.getNativeString ());

        FGString text = new FGString ();
        if (isLarge ()) {
            text.set (getTechName (modtype, tid));
            text.add (":\n\n");
        }
        text.add (desc);

        return text.getNativeString ();
    }

    /**
     * Integer division of the campaign timer's elapsed time, so partial units of 1000 are dropped;
     * lower scores rank higher in addHighScore.
     */
    public int getScore () {
        return m_campaignPlayTime.elapsedTime () / 1000;
    }

    /**
     * Finds the first slot whose difficulty is lower, whose difficulty is equal with a worse time,
     * or which is empty. Empty slots hold difficulty -1, so any valid difficulty already passes
     * the first test there.
     */
    public void addHighScore () {
        int insertIdx = -1;
        int score = getScore ();
        boolean done = false;

        // For example, with entries (difficulty 2, 300) and (1, 200), a new (1, 150) passes
        // neither test at slot 0 but beats 200 at slot 1, so it is inserted at 1.
        for (int i = 0; i < MAX_HIGH_SCORES && !done; i++) {
            if (m_campaignDifficulty > m_hsDifficulties [i]) {
                insertIdx = i;
                done = true;
            }
            else if (m_campaignDifficulty == m_hsDifficulties [i]
                && score < m_highScores [i]) {
                insertIdx = i;
                done = true;
            }
            else if (m_highScores [i] == -1) {
                insertIdx = i;
                done = true;
            }
        }

        // A full table where the new entry ranks below every slot leaves the table unchanged.
        if (insertIdx == -1) {
            return;
        }

        // Later entries shift down by one slot and the last one is dropped.
        for (int j = MAX_HIGH_SCORES - 1; j > insertIdx; j--) {
            m_highScores [j] = m_highScores [j - 1];
            m_hsDifficulties [j] = m_hsDifficulties [j - 1];
        }
        m_highScores [insertIdx] = score;
        m_hsDifficulties [insertIdx] = m_campaignDifficulty;
    }

    /**
     * Returns null for any difficulty id outside the three listed.
     */
    public String getDifficultyStr (int difficulty) {
        switch (difficulty) {
        case CVGameMode.DIFFICULTY_EASY:
            return m_strings.getString ("STR_EASY");

        case CVGameMode.DIFFICULTY_MEDIUM:
            return m_strings.getString ("STR_MEDIUM");

        case CVGameMode.DIFFICULTY_HARD:
            return m_strings.getString ("STR_HARD");
        }

        return null;
    }

    /**
     * Reloads the string file for the new language and then tells both modes, so any text they
     * cached can be rebuilt.
     */
    public void setLanguage (int lang) {
        m_currentLanguage = lang;

        m_strings.init (getLanguageFilename ("strings").getNativeString ());

        m_UIMode.languageChanged ();
        m_gameMode.languageChanged ();
    }

    /**
     * Appends a language suffix and ".dat"; for example, "strings" in French becomes
     * "strings_f.dat", and a language id not listed gives "strings.dat".
     */
    public FGString getLanguageFilename (String base) {
        FGString ans = new FGString ();

        ans.set (base);

        switch (m_currentLanguage) {
        case LANGUAGE_ENGLISH:
            ans.add ("_e");
            break;

        case LANGUAGE_FRENCH:
            ans.add ("_f");
            break;

        case LANGUAGE_ITALIAN:
            ans.add ("_i");
            break;

        case LANGUAGE_GERMAN:
            ans.add ("_g");
            break;

        case LANGUAGE_SPANISH:
            ans.add ("_s");
            break;
        }

        ans.add (".dat");

        return ans;
    }


    public void registerSounds () {
        // Sounds
        if (!isSmall()) {
                // Small screens register only the four sounds below this block.
                m_loader.registerSound ( "clashing_swords.mid",
                                         SND_UNIT_DIES );
                m_loader.registerSound ( "cannon_shell_hit.mid",
                                         SND_ART_HIT );
                m_loader.registerSound ( "cannon_shot.mid",
                                         SND_MODMOB_KILL );
                m_loader.registerSound( "menu_movement.mid",
                                        SND_UNIT_CREATE );
                m_loader.registerSound ( "gun_shot.mid",
                                         SND_RANGED_KILL );
                m_loader.registerSound ( "tech_selection_sound.mid",
                                         SND_TECH_SELECT );
                m_loader.registerSound ( "wall_crumbling.mid",
                                         SND_WALL_DIES );
        }
        // These four sounds are registered for every screen size.
        m_loader.registerSound( "artillery_piece_firing.mid",
                                       SND_ART_FIRE );
        m_loader.registerSound ( "level_end_lose.mid",
                                 SND_LOSE_LEVEL );
        m_loader.registerSound ( "level_end_win.mid",
                                 SND_WIN_LEVEL );
        m_loader.registerSound ( "level_start.mid",
                                 SND_START_LEVEL );
    }

    /**
     * Throttles sounds: a request is played only when the delay since the last played sound has
     * run out, except SND_WIN_LEVEL, which always plays. Each played sound restarts the delay, and
     * on small screens SND_ART_FIRE is never played.
     */
    public void playSound (int id) {
        if (isSmall() && id == SND_ART_FIRE) {
            return;
        }
        if (m_soundTimer.isOver() ||
            id == SND_WIN_LEVEL) {
            getSoundManager().play (id);
            m_soundTimer.start (TIME_SOUND_DELAY );
        }
    }

}

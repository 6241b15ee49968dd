/**
 * One side of a battle: its 16 unit slots, the skirmish line, food and ore, the castle, the
 * artillery piece and the art that all of its units share. The art of an army comes from one
 * layout per era (units_<era>.lyt, or units_<civ>.lyt when CIV_SPECIFIC_ARMIES is set); its
 * element ids name the pictures, and frames of one animation share an id prefix.
 */
class CVArmy
{
	// era graphics: the layout name is GFX_LAYOUT_BASE + era (or civ) + ".lyt"
	public static final String GFX_LAYOUT_BASE = "units_";
	// id prefixes per CVUnit.TYPE_*; walls and forts have walk (still) frames only
	public static final String[] GFX_NAMES = { "infantry", "ranged", "mobile", "wall", "fort" };
	/**
	 * Joined after a GFX_NAMES entry: "infantry" + GFX_WALK gives the prefix "infantry_walk_",
	 * which no "infantry_attack_" frame can match.
	 */
	public static final String GFX_WALK = "_walk_";
	public static final String GFX_ATTACK = "_attack_";
	/**
	 * Used on its own, not joined to a unit type, so one satellite animation serves the whole
	 * army.
	 */
	public static final String GFX_SATELLITE = "satellite_";
	public static final String GFX_CASTLE = "castle";
	// the x and y of this element are the projectile's offset from the top-left of the attack frame
	public static final String GFX_PROJECTILE = "projectile";
	
	// pixels that sprites on the ground sink into the terrain
	public static final int UNIT_OFFSET_Y = 2;
	// effect timings, ms
	public static final int CASTLE_HIT_TIME = 500;
	/**
	 * Also paces the castle hit. A 500 ms hit shows explosion frames 0 to 3, since 500 / 150 is 3.
	 */
	public static final int LOSE_FRAME_TIME = 150;
	
	public CVGameMode m_game;
	public int m_side;
	
	// identity and techs, set by CVGameMode for each battle; clear() keeps them
	public int m_civID;
	public FGString m_civName = new FGString();
	public int m_militaryTechLevel;
	public int m_scienceTechLevel;
	public int m_engineeringTechLevel;
	
	// economy
	public int m_food;
	public int m_ore;
	public int m_farmsControlled;
	public int m_minesControlled;
	
	// units
	public CVUnit[] m_units = new CVUnit[CVGameMode.MAX_UNITS_PER_SIDE];
	public CVUnit[] m_skirmishers = new CVUnit[CVGameMode.MAX_UNITS_PER_SIDE];	// [0] is the leader
	public int m_numUnitsInSkirmish;
	public int m_fixForwardMost;
	/**
	 * Refreshed by every tick from CVGameMode. After clear() it stays null until the next tick.
	 */
	public CVUnit m_fwdMostUnit;
	
	// positions in map pixels, set by CVGameMode.processMap
	public int m_unitsStart;
	public int m_castleDrawLocX;
	public int m_castleDrawLocY;
	public FGVector m_artilleryStart = new FGVector();
	/**
	 * Added to the y of burn tiles. It is set from UNIT_OFFSET_Y by init.
	 */
	public int m_unitOffsetY;
	
	public CVArtillery m_artillery = new CVArtillery();
	
	// art
	public FGLayout m_unitGFX = new FGLayout();
	public FGAnimation[] m_unitWalkGFX = new FGAnimation[CVUnit.NUM_UNIT_GFX];
	public FGAnimation[] m_unitAttackGFX = new FGAnimation[CVUnit.NUM_UNIT_GFX];
	public FGAnimation m_satelliteAnim = new FGAnimation();
	public FGImage m_projectile;
	public int m_projectileOffsetX;
	public int m_projectileOffsetY;
	public FGImage m_castleGFX;
	public FGImage m_farmImg;
	public FGImage m_mineImg;
	
	// effects
	boolean m_bBurning;
	int m_burnX;
	int m_burnWidth;
	FGTimer m_burnTimer = new FGTimer();
	FGTimer m_castleHitTimer = new FGTimer();
	boolean m_bLosing;
	int m_loseElapsed;	// advanced by tick, so the animation runs although the battle is paused
	
	// Runs inside the engine's constructor: it must not touch the engine or start a timer.
	public CVArmy()
	{
		// Every slot holds a unit from here on, because clear() and clearArt() call into each slot
		// without a null check.
		for (int i = 0; i < m_units.length; i++)
		{
			m_units[i] = new CVUnit();
		}
		for (int i = 0; i < CVUnit.NUM_UNIT_GFX; i++)
		{
			m_unitWalkGFX[i] = new FGAnimation();
			m_unitAttackGFX[i] = new FGAnimation();
		}
		// Stays -1 until CVGameMode.processMap sets the start position.
		m_unitsStart = -1;
		m_fixForwardMost = -1;
	}
	
	/**
	 * Must run before clear(), which reads the starting stock through m_game.
	 */
	public void init(CVGameMode game, int side)
	{
		m_game = game;
		m_side = side;
		m_unitOffsetY = UNIT_OFFSET_Y;
		m_artillery.init(game, side);
	}
	
	// a new battle: empty slots, starting stock, no effects; civ and techs stay
	public void clear()
	{
		for (int i = 0; i < m_units.length; i++)
		{
			m_units[i].clear();
		}
		clearSkirmish();
		m_food = m_game.m_engine.m_foodStart;
		m_ore = m_game.m_engine.m_oreStart;
		m_farmsControlled = 0;
		m_minesControlled = 0;
		m_fixForwardMost = -1;
		m_fwdMostUnit = null;
		m_artillery.m_bActive = false;
		m_bBurning = false;
		m_bLosing = false;
		// A zero-length run stops a hit flash from the last battle from showing over the new
		// castle.
		m_castleHitTimer.start(0);
	}
	
	// Empties the line and lets its units move again; when one side's line empties, the
	// other side's units are only released here.
	public void clearSkirmish()
	{
		for (int i = 0; i < m_skirmishers.length; i++)
		{
			// Slots past the line's count are null.
			if (m_skirmishers[i] != null)
			{
				m_skirmishers[i].m_bInSkirmish = false;
			}
			m_skirmishers[i] = null;
		}
		m_numUnitsInSkirmish = 0;
	}
	
	// keeps food and ore within 0..FOOD_MAX and 0..ORE_MAX
	public void capResources()
	{
		CVEngine engine = m_game.m_engine;
		// The upper bounds are the engine's m_maxFood and m_maxOre. For example, food at max + 50
		// becomes max and ore at -5 becomes 0.
		if (m_food > engine.m_maxFood)
			m_food = engine.m_maxFood;
		if (m_food < 0)
			m_food = 0;
		if (m_ore > engine.m_maxOre)
			m_ore = engine.m_maxOre;
		if (m_ore < 0)
			m_ore = 0;
	}
	
	// every frame of a running battle, also when it is over, before the units tick
	public void tick()
	{
		m_fwdMostUnit = m_game.getForwardMostNonWallUnit(m_side);
		// A burn ends only here, so isInBurn can stay true until the first tick after its timer
		// runs out.
		if (m_bBurning && m_burnTimer.isOver())
		{
			m_bBurning = false;
		}
		if (m_bLosing)
		{
			m_loseElapsed += m_game.m_engine.getTickTime();
		}
	}
	
	// Advanced Munitions: this army's shell leaves the ground burning over [x, x + width)
	public void startBurn(int x, int width)
	{
		m_burnX = x;
		m_burnWidth = width;
		m_bBurning = true;
		// An army has only one burn at a time. A second shell moves the strip and restarts the
		// timer, which runs for the engine's TECH_ADV_MUNITIONS value.
		m_burnTimer.start(m_game.m_engine.m_techValues[CVGameMode.TECH_ADV_MUNITIONS]);
	}
	
	public boolean isInBurn(int x)
	{
		if (!m_bBurning)
		{
			return false;
		}
		// The range is half-open: startBurn(90, 30) covers 90 to 119, and a width of 0 or less
		// covers nothing.
		return (x >= m_burnX) && (x < m_burnX + m_burnWidth);
	}
	
	public void drawBurn(FGGraphics g)
	{
		if (!m_bBurning)
		{
			return;
		}
		FGImage frame = m_game.m_explosion.getCurrentFrame();
		if (frame == null)
		{
			return;
		}
		// Tiles are placed one frame width apart from m_burnX, and the last one may overhang.
		// Width 30 with 16-pixel frames draws at 90 and 106, reaching 122.
		for (int x = m_burnX; x < m_burnX + m_burnWidth; x += frame.getWidth())
		{
			// Ground height is read at each tile's middle so the tile follows slopes.
			int cx = x + frame.getWidth() / 2;
			// The frame's bottom rests on the ground, sunk by m_unitOffsetY. Subtracting the
			// scroll turns map x into screen x.
			frame.drawSelf(g, x - m_game.m_scroll, m_game.getTerrainY(cx) - frame.getHeight() + m_unitOffsetY);
		}
	}
	
	public void drawCastle(FGGraphics g)
	{
		int x = m_castleDrawLocX - m_game.m_scroll;
		int y = m_castleDrawLocY;
		// Side 0's castle is drawn as in the art, and the other side's is mirrored.
		if (m_side == 0)
		{
			m_castleGFX.drawSelf(g, x, y);
		}
		else
		{
			m_castleGFX.drawSelfFlippedH(g, x, y);
		}
		
		// a hit, or the castle falling at the end, shows explosions over it
		int frameIdx = -1;
		// The fall takes precedence over a hit. Its frame index grows without end, while a hit's
		// stops at 3.
		if (m_bLosing)
		{
			frameIdx = m_loseElapsed / LOSE_FRAME_TIME;
		}
		else if (!m_castleHitTimer.isOver())
		{
			frameIdx = m_castleHitTimer.elapsedTime() / LOSE_FRAME_TIME;
		}
		if (frameIdx == -1)
		{
			return;
		}
		FGAnimation exp = m_game.m_explosion;
		// The frame number wraps, so the explosion loops.
		FGImage frame = exp.getFrame(frameIdx % exp.m_numFrames);
		// the castle falls apart from its top: each round of frames moves the blast down a quarter
		int rounds = frameIdx / exp.m_numFrames;
		// Capped so the blast stops three quarters down. With a castle 80 pixels high, round 2
		// draws at y + 40 and rounds 3 and up at y + 60.
		if (rounds > 3)
		{
			rounds = 3;
		}
		int fy = y + rounds * m_castleGFX.getHeight() / 4;
		// The blast is centred over the castle whichever way the castle faces.
		frame.drawSelf(g, x + (m_castleGFX.getWidth() - frame.getWidth()) / 2, fy);
	}
	
	public void startCastleHitAnim()
	{
		m_castleHitTimer.start(CASTLE_HIT_TIME);
	}
	
	public void startLoseBattleAnim()
	{
		m_bLosing = true;
		m_loseElapsed = 0;
	}
	
	// units and the artillery are paused by CVGameMode; these are the army's own
	public void pause()
	{
		for (int i = 0; i < CVUnit.NUM_UNIT_GFX; i++)
		{
			m_unitWalkGFX[i].pause();
		}
		m_satelliteAnim.pause();
		m_burnTimer.pause();
		m_castleHitTimer.pause();
	}
	
	public void resume()
	{
		for (int i = 0; i < CVUnit.NUM_UNIT_GFX; i++)
		{
			m_unitWalkGFX[i].resume();
		}
		m_satelliteAnim.resume();
		m_burnTimer.resume();
		m_castleHitTimer.resume();
	}
	
	// appends, in layout order, every era picture whose id starts with the prefix
	public void fillAnimFromEraGraphics(FGAnimation anim, String prefix)
	{
		for (int i = 0; i < m_unitGFX.getNumElements(); i++)
		{
			// Elements without an image are skipped so they add no empty frames.
			if (m_unitGFX.m_images[i] == null)
			{
				continue;
			}
			// Frames play in layout order, so the layout must list them in sequence. A prefix that
			// matches nothing leaves the animation empty.
			if (new FGString(m_unitGFX.getElementIDString(i)).startsWith(prefix))
			{
				anim.addFrame(m_unitGFX.m_images[i]);
			}
		}
	}
	
	public void registerNeededResources(FGResLoader loader)
	{
		// For example, era 2 gives "units_2.lyt". With CIV_SPECIFIC_ARMIES the civ id takes the
		// era's place.
		FGString name = new FGString(GFX_LAYOUT_BASE);
		if (FGProjectSettings.CIV_SPECIFIC_ARMIES)
		{
			name.add(m_civID);
		}
		else
		{
			name.add(m_game.m_era);
		}
		name.add(".lyt");
		m_unitGFX.init(name.getNativeString());
		m_unitGFX.registerNeededImages(loader);
		// Farm and mine art lies outside the layout and depends on the side.
		loader.registerImage(getFarmName());
		loader.registerImage(getMineName());
	}
	
	public void getNeededResources(FGResLoader loader)
	{
		// Refreshed at each load so the name follows the m_civID set for this battle.
		m_civName.set(m_game.getCivName(m_civID));
		// Must come before the animations are filled, because filling skips elements whose image
		// is still missing.
		m_unitGFX.getNeededImages(loader);
		for (int i = 0; i < CVUnit.NUM_UNIT_GFX; i++)
		{
			m_unitWalkGFX[i].init(CVUnit.UNIT_ANIM_TIME);
			fillAnimFromEraGraphics(m_unitWalkGFX[i], GFX_NAMES[i] + GFX_WALK);
			m_unitAttackGFX[i].init(CVUnit.UNIT_ANIM_TIME);
			fillAnimFromEraGraphics(m_unitAttackGFX[i], GFX_NAMES[i] + GFX_ATTACK);
		}
		m_satelliteAnim.init(CVUnit.UNIT_ANIM_TIME);
		fillAnimFromEraGraphics(m_satelliteAnim, GFX_SATELLITE);
		m_castleGFX = m_unitGFX.getElementImage(GFX_CASTLE);
		m_projectile = m_unitGFX.getElementImage(GFX_PROJECTILE);
		m_projectileOffsetX = m_unitGFX.getElementX(GFX_PROJECTILE);
		m_projectileOffsetY = m_unitGFX.getElementY(GFX_PROJECTILE);
		m_farmImg = loader.getImage(getFarmName());
		m_mineImg = loader.getImage(getMineName());
		m_artillery.getNeededImages(m_unitGFX, loader);
	}
	
	public void clearArt()
	{
		m_unitGFX.clearArt();
		for (int i = 0; i < CVUnit.NUM_UNIT_GFX; i++)
		{
			m_unitWalkGFX[i].clearArt();
			m_unitAttackGFX[i].clearArt();
		}
		m_satelliteAnim.clearArt();
		for (int i = 0; i < m_units.length; i++)
		{
			m_units[i].clearArt();
		}
		m_artillery.clearArt();
		// drawCastle uses m_castleGFX without a null check, so getNeededResources must run again
		// before any drawing.
		m_castleGFX = null;
		m_projectile = null;
		m_farmImg = null;
		m_mineImg = null;
	}
	
	// the player is blue and the enemy red; small builds carry the blue art only
	String getFarmName()
	{
		if ((m_side == 1) && !CVEngine.isSmall())
			return "farmRed.png";
		return "farmBlue.png";
	}
	
	String getMineName()
	{
		if ((m_side == 1) && !CVEngine.isSmall())
			return "mineRed.png";
		return "mineBlue.png";
	}
}

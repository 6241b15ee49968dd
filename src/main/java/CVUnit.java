/**
 * Simulates one battlefield unit slot (infantry, ranged, mobile, wall or fort) for one of two
 * sides: it advances the unit along fixed-point x, resolves contact, skirmishes and ranged fire,
 * and takes it through death each tick. A slot starts dead. init deploys it, and tick then drives
 * the modes moving, still, dying and dead; move and still call skirmishCheck and
 * checkIntersections to find enemies the unit has reached. tryAttack and attack only start an
 * attack animation and timer; when tick sees that animation end it calls finishAttack, which
 * applies the damage through takeHit. Shared state lives in the game mode object: each army's unit
 * array and forward-most position, the skirmish, the border and the terrain tables. Side 0 travels
 * toward larger x and side 1 toward smaller x, and m_fixX marks the unit's leading edge, so
 * centering and drawing mirror by side.
 */
class CVUnit 
{
	public static final int TYPE_INFANTRY = 0;
	public static final int TYPE_RANGED = 1;
	public static final int TYPE_MOBILE = 2;
	public static final int TYPE_WALL = 3;
	public static final int TYPE_FORT = 4;
	public static final int NUM_UNIT_TYPES = 4;
	public static final int NUM_UNIT_GFX = 5;
	// mode
	public static final int MODE_MOVING = 0;
	public static final int MODE_STILL = 1;
	public static final int MODE_DYING = 2;
	public static final int MODE_DEAD = 3;
	//anim state
	public static final int ANIM_NORMAL = 0;
	public static final int ANIM_ATTACK = 1;
	
	/**
	 * Table of contact kills, where the forest flag is taken at the attacker's position. Infantry
	 * kills ranged, and kills mobile only when in forest with camo. Mobile kills ranged, and kills
	 * infantry unless it is in forest and the infantry has camo. Ranged, wall and fort attackers
	 * never kill on contact.
	 */
	public static boolean unitKillsUnit(int attackerUnitType, int victimUnitType, 
		boolean bAttackerInForest, boolean bAttackerHasCamo, boolean bVictimHasCamo)
	{
		switch(attackerUnitType)
		{
		case TYPE_INFANTRY:
			if (victimUnitType == TYPE_RANGED)
			{
				return true;
			}
			if (bAttackerInForest && (victimUnitType == TYPE_MOBILE))
			{
				if (bAttackerHasCamo)
				{
					return true;
				}
			}
			return false;	// early out to avoid another nested 'if'
		case TYPE_MOBILE:
			if (victimUnitType == TYPE_INFANTRY)
			{
				if (bAttackerInForest && bVictimHasCamo)
				{
					// camo soldier in forest avoids the mech
					return false;
				}
				else
				{
					// everyone else is goo for the mech.
					return true;
				}
			}
			if (victimUnitType == TYPE_RANGED)
			{
				return true;
			}
		}
		return false;
	}
	
	public static final int UNIT_ANIM_TIME = 250;
	/**
	 * These are negative so they can never equal a unit type, which takeHit also receives as its
	 * damage source.
	 */
	public static final int SOURCE_ARTILLERY = -1;
	public static final int SOURCE_NAPALM = -2;
	/**
	 * One of the TYPE_ values, or -1 while the slot is empty.
	 */
	public int m_type;
	public int m_mode;
	public int m_speed;
	public int m_side;
	/**
	 * Only forts and walls lose hit points; for any other unit, a hit that gets past the tech
	 * checks kills it outright whatever this holds.
	 */
	public int m_hp;
	/**
	 * Fixed-point x of the unit's leading edge: the right edge for side 0 and the left edge for
	 * side 1.
	 */
	public int m_fixX;
	public CVGameMode m_game;
	public CVArmy m_army;
	public FGTimer m_attackTimer = new FGTimer();
	public boolean m_bInSkirmish;
	public FGTimer m_deathTimer = new FGTimer();
	public FGAnimation m_attackAnim = new FGAnimation();
	public int m_animState;
	/**
	 * Set by checkRangedOverlap when a ranged unit halts behind a still ally, which m_blockedBy
	 * then holds; while set, getFixRange returns the whole map width.
	 */
	boolean m_bBlockFiring;
	CVUnit m_blockedBy;
	FGAnimation m_sparkleAnim = new FGAnimation();
	
	/**
	 * Reset at the start of each move past the early returns and set when checkRangedOverlap
	 * clamps the unit, so drawSelf shows the still frame instead of walking in place.
	 */
	boolean m_bMaxPointHalted;
	/**
	 * Set when a contact kill in intersectEnemyUnit has already dealt this unit's hit, so
	 * finishAttack adds no second one; tick clears it when the attack animation ends.
	 */
	boolean m_bLastAttackAgainstUnit;

	/**
	 * A fresh slot counts as dead and sideless until init is called.
	 */
	public CVUnit()
	{
		m_type = -1;
		m_mode = MODE_DEAD;
		m_side = -1;
	}
	
	/**
	 * Deploys at the side's own unit start position.
	 */
	public void init(int type, int side)
	{
		m_game = ((CVEngine)FGEngine.getEngine()).m_gameMode;
		init(type, side, m_game.m_armies[side].m_unitsStart);
	}
	
	// initialize this object
	public void init(int type, int side, int deployX)
	{
		m_type = type;
		m_mode = MODE_MOVING;
		m_animState = ANIM_NORMAL;
		m_side = side;
		m_game = ((CVEngine)FGEngine.getEngine()).m_gameMode;
		m_army = m_game.m_armies[m_side];
		// The deploy x arrives in whole pixels and is stored in fixed point.
		m_fixX = FGFixed.toFixed(deployX);
		if (this.isFortOrWall())
		{
			// Only fortifications get a real hit pool; every other unit is one hit from death.
			m_hp = m_game.getStartHP(m_type, m_side);
		}
		else
		{
			m_hp = 1;
		}
		m_bInSkirmish = false;
		m_attackAnim.init(m_army.m_unitAttackGFX[m_type]);
		if (CVEngine.isLarge())
		{
			m_sparkleAnim.init(m_game.m_sparkleAnim);
		}
		m_bBlockFiring = false;
		m_bLastAttackAgainstUnit = false;
		m_blockedBy = null;
		// Starting point for the overlap check; it must count as behind any possible position on
		// this side's way, so the new unit is never skipped for having "already passed" a
		// neighbour. The block it may set is kept.
		this.checkRangedOverlap(m_side == 0 ? Integer.MIN_VALUE : Integer.MAX_VALUE);
		// The deploy sparkle plays only on large screens and only in play mode.
		if (CVEngine.isLarge() && (m_game.m_mode == CVGameMode.MODE_PLAY))
		{
			m_sparkleAnim.playOnce();
		}
	}
	
	/**
	 * Returns true for mobile, wall and fort types and false for infantry and ranged.
	 */
	public boolean isEarlyDrawer()
	{
		if (m_type == TYPE_MOBILE)
		{
			return true;
		}
		if (isFortOrWall())
		{
			return true;
		}
		return false;
	}
	
	public boolean isFortOrWall()
	{
		if (m_type == TYPE_FORT)
		{
			return true;
		}
		if (m_type == TYPE_WALL)
		{
			return true;
		}
		return false;
	}
	
	/**
	 * Only type, mode and side are reset; timers, animations and the block fields keep their
	 * values until the next init.
	 */
	public void clear()
	{
		m_type = -1;
		m_mode = MODE_DEAD;
		m_side = -1;
	}

	/**
	 * Unlike mechanicallyExists, this stays true while the unit is dying, so a dying unit is still
	 * drawn and ticked.
	 */
	public boolean isValid()
	{
		if (m_mode == MODE_DEAD) return false;
		return true;
	}
	
	/**
	 * Fortifications can survive a hit; all other units die unless medicine saves them. Example: a
	 * wall with 3 hp hit by enemy infantry while the enemy has gunpowder loses 2 and lives; a
	 * second such hit drops it to -1 and it falls through to the death steps.
	 */
	public void takeHit(int damage, int source)
	{		
		if (isFortOrWall())
		{
			if (m_game.hasTech(m_side, CVGameMode.TECH_STEEL))
			{
				if ((source == TYPE_MOBILE) || (source == TYPE_RANGED))
				{
					int steelChance = m_game.m_engine.m_techValues[CVGameMode.TECH_STEEL];
					// With a steel chance of 30, roll values 0 to 29 block the hit.
					if (m_game.m_engine.rand() % 100 < steelChance)
					{
						// tech blocks the damage of this hit.
						this.addFloater(CVGameMode.TECH_TYPE_MILITARY);
						return;
					}
				}
			}
			int otherSide = m_game.getOtherSide(m_side);
			if (source == TYPE_INFANTRY)
			{
				if (m_game.hasTech(otherSide, CVGameMode.TECH_GUNPOWDER))
				{
					// double damage to walls
					damage *= 2;
				}				
			}
			
			m_hp -= damage;
			// The burst image always comes from army 0's artillery smoke, whichever side owns the
			// wall.
			FGImage burstFrame = m_game.m_armies[0].m_artillery.m_smokeAnims[0].getFrame(0);
			m_game.addFloater(this.getVisualCenter(), burstFrame);

			if (m_hp > 0)
			{
				return;
			}
		}
		// This applies only to infantry hit by artillery; napalm and unit hits on infantry are not
		// covered.
		if (m_game.hasTech(m_side, CVGameMode.TECH_MEDICINE))
		{
			if (m_type == TYPE_INFANTRY)
			{
				if (source == SOURCE_ARTILLERY)
				{
					int medicineChance = m_game.m_engine.m_techValues[CVGameMode.TECH_MEDICINE];
					if (m_game.m_engine.rand() % 100 < medicineChance)
					{
						// tech may protect infantry against artillery
						this.addFloater(CVGameMode.TECH_TYPE_MILITARY);
						return;
					}
				}
			}
		}
		
		// The death timer gives the 1000 ms dying phase that tick waits out before the slot
		// becomes dead.
		m_mode = MODE_DYING;
		m_deathTimer.start(1000);
		m_game.unitDisappears(this);
		if (isFortOrWall())
		{
			m_game.playSound(FGFixed.toInt(m_fixX), CVEngine.SND_WALL_DIES);
		}
		else
		{
			if ( (source == TYPE_MOBILE) && (m_game.m_era == CVEngine.ERA_MODERN)) 
			{
				// need modern sound for modern death by mobile.
				m_game.playSound(FGFixed.toInt(m_fixX), CVEngine.SND_MODMOB_KILL);
			}
			else if ( (source == TYPE_RANGED))
			{
				m_game.playSound(FGFixed.toInt(m_fixX), CVEngine.SND_RANGED_KILL);
			}
			else
			{
				m_game.playSound(FGFixed.toInt(m_fixX), CVEngine.SND_UNIT_DIES);
			}
		}
		// An alert is raised only for forts and walls, chosen by owner side, and the view scrolls
		// to the fallen structure.
		String alert = null;
		if (isFortOrWall())
		{
			if (m_type == TYPE_FORT)
			{
				if (m_side == 0)
				{
					alert = "STR_ALERT_PLR_FORT";
				}
				else
				{
					alert = "STR_ALERT_OPP_FORT";
				}
			}
			else
			{
				if (m_side == 0)
				{
					alert = "STR_ALERT_PLR_WALL";
				}
				else
				{
					alert = "STR_ALERT_OPP_WALL";
				}
			}	
		}
		if (alert != null)
		{
			m_game.popup(m_game.m_engine.m_strings.getString(alert));
			int autoScrollX = FGFixed.toInt(m_fixX);
			m_game.autoScroll(autoScrollX, 1);
		}
	}
	
	public void doAttackAnim()
	{
		m_animState = ANIM_ATTACK;
		m_attackAnim.playOnce();
	}
	
	/**
	 * Attack damage lands when the animation finishes, not when it starts. finishAttack runs only
	 * if the unit is still or skirmishing, so an animation started by a contact kill while moving
	 * deals no extra hit.
	 */
	public void tick()
	{
		if (m_animState == ANIM_ATTACK)
		{
			if (m_attackAnim.finishedPlaying())
			{
				if ((m_mode == MODE_STILL) || (m_bInSkirmish))
				{
					this.finishAttack();
				}
				m_bLastAttackAgainstUnit = false;
				m_animState = ANIM_NORMAL;
			}
		}
		else
		{
			if (m_bInSkirmish)
			{
				this.tryAttack();	// attack in skirmish during pause for attack anim
			}
		}
		// Dying and dead units return here, so they never reach the burn check below.
		switch (m_mode)
		{
		case MODE_MOVING:
			this.move();
			break;
		case MODE_STILL:
			this.still();
			break;
		case MODE_DYING:
			if (m_deathTimer.isOver())
			{
				m_mode = MODE_DEAD;
				// The currency refund is paid once, on the tick the dying infantry becomes dead,
				// and capResources clamps the food total afterwards.
				if ((m_type == TYPE_INFANTRY) && (m_game.hasTech(m_side, CVGameMode.TECH_CURRENCY)))
				{
					int infantryCost = m_game.getUnitCost(m_side, m_type);
					int currencyRefund = m_game.percentifyTech(infantryCost, m_side, CVGameMode.TECH_CURRENCY);
					m_game.m_armies[m_side].m_food += currencyRefund;	// refund part of the unit cost
					m_game.m_armies[m_side].capResources();
					this.addFloater(CVGameMode.TECH_TYPE_SCIENCE);
				}
			}
			return;
		case MODE_DEAD:
			return;
		}
		// Forts and walls ignore the enemy burn area, while any other unit standing in it takes a
		// napalm hit every tick.
		if (!this.isFortOrWall())
		{
			// is in the enemy's burn area?
			int center = this.getVisualCenter();
			int otherSide = m_game.getOtherSide(m_side);
			if (m_game.m_armies[otherSide].isInBurn(center))
			{
				this.takeHit(1, SOURCE_NAPALM);
			}
		}
	}
	
	/**
	 * The result is a fixed-point speed in pixels per second, before the side's direction is
	 * applied. Mobile units with railroad skip terrain, forest and roads entirely.
	 */
	public int getFixDesiredMovement()
	{
		CVEngine engine = m_game.m_engine;
		if ((m_game.hasTech(m_side, CVGameMode.TECH_RAILROAD)) && (m_type == TYPE_MOBILE))
		{
			int speed = engine.m_unitPPS[m_type][CVEngine.TERRAINMOD_FLAT];	// level ground, because we don't care about gradients.
			if (this.isSatelliteTechApply())
			{
				speed = m_game.percentify(speed, m_game.m_engine.m_satelliteTechSpeed);
			}
			return FGFixed.toFixed(speed);
		}
		int cx = m_game.getGridX(this.getX());
		int terrainType = CVEngine.TERRAINMOD_FLAT;
		int speed = engine.m_unitPPS[m_type][CVEngine.TERRAINMOD_FLAT];
		// When the grid cell is off the terrain tables or has no height (-1), flat speed is
		// returned with no forest, roads or satellite modifier.
		if (cx < 0) return FGFixed.toFixed(speed);
		if (cx >= CVGameMode.MAX_TERRAIN_PIECES) return FGFixed.toFixed(speed);
		if (m_game.m_terrainLeftHeights[cx] == -1)
		{
			return FGFixed.toFixed(speed);
		}
		// A positive height difference along this side's direction counts as a hill; a drop or
		// level ground stays flat.
		int hillHeight = 0;
		if (m_side == 0)
		{
			hillHeight = m_game.m_terrainLeftHeights[cx]- m_game.m_terrainRightHeights[cx];
		}
		else
		{
			hillHeight = m_game.m_terrainRightHeights[cx] - m_game.m_terrainLeftHeights[cx];
		}
		if (hillHeight > m_game.STEEP_HILL_HEIGHT)
		{
			terrainType = CVEngine.TERRAINMOD_STEEPHILL;	// steep hill
		}
		else if (hillHeight > 0)
		{
			terrainType = CVEngine.TERRAINMOD_SHALLOWHILL;	// hill
		}
		speed = engine.m_unitPPS[m_type][terrainType];
		// Each later rule overwrites penaltyMod rather than stacking, so satellite beats roads and
		// roads beat the forest penalty. Example: flat speed 20 with a forest penalty of 25 gives
		// 20 * 75 / 100 = 15, truncated before conversion to fixed point.
		int penaltyMod = 100;
		if ((m_type == TYPE_MOBILE) && (m_game.isInForest(m_fixX)))
		{
			penaltyMod = 100 - engine.m_mobileForestPenalty;
		}
		if ((m_type == TYPE_INFANTRY) && (m_game.hasTech(m_side, CVGameMode.TECH_ROADS)))
		{
			penaltyMod = m_game.m_engine.m_techValues[CVGameMode.TECH_ROADS];
		}
		if (this.isSatelliteTechApply())
		{
			penaltyMod = m_game.m_engine.m_satelliteTechSpeed;
		}
		speed = ((speed * penaltyMod) / 100);
		return FGFixed.toFixed(speed);
	}
	
	/**
	 * Only the army's forward-most unit gets the satellite bonuses, so at most one unit per side
	 * qualifies at a time.
	 */
	public boolean isSatelliteTechApply()
	{
		if ((m_game.hasTech(m_side, CVGameMode.TECH_SATELLITES)) && (m_game.m_armies[m_side].m_fwdMostUnit == this))
		{
			return true;
		}
		return false;
	}
	
	public void still()
	{
		// check for wall smash occurrences and begin skirmishes
		// check whether to begin firing at the other guy
		// check whether anyone has started occupying my space and got past me if so attack him
		if (this.isFortOrWall()) return;
		
		// Contacts are resolved first because they can kill this unit, and a dying unit must not
		// attack or move on.
		this.checkIntersections();
		if (m_mode == MODE_DYING)
		{
			return;
		}
		this.skirmishCheck();
		if (m_bInSkirmish)
		{
			return;
		}
		int otherSide = m_game.getOtherSide(m_side);
		if (m_type == TYPE_RANGED)
		{
			if (m_bBlockFiring)
			{
				// A blocker that died or began moving again releases the block, which restores the
				// normal range.
				if (! m_blockedBy.mechanicallyExists())
				{
					m_bBlockFiring = false;
				}
				if (m_blockedBy.m_mode != MODE_STILL)
				{
					m_bBlockFiring = false;
				}
			}
			
			// check range to other forward-most
			if (m_game.m_armies[otherSide].m_fixForwardMost == -1)
			{
				// alas, the other guy no longer has anyone to shoot at.
				m_mode = MODE_MOVING;
				return;
			}
			// Distance is measured from this unit's front to the enemy's forward-most position;
			// while blocked, the range is the whole map, so this never sends the unit moving.
			int fixDistance = m_fixX - m_game.m_armies[otherSide].m_fixForwardMost;
			if (fixDistance < 0)
			{
				fixDistance = -fixDistance;
			}
			if (fixDistance >= getFixRange())
			{
				// other guy has retreated out of range, so I should advance too.
				m_mode = MODE_MOVING;
				return;
			}
			this.tryAttack();
		}
		else
		{
			if (m_game.m_armies[otherSide].m_fixForwardMost == -1)
			{
				m_mode = MODE_MOVING;
				return;
			}
			// check if the other guy no longer has a wall in front of me, so should resume moving.
			CVUnit otherWall = m_game.getForwardWall(otherSide);
			if ((otherWall == null) || (otherWall.m_fixX != m_fixX))
			{
				m_mode = MODE_MOVING;
				return;
			}
			this.tryAttack();
		}
		// A halted infantry unit can still push the border forward to its own position.
		if (m_type == TYPE_INFANTRY)
		{
			if (m_game.passed(m_fixX, m_game.m_fixBorderX, m_side))
			{
				m_game.m_fixBorderX = m_fixX;
				m_game.m_bBorderMoved = true;
			}
		}
	}
	
	public void tryAttack()
	{
		// In a skirmish only the leader (slot 0 of its side) strikes, while the other skirmishers
		// wait.
		if (this.isSkirmishLeader())
		{
			if (m_attackTimer.isOver())
			{
				this.attack();
			}
		}
		else
		{
			if (m_bInSkirmish)
			{
				return;
			}
			// Outside skirmishes, mobile units attack walls and forts only with math tech; ranged
			// and infantry have no such gate.
			if ((m_type == TYPE_MOBILE) && (! m_game.hasTech(m_side, CVGameMode.TECH_MATH)))
			{
				// can't attack fortifications.
				return;
			}
			if (m_attackTimer.isOver())
			{
				this.attack();
			}
		}
	}
		
	/**
	 * Picks the same target finishAttack will pick, only to decide whether to start the animation
	 * and the per-type attack timer; the target may be gone by the time the animation ends.
	 */
	public void attack()
	{
		CVUnit target = null;
		int otherSide = m_game.getOtherSide(m_side);
		if (m_type == TYPE_RANGED)
		{
			target = m_game.getForwardMostUnit(-1, otherSide);
		}
		else
		{
			if (this.isSkirmishLeader())
			{
				target = m_game.m_armies[otherSide].m_skirmishers[0];
			}
			else
			{
				target = m_game.getForwardWall(otherSide);
			}
		}
		if (target == null)
		{
			return;
		}
		this.doAttackAnim();
		// we wait on the anim to adjust the unit's hp
		m_attackTimer.start(m_game.m_engine.m_unitAttackTimes[m_type]);
	}
	
	private boolean isSkirmishLeader()
	{
		if ((m_bInSkirmish) && (this == m_game.m_armies[m_side].m_skirmishers[0]))
		{
			return true;
		}
		return false;
	}
	
	public void finishAttack()
	{
		CVEngine engine = m_game.m_engine;
		CVUnit target = null;
		int otherSide = m_game.getOtherSide(m_side);
		// A leader's melee roll succeeds when it is under meleeOdds plus any satellite bonus; the
		// target is read again because the other side's leader may have changed or cleared during
		// the animation.
		if (this.isSkirmishLeader())
		{
			// just do the attack on the other skirmish leader with some %
			int chanceToHit = (engine.rand() % 100);
			int meleeChance = engine.m_meleeOdds;
			if (this.isSatelliteTechApply())
			{
				meleeChance += m_game.m_engine.m_techValues[CVGameMode.TECH_SATELLITES];
			}
			target = m_game.m_armies[otherSide].m_skirmishers[0];
			if ((chanceToHit < meleeChance) && (target != null))
			{
				// hit
				m_game.m_armies[otherSide].m_skirmishers[0].takeHit(1, m_type);
			}
			return;
		}
		if (m_bInSkirmish)
		{
			return;
		}
		if (m_type == TYPE_RANGED)
		{
			target = m_game.getForwardMostUnit(-1, otherSide);
		}
		else
		{
			target = m_game.getForwardWall(otherSide);
		}
		if (target == null)
		{
			return;
		}
		if (m_bLastAttackAgainstUnit)
		{
			// this attack already hit a unit directly.
			return;
		}
		// Rifling replaces the base odds instead of adding to them, and satellites add on top. The
		// test is "greater than", so with odds of 60 the roll values 0 to 60 hit, which is 61 of
		// the 100.
		if (m_type == TYPE_RANGED)
		{
			// maybe cause no damage for artillery accuracy setting.
			int chanceToHit = (engine.rand() % 100);
			int rangedChance = engine.m_rangedOdds;
			if (m_game.hasTech(m_side, CVGameMode.TECH_RIFLING))
			{
				rangedChance = m_game.m_engine.m_techValues[CVGameMode.TECH_RIFLING];
			}
			if (this.isSatelliteTechApply())
			{
				rangedChance += m_game.m_engine.m_techValues[CVGameMode.TECH_SATELLITES];
			}
			if (chanceToHit > rangedChance)
			{
				return;
			}
		}
		target.takeHit(1, m_type);
		if (target.isFortOrWall())
		{
			if ((m_type == TYPE_MOBILE) && (m_game.hasTech(m_side, CVGameMode.TECH_MATH)))
			{
				this.addFloater(CVGameMode.TECH_TYPE_ENGINEERING);
			}
		}
	}
		
	/**
	 * Forts, walls and skirmishing units never move. Side 1's speed is negated so it travels
	 * toward smaller x.
	 */
	public void move()
	{
		if (this.isFortOrWall()) return;
		
		if (m_bInSkirmish) return;
		int elapsedTime = m_game.m_engine.getTickTime();
		int fixMove = this.getFixDesiredMovement();
		if (m_side == 1)
		{
			fixMove = -fixMove;
		}
		int fixOldX = m_fixX;
		
		// Moves by speed times this tick's elapsed time, both in fixed point.
		m_fixX = FGGeometry.applyPPSVel(m_fixX, fixMove, FGFixed.toFixed(elapsedTime));
		// check if running into someone
		this.skirmishCheck();
		this.checkIntersections();

		if (m_mode == MODE_DYING)
		{
			return;
		}
		
		// Cleared every move so the halted look lasts only while checkRangedOverlap keeps clamping
		// the unit.
		m_bMaxPointHalted = false;
		if (m_type == TYPE_RANGED)
		{
			// halt if about to overlap with someone
			this.checkRangedOverlap(fixOldX);
			int otherSide = m_game.getOtherSide(m_side);
			// check if stopping
			if (m_game.m_armies[otherSide].m_fixForwardMost != -1)
			{
				int fixDistance = m_fixX - m_game.m_armies[otherSide].m_fixForwardMost;
				if (fixDistance < 0)
				{
					fixDistance = -fixDistance;
				}
				if (fixDistance < this.getFixRange())
				{
					m_mode = MODE_STILL;
				}
			}
		}
		// check whether the other side's start has been reached.
		int otherSide = m_game.getOtherSide(m_side);
		int fixTarget = FGFixed.toFixed(m_game.m_armies[otherSide].m_unitsStart);
		// Reaching the enemy's unit start position wins for this side; the method carries on
		// afterwards without returning.
		if (m_game.passed(m_fixX, fixTarget, m_side))
		{
			// has gotten to the other side.
			m_game.win(m_side);
			// end game.
		}
		if (m_type == TYPE_INFANTRY)
		{
			if (m_game.passed(m_fixX, m_game.m_fixBorderX, m_side))
			{
				m_game.m_fixBorderX = m_fixX;
				m_game.m_bBorderMoved = true;
			}
		}
	}
			
	/**
	 * Joins only when a skirmish exists, this unit's x lies in it and its type matches the
	 * skirmishing type, so each skirmish stays between units of one type.
	 */
	public void skirmishCheck()
	{
		// let's see if I need to join someone else's skirmish because they started it with me or someone else running into me/me running into them
		if (! m_game.m_bSkirmishExists) return;
		if (! m_game.intersectsSkirmish(m_fixX, m_side)) return;
		if (m_game.m_skirmishUnitType != m_type) return;
		m_game.addToSkirmish(this);
	}
	
	public void checkIntersections()
	{
		int otherSide = m_game.getOtherSide(m_side);
		// Every enemy slot is scanned; any live enemy whose position this unit has reached or
		// passed counts as a contact.
		for (int i = 0; i < CVGameMode.MAX_UNITS_PER_SIDE; i++)
		{
			CVUnit other = m_game.m_armies[otherSide].m_units[i];
			if (! other.mechanicallyExists()) continue; // no point detecting collisions with dead units.
			if (m_game.passed(m_fixX, other.m_fixX, m_side))
			{
				this.intersectEnemyUnit(other);
				// a unit that died in this contact meets no one else
				if (! this.mechanicallyExists()) return;
			}
		}
	}
	
	/**
	 * Keeps ranged units in single file: each live ranged ally defines a stop point 4 pixels
	 * behind it, and a unit that crosses such a point this move is clamped to it. Example on side
	 * 0: an ally at x=100 gives a stop at 96, so moving from 94 to 97 clamps to 96. The first ally
	 * that triggers this ends the scan.
	 */
	public void checkRangedOverlap(int fixOldX)
	{
		if (m_type != TYPE_RANGED) return;
		
		for (int i = 0; i < CVGameMode.MAX_UNITS_PER_SIDE; i++)
		{
			// ranged unit overlaps
			CVUnit other = m_game.m_armies[m_side].m_units[i];
			if (other == this) continue;
			if (! other.mechanicallyExists()) continue;
			if (other.m_type != TYPE_RANGED) continue;
			int fixNewLoc = other.m_fixX;
			if (m_side == 0)
			{
				fixNewLoc = fixNewLoc - FGFixed.toFixed(4);
			}
			else
			{
				fixNewLoc = fixNewLoc + FGFixed.toFixed(4);
			}
			// Allies whose stop point was already behind the old position are skipped, so units
			// already ahead can keep going.
			if (m_game.passed(fixOldX, fixNewLoc, m_side))
			{
				// was previously at or past the new location. Don't halt for those.
				continue;
			}
			if (m_game.passed(m_fixX, fixNewLoc, m_side))
			{
				// now we've violated the new location.
				m_bMaxPointHalted = true;
				// check if other unit is also halted at his new location.
				if (other.m_mode == MODE_MOVING)
				{
					m_fixX = fixNewLoc;
					return;
				}
				else if (other.m_mode == MODE_STILL)
				{
					m_bBlockFiring = true;
					m_blockedBy = other;
					m_fixX = fixNewLoc;
					m_mode = MODE_STILL;
					return; 
				}
			}
		}
	}
	
	/**
	 * Called by the unit that reached the other one. Units of the same type start a skirmish if
	 * none exists yet and otherwise pass without halting here; units of different types resolve
	 * kills from the contact table.
	 */
	public void intersectEnemyUnit(CVUnit other)
	{
		if (other.m_type == m_type)
		{
			// skirmish
			if (! m_game.m_bSkirmishExists)
			{
				m_game.beginSkirmish(other, this);
			}
			return;
		}
		else
		{
			// different unit types: each of us may kill the other. No skirmishes here.
			boolean bAKillsV = false;
			boolean bVKillsA = false;
			// Forest and camo are evaluated at this unit's position for both directions of the
			// table lookup.
			boolean bInForest = m_game.isInForest(m_fixX);
			int otherSide = m_game.getOtherSide(m_side);
			boolean bAHasCamo = m_game.hasTech(m_side, CVGameMode.TECH_TRADITION);
			boolean bVHasCamo = m_game.hasTech(otherSide, CVGameMode.TECH_TRADITION);
			bAKillsV = unitKillsUnit(m_type, other.m_type, bInForest, bAHasCamo, bVHasCamo);
			bVKillsA = unitKillsUnit(other.m_type, m_type, bInForest, bVHasCamo, bAHasCamo);
			if (bAKillsV)
			{
				this.doAttackAnim();
				other.takeHit(1, m_type);
				if ((m_type == TYPE_INFANTRY) && (other.m_type == TYPE_MOBILE))
				{
					if (bInForest)
					{
						this.addFloater(CVGameMode.TECH_TYPE_MILITARY);// sneak attack
					}
				}
				// Marks the hit as dealt, so when the attack animation this started ends,
				// finishAttack skips its hit.
				m_bLastAttackAgainstUnit = true;
			}
			if (bVKillsA)
			{
				other.doAttackAnim();
				this.takeHit(1, other.m_type);
				if ((m_type == TYPE_MOBILE) && (other.m_type == TYPE_INFANTRY))
				{
					if (bInForest)
					{
						other.addFloater(CVGameMode.TECH_TYPE_MILITARY);// sneak attack
					}
				}
				other.m_bLastAttackAgainstUnit = true;
			}
		}
		// Contact with a fortification snaps this unit onto the fortification's exact x and halts
		// it; still() relies on that equality to keep the unit stopped.
		if (other.isFortOrWall())
		{
			// halt movement, chew each other up.
			m_fixX = other.m_fixX;
			m_mode = MODE_STILL;
		}		
	}
	
	/**
	 * Static so it can be asked for any side without a unit; the archery tech scales the base
	 * ranged range before conversion to fixed point.
	 */
	public static int getFixRawRange(int side)
	{
		CVEngine engine = (CVEngine)FGEngine.getEngine();
		return FGFixed.toFixed(engine.m_gameMode.percentifyTech(engine.m_rangedRange, side, CVGameMode.TECH_ARCHERY));
	}
	
	public int getFixRange()
	{
		if (m_bBlockFiring)
		{
			return FGFixed.toFixed(m_game.m_map.getWidth());
		}
		return getFixRawRange(m_side);
	}
	
	public int getX()
	{
		return FGFixed.toInt(m_fixX);
	}
	
	public boolean mechanicallyExists()
	{
		switch(m_mode)
		{
		case MODE_DYING:
		case MODE_DEAD:
			return false;
		}
		return true;
	}
	
	public void pause()
	{
		m_deathTimer.pause();
		m_attackAnim.pause();
		if (CVEngine.isLarge())
		{
			m_sparkleAnim.pause();
		}
	}
	
	public void resume()
	{
		m_deathTimer.resume();
		m_attackAnim.resume();
		if (CVEngine.isLarge())
		{
			m_sparkleAnim.resume();
		}
	}
	
	/**
	 * Drawn x is this unit's front edge converted to a left edge, placed on the terrain floor and
	 * shifted by scroll and by the gap between screen and map height.
	 */
	public void drawSelf(FGGraphics graphics)
	{
		if (this.isFortOrWall() && (m_mode == MODE_DYING))
		{
			// blink
			int blinkCycles = m_deathTimer.elapsedTime() / 200;
			if (blinkCycles % 2 == 0)
			{
				return;
			}
		}
		FGImage frame = null;
		boolean bShowProjectile = false;
		if (m_mode == MODE_DYING && (!this.isFortOrWall()))
		{			
			frame = m_game.m_skullImg;
		}
		else if (m_animState == ANIM_ATTACK)
		{
			frame = m_attackAnim.getCurrentFrame();
			// show the projectile on the last frame of the attack anim.
			if (m_type == TYPE_RANGED)
			{
				// The projectile appears only while the attack animation shows its last frame.
				int lastFrameIndex = m_attackAnim.m_numFrames - 1;
				if (m_attackAnim.getFrame(lastFrameIndex) == frame)
				{
					bShowProjectile = true;
				}
			}
		}
		else if ((m_mode != MODE_STILL) && (!m_bMaxPointHalted))
		{
			// A unit blocked behind an ally that is itself clamped shows the still frame, so the
			// file does not walk in place.
			if (m_bBlockFiring && (m_blockedBy != null) && (m_blockedBy.m_bMaxPointHalted))
			{
				// shows still frame for orderly one-line lineup of ranged units.
				frame = m_army.m_unitWalkGFX[m_type].getFrame(0);
			}
			else
			{
				// use the current walking frame.
				frame = m_army.m_unitWalkGFX[m_type].getCurrentFrame();
			}
		}
		else
		{
			// use the still frame
			frame = m_army.m_unitWalkGFX[m_type].getFrame(0);
		}
		int x = this.getX();
		if (m_side == 0)
		{
			// Side 0's x is its right edge, so the frame width is subtracted to get the left edge.
			x = x - frame.getWidth();
		}
		int hillX = x + frame.getWidth() / 2;// find center of body.
		int hillY = m_game.getTerrainY(hillX);// use terrain 'floor' level. Also the 'floor' of the mountain.
		int y = hillY - frame.getHeight();
		x -= m_game.m_scroll;
		int baseHeight = m_game.m_engine.getScreenHeight() - m_game.m_map.getHeight();
		
		y += (baseHeight + m_army.m_unitOffsetY);
		if (m_side == 0)
		{
			frame.drawSelf(graphics, x, y);
			if (bShowProjectile)
			{
				int px = x + m_army.m_projectileOffsetX;
				int py = y + m_army.m_projectileOffsetY;
				m_army.m_projectile.drawSelf(graphics, px, py);	// projectile
			}
		}
		else
		{
			frame.drawSelfFlippedH(graphics, x, y);
			if (bShowProjectile)
			{
				// The projectile offset is mirrored for side 1 by measuring it from the frame's
				// right edge and subtracting the projectile width.
				int px = x + frame.getWidth() - m_army.m_projectileOffsetX - m_army.m_projectile.getWidth();
				int py = y + m_army.m_projectileOffsetY;
				m_army.m_projectile.drawSelfFlippedH(graphics, px, py);	// projectile
			}
		}
		// The plastics overlay is centered on a wall, while for a fort it is centered horizontally
		// and aligned to the frame's bottom.
		if ((this.isFortOrWall()) && (m_game.hasTech(m_side, CVGameMode.TECH_PLASTICS)))
		{
			FGImage wallImage = m_game.m_strongWall;
			int drawX = x + (frame.getWidth() - wallImage.getWidth()) / 2;
			int drawY = y + (frame.getHeight() - wallImage.getHeight()) / 2;
			if (m_type == TYPE_FORT)
			{
				wallImage = m_game.m_strongFort;
				drawX = x + (frame.getWidth() - wallImage.getWidth()) / 2;
				drawY = y + frame.getHeight() - wallImage.getHeight();
			}
			wallImage.drawSelf(graphics, drawX, drawY);
		}
		if (this.isSatelliteTechApply())
		{
			// draw satellite
			FGImage satelliteFrame = m_game.m_armies[m_side].m_satelliteAnim.getCurrentFrame();
			int satX = x + (frame.getWidth() - satelliteFrame.getWidth()) / 2;
			// The satellite is drawn above the unit, its top two satellite heights above the
			// unit's top.
			int satY = y - (satelliteFrame.getHeight() * 2);
			satelliteFrame.drawSelf(graphics, satX, satY);
		}
		if ((CVEngine.isLarge()) && (m_sparkleAnim.m_bPlayingOnce))
		{
			if (! m_sparkleAnim.finishedPlaying())
			{
				// draw the sparkles!
				frame = m_sparkleAnim.getCurrentFrame();
				// Sparkles are centered on the visual center and sit on the terrain floor,
				// independent of the side's frame mirroring.
				int sparkleX = this.getVisualCenter() - frame.getWidth() / 2;
				int sparkleY = hillY - frame.getHeight();
				frame.drawSelf(graphics, sparkleX - m_game.m_scroll, sparkleY + baseHeight + m_army.m_unitOffsetY);
			}
		}
	}
	
	/**
	 * Always measured from the first walk frame, whatever frame is currently shown.
	 */
	public int getVisualWidth()
	{
		FGImage frame = m_army.m_unitWalkGFX[m_type].getFrame(0);
		return frame.getWidth();
	}
	
	/**
	 * The center lies half a width behind the leading edge: side 0 at x=100 with width 20 gives
	 * 90, and side 1 gives 110.
	 */
	public int getVisualCenter()
	{
		int x = this.getX();
		int width = this.getVisualWidth();
		if (m_side == 0)
		{
			return x - (width / 2);
		}
		else
		{
			return x + (width / 2);
		}
	}
	
	public void clearArt()
	{
		m_attackAnim.clearArt();
	}
	
	public void addFloater(int techType)
	{
		m_game.addTechFloater(this.getVisualCenter(), techType);
	}
};

/**
 * Artillery shot for one side: flies under gravity, explodes on terrain contact, damages enemy
 * units and castle, and draws a smoke trail along the way.
 */
class CVArtillery {
   // modes
   public static final int MODE_FLIGHT = 0;
   public static final int MODE_EXPLODE = 1;
   
   // modes timings
   public static final int TIME_EXPLODE = 500;
   public static final int TIME_SMOKE_SPAWN = 100;
   
   // smoke
   public static final int NUM_SMOKE_ANIMS = 5;
   
   // class members
   int m_mode;            // MODE_ constant

   // refs
   CVGameMode m_game;
   
   // state
   public boolean m_bActive;
   FGVector m_pos = new FGVector();
   FGVector m_velPPS = new FGVector(); // velocity in pixels per Second
   
   // working values
   FGVector w_workingVector = new FGVector();
   
   // timings
   FGTimer m_explodeTimer = new FGTimer();
   
   // graphics
   int m_side;
   FGAnimation m_shotAnim = new FGAnimation();
   /**
    * A fixed pool of smoke puffs; a slot is reused once its animation finishes, so at most five
    * puffs are ever on screen.
    */
   FGAnimation[] m_smokeAnims = new FGAnimation[NUM_SMOKE_ANIMS];  // these can overlap
   int[] m_smokeX = new int[NUM_SMOKE_ANIMS];
   int[] m_smokeY = new int[NUM_SMOKE_ANIMS];
   boolean[] m_bSmokeActive = new boolean[NUM_SMOKE_ANIMS];
   FGTimer m_smokeSpawnTimer = new FGTimer();
   boolean m_bPaused;
   
   /**
    * Every smoke animation is created up front so clearArt, pause and resume can touch all slots
    * without null checks.
    */
   public CVArtillery() {
      int i;
      for (i=0; i<NUM_SMOKE_ANIMS; i++) {
         m_smokeAnims[i] = new FGAnimation();
      }
   }

   /**
    * init
    * @param a_game
    * @param a_side
    */
   public void init(CVGameMode a_game, int a_side) {
      // a_side indexes m_game.m_armies, so it must be a valid army index; side 1 mirrors positions
      // and velocity horizontally.
      m_game = a_game;
      m_side = a_side;
   }
   
   /**
    * clearArt
    */
   public void clearArt() {
      int i;
      m_shotAnim.clearArt();
      for (i=0; i<NUM_SMOKE_ANIMS; i++) {
         m_smokeAnims[i].clearArt();
      }
   }

   /**
    * getNeededImages
    */
   public void getNeededImages(FGLayout a_layout, FGResLoader a_loader) {
      int i;
      
      // shot
      m_shotAnim.init(100);
      // Needs init to have run first, since m_game and m_side pick the army whose era graphics
      // supply the shot frames.
      m_game.m_armies[m_side].fillAnimFromEraGraphics(m_shotAnim, "shot_");

      // smoke
      for (i=0; i<NUM_SMOKE_ANIMS; i++) {
         // Small screens play smoke at 200 per frame instead of 100, so each puff lasts twice as
         // long with the same frame set.
         if (CVEngine.isSmall()) {
            m_smokeAnims[i].init(200);
         } else {
            m_smokeAnims[i].init(100);
         }
         m_smokeAnims[i].addFrameSet(a_loader,
                                     "smoke",
                                     ".png",
                                     m_game.NUM_SMOKE_FRAMES,
                                     false,
                                     false);
      }
   }
   
   /**
    * fire
    */
   public void fire(int a_dist) {
      // Picks a launch speed that lands the shot a_dist pixels from the artillery start, firing at
      // 45 degrees with equal x and y speeds.
      int x, y;
      int vel;
      
      // calculate velocity
      x = FGFixed.toInt(m_game.m_armies[m_side].m_artilleryStart.m_fixX) + a_dist;
      // Side 1 fires leftward, so its target x is found by subtracting the distance instead of
      // adding it.
      if (m_side == 1) {
         x = FGFixed.toInt(m_game.m_armies[m_side].m_artilleryStart.m_fixX) - a_dist;
      }
      y = FGFixed.toInt(m_game.m_armies[m_side].m_artilleryStart.m_fixY);
      // Computes v squared as (dist - heightDiff) * gravity / 2 in fixed point; heightDiff is
      // terrain y below the start, where y grows downward.
      vel = FGFixed.divide(FGFixed.multiply(FGFixed.toFixed(a_dist - (m_game.getTerrainY(x) - y)), FGFixed.toFixed(m_game.m_engine.m_artilleryGravity)), FGFixed.toFixed(2));
      // A negative value is flipped so the square root never sees a negative input; the shot then
      // falls short instead of failing.
      if (vel < 0) {
         vel = -vel;
      }
      vel = FGFixed.sqrt(vel);  
      // A negative y velocity points up the screen, so the shot leaves at 45 degrees upward.
      fireXY(vel, -vel);
   }

   /**
    * fireAP
    */
   public void fireAP(int a_angle, int a_power) {
      // The angle is negated because screen y grows downward, so a positive a_angle aims upward;
      // power becomes the vector length.
      w_workingVector.setRTheta(FGFixed.toFixed(a_power), FGFixed.toFixedFourkays(-a_angle));
      fireXY(w_workingVector.m_fixX, w_workingVector.m_fixY);
   }

   /**
    * fireXY
    */
   private void fireXY(int a_xVel, int a_yVel) {
      // Common launch path: resets position to the army start, sets velocity, mirrors it for side
      // 1, and clears all smoke slots.
      int i;

      m_pos.set(m_game.m_armies[m_side].m_artilleryStart);
      m_velPPS.setXY(a_xVel, a_yVel);
      
      // invert for side 1
      if (m_side == 1) {
         m_velPPS.m_fixX = -m_velPPS.m_fixX;
      }
      
      m_bActive = true;
      m_mode = MODE_FLIGHT;
      // Starting the spawn timer at zero makes the first tick drop a puff right at the muzzle.
      m_smokeSpawnTimer.start(0);   // make the smoke start spawning immediately
      for (i=0; i<NUM_SMOKE_ANIMS; i++) {
         m_bSmokeActive[i] = false;
      }
   }
   
   /**
    * tick
    */
   public void tick() {
      int time, timeInXStep;
      int gravity, xPos, yPos;
      int i;
      boolean bCastleHit;
      int candidateCastleDist, candidateUnitDist, distFromEdge;
      int impactWidth, impactX;
      int burnX;
      int xStep;
      boolean bGoing;
      int unitIndex, enemySide;
      CVUnit candidateUnit;
      
      if (!m_bActive) {
         return;
      }
      
      // see if we should tick the smoke
      for (i=0; i<NUM_SMOKE_ANIMS; i++) {
         if (m_bSmokeActive[i]) {
            if (m_smokeAnims[i].finishedPlaying()) {
               m_bSmokeActive[i] = false;
            }
         }
      }
      
      // change modes if we need to
      if (m_mode == MODE_EXPLODE) {
         if (m_explodeTimer.isOver()) {
            m_bActive = false;
         }
         return;
      }
      
      // if we're still alive, see if we should spawn a new smoke puff
      if (m_smokeSpawnTimer.isOver()) {
         // Fills the first free slot only; if all five are busy no puff is spawned and the timer
         // is not restarted, so the next tick tries again.
         for (i=0; i<NUM_SMOKE_ANIMS; i++) {
            if (!m_bSmokeActive[i]) {
               m_bSmokeActive[i] = true;
               m_smokeX[i] = FGFixed.toInt(m_pos.m_fixX);
               m_smokeY[i] = FGFixed.toInt(m_pos.m_fixY);
               m_smokeAnims[i].playOnce();
               m_smokeSpawnTimer.start(TIME_SMOKE_SPAWN);
               break;
            }
         }
      }
      
      // still alive, so update flight
      time = m_game.m_engine.getTickTime();
      bGoing = true;
      
      while (bGoing) {
         // handle splitting the timeChunk into xStep size periods, as 
         // we may need to stop flight smack in the middle of the timestep.
         // by splitting into xSteps, we get finer grained hit-detection, 
         // somewhat mitigating the tunneling effect.
         xStep = 20;
         // With a 50 ms tick this runs slices of 20, 20 and 10 ms; position moves before gravity
         // changes velocity in each slice.
         if (time > xStep) {
            timeInXStep = FGFixed.toFixed(xStep);
            time -= xStep;
         } else {
            bGoing = false;
            timeInXStep = FGFixed.toFixed(time);
         }
         FGGeometry.applyPPSVel(m_pos, m_velPPS, timeInXStep, w_workingVector);
         m_pos.set(w_workingVector);
         
         // apply gravity
         gravity = FGFixed.toFixed(m_game.m_engine.m_artilleryGravity);
         m_velPPS.m_fixY = FGGeometry.applyPPSVel(m_velPPS.m_fixY, gravity, timeInXStep);
         
         // see if we've hit the ground
         xPos = FGFixed.toInt(m_pos.m_fixX);
         yPos = FGFixed.toInt(m_pos.m_fixY);
         
         // first make sure we're in the X range.  If we aren't deactivate and get out of here
         if (xPos < 0 || xPos > m_game.m_map.getWidth()) {
            m_bActive = false;
            return;
         }
         
         // now see if we're under the ground
         if (yPos >= m_game.getTerrainY(xPos)) {
            // stop us from being under the ground
            m_pos.m_fixY = FGFixed.toFixed(m_game.getTerrainY(xPos));

            // generate the explosion and hurt shit
            impactWidth = m_game.getArtilleryImpactWidth(m_side);
            impactX = FGFixed.toInt(m_pos.m_fixX);
      
            // noise
            m_game.playSound(impactX - impactWidth / 2,
                             impactX + impactWidth / 2,
                             CVEngine.SND_ART_HIT);
            
            // kill stuff under the explosion
            enemySide = m_game.getOtherSide(m_side);
            // Walks all 16 unit slots of the enemy army; invalid slots are skipped.
            for (unitIndex = 0; unitIndex < CVGameMode.MAX_UNITS_PER_SIDE; unitIndex++) {
               candidateUnit = m_game.m_armies[enemySide].m_units[unitIndex];
               if (candidateUnit.isValid()) {
                  // get the position of the side I live on
                  yPos = candidateUnit.m_fixX;
                  if (enemySide == 0) {
                     // side 0 uses its left edge
                     yPos -= FGFixed.toFixed(candidateUnit.getVisualWidth() / 2);
                  } else {
                     // side 1 uses its right edge
                     yPos += FGFixed.toFixed(candidateUnit.getVisualWidth() / 2);
                  }
                  
                  // find distance
                  candidateUnitDist = yPos - m_pos.m_fixX;
                  if (candidateUnitDist < 0) {
                     candidateUnitDist = -candidateUnitDist;
                  }

                  // A unit is hit when its edge lies strictly within half the impact width of the
                  // impact point.
                  if (candidateUnitDist < FGFixed.toFixed(impactWidth / 2)) {
                     candidateUnit.takeHit(m_game.m_engine.m_artilleryWallDamage, CVUnit.SOURCE_ARTILLERY);
                  }
               }
            }
            
            // kill walls under the explosion
            bCastleHit = false;
            // First, figure out how far the impact is from the enemy's unit start.
            candidateCastleDist = m_game.m_armies[enemySide].m_unitsStart - FGFixed.toInt(m_pos.m_fixX);
            // The castle counts as hit when the impact lies within a quarter of the castle image
            // width plus half the impact width of the enemy unit start.
            if (candidateCastleDist < 0) {
               // castle is on my left
               distFromEdge = (m_game.m_armies[enemySide].m_castleGFX.getWidth() / 2) / 2 + impactWidth / 2;
               if (-candidateCastleDist < distFromEdge) {
                  // impact overlaps with castle - proceed
                  bCastleHit = true;
               } // else impact doesn't overlap with castle - do nothing
            } else {
               // castle is on my right
               distFromEdge = (m_game.m_armies[enemySide].m_castleGFX.getWidth() / 2) / 2 + impactWidth / 2;
               if (candidateCastleDist < distFromEdge) {
                  // impact overlaps with castle
                  bCastleHit = true;
               } 
            }
            if (bCastleHit) {
               // castle got hit!
               m_game.castleHit(enemySide);
            }
            
            // change modes
            m_explodeTimer.start(TIME_EXPLODE);
            m_mode = MODE_EXPLODE;
            
            // add effects
            if (m_game.hasTech(m_side, CVGameMode.TECH_ADV_MUNITIONS)) {
               burnX = FGFixed.toInt(m_pos.m_fixX) - impactWidth / 2;
               m_game.m_armies[m_side].startBurn(burnX, impactWidth);
            }
            
            // cancel looping
            bGoing = false;
         }
      }
   }

   /**
    * drawSelf
    */
   public void drawSelf(FGGraphics a_g, int a_xAdj, int a_yAdj) {
      FGImage frame;
      boolean bEarlyCannon;
      int i, animXPos, animYPos;
      FGAnimation expAnim;
      int x, y;
      int impactWidth, impactX;
      int xStep, timeLeft, spanWidth;
      FGImage expFrame, container;
      int frameIndex;
      int degs;
      int xPos, yPos;
      
      if (!m_bActive) {
         return;
      }
      
      // get position on screen
      xPos = FGFixed.toInt(m_pos.m_fixX);
      yPos = FGFixed.toInt(m_pos.m_fixY);
      xPos += a_xAdj;
      yPos += a_yAdj;

      // calculate a few title/era-based things
      bEarlyCannon = false;
      if (m_game.m_era == CVEngine.ERA_ANCIENT) {
         bEarlyCannon = true;
      }
      
      // small titles get their art templated.
      if (CVEngine.isSmall()) {
         // Small screens never use the early-cannon look, so they always draw the smoke trail and
         // the regular explosion.
         bEarlyCannon = false;
      }
      
      // if we need to, draw trails and/or check for fireballs to place
      if (!bEarlyCannon) {
         for (i=0; i<NUM_SMOKE_ANIMS; i++) {
            if (m_bSmokeActive[i]) {
               // figure out the position
               animXPos = m_smokeX[i] + a_xAdj;
               animYPos = m_smokeY[i] + a_yAdj;
               
               // draw
               frame = m_smokeAnims[i].getCurrentFrame();
               frame.drawSelf(a_g, animXPos - frame.getWidth() / 2, animYPos - frame.getHeight() / 2);
            }
         }
      }
      
      // draw the object
      if (m_mode == MODE_FLIGHT) {
         frame = null;
         // Only era 3 on larger screens picks a rotated frame; every other case uses the current
         // frame of the shot animation.
         if (CVEngine.isSmall() || m_game.m_era != CVEngine.ERA_MODERN) { 
            // on this era cannonballs don't rotate
            frame = m_shotAnim.getCurrentFrame();;
         } else {
            // frames here starts on the far left (projectile pointing right) and
            // go clockwise to the far right 
            // (projectile horizontal).
            
            // normalize both through to the right side.
            x = m_velPPS.m_fixX;
            y = m_velPPS.m_fixY;
            // Velocity is mirrored for side 1 so one set of right-facing frames covers both sides;
            // the frame is flipped when drawn.
            if (m_side == 1) {
               // invert for right side
               x = -x;
            }

            // get the rotation degrees of the 
            degs = FGFixed.toInt(FGFixed.atan2(x, y));
            
            // degs tells us the sawtooth angle with 0 pointing right, 
            // increasing counterclockwise.  We really want to define 0
            // to be projectile straight down.  Do this through an offset 
            // value...
            degs = (degs + 1024) % 4096;
            degs = degs - 128;
            
            // degs now starts at 0 straight down right, rotating 
            // counterclockwise.  Once we've normalized by flipping the 
            // left side...
            
            // ...convert to frame 
            frameIndex = degs / 256;

            // handle overflows in weird conditions
            if (frameIndex < 0) frameIndex = 0;
            if (frameIndex > 6) frameIndex = 6;
            
            frame = m_shotAnim.getFrame(frameIndex);
         }
         x = xPos - frame.getWidth() / 2;
         y = yPos - frame.getHeight() / 2;
         if (m_side == 0) {
            frame.drawSelf(a_g, x, y);
         } else {
            frame.drawSelfFlippedH(a_g, x, y);
         }
      } else if (m_mode == MODE_EXPLODE) {
         // draw explosion
         impactWidth = m_game.getArtilleryImpactWidth(m_side);
         impactX = FGFixed.toInt(m_pos.m_fixX);

         // figure out which frames we want to hold on to
         expAnim = m_game.m_explosion;
         if (bEarlyCannon) {
            // on early cannon, just use the m_smokeAnims as explosions
            expAnim = m_smokeAnims[0];
         }
         
         if (CVEngine.isSmall()) {
            // on low fi, both the innerframe and the endcap frame will be the same
            container = expAnim.getFrame(expAnim.m_numFrames - 1);
            expFrame = container;
         } else {
            // on med-high fi, the innerframes explode, and the second to last frame is used as the container frame for the whole damn thing
            container = expAnim.getFrame(expAnim.m_numFrames - 1);
            expFrame = expAnim.getFrame(expAnim.m_numFrames - 2);
         }
         
         // figure out how many images we're going to tile across the impactWidth.
         spanWidth = impactWidth - expFrame.getWidth();
         
         // one image per container width, plus one for the far end
         i = spanWidth / container.getWidth() + 1;
         if (CVEngine.isSmall()) {
            i += 3; // more overlap on low fi
         }
         
         // At least the two endcaps, and a step of at least one pixel, so that a narrow impact
         // neither divides by zero nor keeps drawing at the same spot.
         if (i < 2) i = 2;
         xStep = spanWidth / (i - 1);
         if (xStep < 1) xStep = 1;
         animXPos = 0;
         for (i = 0; animXPos <= spanWidth; i++) {
            // pick a random value in the range
            frameIndex = m_game.m_engine.rand() % expAnim.m_numFrames;
            
            // early cannon doesn't have slew - falls right back in.
            if (!bEarlyCannon) {
               timeLeft = m_explodeTimer.remainingTime();
               // In the last third of the explosion, only the later half of the frames is picked,
               // so the blast looks like it is dying down.
               if (timeLeft < TIME_EXPLODE / 3) {
                  // choose the latter half of the anim range
                  frameIndex = m_game.m_engine.rand() % (expAnim.m_numFrames / 2) + (expAnim.m_numFrames / 2);
               }
            }
            
            // While paused, the choice alternates between frames 0 and 1 by position, so repeated
            // draws stay still instead of flickering at random.
            if (m_bPaused) {
               // while paused, alternate between the first two frames
               frameIndex = (animXPos / xStep) % 2;
            }
            
            // the endcaps are always on the last couple of frames; the far one is the last tile drawn
            if (animXPos == 0 || animXPos + xStep > spanWidth) {
               frameIndex = expAnim.m_numFrames - 2 + m_game.m_engine.rand() % 2;
            }

            // get the new expFrame to draw
            expFrame = expAnim.getFrame(frameIndex);
            
            x = impactX - spanWidth / 2 + animXPos;
            
            // once we have x, need to also get the terrain height to calc y.
            y = m_game.getTerrainY(x) + a_yAdj - expFrame.getHeight() / 2;
            expFrame.drawSelf(a_g, x + a_xAdj - expFrame.getWidth() / 2, y);
            
            // increment the drawing spot for the next loop
            animXPos += xStep;
         }
      }
      
   }

   /**
    * pause
    */
   public void pause() {
      // Besides stopping timers and animations, m_bPaused makes drawSelf show fixed frames instead
      // of random ones.
      int i;
      m_bPaused = true;
      m_explodeTimer.pause();
      m_shotAnim.pause();
      for (i=0; i<NUM_SMOKE_ANIMS; i++) {
         m_smokeAnims[i].pause();
      }
   }
   
   /**
    * resume
    */
   public void resume() {
      // re-sync
      int i;
      m_bPaused = false;
      m_explodeTimer.resume();
      m_shotAnim.resume();
      for (i=0; i<NUM_SMOKE_ANIMS; i++) {
         m_smokeAnims[i].resume();
      }
   }
}

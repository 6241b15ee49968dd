/**
 * Shows the start-up logos, then loads resources in time slices while drawing a progress meter,
 * and hands off to the next mode.
 */
class CVLoadingMode extends CVMode {
   /**
    * Each tick loads resources for at least this many ms, or until all are loaded, keeping the
    * screen redrawing during long loads.
    */
   public static final int UPDATE_TIME = 200;   // ms, min display time
   
   // sources
   public static final int SOURCE_CVENGINE = 0;
   public static final int SOURCE_CVGAMEMODE = 1;

   // image colors
   public static final int COLOR_LOGOBK = 0x2e3c46;
   public static final int COLOR_PROGBAR = 0xf95d00;
   
   // logos
   public static final int TIME_LOGO = 2000; // ms
   public static final int LOGO_OASYS = 0;
   public static final int LOGO_FG = 1;
   public static final int LOGO_NONE = 2;

   public boolean m_bDoneLoading;

   // complex members
   FGResLoader m_loader;
   int m_source;
   boolean m_bDrewFull;
   int m_logoMode;
   FGTimer m_logoTimer = new FGTimer();
   FGImage m_logo;
   boolean m_bDrewOasysLogo, m_bCalledPrimaryInit;
   
   // constructor
   public CVLoadingMode() {
   }

   /**
    * Simple init
    */
   public void init() {
      super.init();
      m_bDoneLoading = false;
   }
   
   /**
    * takeControl
    */
   public void takeControl(FGResLoader a_loader, int a_source) {
      // complex init
      m_bDoneLoading = false;
      m_bDrewFull = false;

      // record the loader
      m_loader = a_loader;
      
      // record the source
      m_source = a_source;
      
      // check engine loading special case
      if (m_source != SOURCE_CVENGINE && a_loader.allResourcesLoaded()) {
         advanceMode(true);
         return;
      }
      
      // seize control
      if (m_source == SOURCE_CVENGINE) {
         m_engine.m_modeManager.setMode(this);
         setLogoMode(LOGO_OASYS);
         m_bCalledPrimaryInit = false;
      } else {
         m_engine.m_modeManager.pushMode(this);
      }
   }
   
   /**
    * setLogoMode
    */
   public void setLogoMode(int a_mode) {
      m_logoMode = a_mode;
      if (m_logoMode == LOGO_OASYS) {
         // use the O(asys) logo
         m_logo = FGImage.createImage("ologo.png");
         m_bDrewOasysLogo = false;
      } else if (m_logoMode == LOGO_FG) {
         if (!CVEngine.isSmall()) { 
            // on mid-hi, use the FG logo
            m_logo = null;
            m_logo = FGImage.createImage("fglogo.png");
         }

         m_bDrewOasysLogo = true;
      } else {
         m_logo = null;
      }

      // start timer
      int time = TIME_LOGO;
      if (CVEngine.isSmall()) {
         time /= 2;
      }
      // The timer is started and paused at once; tick resumes it, so the logo time counts only
      // from the first tick.
      m_logoTimer.start(time);
      m_logoTimer.pause();
   }
   
   /**
    * advanceLogoMode
    */
   public void advanceLogoMode() {
      if (m_logoMode == LOGO_OASYS) {
         setLogoMode(LOGO_FG);
      } else if (m_logoMode == LOGO_FG) {
         setLogoMode(LOGO_NONE);
         // Leaving the last logo moves on right away if loading has already finished; otherwise
         // tick moves on when loading completes.
         if (m_loader.allResourcesLoaded()) {
            advanceMode(false);
         }
      }
   }

   /**
    * tick
    */
   public void tick() {
      FGTimer timer;
      
      if (m_logoTimer.isPaused()) {
         m_logoTimer.resume();
      }
      
      // drawSelf sets m_bDrewOasysLogo, so primaryInit runs on the first tick after the first logo
      // has been drawn.
      if (m_bDrewOasysLogo && !m_bCalledPrimaryInit) {
         m_bCalledPrimaryInit = true;
         m_engine.primaryInit();
      }
      
      // advance the logo render stuff if the timer is over
      if (m_logoMode != LOGO_NONE && m_logoTimer.isOver() && m_bCalledPrimaryInit) {
         advanceLogoMode();
      }
      
      if (!m_bCalledPrimaryInit) {
         // don't do loading stuff yet
         return;
      }
      
      // make sure we're not done loading
      if (m_bDoneLoading) {
         return;
      }

      // complex tick (runs until loaded or cycles)
      timer = new FGTimer();
      timer.start(UPDATE_TIME);
      while (true) {
         m_loader.loadNextResource();
         if (m_loader.allResourcesLoaded()) {
            // Returns before advancing until drawSelf has shown the meter at 100, so the full bar
            // is seen at least once.
            if (!m_bDrewFull) {
               // make sure the meter's drawn full, then come back
               return;
            }
            
            // While a logo is still showing, the move on is left to advanceLogoMode when the logo
            // time ends.
            if (m_logoMode == LOGO_NONE) {
               advanceMode(false);
            }
            break;
         }
         
         if (timer.isOver()) {
            break;
         }
      }
   }

   /**
    * advanceMode
    */
   public void advanceMode(boolean a_bDoingOwnTransition) {
      // Set first so tick does no more loading once this runs.
      m_bDoneLoading = true;

      // advance to next mode
      if (m_source == SOURCE_CVENGINE) {
         // From engine start-up, this queues the resources the modes need and then opens the main
         // menu.
         m_engine.getNeededResources();

         // go to the UI
         m_engine.m_UIMode.takeControl(m_engine.m_UIMode.m_mainMenu);
      } else if (m_source == SOURCE_CVGAMEMODE) {
         m_engine.m_gameMode.postEraLoad();
         
         // When takeControl skipped pushing this mode, popping here would remove the wrong mode.
         if (!a_bDoingOwnTransition) {
            // return control (and nix) - called after advancing the game
            m_engine.m_modeManager.popMode();
         }
      } else {
         FGEngine.fatal("illegal source sent to CVLoadingMode");
      }
   }

   /**
    * draw the progress bar
    */
   public void drawSelf(FGGraphics a_g) {
      int screenWidth, screenHeight, progress;
      int startX, startY, width, height;

      // get the screen size
      screenWidth = m_engine.getScreenWidth();
      screenHeight = m_engine.getScreenHeight();
      
      // figure out the progress
      progress = m_loader.getProgress(FGResLoader.PROGRESS_FILES);
      
      // draw the logo while one is showing; hi-fi draws only the logo, small also gets the meter
      {
         boolean bDrawLogo;
         int logoColor;
         
         // initialize a few things
         logoColor = 0;
         bDrawLogo = false;
         
         if (m_logoMode == LOGO_OASYS) {
            bDrawLogo = true;
            m_bDrewOasysLogo = true;
            logoColor = COLOR_LOGOBK;
         } else if (m_logoMode == LOGO_FG) {
            if (CVEngine.isSmall()) {
               m_bDrewOasysLogo = true;
               logoColor = COLOR_LOGOBK;
            } else {
               logoColor = 0;
            }
            bDrawLogo = true;
         }
         
         if (bDrawLogo) {
            
            if (m_logo != null) {
               a_g.setColor(logoColor);
               a_g.fillRect(0, 0, screenWidth, screenHeight);
               startX = (screenWidth - m_logo.getWidth()) / 2;
               startY = (screenHeight - m_logo.getHeight()) / 2;
               m_logo.drawSelf(a_g, startX, startY);
            }
            
            // On larger screens a logo fills the whole screen, so the meter is drawn only on small
            // screens.
            if (!CVEngine.isSmall()) {
               return;
            }
         } else {
            // no logo left, so draw the splash behind the meter
            m_engine.drawSplash(a_g, true);
         }
      }
      
      // constants
      height = 5;
      startX = 10;
      startY = screenHeight - height * 2;
      width = screenWidth - startX * 2;
      
      // draw the meter frame
      a_g.setColor(COLOR_PROGBAR);
      a_g.drawRect(startX, startY, width, height);
      
      // draw the progress so far
      a_g.fillRect(startX, startY, (progress * width) / 100, height);
      
      // rember if we've drawn full and call it off if so
      if (progress >= 100) {
         m_bDrewFull = true;
      }
   }

   /**
    * Standard keyPressed
    */
   public void keyPressed(int a_keyCode) {
      int canPassThroughSplash;

      canPassThroughSplash = 0;

      // only the J2SE and emulator builds may skip the logos
      if (m_engine.getSku().equals("SKU_J2SE") ||
          m_engine.getSku().equals("SKU_EMULATOR")) {
         canPassThroughSplash = 1;
      }

      // the right soft does nothing while loading for the game mode
      if (a_keyCode == m_engine.AVK_RIGHT_SOFT) {
         // The right soft key does nothing while loading for the game; for engine start-up it may
         // still skip a logo.
         if (m_source != SOURCE_CVENGINE) {
            if (m_source == SOURCE_CVGAMEMODE) {
               // not the first loading
               return;
            }
         }
      }
      
      if (canPassThroughSplash == 0) {
         return;
      }
      
      // Keys cannot skip logos before primaryInit has run.
      if (m_bCalledPrimaryInit) {
         advanceLogoMode();
      }
   }

   /**
    * activate
    */
   public void activate() {
      super.activate();

      m_engine.setSoftkeys(null, null, null);
   }

   /**
    * deactivate
    */
   public void deactivate() {
      super.deactivate();
   }

   public void pause() {
      
   }
   
   public void resume() {
      
   }
}

/**
 * Keeps a stack of up to 32 modes and forwards ticks, drawing, input, pause and resume to the top
 * mode only. Requests to set, push or pop a mode are stored as one pending action and applied by
 * performModeChanges. tick runs that both before and after the current mode's tick, so a mode can
 * ask for a change while it is running. Pushing deactivates the mode beneath, and popping
 * reactivates it.
 */
public class FGModeManager {

    public static final int MODE_STACK_SIZE = 32;

    public static final int ACTION_NONE = -1;
    public static final int ACTION_PUSH_MODE = 0;
    public static final int ACTION_POP_MODE = 1;
    public static final int ACTION_SET_MODE = 2;

    public FGMode[] m_modeStack;
    /**
     * Index of the top mode, or -1 when the stack is empty.
     */
    public int m_modeStackPos;
    /**
     * At most one pending action; ACTION_NONE when there is none.
     */
    public int m_nextAction;
    public FGMode m_nextActionMode;

    public FGModeManager() {
        m_modeStack = new FGMode[MODE_STACK_SIZE];
        m_modeStackPos = -1;
        m_nextAction = ACTION_NONE;
        m_nextActionMode = null;
    }

    ////////////////
    // MODE STACK //
    ////////////////

    // Mode changes are queued and applied in performModeChanges()
    public void setMode(FGMode mode) {
        // Unlike push and pop, a second request made while one is pending is dropped without any
        // report.
        if (m_nextAction != ACTION_NONE) {
            return;
        }
        m_nextAction = ACTION_SET_MODE;
        m_nextActionMode = mode;
    }
    
    public void pushMode(FGMode mode) {
        if (m_nextAction != ACTION_NONE) {
            FGEngine.fatal("pushMode: overwriting next action");
            return;
        }
        m_nextAction = ACTION_PUSH_MODE;
        m_nextActionMode = mode;
    }

    public void popMode() {
        if (m_nextAction != ACTION_NONE) {
            FGEngine.fatal("popMode: overwriting next action");
            return;
        }
        m_nextAction = ACTION_POP_MODE;
        m_nextActionMode = null;
    }

    public FGMode getCurrentMode() {
        if (m_modeStackPos == -1) return null;
        return m_modeStack[m_modeStackPos];
    }

    public void tick() {
        // The first call applies changes requested since the last tick, such as from key or
        // pointer handlers. The second applies changes made during this tick before tick returns.
        performModeChanges();
        FGMode mode = getCurrentMode();
        if (mode != null) mode.tick();
        performModeChanges();
    }
    
    public void drawSelf(FGGraphics g) {
        FGMode mode = getCurrentMode();
        if (mode != null) mode.drawSelf(g);
    }
    
    public void keyPressed(int keycode) {
        FGMode mode = getCurrentMode();
        if (mode != null) mode.keyPressed(keycode);
    }
    
    public void keyReleased(int keycode) {
        FGMode mode = getCurrentMode();
        if (mode != null) mode.keyReleased(keycode);
    }
    
    public void mousePressed(int index) {
        FGMode mode = getCurrentMode();
        if (mode != null) mode.mousePressed(index);
    }
    
    public void mouseReleased(int index) {
        FGMode mode = getCurrentMode();
        if (mode != null) mode.mouseReleased(index);
    }
    
    public void mouseWheel(int dir) {
        FGMode mode = getCurrentMode();
        if (mode != null) mode.mouseWheel(dir);
    }
    
    public void pause() {
        FGMode mode = getCurrentMode();
        if (mode != null) mode.pause();
    }
    
    public void resume() {
        FGMode mode = getCurrentMode();
        if (mode != null) mode.resume();
    }
        
    public void doSetMode(FGMode mode) {
        // Pop then push: the mode beneath the old top receives activate and then, straight away,
        // deactivate.
        if (getCurrentMode() != null) doPopMode();
        doPushMode(mode);
    }

    public void doPushMode(FGMode mode) {
        // With 32 slots the last usable index is 31, so a position of 31 means the stack is full.
        if (m_modeStackPos >= MODE_STACK_SIZE - 1) {
            FGEngine.fatal("mode stack overflow");
            return;
        }
        FGMode sublayer = getCurrentMode();
        if (sublayer != null) {
            sublayer.deactivate();
        }
        m_modeStackPos++;
        m_modeStack[m_modeStackPos] = mode;
        getCurrentMode().activate();
    }

    public void doPopMode() {
        FGMode sublayer = getCurrentMode();
        if (sublayer == null) {
            FGEngine.fatal("doPopMode called when there is no mode");
            return;
        }
        sublayer.deactivate();
        // The popped slot is not cleared; only the position moves down.
        m_modeStackPos--;
        sublayer = getCurrentMode();
        if (sublayer != null) {
            sublayer.activate();
        }
    }

    public void performModeChanges() {
        // Each action is cleared before it runs, so an activate or deactivate that queues another
        // change is picked up by the next pass of this loop.
        while (m_nextAction != ACTION_NONE) {
            // Save mode action
            int action = m_nextAction;
            FGMode mode = m_nextActionMode;
            
            // Reset mode action
            m_nextAction = ACTION_NONE;
            m_nextActionMode = null;

            // Execute mode action
            if (action == ACTION_SET_MODE) {
                doSetMode(mode);
            } else if (action == ACTION_PUSH_MODE) {
                doPushMode(mode);
            } else if (action == ACTION_POP_MODE) {
                doPopMode();
            }
        }
    }
    
    // SPECIAL MODE STACK METHODS //

    public void clearModeStack() {
        // Only the top mode needs deactivate, because pushing already deactivated every mode
        // beneath it. Any pending action is left as it is.
        FGMode current = getCurrentMode();
        if (current != null) current.deactivate();
        m_modeStackPos = -1;
    }
    
    public void unwindModeStack(FGMode mode) {
        // Only the former top is deactivated; the modes removed on the way and the target get no
        // call. A target that is already on top stays there, deactivated. If the mode is absent,
        // the stack ends empty before fatal is called.
        FGMode current = getCurrentMode();
        if (current != null) current.deactivate();
        while (m_modeStackPos >= 0) {
            if (m_modeStack[m_modeStackPos] == mode) return;
            m_modeStackPos--;
        }
        FGEngine.fatal("unwindModeStack called with mode not in the stack");
    }

    // Returns the mode the given number of steps below the top of the stack, or null
    public FGMode getPreviousMode(int steps) {
        // steps 0 gives the current mode. With three modes (position 2), steps 1 gives index 1 and
        // steps 3 gives null.
        int targetModeStackIndex = m_modeStackPos - steps;
        if (targetModeStackIndex < 0) return null;
        return m_modeStack[targetModeStackIndex];
    }

}

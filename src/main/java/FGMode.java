/**
 * Base class for a game screen or state, with empty hooks for ticking, drawing, input and pause.
 * FGModeManager calls activate and deactivate as the mode becomes, or stops being, the top of its
 * stack.
 */
public abstract class FGMode {
    protected boolean m_bIsActiveMode;
    public void init() { }
    public void tick() { }
    public void drawSelf(FGGraphics graphics) { }
    public void activate() { m_bIsActiveMode = true; }
    public void deactivate() { m_bIsActiveMode = false; }
    public void keyPressed(int keycode) { }
    public void keyReleased(int keycode) { }
    public void mousePressed(int index) { }
    public void mouseReleased(int index) { }
    public void mouseWheel(int dir) { }
    public void pause() { }
    public void resume() { }
    public boolean isActiveMode() { return m_bIsActiveMode; }
}

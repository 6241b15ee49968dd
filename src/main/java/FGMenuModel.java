/**
 * Holds the state of a simple menu: a title, up to 16 items each with a label and an ID, and a
 * current selection. The selection moves up and down, either wrapping or stopping at the ends.
 * Label objects are created once in the constructor and refilled with set, so an FGString returned
 * by getSelectionString changes when items are added again after reset.
 */
class FGMenuModel {
    public static final int MAX_MENU_ITEMS = 16;
    protected FGString m_title = new FGString();
    protected FGString[] m_strings = new FGString[MAX_MENU_ITEMS];
    protected int[] m_ids = new int[MAX_MENU_ITEMS];
    protected boolean[] m_bEnabled = new boolean[MAX_MENU_ITEMS];
    protected int m_numMenuItems = 0;
    protected int m_currentSelection = 0;
    protected boolean m_bSelectionWrap;
    public void setSelectionWrap(boolean bSelectionWrap) { m_bSelectionWrap = bSelectionWrap; }
    
    public FGMenuModel() {
        for (int i = 0; i < MAX_MENU_ITEMS; i++) {
            m_strings[i] = new FGString();
        }
    }

    // Reset the menu defaults
    public void reset() {
        // Labels are not cleared here; addMenuItem overwrites them as items are added again.
        m_title.set("");
        m_numMenuItems = 0;
        m_currentSelection = 0;
        setSelectionWrap(false);
    }
    
    public void addMenuItem(String s, int id) {
        // Items beyond MAX_MENU_ITEMS are dropped silently.
        if (m_numMenuItems >= MAX_MENU_ITEMS) return;
        m_strings[m_numMenuItems].set(s);
        m_ids[m_numMenuItems] = id;
        m_bEnabled[m_numMenuItems] = true;
        m_numMenuItems++;
    }

    public void selectionUp() {
        m_currentSelection--;
        // With 3 items, moving up from 0 gives 2 with wrap and stays at 0 without it.
        if (m_currentSelection < 0) {
            if (m_bSelectionWrap)
                m_currentSelection = m_numMenuItems-1;
            else
                m_currentSelection = 0;
        }
    }

    public void selectionDown() {
        m_currentSelection++;
        if (m_currentSelection >= m_numMenuItems) {
            if (m_bSelectionWrap)
                m_currentSelection = 0;
            else
                m_currentSelection = m_numMenuItems-1;
        }
    }
    
    public int getSelectionID() {
        return m_ids[m_currentSelection];
    }

    public int getSelectionIndex() {
        return m_currentSelection;
    }
    
    public void setSelectionID(int id) {
        // There is no break, so with repeated IDs the last match wins. An unknown ID leaves the
        // selection unchanged.
        for (int i = 0; i < m_numMenuItems; i++) {
            if (id == m_ids[i]) {
                m_currentSelection = i;
            }
        }
    }

    public FGString getSelectionString() {
        return m_strings[m_currentSelection];
    }
        
    public void setTitle(String s) {
        // Replaces the title object, so an FGString obtained earlier from getTitle keeps the old
        // text, whereas reset clears the title in place.
        m_title = new FGString(s);
    }
    public FGString getTitle() {
        return m_title;
    }
    public int getNumItems() { return m_numMenuItems; }

}

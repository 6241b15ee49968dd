/**
 * Describes a screen made of rectangular elements, each filled with a solid color or drawn with an
 * image. The layout is read from a binary asset or set up by hand. Element data sits in parallel
 * arrays indexed by element, and file names and ID strings are stored once in a string table that
 * elements refer to by index. The expected order is init (or initManual plus setImage), then
 * registerNeededImages and getNeededImages with a resource loader, then drawSelf. Elements marked
 * as notes are never loaded or drawn, and lookups by ID string use the first matching element.
 */
class FGLayout {
    
    public static final boolean VERBOSE = true;
    
    public int m_numElements;
    public int m_backgroundColor;
    public int m_width;
    public int m_height;
    public int m_xValues[];
    /**
     * 0xFF00FF marks "no solid color", and such an element is drawn from m_images instead.
     */
    public int m_solidColorValue[];
    public int m_yValues[];
    public boolean m_bTileables[];
    public int m_widths[];
    public int m_heights[];
    /**
     * Per element, the table indices of its file name and ID string.
     */
    private int m_filenameIDs[];
    private int m_IDStringIDs[];
    
    /**
     * Filled by getNeededImages; entries stay null for notes and for solid-color elements.
     */
    public FGImage m_images[];
    public FGPointerList m_strings;
    
    /**
     * Note elements are skipped by drawSelf and by image registration and loading;
     * registerNoteName and setNote set this flag.
     */
    public boolean[] m_bNotes;
    
    public FGLayout() { }
    
    // Load a layout from a binary
    public boolean init(String fileName) {
        FGData data = FGEngine.getEngine().getFileSystem().getFile(fileName);
        if (data == null) {
            FGString msg = new FGString();
            msg.set("Could not load layout file: ");
            msg.add(fileName);
            FGEngine.fatal(msg.getNativeString());
            return false;
        }
        
        FGDataReader reader = new FGDataReader();
        reader.init(data);
        
        // HEADER: "FGLYT"
        int length = 5;
        FGData header = new FGData();
        header.init(length);
        for (int i = 0; i < length; i++) {
            // The first five bytes must spell FGLYT, and a mismatch returns false without any
            // report through fatal.
            header.m_data[i] = reader.readByte();
        }
        header.m_dataLength = length;
        FGString headerString = new FGString();
        headerString.set(header);
        if (headerString.equals("FGLYT") == false) {
            // Failed
            return false;
        }
       
        // VERSION
        int version = reader.readInt();
        // Only version 3 is accepted.
        if (version == 3) { }
        else {
            FGString msg = new FGString();
            msg.set("Invalid version of layout file: ");
            msg.add(fileName);
            FGEngine.fatal(msg.getNativeString());
            return false;
        }
        
        // HEADER
        int width = reader.readInt();
        int height = reader.readInt();
        int backgroundColor = reader.readInt();
        
        // The string table comes before the elements because each element record refers to its
        // file name and ID string by table index.
        int numStrings = reader.readInt();
        
        m_strings = new FGPointerList(16, 8);
        for (int i = 0; i < numStrings; i++) {
            FGString fgString = reader.readUTF();
            String nativeString = fgString.getNativeString();
            
            noteString(nativeString);
        }
        
        int numElements = reader.readInt();
        // version is always 3 at this point, so the arrays are always sized for numElements.
        if (version == 3)
            internalInit(numElements, backgroundColor, width, height);

        for (int i = 0; i < numElements; i++) {
            int referenceIDString;
            int referenceFilenameString;
            int x, y, elementWidth, elementHeight;
            boolean bTile;
            
            // Each record holds, in order, the file name index, the ID string index, x, y, the
            // tile flag, the width and the height. Records are loaded with the note flag cleared.
            referenceFilenameString = reader.readInt();
            referenceIDString = reader.readInt();
            x = reader.readInt();
            y = reader.readInt();
            bTile = reader.readBoolean();
            elementWidth = reader.readInt();
            elementHeight = reader.readInt();
            
            setImage(i, x, y, bTile, elementWidth, elementHeight, referenceFilenameString, referenceIDString, false);
        }
        
        return true;
    }
    
    public void registerNoteName(String name) {
        // Unknown names are ignored. Otherwise every element with this ID string becomes a note,
        // not just the first.
        int sid = getStringTableID(name);
        if (sid == -1) return;
        for (int i = 0; i < m_numElements; i++) {
            if (m_IDStringIDs[i] == sid) m_bNotes[i] = true;
        }
    }
    
    public void registerNeededImages(FGResLoader loader) {
        for (int i = 0; i < m_numElements; i++) {
            if (isNote(i)) continue;
            // Only image elements (solid color still 0xFF00FF) that are not notes are registered,
            // and they are registered by file name.
            if (m_solidColorValue[i] != 0xFF00FF) continue;
            loader.registerImage(getElementName(i));
        }
    }
    
    public void getNeededImages(FGResLoader loader) {
        // Run after registerNeededImages so the loader can supply each registered file. Entries
        // that will not be drawn from an image are cleared to null.
        for (int i = 0; i < m_numElements; i++) {
            if (isNote(i)) {
                m_images[i] = null;
                continue;
            }
            if (m_solidColorValue[i] != 0xFF00FF) {
                m_images[i] = null;
                continue;
            }
            m_images[i] = loader.getImage(getElementName(i));
        }
    }
    
    /**
     * Drops the image references, so drawSelf must not run on image elements again until
     * getNeededImages fills them.
     */
    public void releaseImages() {
        for (int i = 0; i < m_numElements; i++) {
            m_images[i] = null;
        }
    }
    
    // Only draws at the FIRST element with this ID string
    public void drawImageAt(FGGraphics graphics, FGImage image, String idString, int x, int y) {
        int idx = getFirstIdx(idString);
        if (idx == -1) return;
        int xx = m_xValues[idx] + x;
        int yy = m_yValues[idx] + y;
        image.drawSelf(graphics, xx, yy);
    }

    // Draws the text inside the element's box, centered vertically
    public void drawTextIn(FGGraphics g, FGFont font, String text, String idString, int xOffset, int yOffset) {
        int idx = getFirstIdx(idString);
        if (idx == -1) return;
        int x = m_xValues[idx] + xOffset, y = m_yValues[idx] + yOffset, w = m_widths[idx];
        // Centering example: a box 40 high and text 24 high give sY = 16, so the text starts 8
        // pixels lower. Text taller than the box gives a negative offset and starts above the box.
        int actualHeight = font.getDisplayHeight(text, w);
        int sY = m_heights[idx] - actualHeight;
        y += (sY/2);
        font.drawText(g, text, x, y, w);
    }
    
    public void drawSelf(FGGraphics g, int x, int y) {
        // Set clip
        int oldXClip = g.getClipX();
        int oldYClip = g.getClipY();
        int oldWidthClip = g.getClipWidth();
        int oldHeightClip = g.getClipHeight();
        g.setClip(x, y, m_width, m_height);
        
        // A background of 0xFF00FF means no background is painted.
        if (m_backgroundColor != 0xFF00FF) {
            g.setColor(m_backgroundColor);
            g.fillRect(x, y, m_width, m_height);
        }
        
        for (int i = 0; i < m_numElements; i++) {
            if (isNote(i)) continue;
            // Element positions are relative to the layout origin (x, y).
            int xx = x+m_xValues[i];
            int yy = y+m_yValues[i];
            if (m_solidColorValue[i] != 0xFF00FF) {
                g.setColor(m_solidColorValue[i]);
                g.fillRect(xx, yy, m_widths[i], m_heights[i]);
            }
            else {
                // Image elements rely on m_images having been filled by getNeededImages; a null
                // entry here would throw.
                if (m_bTileables[i])
                    m_images[i].drawTiled(g, xx, yy, m_widths[i], m_heights[i]);
                else
                    m_images[i].drawSelf(g, xx, yy);
            }
        }
        
        g.setClip(oldXClip, oldYClip, oldWidthClip, oldHeightClip);
    }
    
    public int getFirstIdx(String idString) {
        // Returns -1 when the string is not in the table. It also returns -1 when the string
        // appears only as a file name and no element uses it as an ID string.
        int sid = getStringTableID(idString);
        if (sid == -1) return -1;
        for (int i = 0; i < m_numElements; i++) {
            if (m_IDStringIDs[i] == sid)
                return i;
        }
        return -1;
    }
    
    int getWidth() { return m_width; }
    int getHeight() { return m_height; }
    
    int getNumElements() { return m_numElements; }
    int getElementX(int idx) { return m_xValues[idx]; }
    int getElementY(int idx) { return m_yValues[idx]; }
    int getElementWidth(int idx) { return m_widths[idx]; }
    int getElementHeight(int idx) { return m_heights[idx]; }
    String getElementName(int idx) { return getString(m_filenameIDs[idx]); }
    String getElementIDString(int idx) { return getString(m_IDStringIDs[idx]); }
    public boolean isNote(int idx) { return m_bNotes[idx]; }
    public void setNote(int idx, boolean bNote) { m_bNotes[idx] = bNote; }
    
    // This can get messy if multiple images exist with the same name
    public int getElementX(String idString) {
        int idx = getFirstIdx(idString);
        // -1 signals "not found", so it cannot be told apart from an element actually placed at
        // -1.
        if (idx == -1) return -1;
        return getElementX(idx);
    }
    public int getElementY(String idString) {
        int idx = getFirstIdx(idString);
        if (idx == -1) return -1;
        return getElementY(idx);
    }
    public int getElementWidth(String idString) {
        int idx = getFirstIdx(idString);
        if (idx == -1) return -1;
        return getElementWidth(idx);
    }
    public int getElementHeight(String idString) {
        int idx = getFirstIdx(idString);
        if (idx == -1) return -1;
        return getElementHeight(idx);
    }
    public FGImage getElementImage(String idString) {
        int idx = getFirstIdx(idString);
        // Returns null both when no element matches and when the matching element has no loaded
        // image.
        if (idx == -1) return null;
        return m_images[idx];
    }
    
    // DEFAULT / MANUAL INIT
    // Will init an empty template. You now need to init the images and everything.
    public boolean initManual(int numElements, int backgroundColor, int width, int height) {
        // Starts with a fresh, empty string table, which setImage with native strings then fills.
        m_strings = new FGPointerList(16, 8);
        return internalInit(numElements, backgroundColor, width, height);
    }
    
    private boolean internalInit(int numElements, int backgroundColor, int width, int height) {
        m_width = width;
        m_height = height;
        m_backgroundColor = backgroundColor;
        m_numElements = numElements;
        
        m_xValues = new int[m_numElements];
        m_yValues = new int[m_numElements];
        m_bTileables = new boolean[m_numElements];
        m_widths = new int[m_numElements];
        m_heights = new int[m_numElements];
        m_filenameIDs = new int[m_numElements];
        m_IDStringIDs = new int[m_numElements];
        m_images = new FGImage[m_numElements];
        
        m_bNotes = new boolean[m_numElements];
        
        m_solidColorValue = new int[m_numElements];
        // Every element starts as an image element; setImage switches it to a solid color when its
        // file name starts with 0x.
        for (int i = 0; i < m_numElements; i++)
            m_solidColorValue[i] = 0xFF00FF;
        
        return true;
    }
    
    // Fills in the details of one element; a filename of the form "0x..." means a solid color
    public void setImage(int whichImage, int x, int y, boolean bTile, int width, int height, String nativeFilename, String nativeIDString, boolean bNote) {
        // Both strings are interned, so repeated names share one table index.
        int filenameID = noteString(nativeFilename);
        int IDStringID = noteString(nativeIDString);
        setImage(whichImage, x, y, bTile, width, height, filenameID, IDStringID, bNote);
    }
    public void setImage(int whichImage, int x, int y, boolean bTile, int width, int height, int filenameID, int IDStringID, boolean bNote) {
        m_xValues[whichImage] = x;
        m_yValues[whichImage] = y;
        m_bTileables[whichImage] = bTile;
        m_widths[whichImage] = width;
        m_heights[whichImage] = height;
        m_filenameIDs[whichImage] = filenameID;
        m_IDStringIDs[whichImage] = IDStringID;
        m_bNotes[whichImage] = bNote;
        FGString filename = new FGString(getElementName(whichImage));
        if (filename.startsWith("0x")) {
            // The text after the prefix is parsed as hex by FGString.toIntFromHex. A result of
            // 0xFF00FF leaves the element treated as an image.
            filename = filename.substring(2);
            // Try to convert this filename to a color
            m_solidColorValue[whichImage] = filename.toIntFromHex();
        }
    }
    
    // Returns the table index of the string, adding it if not yet present
    private int noteString(String nativeString) {
        // Linear search, so adding n strings costs on the order of n squared comparisons. Strings
        // are only ever appended, so an index once returned stays valid.
        for (int i = 0; i < m_strings.getNumPointers(); i++)
            if (((FGString) m_strings.getPointer(i)).equals(nativeString))
                return i;
        FGString fgString = new FGString(nativeString);
        m_strings.addPointer(fgString);
        return m_strings.getNumPointers()-1;
    }
    
    // Gets the string with given ID
    private String getString(int ID) {
        // ID must be a valid table index. The entry is cast to FGString because the list holds
        // plain pointers.
        return ((FGString) m_strings.getPointer(ID)).getNativeString();
    }
    
    private int getStringTableID(String nativeString) {
        // Same search as noteString but without adding, returning -1 when the string is absent.
        for (int i = 0; i < m_strings.getNumPointers(); i++)
            if (((FGString) m_strings.getPointer(i)).equals(nativeString))
                return i;
        return -1;
    }

    public void clearArt() {
        // Same effect as releaseImages: every image reference is dropped.
        for (int i = 0; i < m_numElements; i++) {
            m_images[i] = null;
        }
    }
    
}

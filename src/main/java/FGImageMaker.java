/**
 * Software canvas that keeps an ARGB pixel array, draws opaque lines and rectangles into it, and
 * turns it into an FGImage. init must run first to size and clear the array. setPixel is the only
 * write path, and it clips to the canvas and forces full alpha. Each getImage call builds a new
 * image from the current pixels.
 */
class FGImageMaker {
    
    // The pixel data is stored as an array of 32-bit integers, in AARRGGBB format
    private int m_width;
    private int m_height;
    /**
     * Row-major: pixel (x, y) sits at x + y*m_width.
     */
    private int m_pixels[];
    
    public FGImageMaker() { }
    
    public void init(int width, int height) {
        m_pixels = new int[width*height];
        m_width = width;
        m_height = height;
        // Every pixel starts as 0, which is fully transparent in ARGB.
        for (int i = 0; i < m_width*m_height; i++) m_pixels[i] = 0x00000000;
    }
    
    public int getPixel(int x, int y, int index) {
        // Reads outside the canvas return 0.
        if ((x < 0) || (x >= m_width)) return 0;
        if ((y < 0) || (y >= m_height)) return 0;
        return m_pixels[x + y*m_width] << 8;
    }
    
    public void setPixel(int x, int y, int index) {
        if ((x < 0) || (x >= m_width)) return;
        if ((y < 0) || (y >= m_height)) return;
        // Writes outside the canvas are dropped, so callers may draw partly off the canvas. The
        // top byte is forced to 0xFF, so any value passed is drawn opaque.
        m_pixels[x + y*m_width] = 0xFF000000 | index;
    }
    
    public void drawLine(int x0, int y0, int x1, int y1, int rgb) {
        // These axis-aligned paths count upward from the first point, so they set pixels only when
        // y0 <= y1, or x0 <= x1.
        if (x0 == x1) {
            for (int y = y0; y <= y1; y++) setPixel(x0, y, rgb);
            return;
        }
        if (y0 == y1) {
            for (int x = x0; x <= x1; x++) setPixel(x, y1, rgb);
            return;
        }
        // Steep lines swap x and y so the loop always steps along the longer axis, setting one
        // pixel per step.
        int steep = (Math.abs(y1-y0) > Math.abs(x1-x0) ? 1 : 0);

        int fx0;
        int fx1;
        int fy0;
        int fy1;
        if (steep == 1) {
            fx0 = y0;
            fy0 = x0;
            fx1 = y1;
            fy1 = x1;
        }
        else {
            fx0 = x0;
            fy0 = y0;
            fx1 = x1;
            fy1 = y1;
        }
        if (fx0 > fx1) {
            // Swap the points around
            int t = fx0; fx0 = fx1; fx1 = t;
            t = fy0; fy0 = fy1; fy1 = t;
        }
        
        int deltax = fx1-fx0;
        int deltay = Math.abs(fy1-fy0);
        // Bresenham error term. Tracing (0,0) to (4,2): deltax is 4, deltay is 2 and error starts
        // at -2. y steps after x = 1 and after x = 3, which gives the pixels (0,0), (1,0), (2,1),
        // (3,1) and (4,2).
        int error = -deltax/2;
        int ystep;
        int y = fy0;
        if (fy0 < fy1) ystep = 1;
        else ystep = -1;
        for (int x = fx0; x <= fx1; x++) {
            if (steep == 1) setPixel(y, x, rgb);
            else setPixel(x, y, rgb);
            error = error + deltay;
            if (error > 0) {
                y = y + ystep;
                error = error - deltax;
            }
        }

    }
    
    /**
     * Lines include both end points, so the outline spans w+1 by h+1 pixels; x = 0 with w = 3
     * covers columns 0 to 3.
     */
    void drawRect(int x, int y, int w, int h, int rgb) {
        drawLine(x, y, x+w, y, rgb);
        drawLine(x, y+h, x+w, y+h, rgb);
        drawLine(x, y, x, y+h, rgb);
        drawLine(x+w, y, x+w, y+h, rgb);
    }
    
    void fillRect(int x, int y, int w, int h, int rgb) {
        // Unlike drawRect, the end is exclusive here, so exactly w by h pixels are filled.
        for (int px = x; px < x+w; px++)
            for (int py = y; py < y+h; py++)
                setPixel(px, py, rgb);
    }
    
    public FGImage getImage() {
        FGImage image = new FGImage();
        // processAlpha true makes createRGBImage honour the alpha byte, so pixels that were never
        // set stay transparent.
        image.init(m_pixels, m_width, m_height);
        return image;
    }
    
    public int getWidth() {
        return m_width;
    }
    
    public int getHeight() {
        return m_height;
    }
}

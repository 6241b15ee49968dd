/*
 * Wraps a MIDP Image so the engine has one type for loading, creating and drawing bitmaps. An
 * image comes from engine asset data (createImage, or init(String) into init(FGData)), from a jar
 * resource, as a blank mutable image, or from an ARGB pixel array, and each of these replaces the
 * held image. All drawing goes through the Graphics inside an FGGraphics, with whole-image,
 * anchored, region, tiled and mirrored forms built on drawImage and drawRegion.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class FGImage {
    /**
     * Null until an init or loadPNG succeeds; every getter and draw method dereferences it.
     */
    private Image m_image;

    public static FGImage createImage(String fileName) {
        FGImage image = new FGImage();
        image.init(fileName);
        return image;
    }

    // Loads a PNG resource from the root of the jar; failures are ignored
    public void loadPNG(String fileName) {
        try {
            // On an exception m_image keeps its previous value, which may still be null.
            m_image = Image.createImage("/" + fileName);
        } catch (Exception e) {}
    }

    // Creates an empty image
    public void init(int width, int height) {
        m_image = Image.createImage(width, height);
    }

    public void init(int rgb[], int width, int height) {
        initFromJavaImage(Image.createRGBImage(rgb, width, height, true));
    }
    
    /**
     * In MIDP only images made by init(width, height) are mutable; calling getGraphics on an image
     * decoded from data or built from RGB throws IllegalStateException.
     */
    public FGGraphics getGraphics() {
        return new FGGraphics(m_image.getGraphics());
    }

    // Loads the named image from the asset data
    public void init(String fileName) {
        FGData data = FGEngine.getEngine().getFileSystem().getFile(fileName);
        // A missing file is reported through FGEngine.fatal, and m_image is left unchanged.
        if (data == null) {
            FGEngine.fatal("Could not load image: "+fileName);
            return;
        }
        init(data);
    }

    // Decodes the image from raw file data
    public void init(FGData data) {
        try {
            FGString sku = FGEngine.getEngine().getSku();
            if (sku != null) {
                if (sku.equals("SKU_V3") || sku.equals("SKU_V300")) {
                    System.gc();
                }
            }
            m_image = Image.createImage(data.m_data, 0, data.m_dataLength);
        } catch (Exception e) {
            // m_image in this message is the value from before the call, because the failed
            // createImage never assigned it.
            FGEngine.fatal("Could not load image from FGData "+data+" image = "+m_image);
        }
    }

    public int getWidth() {
        return m_image.getWidth();
    }

    public int getHeight() {
        return m_image.getHeight();
    }
    
    public void drawSelf(FGGraphics g, int x, int y) {
        g.getJavaGraphics().drawImage(m_image, x, y, Graphics.TOP | Graphics.LEFT);
    }
    
    public void drawSelf(FGGraphics g, int x, int y, int alignment) {
        g.getJavaGraphics().drawImage(m_image, x, y, alignment);
    }
    
    /**
     * Copies the width by height block at (srcX, srcY) to (destX, destY); drawRegion takes an
     * anchor of 0 as TOP|LEFT.
     */
    public void drawSelf(FGGraphics g, int destX, int destY, int srcX, int srcY, int width, int height) {
        // Use drawRegion function
        g.getJavaGraphics().drawRegion(m_image, srcX, srcY, width, height, Sprite.TRANS_NONE, destX, destY, 0);
    }
    
    /**
     * Covers the box with whole copies of the image and trims the last column and row. Example: a
     * 16x16 image over a 40x20 box draws columns 16, 16 and 8 wide and rows 16 and 4 high, six
     * draws in all. A width or height of 0 or less draws nothing.
     */
    public void drawTiled(FGGraphics g, int x, int y, int width, int height) {
        int currentX = x;
        int remainingX = width;
        while (remainingX > 0) {
            int currentY = y;
            int remainingY = height;
            int thisWidth = Math.min(getWidth(), remainingX);
            while (remainingY > 0) {
                int thisHeight = Math.min(getHeight(), remainingY);
                drawSelf(g, currentX, currentY, 0, 0, thisWidth, thisHeight);
                remainingY -= thisHeight;
                currentY += thisHeight;
            }
            remainingX -= thisWidth;
            currentX += thisWidth;
        }
    }
    
    // Draws the image mirrored horizontally, one pixel column at a time
    public void drawSelfFlippedH(FGGraphics g, int x, int y) {
        int w = getWidth();
        int h = getHeight();
        for (int xC = 0; xC < w; xC++) {
            // Destination column x+xC takes source column w-xC-1; for w = 3, column 0 comes from
            // 2, column 1 from 1 and column 2 from 0.
            drawSelf(g, x+xC, y, w-xC-1, 0, 1, h);
        }
    }
    
    public Image getJavaImage() { return m_image; }
    
    public void initFromJavaImage(Image i) { m_image = i; }
}

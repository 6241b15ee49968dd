/*
 * Wraps a MIDP lcdui Graphics and passes drawing, clip and translate calls straight to it, adding
 * an anchor-aware drawImage for FGImage. The wrapped Graphics must be set by the constructor or
 * setGraphics before any call, because the no-argument constructor leaves it null.
 */
import javax.microedition.lcdui.Graphics;

class FGGraphics
{
	/**
	 * Bit flags combined with OR, with the same values as the lcdui Graphics anchors.
	 */
	public static final int TOP = 16;
	public static final int LEFT = 4;
	public static final int RIGHT = 8;
	public static final int BOTTOM = 32;
	
	public static final int HCENTER = 1;
	public static final int VCENTER = 2;
	
	private Graphics m_g;
	
	public FGGraphics()
	{
	}
	
	public FGGraphics(Graphics g)
	{
		m_g = g;
	}
	
	/**
	 * Lets one wrapper be pointed at the Graphics handed to each paint.
	 */
	public void setGraphics(Graphics g)
	{
		m_g = g;
	}
	
	public void setColor(int col)
	{
		m_g.setColor(col);
	}
	
	public void drawLine(int x, int y, int x2, int y2)
	{
		m_g.drawLine(x, y, x2, y2);
	}
	
	public void drawRect(int x, int y, int width, int height)
	{
		m_g.drawRect(x, y, width, height);
	}
	
	public void fillRect(int x, int y, int width, int height)
	{
		m_g.fillRect(x, y, width, height);
	}
	
	/**
	 * Converts the anchor to a top-left corner: RIGHT wins over HCENTER and BOTTOM over VCENTER.
	 * Example: a 20-wide image at x 50 with HCENTER is drawn at x 40.
	 */
	public void drawImage(FGImage img, int x, int y, int anchor)
	{
		int drawX = x;
		int drawY = y;
		
		if ((anchor & RIGHT) != 0)
			drawX = x - img.getWidth();
		else if ((anchor & HCENTER) != 0)
			drawX = x - img.getWidth() / 2;
			
		if ((anchor & BOTTOM) != 0)
			drawY = y - img.getHeight();
		else if ((anchor & VCENTER) != 0)
			drawY = y - img.getHeight() / 2;
		
		img.drawSelf(this, drawX, drawY);
	}
	
	public int getClipX()
	{
		return(m_g.getClipX());
	}
	
	public int getClipY()
	{
		return(m_g.getClipY());
	}
	
	public int getClipWidth()
	{
		return(m_g.getClipWidth());
	}
	
	public int getClipHeight()
	{
		return(m_g.getClipHeight());
	}
	
	public void setClip(int x, int y, int width, int height)
	{
		m_g.setClip(x, y, width, height);
	}

	public int getTranslateX()
	{
		return(m_g.getTranslateX());
	}
	
	public int getTranslateY()
	{
		return(m_g.getTranslateY());
	}
	
	public Graphics getJavaGraphics()
	{
		return(m_g);
	}
}

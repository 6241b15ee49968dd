/**
 * Shows a full-screen page of text: a centered title line, word-wrapped body text drawn through an
 * FGFont, and optional up and down arrow images that appear only when more text lies above or
 * below the visible lines. The four-argument init must run before drawing or scrolling, because it
 * stores the font and arrows and derives m_displayableLines and m_lastScrollPos from the screen
 * size and the wrapped line count. setText reruns that init, so new text always starts scrolled to
 * the top. drawSelf changes the font's justification while drawing and sets it back to left
 * afterwards, since the same font object may be used elsewhere.
 */
class FGForm
{
	/**
	 * With this true, each up or down key in handleKey moves a whole page.
	 */
	public static final boolean SCROLL_WHOLE_PAGE = true;
	/**
	 * Pixels left blank on each side of the body text, so the text width is the screen width minus
	 * twice this, e.g. 176 - 4 = 172.
	 */
	public static final int HORIZ_GUTTER = 2;
	
	private FGString m_text;
	
	private FGFont m_font;
	
	private FGImage m_upArrowImg;
	private FGImage m_downArrowImg;
	
	private FGString m_title;
	
	private int m_bkColor;
	
	/**
	 * Index of the first wrapped line shown; pageUp and pageDown keep it between 0 and
	 * m_lastScrollPos.
	 */
	private int m_scroll;
	private int m_lastScrollPos;
	private int m_displayableLines;
	
	private int m_justify;
	
	public FGForm()
	{
		m_text = new FGString();
		m_title = new FGString();
	}
	
	public void init(FGFont font, FGImage upArrow, FGImage downArrow, String fileName, String title, int col)
	{
		this.init(font, upArrow, downArrow, col);
		
		this.setTitle(title);
		
		// load the text from a file
		FGData fileData = FGEngine.getEngine().getFileSystem().getFile(fileName);
		if (fileData == null)
		{
			FGEngine.fatal("Could not find file in FGForm.init()");
			return;
		}
		
		FGString tempStr = new FGString(fileData);
		
		// setText reruns init, so the scroll limits are computed from this new text rather than
		// the empty text seen by the earlier init call.
		this.setText(tempStr.getNativeString());
		
		m_justify = FGFont.JUSTIFY_LEFT;
	}
	
	/**
	 * Drops the font and arrow references; init must run again before drawSelf, which uses m_font
	 * without a null check.
	 */
	public void clear()
	{
		m_title.set("");
		m_text.set("");
		m_font = null;
		m_upArrowImg = null;
		m_downArrowImg = null;
		m_bkColor = 0;
	}
	
	public void setTitle(String title)
	{
		m_title.set(title);
	}
	
	/**
	 * Needs a font already stored by init, because the rerun init reads m_font.
	 */
	public void setText(String text)
	{
		m_text.set(text);
		
		this.init(m_font, m_upArrowImg, m_downArrowImg, m_bkColor);
	}
	
	public void setScroll(int scroll)
	{
		m_scroll = scroll;
	}
	
	public void setJustify(int justify)
	{
		m_justify = justify;
	}
	
	/**
	 * Example: a text area 120 high with font height 10 and spacing 2 gives 10 visible lines; text
	 * wrapping to 25 lines gives a last scroll position of 15, while text of 10 lines or fewer
	 * gives a negative value that is clamped to 0.
	 */
	public void init(FGFont font, FGImage upArrow, FGImage downArrow, int col)
	{
		m_font = font;
		m_upArrowImg = upArrow;
		m_downArrowImg = downArrow;
		m_bkColor = col;
		
		m_scroll = 0;
				
		// determine the last scroll position
		int height = this.getDisplayableTextHeight();
		
		// Integer division leaves out a partly visible line.
		m_displayableLines = height / (m_font.getHeight() + m_font.getLineSpacing());		
		
		m_lastScrollPos = m_font.getDisplayLines(m_text.getNativeString(), this.getDisplayAreaWidth()) - m_displayableLines;
		
		if (m_lastScrollPos < 0)
			m_lastScrollPos = 0;
	}
	
	private int getDisplayAreaWidth()
	{
		return(FGEngine.getEngine().getScreenWidth() - HORIZ_GUTTER * 2);
	}

	public void drawSelf(FGGraphics graphics)
	{
		int width = FGEngine.getEngine().getScreenWidth();
		int height = FGEngine.getEngine().getScreenHeight();
		
		boolean hasArrows = false;
		
		if (m_upArrowImg != null && m_downArrowImg != null)
			hasArrows = true;
		
		// 0xFF00FF means no background fill
		if (m_bkColor != 0xFF00FF)
		{
			graphics.setColor(m_bkColor);
			graphics.fillRect(0, 0, width, height);
		}
		
		// Body text starts one line height and one spacing below the title, the same offset
		// getDisplayableTextHeight subtracts, so the drawn lines match the computed scroll limits.
		int titleY = m_font.getLineSpacing();
		
		int textY = titleY + m_font.getHeight() + m_font.getLineSpacing();
		
		int arrowAreaHeight = 0;
		
		int totalAreaTop;
		
		if (hasArrows)
		{
			int arrowHeight = m_upArrowImg.getHeight();
			if (m_downArrowImg.getHeight() > arrowHeight)
				arrowHeight = m_downArrowImg.getHeight();
			
			arrowAreaHeight = arrowHeight + 2;
		}
		
		totalAreaTop = height - arrowAreaHeight;

		// draw title
		m_font.setJustify(FGFont.JUSTIFY_CENTER);
		// The title is centered on the screen midpoint; the form's own justification is applied
		// only for the body.
		m_font.drawText(graphics, m_title.getNativeString(), width / 2, titleY);
		m_font.setJustify(FGFont.JUSTIFY_LEFT);
		
		m_font.setJustify(m_justify);
				
		// Passing m_scroll as the start line makes the font skip that many wrapped lines and stop
		// once the text area is full.
		m_font.drawText(graphics, m_text.getNativeString(), HORIZ_GUTTER, textY, 
									this.getDisplayAreaWidth(), this.getDisplayableTextHeight(), m_scroll);
		
		m_font.setJustify(FGFont.JUSTIFY_LEFT);
		
		int arrowY = totalAreaTop;
		
		if (!hasArrows)
			return;

		boolean scrollUp = false;
		boolean scrollDown = false;
		
		// The up arrow shows only when lines are hidden above, the down arrow only while m_scroll
		// is below m_lastScrollPos.
		if (m_scroll > 0)
			scrollUp = true;
		
		if (m_scroll < m_lastScrollPos)
			scrollDown = true;

		int arrowWidth = 0;
		if (scrollDown && scrollUp)
			arrowWidth = m_upArrowImg.getWidth() + m_downArrowImg.getWidth();
		else if (scrollDown)
			arrowWidth = m_downArrowImg.getWidth();
		else if (scrollUp)
			arrowWidth = m_upArrowImg.getWidth();

		// Centers the arrows as one group: screen width 176 with two 8-pixel arrows gives arrowX
		// 80, up at 80 and down at 88.
		int arrowX = (width - arrowWidth) / 2;

		if (scrollUp)
		{
			// Each arrow is centered vertically in the arrow strip, whose height is the taller
			// arrow plus 2.
			int drawY = arrowY + (arrowAreaHeight - m_upArrowImg.getHeight()) / 2;
			
			m_upArrowImg.drawSelf(graphics, arrowX, drawY);
			
			arrowX += m_upArrowImg.getWidth();
		}
		
		if (scrollDown)
		{
			int drawY = arrowY + (arrowAreaHeight - m_downArrowImg.getHeight()) / 2;
			m_downArrowImg.drawSelf(graphics, arrowX, drawY);
		}
	}
	
	public void handleKey(int key)
	{
		// 6 scrolls down, 1 scrolls up
		if (key == FGEngine.AVK_DOWN)
		{
			if (SCROLL_WHOLE_PAGE)
				this.pageDown();
		}
		else if (key == FGEngine.AVK_UP)
		{
			if (SCROLL_WHOLE_PAGE)
				this.pageUp();
		}
	}
	
	public void pageDown()
	{
		// Net change is m_displayableLines, e.g. 10 visible lines moves scroll 0 to 10, capped at
		// m_lastScrollPos.
		m_scroll += m_displayableLines - 1;
		m_scroll++;
		if (m_scroll > m_lastScrollPos)
			m_scroll = m_lastScrollPos;
	}
	
	public void pageUp()
	{
		// Moves back by m_displayableLines, never below 0.
		m_scroll -= m_displayableLines - 1;
		m_scroll--;
		if (m_scroll < 0)
			m_scroll = 0;
	}
	
	/**
	 * Height between the bottom of the title and the top of the arrow strip; it repeats drawSelf's
	 * layout, so both must change together. Example: screen 208, font height 10, spacing 2 gives
	 * textY 14; arrows 8 high give a strip of 10; the result is 184.
	 */
	private int getDisplayableTextHeight()
	{
		int formHeight = FGEngine.getEngine().getScreenHeight();

		boolean hasArrows = false;
		
		if (m_upArrowImg != null && m_downArrowImg != null)
			hasArrows = true;
		
		int textY = m_font.getLineSpacing();
		
		textY += m_font.getHeight() + m_font.getLineSpacing();
		
		int arrowAreaHeight = 0;
		
		if (hasArrows)
		{
			int arrowHeight = m_upArrowImg.getHeight();
			if (m_downArrowImg.getHeight() > arrowHeight)
				arrowHeight = m_downArrowImg.getHeight();
			
			arrowAreaHeight = arrowHeight + 2;
		}
	
		return(formHeight - arrowAreaHeight - textY);
	}
}

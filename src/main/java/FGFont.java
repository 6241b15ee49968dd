/**
 * Bitmap font drawn from one strip image; each glyph is an x, y and width into that image, all
 * glyphs sharing one line height. Glyph tables are indexed by a byte 0..255.
 */
class FGFont
{
	public static final int JUSTIFY_LEFT = 0;
	public static final int JUSTIFY_RIGHT = 1;
	public static final int JUSTIFY_CENTER = 2;
	
	public static final int WIDTH_INFINITE = 10000;
	public static final int HEIGHT_INFINITE = 10000;
	
	FGImage m_fontImage;
	
	private int m_xValues[];
	private int m_yValues[];
	private int m_widthValues[];
	
	private int m_lineHeight;
	private int m_spaceWidth;
	private int m_letterSpacing;
	private int m_lineSpacing;
	
	private int m_justify;
	
	// constructor
	public FGFont()
	{
		m_fontImage = new FGImage();
		
		m_xValues = new int[256];
		m_yValues = new int[256];
		m_widthValues = new int[256];
		
		m_justify = JUSTIFY_LEFT;
	}
	
	/**
	 * Expects "FGFONT", version 1, then space width, line spacing, letter spacing, line height, a
	 * count and that many (index, x, y, width) records. Returns false after a fatal report on a
	 * missing file, bad magic or bad version.
	 */
	public boolean init(String fontImageFileName, String fontDataFileName)
	{
		// load font image
		m_fontImage.init(fontImageFileName);
	
		// load font data file
		FGData fileData = (FGEngine.getEngine().getFileSystem()).getFile(fontDataFileName);
		if (fileData == null)
		{
			FGEngine.fatal("Could not load font data file.");
			return(false);
		}
	
		FGDataReader reader = new FGDataReader();
		reader.init(fileData);
	
		FGData headerData = new FGData();
		headerData.init(6);
		reader.readRaw(headerData, 6);
	
		if (new FGString(headerData).equals(new FGString("FGFONT")) == false)
		{
			FGEngine.fatal("non-font file told to load in FGFont");
			return(false);
		}
		
		if (reader.readInt() != 1)
		{
			FGEngine.fatal("invalid font file version in FGFont");
			return(false);
		}
		
		// get sizes from file
		m_spaceWidth = reader.readInt();
		m_lineSpacing = reader.readInt();
		m_letterSpacing = reader.readInt();
		m_lineHeight = reader.readInt();
		int numCharacters = reader.readInt();
		
		int i;
		int index;
		for (i = 0; i < numCharacters; i++)
		{
			index = reader.readInt();
			
			// An index of -1 marks a record with no glyph, but its three values must still be read
			// to keep the reader aligned with the next record.
			if (index == -1)
			{
				// entry without a character, skip its values
				reader.readInt();
				reader.readInt();
				reader.readInt();
			}
			else	// normal entry
			{
				// Any other index is used as is, so it must lie in 0..255.
				m_xValues[index] = reader.readInt();
				m_yValues[index] = reader.readInt();
				m_widthValues[index] = reader.readInt();
			}
		}
		
		// The space width from the header overrides any width stored for the space glyph, so
		// spaces always advance by it.
		m_widthValues[' '] = m_spaceWidth;
	
		return(true);
	}
	
	public void setJustify(int justify)
	{
		m_justify = justify;
	}
	
	public int getJustify()
	{
		return(m_justify);
	}

	/**
	 * Single line draw with no wrapping; x is the left edge, right edge or centre depending on
	 * justification.
	 */
	public void drawText(FGGraphics graphics, String text, int x, int y)
	{
		// determine how large this string will be
		int length = text.length();
		// The measured length skips leading whitespace, but drawing below still advances over it,
		// so right or centre justified text with leading spaces is shifted by their width.
		int displayLength = this.getDisplayLength(text, 0, length - 1);
	
		// determine justification offset
		int horizPos;
		if (m_justify == JUSTIFY_LEFT)
			horizPos = x;
		else if (m_justify == JUSTIFY_RIGHT)
			horizPos = x - displayLength;
		else	// centered
			horizPos = x - displayLength / 2;
	
		// loop for each character, drawing it one at a time
		int i;
		int index;
		for (i = 0; i < length; i++)
		{
			index = this.getIdxForChar(text.charAt(i));
			
			this.drawChar(graphics, index, horizPos, y);
			
			horizPos += (m_widthValues[index] + m_letterSpacing);
		}
	}
	
	public void drawText(FGGraphics graphics, String text, int x, int y, int width)
	{
		this.drawText(graphics, text, x, y, width, HEIGHT_INFINITE, 0);
	}
	
	/**
	 * Height of text wrapped to width: one line height per wrapped line, with spacing between
	 * lines but not after the last.
	 */
	public int getDisplayHeight(String text, int width)
	{
		int textLen = text.length();
		
		// we have no text to display so our height is 0
		if (textLen == 0)
			return(0);
		
		int index = 0;
		int i;
		int startIndex;
		int lastFitting;
		int height = 0;
		
		// Each pass consumes one wrapped line; getLastFittingChar always returns at least index,
		// so the loop advances.
		while (index < textLen)
		{
			lastFitting = this.getLastFittingChar(text, index, width);
			
			startIndex = index;
			
			// if our start index is a number of spaces, pass them
			while (this.isWhitespace(text.charAt(startIndex)))
			{
				startIndex++;
				if (startIndex >= textLen)
					break;
			}
			
			// look up each character of this line
			for (i = startIndex; i <= lastFitting; i++)
			{
				this.getIdxForChar(text.charAt(i));
			}
			
			height += m_lineHeight + m_lineSpacing;
			
			index = lastFitting + 1;
		}
		
		// subtract off the last line spacing
		height -= m_lineSpacing;

		return(height);
	}
	
	public int getDisplayLength(String text)
	{
		return(this.getDisplayLength(text, 0, text.length() - 1));
	}
	
	/**
	 * Returns the widest wrapped line, not the total, measured from the first non whitespace
	 * character of each line.
	 */
	public int getDisplayLength(String text, int width)
	{
		int textLen = text.length();
		
		int index = 0;
		int thisLen = 0;
		int i;
		int startIndex;
		int lastFitting;
		int charValue;
		int longestLen = 0;
		
		while (index < textLen)
		{
			lastFitting = this.getLastFittingChar(text, index, width);
			
			startIndex = index;
			
			// if our start index is a number of spaces, pass them
			while (this.isWhitespace(text.charAt(startIndex)))
			{
				startIndex++;
				if (startIndex >= textLen)
					break;
			}
			
			thisLen = 0;
			
			// add up the widths of this line
			for (i = startIndex; i <= lastFitting; i++)
			{
				charValue = this.getIdxForChar(text.charAt(i));
				
				thisLen += (m_widthValues[charValue] + m_letterSpacing);
			}
			
			// Removes the spacing added after the last glyph, so a line of only whitespace yields
			// minus the letter spacing.
			thisLen -= m_letterSpacing;
			
			if (thisLen > longestLen)
				longestLen = thisLen;
			
			index = lastFitting + 1;
		}

		return(longestLen);
	}
	
	/**
	 * Turns the height back into a line count, e.g. height 46, spacing 2, line height 10: (46 + 2)
	 * / 12 = 4 lines. Empty text gives spacing / 12, usually 0.
	 */
	public int getDisplayLines(String text, int width)
	{
		int height = this.getDisplayHeight(text, width);
		
		// add back the last line spacing that getDisplayHeight removed
		return((height + m_lineSpacing) / (this.getHeight() + this.getLineSpacing()));
	}
	
	/**
	 * Draws wrapped text, skipping startLine lines and stopping after as many whole lines as fit
	 * in height.
	 */
	public void drawText(FGGraphics graphics, String text, int x, int y, int width, int height, int startLine)
	{
		// figure out how many lines of text we can possibly display in the
		// vertical space given
		int visibleLines = height / (m_lineHeight + m_lineSpacing);
		
		int index = 0;
		int displayLen;
		int i;
		int startIndex;
		int lastFitting;
		int textLen = text.length();
		int lineCount = 0;
		
		int lastVisibleLine = startLine + visibleLines - 1;
		
		while (index < textLen)
		{
			lastFitting = this.getLastFittingChar(text, index, width);
			
			// Skipped lines are still wrapped so that later lines break exactly where they would
			// unscrolled.
			if (lineCount < startLine)
			{
				// we scroll past this line of text		
				index = lastFitting + 1;
				lineCount++;
				
				if (lineCount > lastVisibleLine)
					return;
				
				continue;
			}
			
			displayLen = this.getDisplayLength(text, index, lastFitting);
			
			startIndex = index;
			
			// if our start index is a number of spaces, pass them
			while (this.isWhitespace(text.charAt(startIndex)))
			{
				startIndex++;
				if (startIndex >= textLen)
					break;
			}
			
			int horizPos;
			
			if (m_justify == JUSTIFY_LEFT)
				horizPos = x;
			else if (m_justify == JUSTIFY_RIGHT)
				horizPos = x + width - displayLen;
			else	// JUSTIFY_CENTER
				horizPos = x + (width - displayLen) / 2;

			// draw each character of this line
			for (i = startIndex; i <= lastFitting; i++)
			{
				// draw this thing
				int idx = this.getIdxForChar(text.charAt(i));
				
				this.drawChar(graphics, idx, horizPos, y);
				
				horizPos += (m_widthValues[idx] + m_letterSpacing);
			}
			
			y += m_lineHeight + m_lineSpacing;
			
			index = lastFitting + 1;
			
			lineCount++;
			
			if (lineCount > lastVisibleLine)
				return;
		}
	}
	
	/**
	 * Cuts characters from the end until the text plus "..." fits; if even one character does not
	 * fit, returns just "...".
	 */
	FGString fitStringInWidth(String inString, int width)
	{
		FGString temp = new FGString(inString);
		FGString retString;

		// see if this string will fit in the given width right now
		int length = temp.length();
		
		if (this.getDisplayLength(inString) <= width)
		{
			retString = new FGString(inString);
			return(retString);
		}
		
		int i;
		for (i = length - 1; i > 0; i--)
		{
			retString = temp.substring(0, i);
			retString.add("...");
			
			if (this.getDisplayLength(retString.getNativeString()) <= width)
				return(retString);
		}
		
		retString = new FGString();
		retString.set("...");
		return(retString);
	}
	
	/**
	 * Spaces and glyphs with zero width draw nothing but callers still advance by their width.
	 */
	private void drawChar(FGGraphics graphics, int index, int x, int y)
	{
		if (index == ' ')
			return;
		
		if (m_widthValues[index] == 0)
			return;
			
		m_fontImage.drawSelf(graphics,
									 x, 
									 y,
									 m_xValues[index], 
									 m_yValues[index], 
									 m_widthValues[index], 
									 m_lineHeight);
	}
	
	/**
	 * Returns the index of the last character of the line that starts at startIndex within width.
	 * Breaks after the last complete word; a first word that is too long is split at the last
	 * character that fits.
	 */
	private int getLastFittingChar(String string, int startIndex, int width)
	{
		int index = startIndex;
		int totalLength = string.length();
		int lineLen = 0;
		int charValue, charLen, i, lastBreak;
		boolean hadSpace = false;
		boolean inWord = false;
		boolean finished = false;
		
		// move us up to point at first non whitespace character
		while (finished == false)
		{
			charValue = this.getIdxForChar(string.charAt(index));
			if (this.isWhitespace(charValue) == false)
				break;
			
			index++;
			// A rest of only whitespace is taken as one line to the end of the string.
			if (index >= totalLength)
				return(totalLength - 1);
		}
		
		lastBreak = index;
		
		// loop through and return a character when our total length
		// exceeds the desired maximum
		for (i = index; i < totalLength; i++)
		{
			charValue = this.getIdxForChar(string.charAt(i));
			charLen = m_widthValues[charValue];
		
			// Letter spacing is counted in lineLen before each next character, so the width test
			// covers glyph plus preceding spacing.
			if (lineLen + charLen > width)
				return(lastBreak);
			
			// A newline ends the line and is included in it.
			if (charValue == '\n')
				return(i);
			
			if (this.isWhitespace(charValue) == true)
			{
				// we are in whitespace, a word that just ended is a break point
				hadSpace = true;
				
				if (inWord)
					lastBreak = i - 1;
				
				inWord = false;
			}
			else	// we are in text characters
			{
				// until the first whitespace the first word may be broken anywhere
				if (hadSpace == false)
					lastBreak = i;

				inWord = true;
			}
			
			lineLen += charLen + m_letterSpacing;
		}
		
		// we made it through the whole string without reaching the maximum
		// length so return the whole thing
		return(totalLength - 1);
	}

	// this method returns the length of the string given in the current font
	private int getDisplayLength(String string, int start, int end)
	{
		int length = 0;
		boolean hasChar = false;
		int i, idx;
		
		for (i = start; i <= end; i++)
		{
			idx = this.getIdxForChar(string.charAt(i));
			
			// exclude leading white space in computing length
			if (this.isWhitespace(idx) == true)
			{
				if (hasChar)
					length += m_widthValues[idx] + m_letterSpacing;
			}
			else	// we have hit text
			{
				length += m_widthValues[idx] + m_letterSpacing;
				
				hasChar = true;
			}
		}
		
		// remove last letter spacing
		if (length > 0)
			length -= m_letterSpacing;
		
		return(length);
	}

	private boolean isWhitespace(int index)
	{
		if (index == ' ' || index == '\t')
			return(true);
		else
			return(false);
	}

	/**
	 * Folds the char to a byte index; if that glyph has zero width, a letter falls back to its
	 * other case. Characters above 255 wrap onto byte indexes.
	 */
	private int getIdxForChar(char character)
	{		
		int idx = character;
		if (idx < 0)
			idx += 256;

		idx = idx & 0xFF;
		
		if (m_widthValues[idx] == 0)
		{
			if (character >= 'a' && character <= 'z')
			{
				// this is a lower case character
				idx = character - 'a' + 'A';
			}
			else if (character >= 'A' && character <= 'Z')
			{
				// this is an upper case character
				idx = character - 'A' + 'a';
			}
		}
		
		return(idx);
	}

	public int getLineSpacing()
	{
		return(m_lineSpacing);
	}
	
	public int getLetterSpacing()
	{
		return(m_letterSpacing);
	}
	
	public int getSpaceWidth()
	{
		return(m_spaceWidth);
	}
	
	public int getHeight()
	{
		return(m_lineHeight);
	}
}

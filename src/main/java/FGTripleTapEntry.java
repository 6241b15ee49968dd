/**
 * Multi-tap phone keypad text entry: repeated presses on one key cycle through its characters and
 * a pause or key change commits the current one.
 */
class FGTripleTapEntry
{
	//
	// STATICS
	//
	public static final int FLAG_NO_SYMBOLS = (1 << 0);
	public static final int FLAG_NO_NUMBERS = (1 << 1);
	public static final int FLAG_NO_LOWERCASE = (1 << 2);
	public static final int FLAG_NO_UPPERCASE = (1 << 3);
	public static final int FLAG_NO_SPACE = (1 << 4);
	/**
	 * Composite masks are unions of the single-bit flags, so they can be passed to setFlags
	 * directly.
	 */
	public static final int FLAG_NO_LETTERS = (FLAG_NO_LOWERCASE | FLAG_NO_UPPERCASE);
	public static final int FLAG_UPPERCASE_LETTERS_ONLY = (FLAG_NO_SYMBOLS | FLAG_NO_NUMBERS | FLAG_NO_LOWERCASE | FLAG_NO_SPACE);
	public static final int FLAG_NUMBERS_ONLY = (FLAG_NO_SYMBOLS | FLAG_NO_LETTERS | FLAG_NO_SPACE);
	public static final int LETTER_TIMEOUT = 1000;
	public static final int MAX_CHARS = 256;
	/**
	 * Row 10 would hold the star key, but no key code maps to it in keyPressed and it stays all
	 * unused slots.
	 */
	public static final int KEYCHAR_ID_STAR = 10; // the *
	public static final int KEYCHAR_ID_POUND = 11; // the #. these don't register as key chars, only as keys
	private static final String SYMBOLS = ".@?!-,&:'~/";
	private static final String LOWERCASE = "abcdefghijklmnopqrstuvwxyz";
	private static final String UPPERCASE = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";
	private static final String DIGITS = "1234567890";

	//
	// MEMBERS
	//
	char m_keyChars[][] = new char[NUM_KEY_CHARS][NUM_KEY_SUBCHARS];
	FGTimer m_timeSinceLastPress = new FGTimer();
	char[] m_chars = new char[MAX_CHARS];
	int m_pos; // index of character
	int m_flags;
	int m_maxLength;
	int m_backspace;
	int m_backspace2;

	//
	// METHODS
	//
	private static final int NUM_KEY_CHARS = 12;
	private static final int NUM_KEY_SUBCHARS = 12;
	private static final int KEY_ADVANCE = FGEngine.AVK_RIGHT;

	public FGTripleTapEntry()
	{
		//1
		//.@?!-,&:'~/
		//ABC
		//DEF
		//GHI
		//JKL
		//MNO
		//PQRS
		//TUV
		//WXYZ
		//0
		//space BS

		for (int a = 0; a < NUM_KEY_CHARS; a++)
		{
			for (int b = 0; b < NUM_KEY_SUBCHARS; b++)
			{
				// (char)(-1) marks an unused slot; isValidResult rejects it so cycling skips it.
				m_keyChars[a][b] = (char)(-1);
			}
		}
		m_keyChars[0][0] = '0';
		m_keyChars[0][1] = ' ';

		m_keyChars[1][0] = '.';
		m_keyChars[1][1] = '!';
		m_keyChars[1][2] = '?';
		m_keyChars[1][3] = '1';
		m_keyChars[1][4] = '@';
		m_keyChars[1][5] = '-';
		m_keyChars[1][6] = ',';
		m_keyChars[1][7] = '&';
		m_keyChars[1][8] = ':';
		// Given as a numeric code because a quote character literal would need escaping.
		m_keyChars[1][9] = 39; // apostrophe
		m_keyChars[1][10] = '/';
		m_keyChars[1][11] = '~';

		m_keyChars[2][0] = 'a';
		m_keyChars[2][1] = 'b';
		m_keyChars[2][2] = 'c';
		m_keyChars[2][3] = '2';
		m_keyChars[2][4] = 'A';
		m_keyChars[2][5] = 'B';
		m_keyChars[2][6] = 'C';

		m_keyChars[3][0] = 'd';
		m_keyChars[3][1] = 'e';
		m_keyChars[3][2] = 'f';
		m_keyChars[3][3] = '3';
		m_keyChars[3][4] = 'D';
		m_keyChars[3][5] = 'E';
		m_keyChars[3][6] = 'F';

		m_keyChars[4][0] = 'g';
		m_keyChars[4][1] = 'h';
		m_keyChars[4][2] = 'i';
		m_keyChars[4][3] = '4';
		m_keyChars[4][4] = 'G';
		m_keyChars[4][5] = 'H';
		m_keyChars[4][6] = 'I';

		m_keyChars[5][0] = 'j';
		m_keyChars[5][1] = 'k';
		m_keyChars[5][2] = 'l';
		m_keyChars[5][3] = '5';
		m_keyChars[5][4] = 'J';
		m_keyChars[5][5] = 'K';
		m_keyChars[5][6] = 'L';

		m_keyChars[6][0] = 'm';
		m_keyChars[6][1] = 'n';
		m_keyChars[6][2] = 'o';
		m_keyChars[6][3] = '6';
		m_keyChars[6][4] = 'M';
		m_keyChars[6][5] = 'N';
		m_keyChars[6][6] = 'O';

		m_keyChars[7][0] = 'p';
		m_keyChars[7][1] = 'q';
		m_keyChars[7][2] = 'r';
		m_keyChars[7][3] = 's';
		m_keyChars[7][4] = '7';
		m_keyChars[7][5] = 'P';
		m_keyChars[7][6] = 'Q';
		m_keyChars[7][7] = 'R';
		m_keyChars[7][8] = 'S';

		m_keyChars[8][0] = 't';
		m_keyChars[8][1] = 'u';
		m_keyChars[8][2] = 'v';
		m_keyChars[8][3] = '8';
		m_keyChars[8][4] = 'T';
		m_keyChars[8][5] = 'U';
		m_keyChars[8][6] = 'V';

		m_keyChars[9][0] = 'w';
		m_keyChars[9][1] = 'x';
		m_keyChars[9][2] = 'y';
		m_keyChars[9][3] = 'z';
		m_keyChars[9][4] = '9';
		m_keyChars[9][5] = 'W';
		m_keyChars[9][6] = 'X';
		m_keyChars[9][7] = 'Y';
		m_keyChars[9][8] = 'Z';

		m_flags = 0;
		m_maxLength = MAX_CHARS;
	}

	/**
	 * Stops at the first untyped slot; m_chars[m_pos] holds the pending character or 0, and
	 * includes it if set.
	 */
	public FGString getString()
	{
		FGString result = new FGString();
		// Inclusive bound so the undecided character being cycled is shown too.
		for (int a = 0; a <= m_pos; a++)
		{
			if (m_chars[a] != 0)
			{
				result.add(m_chars[a]);
			}
		}

		return result;
	}

	public void init(
		String initString)
	{
		// setup backspace keys
		setBackspaceKeys(FGEngine.getEngine().AVK_BACKSPACE, FGEngine.AVK_LEFT);

		if (initString == null)
		{
			m_pos = 0;
		}
		else
		{
			for (int a = 0; a < initString.length(); a++)
				m_chars[a] = initString.charAt(a);

			m_pos = initString.length();
		}

		// move 1 along and end with a 0
		m_chars[m_pos] = 0;

		// note: most of the time this should match up but if the init string does not
		// equal the constrains setup later on (like is greater than max length or otherwise
		// contains invalid characters) well, you'll get weird results then but nothing wrong
		if (m_pos >= m_maxLength)
			m_pos = m_maxLength - 1;
	}

	public void setFlags(
		int flags)
	{
		m_flags = flags;
	}

	public void setMaxLength(
		int maxLength)
	{
		m_maxLength = maxLength;
	}

	public void keyPressed(
		int key)
	{
		int keyCharIdx = -1;
		switch (key)
		{
			case '0': keyCharIdx = 0; break;
			case '1': keyCharIdx = 1; break;
			case '2': keyCharIdx = 2; break;
			case '3': keyCharIdx = 3; break;
			case '4': keyCharIdx = 4; break;
			case '5': keyCharIdx = 5; break;
			case '6': keyCharIdx = 6; break;
			case '7': keyCharIdx = 7; break;
			case '8': keyCharIdx = 8; break;
			case '9': keyCharIdx = 9; break;
		}

		// Special keys are checked before the digit lookup, so a backspace code that equals a
		// digit key code acts as backspace.
		if (key == m_backspace || key == KEY_ADVANCE || key == m_backspace2)
		{
			handleSpecialKey(key);
			m_timeSinceLastPress.start(LETTER_TIMEOUT);
			return;
		}

		// not the key we're looking for
		if (keyCharIdx == -1)
			return;

		int numValidSubchars = getNumValidSubchars(keyCharIdx);

		// return if no valid subchars for this key
		if (numValidSubchars == 0)
			return;

		// only valid case left now is numValidSubchars is >= 1

		// inform the timer that the user pressed a key
		m_timeSinceLastPress.start(LETTER_TIMEOUT);

		// update the character being stored (which is at index m_pos)
		// depending on if nothing is there or something is selected that the user does or does
		// not wish to advance or switch over to
		if (m_chars[m_pos] == 0)
		{
			// on a blank character currently. just update it
			int firstSubchar = getFirstValidSubchar(keyCharIdx);
			char newCharacter = m_keyChars[keyCharIdx][firstSubchar];
			m_chars[m_pos] = newCharacter;

			// optimization! if there is only 1 valid subchar, advance over immediately
			if (numValidSubchars == 1)
				confirmChar();
		}
		else
		{
			// on a non-blank character currently which usually means it is always the last
			// character up. update it accordingly
			int curKeyChar = getKeycharForChar(m_chars[m_pos]);
			int curKeyCharSubchar = getKeycharSubcharForChar(m_chars[m_pos]);

			// Pressing the same key again cycles the pending character; a different key commits it
			// first and starts a new one.
			if (curKeyChar == keyCharIdx)
			{
				// if there is but 1 valid key press option, do nothing at all
				if (numValidSubchars == 1)
					return;

				// advance the current subchar
				int nextSubchar = advanceSubchar(curKeyChar, curKeyCharSubchar);

				char newCharacter = m_keyChars[curKeyChar][nextSubchar];
				m_chars[m_pos] = newCharacter;
			}
			else
			{
				// When already at the last allowed slot, confirmChar does not advance, so the new
				// key overwrites the pending character.
				confirmChar();

				// change over. which key char to use if switching over?
				// doesn't matter... either 1st or 2nd or 3rd whatever, they all
				// produce a different character when tapping on different keys like
				// PQRS being 7 is different then 7 being byte 4 anyway

				int firstSubchar = getFirstValidSubchar(keyCharIdx);
				char newCharacter = m_keyChars[keyCharIdx][firstSubchar];
				m_chars[m_pos] = newCharacter;

				// optimization! if there is only 1 valid subchar, advance over immediately
				if (numValidSubchars == 1)
					confirmChar();
			}
		}
	}

	private int getFirstValidSubchar(
		int charID)
	{
		int result = 0;

		// Slot 0 may be filtered out by flags, so search forward to the first allowed one.
		if (!isValidResult(m_keyChars[charID][result]))
			result = advanceSubchar(charID, result);

		return result;
	}

	// see how many characters the key with the quoted ID will produce currently with restraints applied to them
	private int getNumValidSubchars(
		int charID)
	{
		int result = 0;

		for (int subchar = 0; subchar < NUM_KEY_SUBCHARS; subchar++)
		{
			if (isValidResult(m_keyChars[charID][subchar]))
				result++;
		}

		return result;
	}

	public void tick()
	{
		// see if a character is currently selected and if so, check if we should
		// advance over to the next character
		if (m_chars[m_pos] != 0)
		{
			// yes there's a character waiting to be committed
			if (m_timeSinceLastPress.isOver())
			{
				// user didn't press it in time, commit it and move over
				confirmChar();
			}
		}
	}

	public boolean isOnUndecidedChar()
	{
		if (m_chars[m_pos] == 0)
			return false;
		return true;
	}

	public void drawSelf(
		FGGraphics graphics,
		FGFont font,
		int x,
		int y,
		int color)
	{
		FGString text = getString();
		font.drawText(graphics, text.getNativeString(), x, y);

		if (!isOnUndecidedChar())
		{
			// Cursor line is drawn one pixel past the right edge of the text; justify 2 places it
			// at half the text width and justify 1 at the left edge.
			int xPos = x + font.getDisplayLength(text.getNativeString()) + 2 - 1;

			// place the cursor according to the font's justification mode
			if (font.getJustify() == FGFont.JUSTIFY_CENTER)
			{
				int halfWidth = font.getDisplayLength(text.getNativeString()) / 2;
				xPos = x + halfWidth + 2 - 1;
			}
			else if (font.getJustify() == FGFont.JUSTIFY_RIGHT)
				xPos = x + 2-1;

			int ybase2 = y + font.getHeight();

			graphics.setColor(color);
			graphics.drawLine(xPos, y, xPos, ybase2);
		}
	}

	private void handleSpecialKey(
		int key)
	{
		if (key == m_backspace || key == m_backspace2)
		{
			// do not set a "leftover" to 0
			if (m_chars[m_pos] != 0)
			{
				m_chars[m_pos] = 0;
				return;
			}

			// on first character, do not backspace
			if (m_pos <= 0)
				return;

			// erase the character back here
			m_pos--;
			m_chars[m_pos] = 0;
		}
		else if (key == KEY_ADVANCE)
		{
			// advance over one character
			if (m_chars[m_pos] == 0)
				return;
			confirmChar();
		}
		else
		{
			// not a special key.. toss it
		}
	}

	// see which keychar is responsible for creating the quoted character
	private int getKeycharForChar(
		char a)
	{
		for (int keyCharIdx = 0; keyCharIdx < NUM_KEY_CHARS; keyCharIdx++)
		{
			for (int subCharIdx = 0; subCharIdx < NUM_KEY_SUBCHARS; subCharIdx++)
			{
				if (m_keyChars[keyCharIdx][subCharIdx] == a)
					return keyCharIdx;
			}
		}

		FGEngine.fatal("Failed getKeycharForChar");

		return 0;
	}

	// the keychar is KEY_0 to KEY_9,STAR,POUND
	// the subchar is which letter on said key... which presses would it take to reach it
	// returns 0 to NUM_KEY_SUBCHARS-1
	private int getKeycharSubcharForChar(
		char a)
	{
		for (int keyCharIdx = 0; keyCharIdx < NUM_KEY_CHARS; keyCharIdx++)
		{
			for (int subCharIdx = 0; subCharIdx < NUM_KEY_SUBCHARS; subCharIdx++)
			{
				if (m_keyChars[keyCharIdx][subCharIdx] == a)
					return subCharIdx;
			}
		}

		FGEngine.fatal("Failed getKeycharSubcharForChar");

		return 0;
	}

	private void confirmChar()
	{
		// Advances only while room remains; at m_maxLength-1 the pending character stays pending
		// and will be replaced by the next key.
		if (m_pos < m_maxLength - 1)
		{
			m_pos++;
			m_chars[m_pos] = 0;
		}
	}

	private int advanceSubchar(
		int charID,
		int subchar)
	{
		int startSubchar = subchar;

		// wrap around to the first subchar
		subchar++;
		// Wraps past the last slot back to 0; for example subchar 11 becomes 0.
		subchar = subchar % NUM_KEY_SUBCHARS;

		boolean needLoop = true;
		while (needLoop)
		{
			needLoop = false;
			if (!isValidResult(m_keyChars[charID][subchar]))
			{
				subchar++;
				subchar = subchar % NUM_KEY_SUBCHARS;
				// Stops after a full circle with no other allowed slot, which keyPressed avoids by
				// not cycling when only one is valid.
				if (subchar == startSubchar)
				{
					FGEngine.fatal("infinite loop in advanceSubchar");
					return 0;
				}
				needLoop = true;
			}
		}

		return subchar;
	}

	private boolean isValidResult(
		char c)
	{
		if (c == (char)(-1))
			return false;
		if ((m_flags & FLAG_NO_NUMBERS) != 0 && isDigit(c))
			return false;
		if ((m_flags & FLAG_NO_LOWERCASE) != 0 && isLower(c))
			return false;
		if ((m_flags & FLAG_NO_UPPERCASE) != 0 && isUpper(c))
			return false;
		if ((m_flags & FLAG_NO_SYMBOLS) != 0 && isSymbol(c))
			return false;
		if ((m_flags & FLAG_NO_SPACE) != 0 && c == ' ')
			return false;
		return true;
	}
	private boolean isDigit(
		char c)
	{
		// note: apparently, this is even eng-specific
		if (DIGITS.indexOf(c) != -1)
			return true;
		return false;
	}
	private boolean isLower(
		char c)
	{
		// note: apparently, this is even eng-specific
		if (LOWERCASE.indexOf(c) != -1)
			return true;
		return false;
	}
	private boolean isUpper(
		char c)
	{
		// note: apparently, this is even eng-specific
		if (UPPERCASE.indexOf(c) != -1)
			return true;
		return false;
	}
	private boolean isSymbol(
		char c)
	{
		// note: apparently, this is even eng-specific
		if (SYMBOLS.indexOf(c) != -1)
			return true;
		return false;
	}

	private void setBackspaceKeys(int backspace_a , int backspace_b)
	{
		m_backspace = backspace_a;
		m_backspace2 = backspace_b;
	}
}

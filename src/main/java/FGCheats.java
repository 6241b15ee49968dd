/*
 * Detects cheat codes typed on the keypad. Each registered code is a string of direction letters,
 * digits, '*' and '#' turned into key values. keyPressed shifts each key into an eight-entry
 * history and returns the ID of the first code whose keys end that history, or -1.
 * onTrackSinceReset tells whether the keys pressed since reset still form the start of some code.
 */
import javax.microedition.lcdui.Canvas;

class FGCheats
{
	public static final int MAX_CHEATS = 20;
	public static final int MAX_CODE_LENGTH = 8;

	class Code
	{
		public int[]	m_code		= new int[MAX_CODE_LENGTH];
		public int		m_codeLength = 0;
		public int		m_ID;

		public Code()
		{
		}

		public void setSequence(String code)
		{

			// Characters other than the listed letters, digits, '*' and '#' are skipped without
			// taking a slot.
			for (int i = 0; i < code.length(); ++i)
			{
				char charValue = code.charAt(i);
				switch (charValue)
				{
				case 'u': case 'U':
					m_code[m_codeLength] = Canvas.UP;
					++m_codeLength;
					break;

				case 'd': case 'D':
					m_code[m_codeLength] = Canvas.DOWN;
					++m_codeLength;
					break;

				case 'l': case 'L':
					m_code[m_codeLength] = Canvas.LEFT;
					++m_codeLength;
					break;

				case 'r': case 'R':
					m_code[m_codeLength] = Canvas.RIGHT;
					++m_codeLength;
					break;

				case '*':
					m_code[m_codeLength] = Canvas.KEY_STAR;
					++m_codeLength;
					break;

				case '#':
					m_code[m_codeLength] = Canvas.KEY_POUND;
					++m_codeLength;
					break;

				case '0': case '1':	case '2': case '3':
				case '4': case '5':	case '6': case '7':
				case '8': case '9':
					m_code[m_codeLength] = Canvas.KEY_NUM0 + (charValue - '0');
					++m_codeLength;
					break;
				}
			}
		}

		public boolean compareTo(int[] last8keyPresses)
		{
			// The code is matched against the newest keys: a 3-key code compares with history
			// slots 5, 6 and 7.
			int lookOffset = MAX_CODE_LENGTH - m_codeLength;
			for (int i = 0; i < m_codeLength; ++i)
			{
				if (m_code[i] != last8keyPresses[lookOffset])
				{
					return false;
				}

				++lookOffset;
			}

			return true;
		}

		public boolean comparePartiallyTo(int[] last8keyPresses, int numKeys)
		{
			// Compares the first numKeys entries of the code with the last numKeys keys, e.g.
			// after 2 presses since reset, code entries 0 and 1 against slots 6 and 7.
			int lookOffset = MAX_CODE_LENGTH - numKeys;
			for (int i = 0; i < numKeys; ++i)
			{
				if (m_code[i] != last8keyPresses[lookOffset])
				{
					return false;
				}

				++lookOffset;
			}

			return true;
		}
	}
	Code[] m_codes = new Code[MAX_CHEATS];
	public int[] m_lastKeystrokes = new int[MAX_CODE_LENGTH];
	int			 m_numCodes;
	int			 m_keysSinceReset;

	public FGCheats()
	{
		for (int i = 0; i < MAX_CHEATS; ++i)
		{
			m_codes[i] = new Code();
		}

		reset();
	}

	public void reset()
	{
		for (int i = 0; i < MAX_CODE_LENGTH; ++i)
		{
			// -1 marks an empty slot; every value setSequence stores is positive, so an empty slot
			// never matches a code entry.
			m_lastKeystrokes[i] = -1;
		}

		m_keysSinceReset = 0;
	}

	public void registerCheat(String code, int ID)
	{
		m_codes[m_numCodes].setSequence(code);
		m_codes[m_numCodes].m_ID = ID;
		++m_numCodes;
	}

	public int keyPressed(int key)
	{
		// Record key
		++m_keysSinceReset;
		// Shifts left so the oldest key drops out of slot 0 and the new one lands in slot 7.
		for (int i = 0; i < MAX_CODE_LENGTH - 1; ++i)
		{
			m_lastKeystrokes[i] = m_lastKeystrokes[i + 1];
		}
		m_lastKeystrokes[MAX_CODE_LENGTH - 1] = key;

		// Compare recent keys to registered codes
		for (int i = 0; i < m_numCodes; ++i)
		{
			if (m_codes[i].compareTo(m_lastKeystrokes))
			{
				return m_codes[i].m_ID;
			}
		}

		return -1; // no cheat found
	}

	public boolean onTrackSinceReset()
	{
		for (int i = 0; i < m_numCodes; ++i)
		{
			if (m_codes[i].comparePartiallyTo(m_lastKeystrokes, m_keysSinceReset))
			{
				return true;
			}
		}

		return false;
	}
}

/**
 * Holds key=value pairs parsed from a text file, with IDs and values kept in parallel arrays at
 * matching indexes.
 */
class FGStringManager
{
	public int m_numStrings;
	public FGString[] m_strIDs;
	public FGString[] m_strings;

	public FGStringManager()
	{
	}

	public boolean init(
		String filename)
	{
		m_numStrings = 0;
		m_strIDs = null;
		m_strings = null;

		FGEngine engine = FGEngine.getEngine();
		FGFileSystem fileSystem = engine.getFileSystem();
		FGData file = fileSystem.getFile(filename);
		if (file == null)
			return false;

		// first pass: count strings
		m_numStrings = 0;
		// Counting every '=' byte gives an upper bound, because comment lines and lines with
		// several '=' are also counted; m_numStrings is lowered to the real count at the end.
		for (int a = 0; a < file.m_dataLength; a++)
		{
			if (file.m_data[a] == '=')
				m_numStrings++;
		}

		// make enough room
		m_strIDs = new FGString[m_numStrings];
		m_strings = new FGString[m_numStrings];
		for (int a = 0; a < m_numStrings; a++)
		{
			m_strIDs[a] = null;
			m_strings[a] = null;
		}

		// second pass: add strings
		int pos = 0;
		int stringIdx = 0;
		do
		{
			// break file into lines
			FGString line = getLine(file, pos);

			// ignore any line starting with //
			if (line.startsWith("//"))
			{
				// move onto next line
				pos += line.length();

				// skip the line feeds too
				pos++;

				continue;
			}

			// ensure this line has an = inside
			int equalIdx = line.indexOf('=');
			if (equalIdx == -1)
			{
				// move onto next line
				pos += line.length();

				// skip the line feeds too
				pos++;

				continue;
			}

			// extract the strID
			FGString strID = line.substring(0, equalIdx).trim();

			// extract the actual string
			FGString theString = line.substring(equalIdx + 1).trim();

			// save it and update counters
			if (stringIdx >= m_numStrings)
			{
				FGEngine.fatal("more tweaks in tweaks file than was allocated for. This is an internal error in FGTweaks that must be due to a bug.");
				return false;
			}
			m_strIDs[stringIdx] = strID;
			m_strings[stringIdx] = theString;

			stringIdx++;

			// move onto next line
			pos += line.length();

			// skip the line feeds too
			pos++;
		}
		while (pos < file.m_dataLength);

		// reset number of strings to how much we actualy found.
		m_numStrings = stringIdx;

		return true;
	}

	boolean stringExists(
		String tweakID)
	{
		if (getStrIdx(tweakID) == -1)
			return false;
		return true;
	}

	// this function returns "UNDEF" if the tweak does not exist. make sure to
	// call stringExists ahead to see if it's there or else you'll never know
	String getString(
		String tweakID)
	{
		return getFGString(tweakID).getNativeString();
	}

	// this function returns "UNDEF" if the tweak does not exist. make sure to
	// call stringExists ahead to see if it's there or else you'll never know
	FGString getFGString(
		String tweakID)
	{
		int idx = getStrIdx(tweakID);
		if (idx == -1)
			return new FGString("UNDEF");
		return m_strings[idx];
	}

	private int getStrIdx(
		String tweakID)
	{
		// Linear scan returning the first match, so with duplicate IDs the earliest line in the
		// file wins.
		for (int s = 0; s < m_numStrings; s++)
		{
			if (m_strIDs[s].equals(tweakID))
				return s;
		}

		return -1;
	}

	public static FGString getLine(
		FGData file,
		int posToStartAt)
	{
		FGString line = new FGString();

		// Returns an empty line once past the end of the data.
		if (file.m_dataLength <= posToStartAt)
			return line;

		int a = posToStartAt;
		do
		{
			// Each byte is widened to a char the same way as ISO-8859-1 decoding in FGString.
			char charAtA = (char)(file.m_data[a] & 0xFF);

			if (charAtA == '\n' || charAtA == '\r')
				break;

			line.add(charAtA);

			a++;
		}
		while (a < file.m_dataLength);

		return line;
	}
}

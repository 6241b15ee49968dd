/**
 * Tuning values read as key=value strings, plus an optional integer grid loaded from a
 * tab-separated file.
 */
class FGTweaks
{
	FGStringManager m_strings = null;

	// for table support
	int[] m_tableValues = null;
	int m_tableWidth;
	int m_tableHeight;
	int m_pos;

	public FGTweaks()
	{
	}

	public boolean tweakExists(
		String tweakID)
	{
		return m_strings.stringExists(tweakID);
	}

	// this function returns "UNDEF" if the tweak does not exist. make sure to
	// call tweakExists ahead to see if it's there or else you'll never know
	public FGString getStrTweak(
		String tweakID)
	{
		return (m_strings.getFGString(tweakID));
	}

	// reports a fatal error and returns 0 if the tweak does not exist
	public int getIntTweak(
		String tweakID)
	{
		if (!tweakExists(tweakID))
		{
			FGString str = new FGString();
			str.add("unfound tweak: ");
			str.add(tweakID);
			FGEngine.fatal(str.getNativeString());
			return 0;
		}

		// Text that is not a valid integer still returns 0 here, with no fatal report.
		return (m_strings.getFGString(tweakID)).toInt();
	}

	public boolean init(
		String filename)
	{
		m_strings = new FGStringManager();
		return m_strings.init(filename);
	}

	// loads a table of tab-separated integers, one row per non-empty line
	public boolean initTable(
		String filename)
	{
		FGEngine engine = FGEngine.getEngine();
		FGFileSystem fileSystem = engine.getFileSystem();
		FGData file = fileSystem.getFile(filename);
		if (file == null)
			return false;

		// initialize our position
		m_pos = 0;

		// count tabs on first line (how wide the table is)
		FGString line = getContentLine(file);
		int numTabs = 0;
		for (int a = 0; a < line.length(); a++)
		{
			if (line.charAt(a) == '\t')
				numTabs++;
		}
		if (numTabs == 0)
		{
			return false;
		}

		// convert it to a width
		m_tableWidth = numTabs + 1;

		// now count how many more lines there are
		int numLines = 1;
		do
		{
			// get a line, end when we run out
			line = getContentLine(file);
			if (line.length() == 0)
				break; // from while

			numLines++;
		}
		while (true);
		m_tableHeight = numLines;

		// now we know the size of the data, store it
		m_tableValues = new int[m_tableWidth * m_tableHeight];

		// zero it out now
		int maxSet = m_tableWidth * m_tableHeight;
		for (int a = 0; a < maxSet; a++)
			m_tableValues[a] = 0;

		// reset position so we can read in values now
		m_pos = 0;
		int yPos = 0;
		do
		{
			line = getContentLine(file);
			if (line.length() == 0)
				break;

			int xPos = 0;
			int beginning = 0;
			int ending = 0;
			boolean bTakeToEnd = false;
			do
			{
				// ending should be a tab character
				ending = line.indexOf('\t', beginning);
				if (ending == -1)
				{
					ending = line.length();
					bTakeToEnd = true;
				}

				// get the number in this section
				FGString cell = line.substring(beginning, ending);
				cell = cell.trim();
				// Non-numeric or empty cells become 0.
				int result = cell.toInt();

				// set it into the table
				setTableValue(xPos, yPos, result);

				// update us for the next round
				xPos++;
				beginning = ending + 1;
			}
			// cells past the first line's width, such as after a trailing tab, are not read
			while (!bTakeToEnd && xPos < m_tableWidth);

			// onto the next line
			yPos++;
		}
		while (true);

		return true;
	}

	private void setTableValue(
		int xPos,
		int yPos,
		int value)
	{
		// Row-major layout: cell (x, y) lives at x + width * y; for example in a width-3 table,
		// (1, 2) is index 7.
		m_tableValues[xPos + (m_tableWidth * yPos)] = value;
	}

	public int getTableValue(
		int xPos,
		int yPos)
	{
		return m_tableValues[xPos + (m_tableWidth * yPos)];
	}

	public int getTableWidth()
	{
		return m_tableWidth;
	}

	public int getTableHeight()
	{
		return m_tableHeight;
	}

	public FGString getContentLine(
		FGData file)
	{
		do
		{
			FGString line = FGStringManager.getLine(file, m_pos);

			int lineLength = line.length();
			m_pos += lineLength;
			m_pos++; // line feeds

			// The last line is returned even when empty, which is how callers see end of file.
			if (m_pos >= file.m_dataLength)
				return line;

			// skip empty lines
			if (lineLength == 0)
				continue;

			return line;
		}
		while (true);
	}

}

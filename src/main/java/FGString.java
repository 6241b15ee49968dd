/**
 * Wraps a mutable Java String behind an engine-facing API: text comes from native strings, other
 * wrappers or raw file bytes decoded as ISO-8859-1, is appended to in place, and is searched,
 * sliced or parsed into ints. Slicing, trimming and case changes return new wrappers and leave
 * this one unchanged, while set and add replace or extend the held text. The int parsers never
 * throw; they fall back to 0 or false.
 */
class FGString
{
	//
	// Statics
	//
	public static boolean nativeEquals(
		String a,
		String b)
	{
		// A null on either side gives false, so two nulls do not count as equal.
		if (a == null)
			return false;
		if (b == null)
			return false;
		return a.equals(b);
	}
	public static int nativeLength(
		String a)
	{
		return a.length();
	}

	//
	// Members
	//
	private String m_string;

	//
	// Methods
	//
	public FGString()
	{
		m_string = "";
	}
	public FGString(
		String str)
	{
		set(str);
	}
	public FGString(
		FGString str)
	{
		set(str);
	}
	public FGString(
		FGData data)
	{
		set(data);
	}
	public FGString(
		FGData data,
		int dataWriteLength)
	{
		set(data, dataWriteLength);
	}

	public void set(
		String str)
	{
		m_string = str;
	}
	public void set(
		FGString str)
	{
		// Shares the other wrapper's String; Java strings are immutable, so a later add on either
		// wrapper replaces only that wrapper's reference.
		m_string = str.m_string;
	}
	public void set(
		FGData data)
	{
		set(data, 0, data.m_dataLength);
	}
	public void set(
		FGData data,
		int dataWriteLength)
	{
		set(data, 0, dataWriteLength);
	}
	public void set(
		FGData data,
		int dataWriteOffset,
		int dataWriteLength)
	{
		try
		{
			// ISO-8859-1 maps each byte to the char of the same value 0–255, so the bytes 0x48
			// 0xE9 become "Hé" and the string length equals dataWriteLength.
			m_string = new String(data.m_data, dataWriteOffset, dataWriteLength, "ISO-8859-1");
		}
		catch (Exception e)
		{
			// The held text is not replaced when decoding fails.
			FGEngine.fatal("could not encode string with ISO-8859-1");
		}
	}

	public boolean equals(
		FGString str)
	{
		return m_string.equals(str.getNativeString());
	}
	public boolean equals(
		String str)
	{
		return getNativeString().equals(str);
	}
	boolean startsWith(
		String otherString)
	{
		return getNativeString().startsWith(otherString);
	}
	public int toInt()
	{
		try
		{
			return Integer.parseInt(m_string);
		}
		catch (Exception e)
		{
			// Non-numeric, empty or out-of-range text yields 0, which looks the same as a real
			// "0"; call canParseToInt first when that difference matters.
			return 0;
		}
	}
	public boolean canParseToInt()
	{
		try
		{
			Integer.parseInt(m_string);
			return true;
		}
		catch (Exception e)
		{
		}
		return false;
	}
	public int toIntFromHex()
	{
		try
		{
			// Radix 16 takes no prefix: "ff" gives 255, while "0xff" fails and returns 0.
			return Integer.parseInt(m_string, 16);
		}
		catch (Exception e)
		{
		}
		return 0;
	}
	public void add(
		FGString str)
	{
		m_string += str.getNativeString();
	}
	public void add(
		byte a)
	{
		// Appends the numeric value in decimal, not a character: byte 65 adds "65".
		m_string += a;
	}
	public void add(
		char a)
	{
		// Appends the character itself: 'A' adds "A".
		m_string += a;
	}
	public void add(
		short a)
	{
		m_string += a;
	}
	public void add(
		int a)
	{
		m_string += a;
	}
	public void add(
		long a)
	{
		m_string += a;
	}
	public void add(
		String a)
	{
		m_string += a;
	}
	public int length()
	{
		return m_string.length();
	}
	public void outputToConsole()
	{
	}
	public char charAt(
		int index)
	{
		return m_string.charAt(index);
	}
	public int indexOf(
		char a)
	{
		return indexOf(a, 0);
	}
	public int indexOf(
		char a,
		int fromIndex)
	{
		return m_string.indexOf(a, fromIndex);
	}
	public int indexOf(
		FGString str)
	{
		return indexOf(str, 0);
	}
	public int indexOf(
		FGString str,
		int fromIndex)
	{
		return m_string.indexOf(str.getNativeString(), fromIndex);
	}
	public int indexOf(
		String a /* native */)
	{
		return indexOf(a, 0);
	}
	public int indexOf(
		String a /* native */,
		int fromIndex)
	{
		return m_string.indexOf(a, fromIndex);
	}
	public FGString substring(
		int start)
	{
		return substring(start, length());
	}
	public FGString substring(
		int start,
		int end)
	{
		String substr = m_string.substring(start, end);
		return new FGString(substr);
	}
	public FGString trim()
	{
		return new FGString(m_string.trim());
	}
	public FGString toLowerCase()
	{
		return new FGString(m_string.toLowerCase());
	}
	public FGString toUpperCase()
	{
		return new FGString(m_string.toUpperCase());
	}
	public static boolean isWhitespace(
		char c)
	{
		if (c == ' ')
			return true;
		if (c == '\t')
			return true;
		// note that CR doesn't really exist, but it will be
		// nice if we *do* encounter it in a text file, we
		// won't show it
		if (c == '\r')
			return true;
		if (c == '\n')
			return true;
		return false;
	}
	public String getNativeString()
	{
		return m_string;
	}
}

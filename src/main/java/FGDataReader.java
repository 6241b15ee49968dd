/**
 * Reads big-endian values in sequence from an FGData, moving a position through its used length. A
 * read that would pass that length sets a sticky error flag. After that, readBoolean, readByte,
 * readShort, readInt and readLong return zero or false until init or releaseData clears the flag.
 */
class FGDataReader
{
	private FGData m_data;
	private int m_dataPos;
	private boolean m_bError;
	private byte[] m_buffer = new byte[8];

	public FGDataReader()
	{
		releaseData();
	}

	public void init(FGData data)
	{
		releaseData();
		if (data == null)
		{
			return;
		}
		m_data = data;
	}

	public int getDataPos()
	{
		return m_dataPos;
	}

	public void setDataPos(int val)
	{
		m_dataPos = val;
	}

	public void releaseData()
	{
		m_data = null;
		m_bError = false;
		m_dataPos = 0;
	}

	public boolean getError()
	{
		return m_bError;
	}

	public boolean readBoolean()
	{
		if (getError())
		{
			return false;
		}

		byte value = readByte();

		if (value == 0)
		{
			return false;
		}

		return true;
	}
	public byte readByte()
	{
		if (getError())
		{
			return 0;
		}

		readFromData(m_buffer, 1);
		return m_buffer[0];
	}
	public short readShort()
	{
		if (getError())
		{
			return 0;
		}

		readFromData(m_buffer, 2);
		// Bytes 0x01 and 0xFF give 0x01FF = 511; without unsigned, 0xFF would count as -1 and the
		// sum would be 255.
		return (short)((unsigned(m_buffer[0]) << 8) +
					    unsigned(m_buffer[1]));
	}
	public int readInt()
	{
		if (getError())
		{
			return 0;
		}

		readFromData(m_buffer, 4);
		return (unsigned(m_buffer[0]) << 24) +
		   	   (unsigned(m_buffer[1]) << 16) +
		   	   (unsigned(m_buffer[2]) << 8) +
		   	    unsigned(m_buffer[3]);
	}
	public long readLong()
	{
		// Only four bytes are read and the int is sign-extended, matching writeLong, which stores
		// just the low 32 bits.
		return readInt();
	}
	public FGString readUTF()
	{
		// Strings are a four-byte length followed by that many bytes.
		int stringLength = readInt();
		FGData stringData = new FGData();
		stringData.init(stringLength + 1); // include room for null terminator
		readFromData(stringData.m_data, stringLength);
		stringData.m_dataLength = stringLength; // null terminator excluded from string length
		FGString string = new FGString();
		string.set(stringData);
		return string;
	}
	public void readRaw(FGData data, int length)
	{
		// The check is against capacity, so a larger reused buffer works; its used length becomes
		// length.
		if (length > data.m_allocated)
		{
			FGEngine.fatal("Reading past end of buffer in ReadRaw");
			return;
		}
		readFromData(data.m_data, length);
		data.m_dataLength = length;
	}

	public void readFromData(byte[] buffer, int length)
	{
		// Bounds are checked against the used length, not the allocated capacity.
		if (m_dataPos + length > m_data.m_dataLength)
		{
			m_bError = true;
			// nothing is read: the bytes are zeroed, not left from an earlier read
			for (int i = 0; i < length; i++)
				buffer[i] = 0;
			return;
		}
		
		System.arraycopy(m_data.m_data, m_dataPos, buffer, 0, length);
		
		m_dataPos += length;
	}

	public static short endianSwap(short value)
	{
		return (short)(((value >> 8) & 0x00FF) | (value << 8));
	}
	public static int endianSwap(int value)
	{
		// Reverses byte order, e.g. 0x11223344 becomes 0x44332211; the unsigned shift keeps sign
		// bits out of the low byte.
		return ((value >>> 24)  ) |
			   ((value << 8 ) & 0x00FF0000) |
			   ((value >> 8 ) & 0x0000FF00) |
			   ((value << 24)   );
	}

	public int unsigned(byte value)
	{
		if (value < 0)
		{
			return value + 256;
		}
		else
		{
			return value;
		}
	}
}

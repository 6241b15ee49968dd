/**
 * Writes big-endian values into either a caller-supplied FGData of fixed capacity or an internal
 * array that grows in 1024-byte chunks. Each typed write packs its bytes into a small scratch
 * buffer and goes through writeToData, which advances the position. getData returns the bytes
 * written: it hands over the internal array and resets the writer, or it sets the used length of
 * the supplied buffer.
 */
class FGDataWriter
{
	private static final int CHUNK_SIZE = 1024;
	private byte[] m_data;
	private int m_dataAlloc;
	private int m_dataPos;
	private boolean m_bError;
	private FGData m_sentInBuffer;
	private boolean m_bUseSentInBuffer;
	private byte[] m_buffer = new byte[8];

	public FGDataWriter()
	{
		m_data = null;
		m_dataAlloc = 0;
		m_dataPos = 0;
		m_bError = false;
		m_sentInBuffer = null;
		m_bUseSentInBuffer = false;
	}

	void init()
	{
		releaseData();
	}
	
	void init(FGData buffer)
	{
		releaseData();
		// Until releaseData, writes go into this buffer, and running past its capacity is reported
		// through FGEngine.fatal instead of growing it.
		m_sentInBuffer = buffer;
		m_bUseSentInBuffer = true;
	}

	public int getDataPos()
	{
		return m_dataPos;
	}
	public void setDataPos(int pos)
	{
		m_dataPos = pos;
	}
	
	boolean getError()
	{
		return m_bError;
	}
	
	void releaseData()
	{
		m_data = null;
		m_dataAlloc = 0;
		m_dataPos = 0;
		m_bError = false;
		m_sentInBuffer = null;
		m_bUseSentInBuffer = false;
	}
	
	void writeBoolean(boolean value)
	{
		if (getError())
		{
			return;
		}

		if (value)
		{
			writeByte((byte)1);
		}
		else
		{
			writeByte((byte)0);
		}
	}
	void writeByte(byte value)
	{
		if (getError())
		{
			return;
		}

		m_buffer[0] = value;
		writeToData(m_buffer, 1);
	}
	void writeInt(int value)
	{
		if (getError())
		{
			return;
		}

		// Most significant byte first, e.g. 0x01020304 writes 01, 02, 03, 04; the cast keeps only
		// the low eight bits, so sign extension from >> does no harm.
		m_buffer [0] = (byte)((value & 0xFF000000) >> 24);
		m_buffer [1] = (byte)((value & 0x00FF0000) >> 16);
		m_buffer [2] = (byte)((value & 0x0000FF00) >> 8);
		m_buffer [3] = (byte)(value & 0x000000FF);
		writeToData(m_buffer, 4);
	}
	void writeShort(short value)
	{
		if (getError())
		{
			return;
		}

		m_buffer[0] = (byte)((value & 0xFF00) >> 8);
		m_buffer[1] = (byte)(value & 0x00FF);
		writeToData(m_buffer, 2);
	}
	void writeLong(long value)
	{
		// Only the low 32 bits are stored.
		writeInt((int)value);
	}
	void writeUTF(FGString value)
	{
		if (getError())
		{
			return;
		}

		int dataLength = value.length();
		writeInt(dataLength);
		writeToData(value.getNativeString().getBytes(), dataLength);
	}
	void writeRaw(FGData data, int length)
	{
		if (length > data.m_dataLength)
		{
			FGEngine.fatal("attempt to write more data than we have to read from in writeRaw");
			return;
		}
		writeToData(data.m_data, length);
	}
	
	// note, once internally allocated data is taken the writer is returned to default state
	// can't call this more than once unless you do more writing
	public FGData getData()
	{
		if (m_bUseSentInBuffer)
		{
			// The supplied buffer is not reset, so later calls return it again with the current
			// length.
			m_sentInBuffer.m_dataLength = m_dataPos;
			return m_sentInBuffer;
		}
		else
		{
			if (m_data == null)
			{
				return new FGData();
			}
	
			FGData buffer = new FGData();
			buffer.adopt(m_data, m_dataPos, m_dataAlloc);
			releaseData();
			return buffer;
		}
	}
	
	void writeToData(byte[] data, int length)
	{
		int newDataPos = m_dataPos + length;
		if (m_bUseSentInBuffer)
		{
			// On overrun nothing is copied and the position stays where it was.
			if (m_sentInBuffer.m_allocated < newDataPos)
			{
				FGEngine.fatal("buffer overrun in FGDataWriter");
				return;
			}
			System.arraycopy(data, 0, m_sentInBuffer.m_data, m_dataPos, length);
		}
		else
		{
			ensureSpace(newDataPos);
			System.arraycopy(data, 0, m_data, m_dataPos, length);
		}
		
		if (getError())
		{
			return;
		}
		
		m_dataPos += length;
	}

	void ensureSpace(int dataSize)
	{
	    if (dataSize <= m_dataAlloc)
	    {
	    	// already have enough room
	        return;
	    }

	    // add a chunk of space to over-allocate and reduce reallocations
	    int newAllocSize = dataSize + CHUNK_SIZE;
	    // Rounds down to a multiple of 1024 after adding a chunk, so the result always exceeds
	    // dataSize: 1500 becomes 2048, and 2048 becomes 3072.
	    newAllocSize = ((newAllocSize / CHUNK_SIZE) * CHUNK_SIZE);

	    // allocate new space
	    byte[] newArray = new byte[newAllocSize];

	    // copy old
    	if (m_data != null)
    	{
    		// Only the bytes already written, up to m_dataPos, are carried over.
    		System.arraycopy(m_data, 0, newArray, 0, m_dataPos);
    	}

	    m_data = newArray;
	    m_dataAlloc = newAllocSize;
	}
}

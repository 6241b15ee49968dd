/**
 * Holds a byte array plus its used length and capacity; init allocates a new array of the given
 * capacity, while adopt and contain store the caller's array itself without copying.
 */
class FGData
{
	public byte[] m_data;
	public int m_dataLength;
	public int m_allocated;

	public FGData()
	{
		
	}

	public void init(int size)
	{
		m_data = new byte[size];
		m_allocated = size;
	}

	void clear()
	{
		m_data = null;
		m_dataLength = 0;
		m_allocated = 0;
	}

	void adopt(byte[] data, int len)
	{
		adopt(data, len, len);
	}

	void adopt(byte[] data, int len, int allocated)
	{
		m_data = data;
		m_dataLength = len;
		m_allocated = allocated;
	}

	void contain(byte[] data, int len)
	{
		adopt(data, len, len);
	}

	void contain(byte[] data, int len, int allocated)
	{
		adopt(data, len, allocated);
	}
}

import java.util.Vector;

/**
 * Each instance is one element holding offsets into the shared FGData. The root instance has
 * nameTagStart -1 and no closing tag, so it spans to the end of the data.
 */
class FGXMLReader
{
	// byte values of the tag delimiters
	public static final byte LESS_THAN_BYTE = (byte)'<';
	public static final byte GREATER_THAN_BYTE = (byte)'>';
	public static final byte FORWARD_SLASH_BYTE = (byte)'/';

	// file member
	FGData m_data;

 	// The tag name
	FGString m_tag;

	// tag properties
	int m_nameTagStart;
	int m_nameTagEnd;
	int m_startPos;
	int m_endPos;
	FGXMLReader[] m_subTags;
	int m_numSubTags;
	

	// Working memory so we're not constantly allocating and deallocating memory
						// (inefficient for memory-constrained devices)
	int w_nextTagStart; 
	int w_nextTagEnd;
	int w_contentStart;
	int w_contentEnd;


	public FGXMLReader()
	{
		m_tag = new FGString();
	}


	public void test()
	{
	}

	// This is our public initializer - the first call in the data
	public boolean init(FGData data)
	{
		if (init(data,0,-1,-1) == -1)
		{
			return false;
		}
		return true;
	}

	// You can pass in a filename instead of any data
	public boolean init(String filename)
	{
		FGData data = FGEngine.getEngine().getFileSystem().getFile(filename);
		if (data==null)
		{
			System.out.println("FGXMLReader>>> could not find file:" + filename);
			return false;
		}
		else
		{
			return init(data);
		}
	}

	// Recursive initializer used for each tag and its sub-tags.
	// Returns the position after the closing tag, or -1 on error.
	public int init(FGData data, int startPos, int nameTagStart, int nameTagEnd)
	{
		m_data = data;
		m_startPos = startPos;
		// m_endPos starts at the data length and narrows to the '<' of the closing tag once that
		// tag is found. Tag searches are bounded by the current m_endPos.
		m_endPos = m_data.m_dataLength;

		m_nameTagStart = nameTagStart;
		m_nameTagEnd = nameTagEnd;

		Vector subTags = new Vector(); // temporary sub tag storage

		int prevTagEnd;
		int nextTagStart;
		int nextTagEnd;
		int contentStart;
		int contentEnd;

		prevTagEnd = m_startPos;

		// get all next tags in a loop
		while (true)
		{
			// get the next tag
			getNextTag(prevTagEnd); // - find the next tag

			nextTagStart = w_nextTagStart;
			nextTagEnd = w_nextTagEnd;

			if (w_nextTagStart!=-1)
			{
				getContentBetween(nextTagStart+1,nextTagEnd-1);
				contentStart = w_contentStart;
				contentEnd = w_contentEnd;
				if (contentStart > contentEnd)
				{
					System.out.println("invalid tag in xml file");
					return -1;
				}


				// A leading '/' marks a closing tag, and it must match this element's own name. At
				// the root nothing can match, because compare rejects the -1 start.
				if (m_data.m_data[contentStart] == FORWARD_SLASH_BYTE)
				{
					if (compare(m_nameTagStart, m_nameTagEnd, contentStart+1, contentEnd))
					{
						// end tag, return end position and the sub-tags we created
						m_endPos = nextTagStart;
						// The caller resumes scanning just past this closing '>'.
						prevTagEnd = nextTagEnd+1;
						break;
					}
					else
					{
						// mis-matched open and close tags
						FGString closetag = getStringBetween(contentStart+1,contentEnd);
						FGString opentag = getStringBetween(m_nameTagStart, m_nameTagEnd);
						System.out.println("Wrong close tag:" + closetag.getNativeString()  + ", wanted:" + opentag.getNativeString() );				
						return -1;
					}
				}

				FGXMLReader subTag = new FGXMLReader();
				// The child returns the position after its own closing tag, so the sibling scan
				// continues from there.
				prevTagEnd = subTag.init(m_data, nextTagEnd+1, contentStart, contentEnd);

				subTags.addElement(subTag);

				if (prevTagEnd==-1)
				{
					return -1;
				}

			}
			else
			{
				// no more tags
				break;
			}
		}

		// store our sub-tags
		m_numSubTags = subTags.size();
		
		m_subTags = new FGXMLReader[ m_numSubTags ];
		for (int i=0;i<m_numSubTags;i++)
		{
			m_subTags[i] =  (FGXMLReader)subTags.elementAt(i);
		}

		// For the root, the -1 start yields the name ".".
		m_tag = getStringBetween(m_nameTagStart, m_nameTagEnd);


		// return next position
		return prevTagEnd;

	}



	public FGXMLReader getTag(String tagName, int subTag)
	{
		for (int i=0; i < m_numSubTags; i++)
		{
			if (FGString.nativeEquals(m_subTags[i].m_tag.getNativeString(),  tagName)     )
			{
				if (subTag==0)
				{
					return m_subTags[i];
				}
				subTag--;
			}
		}
		return null;
	}

	public FGString getTagContents(String tagName, int subTag)
	{
		int i=0;
		int j=0;

		// j counts matching tags seen so far. The loop stops once the wanted occurrence has
		// passed.
		while ((i < m_numSubTags) && (j<=subTag))
		{

			if (FGString.nativeEquals(m_subTags[i].m_tag.getNativeString(),  tagName)     )
			{
				if (j==subTag)
				{
					return m_subTags[i].toFGString();
				}
				j++;
			}
			i++;
		}

		// A missing tag gives an empty string rather than null, so getTagInt works on that
		// instead.
		return new FGString("");
	}

	public int getTagInt(String tagName, int subTag)
	{
		return getTagContents(tagName, subTag).toInt();
	}

	public int getTagCount(String tagName)
	{
		int count=0;
		for (int i=0; i < m_numSubTags; i++)
		{
			if (FGString.nativeEquals(tagName,  m_subTags[i].m_tag.getNativeString())     )
			{
				count++;
			}
		}

		return count;
	}
	
	// returns you the FGString of the whole inner tag
	public FGString toFGString()
	{
		// The range ends before m_endPos, which is the '<' of the closing tag, so only the inner
		// content is returned with whitespace trimmed.
		return getStringBetween(m_startPos,m_endPos-1);
	}



	////////////////// PRIVATE
	
	private int findInData(byte c, int pos)
	{
		int i=pos;
		// Searches never go before this element's start, and stop at its m_endPos.
		if (i<m_startPos)
		{
			System.out.println("illegal position in findInData");
			return -1;
		}

		while (i < m_endPos)
		{
			if (m_data.m_data[i]==c)
			{
				return i;
			}
			i++;
		}
		return -1;
	}


	private FGString getStringBetween(int startPos, int endPos) 
	{
		if (startPos==-1)
		{
			// invalid tag
			return new FGString(".");
		}

		// The working fields are saved and restored because init still holds the content bounds of
		// the current tag.
		int oldWStart = w_contentStart;
		int oldWEnd = w_contentEnd;

		getContentBetween(startPos,endPos);

		if (w_contentStart > w_contentEnd)
		{
			w_contentStart = oldWStart;
			w_contentEnd = oldWEnd;
			return new FGString("");
		}

		FGString result;
		result=new FGString();
		result.set(m_data,w_contentStart,w_contentEnd-w_contentStart+1);

		w_contentStart = oldWStart;
		w_contentEnd = oldWEnd;

		return result;
	}


	private void getContentBetween(int startPos, int endPos)
	{
		// strip whitespace from beginning
		while (true)
		{
			byte c = m_data.m_data[startPos];
			if (  isWhitespace(c) )
			{
				if (startPos>endPos)
				{
					break;
				}
				startPos++;
			}
			else
			{
				// non whitespace!
				break;
			}
		}

		// strip whitespace from end
		while (true)
		{
			byte c = m_data.m_data[endPos];
			if ( isWhitespace(c) ) // whitespace, reduce end position
			{
				if (endPos<startPos)
				{
					break;
				}
				endPos--;
			}
			else
			{
				// non whitespace!
				break;
			}
		}

		w_contentStart = startPos;
		w_contentEnd = endPos;
	}


	private boolean isWhitespace(byte c)
	{
		switch (c)
		{
			case ((byte)' '):
			case ((byte)'\t'):
			case 0x0d:
			case ((byte)'\n'):
				return true;
			default:
				return false;
		}
	}

	// find the next "<" and the ">" that follows it
	private void getNextTag(int startAt)
	{
		int lessThan=findInData(LESS_THAN_BYTE,startAt);
		if (lessThan==-1) // no less than
		{
			w_nextTagStart=-1;
			w_nextTagEnd=-1;
		}
		else
		{
			int greaterThan=findInData(GREATER_THAN_BYTE,lessThan+1);
			if (greaterThan==-1) // no greater than
			{
				w_nextTagStart=-1;
				w_nextTagEnd=-1;
			}
			else
			{
				// we've got the next tag
				w_nextTagStart=lessThan;
				w_nextTagEnd=greaterThan;
			}
		}
	}


	private boolean compare(int start1, int end1, int start2, int end2)
	{
		// Ranges of different lengths cannot match, so this rejects them before any bytes are
		// read.
		if  ((end1-start1)!=(end2-start2))
		{
			return false;
		}

		// A -1 start belongs to the root element, so it never equals a real tag name.
		if (start1<0 || start2<0)
		{
			return false;
		}

		int i=start1;
		while (i<=end1)
		{		
			if (m_data.m_data[i]!=m_data.m_data[i-start1+start2])
			{
				return false;
			}
			i++;
		}
		return true;
	}


}

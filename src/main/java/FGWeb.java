import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/**
 * Fetches one HTTP page at a time on a single worker thread. Callers set the request fields and
 * m_nextAction, and run() picks the action up within about 100 ms.
 */
public class FGWeb implements Runnable
{
    // Public Constants (global state)
    public static boolean VERBOSE = false;
    public static final int CHUNK_SIZE = 1024;
    
    public static final int FGWEB_IDLE = 0;
    public static final int FGWEB_RESOLVING_DNS = 1;
    public static final int FGWEB_CONNECTING = 2;
    public static final int FGWEB_SENDING = 3;
    public static final int FGWEB_RECEIVING = 4;
    public static final int FGWEB_ERROR = 5;
    public static final int FGWEB_DONE = 6;
    public static final int FGWEB_ABORTED = 7;
    public static final int NUM_FGWEB_STATES = 7;
 
    // Members
    private FGData m_data;
    private int m_state;
    private int m_bytesRead;
    private int m_bytesToRead;
    private Thread m_pThread;
    private String m_url;

    private volatile int m_nextAction = ACTION_NONE;

    
    // Helper data and functions to handle http connection state
    private boolean m_bAbort;
    private boolean m_bSimulateFailure;
    private boolean m_bInitted;
    
    public int m_loopCounter;
    


	public FGWeb()
	{
		m_state=FGWEB_IDLE;
	}
	
	public void init()
	{
		m_state = FGWEB_IDLE;
		m_pThread = new Thread(this);
		m_pThread.start();		
		
		m_bInitted = true;
	}
	
	public void terminate()
	{
		cancel();
		// cancel() comes first so an in-flight read throws. The loop in run() only sees
		// ACTION_TERMINATE after doGetPage has returned.
		synchronized (this)
		{
			m_nextAction = ACTION_TERMINATE;
		}
	}
	
	/// Request the page at a given url.
	// The request runs on the worker thread; call getResult when m_state==FGWEB_DONE
	public void getPage(String url, FGData resultBuffer)
	{
		// Return an error if someone is already using this item
		if (!m_bAbort &&
			(m_state==FGWEB_RESOLVING_DNS ||
			m_state==FGWEB_CONNECTING ||
			m_state==FGWEB_SENDING ||
			m_state==FGWEB_RECEIVING))
		{
			// These four states mean a request is still in flight, so a new request is refused
			// until cancel() or completion. A cancelled one ends at its next check, as the
			// worker sees the new request waiting.
			FGEngine.fatal("Attempt to use FGWeb while it's already in progress. Call cancel() to cancel previous req."); 
			return;
		}
		
		m_state=FGWEB_IDLE;

		System.out.println(url);

		// Return an error if we're not initted
		if (!m_bInitted)
		{
			FGEngine.fatal("FGWeb used without being initted.");
			return;
		}
			
		m_data = resultBuffer;
		
		m_state = FGWEB_RESOLVING_DNS;
		m_bAbort = false;
		m_bytesRead = 0;

		m_url = new String(url);

		// This is set last, after the url and buffer are stored, because the worker starts
		// doGetPage as soon as it sees this action.
		synchronized (this)
		{
			m_nextAction = ACTION_GETPAGE;
		}

	}
	

	public FGData getResult()
	{
		// returns a nicely truncated buffer
		m_data.m_dataLength=getBytesRead();
		return m_data;
	}
	
	public void releaseBuffer()
	{
		m_data=null;
	}
	
	
	public FGString getResultString()
	{
		FGString result;
		result=new FGString();
		result.set(m_data,m_bytesRead);
		return result;
	}


	void cancel()
	{
		m_bAbort = true;
		m_bSimulateFailure = false;
		m_bytesRead = 0;
		m_bytesToRead = 0;
	}

	public int getStatus()
	{
		return m_state;
	}

	public void setTimeout(long timeOutSeconds)
	{
	}
	
	public int getBytesRead()
	{
		return m_bytesRead;
	}
	
	public int getBytesToRead()
	{
		return m_bytesToRead;
	}
      
	public void simulateError()
	{
		m_bSimulateFailure=true;
	}      
	
	
	
	////////// STATIC
	
	private static final int ACTION_NONE = 0;
	private static final int ACTION_GETPAGE = 1;
	private static final int ACTION_TERMINATE = 2;
	
	
  

	private void doGetPage()
	{
		HttpConnection hc = null;
		InputStream is = null;

		String url = "http://" + m_url;
		if (m_url.startsWith("http://") || m_url.startsWith("https://"))
		{
			url = m_url;	
		}
							
		m_state=FGWEB_CONNECTING;
		
	
		try 
		{
			hc = (HttpConnection)Connector.open(url);
			is = hc.openInputStream();
			// HttpConnection reports -1 when the length is unknown, which selects the
			// byte-at-a-time branch below.
			int len = (int)hc.getLength();
			
			m_state=FGWEB_RECEIVING;
			
			
			// Simple logic: If len > 0, then we know how many bytes to read.
			// Otherwise we'll just read all we can.
			
			m_bytesToRead = 0;
			
			if (len > 0)
			{
				m_bytesToRead = len;
				
				// read in an array of bytes
				if (len > m_data.m_allocated)
				{
					throw new RuntimeException("FGWeb erroring out because there's more data to read than the buffer size: " + len + " vs. " + m_data.m_allocated);
				}
				
				m_bytesRead=0;
				while (m_bytesRead<len)
				{
					int toRead = len-m_bytesRead;
					if (toRead>CHUNK_SIZE)
					{
						toRead = CHUNK_SIZE;
					}
					
					// read() may return fewer bytes than asked for, so the loop keeps going until
					// len is reached. Each call asks for at most CHUNK_SIZE bytes.
					int read = is.read(m_data.m_data,m_bytesRead,toRead);					
					if (read < 0)
					{
						throw new Exception("Unexpected end of stream");
					}
					m_bytesRead+=read;
					
					// Abort is checked after every chunk, so a cancel takes effect at most one
					// chunk later; a new request waiting means this one was cancelled.
					if (m_bAbort || m_nextAction == ACTION_GETPAGE)
					{
						throw new Exception("Aborted reading");
					}
					
					if (m_bSimulateFailure)
					{
						// force break
						throw new Exception("Simulated Failure");
					}
						
				}
			}
			else
			{
				// else, if len <= 0 read the bytes one at a time
				// until the end of the stream.
				
				boolean done = false;
				m_bytesRead = 0;
				while (!done)
				{
					int byteVal = is.read();
					if (byteVal==-1)
					{
						done = true;
					}
					else
					{
						if (m_bytesRead>=m_data.m_data.length)
						{
							// too many bytes to read!
							throw new RuntimeException("FGWeb erroring out because there's more data to read than the buffer size");				
						}
						
						m_data.m_data[m_bytesRead] = (byte)byteVal;
						m_bytesRead += 1;
						
						if (m_bAbort || m_nextAction == ACTION_GETPAGE)
						{
							throw new Exception("Aborted reading");
						}
						
						if (m_bSimulateFailure)
						{
							// force break
							throw new Exception("Simulated Failure");
						}
					}
				}
			}
			
			m_state=FGWEB_DONE;
			m_data.m_dataLength=getBytesRead();

			
		}
		catch (Exception ex)
		{
			// m_bAbort must be read before cancel(), since cancel() sets it to true and every
			// failure would then look like an abort. A cancelled request that a new one waits
			// behind leaves the state and counters to the new one.
			if (m_nextAction != ACTION_GETPAGE)
			{
				if (m_bAbort)
				{
					m_state=FGWEB_ABORTED;
				}
				else
				{
					m_state=FGWEB_ERROR;
				}
				
				// After any failure, cancel() zeroes the byte counters, so getBytesRead() returns 0.
				cancel();
			}
			ex.printStackTrace();
			
			if (VERBOSE)
			{
				FGEngine.fatal(ex.toString());
			}
		}

		// The stream and connection are closed on both the success and failure paths. Errors from
		// closing are ignored.
		try
		{
			if (is!=null)
			{
				is.close();
			}
			if (hc!=null)
			{
				hc.close();
			}
				
		}
		catch (Exception ex)
		{
		}

	}

	public void run()
	{


		while (true)
		{
			{
				if (m_nextAction==ACTION_NONE)
				{
					try { Thread.sleep(100); } catch (Exception ex) {}
					m_loopCounter += 1;
				}
				else if (m_nextAction==ACTION_GETPAGE)
				{
					m_bAbort = false;
					m_state = FGWEB_CONNECTING;

					// a terminate that came in since the read above stays queued
					synchronized (this)
					{
						if (m_nextAction == ACTION_GETPAGE)
						{
							m_nextAction = ACTION_NONE;
						}
					}

					doGetPage();

				}
				else if (m_nextAction==ACTION_TERMINATE)
				{
					break; // end of thread
				}

			}
		}


	}
	


	
}

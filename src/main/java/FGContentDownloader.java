/**
 * Downloads a package over FGWeb and unpacks its files into the engine file system, as a state
 * machine advanced by repeated tick calls. beginDownload starts the request and enters the
 * downloading state. Once the web request is done, tick parses the data with FGPakReader and
 * enters extracting, then writes one file per tick until all are stored and the state is done.
 * Network failure, cancellation, bad package data or a failed write end in the error or aborted
 * state with an error code. When enabled, FAT output of the file system is switched off while
 * extracting and back on when extraction ends.
 */
class FGContentDownloader
{
	public static final int DOWNLOADER_STATE_IDLE		= -1;
	public static final int DOWNLOADER_STATE_DOWNLOADING	= 0;
	public static final int DOWNLOADER_STATE_EXTRACTING	= 1;
	public static final int DOWNLOADER_STATE_DONE			= 2;
	public static final int DOWNLOADER_STATE_ERROR 		= 3;
	public static final int DOWNLOADER_STATE_ABORTED 		= 4;

	public static final int ERROR_NONE                    	= 0;
	public static final int ERROR_NETWORK                 	= 1;
	public static final int ERROR_BAD_DATA                	= 2;
	public static final int ERROR_WRITE_FAILED            	= 3;

	FGWeb m_web;
	boolean m_bOwnWeb;
	int m_state;
	FGData m_data;
	FGString m_url;
	FGPakReader m_pakReader;
	int m_fileNum;
	boolean m_bDisableFat;
	int m_errorType;

	public FGContentDownloader()
	{
		m_url = new FGString();
		m_state = DOWNLOADER_STATE_IDLE;

		m_bDisableFat = true;

		m_errorType = ERROR_NONE;
	}

	public void setFATDisable(boolean bDisable)
	{
		m_bDisableFat = bDisable;
	}

	public void init(FGWeb web)
	{
		// With no web object given, the downloader makes and initialises its own; otherwise it
		// uses the caller's.
		if (web == null)
		{
			m_web = new FGWeb();
			m_web.init();
			m_bOwnWeb = true;
		}
		else
		{
			m_web = web;
			m_bOwnWeb = false;
		}
	}
	public void beginDownload(String url, FGData buffer)
	{
		// One transfer at a time: a new one may start only from idle, done, error or aborted.
		if (m_state == DOWNLOADER_STATE_DOWNLOADING || m_state == DOWNLOADER_STATE_EXTRACTING)
		{
			FGEngine.fatal("attempt to begin a download when a download is already in progress");
			return;
		}

		m_url.set(url);

		m_web.getPage(url, buffer);
		m_data = buffer;
		m_state = DOWNLOADER_STATE_DOWNLOADING;
		m_errorType = ERROR_NONE;
	}

	public int getState()
	{
		return m_state;
	}

	public int getError()
	{
		return m_errorType;
	}

	public int getProgress()
	{
		if (m_state == DOWNLOADER_STATE_DOWNLOADING)
		{
			int dataRead = m_web.getBytesRead();
			int dataToRead = m_web.getBytesToRead();
			if (dataToRead == 0)
			{
				return 0;
			}

			// Percent of bytes received, e.g. 512 of 2048 gives 25; while extracting it is the
			// share of files written.
			return (dataRead * 100) / dataToRead;
		}

		if (m_state == DOWNLOADER_STATE_EXTRACTING)
		{
			if (m_pakReader.getNumFiles() == 0)
			{
				return 0;
			}

			return (m_fileNum * 100) / m_pakReader.getNumFiles();
		}

		return 0;
	}

	public void cancel()
	{
		if (m_web == null)
		{
			return;
		}

		m_web.cancel();
		manageFATStatus();
		m_state = DOWNLOADER_STATE_ABORTED;
	}
	
	public void releaseBuffer()
	{
		if (m_web == null)
		{
			return;
		}

		m_web.releaseBuffer();
		m_data = null;
		m_pakReader = null;
	}

	public void tick()
	{
		if (m_state == DOWNLOADER_STATE_IDLE || m_state == DOWNLOADER_STATE_ERROR || m_state == DOWNLOADER_STATE_ABORTED)
		{
			return;
		}

		// web request failed
		if (m_web.getStatus() == FGWeb.FGWEB_ERROR)
		{
			manageFATStatus();
			m_state = DOWNLOADER_STATE_ERROR;
			m_errorType = ERROR_NETWORK;
		}

		// web request canceled
		if (m_web.getStatus() == FGWeb.FGWEB_ABORTED)
		{
			manageFATStatus();
			m_state = DOWNLOADER_STATE_ABORTED;
			m_errorType = ERROR_NETWORK;
		}

		if (m_state == DOWNLOADER_STATE_DOWNLOADING)
		{
			// web request finished
			if (m_web.getStatus() == FGWeb.FGWEB_DONE)
			{
				m_pakReader = new FGPakReader();

				if (!m_pakReader.init(m_data))
				{
					System.out.println("failed to init pak reader");
					m_state = DOWNLOADER_STATE_ERROR;
					m_errorType = ERROR_BAD_DATA;
					return;
				}

				m_fileNum = 0;
				m_state = DOWNLOADER_STATE_EXTRACTING;

				if (m_bDisableFat)
				{
					// FAT output stays off across the whole series of putFile calls and is
					// restored through manageFATStatus.
					FGEngine.getEngine().getFileSystem().disableFATOutput();
				}
			}
		}
		else if (m_state == DOWNLOADER_STATE_EXTRACTING)
		{
			if (m_fileNum >= m_pakReader.getNumFiles())
			{
				manageFATStatus();
				m_state = DOWNLOADER_STATE_DONE;
				return;
			}

			// Get file
			FGString file = m_pakReader.getFileName(m_fileNum);
			int offset = m_pakReader.getFileStart(file.getNativeString());
			int length = m_pakReader.getFileLength(file.getNativeString());
			
			// A write failure stops extraction: with the state set to error, the next tick returns
			// at once.
			if (!FGEngine.getEngine().getFileSystem().putFile(file.getNativeString(), m_data, offset, length))
			{
				manageFATStatus();
				m_state = DOWNLOADER_STATE_ERROR;
				m_errorType = ERROR_WRITE_FAILED;
			}

			// Advance
			++m_fileNum;
		}
	}
	
	public void manageFATStatus()
	{
		// Callers must run this before changing m_state, since it turns FAT output back on only
		// while the state still reads extracting.
		if (m_state != DOWNLOADER_STATE_EXTRACTING)
		{
			return;
		}

		if (m_bDisableFat)
		{
			FGEngine.getEngine().getFileSystem().enableFATOutput();
		}
	}
}

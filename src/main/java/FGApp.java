/*
 * Runs the game as a MIDP MIDlet. The constructor publishes the instance in g_app and builds the
 * engine, startApp starts a worker thread when none is alive or else resumes the engine, and
 * pauseApp pauses it; both hold the engine's execution mutex. The worker thread initialises the
 * engine, then repeats a tick, a forced repaint and a 10 ms sleep until the engine's exit flag is
 * set. The game-lobby methods return false or do nothing.
 */
import java.io.IOException;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class FGApp extends MIDlet implements Runnable
{
	protected Display m_display;
	private FGEngine m_engine;
	private Thread m_thread;
	private boolean m_bPaused;

	public static FGApp g_app;

	public static final int SCORETYPE_NUMBER = 0;
	public static final int SCORETYPE_TIME = 1;

	public boolean isGameLobbyBuild()
	{
		return false;
	}

	public void setGameLobbyScoreType(int scoreType)
	{
	}

	public boolean isGameLobbyActive()
		{
		return false;
		}
		public void initGameLobby(FGFont font, int x, int y, int w, int h)
		{
		}

	public boolean isGameLobbyIncontrol()
		{
	return false;
		}
		public void toGameLobbyMenu()
		{
	}

	public void glPostScore(int score)
	{
	}
	public void glKeyPressed(int keyCode)
	{
	}
	public void glTick()
	{
	}
	public void glDrawSelf(FGGraphics g)
	{
	}

	public static void stackDump(String message)
	{
		try
		{
			// Throwing and catching at once captures the current call stack so it can be printed
			// without ending the caller.
			throw new RuntimeException(message);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	public static void memDump(String message)
	{
		// A collection is requested first so the printed free figure is less inflated by objects
		// that are already unreachable.
		System.gc();
		long freeMem = Runtime.getRuntime().freeMemory();
		System.out.println("Free Mem (" + message + "): " + freeMem);
	}

	public FGApp() throws IOException
	{
		g_app = this;

		m_display = Display.getDisplay(this);

		m_engine = FGProjectSettings.createEngine();

		m_bPaused = true;
	}

	public void startApp()
	{
		try
		{
			synchronized (FGEngine.EXECUTION_MUTEX)
			{
				m_bPaused = false;

				// A live thread means the app is coming back from pauseApp, so the engine is
				// resumed instead of a second loop being started.
				if (m_thread != null && m_thread.isAlive())
				{
					m_engine.entResume();
					return;
				}

				m_thread = new Thread(this);
				m_thread.start();
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
			FGEngine.fatal(e.toString());
			m_engine.showFatalAlert();
		}
	}

	public boolean appWasStarted()
	{
		if (m_thread != null && m_thread.isAlive())
		{
			return true;
		}
		else
		{
			return false;
		}
	}

	public void pauseApp()
	{
		try
		{
			synchronized (FGEngine.EXECUTION_MUTEX)
			{
				m_bPaused = true;
				m_engine.entPause();
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
			FGEngine.fatal(e.toString());
			m_engine.showFatalAlert();
		}
	}

	public boolean isPaused()
	{
		return m_bPaused;
	}

	public void destroyApp(boolean unconditional) throws MIDletStateChangeException
	{
		// NOP
	}

	public void run()
	{
		try
		{
			m_engine.entInit();

			for (;;)
			{
				m_engine.entTick();

				// The flag is true only around repaint and serviceRepaints, which in MIDP waits
				// until pending paints are done, so painting that sees it true comes from this
				// loop.
				m_engine.m_bDoRepaint = true;
				m_engine.m_midletScreen.repaint();
				m_engine.m_midletScreen.serviceRepaints();
				m_engine.m_bDoRepaint = false;

				Thread.sleep(10);

				if (m_engine.m_bExit)
				{
					break;
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
			FGEngine.fatal(e.toString());
			m_engine.showFatalAlert();
		}
	}
}

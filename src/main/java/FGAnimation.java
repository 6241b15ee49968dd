/**
 * Holds up to 40 image frames shown in order, each for m_cycleTime units of an FGTimer that is
 * started with the length of a whole pass. Callers fill frames with init and then addFrame or
 * addFrameSet, and start playback with restart (looping) or playOnce. getCurrentFrame picks the
 * frame from the elapsed time and, when looping, starts the timer again once it runs out.
 * finishedPlaying reports the end only in play-once mode.
 */
class FGAnimation
{
	public static final int MAX_IMAGES = 40;
	FGImage[] m_frames;
	int m_numFrames;
	int m_cycleTime;
	FGTimer m_timer;
	boolean m_bPlayingOnce;

	FGAnimation()
	{
		m_frames = new FGImage[MAX_IMAGES];
		m_timer = new FGTimer();
	}
	void init(int cycleTime)
	{
		m_cycleTime = cycleTime;
		m_numFrames = 0;
		m_bPlayingOnce = false;
		m_timer.start(0);
		for (int i = 0; i < MAX_IMAGES; ++i)
		{
			m_frames[i] = null;
		}
	}

	public void clearArt()
	{
		init(100);
	}

	void init(FGAnimation rhs)
	{
		// Copies frame references from rhs, so both animations share the same images; slots past
		// rhs's count keep whatever this animation held.
		m_numFrames = rhs.m_numFrames;
		m_cycleTime = rhs.m_cycleTime;
		m_bPlayingOnce = false;
		for (int i = 0; i < m_numFrames; ++i)
		{
			m_frames[i] = rhs.m_frames[i];
		}
		m_timer.start(0);
	}

	void addFrame(FGImage image)
	{
		if (m_numFrames >= MAX_IMAGES)
		{
			FGEngine.fatal("too namy frames added to anim.");
			return;
		}

		m_frames[m_numFrames] = image;
		++m_numFrames;
	}

	void addFrameSet(FGResLoader resLoader, String name, String ext, int numFrames, boolean bDoubleDigitNumbers, boolean bStartFromZero)
	{
		for (int i = 0; i < numFrames; ++i)
		{
			FGImage image = resLoader.getImageFromSet(name, ext, i, bDoubleDigitNumbers, bStartFromZero);
			addFrame(image);
		}
	}
	int getDuration()
	{
		// One full pass, e.g. 5 frames at a cycle time of 100 give 500.
		return m_cycleTime * m_numFrames;
	}

	FGImage getFrame(int f)
	{
		if (f < 0)
		{
			return null;
		}

		if (f >= m_numFrames)
		{
			return null;
		}

		return m_frames[f];
	}

	void playOnce()
	{
		m_timer.start(getDuration());
		m_bPlayingOnce = true;
	}
	void restart()
	{
		m_timer.start(getDuration());
		m_bPlayingOnce = false;
	}
	boolean finishedPlaying()
	{
		if (!m_bPlayingOnce)
		{
			return false;
		}

		return m_timer.isOver();
	}

	FGImage getCurrentFrame()
	{
		if (m_numFrames == 0)
		{
			return null;
		}

		// When looping, a run-out timer that isn't paused is started again and the first frame is
		// shown.
		if (!m_timer.isPaused() && m_timer.isOver() && !m_bPlayingOnce)
		{
			m_timer.start(getDuration());
			return m_frames[0];
		}

		// With cycle time 100 and 5 frames, elapsed 250 gives frame 2; in play-once mode, elapsed
		// 500 or more gives 5 or higher and is clamped to frame 4.
		int frame = m_timer.elapsedTime() / m_cycleTime;
		if (frame >= m_numFrames)
		{
			frame = m_numFrames - 1;
		}

		return m_frames[frame];
	}

	void pause()
	{
		m_timer.pause();
	}

	void resume()
	{
		m_timer.resume();
	}
}

/**
 * Counts down a given length in wall-clock milliseconds, kept as start and end marks while running
 * and as a frozen elapsed count while paused. start or startAt begins a run, pause and resume
 * switch between the two forms, and the queries read whichever form is current. The first start
 * adds the timer to the engine's timer registry unless the constructor got false; unregisterSelf
 * removes it.
 */
public class FGTimer
{
	// members
	private int m_startTime; // time is as of last un-pause
	private int m_endTime;
	private int m_elapsedTime; // elapsed time saved when paused
	private int m_original;
	private boolean m_bPaused;
	private boolean m_bNeedToRegister;

	// constructor
	public FGTimer()
	{
		initInternals(true);
	}
	// pass false to keep the timer out of the engine's timer registry
	public FGTimer(
		boolean bNeedToRegister)
	{
		initInternals(bNeedToRegister);
	}

	// methods
	private void initInternals(
		boolean bNeedToRegister)
	{
		m_elapsedTime = 0;
		m_startTime = 0;
		m_original = 0;
		m_endTime = 0;
		// A new timer is paused with zero length, so isOver is true and remainingTime is 0 until
		// start is called.
		m_bPaused = true;
		this.m_bNeedToRegister = bNeedToRegister;
	}
	public void unregisterSelf()
	{
		FGEngine engine = FGEngine.getEngine();
		FGPointerList registry = engine.getTimerRegistry();
		registry.removePointer(this);
	}
	public void start(
		int length)
	{
		if (m_bNeedToRegister)
		{
			FGEngine engine = FGEngine.getEngine();
			FGPointerList registry = engine.getTimerRegistry();
			registry.addPointer(this);
			// Cleared so restarting the same timer does not add it to the registry again.
			m_bNeedToRegister = false;
		}

		this.m_original = length;
		m_startTime = getCurrentTime();
		m_endTime = m_startTime + this.m_original;
		m_bPaused = false;
	}
	public void advance(
		int amount)
	{
		// Note: nobody has implemented pause support yet for this
		m_endTime -= amount;
		m_startTime -= amount;
	}
	public void startAt(
		int length,
		int pos)
	{
		this.m_original = length;
		// pos is time already elapsed: startAt(1000, 300) leaves 700 remaining.
		m_startTime = getCurrentTime() - pos;
		m_endTime = m_startTime + this.m_original;
		m_bPaused = false;
	}
	public void pause()
	{
		if (m_bPaused)
			return;

		m_elapsedTime = getCurrentTime() - m_startTime;
		m_bPaused = true;
	}
	public void resume()
	{
		if (!m_bPaused)
			return;

		// Rebuilds the start mark so elapsed time continues where pause froze it: paused at 400 of
		// 1000 and resumed, 600 remain.
		m_startTime = getCurrentTime() - m_elapsedTime;
		m_endTime = m_startTime + m_original;
		m_bPaused = false;
	}
	public int elapsedTime()
	{
		int elapsed = 0;
		if (m_bPaused)
			elapsed = m_elapsedTime;
		else
			elapsed = (getCurrentTime() - m_startTime);
		
		if (elapsed < 0)
			elapsed = 0;

		return elapsed;
	}
	public int remainingTime()
	{
		if (m_bPaused)
			return m_original - m_elapsedTime;
		return m_endTime - getCurrentTime();
	}
	public int totalTime()
	{
		return m_original;
	}
	public boolean isOver()
	{
		if (m_bPaused)
			return m_elapsedTime >= m_original;
		return (getCurrentTime() > m_endTime);
	}

	public boolean isPaused()
	{
		return m_bPaused;
	}

	public int getCurrentTime()
	{
		// The cast keeps only the low 32 bits of the clock.
		return (int)(System.currentTimeMillis());
	}

	public void save(
		FGDataWriter writer)
	{
		// Note: we will save elapsedTime and total number.
		// upon loading, set as paused state!
		pause();
		// The pause above leaves the timer paused after saving, so elapsedTime writes the frozen
		// count.
		writer.writeInt(m_original);
		writer.writeInt(elapsedTime());
	}
	public void load(
		FGDataReader reader)
	{
		m_original = reader.readInt();
		m_elapsedTime = reader.readInt();
		// A loaded timer stays paused until resume is called.
		m_bPaused = true;
	}

}

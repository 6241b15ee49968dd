import static org.junit.Assert.*;

import org.junit.Test;

public class StartTest
{
	@Test
	public void midletBuildsItsEngineAndReachesEntInit() throws Exception
	{
		CVEngine engine = GameHost.start();
		assertSame(engine, FGEngine.getEngine());
		assertNotNull(engine.m_gameMode.m_armies[1].m_units[15]);
	}
}

/*
 * Checks three CVArmy rules on the armies of a game brought once to its main menu: capResources
 * clamps food and ore into 0..max, emptying one side's skirmish line also frees the other side's
 * units, and isInBurn covers a half-open range that clear() ends.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** The CVArmy rules a battle rests on, in the running game. */
public class ArmyTest
{
	static CVEngine s_engine;
	static CVGameMode s_game;

	@BeforeClass
	public static void startToMainMenu() throws Exception
	{
		s_engine = GameHost.toMainMenu();
		s_game = s_engine.m_gameMode;
	}

	@Test
	public void foodAndOreStayWithinZeroAndTheirMaximum()
	{
		CVArmy army = s_game.m_armies[0];
		// Each bound is tried on both resources, food high and ore low and then the reverse, so a
		// clamp applied to the wrong resource fails.
		army.m_food = s_engine.m_maxFood + 50;
		army.m_ore = -5;
		army.capResources();
		assertEquals(s_engine.m_maxFood, army.m_food);
		assertEquals(0, army.m_ore);
		army.m_food = -1;
		army.m_ore = s_engine.m_maxOre + 1;
		army.capResources();
		assertEquals(0, army.m_food);
		assertEquals(s_engine.m_maxOre, army.m_ore);
	}

	@Test
	public void aSkirmishThatEndsLetsTheUnitsOfBothSidesMoveAgain()
	{
		synchronized (FGEngine.EXECUTION_MUTEX)
		{
			CVUnit player = s_game.m_armies[0].m_units[0];
			CVUnit enemy = s_game.m_armies[1].m_units[0];
			CVUnit enemy2 = s_game.m_armies[1].m_units[1];
			player.m_side = 0;
			enemy.m_side = 1;
			enemy2.m_side = 1;
			player.m_type = enemy.m_type = enemy2.m_type = CVUnit.TYPE_INFANTRY;
			s_game.beginSkirmish(player, enemy);
			s_game.addToSkirmish(enemy2);
			assertTrue(enemy2.m_bInSkirmish);
			// the player's line empties: the enemy's line is released too
			s_game.removeFromSkirmish(player);
			assertFalse(player.m_bInSkirmish);
			assertFalse(enemy.m_bInSkirmish);
			assertFalse(enemy2.m_bInSkirmish);
			assertEquals(0, s_game.m_armies[1].m_numUnitsInSkirmish);
			assertFalse(s_game.m_bSkirmishExists);
		}
	}

	@Test
	public void aUnitInsideAnActiveBurnIsInItAndOneOutsideIsNot()
	{
		CVArmy army = s_game.m_armies[1];
		assertFalse(army.isInBurn(100));
		// startBurn(90, 30) covers [90, 120): isInBurn tests x >= 90 and x < 90 + 30, so 90 and
		// 119 are inside while 89 and 120 are not.
		army.startBurn(90, 30);
		assertTrue(army.isInBurn(90));
		assertTrue(army.isInBurn(119));
		assertFalse(army.isInBurn(89));
		assertFalse(army.isInBurn(120));
		army.clear();
		assertFalse(army.isInBurn(100));
	}
}

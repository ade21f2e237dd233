/*
 * Unit tests that drive GameLogic directly, with no emulator. Each test builds a fresh instance
 * through logic() and feeds digits as inputs through ride() until the step result carries the
 * 0x20000000 end bit. The tests then check how long the ride lasted, its resultCode and its score.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class GameLogicTest
{
    // Holds a steady line: survives every curl speed, so only the clock ends it.
    static final String STEADY = "111111122222220000000000";

    /**
     * Only the stamina and the two setMode arguments vary between tests.
     * sameSeedAndInputGiveTheSameRide shows that changing the second setMode argument from 1 to 2
     * changes the score.
     */
    static GameLogic logic(int stamina, int mode)
    {
        GameLogic logic = new GameLogic();
        logic.reset(stamina, 50, 50, 50);
        logic.setMode(mode, 1);
        return logic;
    }

    // Steps with the input (repeated) until the ride ends; returns the tick it ended on, or max.
    static int ride(GameLogic logic, String input, int max)
    {
        for (int t = 0; t < max; t++)
        {
            // Each character of the input cycles as a digit key code. For example, "12" feeds 1,
            // 2, 1, 2 and so on.
            if ((logic.step(input.charAt(t % input.length()) - '0') & 0x20000000) != 0)
            {
                // Returns the number of ticks stepped, counting the ending one, so a ride ending
                // on the first step returns 1.
                return t + 1;
            }
        }
        return max;
    }

    @Test
    public void timeRunsOutAtTheStaminaLimit()
    {
        GameLogic logic = logic(0, 0);
        assertEquals(240, ride(logic, STEADY, 1000));
        assertEquals(0, logic.resultCode);
        logic = logic(10, 0);
        // Ten more stamina adds 20 ticks, from 240 to 260, so each stamina point is worth two
        // ticks here.
        assertEquals(260, ride(logic, STEADY, 1000));
    }

    @Test
    public void trainingHasNoTimeLimit()
    {
        GameLogic logic = logic(0, 1);
        // Reaching max means the end bit never appeared in 1000 steps, and resultCode stays at its
        // riding value of -1.
        assertEquals(1000, ride(logic, STEADY, 1000));
        assertEquals(-1, logic.resultCode);
    }

    @Test
    public void doingNothingIsCaughtByTheCurl()
    {
        GameLogic logic = logic(50, 0);
        ride(logic, "0", 1000);
        assertEquals(1, logic.resultCode);
    }

    @Test
    public void climbingOverTheLipWithoutTrickSucksOut()
    {
        GameLogic logic = logic(50, 0);
        ride(logic, "1", 1000);
        assertEquals(2, logic.resultCode);
    }

    @Test
    public void pumpingHardRunsOffTheShoulder()
    {
        GameLogic logic = logic(50, 0);
        ride(logic, "12", 1000);
        assertEquals(3, logic.resultCode);
    }

    @Test
    public void trickLandsCleanOnAWholeTurnOnly()
    {
        // Up with the trick key launches on tick 8; then the key spins 54 degrees a tick.
        GameLogic straight = logic(50, 0);
        GameLogic turn = logic(50, 0);
        GameLogic half = logic(50, 0);
        ride(straight, "55555555000000000000000000", 26);
        // At 54 degrees a tick, seven ticks of key 4 make 378 degrees, which lands. The three
        // ticks in half make 162 degrees and end with code 1.
        ride(turn, "55555555444444400000000000", 26);
        ride(half, "55555555444000000000000000", 26);
        assertEquals(-1, straight.resultCode);
        assertEquals(-1, turn.resultCode);
        assertTrue(turn.score > straight.score);
        assertEquals(1, half.resultCode);
    }

    @Test
    public void theDemoInputRidesAWhileAndEnds()
    {
        GameLogic logic = logic(50, 2);
        for (int t = 0; t < 460 && logic.resultCode < 0; t++)
        {
            // replayData packs two 4-bit inputs per byte, low nibble first. For example, t = 3
            // reads byte 1 shifted right by 4.
            logic.step((TileData.replayData[t / 2] >> 4 * (t % 2)) & 0xF);
        }
        assertTrue(logic.resultCode >= 0);
        assertTrue(logic.tick > 100);
    }

    @Test
    public void sameSeedAndInputGiveTheSameRide()
    {
        GameLogic logic = logic(50, 0);
        int end = ride(logic, "1000", 1000);
        int score = logic.score;
        int code = logic.resultCode;
        logic.reset(50, 50, 50, 50);
        logic.setMode(2, 1);
        assertEquals(end, ride(logic, "1000", 1000));
        assertEquals(score, logic.score);
        assertEquals(code, logic.resultCode);
        logic.reset(50, 50, 50, 50);
        logic.setMode(0, 2);
        ride(logic, "1000", 1000);
        assertNotEquals(score, logic.score);
    }

    @Test
    public void endFlagsEveryTickThenFinishedOnce()
    {
        // Cleared first, so the assertion below proves the ride itself wrote finalScore.
        GameLogic.finalScore = -1;
        GameLogic logic = logic(50, 0);
        ride(logic, "1", 1000);
        assertEquals(logic.score, GameLogic.finalScore);
        for (int t = 1; t < 20; t++)
        {
            assertEquals(0x20000000, logic.step(0));
        }
        // The 20th step after the ending one adds the 0x40000000 bit once. The step after that
        // goes back to the plain end bit.
        assertEquals(0x60000000, logic.step(0));
        assertEquals(0x20000000, logic.step(0));
    }
}

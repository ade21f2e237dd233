/*
 * End-to-end tests that start the game in the emulator through Phone and play it by key presses.
 * They read or poke the canvas's fields by name: screenState, menuItems, selectedIndex, logic.*.
 * The state constants mirror the screenState values that Phone.waitFor polls. Most tests open the
 * title menu from the demo first, then pick items by id through find and choose. Each test gets a
 * new Phone in start, and stop ends the game so that the next Phone can launch it again.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.midlet.MIDlet;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The game's jobs, played with the keys on the MIDlet started in the emulator.
 */
public class GameTest
{
    static final int TITLE = 1, GAME = 2, RESULT = 3, REPLAY = 4, TRAINING = 5, DEMO = 6;
    static final int TITLE_MENU = 100, GAME_MENU = 101, TRAINING_MENU = 102;

    Phone phone;

    @Before
    public void start() throws Exception
    {
        phone = new Phone();
    }

    @After
    public void stop() throws Exception
    {
        phone.stop();
    }

    int getInt(String name) throws Exception
    {
        return ((Integer) phone.get(name)).intValue();
    }

    Object item(int index) throws Exception
    {
        return ((Object[]) phone.get("menuItems"))[index];
    }

    int itemField(int index, String name) throws Exception
    {
        Object item = item(index);
        return Phone.field(item, name).getInt(item);
    }

    /** Index of the menu item with the id, counting only those not hidden. */
    int find(int id) throws Exception
    {
        Object[] items = (Object[]) phone.get("menuItems");
        for (int i = 0; i < items.length; i++)
        {
            // Returns the raw array index of the first item with the id whose state is not 2 and
            // whose type is not 3, or -1 if there is none.
            if (itemField(i, "id") == id && itemField(i, "state") != 2 && itemField(i, "type") != 3)
            {
                return i;
            }
        }
        return -1;
    }

    void choose(int id) throws Exception
    {
        // The selection is written directly rather than walked to by keys. If the id is not
        // visible, -1 is written.
        phone.set("selectedIndex", find(id));
        phone.key(Phone.SELECT);
    }

    /** Climbs over the lip without a trick, which ends the ride, then skips the closing text. */
    void rideToTheEnd() throws Exception
    {
        // Each hold lasts about 320 ms with the release pause, so the loop gives up after about 13
        // s. In training, resultCode stays -1, so all 40 holds run.
        for (int i = 0; i < 40 && getInt("logic.resultCode") < 0; i++)
        {
            phone.hold(Phone.UP, 200);
        }
        phone.key(Phone.SELECT);
    }

    @Test
    public void startsWithLoadingThenTheDemoRidesByItself() throws Exception
    {
        assertNull(phone.get("error"));
        assertEquals("Demo", phone.get("savedText"));
        int tick = getInt("logic.tick");
        Thread.sleep(500);
        // The demo advances the logic on its own, with no keys pressed.
        assertTrue(getInt("logic.tick") > tick);
        phone.key(Phone.SELECT);
        phone.waitFor(TITLE);
    }

    @Test
    public void titleOpensTheMenuAndFallsBackToTheDemoWhenIdle() throws Exception
    {
        phone.titleMenu();
        assertEquals(-1, find(0x194));
        assertTrue(find(0x192) > 0);
        phone.key(Phone.SOFT_LEFT);
        phone.waitFor(TITLE);
        // Presets the idle counter so the demo returns well within waitFor's limit of 300 polls at
        // 50 ms each, instead of after a full idle wait.
        phone.set("idleTicks", 298);
        phone.waitFor(DEMO);
    }

    @Test
    public void rightSoftKeyTwiceOnTheTitleQuitsAndSaves() throws Exception
    {
        phone.key(Phone.SELECT);
        phone.waitFor(TITLE);
        phone.key(Phone.SOFT_RIGHT);
        // A single right soft key followed by select must not quit, so isRunning is still true.
        phone.key(Phone.SELECT);
        Thread.sleep(300);
        assertEquals(Boolean.TRUE, phone.get("isRunning"));
        // The scores are set just before quitting, so the save that follows must carry them.
        phone.set("PuzzleScreen.scores", new int[] { 9, 8, 7, 6, 5, 4, 3, 2, 1, 0 });
        phone.key(Phone.SOFT_RIGHT);
        phone.key(Phone.SOFT_RIGHT);
        Thread.sleep(300);
        assertEquals(Boolean.FALSE, phone.get("isRunning"));

        phone.ended();
        // Passing keepSaved true keeps the record store, so the new launch must load the same ten
        // scores.
        phone = new Phone(true);
        assertArrayEquals(new int[] { 9, 8, 7, 6, 5, 4, 3, 2, 1, 0 }, (int[]) phone.get("PuzzleScreen.scores"));
    }

    @Test
    public void menuCursorSkipsRowsAndStatsShiftWithinBounds() throws Exception
    {
        phone.titleMenu();
        int start = find(0x3E8);
        assertEquals(start, getInt("selectedIndex"));
        phone.key(Phone.DOWN);
        // DOWN and then the 8 key move the cursor two steps, landing on item 0x64. Rows in between
        // are skipped.
        phone.key(Canvas.KEY_NUM8);
        assertEquals(find(0x64), getInt("selectedIndex"));
        phone.key(Phone.RIGHT);
        // From 50 and 50, one step right moves stamina up by 10 and power down by 8. The item's
        // value mirrors the new stamina.
        assertEquals(60, getInt("stamina"));
        assertEquals(42, getInt("power"));
        assertEquals(60, itemField(find(0x64), "value"));
        phone.set("stamina", 95);
        phone.key(Phone.RIGHT);
        // At stamina 95, a step right changes neither stat. A step left then undoes exactly one
        // step: 85 and 50.
        assertEquals(95, getInt("stamina"));
        assertEquals(42, getInt("power"));
        phone.key(Phone.LEFT);
        assertEquals(85, getInt("stamina"));
        assertEquals(50, getInt("power"));
    }

    @Test
    public void gameMenuBackRestartsTheRideWithTheCurrentStats() throws Exception
    {
        phone.titleMenu();
        choose(0x3E8);
        phone.waitFor(GAME);
        phone.hold(Phone.DOWN, 500);
        phone.key(Phone.SOFT_LEFT);
        phone.waitFor(GAME_MENU);
        // The game menu hides these two ids, which the title menu offers, and shows 0x194.
        assertEquals(-1, find(0x3E9));
        assertEquals(-1, find(0x1388));
        assertTrue(find(0x194) > 0);
        phone.set("selectedIndex", find(0x65));
        phone.key(Phone.RIGHT);
        phone.key(Phone.SOFT_RIGHT);
        phone.waitFor(GAME);
        assertEquals(60, getInt("startPower"));
        // A tick count near zero shows the ride restarted with the raised value as startPower. The
        // right soft key during a ride restarts it the same way.
        assertTrue(getInt("logic.tick") < 5);

        phone.hold(Phone.DOWN, 500);
        phone.key(Phone.SOFT_RIGHT);
        assertTrue(getInt("logic.tick") < 5);
        phone.key(Phone.SOFT_LEFT);
        phone.waitFor(GAME_MENU);
        choose(0x194);
        phone.waitFor(TITLE);
    }

    @Test
    public void rideEndsOnTheResultScreenAndEntersOrMissesTheTable() throws Exception
    {
        phone.titleMenu();
        choose(0x3E8);
        phone.waitFor(GAME);
        rideToTheEnd();
        phone.waitFor(RESULT);
        int score = getInt("GameLogic.finalScore");
        assertTrue(score > 0);
        assertEquals(score, getInt("score"));
        assertEquals(0, getInt("rank"));
        // With the starting table, the score takes the first row.
        assertEquals(score, ((int[]) phone.get("scores"))[0]);

        int[] high = { 900000, 800000, 700000, 600000, 500000, 400000, 300000, 200000, 150000, 100000 };
        // The game receives a copy, so high keeps the original values for the comparison below.
        phone.set("PuzzleScreen.scores", high.clone());
        choose(0x7D1);
        phone.waitFor(GAME);
        rideToTheEnd();
        phone.waitFor(RESULT);
        // The score is expected to miss this table. rank reads 14 and no entry moves.
        assertEquals(14, getInt("rank"));
        assertArrayEquals(high, (int[]) phone.get("scores"));
        choose(0x7D2);
        phone.waitFor(TITLE);
    }

    @Test
    public void replayRidesTheLastGameAgainToTheSameScore() throws Exception
    {
        phone.titleMenu();
        choose(0x3E8);
        phone.waitFor(GAME);
        // Holding down varies the input, so the replay must reproduce a recorded ride rather than
        // a trivial one.
        phone.hold(Phone.DOWN, 600);
        rideToTheEnd();
        phone.waitFor(RESULT);
        int score = getInt("score");
        choose(0x7D0);
        phone.waitFor(REPLAY);
        phone.waitFor(RESULT);
        assertEquals(score, getInt("score"));
    }

    @Test
    public void trainingHasNoTimeLimitAndStartsAgainWhenOver() throws Exception
    {
        phone.titleMenu();
        choose(0x3E9);
        phone.waitFor(TRAINING);
        assertEquals(1, getInt("logic.mode"));
        rideToTheEnd();
        Thread.sleep(300);
        // The ride that would end a game leaves training running with no result.
        assertEquals(TRAINING, phone.state());
        assertEquals(-1, getInt("logic.resultCode"));
        phone.key(Phone.SOFT_LEFT);
        phone.waitFor(TRAINING_MENU);
        assertEquals(-1, find(0x1388));
        assertTrue(find(0x3E9) > 0);
        // The left soft key also closes the training menu.
        phone.key(Phone.SOFT_LEFT);
        phone.waitFor(TRAINING);
    }

    @Test
    public void helpShowsTheTextUntilDismissed() throws Exception
    {
        phone.titleMenu();
        choose(0x193);
        Thread.sleep(300);
        Alert alert = (Alert) phone.current();
        assertEquals(phone.get("Device.tutorialText"), alert.getString());
        // The alert is dismissed through the display, as the device's dismiss command would be.
        phone.display().commandAction(Alert.DISMISS_COMMAND, alert);
        Thread.sleep(300);
        assertSame(phone.canvas, phone.current());
        phone.key(Phone.DOWN);
        assertEquals(TITLE_MENU, phone.state());
        // After help, the title menu keeps its state, and DOWN selects the item with id 0x3E9.
        assertEquals(find(0x3E9), getInt("selectedIndex"));
    }

    @Test
    public void exitFromTheMenuEnds() throws Exception
    {
        phone.titleMenu();
        choose(0x191);
        Thread.sleep(300);
        assertEquals(Boolean.FALSE, phone.get("isRunning"));
    }

    @Test
    public void pauseHoldsTheGameAndResumeGoesOn() throws Exception
    {
        MIDlet midlet = phone.midlet;
        org.microemu.MIDletBridge.getMIDletAccess(midlet).pauseApp();
        Thread.sleep(200);
        // The first sleep lets the pause take effect before flags is sampled. flags must then stay
        // still until startApp.
        int flags = getInt("flags");
        Thread.sleep(400);
        assertEquals(flags, getInt("flags"));
        org.microemu.MIDletBridge.getMIDletAccess(midlet).startApp();
        Thread.sleep(400);
        assertTrue(getInt("flags") > flags);
    }

    @Test
    public void menusAndRidePlayTheirTracks() throws Exception
    {
        Object[] sounds = (Object[]) phone.get("sounds");
        phone.titleMenu();
        Thread.sleep(200);
        // Each screen's track is expected in its own slot of SoundManager.playing: slot 1 for the
        // title menu and slot 3 for the ride.
        assertSame(sounds[2], ((Object[]) phone.get("SoundManager.playing"))[1]);
        choose(0x3E8);
        phone.waitFor(GAME);
        Thread.sleep(600);
        assertSame(sounds[4], ((Object[]) phone.get("SoundManager.playing"))[3]);
    }

    @Test
    public void anErrorIsShownByItsTextUntilAKey() throws Exception
    {
        phone.key(Phone.SELECT);
        phone.waitFor(TITLE);
        // Clearing menuXml makes the next menu build throw. The exception's text lands in error,
        // and one more key ends the game.
        phone.set("menuXml", null);
        phone.key(Phone.SELECT);
        assertTrue(String.valueOf(phone.get("error")).startsWith("java.lang.NullPointerException"));
        phone.key(Phone.SELECT);
        assertEquals(Boolean.FALSE, phone.get("isRunning"));
    }
}

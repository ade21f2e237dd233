import java.lang.reflect.Field;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

/**
 * Starts the MIDlet jar in the emulator, in this process, and plays it with the device's keys.
 * The game's classes live in the emulator's class loader, so their fields are reached by name.
 */
class Phone
{
    static final int SELECT = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    final MIDlet midlet;
    final Object canvas;

    private static boolean emulatorStarted;

    /** Starts the game with nothing saved. */
    Phone() throws Exception
    {
        this(false);
    }

    /**
     * Starts the game: the first time in a new emulator, later from the emulator's launcher,
     * which shows once the game has ended, as a player starts it again.
     */
    Phone(boolean keepSaved) throws Exception
    {
        MIDlet before = MIDletBridge.getCurrentMIDlet();
        if (!emulatorStarted)
        {
            emulatorStarted = true;
            new Thread(() -> org.microemu.app.Headless.main(new String[] { "--appclassloader", "delegating",
                    "target/surf.jar" })).start();
        }
        else
        {
            try
            {
                if (!keepSaved)
                {
                    RecordStore.deleteRecordStore("state");
                }
            }
            catch (RecordStoreNotFoundException e)
            {
            }
            DisplayAccess launcher = MIDletBridge.getMIDletAccess(before).getDisplayAccess();
            launcher.keyPressed(SELECT);
            launcher.keyReleased(SELECT);
        }
        MIDlet m = null;
        for (int i = 0; i < 200 && (m == null || m == before || !m.getClass().getName().equals("ByrningSpears")); i++)
        {
            Thread.sleep(50);
            m = MIDletBridge.getCurrentMIDlet();
        }
        midlet = m;
        for (int i = 0; i < 100 && !current().getClass().getName().equals("PuzzleScreen"); i++)
        {
            Thread.sleep(50);
        }
        canvas = current();
        waitFor(6);
    }

    DisplayAccess display()
    {
        return MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
    }

    Displayable current()
    {
        return Display.getDisplay(midlet).getCurrent();
    }

    /** Presses the key for about two ticks, then lets it go. */
    void key(int code) throws Exception
    {
        hold(code, 220);
    }

    void hold(int code, int millis) throws Exception
    {
        DisplayAccess display = display();
        display.keyPressed(code);
        Thread.sleep(millis);
        display.keyReleased(code);
        Thread.sleep(120);
    }

    int state() throws Exception
    {
        return ((Integer) get("screenState")).intValue();
    }

    void waitFor(int state) throws Exception
    {
        for (int i = 0; i < 300 && state() != state; i++)
        {
            Thread.sleep(50);
        }
        if (state() != state)
        {
            throw new AssertionError("state " + state() + " instead of " + state + ", error " + get("error"));
        }
    }

    /** Opens the title menu from the demo. */
    void titleMenu() throws Exception
    {
        key(SELECT);
        waitFor(1);
        key(SELECT);
        waitFor(100);
    }

    /**
     * A field of the canvas, of an object in a canvas field ("logic.tick") or a static field of
     * another game class ("SoundManager.playing").
     */
    Object get(String path) throws Exception
    {
        int dot = path.lastIndexOf('.');
        Object owner = dot < 0 ? canvas : owner(path.substring(0, dot));
        return field(owner, path.substring(dot + 1)).get(owner);
    }

    void set(String path, Object value) throws Exception
    {
        int dot = path.lastIndexOf('.');
        Object owner = dot < 0 ? canvas : owner(path.substring(0, dot));
        field(owner, path.substring(dot + 1)).set(owner, value);
    }

    private Object owner(String name) throws Exception
    {
        return Character.isUpperCase(name.charAt(0))
                ? Class.forName(name, true, canvas.getClass().getClassLoader()) : get(name);
    }

    static Field field(Object owner, String name) throws Exception
    {
        for (Class<?> c = owner instanceof Class ? (Class<?>) owner : owner.getClass(); c != null; c = c.getSuperclass())
        {
            try
            {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            }
            catch (NoSuchFieldException e)
            {
            }
        }
        throw new NoSuchFieldException(name);
    }

    /** Ends the game as the emulator does, unless it ended itself, and waits for the launcher. */
    void stop() throws Exception
    {
        if (MIDletBridge.getMIDletContext(midlet) != null && get("isRunning") == Boolean.TRUE)
        {
            MIDletBridge.getMIDletAccess(midlet).destroyApp(true);
            ((Thread) field(midlet, "gameThread").get(null)).join(2000);
            midlet.notifyDestroyed();
        }
        ended();
    }

    /** Waits for the game to end itself, until the launcher shows. */
    void ended() throws Exception
    {
        for (int i = 0; i < 40 && MIDletBridge.getCurrentMIDlet() == midlet; i++)
        {
            Thread.sleep(50);
        }
        Thread.sleep(200);
    }
}

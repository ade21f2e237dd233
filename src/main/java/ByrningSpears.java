/*
 * MIDlet entry point that creates one puzzle canvas, shows it and runs it on its own thread. It
 * then forwards lifecycle calls: pausing hides the canvas, resuming after a pause notifies it
 * again, and destroying it shuts it down.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class ByrningSpears extends MIDlet
{
    private static Display display;
    private static GameScreen canvas;
    private static Thread gameThread;
    private static boolean paused;

    public ByrningSpears()
    {
        display = Display.getDisplay(this);
        canvas = new PuzzleScreen(this);
        display.setCurrent(canvas);
        gameThread = new Thread(canvas);
        gameThread.start();
    }

    public void startApp()
    {
        display.setCurrent(canvas);
        // showNotify is called only when resuming after pauseApp, not on the first start, because
        // paused begins false.
        if(paused)
        {
            canvas.showNotify();
        }
        paused = false;
    }

    public void pauseApp()
    {
        paused = true;
        canvas.hideNotify();
    }

    public void destroyApp(boolean unconditional)
    {
        canvas.shutdown();
    }
}

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.midlet.MIDlet;

/**
 * The phone's side of the game: the menu font, the help text, the text screen and the vibrator.
 */
/* package (dev) */ class Device
{
    static final Font font1 = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    static final int FONT_HEIGHT = font1.getHeight();

    static String tutorialText;

    private static Display display;
    private static Displayable screen;

    /* package (dev) */ static void init(MIDlet midlet, Displayable screen_) throws Exception
    {
        display = Display.getDisplay(midlet);
        screen = screen_;
        tutorialText = XmlNode.read(Device.class, "/help.txt");
    }

    /**
     * Shows the text until the user dismisses it, then the game screen again.
     */
    /* package (dev) */ static void showText(String text)
    {
        Alert alert = new Alert(null, text, null, null);
        alert.setTimeout(Alert.FOREVER);
        display.setCurrent(alert, screen);
    }

    // In tenths of a second: 2 is a short, 6 a long vibration.
    /* package (dev) */ static void vibrate(int tenths)
    {
        display.vibrate(tenths * 100);
    }
}

/*
 * Draws a loading screen with a centred logo image, a thin progress bar and optional text lines
 * read from MIDlet properties. layout computes every position once and sets ready, and paint does
 * nothing until then. With the last flag set, paint clears the screen and draws the background,
 * logo, empty bar and text. Otherwise it draws only the filled part of the bar, so callers can
 * update progress cheaply over an earlier full paint.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

class LoadingBar
{
    static final Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    static final int lineHeight = font.getHeight() + 1;

    protected int screenWidth = 0;
    protected int screenHeight = 0;
    protected Image logo;

    protected String[] loadingText;

    protected int logoX;
    protected int logoY;        
    protected int barX;
    protected int barY;
    protected int barWidth;
    protected int barHeight;
    protected int textY;

    protected boolean ready = false;

    LoadingBar(int width, int height, MIDlet owner) throws Exception
    {
        layout(width, height, owner);
    }

    public void layout(int width, int height, MIDlet owner) throws Exception
    {
        logo = Image.createImage("/GmodeLogo.png");

        logo.getWidth();
        logo.getHeight();

        loadLoadingText(owner);

        screenWidth = width;
        screenHeight = height;

        barWidth = (screenWidth * 8) / 10;
        barHeight = 2;
        
        // The text block reserves one line per text entry plus one spare line, so three entries
        // take 4 * lineHeight at the bottom of the screen; with no text it takes zero.
        int multiLineTextHeight = loadingText != null ? lineHeight * (loadingText.length + 1) : 0;

        logoX = (screenWidth - logo.getWidth()) / 2;
        logoY = (screenHeight - multiLineTextHeight - logo.getHeight()) / 2;

        barWidth = (screenWidth * 8) / 10;
        barHeight = 2;
        barX = (screenWidth - barWidth) / 2;
        // The bar sits four fifths of the way down the space above the text. For example, with
        // height 200 and no text, 4 * (200 - 0 - 2) / 5 = 158.
        barY = 4 * (screenHeight - multiLineTextHeight - barHeight) / 5;
        textY = screenHeight - multiLineTextHeight;

        ready = true;
    }

    private void loadLoadingText(MIDlet owner)
    {
        loadingText = null;
        if (owner == null)
            return;

        try
        {
            int count = 0;
            // Counts consecutively numbered properties starting at 1, so a gap in the numbering
            // ends the count and later entries are ignored.
            while (owner.getAppProperty("GmodeLoadingText-" + (count + 1)) != null)
            {
                count++;
            }

            if (count == 0)
                return;

            loadingText = new String[count];
            for (int i = 0; i < count; i++)
            {
                loadingText[i] = owner.getAppProperty("GmodeLoadingText-" + (i + 1));
            }
        }
        catch (Exception m)
        {
            loadingText = null;
        }
    }

    public void paint(Graphics g, int dignuto, int ukupno, boolean iscrtaj)
    {
        if (!ready)
            return;

        // Clamps progress so the filled width never exceeds the bar.
        if (dignuto > ukupno)
            dignuto = ukupno;

        if (iscrtaj)
        {
            g.setColor(0);
            g.fillRect(0, 0, screenWidth, screenHeight);

            g.drawImage(logo, logoX, logoY, Graphics.TOP | Graphics.LEFT);

            // progress bar - podloga
            g.setColor(0x428cad);
            g.drawRect(barX - 1, barY - 1, barWidth + 1, barHeight + 1);
            g.setColor(0x634242);
            g.fillRect(barX, barY, barWidth, barHeight);

            if (loadingText != null)
            {
                g.setFont(font);

                g.setColor(0xffffff);
                for (int i = 0; i < loadingText.length; i++)
                {
                    g.drawString(loadingText[i], screenWidth / 2, textY + i * lineHeight,
                            Graphics.TOP | Graphics.HCENTER);
                }
            }
        }

        if (ukupno != 0)
        {
            // Linija progresa
            g.setColor(0x6363FF);
            // The filled width is proportional: with barWidth 96 and 3 of 4 done it is 72 pixels.
            // The ukupno check avoids dividing by zero.
            g.fillRect(barX, barY, (barWidth * dignuto) / ukupno, barHeight);
        }
    }
}

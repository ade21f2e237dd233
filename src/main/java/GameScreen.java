import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * The game's framework: a full-screen canvas whose thread runs the game one tick at a time. Each
 * tick latches the keys, hands the current state to handleCommand, feeds the sound and draws the
 * frame into an image that paint shows, so the game's state is only touched by its own thread.
 * The soft key bar runs along the top of the screen; the body lies below it.
 */
abstract class GameScreen extends Canvas implements Runnable
{
    static final int TICK = 100;
    static final int BUTTON_HEIGHT = 24;
    static final int LIST_ROW_HEIGHT = Device.FONT_HEIGHT + 4;
    static final String STORE = "state";

    MIDlet midlet;
    boolean isRunning = true;
    private boolean hidden;
    private long shownAt;
    private boolean destroyed;
    private String error;

    // Ticks run so far
    int flags;

    // Key bits: 0x01 select, 0x02 up, 0x04 down, 0x08 left, 0x10 right, 0x20 left soft key, 0x40
    // right soft key, 0x80 any other key. keyState holds those pressed since the last tick,
    // pressedKeys those held (or pressed) at this tick.
    int keyState;
    int pressedKeys;
    private int newKeys;
    private int heldKeys;

    int screenState;
    int lastAction;
    String savedText;

    int screenWidth;
    int screenHeight;
    int bodyTop;
    int screenBodyHeight;
    int gameTop;
    int gameHeight;
    private int viewTop;
    private int viewHeight;
    private int clipTop;
    private int clipHeight;
    private boolean blank;
    private Image frame;

    private Font font = Device.font1;
    // soft key text, menu, scroll thumb, soft key bar, error screen, error text, scroll bar, unused
    private int[] palette = { 0xFFFFFF, 0xFFFFFF, 0x999999, 0, 0, 0xFF0000, 0xCCCCCC, 0 };

    private LoadingBar loadingBar;
    private int progress;
    private int progressMax;

    MenuItem[] menuItems;
    int selectedIndex;
    int screenTextWidth;
    int scoreColumnX;
    private int menuTop;
    private int menuHeight;
    private int menuScroll;

    GameScreen(MIDlet midlet)
    {
        this.midlet = midlet;
        setFullScreenMode(true);
    }

    abstract void init() throws Exception;

    abstract void handleCommand(int command) throws Exception;

    abstract void onLeaveState(int state) throws Exception;

    abstract void onEnterState(int state) throws Exception;

    abstract void pause();

    abstract void readState(DataInputStream ds);

    abstract void writeState(DataOutputStream ds);

    abstract void updateMenuItem(MenuItem item) throws Exception;

    abstract void handleItemKey(MenuItem item, int key) throws Exception;

    abstract void drawButton(Graphics g, int id, int x, int y) throws Exception;

    abstract void drawList(Graphics g, String[] items, int id, int x, int y) throws Exception;

    abstract void drawMenuItem(Graphics g, MenuItem item, int x, int y, boolean isThumb) throws Exception;

    abstract void drawScore(Graphics g, int id, int x, int y) throws Exception;

    abstract void drawScreen(Graphics g, int screen, boolean full) throws Exception;

    //--------------------------------------------------------------------------
    // Life
    //--------------------------------------------------------------------------
    public void run()
    {
        try
        {
            // Loading waits until the screen shows, and a tick more: the emulator finds images
            // through the MIDlet it has started, which it does just after building it.
            while (isRunning && !isShown())
            {
                Thread.sleep(TICK);
            }
            Thread.sleep(TICK);
            screenWidth = getWidth();
            screenHeight = getHeight();
            frame = Image.createImage(screenWidth, screenHeight);
            bodyTop = Device.FONT_HEIGHT + 2;
            screenBodyHeight = screenHeight - bodyTop;
            gameTop = bodyTop;
            gameHeight = screenBodyHeight;
            screenTextWidth = screenWidth - 4;
            scoreColumnX = screenTextWidth;
            setViewport(bodyTop, screenBodyHeight);
            setMenuArea(bodyTop, screenBodyHeight);

            Device.init(midlet, this);
            SoundManager.enabled = true;
            SoundManager.flags = 3;
            SoundManager.volume = 60;
            SoundManager.defaultVolume = 60;
            SoundManager.init(this);
            SoundPlayer.setOwner(this);

            init();
            loadState();
            handleCommand(-1);
            while (isRunning)
            {
                long start = System.currentTimeMillis();
                if (!hidden && isShown())
                {
                    synchronized (this)
                    {
                        keyState = newKeys;
                        newKeys = 0;
                        pressedKeys = heldKeys | keyState;
                    }
                    handleCommand(screenState);
                    SoundManager.process();
                    flags++;
                    render();
                }
                long rest = TICK - (System.currentTimeMillis() - start);
                Thread.sleep(rest > 0 ? rest : 1);
            }
        }
        catch (Throwable e)
        {
            // Shown by toString, which alone carries a ContextException's text, until a key.
            error = e.toString();
            render();
            getKey(0);
        }
        if (!destroyed)
        {
            shutdown();
            midlet.notifyDestroyed();
        }
    }

    /**
     * Stops the loop, the sound, and saves the state.
     */
    void shutdown()
    {
        destroyed = true;
        isRunning = false;
        SoundManager.stopAll();
        try
        {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            writeState(new DataOutputStream(bytes));
            byte[] data = bytes.toByteArray();
            RecordStore store = RecordStore.openRecordStore(STORE, true);
            if (store.getNumRecords() == 0)
            {
                store.addRecord(data, 0, data.length);
            }
            else
            {
                store.setRecord(1, data, 0, data.length);
            }
            store.closeRecordStore();
        }
        catch (Exception e)
        {
        }
    }

    private void loadState()
    {
        try
        {
            RecordStore store = RecordStore.openRecordStore(STORE, true);
            if (store.getNumRecords() > 0)
            {
                readState(new DataInputStream(new ByteArrayInputStream(store.getRecord(1))));
            }
            store.closeRecordStore();
        }
        catch (Exception e)
        {
        }
    }

    protected void showNotify()
    {
        shownAt = System.currentTimeMillis();
        hidden = false;
        refresh();
    }

    protected void hideNotify()
    {
        // The emulator follows each showing of the screen that is already current with a hide of
        // it, while it stays shown; that one is let pass.
        if (isShown() && System.currentTimeMillis() - shownAt < TICK)
        {
            return;
        }
        hidden = true;
        pause();
        SoundManager.stopAll();
    }

    //--------------------------------------------------------------------------
    // Keys
    //--------------------------------------------------------------------------
    protected synchronized void keyPressed(int keyCode)
    {
        int bit = keyBit(keyCode);
        newKeys |= bit;
        heldKeys |= bit;
    }

    protected synchronized void keyReleased(int keyCode)
    {
        heldKeys &= ~keyBit(keyCode);
    }

    private int keyBit(int keyCode)
    {
        // The soft keys, and the number keys that stand for the directions and select.
        switch (keyCode)
        {
            case -6:
                return 0x20;
            case -7:
                return 0x40;
            case KEY_NUM5:
                return 0x01;
            case KEY_NUM2:
                return 0x02;
            case KEY_NUM8:
                return 0x04;
            case KEY_NUM4:
                return 0x08;
            case KEY_NUM6:
                return 0x10;
        }
        try
        {
            switch (getGameAction(keyCode))
            {
                case FIRE:
                    return 0x01;
                case UP:
                    return 0x02;
                case DOWN:
                    return 0x04;
                case LEFT:
                    return 0x08;
                case RIGHT:
                    return 0x10;
            }
        }
        catch (Exception e)
        {
        }
        return 0x80;
    }

    /**
     * Waits up to ticks ticks (0: no limit) for the next key. The right soft key gives 0x191
     * (exit), any other key or none gives 400 (stay).
     */
    int getKey(int ticks)
    {
        newKeys = 0;
        for (int i = 0; isRunning && newKeys == 0 && (ticks == 0 || i < ticks); i++)
        {
            try
            {
                Thread.sleep(TICK);
            }
            catch (InterruptedException e)
            {
            }
        }
        int key = newKeys;
        newKeys = 0;
        return (key & 0x40) != 0 ? 0x191 : 400;
    }

    //--------------------------------------------------------------------------
    // States
    //--------------------------------------------------------------------------
    void changeState(int state) throws Exception
    {
        onLeaveState(screenState);
        lastAction = screenState;
        screenState = state;
        onEnterState(state);
    }

    void setProgressMax(int max) throws Exception
    {
        progressMax = max;
        progress = 0;
        loadingBar = new LoadingBar(screenWidth, screenHeight, midlet);
    }

    void advanceProgress()
    {
        progress++;
        render();
    }

    void finishLoading()
    {
        loadingBar = null;
    }

    //--------------------------------------------------------------------------
    // Drawing
    //--------------------------------------------------------------------------
    protected void paint(Graphics g)
    {
        if (frame != null)
        {
            g.drawImage(frame, 0, 0, Graphics.TOP | Graphics.LEFT);
        }
    }

    // Draws the frame and asks for it to be shown. (The emulator's serviceRepaints can wait for
    // good, so it is not used.)
    private void render()
    {
        draw(frame.getGraphics());
        repaint();
    }

    private void draw(Graphics g)
    {
        if (error != null || blank)
        {
            g.setColor(palette[4]);
            g.fillRect(0, 0, screenWidth, screenHeight);
            if (error != null)
            {
                g.setColor(palette[5]);
                g.setFont(Device.font1);
                String[] lines = wrap(error, screenWidth - 4);
                for (int i = 0; i < lines.length; i++)
                {
                    g.drawString(lines[i], 2, 2 + i * Device.FONT_HEIGHT, Graphics.TOP | Graphics.LEFT);
                }
            }
            return;
        }
        if (loadingBar != null)
        {
            loadingBar.paint(g, progress, progressMax, true);
            return;
        }
        try
        {
            g.setFont(font);
            clipTop = viewTop;
            clipHeight = viewHeight;
            resetClip(g);
            drawScreen(g, screenState, true);

            // The soft key bar: the text before a '|' stands over the left soft key, the rest
            // over the right one.
            g.setClip(0, 0, screenWidth, screenHeight);
            g.setColor(palette[3]);
            g.fillRect(0, 0, screenWidth, bodyTop);
            if (savedText != null)
            {
                int split = savedText.indexOf('|');
                g.setColor(palette[0]);
                g.setFont(Device.font1);
                g.drawString(split < 0 ? savedText : savedText.substring(0, split), 2, 1,
                        Graphics.TOP | Graphics.LEFT);
                if (split >= 0)
                {
                    g.drawString(savedText.substring(split + 1), screenWidth - 2, 1, Graphics.TOP
                            | Graphics.RIGHT);
                }
            }
        }
        catch (Exception e)
        {
            error = e.toString();
        }
    }

    void refresh()
    {
        repaint();
    }

    /**
     * Paints the whole screen blank at once.
     */
    void clearScreen()
    {
        blank = true;
        render();
        blank = false;
    }

    void setViewport(int top, int height)
    {
        viewTop = top;
        viewHeight = height;
    }

    void setSoftkey(String text)
    {
        savedText = text;
    }

    void setFont(int face)
    {
        font = face == 0 ? Device.font1 : Font.getDefaultFont();
    }

    void setPalette(int c0, int c1, int c2, int c3, int c4, int c5, int c6, int c7)
    {
        palette = new int[] { c0, c1, c2, c3, c4, c5, c6, c7 };
    }

    /**
     * Colour index of count between from and to, channel by channel.
     */
    static int blend(int from, int to, int index, int count)
    {
        int color = 0;
        for (int shift = 0; shift < 24; shift += 8)
        {
            int a = (from >> shift) & 0xFF;
            int b = (to >> shift) & 0xFF;
            color |= (a + (b - a) * index / count) << shift;
        }
        return color;
    }

    /**
     * Narrows the clip to the rectangle; true when any of it is visible.
     */
    boolean isHit(Graphics g, int x, int y, int width, int height)
    {
        g.clipRect(x, y, width, height);
        return g.getClipWidth() > 0 && g.getClipHeight() > 0;
    }

    void resetClip(Graphics g)
    {
        g.setClip(0, clipTop, screenWidth, clipHeight);
    }

    // Splits text at spaces into lines no wider than width; a longer word stands alone.
    static String[] wrap(String text, int width)
    {
        Vector lines = new Vector();
        int start = 0;
        while (start < text.length())
        {
            int end = text.length();
            while (Device.font1.substringWidth(text, start, end - start) > width)
            {
                int space = text.lastIndexOf(' ', end - 1);
                if (space <= start)
                {
                    break;
                }
                end = space;
            }
            lines.addElement(text.substring(start, end));
            start = end + 1;
        }
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }

    //--------------------------------------------------------------------------
    // Menus
    //--------------------------------------------------------------------------
    void setMenu(XmlNode xml) throws Exception
    {
        menuItems = new MenuItem[xml.children.length];
        for (int i = 0; i < menuItems.length; i++)
        {
            menuItems[i] = new MenuItem(xml.children[i]);
        }
        selectedIndex = 0;
        menuScroll = 0;
        layoutMenu();
    }

    void layoutMenu() throws Exception
    {
        int valueWidth = Device.font1.stringWidth("< 100 >") + 4;
        for (int i = 0; i < menuItems.length; i++)
        {
            MenuItem item = menuItems[i];
            boolean hasValue = item.type == MenuItem.VALUE || item.type == MenuItem.SCORE;
            item.lines = wrap(item.text, screenTextWidth - 12 - (hasValue ? valueWidth : 0));
            item.rows = item.lines.length;
        }
        refreshMenu();
    }

    /**
     * Puts each item back in its own state, lets updateMenuItem hide it or give it its value, and
     * keeps the cursor on a selectable item.
     */
    void refreshMenu() throws Exception
    {
        for (int i = 0; i < menuItems.length; i++)
        {
            menuItems[i].state = menuItems[i].ownState;
            updateMenuItem(menuItems[i]);
        }
        if (!menuItems[selectedIndex].isSelectable() && !moveCursor(1))
        {
            moveCursor(-1);
        }
    }

    void setMenuArea(int top, int height)
    {
        menuTop = top;
        menuHeight = height;
        menuScroll = 0;
    }

    void clearState()
    {
        menuItems = null;
        selectedIndex = 0;
        menuScroll = 0;
        keyState = 0;
        pressedKeys = 0;
        newKeys = 0;
        heldKeys = 0;
    }

    private int itemHeight(MenuItem item)
    {
        if (item.state == 2)
        {
            return 0;
        }
        if (item.type == MenuItem.BUTTON)
        {
            return BUTTON_HEIGHT;
        }
        if (item.type == MenuItem.LIST)
        {
            return LIST_ROW_HEIGHT;
        }
        return item.rows * Device.FONT_HEIGHT;
    }

    private boolean moveCursor(int step)
    {
        for (int i = selectedIndex + step; 0 <= i && i < menuItems.length; i += step)
        {
            if (menuItems[i].isSelectable())
            {
                selectedIndex = i;
                return true;
            }
        }
        return false;
    }

    /**
     * Reads this tick's keys as a menu command: 110/111 cursor up/down, 211/210 left/right on a
     * value item, 2 select, a command item's id, 0 back (either soft key), -1 nothing.
     */
    int getCommand() throws Exception
    {
        if (menuItems == null)
        {
            return -1;
        }
        MenuItem item = menuItems[selectedIndex];
        if ((keyState & 0x60) != 0)
        {
            return 0;
        }
        if ((keyState & 0x02) != 0)
        {
            return moveCursor(-1) ? 110 : -1;
        }
        if ((keyState & 0x04) != 0)
        {
            return moveCursor(1) ? 111 : -1;
        }
        if ((keyState & 0x18) != 0 && item.type == MenuItem.VALUE)
        {
            int key = (keyState & 0x10) != 0 ? 210 : 211;
            handleItemKey(item, key);
            refreshMenu();
            return key;
        }
        if ((keyState & 0x01) != 0)
        {
            return item.type == MenuItem.COMMAND ? item.id : 2;
        }
        return -1;
    }

    /**
     * Draws the menu in its area, moved down by y, scrolled so that the selected item shows.
     */
    void drawMenu(Graphics g, int x, int y) throws Exception
    {
        int top = menuTop + y;
        int total = 0;
        int selectedTop = 0;
        for (int i = 0; i < menuItems.length; i++)
        {
            if (i == selectedIndex)
            {
                selectedTop = total;
            }
            total += itemHeight(menuItems[i]);
        }
        if (selectedTop < menuScroll)
        {
            menuScroll = selectedTop;
        }
        int selectedBottom = selectedTop + itemHeight(menuItems[selectedIndex]);
        if (selectedBottom > menuScroll + menuHeight)
        {
            menuScroll = selectedBottom - menuHeight;
        }

        g.setColor(palette[1]);
        g.fillRect(x, top, screenWidth, menuHeight);
        int viewClipTop = clipTop;
        int viewClipHeight = clipHeight;
        clipTop = top;
        clipHeight = menuHeight;
        int rowY = top - menuScroll;
        for (int i = 0; i < menuItems.length; i++)
        {
            MenuItem item = menuItems[i];
            int height = itemHeight(item);
            resetClip(g);
            if (height > 0 && isHit(g, x, rowY, screenWidth, height))
            {
                if (item.type == MenuItem.BUTTON)
                {
                    drawButton(g, item.id, x, rowY);
                }
                else if (item.type == MenuItem.LIST)
                {
                    drawList(g, item.lines, item.id, x, rowY);
                }
                else
                {
                    drawMenuItem(g, item, x, rowY, i == selectedIndex);
                    if (item.type == MenuItem.SCORE)
                    {
                        drawScore(g, item.id, x, rowY);
                    }
                }
            }
            rowY += height;
        }
        resetClip(g);
        if (total > menuHeight)
        {
            g.setColor(palette[6]);
            g.fillRect(screenTextWidth, top, screenWidth - screenTextWidth, menuHeight);
            g.setColor(palette[2]);
            g.fillRect(screenTextWidth, top + menuScroll * menuHeight / total, screenWidth - screenTextWidth,
                    menuHeight * menuHeight / total);
        }
        clipTop = viewClipTop;
        clipHeight = viewClipHeight;
        resetClip(g);
    }

    /**
     * The value column of a value item, right-aligned at x, in the colour drawMenuItem chose.
     */
    void drawItemContent(Graphics g, MenuItem item, int x, int y, boolean isThumb) throws Exception
    {
        if (item.type == MenuItem.VALUE)
        {
            g.drawString(isThumb ? "< " + item.value + " >" : "" + item.value, x, y, Graphics.TOP | Graphics.RIGHT);
        }
    }
}

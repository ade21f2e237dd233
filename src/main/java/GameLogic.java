import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The ride, one step per 100 ms tick. height runs from the trough (0) to the lip (LIP); above it
 * the surfer is in the air. gap is the lead over the curl: the curl catches the surfer at 0 and
 * the shoulder ends at SHOULDER. Dropping gains speed (more with power), climbing and the trough
 * lose it; the curl's speed changes every 50 ticks, drawn from the seed.
 * images: 0 sky, 1 sun, 2 face, 3 lip foam, 4 curl, 5 surfer sliding, 6 climbing, 7 dropping,
 * 8 splash, 9 flat sea, 10 digit strip.
 */
/* package (dev) */ class GameLogic implements ColorTable
{
    static Image[] images = new Image[11];
    static Image[] trickImages = new Image[10];
    static String[] gameTexts;
    static int finalScore;

    static final int LIP = 1024;
    static final int SHOULDER = 16384;

    int power;
    int agility;
    int focus;
    int limit;
    int mode;
    int rnd;
    int resultCode;
    int tick;
    int closing;
    int score;
    int height;
    int move;
    int speed;
    int gap;
    int curl;
    // In the air (height above LIP): vertical speed and spin in degrees.
    int lift;
    int spin;

    /* package (dev) */ void reset(int stamina, int power, int agility, int focus)
    {
        this.power = power;
        this.agility = agility;
        this.focus = focus;
        limit = 240 + stamina * 2;
        resultCode = -1;
        tick = 0;
        closing = 0;
        score = 0;
        height = LIP / 2;
        move = 0;
        speed = 136;
        gap = 6144;
        lift = 0;
        spin = 0;
    }

    /* package (dev) */ void setMode(int mode, int seed)
    {
        this.mode = mode;
        rnd = seed * 7919 + 17;
    }

    /**
     * One tick; dir bits: 1 up, 2 down, 4 trick. Once the ride is over every tick returns
     * 0x20000000, and the 20th after the end adds 0x40000000.
     */
    /* package (dev) */ int step(int dir)
    {
        if (resultCode >= 0)
        {
            return ++closing == 20 ? 0x60000000 : 0x20000000;
        }
        int status = 0;
        int end = -1;
        // A new section of the wave every 50 ticks, with its own curl speed.
        if (tick++ % 50 == 0)
        {
            rnd = rnd * 1103515245 + 12345;
            curl = 120 + (rnd >>> 16) % 48;
        }
        if (height > LIP)
        {
            int rate = 36 + focus * 9 / 25;
            height += lift;
            lift -= 8;
            if ((dir & 4) != 0)
            {
                spin += rate;
                if (spin % 360 < rate)
                {
                    status |= 0x20000;
                }
            }
            // Back on the face: clean within a few degrees of a whole turn, 250 a turn.
            if (height <= LIP)
            {
                height = LIP - 1;
                move = -1;
                if (Math.abs((spin + 180) % 360 - 180) > rate + 8)
                {
                    end = 1;
                }
                else
                {
                    score += (spin + 180) / 360 * 250;
                    status |= 0x01080000;
                }
            }
        }
        else
        {
            int rate = 56 + agility / 4;
            int last = move;
            move = (dir & 1) != 0 ? rate : (dir & 2) != 0 ? -rate : -24;
            if (move > 0 && last <= 0 && height < LIP / 4)
            {
                status |= 0x40000;
            }
            int drop = height;
            height = Math.max(0, height + move);
            drop -= height;
            speed += drop > 0 ? drop * (20 + power / 20) / 64 : drop / 8;
            speed -= height > 0 ? speed / 32 : (speed - 80) / 16;
            if (height >= LIP)
            {
                if ((dir & 4) == 0)
                {
                    end = 2;
                }
                else
                {
                    height = LIP + 1;
                    lift = 32 + power / 2;
                    spin = 0;
                    status |= 0x10000;
                }
            }
        }
        gap += speed - curl;
        // The pocket, near the curl, scores up to 9 a tick.
        score += 1 + Math.max(0, SHOULDER / 2 - gap) / 1024;
        if (end < 0)
        {
            end = gap <= 0 ? 1 : gap >= SHOULDER ? 3 : mode != 1 && tick >= limit ? 0 : -1;
        }
        if (end >= 0)
        {
            resultCode = end;
            finalScore = score;
            status |= end == 1 ? 0x22100000 : 0x20100000;
        }
        return status;
    }

    /* package (dev) */ void draw(Graphics g)
    {
        int x = g.getClipX();
        int y = g.getClipY();
        int w = g.getClipWidth();
        int h = g.getClipHeight();
        int lipY = y + h / 3;
        int trough = y + h - 24;
        int curlX = x + w / 8;
        g.setColor(0x99CCFF);
        g.fillRect(x, y, w, h);
        g.drawImage(images[0], x, y, Graphics.TOP | Graphics.LEFT);
        g.drawImage(images[1], x + w - 8, y + 20, Graphics.TOP | Graphics.RIGHT);
        g.setColor(0x3388BB);
        g.fillRect(x, lipY, w, trough - lipY);
        g.drawImage(images[2], x + w, trough, Graphics.BOTTOM | Graphics.RIGHT);
        g.setColor(0x115588);
        g.fillRect(x, trough, w, y + h - trough);
        g.drawImage(images[9], x, trough, Graphics.TOP | Graphics.LEFT);
        g.setColor(0xFFFFFF);
        g.fillRect(x, lipY - 3, w, 4);
        g.drawImage(images[3], curlX, lipY, Graphics.BOTTOM | Graphics.LEFT);
        g.fillTriangle(x, lipY - 12, curlX + 16, lipY - 12, x, trough);
        g.drawImage(images[4], curlX + 16, lipY - 12, Graphics.TOP | Graphics.RIGHT);

        int sx = curlX + gap * (x + w - curlX) / SHOULDER;
        int sy = trough - height * (trough - lipY) / LIP;
        if (resultCode == 1 || resultCode == 2)
        {
            g.fillArc(sx - 12, sy - 16, 24, 20, 0, 180);
            g.drawImage(images[8], sx, sy, Graphics.BOTTOM | Graphics.HCENTER);
        }
        else
        {
            g.setColor(0xFFCC33);
            g.fillRect(sx - 8, sy - 2, 16, 3);
            g.drawImage(height > LIP ? trickImages[spin * 10 / 360 % 10]
                    : images[move > 0 ? 6 : move < -24 ? 7 : 5], sx, sy - 2,
                    Graphics.BOTTOM | Graphics.HCENTER);
        }

        g.setColor(0);
        g.drawString("" + score, x + 2, y + 2, Graphics.TOP | Graphics.LEFT);
        if (mode != 1)
        {
            g.drawString("" + (limit - tick + 9) / 10, x + w - 2, y + 2, Graphics.TOP | Graphics.RIGHT);
        }
        if (resultCode >= 0)
        {
            g.setColor(0xFFFFFF);
            g.fillRect(x, y + h / 2 - 2, w, g.getFont().getHeight() + 4);
            g.setColor(0);
            g.drawString(gameTexts[resultCode], x + w / 2, y + h / 2, Graphics.TOP | Graphics.HCENTER);
        }
    }

    /* package (dev) */ static int scoreWidth(int score, int size)
    {
        int n = 1;
        while ((score /= 10) > 0)
        {
            n++;
        }
        return n * digitWidth[size];
    }

    /* package (dev) */ static void drawScore(Graphics g, int rightX, int topY, int score, int size)
    {
        int w = digitWidth[size];
        int cx = g.getClipX();
        int cy = g.getClipY();
        int cw = g.getClipWidth();
        int ch = g.getClipHeight();
        do
        {
            rightX -= w;
            g.clipRect(rightX, topY, w, digitHeight[size]);
            g.drawImage(images[10], rightX - digitX[size] - score % 10 * w, topY - digitY[size],
                    Graphics.TOP | Graphics.LEFT);
            g.setClip(cx, cy, cw, ch);
            score /= 10;
        }
        while (score > 0);
    }
}

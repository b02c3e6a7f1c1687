/*
 * Turns keypad codes and pointer strokes into the six game keys for a subclass's press, tap and
 * longTap. A stroke is read in event order: pointerPressed stores its start point and time,
 * pointerDragged updates the end, and pointerReleased sorts it into a tap, a long tap or a swipe.
 * Menu calls stop before showing the menu, and New game calls restart and then repaints.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

// Common shell for each puzzle: canvas with Menu / New game commands
// and both keypad and touch input mapped to abstract game keys.
public abstract class Pad extends Canvas implements CommandListener {
    /**
     * The directions are 1 to 4 so callers can test them as one range, and map returns 0 for no
     * game key.
     */
    public static final int UPK = 1, LEFTK = 2, RIGHTK = 3,
    DOWNK = 4, FIREK = 5, FLAGK = 6;
    protected SymbianGames app;
    protected Font small = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    protected Font bold = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
    private Command cMenu = new Command("Menu", Command.BACK, 1);
    private Command cNew = new Command("New game", Command.SCREEN, 1);
    /**
     * Stroke start, latest point and press time, kept between pointer events.
     */
    private int tx0;
    private int ty0;
    private int tx1;
    private int ty1;
    private long tt0;

    protected Pad(SymbianGames app)
    {
        this.app = app;
        addCommand(cMenu);
        addCommand(cNew);
        setCommandListener(this);
    }

    public abstract String name();
    protected abstract void restart();
    protected abstract void press(int key);

    // called when leaving this game: stop any running animation
    public void stop()
    {
    }

    // called when the app resumes from a pause: start again what stop ended
    public void resume()
    {
    }

    public void commandAction(Command c, Displayable d)
    {
        if (c == cMenu)
        {
            // stop runs before the menu is shown so the game can halt its animation.
            stop();
            app.showMenu();
        }
        else if (c == cNew)
        {
            restart();
            repaint();
        }
    }

    protected void pointerPressed(int x, int y)
    {
        tx0 = x;
        ty0 = y;
        tx1 = x;
        ty1 = y;
        tt0 = System.currentTimeMillis();
    }

    protected void pointerDragged(int x, int y)
    {
        tx1 = x;
        ty1 = y;
    }

    protected void pointerReleased(int x, int y)
    {
        tx1 = x;
        ty1 = y;
        int dx = tx1 - tx0;
        int dy = ty1 - ty0;
        int ax = dx < 0 ? -dx : dx;
        int ay = dy < 0 ? -dy : dy;
        // A stroke under 14 pixels on both axes is a tap, or a long tap if held over 600 ms.
        // Longer strokes are swipes along their larger axis, and ties go vertical, so a release 30
        // pixels right and 10 up gives RIGHTK.
        if (ax < 14 && ay < 14)
        {
            if (System.currentTimeMillis() - tt0 > 600)
            {
                longTap(x, y);
            }
            else
            {
                tap(x, y);
            }
        }
        else if (ax > ay)
        {
            press(dx > 0 ? RIGHTK : LEFTK);
        }
        else
        {
            press(dy > 0 ? DOWNK : UPK);
        }
    }

    // tap: default = fire/open (games without a selection cursor)
    protected void tap(int x, int y)
    {
        press(FIREK);
    }

    // long tap: default = same as tap
    protected void longTap(int x, int y)
    {
        tap(x, y);
    }

    protected void keyPressed(int code)
    {
        int k = map(code);
        if (k != 0)
        {
            press(k);
        }
    }

    // auto-repeat only for movement keys
    protected void keyRepeated(int code)
    {
        // Only the four directions auto-repeat, so holding fire or flag acts once.
        int k = map(code);
        if (k < UPK || k > DOWNK)
        {
            return;
        }
        press(k);
    }

    private int map(int code)
    {
        int a = 0;
        try
        {
            // If getGameAction throws, a stays 0, which matches no game action, and the character
            // tests below decide.
            a = getGameAction(code);
        }
        catch (Exception e)
        {
        }
        if (a == UP)
        {
            return UPK;
        }
        if (a == DOWN)
        {
            return DOWNK;
        }
        if (a == LEFT)
        {
            return LEFTK;
        }
        if (a == RIGHT)
        {
            return RIGHTK;
        }
        if (a == FIRE)
        {
            return FIREK;
        }
        // These character fallbacks apply only when no game action matched.
        if (code == '2' || code == 'w' || code == 'W' || code == 'i' || code == 'I')
        {
            return UPK;
        }
        if (code == '8' || code == 's' || code == 'S' || code == 'k' || code == 'K')
        {
            return DOWNK;
        }
        if (code == '4' || code == 'a' || code == 'A' || code == 'j' || code == 'J')
        {
            return LEFTK;
        }
        if (code == '6' || code == 'd' || code == 'D' || code == 'l' || code == 'L')
        {
            return RIGHTK;
        }
        if (code == ' ' || code == '5' || code == '\n' || code == '\r')
        {
            return FIREK;
        }
        if (code == 'f' || code == 'F' || code == '0' || code == '*' || code == '#')
        {
            return FLAGK;
        }
        // keyPressed drops the 0 returned for unmapped keys.
        return 0;
    }

    // small utility: centered text
    protected void text(Graphics g, String s, int cx, int y, int color, Font f)
    {
        g.setFont(f);
        g.setColor(color);
        // The string is centred on cx by its pixel width, with y as its top edge.
        g.drawString(s, cx - f.stringWidth(s) / 2, y, Graphics.TOP | Graphics.LEFT);
    }
}

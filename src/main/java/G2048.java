/*
 * Runs a 4 x 4 sliding-tile game in which each cell holds an exponent: 0 is empty and v is a tile
 * showing 1 << v. A direction press calls compute to plan the move into nextTiles and the mv*
 * records. It then starts a thread whose run animates the slide, commits the board, adds gain to
 * score, spawns a tile and plays a pop through popScale. stop and restart bump gen so a running
 * thread quits at its next check, and busy refuses new moves until the animation ends.
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;

public class G2048 extends Pad implements Runnable {
    /**
     * Row-major board, index row * 4 + column, holding exponents, so 1 is the 2 tile and 11 is
     * 2048.
     */
    private int tiles[] = new int[16];
    // animation state for the current move
    private int nextTiles[] = new int[16];
    /**
     * One record per tile that moves in the planned move: source index, target index and the
     * exponent it carries. A merge adds two records with the same target, so there are never more
     * than 16 records.
     */
    private int mvFrom[] = new int[16];
    private int mvTo[] = new int[16];
    private int mvVal[] = new int[16];
    private boolean merged[] = new boolean[16];
    // display scale 100 = full; used for landing bounce and new-tile pop
    private int popScale[] = new int[16];
    private int moveCount;
    /**
     * Points from merges in the planned move, added to score only when run commits it.
     */
    private int gain;
    private int score;
    private int progress;
    /**
     * A thread copies this at start and returns at its next check once stop or restart has
     * incremented it.
     */
    private int gen;
    private boolean over;
    private boolean won;
    private boolean busy;
    /**
     * True from a slide's start until run commits the board; paint draws the move records instead
     * of tiles while it holds.
     */
    private boolean sliding;
    private int cell;
    private int gox;
    private int goy;
    private int moveDir;
    private Random rnd = new Random();
    /**
     * Indexed by exponent, with entry 0 the empty color; tile caps the index at 11, so 4096 and
     * above reuse the last color.
     */
    private static final int COLORS[] =
    {
        0x2a2a2a, 0xeee4da, 0xede0c8, 0xf2b179, 0xf59563, 0xf67c5f,
        0xf65e3b, 0xedcf72, 0xedcc61, 0xedc850, 0xedc53f, 0xedc22e
    };

    public G2048(SymbianGames app)
    {
        super(app);
    }

    public String name()
    {
        return "2048";
    }

    public void stop()
    {
        // Bumping gen makes a running thread return at its next check, and clearing busy lets a
        // later move or resume start a new one.
        gen++;
        busy = false;
    }

    // A slide that stop cut short plays again from the board it left; else the pop runs again.
    public void resume()
    {
        if (sliding)
        {
            busy = true;
            new Thread(this).start();
        }
        else
        {
            startPop();
        }
    }

    protected void restart()
    {
        gen++;
        busy = false;
        sliding = false;
        for (int i = 0; i < 16; i++)
        {
            tiles[i] = 0;
            popScale[i] = 100;
        }
        score = 0;
        over = false;
        won = false;
        // Both starting tiles begin at 40 percent scale and startPop grows them to 100; spawn
        // cannot return -1 on the freshly cleared board.
        int a = spawn();
        int b = spawn();
        if (a >= 0)
        {
            popScale[a] = 40;
        }
        if (b >= 0)
        {
            popScale[b] = 40;
        }
        startPop();
    }

    // place 2 (90%) or 4 (10%) on a random empty cell
    private int spawn()
    {
        // Counts empty cells, then takes the k-th one with k uniform in 0..n-1, so each empty cell
        // is equally likely; returns -1 on a full board.
        int n = 0;
        for (int i = 0; i < 16; i++)
            if (tiles[i] == 0)
            {
                n++;
            }
        if (n == 0)
        {
            return -1;
        }
        int k = rnd.nextInt(n);
        for (int i = 0; i < 16; i++)
        {
            if (tiles[i] == 0)
            {
                if (k == 0)
                {
                    // Exponent 2, the 4 tile, when nextInt(10) is 0, one chance in ten.
                    tiles[i] = rnd.nextInt(10) == 0 ? 2 : 1;
                    return i;
                }
                k--;
            }
        }
        return -1;
    }

    // flat index of line position for direction dir
    private int index(int dir, int line, int pos)
    {
        if (dir == LEFTK)
        {
            return line * 4 + pos;
        }
        if (dir == RIGHTK)
        {
            return line * 4 + 3 - pos;
        }
        if (dir == UPK)
        {
            return pos * 4 + line;
        }
        return (3 - pos) * 4 + line;
    }

    // compute a move into nextTiles + mv* arrays; true if anything moves
    private boolean compute(int dir)
    {
        // Each line is read from its leading edge without empties, and equal neighbours fold into
        // one tile of exponent + 1. Moving left, [1, 1, 2, 0] gives vals [1, 1, 2]; the pair
        // merges to 2 with gain 4 and the 2 stays, giving [2, 2, 0, 0]. A new tile never merges
        // again in the same move, because w skips both sources and compares vals rather than res.
        boolean movedAny = false;
        int vals[] = new int[4];
        int pos[] = new int[4];
        moveCount = 0;
        gain = 0;
        for (int i = 0; i < 16; i++)
        {
            merged[i] = false;
        }
        for (int line = 0; line < 4; line++)
        {
            int n = 0;
            for (int j = 0; j < 4; j++)
            {
                int p = index(dir, line, j);
                if (tiles[p] != 0)
                {
                    vals[n] = tiles[p];
                    pos[n] = p;
                    n++;
                }
            }
            int res[] = new int[4];
            int ri = 0;
            int w = 0;
            while (w < n)
            {
                int targetPos = index(dir, line, ri);
                if (w + 1 < n && vals[w] == vals[w + 1])
                {
                    res[ri] = vals[w] + 1;
                    gain += 1 << res[ri];
                    merged[targetPos] = true;
                    mvFrom[moveCount] = pos[w];
                    mvTo[moveCount] = targetPos;
                    mvVal[moveCount] = vals[w];
                    moveCount++;
                    mvFrom[moveCount] = pos[w + 1];
                    mvTo[moveCount] = targetPos;
                    mvVal[moveCount] = vals[w + 1];
                    moveCount++;
                    w += 2;
                }
                else
                {
                    res[ri] = vals[w];
                    mvFrom[moveCount] = pos[w];
                    mvTo[moveCount] = targetPos;
                    mvVal[moveCount] = vals[w];
                    moveCount++;
                    w++;
                }
                ri++;
            }
            // A line counts as moved if any cell differs from its result, so a packed line with no
            // equal neighbours reports no move.
            for (int j = 0; j < 4; j++)
            {
                int p = index(dir, line, j);
                nextTiles[p] = res[j];
                if (tiles[p] != res[j])
                {
                    movedAny = true;
                }
            }
        }
        return movedAny;
    }

    protected void press(int key)
    {
        // UPK to DOWNK are 1 to 4, exactly the four directions.
        if (key >= UPK && key <= DOWNK)
        {
            if (over || busy)
            {
                return;
            }
            // key is passed as the direction that index takes.
            if (!compute(key))
            {
                // A direction that changes nothing starts no slide and spawns no tile.
                return;
            }
            busy = true;
            sliding = true;
            progress = 0;
            new Thread(this).start();
        }
        else if (key == FIREK && over && !busy)
        {
            restart();
            repaint();
        }
    }

    private void frame(int ms)
    {
        // serviceRepaints finishes the paint before the sleep, so each step stays on screen about
        // ms milliseconds.
        repaint();
        serviceRepaints();
        try
        {
            Thread.sleep(ms);
        }
        catch (InterruptedException e)
        {}
    }

    public void run()
    {
        // Both animations share this Runnable; popMode is cleared at once so the next thread runs
        // a full move.
        if (popMode)
        {
            popMode = false;
            popOnly();
            return;
        }
        int g = gen;
        for (int s = 1; s <= 5; s++)
        {
            if (g != gen)
            {
                return;
            }
            // Five 20 ms frames give progress 20, 40, 60, 80 and 100.
            progress = s * 100 / 5;
            frame(20);
        }
        if (g != gen)
        {
            return;
        }
        // The board is committed only after the slide's last frame, so a slide cut short leaves
        // tiles unchanged and can be replayed.
        for (int i = 0; i < 16; i++)
        {
            tiles[i] = nextTiles[i];
            // merged tiles land slightly enlarged pop; shown full while sliding
            popScale[i] = merged[i] ? 130 : 100;
        }
        score += gain;
        for (int i = 0; i < 16; i++)
        {
            if (tiles[i] >= 11)
            {
                won = true;
            }
        }
        int newTile = spawn();
        if (newTile >= 0)
        {
            popScale[newTile] = 40;
        }
        // animate pop: landing tiles shrink to normal, new tile grows (4 frames)
        sliding = false;
        int startScale[] = new int[16];
        for (int i = 0; i < 16; i++)
        {
            startScale[i] = popScale[i];
        }
        for (int s = 0; s < 4; s++)
        {
            if (g != gen)
            {
                return;
            }
            for (int i = 0; i < 16; i++)
            {
                // The frames close three quarters, half, a quarter and none of the gap to 100. A
                // new tile at 40 shows 55, 70, 85 and 100, and a merged tile at 130 shows 122,
                // 115, 107 and 100.
                popScale[i] = 100 + ((startScale[i] - 100) * (3 - s)) / 4;
            }
            frame(25);
        }
        for (int i = 0; i < 16; i++)
        {
            popScale[i] = 100;
        }
        // The game ends when no direction would move. These probe calls overwrite nextTiles and
        // the move records, which paint ignores now that sliding is false.
        if (!compute(UPK) && !compute(DOWNK) && !compute(LEFTK) && !compute(RIGHTK))
        {
            over = true;
        }
        // Slot 1 is the one paint reads back from app.best as Best.
        app.report(1, score);
        busy = false;
        repaint();
    }

    // play a tile pop-in for a fresh board, no slide
    private boolean popMode;

    private void startPop()
    {
        // Set before the thread starts because run reads it first. busy keeps a slide from
        // starting until the pop ends.
        popMode = true;
        busy = true;
        new Thread(this).start();
    }

    private void popOnly()
    {
        // Uses the same four-frame interpolation as the end of run, but with no slide, score or
        // spawn.
        int g = gen;
        int startScale[] = new int[16];
        for (int i = 0; i < 16; i++)
        {
            startScale[i] = popScale[i];
        }
        for (int s = 0; s < 4; s++)
        {
            if (g != gen)
            {
                return;
            }
            for (int i = 0; i < 16; i++)
            {
                popScale[i] = 100 + ((startScale[i] - 100) * (3 - s)) / 4;
            }
            frame(25);
        }
        for (int i = 0; i < 16; i++)
        {
            popScale[i] = 100;
        }
        busy = false;
        repaint();
    }

    private void tile(Graphics g, int x, int y, int v, int scale)
    {
        // The tile is drawn at scale percent of cell and centred in it, so cell 58 with scale 40
        // gives s 23 and o 17. No label is drawn when s is 8 or less.
        int s = cell * scale / 100;
        int o = (cell - s) / 2;
        g.setColor(COLORS[v > 11 ? 11 : v]);
        g.fillRect(x + o, y + o, s, s);
        if (v > 0 && s > 8)
        {
            text(g, "" + (1 << v), x + cell / 2, y + cell / 2 - bold.getHeight() / 2,
                 v < 3 ? 0x333333 : 0xffffff, bold);
        }
    }

    protected void tap(int x, int y)
    {
        // Taps only start a new game after game over; swipes reach press through Pad.
        if (over && !busy)
        {
            restart();
            repaint();
        }
    }

    protected void paint(Graphics g)
    {
        int w = getWidth();
        int h = getHeight();
        int top = 16;
        g.setColor(0x1b1b1b);
        g.fillRect(0, 0, w, h);
        // Each cell is size plus a 2-pixel gap, fitted into the square below the 16-pixel score
        // line. At 240 x 320, size is 240 / 4 - 2 = 58, gox is 0 and goy is 16 + (304 - 240) / 2 =
        // 48.
        int size = (w < h - top ? w : h - top) / 4 - 2;
        if (size < 10)
        {
            size = 10;
        }
        cell = size;
        gox = (w - (size + 2) * 4) / 2;
        goy = top + (h - top - (size + 2) * 4) / 2;
        for (int i = 0; i < 16; i++)
        {
            g.setColor(0x2a2a2a);
            g.fillRect(gox + (i % 4) * (size + 2), goy + (i / 4) * (size + 2), size, size);
        }
        // Each move record is drawn progress percent of the way from source to target, so the two
        // halves of a merge meet at 100.
        if (sliding)
        {
            for (int m = 0; m < moveCount; m++)
            {
                int sx = gox + (mvFrom[m] % 4) * (size + 2);
                int sy = goy + (mvFrom[m] / 4) * (size + 2);
                int tx = gox + (mvTo[m] % 4) * (size + 2);
                int ty = goy + (mvTo[m] / 4) * (size + 2);
                tile(g, sx + (tx - sx) * progress / 100, sy + (ty - sy) * progress / 100,
                     mvVal[m], 100);
            }
        }
        else
        {
            for (int i = 0; i < 16; i++)
            {
                if (tiles[i] > 0)
                {
                    tile(g, gox + (i % 4) * (size + 2), goy + (i / 4) * (size + 2),
                         tiles[i], popScale[i]);
                }
            }
        }
        g.setFont(small);
        g.setColor(0xffffff);
        g.drawString("Score " + score + "   Best " + app.best[1], 3, 1, Graphics.TOP | Graphics.LEFT);
        if (over)
        {
            text(g, "No moves left", w / 2, h / 2 - 10, 0xffffff, bold);
            text(g, "Tap = new game", w / 2, h / 2 + 4, 0xf2b179, small);
        }
        else if (won)
        {
            g.setColor(0xedc22e);
            g.drawString("2048!", w - 40, 1, Graphics.TOP | Graphics.LEFT);
        }
    }
}

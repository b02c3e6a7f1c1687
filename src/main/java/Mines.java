/*
 * Runs a 9 x 9 minesweeper with 10 mines, each cell stored at index y * N + x in the mine, open
 * and flag arrays. Mines are planted on the first open, away from that cell, so the first open
 * always starts a flood fill. reveal opens connected zero cells and their borders and counts them
 * in opened. A game is won when opened reaches the safe-cell count and lost when a mine opens,
 * either directly or through chord. paint saves the cell size and origin that pick uses to map
 * taps to cells.
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;

public class Mines extends Pad {
    private static final int N = 9;
    private static final int MINES = 10;
    private boolean mine[] = new boolean[N * N];
    private boolean open[] = new boolean[N * N];
    private boolean flag[] = new boolean[N * N];
    private int cx;
    private int cy;
    /**
     * Count of flagged cells, used only for the mines-left counter, which goes negative if more
     * than MINES cells are flagged.
     */
    private int flags;
    /**
     * Safe cells opened so far; only reveal increments it.
     */
    private int opened;
    /**
     * gs, gox and goy are set by paint and read by pick.
     */
    private int gs;
    private int gox;
    private int goy;
    private boolean started;
    private boolean over;
    private boolean won;
    /**
     * Flood-fill stack of 4 * N * N = 324 cell indices; reveal stops pushing when it is nearly
     * full.
     */
    private int stack[] = new int[N * N * 4];
    private Random rnd = new Random();

    public Mines(SymbianGames app)
    {
        super(app);
    }

    public String name()
    {
        return "Minesweeper";
    }

    protected void restart()
    {
        for (int i = 0; i < N * N; i++)
        {
            mine[i] = false;
            open[i] = false;
            flag[i] = false;
        }
        // The cursor starts at the centre cell, and with started cleared the next open plants a
        // fresh field.
        cx = 4;
        cy = 4;
        flags = 0;
        opened = 0;
        started = false;
        over = false;
        won = false;
    }

    private int near(int x, int y)
    {
        // Counts mines among the neighbours that lie on the board, so a corner cell checks three.
        int c = 0;
        for (int dy = -1; dy <= 1; dy++)
            for (int dx = -1; dx <= 1; dx++)
            {
                int ax = x + dx;
                int ay = y + dy;
                if ((dx != 0 || dy != 0) && ax >= 0 && ay >= 0 && ax < N && ay < N
                        && mine[ay * N + ax])
                {
                    c++;
                }
            }
        return c;
    }

    // place mines after the first reveal, keeping that cell safe
    private void plant(int sx, int sy)
    {
        // Draws random cells until MINES new ones are found, rejecting the whole 3 x 3 block
        // around sx, sy, not just that cell. At most 9 cells are excluded, which leaves at least
        // 72 candidates for the 10 mines.
        int done = 0;
        while (done < MINES)
        {
            int x = rnd.nextInt(N);
            int y = rnd.nextInt(N);
            if (!mine[y * N + x] && (Math.abs(x - sx) > 1 || Math.abs(y - sy) > 1))
            {
                mine[y * N + x] = true;
                done++;
            }
        }
        started = true;
    }

    // iterative flood fill from a zero cell
    private void reveal(int sx, int sy)
    {
        // Pops a cell and skips it if it is open or flagged; otherwise it opens it, and if the
        // cell touches no mine it pushes its closed neighbours. The fill therefore stops at
        // numbered cells and at flags. A cell pushed twice by two zero neighbours is counted once,
        // because the open check runs on pop.
        int sp = 0;
        stack[sp++] = sy * N + sx;
        while (sp > 0)
        {
            int p = stack[--sp];
            int x = p % N;
            int y = p / N;
            if (open[p] || flag[p])
            {
                continue;
            }
            open[p] = true;
            opened++;
            if (near(x, y) == 0)
            {
                for (int dy = -1; dy <= 1; dy++)
                    for (int dx = -1; dx <= 1; dx++)
                    {
                        int ax = x + dx;
                        int ay = y + dy;
                        // The sp bound keeps pushes inside stack; the centre cell itself is never
                        // pushed, since it was just opened.
                        if (ax >= 0 && ay >= 0 && ax < N && ay < N
                                && !open[ay * N + ax] && sp < stack.length - 1)
                        {
                            stack[sp++] = ay * N + ax;
                        }
                    }
            }
        }
    }

    protected void press(int key)
    {
        // After a game ends, only FIRE acts, and it starts a new game.
        if (over)
        {
            if (key == FIREK)
            {
                restart();
                repaint();
            }
            return;
        }
        if (key == UPK && cy > 0)
        {
            cy--;
        }
        else if (key == DOWNK && cy < N - 1)
        {
            cy++;
        }
        else if (key == LEFTK && cx > 0)
        {
            cx--;
        }
        else if (key == RIGHTK && cx < N - 1)
        {
            cx++;
        }
        else if (key == FLAGK)
        {
            int p = cy * N + cx;
            // Open cells cannot be flagged, and every toggle keeps flags equal to the number of
            // flagged cells.
            if (!open[p])
            {
                flag[p] = !flag[p];
                flags += flag[p] ? 1 : -1;
            }
        }
        else if (key == FIREK)
        {
            int p = cy * N + cx;
            // FIRE on a flag does nothing, and on an open cell it tries a chord only if that cell
            // shows a number.
            if (flag[p] || open[p])
            {
                if (open[p] && near(cx, cy) > 0)
                {
                    chord();
                }
            }
            else
            {
                // Planting before the mine test means the first open of a game never hits a mine.
                if (!started)
                {
                    plant(cx, cy);
                }
                if (mine[p])
                {
                    over = true;
                    open[p] = true;
                }
                else
                {
                    reveal(cx, cy);
                    // All N * N - MINES = 71 safe cells open is a win, reported to slot 2, which
                    // paint shows as Wins.
                    if (opened == N * N - MINES)
                    {
                        over = true;
                        won = true;
                        app.report(2, 1);
                    }
                }
            }
        }
        repaint();
    }

    // open neighbours of a satisfied number cell
    private void chord()
    {
        // Goes ahead only when the flags around the cursor equal its mine count, then opens every
        // closed, unflagged neighbour. A wrong flag means a mine is among them: that sets over,
        // but the loop still opens the rest.
        int f = 0;
        for (int dy = -1; dy <= 1; dy++)
            for (int dx = -1; dx <= 1; dx++)
            {
                int ax = cx + dx;
                int ay = cy + dy;
                if (ax >= 0 && ay >= 0 && ax < N && ay < N && flag[ay * N + ax])
                {
                    f++;
                }
            }
        if (f != near(cx, cy))
        {
            return;
        }
        for (int dy = -1; dy <= 1; dy++)
            for (int dx = -1; dx <= 1; dx++)
            {
                int ax = cx + dx;
                int ay = cy + dy;
                if (ax < 0 || ay < 0 || ax >= N || ay >= N)
                {
                    continue;
                }
                int p = ay * N + ax;
                if (flag[p] || open[p])
                {
                    continue;
                }
                if (mine[p])
                {
                    over = true;
                    open[p] = true;
                }
                else
                {
                    reveal(ax, ay);
                }
            }
        // The !over test means a chord that opened a mine never reports a win.
        if (!over && opened == N * N - MINES)
        {
            over = true;
            won = true;
            app.report(2, 1);
        }
    }

    // select cell under pointer; returns true if it was already selected
    private boolean pick(int x, int y)
    {
        // gs is 0 until the first paint, so taps before then select nothing.
        if (gs <= 0)
        {
            return false;
        }
        // The x < gox and y < goy tests are needed because integer division rounds toward zero.
        // With gox 10 and gs 26, x = 0 gives (0 - 10) / 26 = 0, which would otherwise select
        // column 0.
        int cxn = (x - gox) / gs;
        int cyn = (y - goy) / gs;
        if (x < gox || y < goy || cxn < 0 || cyn < 0 || cxn >= N || cyn >= N)
        {
            return false;
        }
        boolean already = cxn == cx && cyn == cy;
        cx = cxn;
        cy = cyn;
        return already;
    }

    protected void tap(int x, int y)
    {
        // A tap on an unselected cell only moves the cursor, and a tap on the selected cell opens
        // it.
        if (over)
        {
            press(FIREK);
            return;
        }
        if (pick(x, y))
        {
            press(FIREK);
        }
        else
        {
            repaint();
        }
    }

    protected void longTap(int x, int y)
    {
        if (over)
        {
            press(FIREK);
            return;
        }
        int p = cy * N + cx;
        // pick leaves the cursor where it was on a miss; only a hit flags.
        if (pick(x, y) || cy * N + cx != p)
        {
            // The cursor now marks the tapped cell, so a long press flags it with no prior
            // selection.
            press(FLAGK);
        }
    }

    protected void paint(Graphics g)
    {
        int w = getWidth();
        int h = getHeight();
        int top = 16;
        g.setColor(0x14202a);
        g.fillRect(0, 0, w, h);
        // Cells fill the square under the 16-pixel status line, at least 8 pixels each, and are
        // drawn size - 1 wide to leave a 1-pixel gap. At 240 x 320, size is 26, ox is 3 and oy is
        // 16 + (304 - 234) / 2 = 51.
        int size = (w < h - top ? w : h - top) / N;
        if (size < 8)
        {
            size = 8;
        }
        int ox = (w - size * N) / 2;
        int oy = top + (h - top - size * N) / 2;
        gs = size;
        gox = ox;
        goy = oy;
        for (int y = 0; y < N; y++)
            for (int x = 0; x < N; x++)
            {
                int p = y * N + x;
                int rx = ox + x * size;
                int ry = oy + y * size;
                if (open[p])
                {
                    g.setColor(mine[p] ? 0xe53935 : 0x3a4a58);
                    g.fillRect(rx, ry, size - 1, size - 1);
                    if (mine[p])
                    {
                        text(g, "*", rx + size / 2, ry + size / 2 - bold.getHeight() / 2, 0xffffff, bold);
                    }
                    else
                    {
                        int n = near(x, y);
                        if (n > 0)
                        {
                            // Counts 1 to 3 each get their own colour, and 4 and above share
                            // yellow.
                            text(g, "" + n, rx + size / 2, ry + size / 2 - bold.getHeight() / 2,
                                 n == 1 ? 0x6ab7ff : n == 2 ? 0x7be37b : n == 3 ? 0xff8a80 : 0xffd54f, bold);
                        }
                    }
                }
                else
                {
                    g.setColor(0x6c8aa0);
                    g.fillRect(rx, ry, size - 1, size - 1);
                    if (flag[p])
                    {
                        text(g, "F", rx + size / 2, ry + size / 2 - bold.getHeight() / 2, 0xffeb3b, bold);
                    }
                    else if (over && mine[p])
                    {
                        text(g, "*", rx + size / 2, ry + size / 2 - bold.getHeight() / 2, 0x222222, bold);
                    }
                }
            }
        g.setColor(0xffffff);
        // Two nested outlines make the cursor two pixels thick.
        g.drawRect(ox + cx * size, oy + cy * size, size - 2, size - 2);
        g.drawRect(ox + cx * size + 1, oy + cy * size + 1, size - 4, size - 4);
        g.setFont(small);
        g.setColor(0xffffff);
        g.drawString("Mines " + (MINES - flags) + "   Wins " + app.best[2], 3, 1,
                     Graphics.TOP | Graphics.LEFT);
        if (over)
        {
            text(g, won ? "You win!" : "Boom!", w / 2, 1, won ? 0xc6ff6a : 0xff8a80, bold);
        }
    }
}

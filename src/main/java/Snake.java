import java.util.Random;

import javax.microedition.lcdui.Graphics;

/**
 * A grid game driven by its own thread. Each tick sleeps delay ms, then either counts down the
 * level banner or advances the snake one cell.
 */
public class Snake extends Pad implements Runnable {

    private static final int CELL = 12;   // pixel size of one grid cell

    private int cols, rows;               // board size in cells
    private int top;                      // pixel row where the board starts
    private int[] sx, sy;                 // snake segments, head first
    private int len;                      // current snake length
    private int dir;                      // current direction 1..4
    private int nextDir;                  // direction queued from input
    private int fx, fy;                   // food position
    private int score;
    private int delay;                    // ms between moves (faster = smaller)
    private int level;                    // current level number (from 1)
    private int eaten;                    // food eaten in the current level
    private int banner;                   // remaining ticks for the level banner
    private boolean[] wall;               // wall cells for the current level
    private boolean over;
    private boolean paused;
    private boolean running;
    private Thread th;
    private Random rnd = new Random();

    public Snake(SymbianGames games) { super(games); }

    public String name() { return "Snake"; }

    /** Size the board to whatever physical screen the phone gives us. */
    private void size() {
        int w = getWidth();
        int h = getHeight();
        top = 16;                     // leave a strip for the score line
        cols = w / CELL;
        rows = (h - top) / CELL;
        if (cols < 5) cols = 5;
        if (rows < 5) rows = 5;
        // The arrays only ever grow and are reused when already big enough. They need cols * rows
        // entries so a snake covering the whole board still fits.
        if (sx == null || sx.length < cols * rows) {
            sx = new int[cols * rows];
            sy = new int[cols * rows];
        }
        if (wall == null || wall.length < cols * rows) {
            wall = new boolean[cols * rows];
        }
    }

    protected void restart() {
        stop();
        size();
        level = 1;
        score = 0;
        over = false;
        paused = false;
        startLevel();
        resume();
    }

    /** Lay out the walls for the current level (cycles every 5 levels). */
    private void startLevel() {
        // The whole array is cleared, not just cols * rows, because a larger array from an earlier
        // size may be reused.
        for (int i = 0; i < wall.length; i++) wall[i] = false;
        // Layouts repeat every five levels. For example, level 7 gives (6 % 5) + 1 = 2, the
        // border-only layout.
        int kind = (level - 1) % 5 + 1;
        if (kind >= 2) {                                 // border walls
            for (int c = 0; c < cols; c++) {
                wall[c] = true;
                wall[(rows - 1) * cols + c] = true;
            }
            for (int r = 0; r < rows; r++) {
                wall[r * cols] = true;
                wall[r * cols + cols - 1] = true;
            }
        }
        if (kind == 3) {                                 // two horizontal bars
            for (int c = 3; c < cols - 3; c++) {
                wall[(rows / 4) * cols + c] = true;
                wall[(rows * 3 / 4) * cols + c] = true;
            }
        }
        if (kind == 4) {                                 // vertical panels with gaps
            for (int r = 2; r < rows - 2; r++) {
                if (r < rows / 2 - 1 || r > rows / 2 + 1) {
                    wall[r * cols + cols / 3] = true;
                    wall[r * cols + cols * 2 / 3] = true;
                }
            }
        }
        if (kind == 5) {                                 // center bar with a gap and two side bars
            for (int r = 2; r < rows - 2; r++) {
                if (r < rows / 2 - 2 || r > rows / 2 + 2) {
                    wall[r * cols + cols / 2] = true;
                }
            }
            for (int c = 3; c < cols / 3; c++) {
                wall[(rows / 3) * cols + c] = true;
            }
            for (int c = cols * 2 / 3; c < cols - 3; c++) {
                wall[(rows * 2 / 3) * cols + c] = true;
            }
        }
        // drop the snake in the middle, length 3, heading right
        len = 3;
        for (int i = 0; i < len; i++) {
            // The head is at cols / 2 and the body runs left. With cols of at least 5, cols / 2 -
            // 2 is never negative.
            sx[i] = cols / 2 - i;
            sy[i] = rows / 2;
        }
        dir = RIGHTK;
        nextDir = RIGHTK;
        eaten = 0;
        // each level up is a bit faster
        delay = 190 - 12 * (level - 1);
        // Level 1 starts at 190 ms and level 5 at 142 ms. Level 9 would give 94, so it is raised
        // to 100. Eating can push delay lower within a level, but this resets it.
        if (delay < 100) {
            delay = 100;
        }
        // While banner is above zero the snake does not move. Six ticks at 190 ms hold it for
        // about 1.1 s.
        banner = level > 1 ? 10 : 6;                     // ticks the level banner stays up
        food();
    }

    public void stop() { running = false; }

    public void resume() {
        running = true;
        th = new Thread(this);
        th.start();
    }

    /**
     * Up to 500 random tries. If every try hits the snake or a wall, fx and fy keep the last cell
     * tried.
     */
    private void food() {
        // pick a free cell for the fruit
        for (int tries = 0; tries < 500; tries++) {
            fx = rnd.nextInt(cols);
            fy = rnd.nextInt(rows);
            boolean busy = false;
            for (int i = 0; i < len; i++) {
                if (sx[i] == fx && sy[i] == fy) { busy = true; }
            }
            if (wall[fy * cols + fx]) { busy = true; }
            if (!busy) { return; }
        }
    }

    // ---------- game loop ----------

    public void run() {
        Thread self = Thread.currentThread();
        // restart starts a new thread without waiting for the old one. The old thread sees th !=
        // self after its sleep and returns, so only one thread ever moves the snake.
        while (running && th == self) {
            try { Thread.sleep(delay); } catch (InterruptedException e) { }
            if (!running || th != self) {
                return;
            }
            // The banner is checked before paused, so it keeps counting down while the game is
            // paused.
            if (banner > 0) {               // hold the snake, just redraw the banner
                banner--;
                repaint();
                serviceRepaints();
                continue;
            }
            if (!paused && !over) {
                step();
                repaint();
                serviceRepaints();
            }
        }
    }

    private void step() {
        // turn (no instant 180 degree reversal)
        if (!((nextDir == UPK && dir == DOWNK) || (nextDir == DOWNK && dir == UPK)
              || (nextDir == LEFTK && dir == RIGHTK) || (nextDir == RIGHTK && dir == LEFTK))) {
            dir = nextDir;
        }
        int nx = sx[0], ny = sy[0];
        // Anything other than up, down or left moves right.
        if (dir == UPK) ny--;
        else if (dir == DOWNK) ny++;
        else if (dir == LEFTK) nx--;
        else nx++;

        // wrap around the edges
        if (nx < 0) nx = cols - 1;
        else if (nx >= cols) nx = 0;
        // Wrapping matters only on layout 1. The other layouts have border walls, so the head hits
        // a wall before it can wrap.
        if (ny < 0) ny = rows - 1;
        else if (ny >= rows) ny = 0;

        // a wall or a cell still held by the body kills the snake
        if (wall[ny * cols + nx]) {
            over = true;
            app.report(0, score);
            return;
        }
        boolean grow = (nx == fx && ny == fy);
        // moving into the tail cell is allowed when not eating (tail moves away)
        int limit = grow ? len : len - 1;
        for (int i = 0; i < limit; i++) {
            if (sx[i] == nx && sy[i] == ny) {
                over = true;
                app.report(0, score);
                return;
            }
        }
        // Growing before the shift makes the new last segment copy the old tail, so the snake
        // lengthens at its tail.
        if (grow) len++;
        for (int i = len - 1; i > 0; i--) {
            sx[i] = sx[i - 1];
            sy[i] = sy[i - 1];
        }
        sx[0] = nx;
        sy[0] = ny;
        if (grow) {
            score += 10;
            if (delay > 70) delay -= 3;
            eaten++;
            // Six fruits finish a level. startLevel resets the snake, walls and delay, so the
            // full-board check is skipped that tick.
            if (eaten >= 6) {                // level done, jump to the next
                level++;
                startLevel();
                return;
            }
            if (len >= cols * rows) {
                over = true;                 // board is full
                app.report(0, score);
                return;
            }
            food();
        }
    }

    // ---------- input ----------

    protected void press(int k) {
        if (k >= UPK && k <= DOWNK) {
            nextDir = k;
            // Any direction key also resumes a paused game.
            if (paused) paused = false;
        } else if (k == FIREK) {
            if (over) {
                restart();
                repaint();
            } else {
                paused = !paused;
                repaint();
            }
        }
    }

    protected void tap(int x, int y) {
        if (over) {
            restart();
            repaint();
            return;
        }
        // turn toward the tapped side, judged from the head's position
        int ox = (getWidth() - cols * CELL) / 2;
        int cx = ox + sx[0] * CELL + CELL / 2;
        int cy = top + sy[0] * CELL + CELL / 2;
        int dx = x - cx, dy = y - cy;
        // When |dx| equals |dy|, the turn is vertical.
        if (Math.abs(dx) > Math.abs(dy)) {
            press(dx > 0 ? RIGHTK : LEFTK);
        } else {
            press(dy > 0 ? DOWNK : UPK);
        }
    }

    // ---------- drawing ----------

    protected void paint(Graphics g) {
        int w = getWidth(), h = getHeight();
        // paint can run before restart has sized the board, for example on the first show.
        if (sx == null) size();
        g.setColor(0x10200C);
        g.fillRect(0, 0, w, h);

        int ox = (w - cols * CELL) / 2;      // center the board horizontally

        // board background
        g.setColor(0x1D3A14);
        g.fillRect(ox, top, cols * CELL, rows * CELL);

        // walls
        for (int r = 0; r < rows; r++) {
            for (int c = 0; c < cols; c++) {
                if (wall[r * cols + c]) {
                    g.setColor(0x6D7F8C);
                    g.fillRect(ox + c * CELL, top + r * CELL, CELL, CELL);
                    g.setColor(0x9FB3C0);        // lighter inset square
                    g.fillRect(ox + c * CELL + 1, top + r * CELL + 1, CELL - 3, CELL - 3);
                }
            }
        }

        // food
        g.setColor(0xE53935);
        g.fillRect(ox + fx * CELL + 2, top + fy * CELL + 2, CELL - 4, CELL - 4);

        // snake
        for (int i = len - 1; i >= 0; i--) {
            g.setColor(i == 0 ? 0xC6FF6A : 0x5AB52B);
            g.fillRect(ox + sx[i] * CELL + 1, top + sy[i] * CELL + 1, CELL - 2, CELL - 2);
        }

        // HUD
        g.setFont(small);
        g.setColor(0xFFFFFF);
        g.drawString("Lv " + level + "  Score " + score + "  Best " + app.best[0], 3, 1, Graphics.TOP | Graphics.LEFT);
        if (banner > 0 && !over) {
            text(g, "Level " + level, w / 2, h / 2 - 8, 0xFFFFFF, bold);
        }
        if (over) {
            text(g, "Game over", w / 2, h / 2 - 14, 0xFFFFFF, bold);
            text(g, "OK = play again", w / 2, h / 2 + 2, 0xC6FF6A, small);
        } else if (paused) {
            text(g, "Paused (OK)", w / 2, h / 2 - 6, 0xFFFFFF, bold);
        }
    }
}

/*
 * Checks how Pad turns keys, swipes, taps and long taps into moves, reading Minesweeper's cursor
 * and flags after each one; the cursor starts at (4,4).
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** Keys and touch, through Minesweeper, whose cursor shows every move. */
public class PadTest extends GameTest {

    private Mines mines;

    private void at(int x, int y) throws Exception {
        assertEquals(x, num(mines, "cx"));
        assertEquals(y, num(mines, "cy"));
    }

    private boolean flagged(int p) throws Exception { return ((boolean[]) get(mines, "flag"))[p]; }

    @Test
    public void keysSwipesTapsAndLongTaps() throws Exception {
        mines = (Mines) open(2);
        key('6');
        at(5, 4);
        action(Canvas.LEFT);
        at(4, 4);
        key('S');
        at(4, 5);
        key('i');
        at(4, 4);
        key('#');
        assertTrue(flagged(40));

        int[] g = grid(mines);
        int gs = g[0];
        int ox = g[1];
        int oy = g[2];
        // A drag five cells to the right moves the cursor a single cell, to (5,4), not to where
        // the drag ends.
        pointer(ox + gs, oy + 4 * gs, ox + 6 * gs, oy + 4 * gs, 0);
        at(5, 4);
        // A drag upward likewise moves the cursor just one cell up, to (5,3).
        pointer(ox + gs, oy + 6 * gs, ox + gs, oy + gs, 0);
        at(5, 3);
        int x = ox + 8 * gs + gs / 2;
        int y = oy + gs / 2;
        // A quick tap at a cell's centre moves the cursor straight to that cell, here (8,0).
        pointer(x, y, x, y, 0);
        at(8, 0);
        // Held for 700 ms, a tap one cell to the left both moves the cursor and flags cell 7.
        pointer(x - gs, y, x - gs, y, 700);
        at(7, 0);
        assertTrue("a long tap flags", flagged(7));
        key('F');
        assertFalse(flagged(7));
        key(' ');
        assertTrue("OK opens", ((boolean[]) get(mines, "open"))[7]);
    }
}

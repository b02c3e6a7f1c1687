/*
 * Plays Minesweeper on its 9-column board through the cursor keys, OK, the f key and taps, and
 * checks the game's private cell arrays by reflection. Cell p sits at column p % 9 and row p / 9,
 * so index 40 is the centre cell (4,4), where the cursor starts. plant marks the game started
 * before laying its mines, and moveTo steps the cursor one arrow key at a time until it reaches
 * the target.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class MinesTest extends GameTest {

    private Mines mines;

    private boolean[] cells(String name) throws Exception { return (boolean[]) get(mines, name); }

    /** Moves the cursor with the arrow keys. */
    private void moveTo(int x, int y) throws Exception {
        while (num(mines, "cx") < x) action(Canvas.RIGHT);
        while (num(mines, "cx") > x) action(Canvas.LEFT);
        while (num(mines, "cy") < y) action(Canvas.DOWN);
        while (num(mines, "cy") > y) action(Canvas.UP);
    }

    /** Mines are planted at random on the first reveal, so a test that needs them lays them out. */
    private void plant(int... cells) throws Exception {
        set(mines, "started", true);
        for (int p : cells) cells("mine")[p] = true;
    }

    @Test
    public void firstRevealFloodsFlagsBoomAndWin() throws Exception {
        mines = (Mines) open(2);
        action(Canvas.FIRE);
        assertFalse("the first reveal is never a mine", cells("mine")[40]);
        // The 3x3 block around 40 is open, so the first reveal flooded outward from a cell with no
        // mine beside it.
        for (int p : new int[] {30, 31, 32, 39, 40, 41, 48, 49, 50}) assertTrue(cells("open")[p]);
        int p = 0;
        while (!cells("mine")[p]) p++;
        moveTo(p % 9, p / 9);
        key('f');
        assertTrue(cells("flag")[p]);
        assertEquals(1, num(mines, "flags"));
        // OK on a flagged cell must leave it shut.
        action(Canvas.FIRE);
        assertFalse("a flag guards its cell", is(mines, "over"));
        key('f');
        action(Canvas.FIRE);
        assertTrue("Boom!", is(mines, "over") && !is(mines, "won"));
        // best[2] counts wins, so a loss leaves it at 0.
        assertEquals(0, midlet.best[2]);

        action(Canvas.FIRE);
        assertFalse("OK plays again", is(mines, "over"));
        // the bottom row and its right end above: one reveal from the centre opens all 71 safe cells
        plant(72, 73, 74, 75, 76, 77, 78, 79, 80, 71);
        action(Canvas.FIRE);
        assertTrue(is(mines, "won"));
        assertEquals(71, num(mines, "opened"));
        assertEquals(1, midlet.best[2]);
    }

    @Test
    public void chordOpensNeighboursOnlyWhenTheFlagsMatch() throws Exception {
        mines = (Mines) open(2);
        plant(30);
        // Cell 40 is opened by hand and opened is set to match, so OK acts on an open cell with
        // the mine at 30, (3,3), beside it.
        cells("open")[40] = true;
        set(mines, "opened", 1);
        action(Canvas.FIRE);
        assertEquals("no flag beside the 1", 1, num(mines, "opened"));
        moveTo(3, 3);
        key('f');
        moveTo(4, 4);
        // With one flag beside the 1, OK on the open cell opens its other neighbours, such as 50,
        // and leaves the flagged mine shut.
        action(Canvas.FIRE);
        assertTrue(cells("open")[50]);
        assertFalse(cells("open")[30] || is(mines, "over"));
    }

    @Test
    public void aTapMovesTheCursorAndASecondTapOpens() throws Exception {
        mines = (Mines) open(2);
        int[] g = grid(mines);
        int gs = g[0];
        // Centre of column 2, row 6: left edge plus two cells plus half a cell; for example, with
        // gs 20 and gox 10, x is 10 + 40 + 10 = 60.
        int x = g[1] + 2 * gs + gs / 2;
        int y = g[2] + 6 * gs + gs / 2;
        pointer(x, y, x, y, 0);
        assertEquals(2, num(mines, "cx"));
        assertEquals(6, num(mines, "cy"));
        // The first tap on a cell only moves the cursor there.
        assertEquals(0, num(mines, "opened"));
        pointer(x, y, x, y, 0);
        // 6 * 9 + 2 is cell 56, the tapped one.
        assertTrue(cells("open")[6 * 9 + 2]);
    }
}

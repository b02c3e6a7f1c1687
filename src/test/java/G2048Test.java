import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class G2048Test extends GameTest {

    private G2048 game;

    /** New tiles land at random, so each test lays out the board itself (exponents: 1 is a 2). */
    private int[] board(int... exponents) throws Exception {
        assertTrue(waitFor(() -> !is(game, "busy")));
        int[] tiles = (int[]) get(game, "tiles");
        // Cells past the given exponents are cleared, so leftovers from an earlier layout or a
        // newly added tile never stay on the board.
        for (int i = 0; i < 16; i++) tiles[i] = i < exponents.length ? exponents[i] : 0;
        return tiles;
    }

    private void slide(int gameAction) throws Exception {
        action(gameAction);
        assertTrue(waitFor(() -> !is(game, "busy")));
    }

    private static int count(int[] tiles) {
        int n = 0;
        for (int t : tiles) if (t != 0) n++;
        return n;
    }

    @Test
    public void slideMergesScoresAddsATileAndEndsWithNoMoves() throws Exception {
        game = (G2048) open(1);
        int[] tiles = board(1, 1);
        slide(Canvas.LEFT);
        assertEquals("2 + 2 = 4", 2, tiles[0]);
        // Two tiles remain: the merged 4 and the one tile added after the move.
        assertEquals(2, count(tiles));
        assertEquals(4, num(game, "score"));
        assertEquals(4, midlet.best[1]);
        assertFalse(is(game, "over"));
        // after sliding right, whatever new tile fills the corner, no slide changes the board
        board(3, 4, 5, 0,
              6, 7, 8, 9,
              3, 4, 5, 6,
              7, 8, 9, 10);
        // Row 0 becomes empty,3,4,5, leaving cell 0 as the only gap. No two neighbours in any row
        // or column match, so once that cell fills no move remains.
        slide(Canvas.RIGHT);
        assertEquals(16, count(tiles));
        assertTrue(is(game, "over"));
    }

    @Test
    public void aTileMergesOnceASlide() throws Exception {
        game = (G2048) open(1);
        int[] tiles = board(1, 1, 1, 0);
        slide(Canvas.LEFT);
        // Three 2s slide to 4,2: the first pair merges and the new 4 does not merge again with the
        // third 2, so the score grows by 4 only once.
        assertArrayEquals(new int[] {2, 1}, new int[] {tiles[0], tiles[1]});
        assertEquals(4, num(game, "score"));
    }

    @Test
    public void aSlideThatAPauseCutShortEndsOnResume() throws Exception {
        game = (G2048) open(1);
        int[] tiles = board(1, 1);
        // lays out what a pause leaves mid-slide: the slide worked out and shown, not yet committed
        Method compute = G2048.class.getDeclaredMethod("compute", int.class);
        compute.setAccessible(true);
        // compute is private, so it is reached by reflection and given Pad's own left key code
        // rather than a device key code.
        compute.invoke(game, Pad.LEFTK);
        set(game, "sliding", true);
        MIDletBridge.getMIDletAccess(midlet).pauseApp();
        MIDletBridge.getMIDletAccess(midlet).startApp();
        // Waiting for both flags shows the resume finished the cut slide; a 4 in cell 0 and a
        // score of 4 show it was committed once.
        assertTrue(waitFor(() -> !is(game, "busy") && !is(game, "sliding")));
        assertEquals(2, tiles[0]);
        assertEquals(4, num(game, "score"));
    }
}

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class SnakeTest extends GameTest {

    private Snake snake;

    private int[] sx() throws Exception { return (int[]) get(snake, "sx"); }
    private int[] sy() throws Exception { return (int[]) get(snake, "sy"); }

    /** OK pauses; the wait lets a step already under way finish. */
    private void pause() throws Exception {
        key('5');
        assertTrue(is(snake, "paused"));
        Thread.sleep(300);
    }

    /** The cell the head moves into next while heading right, wrapping at the edge. */
    private int ahead() throws Exception { return (sx()[0] + 1) % num(snake, "cols"); }

    @Test
    public void runsEatsGrowsDiesAndPlaysAgain() throws Exception {
        snake = (Snake) open(0);
        final int x0 = sx()[0];
        // The head's column changes without any key press, so the thread is moving it.
        assertTrue("moves on its own", waitFor(() -> sx()[0] != x0));
        pause();
        int x = sx()[0];
        Thread.sleep(300);
        assertEquals("paused", x, sx()[0]);
        // food is placed at random: put it in front of the head
        set(snake, "fx", ahead());
        set(snake, "fy", sy()[0]);
        key('5');
        // One fruit scores 10 and adds one segment, taking the length from 3 to 4.
        assertTrue(waitFor(() -> num(snake, "score") == 10));
        assertEquals(4, num(snake, "len"));
        pause();
        ((boolean[]) get(snake, "wall"))[sy()[0] * num(snake, "cols") + ahead()] = true;
        key('5');
        assertTrue("a wall ends the game", waitFor(() -> is(snake, "over")));
        // On game over the final score becomes the best.
        assertEquals(num(snake, "score"), midlet.best[0]);
        assertTrue(midlet.best[0] >= 10);
        // '5' on the ended game starts a new one at score 0 and length 3.
        key('5');
        assertFalse("OK plays again", is(snake, "over"));
        assertEquals(0, num(snake, "score"));
        assertEquals(3, num(snake, "len"));
    }

    @Test
    public void noReversalIntoTheNeck() throws Exception {
        snake = (Snake) open(0);
        final int x = sx()[0];
        int next = (x + 1) % num(snake, "cols");
        // LEFT reverses the current heading, so it is ignored and the head still moves one cell
        // right.
        action(Canvas.LEFT);
        assertTrue(waitFor(() -> sx()[0] != x));
        assertEquals(next, sx()[0]);
        assertFalse(is(snake, "over"));
    }

    /** Head at (4,4) heading down into the tail at (4,5) of a 2x2 ring. */
    private void ring(int fx) throws Exception {
        int[] xs = {4, 5, 5, 4};
        int[] ys = {4, 4, 5, 5};
        System.arraycopy(xs, 0, sx(), 0, 4);
        System.arraycopy(ys, 0, sy(), 0, 4);
        set(snake, "len", 4);
        set(snake, "dir", 4);
        set(snake, "nextDir", 4);
        set(snake, "fx", fx);
        set(snake, "fy", 5);
        // step is private and is run by reflection while the game is paused, so exactly one move
        // happens.
        call(snake, "step");
    }

    @Test
    public void theTailCellIsFreeUnlessTheSnakeGrows() throws Exception {
        snake = (Snake) open(0);
        pause();
        // Food at (0,5) is off the path: the tail leaves (4,5) in the same step the head enters
        // it, so there is no collision.
        ring(0);
        assertFalse("the tail moves away", is(snake, "over"));
        assertEquals(5, sy()[0]);
        // Food now sits on the tail cell (4,5): eating keeps the tail in place, so the head runs
        // into it.
        ring(4);
        assertTrue("growing keeps the tail there", is(snake, "over"));
    }

    @Test
    public void sixFruitsStartTheNextLevelWithItsWalls() throws Exception {
        snake = (Snake) open(0);
        pause();
        set(snake, "eaten", 5);
        set(snake, "fx", ahead());
        set(snake, "fy", sy()[0]);
        // eaten was 5, so this fruit is the sixth and starts level 2. Length returns to 3 and
        // eaten to 0, while the score keeps the 10.
        call(snake, "step");
        assertEquals(2, num(snake, "level"));
        assertEquals(10, num(snake, "score"));
        assertEquals(0, num(snake, "eaten"));
        assertEquals(3, num(snake, "len"));
        boolean[] wall = (boolean[]) get(snake, "wall");
        int cols = num(snake, "cols");
        int rows = num(snake, "rows");
        // Level 2 walls include the two far corners, 0 and the last cell, and column 0 of the
        // middle row, but not the board's centre.
        assertTrue(wall[0] && wall[cols * rows - 1] && wall[cols * (rows / 2)]);
        assertFalse(wall[(rows / 2) * cols + cols / 2]);
    }
}

/*
 * Checks the SymbianGames menu, its saved best scores and its commands, through the menu List read
 * by reflection and the MIDlet's report method. Each menu line names a game with its best score,
 * or with a win count for Minesweeper, and reflects the best array whenever the menu is shown
 * again. exit fires the private cExit command and waits until the emulator's current MIDlet is
 * another one, so a later start gets a fresh instance.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;

import javax.microedition.lcdui.List;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class SymbianGamesTest extends GameTest {

    private List menu() throws Exception { return (List) get(midlet, "menu"); }

    private String[] lines() throws Exception {
        String[] s = new String[menu().size()];
        for (int i = 0; i < s.length; i++) s[i] = menu().getString(i);
        return s;
    }

    private void exit() throws Exception {
        command(midlet, SymbianGames.class, "cExit");
        assertTrue(waitFor(() -> MIDletBridge.getCurrentMIDlet() != midlet));
    }

    @Test
    public void startShowsTheMenu() throws Exception {
        assertSame(menu(), shown());
        assertEquals("SymbianGames", menu().getTitle());
        assertArrayEquals(new String[] {"Snake   (best 0)", "2048   (best 0)", "Minesweeper   (wins 0)"}, lines());
    }

    @Test
    public void bestsAreSavedAndReadOnTheNextStart() throws Exception {
        // The MIDlet started on the memory store is ended first, so a file-backed one can start in
        // its place.
        exit();
        // the file record store lives under user.home, which the build points into target/
        deleteAll(new File(System.getProperty("user.home"), ".microemulator"));
        start("file");
        midlet.report(0, 120);
        midlet.report(1, 64);
        // A Minesweeper report of 0 still counts as a win, which gives 1 after the restart.
        midlet.report(2, 0);
        exit();
        start("file");
        assertArrayEquals(new int[] {120, 64, 1}, midlet.best);
        assertArrayEquals(new String[] {"Snake   (best 120)", "2048   (best 64)", "Minesweeper   (wins 1)"}, lines());
    }

    private static void deleteAll(File f) {
        File[] in = f.listFiles();
        // listFiles gives null for a missing path or a plain file, so the recursion stops there
        // and only delete runs.
        if (in != null) for (File c : in) deleteAll(c);
        f.delete();
    }

    @Test
    public void reportKeepsTheBestAndCountsEachWin() throws Exception {
        midlet.report(0, 50);
        midlet.report(0, 20);
        midlet.report(2, 0);
        midlet.report(2, 0);
        // Snake keeps the higher 50 over 20, each Minesweeper report adds one win, and 2048, never
        // reported, stays at 0.
        assertArrayEquals(new int[] {50, 0, 2}, midlet.best);
    }

    @Test
    public void menuStopsTheGameAndNewGameStartsAfresh() throws Exception {
        Snake snake = (Snake) open(0);
        Thread th = (Thread) get(snake, "th");
        // Set directly, so the menu line can only show 30 if it is rebuilt from best when the menu
        // returns.
        midlet.best[0] = 30;
        command(shown(), Pad.class, "cMenu");
        sync();
        th.join(2000);
        // cMenu must end the game thread, not just hide the screen.
        assertFalse(th.isAlive());
        assertSame(menu(), shown());
        assertEquals("Snake   (best 30)", lines()[0]);

        Mines mines = (Mines) open(2);
        // '5' is OK, which reveals a cell, so opened is above 0 before cNew.
        key('5');
        assertTrue(num(mines, "opened") > 0);
        command(shown(), Pad.class, "cNew");
        sync();
        assertEquals(0, num(mines, "opened"));
        // cNew clears the opened count and the started flag.
        assertFalse(is(mines, "started"));
    }

    @Test
    public void exitEndsTheMidlet() throws Exception {
        exit();
        assertNotSame(midlet, MIDletBridge.getCurrentMIDlet());
    }

    @Test
    public void pauseStopsTheRunningGameAndResumeStartsItAgain() throws Exception {
        Snake snake = (Snake) open(0);
        Thread th = (Thread) get(snake, "th");
        MIDletBridge.getMIDletAccess(midlet).pauseApp();
        th.join(2000);
        // The old thread has ended, so any movement after startApp shows that a new thread was
        // started.
        assertFalse(th.isAlive());
        int[] sx = (int[]) get(snake, "sx");
        int head = sx[0];
        MIDletBridge.getMIDletAccess(midlet).startApp();
        assertTrue("the snake moves on", waitFor(() -> sx[0] != head));
    }
}

import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

import org.junit.After;
import org.junit.Before;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts SymbianGames in MicroEmulator's headless device, in this JVM, and drives it as the phone
 * does: keys, pointer and commands go in through the device's DisplayAccess.
 */
public abstract class GameTest {

    protected SymbianGames midlet;

    @Before
    public void start() throws Exception { start("memory"); }

    protected void start(String rms) throws Exception {
        Headless.main(new String[] {"--rms", rms, "--appclassloader", "system", "SymbianGames"});
        midlet = (SymbianGames) MIDletBridge.getCurrentMIDlet();
        sync();
    }

    @After
    public void leave() {
        if (MIDletBridge.getCurrentMIDlet() == midlet && shown() instanceof Pad) ((Pad) shown()).stop();
    }

    protected DisplayAccess access() { return MIDletBridge.getMIDletAccess(midlet).getDisplayAccess(); }

    protected Displayable shown() { return Display.getDisplay(midlet).getCurrent(); }

    /** Waits until the events sent so far have been handled. */
    protected void sync() throws Exception {
        CountDownLatch done = new CountDownLatch(1);
        Display.getDisplay(midlet).callSerially(done::countDown);
        done.await(5, TimeUnit.SECONDS);
    }

    protected void key(int code) throws Exception {
        access().keyPressed(code);
        access().keyReleased(code);
        sync();
    }

    /** Sends the key code the device gives for a game action, such as Canvas.LEFT. */
    protected void action(int gameAction) throws Exception {
        key(new Canvas() {
            protected void paint(Graphics g) { }
        }.getKeyCode(gameAction));
    }

    protected void pointer(int x0, int y0, int x1, int y1, long holdMs) throws Exception {
        access().pointerPressed(x0, y0);
        sync();
        Thread.sleep(holdMs);
        access().pointerReleased(x1, y1);
        sync();
    }

    /** Paints Minesweeper's board and returns what paint sets: cell size, left and top edge. */
    protected int[] grid(Mines mines) throws Exception {
        access().repaint();
        assertTrue(waitFor(() -> num(mines, "gs") > 0));
        return new int[] {num(mines, "gs"), num(mines, "gox"), num(mines, "goy")};
    }

    /** Picks a menu line with the select key, as the player does. */
    protected Pad open(int line) throws Exception {
        for (int i = 0; i < line; i++) action(Canvas.DOWN);
        action(Canvas.FIRE);
        waitFor(() -> shown() instanceof Pad);
        return (Pad) shown();
    }

    /** Fires a private command on the shown screen: Pad's "cMenu" and "cNew", SymbianGames' "cExit". */
    protected void command(Object holder, Class<?> owner, String name) throws Exception {
        access().commandAction((Command) get(holder, owner, name), shown());
    }

    private static Field field(Class<?> owner, String name) throws Exception {
        Field f = owner.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    protected static Object get(Object o, Class<?> owner, String name) throws Exception { return field(owner, name).get(o); }

    protected static Object get(Object o, String name) throws Exception { return get(o, o.getClass(), name); }

    protected static int num(Object o, String name) throws Exception { return ((Integer) get(o, name)).intValue(); }

    protected static boolean is(Object o, String name) throws Exception { return ((Boolean) get(o, name)).booleanValue(); }

    protected static void set(Object o, String name, Object value) throws Exception { field(o.getClass(), name).set(o, value); }

    protected static void call(Object o, String name) throws Exception {
        Method m = o.getClass().getDeclaredMethod(name);
        m.setAccessible(true);
        m.invoke(o);
    }

    protected interface Check { boolean ok() throws Exception; }

    /** Waits up to five seconds for a game thread to reach a state. */
    protected static boolean waitFor(Check c) throws Exception {
        long end = System.currentTimeMillis() + 5000;
        while (!c.ok()) {
            if (System.currentTimeMillis() > end) return false;
            Thread.sleep(10);
        }
        return true;
    }
}

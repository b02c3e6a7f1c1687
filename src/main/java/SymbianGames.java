import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * Mini game pack: menu, Snake, 2048 and Minesweeper.
 */
public class SymbianGames extends MIDlet implements CommandListener {

    private Display display;
    private List menu;
    private Pad[] games;
    private Pad current;

    // best scores (0 = Snake, 1 = 2048, 2 = Minesweeper wins), saved in RMS
    public int[] best = new int[3];

    private Command cExit = new Command("Exit", Command.EXIT, 1);
    private Command cOpen = new Command("Play", Command.ITEM, 1);

    public void startApp() {
        // startApp runs again after every pause. The null check builds the menu and games only
        // once; on a resume the current game starts again what pauseApp stopped.
        if (display == null) {
            display = Display.getDisplay(this);
            load();
            games = new Pad[3];
            games[0] = new Snake(this);
            games[1] = new G2048(this);
            games[2] = new Mines(this);
            menu = new List("SymbianGames", List.IMPLICIT);
            menu.addCommand(cExit);
            menu.setSelectCommand(cOpen);
            menu.setCommandListener(this);
            showMenu();
        } else if (current != null) {
            current.resume();
        }
    }

    public void pauseApp() {
        if (current != null) {
            // stop ends the game thread; startApp starts it again on resume.
            current.stop();
        }
    }

    public void destroyApp(boolean unconditional) { }

    public void showMenu() {
        current = null;
        menu.deleteAll();
        menu.append("Snake   (best " + best[0] + ")", null);
        menu.append("2048   (best " + best[1] + ")", null);
        menu.append("Minesweeper   (wins " + best[2] + ")", null);
        display.setCurrent(menu);
    }

    public void commandAction(Command c, Displayable d) {
        if (c == cExit) {
            destroyApp(true);
            notifyDestroyed();
            return;
        }
        int sel = menu.getSelectedIndex();
        // Indices follow both the menu append order and the games array order.
        if (sel >= 0 && sel <= 2) {
            current = games[sel];
            current.restart();
            display.setCurrent(current);
        }
    }

    /** Called by a game when it ends; keeps the best score, or counts a win for Minesweeper. */
    public void report(int game, int score) {
        boolean save = false;
        // For game 2 the score is ignored, and each call counts one win.
        if (game == 2) {
            best[2]++;                  // mines "best" is the number of wins
            save = true;
        } else if (score > best[game]) {
            best[game] = score;
            save = true;
        }
        if (save) {
            save();
        }
    }

    // ---------- persistence ----------

    private void load() {
        try {
            // One record of three ints holds Snake, 2048 and Minesweeper wins, in that order. Any
            // failure leaves the values at zero.
            RecordStore rs = RecordStore.openRecordStore("agames", true);
            if (rs.getNumRecords() > 0) {
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(rs.getRecord(1)));
                best[0] = in.readInt();
                best[1] = in.readInt();
                best[2] = in.readInt();
            }
            rs.closeRecordStore();
        } catch (Exception e) { }
    }

    private void save() {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            DataOutputStream d = new DataOutputStream(out);
            d.writeInt(best[0]);
            d.writeInt(best[1]);
            d.writeInt(best[2]);
            byte[] data = out.toByteArray();
            RecordStore rs = RecordStore.openRecordStore("agames", true);
            // The first save adds the record, which takes id 1 in a new store. Later saves
            // overwrite id 1, the same record load reads.
            if (rs.getNumRecords() == 0) {
                rs.addRecord(data, 0, data.length);
            } else {
                rs.setRecord(1, data, 0, data.length);
            }
            rs.closeRecordStore();
        } catch (Exception e) { }
    }
}

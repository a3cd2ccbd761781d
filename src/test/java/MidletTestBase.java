import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

import org.junit.BeforeClass;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the MIDlet in MicroEmulator without a display, once per test class (each class runs in a
 * JVM of its own), and drives its canvas as the phone does: key codes and taps. The game thread
 * ticks every 90 ms while holding the MIDlet's lock, so board changes and reads of the state are
 * made under that lock, and results are awaited with a bounded poll.
 */
public abstract class MidletTestBase {
    static biniax midlet;
    static biniax.BoardCanvas canvas;

    interface Condition {
        boolean holds() throws Exception;
    }

    @BeforeClass
    public static void startPhone() throws Exception {
        Headless.main(new String[] {"--appclassloader", "system", "biniax"});
        waitFor("the MIDlet's canvas", () -> MIDletBridge.getCurrentMIDlet() instanceof biniax
                && Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent() instanceof biniax.BoardCanvas);
        midlet = (biniax) MIDletBridge.getCurrentMIDlet();
        canvas = (biniax.BoardCanvas) Display.getDisplay(midlet).getCurrent();
    }

    /** Polls the condition under the MIDlet's lock for up to 15 s, longer than two drops. */
    static void waitFor(String what, Condition condition) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            synchronized (midlet != null ? midlet : MidletTestBase.class) {
                if (condition.holds()) {
                    return;
                }
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            Thread.sleep(10);
        }
    }

    static void press(int gameAction) {
        canvas.keyPressed(canvas.getKeyCode(gameAction));
    }

    /** Taps a point of the centred square, given in the square's own coordinates. */
    static void tap(int x, int y) {
        canvas.pointerPressed(x + ((canvas.getWidth() - biniax.getScreenWidth()) >> 1),
                y + ((canvas.getHeight() - biniax.getScreenHeight()) >> 1));
    }

    /** Lets two ticks pass in play, so that a pending move has been taken or refused. */
    static void settle() throws Exception {
        int before = biniax.getDropCounter();
        waitFor("two ticks", () -> biniax.getDropCounter() != before && biniax.getDropCounter() != before - 1);
    }

    static void toMenu() throws Exception {
        if (!biniax.isPaused()) {
            press(Canvas.FIRE);
            waitFor("the menu", biniax::isPaused);
        }
    }

    static void runMenuItem(int option) throws Exception {
        toMenu();
        while (biniax.getMenuOption() != option) {
            press(Canvas.DOWN);
        }
        press(Canvas.FIRE);
        waitFor("play", () -> !biniax.isPaused());
    }

    static void newGame() throws Exception {
        runMenuItem(1);
    }

    static void setPair(int column, int row, int colorA, int colorB) {
        synchronized (midlet) {
            biniax.getGrid()[column][row].setCell(colorA, colorB, true);
        }
    }

    /** A colour other than the two given ones; there are four. */
    static int otherThan(int first, int second) {
        int color = 0;
        while (color == first || color == second) {
            color++;
        }
        return color;
    }

    /** The board as colorA, colorB, filled (1 or 0) for each cell, [column][row]. */
    static int[][][] board() {
        int[][][] cells = new int[5][7][];
        for (int column = 0; column < 5; column++) {
            for (int row = 0; row < 7; row++) {
                Cell cell = biniax.getGrid()[column][row];
                cells[column][row] = new int[] {cell.getColorA(), cell.getColorB(), cell.isFilled() ? 1 : 0};
            }
        }
        return cells;
    }

    /** Rows 4 to 6 hold two-colour pairs with one empty slot each, the rest is empty. */
    static void assertFreshRound() {
        synchronized (midlet) {
            assertEquals(0, biniax.getScore());
            assertEquals(0, biniax.getCursorColumn());
            assertEquals(0, biniax.getCursorRow());
            int[][][] cells = board();
            for (int row = 0; row < 7; row++) {
                int filled = 0;
                for (int column = 0; column < 5; column++) {
                    if (cells[column][row][2] == 1) {
                        filled++;
                        assertNotEquals(cells[column][row][0], cells[column][row][1]);
                    }
                }
                assertEquals("pairs in row " + row, row >= 4 ? 4 : 0, filled);
            }
        }
    }

    /** The strings that one frame of the screen draws, one a line. */
    static String screenText() {
        final StringBuffer text = new StringBuffer();
        canvas.drawScreen(new Graphics() {
            public void setClip(int x, int y, int width, int height) {}
            public void setColor(int red, int green, int blue) {}
            public void setFont(Font font) {}
            public void fillRect(int x, int y, int width, int height) {}
            public void drawLine(int x1, int y1, int x2, int y2) {}
            public void drawImage(Image image, int x, int y, int anchor) {}
            public void drawString(String string, int x, int y, int anchor) {
                text.append(string).append('\n');
            }
        });
        return text.toString();
    }

    /** Record 1 of a record store, or null when the store does not exist. */
    static DataInputStream record(String storeName) throws Exception {
        RecordStore store;
        try {
            store = RecordStore.openRecordStore(storeName, false);
        } catch (RecordStoreNotFoundException e) {
            return null;
        }
        try {
            return new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
        } finally {
            store.closeRecordStore();
        }
    }

    static void deleteStore(String storeName) throws Exception {
        try {
            RecordStore.deleteRecordStore(storeName);
        } catch (RecordStoreNotFoundException e) {
        }
    }
}

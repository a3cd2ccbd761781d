/*
 * Checks that a round survives the menu, a tap beside the board, pauseApp then startApp, and
 * destroyApp: pausing writes the best score and the round, continue restores cursor, held colour,
 * score and board, and destroyApp saves only a round in play.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;

import org.junit.Test;

public class RoundTest extends MidletTestBase {
    /** Checks the saved round's first fields against the running state. */
    static void assertSavedRound() throws Exception {
        // Fields are read in their stored order, so two swapped fields show as a mismatch.
        DataInputStream saved = record("BiniaxSave");
        assertEquals(biniax.getCursorColumn(), saved.readInt());
        assertEquals(biniax.getCursorRow(), saved.readInt());
        assertEquals(biniax.getHeldColor(), saved.readInt());
        assertEquals(biniax.getScore(), saved.readInt());
    }

    @Test
    public void pauseSavesTheRoundAndContinueBringsItBack() throws Exception {
        toMenu();
        deleteStore("BiniaxSave");
        runMenuItem(0);
        assertFreshRound();

        // Column 2, row 1, held colour 3 or 0 and score 10: no two fields alike.
        int held = biniax.getHeldColor();
        // Either 3 or 0, so it always differs from held.
        int other = held == 3 ? 0 : 3;
        // Matching this pair makes other the held colour, so the held colour is 3 or 0 afterwards.
        setPair(1, 0, other, held);
        press(Canvas.RIGHT);
        waitFor("a match", () -> biniax.getScore() == 10);
        press(Canvas.RIGHT);
        waitFor("a free move", () -> biniax.getCursorColumn() == 2);
        press(Canvas.UP);
        waitFor("a move up", () -> biniax.getCursorRow() == 1);
        toMenu();
        assertEquals(10, biniax.getBestScore());
        assertEquals(10, record("BiniaxHi").readInt());
        assertSavedRound();
        // Board snapshot while paused, compared after continue.
        int[][][] board = board();

        runMenuItem(0);
        synchronized (midlet) {
            assertEquals(2, biniax.getCursorColumn());
            assertEquals(1, biniax.getCursorRow());
            assertEquals(other, biniax.getHeldColor());
            assertEquals(10, biniax.getScore());
            assertArrayEquals(board, board());
        }

        // A tap outside the centred square pauses too.
        deleteStore("BiniaxSave");
        canvas.pointerPressed(0, 0);
        waitFor("the menu", biniax::isPaused);
        assertSavedRound();
    }

    @Test
    public void aResumeAfterPauseAppKeepsTheRoundAndTheCanvas() throws Exception {
        newGame();
        press(Canvas.RIGHT);
        waitFor("a move", () -> biniax.getCursorColumn() == 1);
        toMenu();
        int[][][] board = board();
        midlet.pauseApp();
        midlet.startApp();
        // The same canvas object is shown again, not a new one.
        assertSame(canvas, Display.getDisplay(midlet).getCurrent());
        synchronized (midlet) {
            assertEquals(1, biniax.getCursorColumn());
            assertArrayEquals(board, board());
        }
    }

    @Test
    public void destroyAppSavesARunningRoundOnly() throws Exception {
        newGame();
        press(Canvas.RIGHT);
        waitFor("a move", () -> biniax.getCursorColumn() == 1);
        deleteStore("BiniaxSave");
        deleteStore("BiniaxHi");
        // Held across the save and the check so that no tick changes the state between them.
        synchronized (midlet) {
            midlet.destroyApp(true);
            assertSavedRound();
        }
        assertEquals(biniax.getBestScore(), record("BiniaxHi").readInt());

        toMenu();
        // A paused round is not running, so destroyApp writes no save and the deleted store stays
        // absent.
        deleteStore("BiniaxSave");
        midlet.destroyApp(true);
        assertNull(record("BiniaxSave"));
    }
}

/*
 * Plays rounds through keys, taps and direct board edits, checking the opening layout, which
 * cursor moves are taken and what they score, how rows drop under the cursor, and how a round
 * ends.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class PlayTest extends MidletTestBase {
    @Test
    public void aNewGameStartsWithThreeRowsOfPairs() throws Exception {
        newGame();
        assertFreshRound();
    }

    @Test
    public void movesEnterEmptySlotsAndPairsThatHoldTheHeldColour() throws Exception {
        newGame();
        int held = biniax.getHeldColor();
        // The lowest colour that is not the held one, e.g. 1 when 0 is held.
        int other = otherThan(held, held);
        setPair(2, 0, other, held);
        setPair(3, 0, other, otherThan(held, other));
        // Row 0 is empty in a fresh round, so this step is free and scores nothing.
        press(Canvas.RIGHT);
        waitFor("a free move", () -> biniax.getCursorColumn() == 1);
        assertEquals(0, biniax.getScore());
        press(Canvas.RIGHT);
        waitFor("a match", () -> biniax.getCursorColumn() == 2);
        // Entering a pair that holds the held colour scores 10, empties the cell and leaves the
        // pair's other colour held.
        assertEquals(10, biniax.getScore());
        assertEquals(other, biniax.getHeldColor());
        assertFalse(biniax.getGrid()[2][0].isFilled());
        // Neither colour is the new held one, so the move is refused; settle waits out the ticks
        // because a refusal changes nothing to poll for.
        setPair(3, 0, held, otherThan(held, other));
        press(Canvas.RIGHT);
        settle();
        assertEquals(2, biniax.getCursorColumn());
        press(Canvas.DOWN);
        settle();
        assertEquals(0, biniax.getCursorRow());
        assertEquals(10, biniax.getScore());

        // A tap moves along the axis on which it lies further from the cursor: up, then right.
        int x = biniax.getBoardX() + 2 * biniax.getPairPitch() + biniax.getTileSize() / 2;
        tap(x, biniax.getFirstRowY() + biniax.getRowPitch());
        waitFor("a tap's move", () -> biniax.getCursorRow() == 1);
        assertEquals(2, biniax.getCursorColumn());
        // The tap is two columns away but nearly level, so the cursor steps right by one column
        // only.
        tap(x + 2 * biniax.getPairPitch(), biniax.getFirstRowY() + biniax.getRowPitch() + biniax.getTileSize() / 2);
        waitFor("a tap's move", () -> biniax.getCursorColumn() == 3);
        assertEquals(1, biniax.getCursorRow());
    }

    @Test
    public void rowsDropAndTheCursorFollowsItsRow() throws Exception {
        newGame();
        press(Canvas.UP);
        waitFor("a move up", () -> biniax.getCursorRow() == 1);
        int[][][] before;
        synchronized (midlet) {
            before = board();
        }
        waitFor("a drop", () -> biniax.getCursorRow() == 0);
        int[][][] after = board();
        int filled = 0;
        for (int column = 0; column < 5; column++) {
            for (int row = 0; row < 6; row++) {
                // Each row has moved down one, as the cursor went from row 1 to 0, and the new row
                // 6 must hold four pairs.
                assertArrayEquals(before[column][row + 1], after[column][row]);
            }
            filled += after[column][6][2];
        }
        assertEquals(4, filled);
    }

    /** Puts a pair without the held colour above the cursor at row 0 and waits for its drop. */
    static void loseRound() throws Exception {
        int held = biniax.getHeldColor();
        int other = otherThan(held, held);
        // The next drop pushes this pair onto the cursor at row 0, and the round ends with the
        // cursor row below 0.
        setPair(biniax.getCursorColumn(), 1, other, otherThan(held, other));
        waitFor("the loss", () -> biniax.getCursorRow() < 0);
    }

    @Test
    public void aPairWithoutTheHeldColourPushedOntoTheCursorEndsTheRound() throws Exception {
        newGame();
        int held = biniax.getHeldColor();
        int other = otherThan(held, held);
        // A pair that holds the held colour is taken in instead.
        setPair(0, 1, held, other);
        // The drop brings the held-colour pair onto the cursor at row 0, scoring 10 without moving
        // the cursor.
        waitFor("a drop", () -> biniax.getScore() == 10);
        assertEquals(0, biniax.getCursorRow());
        loseRound();
        assertTrue(screenText().contains("BEST SCORE 10 !"));

        // The lost round is not saved, so CONTINUE finds none and starts afresh.
        deleteStore("BiniaxSave");
        runMenuItem(0);
        assertFreshRound();
        loseRound();
        assertTrue(screenText().contains("GAME OVER"));
    }
}

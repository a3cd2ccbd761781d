/*
 * Scores one match, runs quit from the menu and checks that the MIDlet ends with 10 saved as the
 * best score.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class QuitTest extends MidletTestBase {
    @Test
    public void quitWritesTheBestScoreAndEndsTheMidlet() throws Exception {
        newGame();
        int held = biniax.getHeldColor();
        setPair(1, 0, held, otherThan(held, held));
        press(Canvas.RIGHT);
        waitFor("a match", () -> biniax.getScore() == 10);
        toMenu();
        // The store is read again below, so the score found there must have been written by quit.
        deleteStore("BiniaxHi");
        press(Canvas.UP);
        press(Canvas.FIRE);
        waitFor("the end of the MIDlet", () -> MIDletBridge.getCurrentMIDlet() != midlet);
        assertEquals(10, record("BiniaxHi").readInt());
    }
}

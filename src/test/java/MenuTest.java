/*
 * Drives the three-item menu with keys and taps, checking the selected option and that running new
 * game resumes play at score 0.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class MenuTest extends MidletTestBase {
    @Test
    public void keysMoveThroughTheItemsAndRunTheSelectedOne() throws Exception {
        toMenu();
        // Each entry is a key and the option expected after it: from 0, UP wraps to 2, DOWN wraps
        // back to 0, and LEFT and RIGHT step like UP and DOWN.
        int[][] steps = {{Canvas.UP, 2}, {Canvas.DOWN, 0}, {Canvas.LEFT, 2}, {Canvas.RIGHT, 0}, {Canvas.RIGHT, 1}};
        for (int[] step : steps) {
            press(step[0]);
            assertEquals(step[1], biniax.getMenuOption());
        }
        for (int action : new int[] {Canvas.FIRE, Canvas.GAME_A, Canvas.GAME_B, Canvas.GAME_C}) {
            newGame();
            toMenu();
            press(Canvas.DOWN);
            press(action);
            waitFor("the new game", () -> !biniax.isPaused());
            assertEquals(0, biniax.getScore());
        }
    }

    @Test
    public void aTapSelectsAnItemAndASecondTapRunsIt() throws Exception {
        toMenu();
        // Waits until a drawn frame has set the menu's top edge.
        waitFor("a frame of the menu", () -> biniax.getMenuTop() > 0);
        int lineHeight = biniax.getBoldFontHeight();
        // Taps the middle of the third line; with 20-pixel lines that is 50 pixels below the top.
        tap(biniax.getScreenWidth() / 2, biniax.getMenuTop() + 2 * lineHeight + lineHeight / 2);
        assertEquals(2, biniax.getMenuOption());
        tap(biniax.getScreenWidth() / 2, biniax.getMenuTop() + lineHeight + lineHeight / 2);
        assertEquals(1, biniax.getMenuOption());
        // A tap on an unselected item only selects it, so play stays paused.
        Thread.sleep(300);
        assertTrue(biniax.isPaused());
        tap(biniax.getScreenWidth() / 2, biniax.getMenuTop() + lineHeight + lineHeight / 2);
        waitFor("the new game", () -> !biniax.isPaused());
    }
}

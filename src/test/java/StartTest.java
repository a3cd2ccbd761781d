import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class StartTest extends MidletTestBase {
    /** The base class has already waited for the canvas to be the current screen. */
    @Test
    public void startsOnTheMenuWithContinueSelected() {
        assertTrue(biniax.isPaused());
        assertEquals(0, biniax.getMenuOption());
        assertTrue(screenText().startsWith("CONTINUE\nnew game\nquit\n"));
        Image frame = Image.createImage(canvas.getWidth(), canvas.getHeight());
        canvas.drawScreen(frame.getGraphics());
    }
}

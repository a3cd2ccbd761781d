/*
 * Runs a puzzle as a MIDlet on a 5-column, 7-row grid of two-colour pairs that moves one row
 * toward row 0 on a timer, while the player steers a cursor holding one colour. Stepping onto a
 * pair containing the held colour removes it, scores 10 and makes the pair's other colour the held
 * one, and being pushed below row 0 loses the round. Game state lives in static fields shared with
 * the inner BoardCanvas, whose thread calls tick and then repaint in a loop, while key and pointer
 * handlers only set flags for tick to consume. Layout is computed in the canvas constructor, and
 * the round and the best score persist in two record stores.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class biniax extends MIDlet
{
    private Display display;
    private Random random;
    private BoardCanvas canvas;
    private Font regularFont;
    private Font boldFont;
    private static int screenWidth;
    private static int screenHeight;
    private static int tileSize;
    private static int boardX;
    private static int firstRowY;
    private static int pairPitch;
    private static int rowPitch;
    private static int gameOverX;
    private static int shakeOffset;
    private static int pairHalfWidth;
    private static int dividerOffset;
    private static int bracketWidth;
    private static int bracketHeight;
    private static int bracketArm;
    private static int panelLeft;
    private static int panelTop;
    private static int panelRight;
    private static int panelBottom;
    private static int margin;
    private static int menuTop;
    private static int boldFontHeight;
    private static int regularFontHeight;
    private static int bevelOuter;
    private static int bevelInner;
    private static int panelBevel;
    /**
     * Set when the cursor is pushed below row 0; tick then stops moves and drops, and drawScreen
     * shows the banner instead of the cursor.
     */
    private static boolean gameOver = false;
    private static boolean redrawNeeded = false;
    private static boolean restartPending = false;
    private static boolean rightPressed = false;
    private static boolean upPressed = false;
    private static boolean downPressed = false;
    private static boolean leftPressed = false;
    private static boolean actionPending = false;
    /**
     * Cursor position in grid indices; row 0 is drawn lowest on screen, and a row of -1 marks a
     * lost round.
     */
    private static int cursorColumn;
    private static int cursorRow;
    /**
     * The colour the cursor carries; it becomes the partner colour each time a pair is taken.
     */
    private static int heldColor;
    /**
     * Indexed [column][row]; initGrid creates the Cell objects once, and afterwards they are only
     * rewritten in place through setCell and randomize.
     */
    private static Cell[][] grid = new Cell[5][7];
    private static int score;
    private static int bestScore;
    /**
     * Ticks between row drops, and the countdown to the next drop; see tick and updateSpeed.
     */
    private static int dropInterval;
    private static int dropCounter;
    /**
     * Flips between 0 and 1 to swap which corners of the cursor bracket are drawn.
     */
    private static int blinkFrame = 0;
    /**
     * When true, the next paint retiles the background image over the whole canvas.
     */
    private static boolean backgroundDirty = true;
    /**
     * True while the menu is shown; starting true makes the app open on the menu.
     */
    private static boolean paused = true;
    /**
     * Selected menu item: 0 continue, 1 new game, 2 quit, matching tick's switch and drawScreen's
     * labels.
     */
    private static int menuOption = 0;
    private static SpriteSheet gemSprite;
    private static SpriteSheet dividerSprite;
    private static SpriteSheet scoreBarSprite;
    private static SpriteSheet bannerSprite;
    private static SpriteSheet logoSprite;
    private static SpriteSheet backgroundSprite;

    /**
     * Shared by leaving a round and quitting. The best score is written to storage only when the
     * current score beats the value in memory, then the menu shows with its first item selected.
     */
    private void finishGame() {
        if (score > bestScore) {
            bestScore = score;
            saveHighScore();
        }
        paused = true;
        menuOption = 0;
    }

    /**
     * destroyApp runs first, so state is saved before the platform is told the MIDlet has
     * finished.
     */
    private void exitApp() {
        destroyApp(true);
        notifyDestroyed();
    }

    /**
     * Must run before resetGame, which only rewrites cells that already exist.
     */
    private void initGrid() {
        int column = 0;

        do {
            int row = 0;

            do {
                grid[column][row] = new Cell(this);
            } while (++row < 7);
        } while (++column < 5);
    }

    /**
     * Leaves paused set, so callers that start play clear it themselves. Movement flags are
     * cleared so a key pressed on the menu does not move the cursor in the new round, and the drop
     * interval starts at its slowest, 50 ticks.
     */
    private void resetGame() {
        paused = true;
        gameOver = false;
        score = 0;
        dropInterval = 50;
        dropCounter = dropInterval;
        upPressed = false;
        leftPressed = false;
        rightPressed = false;
        downPressed = false;
        initBoard(4);
    }

    /**
     * Clears every cell, then shifts three times, leaving rows 4 to 6 filled and rows 0 to 3
     * empty. The cursor starts at column 0, row 0, where each of those shifts finds an empty cell
     * and so leaves it in place.
     */
    private void initBoard(int colorCount) {
        int row = 0;
        cursorRow = 0;
        cursorColumn = 0;
        heldColor = randomInt(colorCount);
        int column = 0;

        do {
            row = 0;

            do {
                grid[column][row].setCell(0, 0, false);
            } while (++row < 7);
        } while (++column < 5);
        shiftColumns(colorCount);
        shiftColumns(colorCount);
        shiftColumns(colorCount);
    }

    /**
     * Moves every row down one index, dropping row 0, then fills row 6 with fresh pairs and
     * empties one random column of it.
     */
    private void shiftColumns(int colorCount) {
        int row = 0;

        do {
            int column = 0;

            do {
                // Copying runs from row 0 upward, so each source row is read before it is
                // overwritten.
                grid[column][row].setCell(grid[column][row + 1].getColorA(),
                        grid[column][row + 1].getColorB(),
                        grid[column][row + 1].isFilled());
            } while (++column < 5);
        } while (++row < 6);
        int column = 0;

        do {
            grid[column][6].randomize(colorCount);
        } while (++column < 5);
        // With the colour count of 4 used by both callers, randomize fills every top cell, so this
        // leaves exactly one gap in the new row.
        grid[randomInt(5)][6].setCell(0, 0, false);
        // Above row 0 the cursor moves down with the pair under it. At row 0 the cell that slid in
        // from row 1 is tested: if it is empty or holds the held colour the cursor stays,
        // otherwise the row becomes -1, bestScore is raised in memory if beaten, and the round is
        // lost.
        if (cursorRow > 0 || !tryMatch(cursorColumn, cursorRow)) {
            --cursorRow;
            if (cursorRow < 0) {
                if (score > bestScore) {
                    bestScore = score;
                }
                gameOver = true;
            }
        }
    }

    /**
     * Returns true when the cursor may enter the cell: an empty cell, or a pair with the held
     * colour on either side, which is cleared and scored. With held colour 2 and a pair (1,2),
     * side B matches and the held colour becomes 1. A negative row always refuses.
     */
    private boolean tryMatch(int column, int row) {
        if (row < 0) {
            return false;
        }
        if (grid[column][row].isFilled()) {
            if (grid[column][row].getColorA() == heldColor) {
                heldColor = grid[column][row].getColorB();
                grid[column][row].setCell(0, 0, false);
                score += 10;
                updateSpeed();
                return true;
            }
            if (grid[column][row].getColorB() == heldColor) {
                heldColor = grid[column][row].getColorA();
                grid[column][row].setCell(0, 0, false);
                score += 10;
                updateSpeed();
                return true;
            } else {
                return false;
            }
        }
        return true;
    }

    private void updateSpeed() {
        // In integer arithmetic 40*256/5000 is 2, so the interval falls from 50 by score*2/256: a
        // score of 1280 gives 40, 4990 gives 12, and from 5000 on it is fixed at 10.
        int scale = 40 * 256 / 5000;
        if (score < 5000) {
            dropInterval = 50 - ((score * scale) >> 8);
        } else {
            dropInterval = 10;
        }
    }

    /**
     * All four moves share one rule: nothing happens once the round is lost or at the grid edge,
     * an empty neighbour is entered, and a filled one only if tryMatch takes it.
     */
    private void moveLeft() {
        if (cursorRow < 0) {
            return;
        }
        if (cursorColumn > 0) {
            if (!grid[cursorColumn - 1][cursorRow].isFilled()) {
                --cursorColumn;
            } else if (tryMatch(cursorColumn - 1, cursorRow)) {
                --cursorColumn;
            }
        }
    }

    private void moveRight() {
        if (cursorRow < 0) {
            return;
        }
        if (cursorColumn < 4) {
            if (!grid[cursorColumn + 1][cursorRow].isFilled()) {
                ++cursorColumn;
            } else if (tryMatch(cursorColumn + 1, cursorRow)) {
                ++cursorColumn;
            }
        }
    }

    private void moveUp() {
        if (cursorRow < 0) {
            return;
        }
        // Row 6 is the top edge of the grid.
        if (cursorRow < 6) {
            if (!grid[cursorColumn][cursorRow + 1].isFilled()) {
                ++cursorRow;
            } else if (tryMatch(cursorColumn, cursorRow + 1)) {
                ++cursorRow;
            }
        }
    }

    private void moveDown() {
        if (cursorRow < 0) {
            return;
        }
        // Row 0 is the bottom edge, where rows leave the board.
        if (cursorRow > 0) {
            if (!grid[cursorColumn][cursorRow - 1].isFilled()) {
                --cursorRow;
            } else if (tryMatch(cursorColumn, cursorRow - 1)) {
                --cursorRow;
            }
        }
    }

    /**
     * Runs once per frame on the canvas thread. Pending menu or pause actions come first, then the
     * four direction flags, then the blink and drop timers. Each direction flag is consumed once,
     * so one press gives at most one move. A pending action during play saves the round, unless it
     * was lost, and returns to the menu; on the menu it runs the selected option.
     */
    synchronized void tick() {
        if (actionPending) {
            if (!paused) {
                // A running round is saved as it stands, and a lost one leaves the existing save
                // untouched; then finishGame pauses and records the best score.
                if (!gameOver) {
                    saveGame();
                }
                finishGame();
                actionPending = false;
                return;
            }

            // Only the menu reaches this point, since the running case returned above.
            if (paused) {
                switch (menuOption) {
                    case 0:
                        resetGame();
                        loadGame();
                        paused = false;
                        actionPending = false;
                        return;
                    case 1:
                        resetGame();
                        paused = false;
                        actionPending = false;
                        return;
                    case 2:
                        finishGame();
                        exitApp();
                        actionPending = false;
                        return;
                    // Any other option only clears the flag below.
                    default:
                        break;
                }
            }
            actionPending = false;
        }
        // Nothing moves or drops on the menu or after a loss, so the board stays frozen under the
        // banner.
        if (paused) {
            return;
        }
        if (gameOver) {
            return;
        }
        // When flags on both axes are pending, the horizontal moves are applied before the
        // vertical ones.
        if (leftPressed) {
            moveLeft();
            leftPressed = false;
        }
        if (rightPressed) {
            moveRight();
            rightPressed = false;
        }
        if (upPressed) {
            moveUp();
            upPressed = false;
        }
        if (downPressed) {
            moveDown();
            downPressed = false;
        }
        // The bracket flips only on even counter values, which is every second tick.
        if ((dropCounter & 1) == 0) {
            blinkFrame = (blinkFrame + 1) & 1;
        }
        // The counter runs from dropInterval down past 0, so a drop comes every dropInterval+1
        // ticks: 51 at the start, which with 90 ms of sleep per tick is about 4.6 s plus tick and
        // paint time.
        --dropCounter;
        if (dropCounter < 0) {
            // Uses the same 4 colours as resetGame, matching the four gem frames.
            shiftColumns(4);
            dropCounter = dropInterval;
        }
    }

    // Fills the area and draws a raised outer bevel followed by a sunken inner bevel.
    private void drawBevel(Graphics graphics, int width, int height, int firstSteps, int secondSteps, int red, int green, int blue) {
        graphics.setColor(red, green, blue);
        graphics.fillRect(0, 0, width, height);
        // Shadow and light are the base colour shifted by 96 and held within 0 to 255: red 255,0,0
        // gives light 255,96,96 and shadow 159,0,0.
        int shadowRed = red - 96 < 0 ? 0 : red - 96;
        int shadowGreen = green - 96 < 0 ? 0 : green - 96;
        int shadowBlue = blue - 96 < 0 ? 0 : blue - 96;
        int lightRed = red + 96 > 255 ? 255 : red + 96;
        int lightGreen = green + 96 > 255 ? 255 : green + 96;
        int lightBlue = blue + 96 > 255 ? 255 : blue + 96;
        int curWidth = width;
        int curHeight = height;
        int step;
        // Each step draws a one-pixel ring one pixel further in and two pixels smaller each way;
        // light on the top-left and dark on the bottom-right makes it look raised.
        for (step = 0; step < firstSteps; ++step) {
            graphics.setColor(lightRed, lightGreen, lightBlue);
            graphics.drawLine(step, step, step, step + curHeight - 1);
            graphics.drawLine(step, step, step + curWidth - 1, step);
            graphics.setColor(shadowRed, shadowGreen, shadowBlue);
            graphics.drawLine(step + curWidth - 1, step, step + curWidth - 1, step + curHeight - 1);
            graphics.drawLine(step + curWidth - 1, step + curHeight - 1, step, step + curHeight - 1);
            curWidth -= 2;
            curHeight -= 2;
        }
        // These inner rings swap the colours, so they look sunken.
        for (step = firstSteps; step < firstSteps + secondSteps; ++step) {
            graphics.setColor(shadowRed, shadowGreen, shadowBlue);
            graphics.drawLine(step, step, step, step + curHeight - 1);
            graphics.drawLine(step, step, step + curWidth - 1, step);
            graphics.setColor(lightRed, lightGreen, lightBlue);
            graphics.drawLine(step + curWidth - 1, step, step + curWidth - 1, step + curHeight - 1);
            graphics.drawLine(step + curWidth - 1, step + curHeight - 1, step, step + curHeight - 1);
            curWidth -= 2;
            curHeight -= 2;
        }
    }

    /**
     * Frame index equals colour index: 0 red, 1 yellow, 2 green, 3 blue, each a bevelled square
     * tileSize wide.
     */
    private Image buildGemSheet(int tileSize) {
        Image image = Image.createImage(tileSize * 4, tileSize);
        Graphics graphics = image.getGraphics();
        graphics.translate(0, 0);
        graphics.setClip(0, 0, tileSize, tileSize);
        drawBevel(graphics, tileSize, tileSize, bevelOuter, bevelInner, 255, 0, 0);
        // Translations add up, so each one moves the origin a further tile right; the clip is set
        // in the new coordinates to keep each bevel inside its own tile.
        graphics.translate(tileSize, 0);
        graphics.setClip(0, 0, tileSize, tileSize);
        drawBevel(graphics, tileSize, tileSize, bevelOuter, bevelInner, 255, 255, 0);
        graphics.translate(tileSize, 0);
        graphics.setClip(0, 0, tileSize, tileSize);
        drawBevel(graphics, tileSize, tileSize, bevelOuter, bevelInner, 0, 255, 0);
        graphics.translate(tileSize, 0);
        graphics.setClip(0, 0, tileSize, tileSize);
        drawBevel(graphics, tileSize, tileSize, bevelOuter, bevelInner, 0, 0, 255);
        return image;
    }

    /**
     * Builds the narrow strip drawn over the seam between a pair's two gems: grey, with bevelled
     * bands at its top and bottom ends and a small black dot inside each corner.
     */
    private Image buildDivider(int size) {
        int line;
        // Shift binds looser than plus, so this is (bevelOuter+bevelInner)*2: with tile 18 the
        // bevels 3 and 2 give 10 pixels, and drawing at dividerOffset 13 centres it on the seam at
        // 18.
        int imageWidth = bevelOuter + bevelInner << 1;
        // One dot pixel for every 16 pixels of height, but at least 1.
        int dotSize = size >> 4;
        int dotSide = dotSize > 0 ? dotSize : 1;
        int border = bevelOuter + bevelInner;
        Image image = Image.createImage(imageWidth, size);
        Graphics graphics = image.getGraphics();
        graphics.setColor(128, 128, 128);

        graphics.fillRect(0, 0, imageWidth, size);
        int darkRed = 32;
        int darkGreen = 32;
        int darkBlue = 32;
        int lightRed = 224;
        int lightGreen = 224;
        int lightBlue = 224;
        // The top band is raised and the bottom band mirrors it, each row pair drawn at the same
        // distance from its end.
        for (line = 0; line < bevelOuter; ++line) {
            graphics.setColor(lightRed, lightGreen, lightBlue);
            graphics.drawLine(0, line, imageWidth, line);
            graphics.setColor(darkRed, darkGreen, darkBlue);
            graphics.drawLine(0, size - line - 1, imageWidth, size - line - 1);
        }
        for (line = bevelOuter; line < bevelOuter + bevelInner; ++line) {
            graphics.setColor(darkRed, darkGreen, darkBlue);
            graphics.drawLine(0, line, imageWidth, line);
            graphics.setColor(lightRed, lightGreen, lightBlue);
            graphics.drawLine(0, size - line - 1, imageWidth, size - line - 1);
        }
        graphics.setColor(0, 0, 0);
        graphics.fillRect(1, border + 1, dotSide, dotSide);
        graphics.fillRect(1, size - border - 1 - dotSide, dotSide, dotSide);
        graphics.fillRect(imageWidth - 1 - dotSide, border + 1, dotSide, dotSide);
        graphics.fillRect(imageWidth - 1 - dotSide, size - border - 1 - dotSide, dotSide, dotSide);
        return image;
    }

    /**
     * The bevel is panelBevel steps raised plus panelBevel steps sunken, 2*panelBevel pixels on
     * each edge. Text is placed at 2*panelBevel+1 to sit inside it. A panelBevel of 0 gives a flat
     * panel.
     */
    private Image buildPanel(int width, int height, int red, int green, int blue) {
        Image image = Image.createImage(width, height);
        Graphics graphics = image.getGraphics();
        graphics.translate(0, 0);
        graphics.setClip(0, 0, width, height);
        drawBevel(graphics, width, height, panelBevel, panelBevel, red, green, blue);
        return image;
    }

    private void createSprites() {
        gemSprite = new SpriteSheet(this, buildGemSheet(tileSize), 4);
        dividerSprite = new SpriteSheet(this, buildDivider(tileSize), 1);
        // Heights add 4*panelBevel to a font height, leaving room for the bevel top and bottom. The
        // score bar uses the regular font height; the game-over banner uses the bold font height.
        scoreBarSprite = new SpriteSheet(this, buildPanel(screenWidth, regularFontHeight + (panelBevel << 2), 160, 180, 110), 1);
        bannerSprite = new SpriteSheet(this, buildPanel(screenWidth, boldFontHeight + (panelBevel << 2), 190, 190, 190), 1);
        // Nothing clears redrawNeeded, so from here on paint draws the screen on every call, and
        // the next paint retiles the background.
        backgroundDirty = true;
        redrawNeeded = true;
    }

    /**
     * The logo must be loaded before BoardCanvas, because its constructor sizes fonts and margins
     * from it. The grid must exist before resetGame fills it. A resume after pauseApp keeps the
     * running canvas and round.
     */
    public void startApp() {
        if (canvas != null) {
            return;
        }
        display = Display.getDisplay(this);
        // Seeded from the clock, so each launch deals different boards.
        random = new Random(System.currentTimeMillis());
        backgroundSprite = new SpriteSheet(this, "/gfx/back.png", 1);
        logoSprite = new SpriteSheet(this, "/gfx/biniax.png", 1);
        loadHighScore();
        initGrid();
        resetGame();
        canvas = new BoardCanvas();
        canvas.start();
    }

    /**
     * Nothing here stops the canvas thread; the early return in startApp keeps a resume from
     * building a second canvas.
     */
    public void pauseApp() {
    }

    /**
     * The round is saved only while it is being played and not lost, so after a loss or from the
     * menu the previous save stays; the best score is written every time.
     */
    public void destroyApp(boolean unconditional) {
        if (!gameOver && !paused) {
            saveGame();
        }
        saveHighScore();
    }

    /**
     * Board setup draws from this directly, and Cell reaches it through nextRandom.
     */
    private int randomInt(int bound) {
        return Math.abs(random.nextInt()) % bound;
    }

    /**
     * Writes six ints of state and then every cell, rows outer and columns inner, as colorA,
     * colorB and the filled flag: 24 + 35*9 = 339 bytes. loadGame reads the same order, so the two
     * must change together.
     */
    public void saveGame() {
        RecordStore store = null;
        byte[] data = null;
        try {
            store = RecordStore.openRecordStore("BiniaxSave", true);
            try {
                ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                DataOutputStream output = new DataOutputStream(buffer);
                output.writeInt(cursorColumn);
                output.writeInt(cursorRow);
                output.writeInt(heldColor);
                output.writeInt(score);
                output.writeInt(dropInterval);
                output.writeInt(dropCounter);
                int y = 0;
                do {
                    int x = 0;
                    do {
                        output.writeInt(grid[x][y].getColorA());
                        output.writeInt(grid[x][y].getColorB());
                        output.writeBoolean(grid[x][y].isFilled());
                    } while (++x < 5);
                } while (++y < 7);
                data = buffer.toByteArray();
                output.close();
            } catch (IOException e) {
                // Turning the stream error into a RecordStoreException lets the one handler below
                // report it and skip writing the record.
                throw new RecordStoreException();
            }
            // The store keeps a single record: the first save adds it, as id 1 in a new store, and
            // later saves overwrite id 1.
            if (store.getNumRecords() == 0) {
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(1, data, 0, data.length);
            }
        } catch (RecordStoreException e) {
            e.printStackTrace();
        }
        // Closed after success or failure alike, since each open must be matched by a close.
        if (store != null) {
            try {
                store.closeRecordStore();
            } catch (RecordStoreException e) {
            }
            store = null;
        }
    }

    /**
     * Without record 1, getRecord throws a RecordStoreException subclass that is swallowed, so
     * Continue with no save plays the fresh board built by resetGame.
     */
    public void loadGame() {
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore("BiniaxSave", true);
            byte[] data = store.getRecord(1);
            if (data != null) {
                try {
                    ByteArrayInputStream buffer = new ByteArrayInputStream(data);
                    DataInputStream input = new DataInputStream(buffer);
                    cursorColumn = input.readInt();
                    cursorRow = input.readInt();
                    heldColor = input.readInt();
                    score = input.readInt();
                    dropInterval = input.readInt();
                    dropCounter = input.readInt();
                    int y = 0;
                    do {
                        int x = 0;
                        do {
                            int colorA = input.readInt();
                            int colorB = input.readInt();
                            boolean filled = input.readBoolean();
                            grid[x][y].setCell(colorA, colorB, filled);
                        } while (++x < 5);
                    } while (++y < 7);
                    input.close();
                } catch (IOException e) {
                }
            }
        } catch (RecordStoreException e) {
        }
        if (store != null) {
            try {
                store.closeRecordStore();
            } catch (RecordStoreException e) {
            }
            store = null;
        }
    }

    /**
     * Uses the same single-record scheme as saveGame, in its own store holding one int.
     */
    public void saveHighScore() {
        RecordStore store = null;
        byte[] data = null;
        try {
            store = RecordStore.openRecordStore("BiniaxHi", true);
            try {
                ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                DataOutputStream output = new DataOutputStream(buffer);
                output.writeInt(bestScore);
                data = buffer.toByteArray();
                output.close();
            } catch (IOException e) {
                throw new RecordStoreException();
            }
            if (store.getNumRecords() == 0) {
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(1, data, 0, data.length);
            }
        } catch (RecordStoreException e) {
            e.printStackTrace();
        }
        if (store != null) {
            try {
                store.closeRecordStore();
            } catch (RecordStoreException e) {
            }
            store = null;
        }
    }

    public void loadHighScore() {
        RecordStore store = null;
        // Zeroed first, so a missing or unreadable record leaves the best score at 0.
        bestScore = 0;
        try {
            store = RecordStore.openRecordStore("BiniaxHi", true);
            byte[] data = store.getRecord(1);
            if (data != null) {
                try {
                    ByteArrayInputStream buffer = new ByteArrayInputStream(data);
                    DataInputStream input = new DataInputStream(buffer);
                    bestScore = input.readInt();
                    input.close();
                } catch (IOException e) {
                }
            }
        } catch (RecordStoreException e) {
        }
        if (store != null) {
            try {
                store.closeRecordStore();
            } catch (RecordStoreException e) {
            }
            store = null;
        }
    }

    /**
     * Lets Cell draw from this MIDlet's Random without calling its private method directly.
     */
    static int nextRandom(biniax app, int bound) {
        return app.randomInt(bound);
    }

    static Display getDisplay(biniax app) {
        return app.display;
    }

    /**
     * Layout values are static fields written by the BoardCanvas constructor and read by
     * drawScreen and pointerPressed; each setter returns the value it stores.
     */
    static int setScreenWidth(int value) {
        return screenWidth = value;
    }

    static int getScreenWidth() {
        return screenWidth;
    }

    static int setScreenHeight(int value) {
        return screenHeight = value;
    }

    static int getScreenHeight() {
        return screenHeight;
    }

    static SpriteSheet getLogoSprite() {
        return logoSprite;
    }

    static Font setBoldFont(biniax app, Font value) {
        return app.boldFont = value;
    }

    static int setBoldFontHeight(int value) {
        return boldFontHeight = value;
    }

    static Font getBoldFont(biniax app) {
        return app.boldFont;
    }

    static Font setRegularFont(biniax app, Font value) {
        return app.regularFont = value;
    }

    static int setRegularFontHeight(int value) {
        return regularFontHeight = value;
    }

    static Font getRegularFont(biniax app) {
        return app.regularFont;
    }

    static int setPanelBevel(int value) {
        return panelBevel = value;
    }

    static int setShakeOffset(int value) {
        return shakeOffset = value;
    }

    static int getShakeOffset() {
        return shakeOffset;
    }

    static int getRegularFontHeight() {
        return regularFontHeight;
    }

    static int getPanelBevel() {
        return panelBevel;
    }

    static int setPanelLeft(int value) {
        return panelLeft = value;
    }

    static int setPanelTop(int value) {
        return panelTop = value;
    }

    static int setPanelRight(int value) {
        return panelRight = value;
    }

    static int setPanelBottom(int value) {
        return panelBottom = value;
    }

    static int setTileSize(int value) {
        return tileSize = value;
    }

    static int getTileSize() {
        return tileSize;
    }

    /**
     * Post-increment: returns the size before 1 is added.
     */
    static int incTileSize() {
        return tileSize++;
    }

    static int setBevelOuter(int value) {
        return bevelOuter = value;
    }

    static int setBevelInner(int value) {
        return bevelInner = value;
    }

    static int setPairPitch(int value) {
        return pairPitch = value;
    }

    static int setRowPitch(int value) {
        return rowPitch = value;
    }

    static int setBoardX(int value) {
        return boardX = value;
    }

    static int setFirstRowY(int value) {
        return firstRowY = value;
    }

    static int setGameOverX(int value) {
        return gameOverX = value;
    }

    static int setPairHalfWidth(int value) {
        return pairHalfWidth = value;
    }

    static int setDividerOffset(int value) {
        return dividerOffset = value;
    }

    static int getBevelOuter() {
        return bevelOuter;
    }

    static int getBevelInner() {
        return bevelInner;
    }

    static int setBracketWidth(int value) {
        return bracketWidth = value;
    }

    static int setBracketHeight(int value) {
        return bracketHeight = value;
    }

    static int setBracketArm(int value) {
        return bracketArm = value;
    }

    static void initSprites(biniax app) {
        app.createSprites();
    }

    static int setMargin(int value) {
        return margin = value;
    }

    static int getBoldFontHeight() {
        return boldFontHeight;
    }

    /**
     * Set by sizeChanged and createSprites, cleared by paint once it has retiled.
     */
    static boolean setBackgroundDirty(boolean value) {
        return backgroundDirty = value;
    }

    static boolean isPaused() {
        return paused;
    }

    static int getMenuOption() {
        return menuOption;
    }

    static int getMenuTop() {
        return menuTop;
    }

    /**
     * Written by both key and pointer handlers, and read by tick and drawScreen.
     */
    static int setMenuOption(int value) {
        return menuOption = value;
    }

    /**
     * Set by the event handlers and cleared by tick, which acts on it once.
     */
    static boolean setActionPending(boolean value) {
        return actionPending = value;
    }

    static int getBoardX() {
        return boardX;
    }

    static int getCursorColumn() {
        return cursorColumn;
    }

    static int getPairPitch() {
        return pairPitch;
    }

    static int getPairHalfWidth() {
        return pairHalfWidth;
    }

    static int getFirstRowY() {
        return firstRowY;
    }

    static int getCursorRow() {
        return cursorRow;
    }

    static int getRowPitch() {
        return rowPitch;
    }

    /**
     * Direction flags come from the event handlers; tick applies each once and clears it.
     */
    static boolean setUpPressed(boolean value) {
        return upPressed = value;
    }

    static boolean setDownPressed(boolean value) {
        return downPressed = value;
    }

    static boolean setLeftPressed(boolean value) {
        return leftPressed = value;
    }

    static boolean setRightPressed(boolean value) {
        return rightPressed = value;
    }

    static int getBestScore() {
        return bestScore;
    }

    static int getScore() {
        return score;
    }

    static int getMargin() {
        return margin;
    }

    static int setMenuTop(int value) {
        return menuTop = value;
    }

    static boolean setRestartPending(boolean value) {
        return restartPending = value;
    }

    static SpriteSheet getScoreBarSprite() {
        return scoreBarSprite;
    }

    static int getPanelLeft() {
        return panelLeft;
    }

    static int getPanelTop() {
        return panelTop;
    }

    static int getPanelRight() {
        return panelRight;
    }

    static int getPanelBottom() {
        return panelBottom;
    }

    /**
     * drawScreen reads the countdown to shake the board just before a drop.
     */
    static int getDropCounter() {
        return dropCounter;
    }

    /**
     * Returns the live array, so drawScreen reads cell state directly.
     */
    static Cell[][] getGrid() {
        return grid;
    }

    static SpriteSheet getGemSprite() {
        return gemSprite;
    }

    static int getDividerOffset() {
        return dividerOffset;
    }

    static SpriteSheet getDividerSprite() {
        return dividerSprite;
    }

    static int getBracketWidth() {
        return bracketWidth;
    }

    static int getBracketHeight() {
        return bracketHeight;
    }

    static int getBlinkFrame() {
        return blinkFrame;
    }

    static int getBracketArm() {
        return bracketArm;
    }

    static int getHeldColor() {
        return heldColor;
    }

    static int getGameOverX() {
        return gameOverX;
    }

    static SpriteSheet getBannerSprite() {
        return bannerSprite;
    }

    static boolean isBackgroundDirty() {
        return backgroundDirty;
    }

    static SpriteSheet getBackgroundSprite() {
        return backgroundSprite;
    }

    static boolean isRedrawNeeded() {
        return redrawNeeded;
    }

    /**
     * Draws the game and drives it: its own thread ticks and repaints, and its event handlers turn
     * keys and taps into the static flags.
     */
    class BoardCanvas extends Canvas implements Runnable {

        private Thread thread;
        private boolean running;
        /**
         * paint does nothing until the constructor has finished computing layout and sprites.
         */
        private boolean ready;
        /**
         * Milliseconds of sleep after each tick and repaint.
         */
        private final int frameDelay = 90;
        /**
         * Created only when the platform does not double-buffer; paint then draws into it and
         * copies it to the screen.
         */
        private Image backBuffer = null;
        private final biniax owner;

        /**
         * Layout works on a square of side min(width,height), which paint and pointerPressed
         * centre on the screen. Worked example for a 240 square with a 14-pixel regular font:
         * panelBevel 1, board top 18, board 238x222, tile 18, gaps 9 and 12, pair pitch 45, row
         * pitch -30, board x 12, row 0 at y 210.
         */
        BoardCanvas() {
            owner = biniax.this;
            ready = false;
            // Full-screen mode is set before the size is read, so the size read next covers the
            // whole display in that mode.
            setFullScreenMode(true);
            getDisplay(biniax.this).setCurrent(this);
            setScreenWidth(getWidth());
            setScreenHeight(getHeight());
            // The shorter side wins on both axes, giving a square play area.
            if (getScreenWidth() > getScreenHeight()) {
                setScreenWidth(getScreenHeight());
            } else {
                setScreenHeight(getScreenWidth());
            }
            // The factor is screen width over logo width; 240 over 100 gives 2. Logos are only
            // ever enlarged, by whole factors.
            int scale = getScreenWidth() / getLogoSprite().getFrameWidth();
            if (scale > 1) {
                getLogoSprite().rescale(getLogoSprite().getFrameWidth() * scale, getLogoSprite().getHeight() * scale);
            }
            int[] fontSizes = {Font.SIZE_SMALL, Font.SIZE_MEDIUM, Font.SIZE_LARGE};
            int[] fontHeights = {Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_SMALL).getHeight(), Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_MEDIUM).getHeight(), Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_LARGE).getHeight()};
            int boldFontLimit = (getScreenHeight() - getLogoSprite().getHeight()) / 4;
            int regularFontLimit = getScreenHeight() / 14;
            int boldIndex = 0;
            int regularIndex = 0;
            // Each font takes the largest size index whose bold monospace height fits its limit,
            // else the small size; both choices compare bold heights. On a 240 square the regular
            // limit is 240/14 = 17.
            for (int index = 0; index < 3; index++) {
                if (fontHeights[index] <= boldFontLimit) {
                    boldIndex = index;
                }
                if (fontHeights[index] <= regularFontLimit) {
                    regularIndex = index;
                }
            }
            setBoldFont(biniax.this, Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, fontSizes[boldIndex]));
            // The bold font height is the menu line height, and the regular one the score bar
            // height.
            setBoldFontHeight(getBoldFont(biniax.this).getHeight());
            setRegularFont(biniax.this, Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, fontSizes[regularIndex]));
            setRegularFontHeight(getRegularFont(biniax.this).getHeight());
            // screenWidth >> 7 gives 1 per 128 pixels, and 0 below 128. The shake offset is forced
            // to at least 1 because the board shakes by it.
            setPanelBevel(getScreenWidth() >> 7);
            setShakeOffset(getScreenWidth() >> 7);
            setShakeOffset(getShakeOffset() <= 0 ? 1 : getShakeOffset());
            // The board starts below the score bar, whose height is the regular font plus
            // 4*panelBevel, and the shake margin comes off both sides of the width.
            int boardTop = getRegularFontHeight() + (getPanelBevel() << 2);
            int boardWidth = getScreenWidth() - (getShakeOffset() << 1);
            int boardHeight = getScreenHeight() - boardTop;
            setPanelLeft(0);
            setPanelTop(boardTop);
            setPanelRight(getScreenWidth());
            setPanelBottom(getScreenHeight());
            // Width allows 25 half-tiles and height 21, each rounded down to an even size: 238
            // gives 18 and 222 gives 20, so the tile is 18.
            int tileByWidth = (boardWidth / 25) << 1;
            int tileByHeight = (boardHeight / 21) << 1;
            setTileSize(Math.min(tileByWidth, tileByHeight));
            if ((getTileSize() & 1) == 1) {
                incTileSize();
            }
            // Bevels scale with the tile, so 18 gives 3 and 2.
            setBevelOuter(getTileSize() / 5);
            setBevelInner(getTileSize() / 7);
            // Space left by 10 tiles across is split into 6 gaps and space left by 7 rows into 8;
            // boardX then centres 10 tiles with 4 gaps between the 5 pairs.
            int gapX = (boardWidth - 10 * getTileSize()) / 6;
            int gapY = (boardHeight - 7 * getTileSize()) / 8;
            setPairPitch((getTileSize() << 1) + gapX);
            // Negative pitch: each higher row index sits tile+gap pixels further up the screen.
            setRowPitch(-(getTileSize() + gapY));
            setBoardX((getScreenWidth() - (10 * getTileSize() + 4 * gapX)) >> 1);
            // Top of row 0: the bottom of the square, less half the unused height, less one tile.
            setFirstRowY((getScreenHeight() - ((boardHeight - (7 * getTileSize() + 6 * gapY)) >> 1)) - getTileSize());
            setGameOverX(0);
            setPairHalfWidth(getTileSize());
            // Places the divider, 2*(outer+inner) wide, centred on the seam at tileSize within the
            // pair.
            setDividerOffset(getTileSize() - (getBevelOuter() + getBevelInner()));
            setBracketWidth(getTileSize() << 1);
            setBracketHeight(getTileSize());
            // Bracket arms are a quarter tile, 4 pixels at tile 18.
            setBracketArm(getTileSize() >> 2);
            // Sprite building reads the tile size, bevels, font heights and panelBevel, so it must
            // follow all of the settings above.
            initSprites(biniax.this);
            // Vertical spacing for the menu screen, used above and below the logo and before its
            // footer line.
            setMargin((getScreenHeight() - ((getRegularFontHeight() * 2 + getBoldFontHeight() + getRegularFontHeight()) + getLogoSprite().getHeight())) >> 2);
            if (!isDoubleBuffered()) {
                backBuffer = Image.createImage(getWidth(), getHeight());
            }
            ready = true;
        }

        /**
         * Only the background is retiled; the layout from the constructor is kept.
         */
        protected void sizeChanged(int w, int h) {
            setBackgroundDirty(true);
        }

        public void start() {
            running = true;
            thread = new Thread(this);
            thread.start();
        }

        /**
         * running is never cleared, so the loop ends only if tick, repaint or the sleep throws,
         * and the empty handler absorbs that.
         */
        public void run() {
            try {
                while (running) {
                    tick();
                    repaint();
                    Thread.sleep(frameDelay);
                }
            } catch (Exception e) {
            }
        }

        protected void pointerPressed(int x, int y) {
            // Taps are shifted into square-local coordinates, the same offset paint applies before
            // drawing.
            int localX = x - ((getWidth() - getScreenWidth()) >> 1);
            int localY = y - ((getHeight() - getScreenHeight()) >> 1);
            if (isPaused()) {
                int previousOption = getMenuOption();
                boolean hit = false;
                // Items are lines boldFontHeight tall starting at menuTop as drawScreen recorded
                // it; the bounds are strict, so a tap exactly on a line edge hits nothing.
                for (int item = 0; item < 3; item++) {
                    if (localY > getMenuTop() + getBoldFontHeight() * item && localY < getMenuTop() + getBoldFontHeight() * (item + 1)) {
                        setMenuOption(item);
                        hit = true;
                    }
                }
                // A tap on an item selects it, and a second tap on the same item activates it.
                if (previousOption == getMenuOption() && hit) {
                    setActionPending(true);
                }
                return;
            }
            // During play, a tap outside the square acts like the fire key, saving the round and
            // returning to the menu.
            if (localX < 0 || localY < 0 || localX > getScreenWidth() || localY > getScreenHeight()) {
                setActionPending(true);
                return;
            }
            // The reference point is the held gem's top-left corner, inset by half of
            // pairHalfWidth rounded up: 9 for tile 18.
            int cursorX = getBoardX() + getCursorColumn() * getPairPitch() + (getPairHalfWidth() >> 1) + (getPairHalfWidth() & 1);
            int cursorY = getFirstRowY() + getCursorRow() * getRowPitch();
            // The axis with the larger distance from that point decides, ties going vertical; a
            // tap within one tile's span on that axis sets neither flag.
            if (Math.abs(cursorX - localX) <= Math.abs(cursorY - localY)) {
                // Row indices grow upward on screen, so a tap above the gem sets upPressed,
                // which increments the row.
                setUpPressed(localY < cursorY);
                setDownPressed(localY > cursorY + getTileSize());
            } else {
                setLeftPressed(localX < cursorX);
                setRightPressed(localX > cursorX + getTileSize());
            }
        }

        /**
         * Each direction sets a move flag and also cycles the menu option. tick ignores move flags
         * while paused and resetGame clears them, and finishGame resets the option, so each mode
         * sees only its own effect. Adding 3 before subtracting keeps the result non-negative: 0
         * becomes 2.
         */
        public void keyPressed(int keyCode) {
            switch (getGameAction(keyCode)) {
                case UP:
                    setUpPressed(true);
                    setMenuOption((getMenuOption() + 3 - 1) % 3);
                    return;
                case DOWN:
                    setDownPressed(true);
                    setMenuOption((getMenuOption() + 1) % 3);
                    return;
                case LEFT:
                    setLeftPressed(true);
                    setMenuOption((getMenuOption() + 3 - 1) % 3);
                    return;
                case RIGHT:
                    setRightPressed(true);
                    setMenuOption((getMenuOption() + 1) % 3);
                    return;
                case FIRE:
                case GAME_A:
                case GAME_B:
                case GAME_C:
                    setActionPending(true);
                    return;
                default:
            }
        }

        /**
         * Takes two corners rather than a width and height.
         */
        protected void fillRectangle(Graphics graphics, int x1, int y1, int x2, int y2) {
            graphics.fillRect(x1, y1, x2 - x1, y2 - y1);
        }

        /**
         * On the menu, the selected item is drawn highlighted in upper case and the others in grey
         * lower case, each line boldFontHeight tall.
         */
        synchronized void drawScreen(Graphics graphics) {
            String bestText = "BEST:" + getBestScore();
            String scoreText = "SCORE:" + getScore();
            String[] menuLabels = {"CONTINUE", "NEW GAME", "QUIT"};
            String[] menuLabelsDim = {"continue", "new game", "quit"};
            String url = "www.game-site.example";
            if (isPaused()) {
                graphics.setClip(0, 0, getScreenWidth(), getScreenHeight());
                graphics.setColor(0, 0, 0);
                fillRectangle(graphics, 0, 0, getScreenWidth(), getScreenHeight());
                int y = getMargin();
                getLogoSprite().drawFrame(graphics, (getScreenWidth() - getLogoSprite().getFrameWidth()) >> 1, y);
                y += getLogoSprite().getHeight() + getMargin();
                // Recorded as drawn so pointerPressed tests taps against the same lines.
                setMenuTop(y);
                graphics.setClip(0, 0, getScreenWidth(), getScreenHeight());
                for (int index = 0; index < 3; index++) {
                    if (index == getMenuOption()) {
                        graphics.setFont(getBoldFont(owner));
                        graphics.setColor(180, 200, 120);
                        graphics.drawString(menuLabels[index], (getScreenWidth() - getBoldFont(owner).stringWidth(menuLabels[index])) >> 1, y, Graphics.TOP | Graphics.LEFT);
                        y += getBoldFontHeight();
                    } else {
                        graphics.setFont(getBoldFont(owner));
                        graphics.setColor(96, 96, 96);
                        graphics.drawString(menuLabelsDim[index], (getScreenWidth() - getBoldFont(owner).stringWidth(menuLabelsDim[index])) >> 1, y, Graphics.TOP | Graphics.LEFT);
                        y += getBoldFontHeight();
                    }
                }
                y += getMargin();
                graphics.setFont(getRegularFont(owner));
                graphics.setColor(208, 222, 208);
                graphics.drawString(url, (getScreenWidth() - getRegularFont(owner).stringWidth(url)) >> 1, y, Graphics.TOP | Graphics.LEFT);
                setRestartPending(true);
                return;
            }

            graphics.setFont(getRegularFont(owner));
            graphics.setClip(0, 0, getScreenWidth(), getScreenHeight());
            // Black serves both the score text and the board fill below, since drawing the bar
            // image leaves the colour unchanged.
            graphics.setColor(0, 0, 0);
            getScoreBarSprite().drawFrame(graphics, 0, 0);
            // Text sits inside the bar's bevel, and the best score is right-aligned with the same
            // inset.
            graphics.drawString(scoreText, (getPanelBevel() << 1) + 1, (getPanelBevel() << 1) + 1, Graphics.TOP | Graphics.LEFT);
            graphics.drawString(bestText, getScreenWidth() - ((getPanelBevel() << 1) + 1) - getRegularFont(owner).stringWidth(bestText), (getPanelBevel() << 1) + 1, Graphics.TOP | Graphics.LEFT);
            graphics.setClip(0, 0, getScreenWidth(), getScreenHeight());
            fillRectangle(graphics, getPanelLeft(), getPanelTop(), getPanelRight(), getPanelBottom());
            int rowY = getFirstRowY();
            for (int row = 0; row < 7; row++) {
                int x;
                // During the last 7 ticks before a drop, rows shift by shakeOffset on alternate
                // ticks, shaking the board before the drop.
                if (getDropCounter() < 7) {
                    x = getBoardX() + (getDropCounter() & 1) * getShakeOffset();
                } else {
                    x = getBoardX();
                }
                for (int column = 0; column < 5; column++) {
                    // Colour A fills the left tile and colour B the right, and the divider is
                    // drawn last over the seam.
                    if (getGrid()[column][row].isFilled()) {
                        getGemSprite().setFrame(getGrid()[column][row].getColorA());
                        getGemSprite().drawFrame(graphics, x, rowY);
                        getGemSprite().setFrame(getGrid()[column][row].getColorB());
                        getGemSprite().drawFrame(graphics, x + getPairHalfWidth(), rowY);
                        getDividerSprite().drawFrame(graphics, x + getDividerOffset(), rowY);
                    }
                    x += getPairPitch();
                }
                rowY += getRowPitch();
            }
            if (getCursorRow() >= 0) {
                int x = getBoardX() + getCursorColumn() * getPairPitch();
                int y = getFirstRowY() + getCursorRow() * getRowPitch();
                graphics.setClip(0, 0, getScreenWidth(), getScreenHeight());
                int x1 = x;
                int y1 = y;
                int x2 = x + getBracketWidth();
                int y2 = y + getBracketHeight();
                graphics.setColor(255, 255, 255);
                // Frame 0 draws the top-left and bottom-right corners and frame 1 the other two,
                // alternating each time blinkFrame flips.
                if (getBlinkFrame() == 0) {
                    graphics.drawLine(x1, y1, x1 + getBracketArm(), y1);
                    graphics.drawLine(x1, y1, x1, y1 + getBracketArm());
                    graphics.drawLine(x2, y2, x2 - getBracketArm(), y2);
                    graphics.drawLine(x2, y2, x2, y2 - getBracketArm());
                } else {
                    graphics.drawLine(x1, y2, x1 + getBracketArm(), y2);
                    graphics.drawLine(x1, y2, x1, y2 - getBracketArm());
                    graphics.drawLine(x2, y1, x2 - getBracketArm(), y1);
                    graphics.drawLine(x2, y1, x2, y1 + getBracketArm());
                }

                // The held gem is inset by half a tile rounded up, which centres it in its pair:
                // x+9 for tile 18 in a 36-pixel pair.
                int heldGemX = getBoardX() + getCursorColumn() * getPairPitch() + (getPairHalfWidth() >> 1) + (getPairHalfWidth() & 1);
                int heldGemY = getFirstRowY() + getCursorRow() * getRowPitch();
                getGemSprite().setFrame(getHeldColor());
                getGemSprite().drawFrame(graphics, heldGemX, heldGemY);
                // A cursor row of 0 or more means the round is still running, so the banner below
                // is drawn only after a loss.
                return;
            }

            getBannerSprite().drawFrame(graphics, getGameOverX(), (getScreenHeight() - getBannerSprite().getHeight()) >> 1);
            graphics.setFont(getBoldFont(owner));
            String gameOverText;
            // On a record loss shiftColumns raises bestScore to the score, so equal values show
            // the record text.
            if (getScore() >= getBestScore()) {
                gameOverText = "BEST SCORE " + getBestScore() + " !";
            } else {
                gameOverText = "GAME OVER";
            }
            graphics.drawString(gameOverText, ((getScreenWidth() - getBoldFont(owner).stringWidth(gameOverText)) >> 1) + (getPanelBevel() << 1), ((getScreenHeight() - getBannerSprite().getHeight()) >> 1) + (getPanelBevel() << 1) + 1, Graphics.TOP | Graphics.LEFT);
        }

        protected void paint(Graphics graphics) {
            Graphics screen = graphics;
            if (!ready) {
                return;
            }
            // Draws into the back buffer when one exists and copies it to the screen at the end.
            if (backBuffer != null) {
                graphics = backBuffer.getGraphics();
            }
            // Cancels any translation left in the context, so tiling starts at the canvas origin.
            graphics.translate(-graphics.getTranslateX(), -graphics.getTranslateY());
            graphics.setClip(0, 0, getWidth(), getHeight());
            // Tiles the full canvas only when dirty; outside the square the last tiling stays.
            if (isBackgroundDirty()) {
                for (int x = 0; x < getWidth(); x += getBackgroundSprite().getFrameWidth()) {
                    for (int y = 0; y < getHeight(); y += getBackgroundSprite().getHeight()) {
                        getBackgroundSprite().drawFrame(graphics, x, y);
                    }
                }
                setBackgroundDirty(false);
            }
            // Centres the square, and drawScreen's coordinates are relative to it.
            graphics.translate((getWidth() - getScreenWidth()) >> 1, (getHeight() - getScreenHeight()) >> 1);
            graphics.setClip(0, 0, getScreenWidth(), getScreenHeight());
            if (isRedrawNeeded()) {
                drawScreen(graphics);
            }
            // The two differ only when the back buffer was used.
            if (graphics != screen) {
                screen.drawImage(backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
            }
        }
    }
}

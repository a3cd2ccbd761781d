/*
 * Draws one frame at a time from an image whose equal-width frames sit side by side. The image
 * comes from a resource path or a ready-made Image. setFrame picks a frame, and drawFrame clips to
 * one frame width and shifts the image so that frame lands at the given point. rescale replaces
 * the image with a nearest-neighbour copy treated as a single frame.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

class SpriteSheet {

    private Image image;
    private int frameWidth;
    private int height;
    private int frameCount;
    private int frame;
    private final biniax owner;

    SpriteSheet(biniax owner, String path, int frames) {
        this.owner = owner;
        loadImage(path, frames);
    }

    SpriteSheet(biniax owner, Image image, int frames) {
        this.owner = owner;
        this.image = image;
        if (this.image != null) {
            this.frameCount = frames;
            // Frame width is the image width split evenly, so a 72-pixel strip with 4 frames gives
            // 18.
            this.frameWidth = this.image.getWidth() / this.frameCount;
            this.height = this.image.getHeight();
        }
    }

    public boolean loadImage(String path, int frames) {
        Image loaded = null;
        try {
            loaded = Image.createImage(path);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // A failed load keeps the previous image and sizes and returns false. The path constructor
        // ignores the result, so without an image drawFrame draws nothing.
        if (loaded != null) {
            this.image = loaded;
            this.frameCount = frames;
            this.frameWidth = this.image.getWidth() / this.frameCount;
            this.height = this.image.getHeight();
            return true;
        }
        return false;
    }

    public void drawFrame(Graphics graphics, int x, int y) {
        if (this.image == null) {
            return;
        }
        // The clip stays narrowed after drawing, so callers reset it before drawing anything else.
        // Frame 2 of 18-pixel frames places the image at x-36, showing its pixels 36 to 53.
        graphics.setClip(x, y, this.frameWidth, this.height);
        graphics.drawImage(this.image, x - this.frame * this.frameWidth, y, Graphics.TOP | Graphics.LEFT);
    }

    // Nearest-neighbour scaling, copying one pixel at a time through a 1x1 clip.
    public void rescale(int newWidth, int newHeight) {
        if (this.image == null) {
            return;
        }
        int sourceWidth = this.image.getWidth();
        int sourceHeight = this.image.getHeight();
        Image scaled = Image.createImage(newWidth, newHeight);
        Graphics graphics = scaled.getGraphics();
        int row = 0;
        do {
            int sourceY = row * sourceHeight / newHeight;
            int column = 0;
            do {
                // Each target pixel takes the source pixel at the proportionally scaled position,
                // so doubling 100 to 200 wide maps column 37 to source column 18.
                int sourceX = column * sourceWidth / newWidth;
                graphics.setClip(column, row, 1, 1);
                graphics.drawImage(this.image, column - sourceX, row - sourceY, Graphics.TOP | Graphics.LEFT);
            } while (++column < newWidth);
        } while (++row < newHeight);
        // The old frames merge into one, so setFrame afterwards always selects frame 0.
        this.frameCount = 1;
        this.frameWidth = newWidth;
        this.height = newHeight;
        this.image = scaled;
    }

    public void setFrame(int frameIndex) {
        // Indexes wrap, so 4 on a 4-frame sheet shows frame 0. Without an image there are no
        // frames, and the frame stays 0.
        if (this.frameCount > 0) {
            this.frame = frameIndex % this.frameCount;
        }
    }

    public int getHeight() {
        return this.height;
    }

    public int getFrameWidth() {
        return this.frameWidth;
    }
}

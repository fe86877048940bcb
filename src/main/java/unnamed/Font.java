package unnamed;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Like GameScreen, one class in several roles; which fields mean what depends on the constructor
 * and the loader that made it: a bitmap font, a sprite sheet (children are its frames), a colour
 * set, an animation set, a layer of sprites (children are the sprites) and a path with its chain
 * of balls.
 */
public class Font {
    // Bitmap font: line height, glyph strip, first code, and each glyph's x and width
    public int size;
    public Image image;
    private int firstChar;
    private short[] glyphX;
    private byte[] glyphWidth;

    // Sprite sheet: frames, each with its image and hot spot
    public Font[] children;
    private int hotX;
    private int hotY;

    // Sprite in a layer, animation set
    public int kind;
    public int packed;
    public int posX;
    public int posY;
    public Font frameSprite;

    // Path and chain
    public short pointCount;
    public int[] pathPoints;
    public int pathLength;
    public short[] pathDeltas;
    public int[] segLengths;
    public int[] arcPos;
    public byte[] cellTypes;
    public int cellCount;
    public int[] posXs;
    public int[] posYs;
    public int ballA = -1;
    public int ballB = -1;
    public int attachedIndex = -1;
    public int startIndex;
    public int hitScale;
    public int effect;

    public static int[] directionOffsets = new int[64];
    public static byte[] frameIds = new byte[64];
    public static int[] arrowOffsets = new int[64];

    /**
     * Bitmap font. The .fnt file (DataInputStream): the glyph strip's image name (UTF), the line
     * height (byte), the first character code and the glyph count (unsigned bytes), then each
     * glyph's width (byte); glyphs stand side by side in the strip, which is one line high.
     */
    public Font(String resource) {
        try {
            DataInputStream in = GameCore.core.openStream(resource);
            image = GameCore.core.loadImage(in.readUTF());
            size = in.readUnsignedByte();
            firstChar = in.readUnsignedByte();
            int count = in.readUnsignedByte();
            glyphX = new short[count];
            glyphWidth = new byte[count];
            int x = 0;
            for (int i = 0; i < count; i++) {
                glyphX[i] = (short) x;
                glyphWidth[i] = in.readByte();
                x += glyphWidth[i];
            }
            in.close();
        } catch (Exception e) {
        }
    }

    /** Sprite sheet or colour set: the callers pass zeros and the loader that follows fills it. */
    public Font(int a, int b, int c, int d, int e, int f, int g, int h, int i, int j) {
    }

    /** Animation set: the callers pass zeros and loadAnim fills it. */
    public Font(int a, int b, int c, int d, int e, int f, int g, int h, int i, int j, int k) {
    }

    /** A layer with room for capacity sprites. */
    public Font(int capacity, int unused) {
        children = new Font[capacity];
    }

    /** The path numbered pathIndex (0 or 1) of the board. */
    public Font(int pathIndex, int a, int b, int c, int d, int e) {
    }

    // Bitmap font
    private int glyph(char ch) {
        int index = ch - firstChar;
        if (index < 0 || index >= glyphWidth.length) {
            index = '?' - firstChar;
        }
        return index;
    }

    public int charWidth(char ch) {
        return glyphWidth[glyph(ch)];
    }

    public int stringWidth(String text) {
        int width = 0;
        for (int i = text.length() - 1; i >= 0; i--) {
            width += charWidth(text.charAt(i));
        }
        return width;
    }

    /** Anchor bits: 1 centred across, 2 right-aligned, 16 centred down, 32 bottom; 0 top left. */
    public void drawString(Graphics g, String text, int x, int y, int anchor) {
        if ((anchor & 1) != 0) {
            x -= stringWidth(text) >> 1;
        } else if ((anchor & 2) != 0) {
            x -= stringWidth(text);
        }
        if ((anchor & 16) != 0) {
            y -= size >> 1;
        } else if ((anchor & 32) != 0) {
            y -= size;
        }
        for (int i = 0; i < text.length(); i++) {
            x += drawGlyph(g, glyph(text.charAt(i)), x, y);
        }
    }

    public void drawChar(Graphics g, char ch, int x, int y, int anchor) {
        drawString(g, String.valueOf(ch), x, y, anchor);
    }

    private int drawGlyph(Graphics g, int index, int x, int y) {
        int width = glyphWidth[index];
        if (width > 0) {
            g.drawRegion(image, glyphX[index], 0, width, size, 0, x, y, Graphics.TOP | Graphics.LEFT);
        }
        return width;
    }

    // Sprite sheet
    /**
     * The .s file (DataInputStream): the sheet's image name (UTF), the frame count (short), then
     * per frame its x, y, width, height in the sheet and its hot spot x, y (shorts).
     */
    public Font loadSprite(String resource) {
        try {
            DataInputStream in = GameCore.core.openStream(resource);
            Image sheet = GameCore.core.loadImage(in.readUTF());
            children = new Font[in.readShort()];
            for (int i = 0; i < children.length; i++) {
                Font frame = new Font(0, 0);
                frame.image = Image.createImage(sheet, in.readShort(), in.readShort(), in.readShort(),
                        in.readShort(), 0);
                frame.hotX = in.readShort();
                frame.hotY = in.readShort();
                children[i] = frame;
            }
            in.close();
        } catch (Exception e) {
        }
        return this;
    }

    /** Draws the frame with its hot spot at x, y; transform is a Sprite TRANS_* value. */
    public void drawSprite(Graphics g, int frame, int x, int y, int transform) {
        Font sprite = children[frame];
        int width = sprite.image.getWidth();
        int height = sprite.image.getHeight();
        // Mirroring (2) flips the hot spot across; the other transforms keep it as it is.
        int left = x - (transform == 2 ? width - sprite.hotX : sprite.hotX);
        g.drawRegion(sprite.image, 0, 0, width, height, transform, left, y - sprite.hotY,
                Graphics.TOP | Graphics.LEFT);
    }

    public void release() {
        if (children != null) {
            for (int i = children.length - 1; i >= 0; i--) {
                children[i] = null;
            }
            children = null;
        }
    }

    // The roles below are the game's (colour sets, animations, layers, paths)
    public Font loadSet(String sheet, String palette, int a, int b) {
        return loadSprite(sheet);
    }

    public Font loadAnim(String resource, Font sheet) {
        frameSprite = sheet;
        return this;
    }

    public void releaseAnim() {
        frameSprite = null;
    }

    public short addSprite(Font anim, int slot, int animId, int x, int y, int flags, int packed, int loops) {
        return 0;
    }

    public void moveSprite(int index, int vx, int vy) {
    }

    public void setSprite(int slot, Font anim, int animId, int x, int y, int loops) {
    }

    public void removeSprite(int index) {
    }

    public void drawItem(Graphics g, int slot, int x, int y) {
    }

    public void drawAll(Graphics g, int ox, int oy) {
    }

    public void step() {
    }

    public void resetLayer() {
        size = 0;
    }

    public void clear() {
        size = 0;
    }

    public static void normalize(int[] v, int length) {
    }

    public void clearPath() {
    }

    public void computePath() {
    }

    public int pointAt(int arc, int[] out) {
        return 0;
    }

    public void advance() {
    }

    public void move(int speed) {
    }

    public void drawPath(Graphics g, int ox, int oy) {
    }

    public void reset() {
    }

    public void compact() {
    }

    public int collide(int x, int y, int vx, int vy) {
        return -1;
    }

    public void insertBall(int cell, int side, int x, int y, int color) {
    }

    public boolean needsBall() {
        return false;
    }

    public void kick(int type, boolean starting) {
    }
}

package unnamed;

import app.App;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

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

    // Animation set: its sheet and each animation's frames, by id - 100
    public Font frameSprite;
    private byte[][] animFrames;

    // Sprite in a layer: kind 0 free, 2 attached to a chain cell, 1 attached and finished (for
    // processEffects), 3 kept in a fixed slot; position and velocity 8.8 in board pixels. It is
    // drawn from frameSprite, the sheet its animation set had when it was added.
    public int kind;
    public int packed;
    public int posX;
    public int posY;
    private int velocityX;
    private int velocityY;
    private byte[] frames;
    private int frame;
    private int loops;

    // Path and chain: points in board pixels, point 0 at the hole; arcs 8.8 pixels from the hole
    public short pointCount;
    public int[] pathPoints;
    public int pathLength;
    public short[] pathDeltas;
    public int[] segLengths;
    public int startArc;
    public int cellCount;
    public byte[] cellTypes;
    public int[] arcPos;
    public int[] posXs;
    public int[] posYs;
    public int carriedCell = -1;
    public int anchorCell = -1;
    public int brickCell = -1;
    public int hitScale;
    public int effect;
    private int pathIndex;
    /** Frames the chain still rolls back after a special was destroyed (effect). */
    private int rollBack;

    /** 32 sectors x 2, by ((angle + 5) << 5) / 360 << 1. */
    public static int[] directionOffsets = new int[64];
    public static byte[] frameIds = new byte[64];
    public static int[] arrowOffsets = new int[64];

    /** Touching balls are this far apart (14 px, 8.8). */
    static final int BALL = 3584;
    /** Effects keep a cell index in a byte, 255 meaning none. */
    static final int MAX_CELLS = 255;

    static {
        for (int sector = 0; sector < 32; sector++) {
            int angle = sector * 45 / 4;
            double radians = Math.toRadians(angle);
            // The hazard sits 10 px to the left of its way, the arrow 24 px from the shooter.
            directionOffsets[sector << 1] = (int) Math.round(-Math.sin(radians) * 10);
            directionOffsets[(sector << 1) + 1] = (int) Math.round(-Math.cos(radians) * 10);
            arrowOffsets[sector << 1] = (int) Math.round(Math.cos(radians) * 24);
            arrowOffsets[(sector << 1) + 1] = (int) Math.round(-Math.sin(radians) * 24);
            // Frames 0-4 point from 0 to 90 degrees; the other quarters mirror or turn them.
            int quarter = angle / 90;
            int within = angle % 90;
            if (quarter == 1 || quarter == 3) {
                within = 90 - within;
            }
            frameIds[sector << 1] = (byte) ((within * 2 + 22) / 45);
            frameIds[(sector << 1) + 1] = (byte) (quarter == 1 ? Sprite.TRANS_MIRROR
                    : quarter == 2 ? Sprite.TRANS_ROT180 : quarter == 3 ? Sprite.TRANS_MIRROR_ROT180 : Sprite.TRANS_NONE);
        }
    }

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

    /** The path numbered pathIndex (0 or 1) of the board, with room for its points and cells. */
    public Font(int pathIndex, int a, int b, int c, int d, int e) {
        this.pathIndex = pathIndex;
        pathPoints = new int[200];
        segLengths = new int[100];
        cellTypes = new byte[MAX_CELLS];
        arcPos = new int[MAX_CELLS];
        posXs = new int[MAX_CELLS];
        posYs = new int[MAX_CELLS];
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
        return loadSheet(resource, null);
    }

    /**
     * Colour set: the sheet in another palette (the callers pass -1, -1 after the names). The
     * sheet's PNG is read as bytes and its PLTE chunk's data is replaced by the palette file (raw
     * RGB triples, as many as the PNG's own), the chunk's CRC redone.
     */
    public Font loadSet(String resource, String palette, int a, int b) {
        return loadSheet(resource, palette);
    }

    private Font loadSheet(String resource, String palette) {
        try {
            DataInputStream in = GameCore.core.openStream(resource);
            Image sheet;
            if (palette == null) {
                sheet = GameCore.core.loadImage(in.readUTF());
            } else {
                byte[] png = readAll(GameCore.core.openResource(in.readUTF()));
                int chunk = 8;
                while (png[chunk + 4] != 'P' || png[chunk + 5] != 'L') {
                    chunk += 12 + GameCore.readInt(png, chunk);
                }
                int length = GameCore.readInt(png, chunk);
                System.arraycopy(readAll(GameCore.core.openResource(palette)), 0, png, chunk + 8, length);
                GameCore.writeInt(crc(png, chunk + 4, length + 4), png, chunk + 8 + length);
                sheet = Image.createImage(png, 0, png.length);
            }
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

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[512];
        for (int n = in.read(buffer); n > 0; n = in.read(buffer)) {
            out.write(buffer, 0, n);
        }
        in.close();
        return out.toByteArray();
    }

    /** The CRC-32 that PNG chunks carry, over length bytes from offset. */
    static int crc(byte[] data, int offset, int length) {
        int crc = -1;
        for (int i = offset; i < offset + length; i++) {
            crc ^= data[i] & 0xff;
            for (int k = 0; k < 8; k++) {
                crc = crc >>> 1 ^ 0xEDB88320 & -(crc & 1);
            }
        }
        return ~crc;
    }

    /** Draws the frame with its hot spot at x, y; transform is a Sprite TRANS_* value. */
    public void drawSprite(Graphics g, int frame, int x, int y, int transform) {
        Font sprite = children[frame];
        int width = sprite.image.getWidth();
        int height = sprite.image.getHeight();
        // Mirroring flips the hot spot across; the other transforms keep it as it is.
        int left = x - (transform == Sprite.TRANS_MIRROR ? width - sprite.hotX : sprite.hotX);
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

    // Animation set
    /**
     * The .a file (DataInputStream): the animation count (byte), then per animation its id (100
     * and up, short), its length (byte) and its frames in the sheet (bytes), one a game frame.
     */
    public Font loadAnim(String resource, Font sheet) {
        frameSprite = sheet;
        animFrames = new byte[16][];
        try {
            DataInputStream in = GameCore.core.openStream(resource);
            for (int count = in.readByte(); count > 0; count--) {
                int id = in.readShort() - 100;
                animFrames[id] = new byte[in.readByte()];
                in.readFully(animFrames[id]);
            }
            in.close();
        } catch (Exception e) {
        }
        return this;
    }

    public void releaseAnim() {
        frameSprite = null;
        animFrames = null;
    }

    // Sprite layer
    /**
     * Adds a sprite playing animation animId of anim loops times at board pixel x, y, in slot (-1:
     * the next free one) and returns its index. flags 16 attaches it to the chain cell in packed.
     * A sprite in a fixed slot stays and repeats; a free one goes when its loops are done.
     */
    public short addSprite(Font anim, int slot, int animId, int x, int y, int flags, int packed, int loops) {
        Font sprite = new Font(0, 0);
        sprite.kind = (flags & 16) != 0 ? 2 : slot < 0 ? 0 : 3;
        if (slot < 0) {
            if (size == children.length) {
                return (short) slot;
            }
            slot = size;
        }
        if (slot >= size) {
            size = slot + 1;
        }
        sprite.packed = packed;
        sprite.posX = x << 8;
        sprite.posY = y << 8;
        sprite.frameSprite = anim.frameSprite;
        sprite.frames = anim.animFrames[animId - 100];
        sprite.loops = loops;
        children[slot] = sprite;
        return (short) slot;
    }

    public void setSprite(int slot, Font anim, int animId, int x, int y, int loops) {
        addSprite(anim, slot, animId, x, y, 0, 0, loops);
    }

    /** Sets the sprite's velocity, 8.8 pixels a frame. */
    public void moveSprite(int index, int vx, int vy) {
        if (index >= 0) {
            children[index].velocityX = vx;
            children[index].velocityY = vy;
        }
    }

    public void removeSprite(int index) {
        System.arraycopy(children, index + 1, children, index, size - index - 1);
        children[--size] = null;
    }

    private void drawOne(Graphics g, Font sprite, int x, int y) {
        if (sprite != null && sprite.frames.length != 0) {
            sprite.frameSprite.drawSprite(g, sprite.frames[sprite.frame], x, y, 0);
        }
    }

    public void drawItem(Graphics g, int slot, int x, int y) {
        drawOne(g, children[slot], x, y);
    }

    public void drawAll(Graphics g, int ox, int oy) {
        for (int i = 0; i < size; i++) {
            Font sprite = children[i];
            if (sprite != null) {
                drawOne(g, sprite, ox + (sprite.posX >> 8), oy + (sprite.posY >> 8));
            }
        }
    }

    /** One frame: moves and animates every sprite; see addSprite and kind for what ends. */
    public void step() {
        for (int i = size - 1; i >= 0; i--) {
            Font sprite = children[i];
            if (sprite == null) {
                continue;
            }
            sprite.posX += sprite.velocityX;
            sprite.posY += sprite.velocityY;
            if (++sprite.frame < sprite.frames.length) {
                continue;
            }
            if (--sprite.loops > 0 || sprite.kind == 3) {
                sprite.frame = 0;
            } else {
                sprite.frame = sprite.frames.length - 1;
                if (sprite.kind == 2) {
                    sprite.kind = 1;
                } else {
                    removeSprite(i);
                }
            }
        }
    }

    public void resetLayer() {
        while (size > 0) {
            children[--size] = null;
        }
    }

    public void clear() {
        resetLayer();
        children = null;
    }

    /** Scales the vector v to the given length. */
    public static void normalize(int[] v, int length) {
        double scale = length / Math.sqrt((double) v[0] * v[0] + (double) v[1] * v[1]);
        v[0] = (int) (v[0] * scale);
        v[1] = (int) (v[1] * scale);
    }

    // Path and chain
    /** Forgets the path and its chain. */
    public void clearPath() {
        pointCount = 0;
        cellCount = 0;
        carriedCell = -1;
        anchorCell = -1;
        brickCell = -1;
        posX = -1;
        effect = 0;
        rollBack = 0;
    }

    public void reset() {
        clearPath();
    }

    /** Each segment's length (8.8); new balls come in at the last point, startArc. */
    public void computePath() {
        startArc = 0;
        for (int s = 0; s < pointCount - 1; s++) {
            int dx = pathPoints[(s << 1) + 2] - pathPoints[s << 1];
            int dy = pathPoints[(s << 1) + 3] - pathPoints[(s << 1) + 1];
            segLengths[s] = (int) (Math.sqrt(dx * dx + dy * dy) * 256);
            startArc += segLengths[s];
        }
    }

    /** Writes the pixel point at arc into out and returns its segment. */
    public int pointAt(int arc, int[] out) {
        int s = 0;
        while (s < pointCount - 2 && arc > segLengths[s]) {
            arc -= segLengths[s++];
        }
        arc = Math.max(0, Math.min(arc, segLengths[s]));
        int x = pathPoints[s << 1];
        int y = pathPoints[(s << 1) + 1];
        out[0] = x + (int) ((long) (pathPoints[(s << 1) + 2] - x) * arc / segLengths[s]);
        out[1] = y + (int) ((long) (pathPoints[(s << 1) + 3] - y) * arc / segLengths[s]);
        return s;
    }

    /** Recomputes each cell's pixel position from its arc. */
    public void updatePositions() {
        int[] point = new int[2];
        for (int i = 0; i < cellCount; i++) {
            pointAt(arcPos[i], point);
            posXs[i] = point[0];
            posYs[i] = point[1];
        }
    }

    public void drawPath(Graphics g, int ox, int oy) {
        if (pointCount == 0) {
            return;
        }
        Font sheet = GameScreen.spriteSheet;
        sheet.drawSprite(g, 30, ox + pathPoints[0], oy + pathPoints[1], 0);
        for (int i = cellCount - 1; i >= 0; i--) {
            int type = cellTypes[i];
            int x = ox + posXs[i];
            int y = oy + posYs[i];
            if (i == carriedCell) {
                x = ox + (packed >> 8);
                y = oy + (posY >> 8);
            }
            // Balls roll with frameTick; the type 15 ball runs through the colours (colorCycle).
            if (type >= 0 && type < 8 || type >= 16) {
                GameScreen.ballSprites[type & 7].drawSprite(g, GameScreen.frameTick >> 1, x, y, 0);
            } else if (type == 15) {
                GameScreen.ballSprites[GameScreen.colorCycle].drawSprite(g, 0, x, y, 0);
            }
            if (type >= 16 || type >= 10 && type <= 13 || type == 15) {
                int frame = type >= 16 ? 61 : type == 15 ? 62 : GameScreen.specialBallFrames[type - 10];
                sheet.drawSprite(g, frame, x, y, 0);
            }
        }
    }

    // The chain. Cells rise in arc from the head (cell 0); -1 marks the single gap between two
    // parts. Only the rear part, the one at the entrance, is pushed.
    private int rearStart() {
        int i = cellCount - 1;
        while (i > 0 && cellTypes[i - 1] != -1) {
            i--;
        }
        return Math.max(i, 0);
    }

    /**
     * One frame of the chain: the carried ball moves into place and lands; unless freezeTimer
     * holds it, the rear part moves by speed (8.8, negative toward the hole) and joins the part
     * ahead when it reaches it. After a special was destroyed (effect) it rolls back a while.
     */
    public void move(int speed) {
        if (carriedCell != -1) {
            carry();
        }
        if (effect != 0) {
            rollBack = effect << 3;
            effect = 0;
        }
        if (cellCount == 0 || GameScreen.freezeTimer != 0) {
            return;
        }
        if (rollBack != 0) {
            rollBack--;
            speed = 512;
        }
        int rear = rearStart();
        for (int i = rear; i < cellCount; i++) {
            arcPos[i] += speed;
        }
        if (rear > 0 && arcPos[rear] - BALL <= arcPos[rear - 2]) {
            int shift = arcPos[rear - 2] + BALL - arcPos[rear];
            for (int i = rear; i < cellCount; i++) {
                arcPos[i] += shift;
            }
            moveCells(rear, rear - 1);
            App.gameScreen.removeRange(pathIndex, rear - 1, rear - 1);
            join(rear - 2);
        }
    }

    /** Where two parts met between cells at and at + 1: three or more of one colour are a chain. */
    private void join(int at) {
        if (cellTypes[at] == cellTypes[at + 1] && removeMatch(at)) {
            GameScreen.combo++;
            GameScreen.chainCount = GameScreen.combo;
            GameScreen.multiplier++;
            App.gameScreen.cursor = 32;
        }
    }

    /** Removes the run of the cell's colour (0-7) through it, when it holds three or more. */
    private boolean removeMatch(int cell) {
        byte colour = cellTypes[cell];
        if (colour < 0 || colour >= 8) {
            return false;
        }
        int first = cell;
        int last = cell;
        while (first > 0 && cellTypes[first - 1] == colour) {
            first--;
        }
        while (last < cellCount - 1 && cellTypes[last + 1] == colour) {
            last++;
        }
        if (last - first < 2) {
            return false;
        }
        for (int i = first; i <= last; i++) {
            App.gameScreen.attachEffect(pathIndex, i, colour, -2, 100, (byte) (colour | 0x10));
        }
        return true;
    }

    private void carry() {
        int[] point = new int[2];
        pointAt(arcPos[carriedCell], point);
        int dx = (point[0] << 8) - packed;
        int dy = (point[1] << 8) - posY;
        if (Math.abs(dx) <= 1024 && Math.abs(dy) <= 1024) {
            int cell = carriedCell;
            carriedCell = -1;
            anchorCell = -1;
            if (removeMatch(cell) && GameScreen.combo == 0) {
                GameScreen.combo = 1;
            }
            return;
        }
        int[] step = {dx, dy};
        normalize(step, 1024);
        packed += step[0];
        posY += step[1];
    }

    /** Moves the cells from index from on to index to: down drops cells, up makes room. */
    private void moveCells(int from, int to) {
        System.arraycopy(cellTypes, from, cellTypes, to, cellCount - from);
        System.arraycopy(arcPos, from, arcPos, to, cellCount - from);
        System.arraycopy(posXs, from, posXs, to, cellCount - from);
        System.arraycopy(posYs, from, posYs, to, cellCount - from);
        cellCount += to - from;
    }

    /**
     * Drops the removed (-1) cells, reporting each run to the game, and keeps one -1 marker for a
     * gap between two parts.
     */
    public void compact() {
        int i = cellCount - 1;
        while (i >= 0) {
            if (cellTypes[i] != -1) {
                i--;
                continue;
            }
            int last = i;
            while (i > 0 && cellTypes[i - 1] == -1) {
                i--;
            }
            int first = i;
            if (first > 0 && last < cellCount - 1) {
                first++;
            }
            if (first <= last) {
                moveCells(last + 1, first);
                App.gameScreen.removeRange(pathIndex, first, last);
            }
            i--;
        }
    }

    /**
     * The cell the shot at x, y (8.8) with velocity vx, vy touches this frame, or -1; hitScale
     * tells how far along the velocity (0-256) it touches.
     */
    public int collide(int x, int y, int vx, int vy) {
        for (int k = 0; k <= 8; k++) {
            int px = x + (vx * k >> 3) >> 8;
            int py = y + (vy * k >> 3) >> 8;
            int hit = -1;
            int best = 14 * 14;
            for (int i = 0; i < cellCount; i++) {
                if (cellTypes[i] != -1 && i != carriedCell) {
                    int dx = posXs[i] - px;
                    int dy = posYs[i] - py;
                    if (dx * dx + dy * dy <= best) {
                        best = dx * dx + dy * dy;
                        hit = i;
                    }
                }
            }
            if (hit != -1) {
                hitScale = k << 5;
                return hit;
            }
        }
        return -1;
    }

    /**
     * Inserts a ball of the colour beside cell (side -1 toward the hole), pushing the cells behind
     * it, and carries it from x, y (8.8) into place.
     */
    public void insertBall(int cell, int side, int x, int y, int color) {
        int index = side < 0 ? cell : cell + 1;
        int arc = side < 0 ? arcPos[cell] : arcPos[cell] + BALL;
        moveCells(index, index + 1);
        cellTypes[index] = (byte) color;
        arcPos[index] = arc;
        App.gameScreen.shiftIndices(pathIndex, index, 1);
        push(index);
        carriedCell = index;
        anchorCell = side < 0 ? index + 1 : index - 1;
        packed = x;
        posY = y;
    }

    /** Moves the cells behind index back until none overlaps; parts that meet join. */
    private void push(int index) {
        for (int i = index + 1; i < cellCount; i++) {
            if (cellTypes[i] == -1) {
                if (arcPos[i + 1] - arcPos[i - 1] >= BALL) {
                    return;
                }
                moveCells(i + 1, i);
                App.gameScreen.removeRange(pathIndex, i, i);
                join(i - 1);
                i--;
            } else if (arcPos[i] - arcPos[i - 1] < BALL) {
                arcPos[i] = arcPos[i - 1] + BALL;
            } else {
                return;
            }
        }
    }

    /** True while there is room for a ball at the entrance. */
    public boolean needsBall() {
        return cellCount < MAX_CELLS - 8 && (cellCount == 0 || arcPos[cellCount - 1] + BALL <= startArc);
    }

    /**
     * Adds a ball of the type behind the last one, or at the entrance on an empty path, and counts
     * the specials: freeze items, bricks and the type 15 ball. The starting chain comes in the same
     * way.
     */
    public void addBall(int type, boolean starting) {
        int index = cellCount++;
        cellTypes[index] = (byte) type;
        arcPos[index] = index == 0 ? startArc : arcPos[index - 1] + BALL;
        switch (type) {
            case 12:
                GameScreen.freezeCount++;
                break;
            case 13:
                GameScreen.bricksLeft++;
                brickCell = index;
                break;
            case 15:
                posX = index;
                break;
            default:
                break;
        }
    }
}

/*
 * Exercises menu-side rules by calling the program directly while its frame loop is halted: the
 * layout and reload of the PUZZ_LOOP settings record, the key-bit bookkeeping, text wrapping with
 * a UTF-16 marker, font anchors and sprite hot spots. The program starts once for the whole class,
 * so the tests share its static App state and the same core, and each test makes its own update
 * and draw calls.
 */
package unnamed;

import static org.junit.Assert.*;

import app.App;

import java.io.UnsupportedEncodingException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules the menu side rests on, with the program started and its loop stopped. */
public class RulesTest {
    @BeforeClass
    public static void startAndStopTheLoop() {
        Phone.start("memory");
        // setRunning(false) and then join wait up to five seconds for the game thread to end, so
        // no frame runs at the same time as the tests' own calls.
        Phone.core.setRunning(false);
        Phone.join();
    }

    @Test
    public void settingsRecordLayout() {
        App.resetSettings();
        App.soundEnabled = 2;
        App.volume = 20;
        App.normalHighScore = 0x01020304;
        App.endlessHighScore = 7;
        App.unlockedGroup = 4;
        App.userCode[0] = 3;
        App.saveSettings();
        byte[][] records = GameCore.readRecord("PUZZ_LOOP");
        assertEquals(1, records.length);
        byte[] data = records[0];
        assertEquals(64, data.length);
        // Offset 0 holds 6 while soundEnabled is 2; loadSettings below gives back 2, so the extra
        // bit 4 is dropped on reading.
        assertEquals(2 | 4, GameCore.readInt(data, 0));
        assertEquals(20, GameCore.readInt(data, 4));
        // The normal high score is stored most significant byte first, so 0x01020304 shows up as
        // 1, 2, 3, 4 at offsets 8 to 11.
        assertArrayEquals(new byte[] {1, 2, 3, 4}, new byte[] {data[8], data[9], data[10], data[11]});
        assertEquals(7, GameCore.readInt(data, 12));
        assertEquals(4, GameCore.readInt(data, 16));
        // The name starts at offset 20 and the code at 30. data[26] is the zero after the
        // six-letter default name, and data[39] is code digit 9, which is still -1.
        assertEquals('P', data[20]);
        assertEquals(0, data[26]);
        assertEquals(3, data[30]);
        assertEquals(-1, data[39]);

        // Clearing the fields first makes the values asserted next come only from the stored
        // record.
        App.resetSettings();
        App.loadSettings();
        assertEquals(20, App.volume);
        assertEquals(2, App.soundEnabled);
        assertEquals(0x01020304, App.normalHighScore);

        // writeRecord replaces every record; a record of another size keeps the defaults.
        GameCore.writeRecord("PUZZ_LOOP", new byte[][] {new byte[64], new byte[10]});
        assertEquals(2, GameCore.readRecord("PUZZ_LOOP").length);
        GameCore.writeRecord("PUZZ_LOOP", new byte[][] {new byte[10]});
        assertEquals(1, GameCore.readRecord("PUZZ_LOOP").length);
        // volume is 20 before this call and 55 after it, so loadSettings puts the defaults back
        // even when it rejects the 10-byte record.
        App.loadSettings();
        assertEquals(55, App.volume);
        // A store that was never written gives null rather than an empty array.
        assertNull(GameCore.readRecord("NO_SUCH_STORE"));
    }

    @Test
    public void keyBitsAreSetOnPressAndClearedOnReleaseOnceAnUpdateSawThem() {
        // codes and bits are parallel arrays. Each code sets exactly one bit: for example, -5 sets
        // 0x1000 and the digit key '5' sets 0x10.
        int[] codes = {-1, -2, -3, -4, -5, -6, -7, '2', '8', '4', '6', '5'};
        int[] bits = {0x100, 0x200, 0x400, 0x800, 0x1000, 0x2000, 0x4000, 0x01, 0x02, 0x04, 0x08, 0x10};
        GameCore core = Phone.core;
        // Updates without a screen: only the keys' own bookkeeping runs.
        Screen screen = core.currentScreen;
        core.currentScreen = null;
        core.keys = 0;
        for (int i = 0; i < codes.length; i++) {
            core.keyPressed(codes[i]);
            assertEquals(bits[i], core.keys);
            core.keyReleased(codes[i]);
            // Releasing the key alone leaves its bit set, and only the next update clears it, so a
            // press shorter than one frame is still seen once.
            assertEquals(bits[i], core.keys);
            core.update();
            assertEquals(0, core.keys);
        }
        // A code missing from the table, such as '1', sets no bit.
        core.keyPressed('1');
        assertEquals(0, core.keys);
        core.keyPressed(-6);
        core.keyPressed(-2);
        core.update();
        // isPressed takes a bit index. Bit 13 is 0x2000 (code -6), and bit 14 is 0x4000 (code -7),
        // which was never pressed.
        assertTrue(core.isPressed(13));
        assertFalse(core.isPressed(14));
        core.keyReleased(-6);
        // The bit for -6 clears as soon as the key is released because an update has already seen
        // the press, so only 0x200 from -2 is left.
        assertEquals(0x200, core.keys);
        core.keyReleased(-2);
        // Pressed again before an update: held
        core.keyPressed(-1);
        core.keyReleased(-1);
        core.keyPressed(-1);
        core.update();
        // Because the key was pressed again after its release, the update keeps 0x100; the same
        // release with no new press would have cleared it.
        assertEquals(0x100, core.keys);
        core.keyReleased(-1);
        core.currentScreen = screen;
    }

    static String[] wrap(byte[] text, int width) {
        return App.loadLines(text, App.font, width);
    }

    @Test
    public void textWrapsAtSpacesBreaksLongWordsAndReadsUtf16() throws UnsupportedEncodingException {
        Font font = App.font;
        int word = font.stringWidth("abc ");
        // The width fits "abc abc" but not a third word, so the line breaks at the second space
        // and that space is not kept.
        assertArrayEquals(new String[] {"abc abc", "abc"}, wrap("abc abc abc".getBytes("ISO-8859-1"), 2 * word));
        // With width 0 these lines split only at newlines, and the double newline leaves an empty
        // line between them.
        assertArrayEquals(new String[] {"abc", "", "abc"}, wrap("abc\n\nabc".getBytes("ISO-8859-1"), 0));
        // A word wider than the limit is cut into pieces: the first is "abc", and the three pieces
        // together give back the whole word.
        String[] broken = wrap("abcdefgh".getBytes("ISO-8859-1"), font.stringWidth("abc"));
        assertEquals("abc", broken[0]);
        assertEquals("abcdefgh", broken[0] + broken[1] + broken[2]);
        byte[] utf16 = "\u00fe\u00ffa\u0144\nb".getBytes("UTF-16BE");
        // The marker is the single byte 0xFE followed by one byte that is skipped.
        byte[] marked = new byte[utf16.length - 2];
        marked[0] = (byte) 0xFE;
        marked[1] = (byte) 0xFF;
        System.arraycopy(utf16, 4, marked, 2, utf16.length - 4);
        assertArrayEquals(new String[] {"a\u0144", "b"}, wrap(marked, 0));
        // Bytes without the marker are read one per character as ISO-8859-1, so ñ (0xF1) comes
        // through unchanged.
        assertEquals("España", wrap("España".getBytes("ISO-8859-1"), 0)[0]);
    }

    /** The bounds of what was drawn: left, top, right, bottom. */
    static int[] bounds(Image image) {
        int w = image.getWidth();
        int h = image.getHeight();
        int[] rgb = new int[w * h];
        image.getRGB(rgb, 0, w, 0, 0, w, h);
        // The box starts inverted (left = width, right = -1), so the first non-grey pixel sets all
        // four values; an image with no drawing returns it as is.
        int[] b = {w, h, -1, -1};
        for (int i = 0; i < rgb.length; i++) {
            // canvas fills with exactly this grey; the alpha byte is masked off before the colour
            // is compared.
            if ((rgb[i] & 0xffffff) != 0x808080) {
                b[0] = Math.min(b[0], i % w);
                b[1] = Math.min(b[1], i / w);
                b[2] = Math.max(b[2], i % w);
                b[3] = Math.max(b[3], i / w);
            }
        }
        return b;
    }

    static Image canvas() {
        Image image = Image.createImage(200, 100);
        Graphics g = image.getGraphics();
        g.setColor(0x808080);
        g.fillRect(0, 0, 200, 100);
        return image;
    }

    @Test
    public void anchorsPlaceTheText() {
        Font font = App.font;
        int width = font.stringWidth("MW");
        // Each row is an anchor, the expected left and the expected top for "MW" drawn at (100,
        // 50). Bit 1 shifts left by half the width, bit 2 by the whole width, 16 shifts up by half
        // of font.size and 32 by all of it. For example, anchor 18 = 16 | 2 expects left 100 -
        // width and top 50 - size / 2.
        int[][] cases = {{0, 100, 50}, {1, 100 - width / 2, 50}, {2, 100 - width, 50},
                {17, 100 - width / 2, 50 - font.size / 2},
                {18, 100 - width, 50 - font.size / 2}, {33, 100 - width / 2, 50 - font.size}};
        for (int[] c : cases) {
            Image image = canvas();
            font.drawString(image.getGraphics(), "MW", 100, 50, c[0]);
            int[] b = bounds(image);
            // Glyphs can leave blank margins, so the test only checks that the drawn pixels stay
            // inside the expected box.
            assertTrue("anchor " + c[0], b[0] >= c[1] && b[2] < c[1] + width);
            assertTrue("anchor " + c[0], b[1] >= c[2] && b[3] < c[2] + font.size);
        }
    }

    @Test
    public void spritesDrawAtTheirHotSpotAndMirror() {
        // The ten-argument Font only serves to call loadSprite, whose result is the sprite sheet
        // drawn below.
        Font sheet = new Font(0, 0, 0, 0, 0, 0, 0, 0, 0, 0).loadSprite("/menu.s");
        // Frame 4 is 9x5 with its hot spot at 4, 2.
        Image image = canvas();
        sheet.drawSprite(image.getGraphics(), 4, 50, 50, 0);
        // At (50, 50) the hot spot (4, 2) puts the left edge at 46 and the top at 48, and the 9x5
        // frame then reaches 54 and 52.
        assertArrayEquals(new int[] {46, 48, 54, 52}, bounds(image));
        image = canvas();
        sheet.drawSprite(image.getGraphics(), 4, 50, 50, 2);
        // Flag 2 mirrors the frame horizontally, so the hot spot is measured from the right: left
        // = 50 - (9 - 4) = 45 and right = 53, with the rows unchanged.
        assertArrayEquals(new int[] {45, 48, 53, 52}, bounds(image));
        sheet.release();
        assertNull(sheet.children);
    }
}

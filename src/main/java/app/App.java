/*
 * Boots the game once through startApp and then serves as a global static hub that the screens
 * share. startApp creates GameCore, loads the persisted 64-byte settings record and the sine
 * table, font and icons, then shows the menu screen. Settings travel between the static fields and
 * the record only through loadSettings and saveSettings, which must keep the same byte layout.
 * setShown(false) pauses and stashes the music track, and tryResume restores it. updateLayout must
 * run before setupViewport and the drawing helpers, since they read its sizes and offsets.
 * setTickerBounds must come before setTicker, which reads the bounds.
 */
package app;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

import unnamed.Font;
import unnamed.GameCore;
import unnamed.GameScreen;

public class App extends MIDlet {
    // Feature flags, resources, and persistent data
    public static App instance;
    public static boolean otherGamesEnabled = true;
    public static boolean hasPointer;
    public static String lang;
    public static String langPath;
    public static String[] labels;
    public static short[] sinTable;
    public static int frameCounter;
    public static Font font;
    public static Image leftIcon;
    public static Image rightIcon;

    // Cheat detection and shared app state
    public static GameScreen menuScreen;
    public static GameScreen gameScreen;
    public static boolean cheatDone = false;
    public static int cheatIndex = 0;
    /**
     * checkCheat steps through this table. cheatIndex is the position reached so far.
     */
    public static final short[] cheatMasks = new short[] { 257, 514, 257, 514, 1028, 2056 };
    
    public static Random random = new Random(System.currentTimeMillis());
    public static Object player = null;
    public static String currentTrack = null;
    public static boolean busy = false;
    public static boolean paused;
    public static String savedTrack = null;
    public static byte volume;
    public static byte soundEnabled;
    public static boolean vibrate;

    public static int normalHighScore;
    public static int endlessHighScore;
    public static int unlockedGroup;
    
    public static byte[] playerName;
    public static byte[] userCode;

    public static StringBuffer urlBuilder = new StringBuffer(96);
    public static StringBuffer tempBuffer = new StringBuffer(16);

    public static short listCount = 0;
    public static short[] listOffsets = null;
    public static String[] listItems = null;
    public static Font listFont;
    public static int listWidth;
    public static int listHeight;

    public static boolean layoutReady;
    public static int screenWidth;
    public static int screenHeight;
    public static int centerX;
    public static int centerY;
    public static int offsetX;
    public static int offsetY;
    public static int gameWidth;
    public static int gameHeight;
    public static int gameCenterX;
    public static int gameCenterY;

    public static boolean hasMessages;
    public static String topMessage;
    public static String centerMessage;
    public static String bottomMessage;

    // Scrolling ticker state
    public static String ticker = null;
    public static Font tickerFont;
    public static int tickerRepeats;
    public static int tickerX;
    public static int tickerEnd;
    public static int tickerLeft;
    public static int tickerTop;
    public static int tickerWidth;
    public static int tickerHeight;

    public App() {
        instance = this;
        paused = false;
        lang = "en";
        langPath = "/" + lang;
        frameCounter = 0;
        layoutReady = false;
    }

    // Utility helpers and math helpers
    public static void checkCheat() {
        // On each call the held keys must share a bit with the mask at cheatIndex to advance. A
        // call without a match sends the sequence back to the first mask.
        if ((GameCore.core.keys & cheatMasks[cheatIndex]) != 0) {
            if (++cheatIndex == cheatMasks.length) {
                cheatDone = true;
            }
        } else {
            cheatIndex = 0;
        }
    }

    /**
     * Takes its bounds in either order. clamp(12, 10, 0) returns 10 and clamp(-3, 10, 0) returns
     * 0.
     */
    public static int clamp(int value, int min, int max) {
        if (min <= max) {
            if (value < min)
                return min;
            if (value > max)
                return max;
        } else {
            if (value < max)
                return max;
            if (value > min)
                return min;
        }
        return value;
    }
    
    /**
     * Moves value one step toward target and never past it. approach(7, 10, 5) computes 12, which
     * overshoots, so it returns 10.
     */
    public static int approach(int value, int target, int step) {
        if (value == target)
            return value;
        if (value < target) {
            if ((value += step) > target)
                return target;
        } else if ((value -= step) < target) {
            return target;
        }
        return value;
    }
    
    public static int randomBelow(int bound) {
        // Masking the sign bit makes the remainder fall in 0..bound-1. A bound of zero throws
        // ArithmeticException.
        return (random.nextInt() & 0x7FFFFFFF) % bound;
    }

    public static int randomBetween(int min, int max) {
        // Both ends are inclusive. randomBetween(3, 5) takes the remainder modulo 3 and adds 3,
        // giving 3, 4 or 5.
        return min + (random.nextInt() & 0x7FFFFFFF) % (max - min + 1);
    }
    
    // Music and sound control
    public static final void playMusic(String resource, int loopCount) {
        // Does nothing while sound is off or the volume is zero. A request for the track already
        // current does not restart it.
        if (soundEnabled == 0 || volume == 0)
            return;
        if (!resource.equals(currentTrack)) {
            stopMusic();
            GameCore core = GameCore.core;
            currentTrack = resource;
            player = core.createPlayer(resource, "audio/midi");
            core.playPlayer(player, loopCount, 0);
            GameCore.setVolume(player, volume);
        }
    }
    
    public static final void stopMusic() {
        if (player != null) {
            // Clearing currentTrack lets a later playMusic of the same resource start it again.
            currentTrack = null;
            GameCore.core.closePlayer(player);
            player = null;
        }
    }

    /**
     * The program was hidden (false) or shown again (true). Hiding pauses: it saves and stops the
     * track once, and tryResume restores it. Showing only unmutes and marks the layout stale.
     */
    public static void setShown(boolean shown) {
        if (shown) {
            GameCore.core.musicMuted = false;
            layoutReady = false;
            return;
        }
        if (!paused) {
            paused = true;
            // The track must be saved before stopMusic clears currentTrack, or resuming would have
            // nothing to play.
            savedTrack = currentTrack;
            stopMusic();
            GameCore.core.musicMuted = true;
        }
    }

    /**
     * Returns true only while still paused with no resume key held and busy unset. Callers can use
     * that to skip game updates. It returns false once it resumes or when not paused.
     */
    public static final boolean tryResume() {
        boolean resume = false;
        int input = GameCore.core.keys;
        if (paused) {
            // Clearing keys keeps the resuming key press from also reaching the game.
            if ((input & 4112) != 0 || busy) {
                if (savedTrack != null) {
                    // The saved track is restarted with a loop count of -1.
                    playMusic(savedTrack, -1);
                    savedTrack = null;
                }
                GameCore.core.keys = 0;
                busy = false;
                paused = false;
                GameCore.core.musicMuted = false;
            } else {
                resume = true;
            }
        }
        return resume;
    }

    public static final void drawPausedBanner(Graphics g, Font font) {
        // Shows labels[0] on a black band one font height tall at the game-area centre. It uses
        // the same paused-and-not-busy condition under which tryResume keeps the game paused.
        if (paused && !busy) {
            g.setColor(0);
            g.fillRect(0, gameCenterY - (font.size >> 1), gameWidth, font.size);
            font.drawString(g, labels[0], gameCenterX, gameCenterY, 17);
        }
    }

    // Persistent settings
    public static void resetSettings() {
        soundEnabled = 1;
        vibrate = true;
        volume = 55;
        normalHighScore = 10000;
        endlessHighScore = 10000;
        unlockedGroup = 0;
        // playerName holds 10 bytes. Unused bytes stay zero, and buildUploadUrl stops reading the
        // name at the first zero.
        playerName = new byte[10];
        System.arraycopy("PLAYER".getBytes(), 0, playerName, 0, "PLAYER".length());
        userCode = new byte[15];
        for (int i = 0; i < 15; i += 1) {
            // The first 9 code bytes are 0 and the rest are 255. As a signed byte 255 reads as -1,
            // which buildUploadUrl treats as the end of the code.
            userCode[i] = (i < 9) ? (byte) 0 : (byte) 255;
        }
    }

    public static void loadSettings() {
        // Resetting first gives defaults whenever the record is missing or has the wrong size. It
        // also allocates the name and code arrays that the copies below fill.
        resetSettings();
        byte[][] buffers = GameCore.readRecord("PUZZ_LOOP");
        if (buffers != null && buffers[0].length == 64) {
            byte[] data = buffers[0];
            int packed = GameCore.readInt(data, 0);
            // Only bits 0-1 become the sound setting, so it ranges over 0-3.
            soundEnabled = (byte) (packed & 3);
            vibrate = (packed & 4) != 0;
            volume = (byte) GameCore.readInt(data, 4);
            normalHighScore = GameCore.readInt(data, 8);
            endlessHighScore = GameCore.readInt(data, 12);
            unlockedGroup = GameCore.readInt(data, 16);
            System.arraycopy(data, 20, playerName, 0, 10);
            System.arraycopy(data, 30, userCode, 0, 15);
        }
    }

    /**
     * The layout must match loadSettings. Offset 0 holds flags (bits 0-1 sound, bit 2 vibrate),
     * then volume at 4, the high scores at 8 and 12, the highest unlocked group at 16, name at
     * 20-29 and code at 30-44. Bytes 45-63 stay zero.
     */
    public static void saveSettings() {
        byte[] data = new byte[64];
        // packed starts from the sound value and gains bit 2 for vibrate. loadSettings unpacks it
        // the same way.
        int packed = soundEnabled;
        if (vibrate) {
            packed |= 4;
        }
        GameCore.writeInt(packed, data, 0);
        GameCore.writeInt(volume, data, 4);
        GameCore.writeInt(normalHighScore, data, 8);
        GameCore.writeInt(endlessHighScore, data, 12);
        GameCore.writeInt(unlockedGroup, data, 16);
        System.arraycopy(playerName, 0, data, 20, 10);
        System.arraycopy(userCode, 0, data, 30, 15);
        // Stored as a single-buffer record under the name loadSettings reads.
        GameCore.writeRecord("PUZZ_LOOP", new byte[][] { data });
    }

    // Encoding helpers
    public static String urlEncode(String text) {
        StringBuffer buffer = new StringBuffer(text.length());
        for (int i = 0; i < text.length(); i += 1) {
            char ch = text.charAt(i);
            // '&' is written as "&amp;", not "%26".
            if (ch == '&') {
                buffer.append("&amp;");
            } else if (ch == ' ') {
                buffer.append('+');
            } else if ((ch >= ',' && ch <= ';') || (ch >= 'A' && ch <= 'Z') || (ch >= 'a' && ch <= 'z') || ch == '_' || ch == '?') {
                buffer.append(ch);
            } else {
                buffer.append('%');
                // A byte below 16 gets a leading zero, so a tab (9) becomes "%09" and '#' becomes
                // "%23". Only the low 8 bits of each char are encoded.
                if ((ch & 240) == 0)
                    buffer.append('0');
                buffer.append(Integer.toHexString(ch & 255));
            }
        }
        return buffer.toString();
    }

    // Scrambles each character byte and writes it as two hex digits
    public static String encodeParam(String text) {
        StringBuffer buffer = new StringBuffer(text.length());
        for (int i = 0; i < text.length(); i += 1) {
            // Each char is cut to its low byte, then transformed with byte wraparound. For 'A'
            // (65): 65+123 gives the byte 0xBC. XOR with 456 leaves 0x74, since only the low byte
            // 0xC8 matters. Adding 789 gives 905, which wraps to 0x89, so the output is "89".
            // Output is always two hex digits per input char.
            byte b = (byte) text.charAt(i);
            b = (byte) (b + 123);
            b = (byte) (b ^ 456);
            b = (byte) (b + 789);
            if ((b & 240) == 0)
                buffer.append('0');
            buffer.append(Integer.toHexString(b & 255));
        }
        return buffer.toString();
    }

    public static String encodeScore(int score) {
        StringBuffer buffer = new StringBuffer();
        buffer.append(score);
        byte checksum = 0;
        int value = score;
        // Sums the decimal digits. For 10000 the sum is 1, so the text "10000" plus the char with
        // code 1 is encoded. Zero or negative scores skip the loop and get checksum 0.
        while (value > 0) {
            checksum = (byte) (checksum + (value % 10));
            value /= 10;
        }
        buffer.append((char) checksum);
        return encodeParam(buffer.toString());
    }

    public static String buildUploadUrl() {
        // Reuses the shared static buffers, so each call overwrites the previous contents before
        // returning a new String.
        urlBuilder.setLength(0);
        urlBuilder.append("http://scores.example/upload.php?num=");
        tempBuffer.setLength(0);
        for (int i = 0; i < 15 && userCode[i] != -1; i += 1) {
            // Each code byte 0-9 becomes a digit char. Reading stops at the first -1 or after 15
            // bytes.
            tempBuffer.append((char) (48 + userCode[i]));
        }
        urlBuilder.append(encodeParam(tempBuffer.toString()));
        urlBuilder.append("&user=");
        tempBuffer.setLength(0);
        for (int i = 0; i < 10 && playerName[i] != 0; i += 1) {
            tempBuffer.append((char) playerName[i]);
        }
        urlBuilder.append(encodeParam(tempBuffer.toString()));
        urlBuilder.append("&lang=").append(lang);
        urlBuilder.append("&ps=").append(encodeScore(normalHighScore));
        urlBuilder.append("&pp=").append(encodeScore(endlessHighScore));
        // The MIDlet-Vendor property is optional. The parameter is added only when the descriptor
        // supplies it.
        String vendor = instance.getAppProperty("MIDlet-Vendor");
        if (vendor != null) {
            urlBuilder.append("&vendor=").append(urlEncode(vendor));
        }
        return urlBuilder.toString();
    }

    @Override
    public void startApp() throws MIDletStateChangeException {
        // The null check makes startApp set up only once, so a restart after a pause does not
        // rebuild state.
        if (GameCore.core == null) {
            GameCore.create(this);
            GameCore.core.frameMillis = 62L;
            // Pointer support counts only when the device reports both press and motion events.
            hasPointer = GameCore.core.hasPointerEvents() && GameCore.core.hasPointerMotionEvents();
            String flag = getAppProperty("othergames");
            // Only the exact value "no" turns the feature off. An absent property leaves it on.
            otherGamesEnabled = flag == null || "no".compareTo(flag) != 0;
            loadSettings();
            try {
                sinTable = new short[450];
                InputStream stream = GameCore.core.openResource("/st");
                for (int i = 0; i < 450; i += 1) {
                    // Reads 450 big-endian 16-bit entries from "/st".
                    sinTable[i] = (short) (((stream.read() & 255) << 8) | (stream.read() & 255));
                }
                stream.close();
                font = new Font("/font.fnt");
                leftIcon = GameCore.core.loadImage("/si");
                rightIcon = GameCore.core.loadImage("/no");
            } catch (Exception error) {
            }
            random.setSeed(System.currentTimeMillis());
            hasMessages = false;
            // Starts with no bottom-bar messages, so hasMessages is false.
            setMessages(null, null, null);
            menuScreen = new GameScreen();
            gameScreen = new GameScreen(0);
            GameCore.core.setScreen(menuScreen);
        }
    }

    @Override
    public void pauseApp() {
    }

    @Override
    public void destroyApp(boolean unconditional) throws MIDletStateChangeException {
        // Stops the core loop first, then waits for the game thread to finish before the MIDlet
        // exits.
        GameCore.core.setRunning(false);
        try {
            if (GameCore.core.gameThread.isAlive()) {
                GameCore.core.gameThread.join();
            }
        } catch (Exception error) {
        }
    }
    
    public static final void clearArray(Object[] array) {
        for (int i = array.length - 1; i >= 0; i -= 1)
            array[i] = null;
    }

    public static final byte[] toBytes(String text) {
        byte[] data = new byte[text.length()];
        for (int i = data.length - 1; i >= 0; i -= 1)
            data[i] = (byte) text.charAt(i);
        return data;
    }

    // Text loading and list helpers
    public static String[] loadLines(String resource, Font font, int width) {
        return loadLines(GameCore.core.openResource(resource), font, width);
    }

    public static String[] loadLines(byte[] data, Font font, int width) {
        return loadLines(new ByteArrayInputStream(data), font, width);
    }

    // Reads 8-bit or UTF-16 (0xFE marker) text and word-wraps it to the given pixel width
    public static String[] loadLines(InputStream stream, Font font, int width) {
        String[] lines = null;
        char[] buffer = new char[512];
        Vector lineBuffer = new Vector();
        boolean extended = false;
        int lineWidth = 0;
        int breakIndex = 0;
        int length = 0;
        if (stream != null) {
            DataInputStream reader = new DataInputStream(stream);
            char ch = ' ';
            try {
                int first = reader.readByte() & 255;
                // A leading 0xFE byte switches to two-byte big-endian chars. The byte after the
                // marker is skipped.
                if (first == 254) {
                    reader.readByte();
                    extended = true;
                    ch = reader.readChar();
                } else {
                    ch = (char) first;
                }
            } catch (Exception error) {
            }
            try {
                while (true) {
                    boolean wrapNow = true;
                    buffer[length] = ch;
                    if (ch == ' ' || ch == '\n') {
                        // Remembers the last space or newline as the wrap point. That char is
                        // dropped from the emitted line.
                        breakIndex = length;
                    }
                    // With width 0 every char measures 0, so lines split only at newlines.
                    int charWidth = width != 0 ? font.charWidth(ch) : 0;
                    if (ch == '\n' || lineWidth + charWidth > width) {
                        // No break seen means a hard break. The current char is not yet in the
                        // line and is carried over.
                        if (breakIndex == 0) {
                            breakIndex = length;
                        }
                        lineBuffer.addElement(new String(buffer, 0, breakIndex));
                        // The text after the break point moves to the buffer start and its width
                        // is re-measured. With width 20 and 5-pixel chars, "ab cd" emits "ab" at
                        // 'd' and keeps "c" (width 5). 'd' then fits on the new line.
                        if (width != 0 && breakIndex < length) {
                            lineWidth = 0;
                            breakIndex += 1;
                            int target = 0;
                            while (breakIndex < length) {
                                buffer[target] = buffer[breakIndex];
                                lineWidth += font.charWidth(buffer[target]);
                                target += 1;
                                breakIndex += 1;
                            }
                            length = target;
                        } else {
                            lineWidth = 0;
                            length = 0;
                        }
                        breakIndex = 0;
                        // After a width wrap the same char is tried again on the new line. After a
                        // newline the next char is read instead.
                        if (ch != '\n') {
                            wrapNow = false;
                        }
                    } else {
                        lineWidth += charWidth;
                        length += 1;
                    }
                    if (wrapNow) {
                        ch = extended ? reader.readChar() : (char) (reader.readByte() & 255);
                    }
                }
            } catch (EOFException error) {
                lineBuffer.addElement(new String(buffer, 0, length));
                lines = new String[lineBuffer.size()];
                lineBuffer.copyInto(lines);
            } catch (IOException error) {
            }
            try {
                reader.close();
            } catch (IOException error) {
            }
        }
        lineBuffer.removeAllElements();
        return lines;
    }

    public static void setList(Font font, String[] items, int listW, int listH) {
        listFont = font;
        listWidth = listW;
        listHeight = listH;
        listCount = (short) items.length;
        listItems = items;
        // The offsets array is reallocated only when too small, so a longer array from an earlier
        // list can be reused.
        if (listOffsets == null || listOffsets.length < items.length) {
            listOffsets = new short[listCount];
        }
        for (short i = 0; i < listCount; i += 1) {
            // Each offset centres its item within listWidth.
            listOffsets[i] = (short) ((listWidth - listFont.stringWidth(listItems[i])) >> 1);
        }
    }
    
    public static void clearList() {
        if (listCount != 0) {
            listFont = null;
            // Nulls the entries of the array passed to setList, which the caller also holds.
            for (short i = 0; i < listCount; i += 1)
                listItems[i] = null;
            listItems = null;
            listCount = 0;
        }
    }

    public static void drawList(Graphics g, int x, int y, int scroll) {
        if (listCount != 0) {
            g.setClip(x, y, listWidth, listHeight);
            // Draws only rows that overlap the visible window. With 10-pixel rows, listHeight 50
            // and scroll -25, rows 2 to 7 are drawn, clamped to the last item. The first is drawn
            // at y-5.
            int start = -scroll;
            int stop = start + listHeight - 1;
            int first = start / listFont.size;
            int last = stop / listFont.size;
            first = clamp(first, 0, listCount - 1);
            last = clamp(last, 0, listCount - 1);
            int drawY = y + scroll + (first * listFont.size);
            for (int i = first; i <= last; i += 1) {
                listFont.drawString(g, listItems[i], listOffsets[i], drawY, 0);
                drawY += listFont.size;
            }
        }
    }
    
    // Layout and viewport helpers
    public static final void updateLayout() {
        screenWidth = GameCore.core.getWidth();
        screenHeight = GameCore.core.getHeight();
        centerX = screenWidth >> 1;
        centerY = screenHeight >> 1;
        // The game area is capped at 240x320 and centred. A 360x640 screen gives offsetX 60 and
        // offsetY 160.
        gameWidth = Math.min(screenWidth, 240);
        gameHeight = Math.min(screenHeight, 320);
        gameCenterX = gameWidth >> 1;
        gameCenterY = gameHeight >> 1;
        offsetX = (screenWidth - gameWidth) >> 1;
        offsetY = (screenHeight - gameHeight) >> 1;
        layoutReady = true;
    }
    
    public static final void setupViewport(Graphics g, int translateMode, int clipMode) {
        // Resets translation to the screen origin so the modes below start from a known state.
        // Other mode values leave clip or origin unchanged.
        g.translate(-g.getTranslateX(), -g.getTranslateY());
        switch (clipMode) {
            case 1:
                g.setClip(0, 0, screenWidth, screenHeight);
                break;
            case 2:
                g.setClip(offsetX, offsetY, gameWidth, gameHeight);
                break;
        }
        switch (translateMode) {
            case 1:
                break;
            case 2:
                g.translate(offsetX, offsetY);
                break;
        }
    }

    public static void setMessages(String top, String center, String bottom) {
        topMessage = top;
        centerMessage = center;
        bottomMessage = bottom;
        // hasMessages is true when any one of the three messages is set.
        hasMessages = top != null || center != null || bottom != null;
    }

    // Bottom-bar labels and ticker drawing
    public static final void drawMessages(Graphics g, Font font) {
        if (hasMessages) {
            if (GameCore.core.currentScreen == menuScreen && menuScreen.state != 3) {
                // Tiles the bar sprite every 240 pixels across the bottom 20 pixels while the menu
                // is current and not in state 3.
                for (int i = 0; i < screenWidth; i += 240) {
                    menuScreen.menuSprite.drawSprite(g, 3, i, screenHeight - 20, 0);
                }
            }
            if (topMessage != null) {
                // Identity comparison means only the "" literal itself shows the icon. Other empty
                // strings draw as empty text.
                if (topMessage == "") {
                    g.drawImage(leftIcon, 1, screenHeight - 1, Graphics.BOTTOM | Graphics.LEFT);
                } else {
                    font.drawString(g, topMessage, 2, screenHeight - 10, 16);
                }
            }
            if (centerMessage != null) {
                font.drawString(g, centerMessage, centerX, screenHeight - 10, 17);
            }
            if (bottomMessage != null) {
                if (bottomMessage == "") {
                    g.drawImage(rightIcon, screenWidth - 1, screenHeight - 1, Graphics.BOTTOM | Graphics.RIGHT);
                } else {
                    font.drawString(g, bottomMessage, screenWidth - 3, screenHeight - 10, 18);
                }
            }
        }
    }

    /**
     * Must be called before setTicker, which reads the width and left edge.
     */
    public static void setTickerBounds(int left, int top, int width, int height) {
        tickerLeft = left;
        tickerTop = top;
        tickerWidth = width;
        tickerHeight = height;
    }

    public static void setTicker(String text, Font font, int repeats) {
        ticker = text;
        tickerFont = font;
        tickerRepeats = repeats;
        // Text starts tickerWidth pixels from the origin. It has finished a pass once its right
        // end is left of tickerLeft.
        tickerX = tickerWidth;
        tickerEnd = tickerLeft - tickerFont.stringWidth(text);
    }

    public static void clearTicker() {
        ticker = null;
    }

    public static void updateTicker() {
        if (ticker != null) {
            // Speed is a quarter of the global font's size, not tickerFont's.
            tickerX -= font.size >> 2;
            if (tickerX < tickerEnd) {
                // A repeat count of n gives n passes and 0 gives one pass. A negative count is
                // never decremented, so it scrolls until clearTicker.
                if (tickerRepeats > 0) {
                    tickerRepeats -= 1;
                }
                if (tickerRepeats != 0) {
                    tickerX = tickerWidth;
                } else {
                    ticker = null;
                }
            }
        }
    }

    public static void drawTicker(Graphics g) {
        if (ticker != null) {
            g.setColor(9275);
            // Fills the band, then draws 1-pixel lines on its top and bottom rows before the text
            // at the vertical centre.
            g.fillRect(tickerLeft, tickerTop, tickerWidth, tickerHeight);
            g.setColor(6658232);
            g.fillRect(tickerLeft, tickerTop, tickerWidth, 1);
            g.fillRect(tickerLeft, tickerTop + tickerHeight - 1, tickerWidth, 1);
            tickerFont.drawString(g, ticker, tickerX, tickerTop + (tickerHeight >> 1), 16);
        }
    }
}

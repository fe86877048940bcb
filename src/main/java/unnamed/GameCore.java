package unnamed;

import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * The full-screen Canvas: runs the frame loop on its own thread, turns the device's keys, pointer
 * and notifications into calls on the current Screen, and wraps sound, records and resources.
 */
public final class GameCore extends Canvas implements Runnable {
    public static GameCore core;
    public MIDlet midlet;
    public Thread gameThread;
    /** Milliseconds a frame. */
    public long frameMillis = 62L;
    public Screen currentScreen;
    /**
     * Held keys: 0x100 up, 0x200 down, 0x400 left, 0x800 right, 0x1000 fire (direction keys);
     * 0x01, 0x02, 0x04, 0x08, 0x10 the number keys 2, 8, 4, 6, 5; 0x2000 left and 0x4000 right
     * soft key.
     */
    public short keys;
    /** Bits pressed since the last update, and those of them already released again. */
    private short unseen, releasedUnseen;
    public boolean musicMuted;
    public boolean soundOff;
    private volatile boolean running;
    /** Keeps update, paint and screen switches from overlapping. */
    private final Object frameLock = new Object();

    private GameCore(MIDlet midlet) {
        this.midlet = midlet;
        setFullScreenMode(true);
    }

    public static void create(MIDlet midlet) {
        core = new GameCore(midlet);
        Display.getDisplay(midlet).setCurrent(core);
        core.running = true;
        core.gameThread = new Thread(core);
        core.gameThread.start();
    }

    public void setRunning(boolean running) {
        this.running = running;
    }

    public void run() {
        while (running) {
            long start = System.currentTimeMillis();
            update();
            if (!running) {
                // After exit the device no longer serves repaints.
                return;
            }
            repaint();
            serviceRepaints();
            long wait = frameMillis - (System.currentTimeMillis() - start);
            try {
                Thread.sleep(wait > 1 ? wait : 1);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    /** One update of the current screen; a key released before any update saw it is let go after it. */
    void update() {
        synchronized (frameLock) {
            if (currentScreen != null) {
                currentScreen.updateAll();
            }
            keys &= ~releasedUnseen;
            unseen = releasedUnseen = 0;
        }
    }

    /** The old screen has unloaded when this returns; the new one is loaded and laid out. */
    public void setScreen(Screen screen) {
        synchronized (frameLock) {
            if (currentScreen != null) {
                currentScreen.destroy();
            }
            currentScreen = screen;
            screen.loadOnShow();
            screen.enter();
        }
    }

    /** Leaves the program. The loop ends after its current frame; App.destroyApp joins it. */
    public void exit(boolean dispose) {
        running = false;
        if (dispose && currentScreen != null) {
            currentScreen.onDispose();
        }
        midlet.notifyDestroyed();
    }

    protected void paint(Graphics g) {
        synchronized (frameLock) {
            if (currentScreen != null) {
                currentScreen.paint(g);
            }
        }
    }

    /** The key's bit, 0 for keys the game does not use. */
    static short keyBit(int keyCode) {
        switch (keyCode) {
            case -1:
                return 0x100;
            case -2:
                return 0x200;
            case -3:
                return 0x400;
            case -4:
                return 0x800;
            case -5:
                return 0x1000;
            case -6:
                return 0x2000;
            case -7:
                return 0x4000;
            case KEY_NUM2:
                return 0x01;
            case KEY_NUM8:
                return 0x02;
            case KEY_NUM4:
                return 0x04;
            case KEY_NUM6:
                return 0x08;
            case KEY_NUM5:
                return 0x10;
            default:
                return 0;
        }
    }

    protected void keyPressed(int keyCode) {
        synchronized (frameLock) {
            short bit = keyBit(keyCode);
            keys |= bit;
            unseen |= bit;
            releasedUnseen &= ~bit;
            if (currentScreen != null) {
                currentScreen.keyPressed();
            }
        }
    }

    protected void keyReleased(int keyCode) {
        synchronized (frameLock) {
            short bit = keyBit(keyCode);
            if ((unseen & bit) != 0) {
                releasedUnseen |= bit;
            } else {
                keys &= ~bit;
            }
        }
    }

    public boolean isPressed(int bit) {
        return (keys >> bit & 1) != 0;
    }

    protected void pointerPressed(int x, int y) {
        synchronized (frameLock) {
            if (currentScreen != null) {
                currentScreen.pointerPressed(x, y);
            }
        }
    }

    protected void pointerReleased(int x, int y) {
        synchronized (frameLock) {
            if (currentScreen != null) {
                currentScreen.pointerReleased(x, y);
            }
        }
    }

    protected void pointerDragged(int x, int y) {
        synchronized (frameLock) {
            if (currentScreen != null) {
                currentScreen.pointerDragged(x, y);
            }
        }
    }

    protected void showNotify() {
        notifyScreen(true);
    }

    protected void hideNotify() {
        notifyScreen(false);
    }

    private void notifyScreen(boolean shown) {
        synchronized (frameLock) {
            if (currentScreen != null) {
                currentScreen.setShown(shown);
            }
        }
    }

    protected void sizeChanged(int width, int height) {
        synchronized (frameLock) {
            if (currentScreen != null) {
                currentScreen.sizeChanged();
            }
        }
    }

    // Sound. A device that fails leaves the player null and the game silent.
    public Object createPlayer(String resource, String type) {
        try {
            Player player = Manager.createPlayer(openResource(resource), type);
            player.realize();
            player.prefetch();
            return player;
        } catch (Throwable e) {
            return null;
        }
    }

    /** Starts the player from mediaTime (microseconds) unless music is muted or sound is off. */
    public void playPlayer(Object player, int loops, long mediaTime) {
        if (player == null || musicMuted || soundOff) {
            return;
        }
        try {
            Player p = (Player) player;
            p.setLoopCount(loops);
            p.setMediaTime(mediaTime);
            p.start();
        } catch (Throwable e) {
        }
    }

    public static void setVolume(Object player, int level) {
        try {
            ((VolumeControl) ((Player) player).getControl("VolumeControl")).setLevel(level);
        } catch (Throwable e) {
        }
    }

    public void closePlayer(Object player) {
        try {
            ((Player) player).close();
        } catch (Throwable e) {
        }
    }

    // Records
    /** All records of the store, null when there is none. */
    public static byte[][] readRecord(String name) {
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore(name, false);
            int count = store.getNumRecords();
            if (count == 0) {
                return null;
            }
            byte[][] records = new byte[count][];
            for (int i = 0; i < count; i++) {
                records[i] = store.getRecord(i + 1);
            }
            return records;
        } catch (Exception e) {
            return null;
        } finally {
            closeStore(store);
        }
    }

    /** Replaces the store's records with these. */
    public static void writeRecord(String name, byte[][] records) {
        RecordStore store = null;
        try {
            try {
                RecordStore.deleteRecordStore(name);
            } catch (Exception e) {
            }
            store = RecordStore.openRecordStore(name, true);
            for (int i = 0; i < records.length; i++) {
                store.addRecord(records[i], 0, records[i].length);
            }
        } catch (Exception e) {
        } finally {
            closeStore(store);
        }
    }

    private static void closeStore(RecordStore store) {
        try {
            if (store != null) {
                store.closeRecordStore();
            }
        } catch (Exception e) {
        }
    }

    public static int readInt(byte[] data, int offset) {
        return (data[offset] & 0xff) << 24 | (data[offset + 1] & 0xff) << 16 | (data[offset + 2] & 0xff) << 8
                | data[offset + 3] & 0xff;
    }

    public static void writeInt(int value, byte[] data, int offset) {
        data[offset] = (byte) (value >> 24);
        data[offset + 1] = (byte) (value >> 16);
        data[offset + 2] = (byte) (value >> 8);
        data[offset + 3] = (byte) value;
    }

    // Resources, by the exact name given; null when missing
    public InputStream openResource(String name) {
        return getClass().getResourceAsStream(name);
    }

    public DataInputStream openStream(String name) {
        InputStream stream = openResource(name);
        return stream == null ? null : new DataInputStream(stream);
    }

    public Image loadImage(String name) {
        try {
            return Image.createImage(name);
        } catch (Exception e) {
            return null;
        }
    }
}

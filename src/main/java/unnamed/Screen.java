package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * One screen of the program. GameCore shows one at a time and forwards the frame, the input and
 * the device's notifications to it.
 */
public abstract class Screen {
    /** Loads what the screen needs; GameCore calls it when the screen becomes current. */
    public void loadOnShow() {
    }

    /** Lays the screen out after loadOnShow. */
    public abstract boolean layoutMenu();

    /** Frees what loadOnShow loaded; GameCore calls it when another screen replaces this one. */
    public void destroy() {
    }

    /** One frame's update. */
    public abstract void updateAll();

    /** One frame's drawing. */
    public abstract void renderGallery(Graphics graphics);

    public abstract void initTouch(int x, int y);

    public abstract void handleTouchAt(int x, int y);

    public abstract void dragScroll(int x, int y);

    /** True when the program is shown, false when it is hidden. */
    public abstract void setSoundOn(boolean enabled);

    /** A key was pressed; its bit is already set. */
    public void onAppear() {
    }

    /** The display size changed. */
    public void onLeave() {
    }

    /** The program is leaving. */
    public void onDispose() {
    }
}

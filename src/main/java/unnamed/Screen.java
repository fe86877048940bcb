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

    /** Starts the screen after loadOnShow. */
    public abstract boolean enter();

    /** Frees what loadOnShow loaded; GameCore calls it when another screen replaces this one. */
    public void destroy() {
    }

    /** One frame's update. */
    public abstract void updateAll();

    /** One frame's drawing. */
    public abstract void paint(Graphics graphics);

    public abstract void pointerPressed(int x, int y);

    public abstract void pointerReleased(int x, int y);

    public abstract void pointerDragged(int x, int y);

    /** True when the program is shown, false when it is hidden. */
    public abstract void setShown(boolean shown);

    /** A key was pressed; its bit is already set. */
    public void keyPressed() {
    }

    /** The display size changed. */
    public void sizeChanged() {
    }

    /** The program is leaving. */
    public void onDispose() {
    }
}

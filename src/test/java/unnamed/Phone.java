package unnamed;

import app.App;

import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Image;

import org.microemu.app.Headless;

/** Starts the MIDlet in MicroEmulator headless inside the test JVM and drives it. */
final class Phone {
    static GameCore core;

    /** Starts the program with the given record store ("memory" or "file"). */
    static void start(String rms) {
        if (GameCore.core != null) {
            GameCore.core.setRunning(false);
            join();
            GameCore.core = null;
        }
        // What a new run of the program starts with
        GameScreen.selectedGroup = 0;
        App.cheatDone = false;
        App.cheatIndex = 0;
        Headless.main(new String[] {"--rms", rms, "--appclassloader", "system", "app.App"});
        until(() -> GameCore.core != null && GameCore.core.currentScreen != null);
        core = GameCore.core;
    }

    static void join() {
        try {
            GameCore.core.gameThread.join(5000);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    interface Condition {
        boolean holds();
    }

    static void until(Condition condition) {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            sleep(5);
        }
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /** Waits for n more frames of the menu or game loop. */
    static void frames(int n) {
        int target = App.frameCounter + n;
        until(() -> App.frameCounter >= target || !core.gameThread.isAlive());
    }

    /** Presses and holds the key for two frames. */
    static void key(int code) {
        core.keyPressed(code);
        frames(2);
        core.keyReleased(code);
    }

    static void tap(int x, int y) {
        core.pointerPressed(x, y);
        core.pointerReleased(x, y);
        frames(2);
    }

    /** A font that notes every string the test's own frame draws with it. */
    static final class Recorder extends Font {
        final List<String> drawn = new ArrayList<String>();
        final List<Integer> ys = new ArrayList<Integer>();
        final Thread owner = Thread.currentThread();

        Recorder() {
            super("/font.fnt");
        }

        public void drawString(javax.microedition.lcdui.Graphics g, String text, int x, int y, int anchor) {
            if (Thread.currentThread() == owner) {
                drawn.add(text);
                ys.add(y);
            }
            super.drawString(g, text, x, y, anchor);
        }
    }

    /** The strings the current screen draws in one frame. */
    static List<String> shown() {
        return recorded().drawn;
    }

    /** What the current screen draws in one frame. */
    static Recorder recorded() {
        GameScreen screen = (GameScreen) core.currentScreen;
        Font font = screen.font;
        Recorder recorder = new Recorder();
        screen.font = recorder;
        try {
            render();
        } finally {
            screen.font = font;
        }
        return recorder;
    }

    static GameScreen menu() {
        return App.menuScreen;
    }

    /** Draws one frame as the device would and returns it. */
    static Image render() {
        Image image = Image.createImage(core.getWidth(), core.getHeight());
        core.paint(image.getGraphics());
        return image;
    }

    static int pixel(Image image, int x, int y) {
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xffffff;
    }

    /** Stops the frame loop: the test runs the frames itself from here on. */
    static void stopLoop() {
        core.setRunning(false);
        join();
    }

    /** Runs n frames as GameCore does: update, then paint. */
    static void step(int n) {
        for (int i = 0; i < n; i++) {
            core.update();
            render();
        }
    }

    static void stepUntil(Condition condition) {
        for (int i = 0; i < 5000 && !condition.holds(); i++) {
            step(1);
        }
        if (!condition.holds()) {
            throw new AssertionError("not reached in 5000 frames");
        }
    }

    /** A key pressed for one frame, with the loop stopped. */
    static void press(int code) {
        core.keyPressed(code);
        step(1);
        core.keyReleased(code);
    }

    static GameScreen game() {
        return App.gameScreen;
    }

    /** From start to the first level of the group, the loop stopped, play begun. */
    static GameScreen play(int group) {
        start("memory");
        toMenu(0);
        stopLoop();
        App.unlockedGroup = group;
        press(-5);
        for (int i = 0; i < group; i++) {
            press(-2);
        }
        press(-5);
        stepUntil(() -> GameScreen.gameState == 7);
        return game();
    }

    /** From start to the endless game, the loop stopped, play begun. */
    static GameScreen endless() {
        start("memory");
        toMenu(0);
        stopLoop();
        press(-2);
        press(-5);
        stepUntil(() -> GameScreen.gameState == 7);
        return game();
    }

    /** From start to the main menu: the given language row, music on, splashes skipped by keys. */
    static void toMenu(int languageRow) {
        until(() -> menu().state == 2);
        for (int i = 0; i < languageRow; i++) {
            key(-2);
        }
        key(-5);
        until(() -> menu().state == 3);
        key(-6);
        for (int state = 4; state <= 7; state++) {
            final int s = state;
            until(() -> menu().state == s);
            key(-5);
        }
        until(() -> menu().state == 8);
    }
}

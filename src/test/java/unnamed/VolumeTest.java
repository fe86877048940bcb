/*
 * Cycles the volume row of the main menu. Each step checks the level, the label drawn, the volume
 * saved at offset 4 of PUZZ_LOOP and whether a player exists. Before each step, a playing player
 * is swapped for a proxy whose VolumeControl writes setLevel's argument into level, which shows
 * what volume the playing track received.
 */
package unnamed;

import static org.junit.Assert.*;

import app.App;

import java.lang.reflect.Proxy;

import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

import org.junit.Test;

public class VolumeTest {
    static int level;

    /** A playing track whose volume control notes its level (MicroEmulator's MIDI one ignores it). */
    static Object track() {
        ClassLoader loader = VolumeTest.class.getClassLoader();
        Object control = Proxy.newProxyInstance(loader, new Class[] {VolumeControl.class}, (p, m, a) -> {
            if (m.getName().equals("setLevel")) {
                level = (Integer) a[0];
            }
            // Methods that return int give 0 so the proxy's result can be unboxed; all other
            // methods return null.
            return m.getReturnType() == int.class ? Integer.valueOf(0) : null;
        });
        return Proxy.newProxyInstance(loader, new Class[] {Player.class},
                (p, m, a) -> m.getName().equals("getControl") ? control : null);
    }

    @Test
    public void volumeCyclesShowsSavesAndSetsTheMusic() {
        Phone.start("memory");
        Phone.toMenu(0);
        Phone.key(-2);
        Phone.key(-2);
        assertTrue(Phone.shown().contains("Volume Medium"));
        // Starting from Medium (55), each press of -5 moves to the next level: High 100, Off 0,
        // Low 20, then Medium 55 again.
        int[] levels = {100, 0, 20, 55};
        String[] names = {"High", "Off", "Low", "Medium"};
        for (int i = 0; i < levels.length; i++) {
            if (App.player != null) {
                App.player = track();
            }
            // -1 shows that setLevel was not called, which is the expected outcome when the volume
            // turns off.
            level = -1;
            Phone.key(-5);
            assertEquals(levels[i], App.volume);
            assertTrue(Phone.shown().contains("Volume " + names[i]));
            assertEquals(levels[i], GameCore.readInt(GameCore.readRecord("PUZZ_LOOP")[0], 4));
            assertEquals(levels[i] == 0, App.player == null);
            if (i != 2) {
                // The track that played on follows the new volume; at 20 a new track started.
                assertEquals(levels[i] == 0 ? -1 : levels[i], level);
            }
        }
    }
}

/*
 * Drives a fresh start through the menu states with the frame loop running: 2 shows the languages,
 * 3 the sound prompt, 4 to 6 splashes that end by themselves, 7 a screen left with key -5, and 8
 * the main menu. The second test answers the sound prompt with -7 and checks that volume 0 is
 * saved at once and that no music player exists afterwards.
 */
package unnamed;

import static org.junit.Assert.*;

import app.App;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class StartTest {
    @Test
    public void startShowsLanguagesPromptSplashesTitleAndMenu() {
        Phone.start("memory");
        Phone.until(() -> Phone.menu().state == 2);
        List<String> languages = Phone.shown();
        assertTrue(languages.containsAll(Arrays.asList("English", "Español")));
        Phone.key(-5);
        Phone.until(() -> Phone.menu().state == 3);
        assertTrue(Phone.shown().contains("Play with sound?"));
        Phone.key(-6);
        // Each splash ends by itself after 48 frames.
        for (int state = 4; state <= 6; state++) {
            final int s = state;
            Phone.until(() -> Phone.menu().state == s);
            int start = App.frameCounter;
            Phone.render();
            Phone.until(() -> Phone.menu().state != s);
            // The test asks for 45 rather than 48 because frames can pass between the state change
            // and the read of frameCounter.
            assertTrue(App.frameCounter - start >= 45);
        }
        Phone.until(() -> Phone.menu().state == 7);
        Phone.frames(8);
        Phone.render();
        Phone.key(-5);
        Phone.until(() -> Phone.menu().state == 8);
        assertEquals("/menu.mid", App.currentTrack);
        List<String> menu = Phone.shown();
        assertEquals(Arrays.asList("Normal game", "Endless game", "Volume Medium", "High scores", "Help", "Exit"),
                menu.subList(1, 7));
        assertEquals("Main menu", menu.get(0));
    }

    @Test
    public void rightSoftKeyAtTheSoundPromptSavesVolumeZeroAndTheSplashStillEnds() {
        Phone.start("memory");
        Phone.until(() -> Phone.menu().state == 2);
        Phone.key(-5);
        Phone.until(() -> Phone.menu().state == 3);
        Phone.key(-7);
        Phone.until(() -> Phone.menu().state == 4);
        assertEquals(0, App.volume);
        // Offset 4 of the saved record is the volume, so the 0 is already stored, not only held in
        // App.volume.
        assertEquals(0, GameCore.readInt(GameCore.readRecord("PUZZ_LOOP")[0], 4));
        Phone.until(() -> Phone.menu().state == 5);
        assertNull(App.player);
    }
}

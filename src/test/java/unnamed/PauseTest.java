/*
 * Checks that hiding the canvas pauses the program: music stops, updates freeze and a "Press fire"
 * prompt is drawn once it is shown again, and that key -5 or a tap resumes the menu track.
 * hideAndShow holds the shared checks, since both ways of resuming start from the same paused
 * state with the loop still running.
 */
package unnamed;

import static org.junit.Assert.*;

import app.App;

import org.junit.Test;

public class PauseTest {
    static void hideAndShow() {
        Phone.core.hideNotify();
        assertTrue(App.paused);
        assertNull(App.player);
        assertNull(App.currentTrack);
        int frame = App.frameCounter;
        // With the loop running, 300 ms spans several frames, so an unchanged frameCounter shows
        // that updates stop while paused.
        Phone.sleep(300);
        assertEquals(frame, App.frameCounter);
        Phone.core.showNotify();
        assertTrue(Phone.shown().contains("Press fire"));
    }

    @Test
    public void hidingStopsMusicAndFireOrATapResumesIt() {
        Phone.start("memory");
        Phone.toMenu(0);
        assertEquals("/menu.mid", App.currentTrack);
        hideAndShow();
        Phone.key(-5);
        assertFalse(App.paused);
        assertEquals("/menu.mid", App.currentTrack);
        assertNotNull(App.player);
        assertFalse(Phone.shown().contains("Press fire"));
        // The resuming key does not reach the menu.
        assertEquals(8, Phone.menu().state);

        hideAndShow();
        Phone.tap(50, 50);
        assertFalse(App.paused);
        assertEquals("/menu.mid", App.currentTrack);
    }
}

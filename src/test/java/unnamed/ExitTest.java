/*
 * Moving up from entry 0 wraps to entry 5, and confirming it ends the program: the game thread
 * stops, App.instance stops being the current MIDlet and App.currentTrack is cleared.
 */
package unnamed;

import static org.junit.Assert.*;

import app.App;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest {
    @Test
    public void exitLeavesTheProgram() {
        Phone.start("memory");
        Phone.toMenu(0);
        assertSame(App.instance, MIDletBridge.getCurrentMIDlet());
        Phone.key(-1);
        Phone.key(-5);
        Phone.until(() -> !Phone.core.gameThread.isAlive());
        assertNotSame(App.instance, MIDletBridge.getCurrentMIDlet());
        assertNull(App.currentTrack);
    }
}

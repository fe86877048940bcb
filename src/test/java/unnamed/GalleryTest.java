/*
 * Drives the more-games gallery, which is opened from entry 5 of the Spanish menu with the loop
 * stopped, so frames advance only through Phone.step, press and tap. The setup checks that the
 * menu track plays before the entry is confirmed. The tests then check four things: the music
 * stops when the gallery opens, pages turn by keys and taps, long text scrolls, the link
 * confirmation ends the program, and back returns to the menu. The gallery is a GameScreen and is
 * read through its shared fields.
 */
package unnamed;

import static org.junit.Assert.*;

import app.App;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;

/** The more-games gallery; with English chosen StartTest sees the menu without its entry. */
public class GalleryTest {
    /**
     * The screen that is current after the entry is confirmed; variant, gameInfo, lastY, scrollMin
     * and showBottom are all read from it.
     */
    GameScreen gallery;

    @Before
    public void openFromTheSpanishMenu() {
        Phone.start("memory");
        Phone.toMenu(1);
        Phone.stopLoop();
        assertTrue(Phone.shown().contains("Más juegos"));
        // Two presses up from the first entry wrap past the end and stop on entry 5, the entry the
        // assertion expects to open the gallery.
        Phone.press(-1);
        Phone.press(-1);
        assertEquals(5, Phone.menu().selectedItem);
        assertEquals("/menu.mid", App.currentTrack);
        Phone.press(-5);
        gallery = (GameScreen) Phone.core.currentScreen;
    }

    /**
     * Presses and releases at one point, then steps one frame so the screen has acted on the tap
     * before the caller checks it.
     */
    static void tap(int x, int y) {
        Phone.core.pointerPressed(x, y);
        Phone.core.pointerReleased(x, y);
        Phone.step(1);
    }

    @Test
    public void openingStopsTheMusicAndShowsTheFirstGame() {
        // The gallery runs as variant 1; the header text is drawn first, then the first game's
        // title from gameInfo[1][0].
        assertEquals(1, gallery.variant);
        assertNull(App.currentTrack);
        List<String> shown = Phone.shown();
        assertEquals("Más juegos", shown.get(0));
        assertEquals(gallery.gameInfo[1][0], shown.get(1));
        assertTrue(gallery.gameInfo[1].length > 3);
    }

    @Test
    public void pagesTurnByKeysAndTapsAndLongTextScrolls() {
        // The first game's text is taller than its room: down and dragging scroll it.
        assertTrue(gallery.scrollMin < 0);
        Phone.core.keyPressed(-2);
        Phone.step(3);
        Phone.core.keyReleased(-2);
        assertTrue(gallery.lastY < 0);
        int scrolled = gallery.lastY;
        // Dragging 10 px down moves the text back by 10, capped at 0: from lastY -6 it becomes -4,
        // and from -3 it becomes 0.
        Phone.core.pointerPressed(80, 120);
        Phone.core.pointerDragged(80, 130);
        Phone.core.pointerReleased(80, 130);
        assertEquals(Math.min(0, scrolled + 10), gallery.lastY);

        // The page bar lies 5 px above the bottom; a tap just right of the middle goes forward and
        // one just right of a quarter goes back, and each page turn resets lastY to 0.
        int width = Phone.core.getWidth();
        int bar = Phone.core.getHeight() - 5;
        Phone.press(-4);
        assertEquals(1, gallery.selectedItem);
        assertEquals(0, gallery.lastY);
        tap(width / 2 + 5, bar);
        assertEquals(2, gallery.selectedItem);
        // Two presses right from page 2 stop at page 3, so paging does not wrap at the end; page 3
        // shows the game at footerIdx.
        Phone.press(-4);
        Phone.press(-4);
        assertEquals(3, gallery.selectedItem);
        assertTrue(Phone.shown().contains(gallery.gameInfo[GameScreen.footerIdx][0]));
        tap(width / 4 + 5, bar);
        assertEquals(2, gallery.selectedItem);
        // Three presses left from page 2 stop at page 0, so paging does not wrap at the start
        // either.
        Phone.press(-3);
        Phone.press(-3);
        Phone.press(-3);
        assertEquals(0, gallery.selectedItem);

        // The arrows wobble: 0, -1, -2, -1, 0, 1, 2, 1.
        int[] wobble = new int[8];
        // repeatDelay carries the arrows' wobble offset; only the one-step change per frame is
        // checked, so the test holds wherever in the cycle it starts.
        for (int i = 0; i < 8; i++) {
            Phone.step(1);
            wobble[i] = gallery.repeatDelay;
        }
        for (int i = 1; i < 8; i++) {
            assertEquals(1, Math.abs(wobble[i] - wobble[i - 1]));
        }
    }

    @Test
    public void confirmingOpensThePageLinkAndEndsTheProgram() {
        // Asked with the page scrolled to its end, the confirmation stands where it does unscrolled.
        Phone.core.keyPressed(-2);
        Phone.stepUntil(() -> gallery.lastY == gallery.scrollMin);
        Phone.core.keyReleased(-2);
        int scrolled = gallery.lastY;
        // The -6 key asks for confirmation; the dialog's first line must be drawn at the y held in
        // lastX, and every drawn y must lie on the display even though the page is fully scrolled.
        Phone.press(-6);
        assertTrue(gallery.showBottom);
        Phone.Recorder shown = Phone.recorded();
        int first = shown.drawn.indexOf(gallery.gameInfo[GameScreen.contentIdx][0]);
        assertEquals(gallery.lastX, (int) shown.ys.get(first));
        for (int y : shown.ys) {
            assertTrue(y >= 0 && y < Phone.core.getHeight());
        }
        Phone.core.keyPressed(-7);
        Phone.render();
        Phone.core.keyReleased(-7);
        assertFalse(gallery.showBottom);
        // Closing the confirmation with -7 leaves the page scrolled where it was.
        assertEquals(scrolled, gallery.lastY);
        Phone.press(-4);
        // On page 1 the -6 key asks again, and a second -6 while the confirmation shows accepts it
        // and ends the program.
        Phone.press(-6);
        Phone.core.keyPressed(-6);
        Phone.render();
        Phone.core.keyReleased(-6);
        assertNotSame(App.instance, MIDletBridge.getCurrentMIDlet());
    }

    @Test
    public void backReturnsToTheMenuOnTheSameEntryWithMusic() {
        // Back, after one page turn, returns to App.menuScreen with entry 5 still selected, the
        // Spanish labels shown and the menu track playing again.
        Phone.press(-4);
        Phone.press(-7);
        assertSame(App.menuScreen, Phone.core.currentScreen);
        assertEquals(5, Phone.menu().selectedItem);
        assertEquals("/menu.mid", App.currentTrack);
        assertTrue(Phone.shown().contains("Más juegos"));
    }
}

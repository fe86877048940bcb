/*
 * Exercises the main menu on the English start: key moves with wrap-around, selecting and
 * confirming by tap, drag scrolling, a press shorter than one frame, and taps that miss every row.
 * State 8 is the menu list, 9 the group list, and 11 the screen entry 3 opens.
 */
package unnamed;

import static org.junit.Assert.*;

import app.App;

import org.junit.Before;
import org.junit.Test;

public class MenuTest {
    GameScreen menu;

    @Before
    public void toMenu() {
        Phone.start("memory");
        Phone.toMenu(0);
        menu = Phone.menu();
    }

    @Test
    public void keysMoveWrapAndConfirm() {
        // Up from entry 0 wraps to the last entry, 5, and down from 5 wraps back to 0.
        Phone.key(-1);
        assertEquals(5, menu.selectedItem);
        Phone.key(-2);
        assertEquals(0, menu.selectedItem);
        for (int i = 0; i < 3; i++) {
            Phone.key(-2);
        }
        assertEquals(3, menu.selectedItem);
        Phone.key(-5);
        Phone.until(() -> menu.state == 11);
        Phone.key(-7);
        Phone.until(() -> menu.state == 8);
        // The -6 key also opens the selected entry, here state 11 again.
        Phone.key(-6);
        Phone.until(() -> menu.state == 11);
    }

    @Test
    public void tapSelectsASecondTapConfirmsAndDraggingScrolls() {
        // After 30 frames the list is unscrolled; a 100 px drag upward leaves scrollY at 100, and
        // it stays there in the frames after.
        Phone.frames(30);
        assertEquals(0, menu.scrollY);
        Phone.core.pointerPressed(80, 150);
        Phone.core.pointerDragged(80, 100);
        Phone.core.pointerDragged(80, 50);
        Phone.core.pointerReleased(80, 50);
        assertEquals(100, menu.scrollY);
        Phone.frames(3);
        assertEquals(100, menu.scrollY);
        // The list is taller than the view, so row 3 is drawn at 82 - scrollY + 3 * 55.
        int rowY = 82 - 100 + 3 * 55;
        // The first tap on a row only selects it and keeps state 8; a second tap on the same row
        // confirms it.
        Phone.tap(80, rowY);
        assertEquals(3, menu.selectedItem);
        assertEquals(8, menu.state);
        Phone.tap(80, rowY);
        Phone.until(() -> menu.state == 11);
    }

    @Test
    public void aPressAndReleaseWithinOneFrameIsSeenOnce() {
        // With the loop stopped, a press and release before the next frame still moves the
        // selection once, and later frames do not repeat it.
        Phone.stopLoop();
        Phone.core.keyPressed(-2);
        Phone.core.keyReleased(-2);
        Phone.step(1);
        assertEquals(1, menu.selectedItem);
        Phone.step(3);
        assertEquals(1, menu.selectedItem);
    }

    @Test
    public void tapsOutsideTheRowsDoNothing() {
        // The header, above the first row's band, with the first entry selected
        Phone.tap(80, 30);
        // After two frames the state and selection are unchanged, so the tap on the header was
        // ignored.
        Phone.frames(2);
        assertEquals(8, menu.state);
        assertEquals(0, menu.selectedItem);
        Phone.key(-5);
        Phone.until(() -> menu.state == 9);
        Phone.frames(2);
        assertEquals(0, App.unlockedGroup);
        // On a fresh record store the group list has one row; below it, two taps
        int below = menu.menuTop - 22 + 55 + 10;
        // The single row's 55 px band starts 22 px above menuTop, so this point is 10 px below it;
        // two taps there neither select nor confirm, and the group list stays open in state 9.
        Phone.tap(80, below);
        Phone.tap(80, below);
        Phone.frames(2);
        assertEquals(0, GameScreen.selectedGroup);
        assertSame(App.menuScreen, Phone.core.currentScreen);
        assertEquals(9, menu.state);
    }
}

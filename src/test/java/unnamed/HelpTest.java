package unnamed;

import static org.junit.Assert.*;

import app.App;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class HelpTest {
    @Test
    public void helpSubmenuShowsEachTextAndReturns() {
        Phone.start("memory");
        Phone.toMenu(0);
        GameScreen menu = Phone.menu();
        for (int i = 0; i < 4; i++) {
            Phone.key(-2);
        }
        Phone.key(-5);
        List<String> submenu = Phone.shown();
        assertEquals(Arrays.asList("Objectives", "Controls", "About", "Back"), submenu.subList(1, 5));

        Phone.key(-5);
        Phone.until(() -> menu.state == 10);
        assertEquals("Objectives", menu.titleText);
        assertTrue(Phone.shown().contains("Objectives"));
        assertTrue(App.listCount > 3);
        Phone.key(-7);
        Phone.until(() -> menu.state == 8);

        // Controls are taller than the view: down scrolls the text up, up brings it back.
        Phone.key(-2);
        Phone.key(-5);
        Phone.until(() -> menu.state == 10);
        assertTrue(menu.scrollMin < 0);
        assertEquals(0, menu.textOffset);
        Phone.key(-2);
        Phone.frames(3);
        int scrolled = menu.textOffset;
        assertTrue(scrolled < 0);
        Phone.key(-1);
        Phone.frames(3);
        assertTrue(menu.textOffset > scrolled);
        Phone.key(-7);
        Phone.until(() -> menu.state == 8);

        // About scrolls by itself from below the view and then closes.
        Phone.key(-2);
        Phone.key(-5);
        Phone.until(() -> menu.state == 10);
        assertEquals(App.listHeight, menu.scrollMax);
        Phone.frames(5);
        assertTrue(menu.textOffset < App.listHeight);
        Phone.render();
        Phone.until(() -> menu.state == 8);

        // Back leaves the submenu with Help selected; the right soft key does the same.
        Phone.key(-2);
        Phone.key(-5);
        assertEquals(4, menu.selectedItem);
        assertEquals("Normal game", Phone.shown().get(1));
        Phone.key(-5);
        assertEquals("Objectives", Phone.shown().get(1));
        Phone.key(-7);
        assertEquals("Normal game", Phone.shown().get(1));
    }
}

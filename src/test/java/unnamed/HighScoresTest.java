/*
 * Sets both best scores, moves down three entries and confirms, then checks that state 11 draws
 * each mode's label with its score and that -7 returns to state 8.
 */
package unnamed;

import static org.junit.Assert.*;

import app.App;

import java.util.List;

import org.junit.Test;

public class HighScoresTest {
    @Test
    public void highScoresShowBothBestScores() {
        Phone.start("memory");
        Phone.toMenu(0);
        App.normalHighScore = 12345;
        App.endlessHighScore = 678;
        for (int i = 0; i < 3; i++) {
            Phone.key(-2);
        }
        Phone.key(-5);
        Phone.until(() -> Phone.menu().state == 11);
        List<String> shown = Phone.shown();
        assertTrue(shown.contains("Normal game"));
        assertTrue(shown.contains("12345"));
        assertTrue(shown.contains("Endless game"));
        assertTrue(shown.contains("678"));
        Phone.key(-7);
        Phone.until(() -> Phone.menu().state == 8);
    }
}

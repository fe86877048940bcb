/*
 * Checks that settings saved with the file record store come back after a restart. Emptying every
 * suite folder under .microemulator first stops an earlier run's record from being loaded. The
 * volume is changed through the menu and the other fields directly, then the program restarts and
 * each field is compared.
 */
package unnamed;

import static org.junit.Assert.*;

import app.App;

import java.io.File;

import org.junit.Test;

public class SettingsTest {
    @Test
    public void settingsSurviveARestartWithTheFileRecordStore() {
        // A fresh file store, kept under the tests' user.home
        File[] suites = new File(System.getProperty("user.home"), ".microemulator").listFiles();
        for (int i = 0; suites != null && i < suites.length; i++) {
            File[] records = suites[i].listFiles();
            for (int j = 0; records != null && j < records.length; j++) {
                records[j].delete();
            }
        }
        Phone.start("file");
        Phone.toMenu(0);
        Phone.key(-2);
        Phone.key(-2);
        Phone.key(-5);
        // Two moves down select the volume row, and pressing -5 cycles it from Medium to High,
        // which is 100.
        assertEquals(100, App.volume);
        App.soundEnabled = 0;
        App.normalHighScore = 4242;
        App.endlessHighScore = 77;
        App.unlockedGroup = 3;
        App.playerName = App.toBytes("ANA\0\0\0\0\0\0\0");
        App.userCode[9] = 5;
        App.saveSettings();

        Phone.start("file");
        assertEquals(100, App.volume);
        assertEquals(0, App.soundEnabled);
        assertEquals(4242, App.normalHighScore);
        assertEquals(77, App.endlessHighScore);
        assertEquals(3, App.unlockedGroup);
        assertEquals("ANA", new String(App.playerName, 0, 3));
        assertEquals(0, App.playerName[3]);
        assertEquals(5, App.userCode[9]);
        // Code digit 10 was never set and still reads -1.
        assertEquals(-1, App.userCode[10]);
    }
}

/*
 * Tests the high-scores screen, which toHighScores reaches with the frame loop stopped: name entry
 * (state 12), code entry (13) and sending (14), which ends in a text viewer (10). The upload goes
 * out over HTTP through the http.proxyHost and http.proxyPort system properties. These point
 * either at a ScoreServer child process on a free port or, in the error case, at a free port with
 * nothing listening. stopServer kills the child after each test.
 */
package unnamed;

import static org.junit.Assert.*;

import app.App;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class UploadTest {
    GameScreen menu;
    Process server;

    /** From start to the high scores, the loop stopped. */
    @Before
    public void toHighScores() {
        Phone.start("memory");
        Phone.toMenu(0);
        Phone.stopLoop();
        menu = Phone.menu();
        // Three moves down from the first row reach the high-scores row, and -5 opens it as state
        // 11.
        for (int i = 0; i < 3; i++) {
            Phone.press(-2);
        }
        Phone.press(-5);
        assertEquals(11, menu.state);
    }

    @After
    public void stopServer() {
        if (server != null) {
            server.destroy();
        }
    }

    static int freePort() throws Exception {
        // Binding port 0 lets the system choose a free port, which the socket gives up again when
        // it closes.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    static void proxy(int port) {
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", Integer.toString(port));
    }

    /** Starts the score server stand-in as the README says and points the phone at it. */
    void startServer() throws Exception {
        int port = freePort();
        // Runs the server source file with the same JDK's java launcher; error output is merged so
        // readLine sees either stream.
        server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/ScoreServer.java",
                Integer.toString(port)).redirectErrorStream(true).start();
        BufferedReader output = new BufferedReader(new InputStreamReader(server.getInputStream()));
        // Waiting for the first output line makes sure the server is listening before the phone
        // sends.
        assertTrue(output.readLine().startsWith("score server"));
        proxy(port);
    }

    /** Holds the key for three frames: the repeat delay lets one change through. */
    static void hold(int code) {
        Phone.core.keyPressed(code);
        Phone.step(3);
        Phone.core.keyReleased(code);
        // One more frame after the release lets update clear the key bit before the next action.
        Phone.step(1);
    }

    static String name() {
        int length = 0;
        // Counts letters up to the first zero byte, at most 10, the size of the name field.
        while (length < 10 && App.playerName[length] != 0) {
            length++;
        }
        return new String(App.playerName, 0, length);
    }

    @Test
    public void nameEntryEditsLettersWithoutHolesAndGoesOnOrBack() {
        Phone.press(-6);
        assertEquals(12, menu.state);
        assertEquals("PLAYER", name());
        hold(-1);
        assertEquals("QLAYER", name());
        // -1 moves the letter at the cursor up one (P to Q) and -2 moves it down, so two downs
        // from Q give O.
        hold(-2);
        hold(-2);
        assertEquals("OLAYER", name());
        // Past Z an inner letter wraps to A; the last one becomes empty only at the end.
        App.playerName[0] = 'Z';
        hold(-1);
        assertEquals("ALAYER", name());
        for (int i = 0; i < 7; i++) {
            hold(-4);
        }
        // Seven moves right stop at 6, the first empty slot after the six letters.
        assertEquals(6, menu.cursor);
        hold(-2);
        // Moving down on the empty slot wraps it to Z, which lengthens the name.
        assertEquals("ALAYERZ", name());
        hold(-3);
        App.playerName[5] = 'A';
        hold(-2);
        // Back on slot 5, which is set to A, moving down gives Z because that letter is not last.
        assertEquals("ALAYEZZ", name());
        hold(-4);
        App.playerName[6] = 'A';
        hold(-2);
        // The last letter moving down from A becomes empty instead of Z, so the name drops to six
        // letters.
        assertEquals("ALAYEZ", name());

        // A tap on the row moves the cursor, never past the first empty slot.
        int charWidth = menu.font.charWidth('W');
        // >> binds more loosely than -, so this is (screenWidth - 10 * charWidth) / 2, the left
        // edge of the centred ten-slot row.
        int left = App.screenWidth - charWidth * 10 >> 1;
        int rowY = 60 + (menu.viewHeight >> 1);
        Phone.core.pointerPressed(left + charWidth * 2 + 1, rowY);
        // A tap one pixel into slot 2 moves the cursor on the press itself, before any update or
        // release.
        assertEquals(2, menu.cursor);
        Phone.core.pointerReleased(left + charWidth * 2 + 1, rowY);
        Phone.core.pointerPressed(left + charWidth * 9 + 1, rowY);
        // Slot 9 lies past the first empty slot, so the cursor stays at 2.
        assertEquals(2, menu.cursor);
        Phone.core.pointerReleased(left + charWidth * 9 + 1, rowY);

        Phone.press(-7);
        assertEquals(11, menu.state);
        Phone.press(-6);
        Phone.press(-6);
        assertEquals(13, menu.state);
        // Going on from name entry has already saved the name, so offset 20 of the record holds
        // its first letter, A.
        assertEquals('A', GameCore.readRecord("PUZZ_LOOP")[0][20]);
    }

    @Test
    public void codeEntryEditsUpToFifteenDigits() {
        Phone.press(-6);
        Phone.press(-6);
        assertEquals(13, menu.state);
        hold(-1);
        assertEquals(1, App.userCode[0]);
        hold(-2);
        hold(-2);
        // Digits wrap: up from 0 gives 1, and two downs go from 1 to 0 to 9.
        assertEquals(9, App.userCode[0]);
        for (int i = 0; i < 20; i++) {
            hold(-4);
        }
        // The default code has nine digits, so the cursor stops at index 9, the first unset slot.
        assertEquals(9, menu.cursor);
        hold(-1);
        // Moving up on an unset digit makes it 0.
        assertEquals(0, App.userCode[9]);
        for (int i = 0; i < 5; i++) {
            hold(-4);
            hold(-1);
        }
        assertEquals(14, menu.cursor);
        assertEquals(0, App.userCode[14]);
        hold(-4);
        // Each right-then-up adds one digit. After five of them index 14 is set, and the cursor
        // cannot pass it, so the code holds fifteen digits at most.
        assertEquals(14, menu.cursor);
        Phone.press(-7);
        assertEquals(11, menu.state);
    }

    /** The text viewer's lines, joined. */
    static String viewer() {
        // Only the first listCount entries of listItems are in use.
        return String.join(" ", Arrays.asList(App.listItems).subList(0, App.listCount));
    }

    void send() {
        Phone.press(-6);
        Phone.press(-6);
        Phone.press(-6);
        assertEquals(14, menu.state);
        Phone.step(1);
        // The first frame in state 14 only shows "Sending..."; by the end of the second, the
        // answer is in the viewer.
        assertEquals(Arrays.asList("Sending..."), Arrays.asList(menu.messageLines));
        assertTrue(Phone.shown().contains("Sending..."));
        Phone.step(1);
        assertEquals(10, menu.state);
    }

    @Test
    public void sendingShowsTheServersAnswerAndReturnsToTheMenu() throws Exception {
        startServer();
        App.normalHighScore = 4321;
        send();
        // The server's answer lines are joined with spaces here; 10000 is the endless score the
        // program starts with.
        assertEquals("Scores received Player PLAYER Code 000000000 Normal 4321 Endless 10000", viewer());
        Phone.press(-7);
        assertEquals(8, menu.state);
    }

    @Test
    public void noServerOrAnErrorStatusShowsTheErrorText() throws Exception {
        // A free port with nothing listening makes the connection fail as refused, and the viewer
        // shows that reason.
        proxy(freePort());
        send();
        assertTrue(viewer().startsWith("Could not send the scores "));
        assertTrue(viewer().contains("refused"));
        Phone.press(-7);

        startServer();
        App.normalHighScore = -1;
        // After -7 went back to the main menu, -5 opens the still-selected high-scores row again
        // as state 11.
        Phone.press(-5);
        assertEquals(11, menu.state);
        send();
        // A score of -1 is not all digits, so the server's check rejects it and answers 400; the
        // viewer shows only the status.
        assertEquals("Could not send the scores 400", viewer());
    }
}

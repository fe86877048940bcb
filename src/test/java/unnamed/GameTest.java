/*
 * Plays the game screen through its main flows: starting a normal game, aiming and firing by keys
 * and by swipe, finishing a level and the last level, endless play, and the pause menu. gameState
 * is checked as the code shows it: 6 and then 5 while hints show, 7 in play, and 8 for the level
 * summary. Saved values are read back from the PUZZ_LOOP record at offsets 16 and 4.
 */
package unnamed;

import static org.junit.Assert.*;

import app.App;

import org.junit.Test;

public class GameTest {
    @Test
    public void normalGameRollsInTheChainShowsTheHintsThenPlays() {
        Phone.start("memory");
        Phone.toMenu(0);
        Phone.stopLoop();
        // The first confirm opens menu state 9, the group list; the second starts level 0 on the
        // game screen.
        Phone.press(-5);
        assertEquals(9, Phone.menu().state);
        Phone.press(-5);
        GameScreen game = Phone.game();
        assertSame(game, Phone.core.currentScreen);
        // The intro shows hint label 11 in state 6. It then shows label 12 in state 5 once at
        // least 35 balls have rolled in. Finally it enters state 7 with no hint.
        Phone.stepUntil(() -> GameScreen.gameState == 6);
        assertEquals(App.labels[11], game.hintText);
        assertEquals(0, GameScreen.levelNo);
        Phone.stepUntil(() -> GameScreen.gameState == 5);
        assertEquals(App.labels[12], game.hintText);
        assertTrue(game.paths[0].cellCount >= 35);
        Phone.stepUntil(() -> GameScreen.gameState == 7);
        assertNull(game.hintText);
        // Over ten frames in play the head's arcPos falls, so the chain moves toward lower arc
        // positions.
        int head = game.paths[0].arcPos[0];
        Phone.step(10);
        assertTrue(game.paths[0].arcPos[0] < head);
    }

    @Test
    public void aimAndFireByKeysAndBySwipe() {
        GameScreen game = Phone.play(0);
        // Without a pointer, holding -4 for four frames turns aimAngle from 270 to a value between
        // 270 and 360.
        App.hasPointer = false;
        game.aimAngle = 270;
        Phone.core.keyPressed(-4);
        Phone.step(4);
        Phone.core.keyReleased(-4);
        int aim = game.aimAngle;
        assertTrue(aim > 270 && aim < 360);
        Phone.press(-5);
        assertEquals(1, game.phase);
        // The shot speed is 3584 on both axes: x uses sinTable[aim + 90] as the cosine, y uses the
        // negated sine, and each product is shifted down by 8.
        assertEquals(3584 * App.sinTable[aim + 90] >> 8, game.ballVx);
        assertEquals(-3584 * App.sinTable[aim] >> 8, game.ballVy);
        Phone.stepUntil(() -> game.phase == 0);

        // On a touch device a swipe fires in its direction.
        App.hasPointer = true;
        // This swipe goes 30 px left and 30 px down, so the shot leaves down-left at 45 degrees
        // with ballVy equal to -ballVx.
        Phone.core.pointerPressed(100, 100);
        Phone.core.pointerReleased(70, 130);
        assertEquals(1, game.phase);
        assertEquals(-game.ballVx, game.ballVy);
        assertTrue(game.ballVy > 0);
        Phone.stepUntil(() -> game.phase == 0);
        // A straight-up swipe of 50 px gives ballVx 0 and the full speed upward, ballVy -3584.
        Phone.core.pointerPressed(119, 200);
        Phone.core.pointerReleased(119, 150);
        assertEquals(1, game.phase);
        assertEquals(0, game.ballVx);
        assertEquals(-3584, game.ballVy);
    }

    @Test
    public void levelCompleteShowsTheSummaryAndGoesOnUnlockingTheNextGroup() {
        GameScreen game = Phone.play(0);
        // On level 4, with no balls left and an empty path, the level ends in one frame. State 8
        // shows the summary labels, the multiplier as x2, and a bonus in titleText. The score
        // gains that bonus times 2.
        GameScreen.levelNo = 4;
        GameScreen.multiplier = 2;
        GameScreen.ballsLeft = 0;
        GameScreen.score = 100;
        game.paths[0].cellCount = 0;
        Phone.step(1);
        assertEquals(8, GameScreen.gameState);
        assertTrue(Phone.shown().containsAll(java.util.Arrays.asList(App.labels[13], App.labels[14], App.labels[15],
                App.labels[16], "x2", game.titleText)));
        assertEquals(100 + 2 * Integer.parseInt(game.titleText), GameScreen.score);
        // Finishing level 4 unlocks group 1, and the unlocked group is saved at offset 16 of
        // PUZZ_LOOP.
        assertEquals(1, App.unlockedGroup);
        assertEquals(1, GameCore.readInt(GameCore.readRecord("PUZZ_LOOP")[0], 16));
        // The summary waits: five frames later it is still in state 8, and only a confirm moves on
        // to level 5.
        Phone.step(5);
        assertEquals(8, GameScreen.gameState);
        Phone.press(-5);
        Phone.stepUntil(() -> GameScreen.gameState == 7);
        assertEquals(5, GameScreen.levelNo);

        // After the last level the end text scrolls, then the high scores show the new best.
        GameScreen.levelNo = 24;
        // Both paths are emptied so that no ball remains on either one.
        GameScreen.ballsLeft = 0;
        GameScreen.score = 77777;
        game.paths[0].cellCount = 0;
        game.paths[1].cellCount = 0;
        Phone.step(2);
        Phone.press(-5);
        // After the last level the menu screen opens in state 10 with label 8 as its title, the
        // best score becomes 77777, and state 11 follows.
        Phone.stepUntil(() -> Phone.core.currentScreen == App.menuScreen);
        assertEquals(10, Phone.menu().state);
        assertEquals(App.labels[8], Phone.menu().titleText);
        assertEquals(77777, App.normalHighScore);
        Phone.stepUntil(() -> Phone.menu().state == 11);
    }

    @Test
    public void endlessPlaysLevelAfterLevelOnTheSameBoardFaster() {
        // Endless mode uses levelMode 1 and has no points on the second path. With no balls left
        // the level ends in one frame and holds state 8 for three frames. It then continues on
        // level 1 with a smaller scrollTarget and at most one ball fewer.
        GameScreen game = Phone.endless();
        assertEquals(1, GameScreen.levelMode);
        assertEquals(0, game.paths[1].pointCount);
        int speed = game.scrollTarget;
        int cells = game.paths[0].cellCount;
        GameScreen.ballsLeft = 0;
        Phone.step(1);
        assertEquals(8, GameScreen.gameState);
        Phone.step(3);
        assertEquals(7, GameScreen.gameState);
        assertEquals(1, GameScreen.levelNo);
        assertTrue(game.scrollTarget < speed);
        assertTrue(game.paths[0].cellCount >= cells - 1);
    }

    @Test
    public void thePauseMenuContinuesSetsTheVolumeLeavesAndJumpsToALevel() {
        GameScreen game = Phone.play(0);
        // The -6 key opens the pause menu with three rows; App.frameCounter does not move while
        // the menu is open, so play is held.
        Phone.press(-6);
        assertEquals(3, game.visibleRows);
        assertTrue(Phone.shown().containsAll(java.util.Arrays.asList("Continue", "Volume Medium", "Main menu")));
        int frame = App.frameCounter;
        Phone.step(3);
        assertEquals(frame, App.frameCounter);
        // Confirming the first row, Continue, closes the menu by clearing menuLabels.
        Phone.press(-5);
        assertNull(game.menuLabels);

        // Confirming the second row raises the volume from Medium to High, stored in App.volume as
        // 100.
        Phone.press(-6);
        Phone.press(-2);
        Phone.press(-5);
        assertEquals(100, App.volume);
        assertTrue(Phone.shown().contains("Volume High"));

        // Up, down, up, down, left, right with the menu open unlock the level jump.
        for (int code : new int[] {-1, -2, -1, -2, -3, -4}) {
            Phone.press(code);
        }
        // Once the sequence is done, a fourth row appears. Three presses down reach it, and two
        // presses right show Level 1-3. Confirming goes through the summary in state 8 and starts
        // levelNo 2.
        assertTrue(App.cheatDone);
        assertEquals(4, game.visibleRows);
        Phone.press(-2);
        Phone.press(-2);
        Phone.press(-2);
        Phone.press(-4);
        Phone.press(-4);
        assertTrue(Phone.shown().contains("Level 1-3"));
        Phone.press(-5);
        Phone.stepUntil(() -> GameScreen.gameState == 8);
        Phone.press(-5);
        Phone.stepUntil(() -> GameScreen.gameState == 7);
        assertEquals(2, GameScreen.levelNo);

        // Two presses down reach Main menu; leaving returns to App.menuScreen and saves the
        // volume, 100, at offset 4 of PUZZ_LOOP.
        Phone.press(-6);
        Phone.press(-2);
        Phone.press(-2);
        Phone.press(-5);
        assertSame(App.menuScreen, Phone.core.currentScreen);
        assertEquals(100, GameCore.readInt(GameCore.readRecord("PUZZ_LOOP")[0], 4));
    }
}

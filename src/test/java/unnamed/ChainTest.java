package unnamed;

import static org.junit.Assert.*;

import app.App;

import org.junit.Before;
import org.junit.Test;

/** The chain's rules, played on the first level's path with the loop stopped. */
public class ChainTest {
    GameScreen game;
    Font path;

    @Before
    public void play() {
        game = Phone.play(0);
        path = game.paths[0];
        GameScreen.ballsLeft = 0;
        GameScreen.freezeTimer = 100000;
    }

    /** Lays a chain on the board whose last ball is 80 px short of the entrance. */
    void lay(int... types) {
        game.spriteLayers[0].resetLayer();
        path.cellCount = types.length;
        for (int i = 0; i < types.length; i++) {
            path.cellTypes[i] = (byte) types[i];
            path.arcPos[i] = path.startArc - (80 << 8) - (types.length - 1 - i) * Font.BALL;
        }
        path.updatePositions();
    }

    String types() {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < path.cellCount; i++) {
            text.append(i == 0 ? "" : " ").append(path.cellTypes[i]);
        }
        return text.toString();
    }

    /** Fires a ball of the colour at the cell and waits until it has landed. */
    void shoot(int colour, int cell, int side) {
        aim(colour, cell, side);
        Phone.stepUntil(() -> game.phase != 1);
        Phone.stepUntil(() -> path.carriedCell == -1 && game.spriteLayers[0].size == 0);
    }

    /** Sets a ball of the colour flying at the cell from beside the chain, a little toward side. */
    void aim(int colour, int cell, int side) {
        int[] ahead = new int[2];
        int[] behind = new int[2];
        path.pointAt(path.arcPos[cell] - Font.BALL, ahead);
        path.pointAt(path.arcPos[cell] + Font.BALL, behind);
        int[] normal = {ahead[1] - behind[1], behind[0] - ahead[0]};
        Font.normalize(normal, 18 << 8);
        int x = (path.posXs[cell] << 8) + normal[0] + side * (behind[0] - ahead[0] << 8) / 6;
        int y = (path.posYs[cell] << 8) + normal[1] + side * (behind[1] - ahead[1] << 8) / 6;
        game.selectedIndex = (byte) colour;
        game.ballX = x;
        game.ballY = y;
        game.ballVx = -normal[0] / 9;
        game.ballVy = -normal[1] / 9;
        game.phase = 1;
    }

    @Test
    public void aShotGoesInOnTheNearerSide() {
        lay(1, 2, 3);
        shoot(4, 1, -1);
        assertEquals("1 4 2 3", types());
        lay(1, 2, 3);
        shoot(4, 1, 1);
        assertEquals("1 2 4 3", types());
        for (int i = 1; i < path.cellCount; i++) {
            assertEquals(Font.BALL, path.arcPos[i] - path.arcPos[i - 1]);
        }
    }

    @Test
    public void aCarriedBallThatAJoinTookLandsWithoutMatching() {
        lay(3, 3, 3, 1);
        // The ball is carried into place; a chain at a join takes it and its neighbours meanwhile.
        aim(3, 2, -1);
        Phone.stepUntil(() -> game.phase != 1);
        assertTrue(path.carriedCell != -1);
        for (int i = 0; i < path.cellCount; i++) {
            path.cellTypes[i] = 14;
        }
        Phone.stepUntil(() -> path.carriedCell == -1);
        assertEquals("14 14 14 14 14", types());
    }

    @Test
    public void threeOfAColourVanishAndScoreButTwoDoNot() {
        GameScreen.ballsLeft = 10;
        GameScreen.score = 0;
        lay(2, 0, 0, 3);
        shoot(0, 2, -1);
        assertTrue(types().startsWith("2 -1 3"));
        assertEquals(30, GameScreen.score);
        assertEquals(7, GameScreen.ballsLeft);
        GameScreen.ballsLeft = 0;
        lay(2, 0, 3);
        shoot(0, 1, 1);
        assertEquals("2 0 0 3", types());
        assertEquals(30, GameScreen.score);
    }

    @Test
    public void aGapKeepsOneMarkerAndTheRearPartJoinsIntoAChain() {
        GameScreen.score = 0;
        GameScreen.multiplier = 0;
        lay(2, 1, 1, 0, 0, 1, 3);
        shoot(0, 3, 1);
        assertEquals("2 1 1 -1 1 3", types());
        assertEquals(1, GameScreen.combo);
        int front = path.arcPos[0];
        GameScreen.freezeTimer = 0;
        // The part ahead waits until the rear part reaches it.
        Phone.stepUntil(() -> path.cellTypes[3] != -1);
        assertEquals(front, path.arcPos[0]);
        assertEquals(front + 3 * Font.BALL, path.arcPos[3]);
        assertEquals(2, GameScreen.combo);
        assertEquals(2, GameScreen.chainCount);
        assertEquals(1, GameScreen.multiplier);
        assertEquals(32, game.cursor);
        Phone.stepUntil(() -> path.cellCount == 2);
        assertEquals("2 3", types());
        assertEquals(Font.BALL, path.arcPos[1] - path.arcPos[0]);
        assertEquals(30 + 60, GameScreen.score);
        // No gap with one colour on both sides is left, so the combo ends.
        Phone.step(1);
        assertEquals(0, GameScreen.combo);
    }

    @Test
    public void aShotIntoAFullChainGoesInWithoutOverflowing() {
        lay(4, 5);
        while (path.cellCount < Font.MAX_CELLS - 1) {
            path.addBall(4 + path.cellCount % 2, false);
        }
        path.updatePositions();
        shoot(6, 0, 1);
        assertEquals(Font.MAX_CELLS, path.cellCount);
        assertEquals(6, path.cellTypes[1]);
        // Full: the next shot flies off.
        shoot(6, 0, 1);
        assertEquals(Font.MAX_CELLS, path.cellCount);
    }

    @Test
    public void anEndlessLevelChangeLetsTheRemovalUnderWayFinish() {
        game = Phone.endless();
        path = game.paths[0];
        GameScreen.freezeTimer = 100000;
        lay(2, 0, 0, 3);
        aim(0, 2, -1);
        Phone.stepUntil(() -> path.cellTypes[1] == 14);
        GameScreen.ballsLeft = 0;
        Phone.stepUntil(() -> GameScreen.levelNo == 1 && GameScreen.gameState == 7);
        Phone.stepUntil(() -> game.spriteLayers[0].size == 0);
        assertTrue(types(), types().startsWith("2 -1 3"));
    }

    @Test
    public void ballsComeInAtTheEntranceWhileThereIsRoomAndBallsLeft() {
        lay();
        GameScreen.ballsLeft = 5;
        Phone.step(1);
        assertEquals(1, path.cellCount);
        assertEquals(path.startArc, path.arcPos[0]);
        GameScreen.freezeTimer = 0;
        Phone.stepUntil(() -> path.cellCount == 3);
        assertEquals(Font.BALL, path.arcPos[2] - path.arcPos[1]);
        assertTrue(path.arcPos[2] <= path.startArc);
        GameScreen.ballsLeft = 0;
        Phone.step(40);
        assertEquals(3, path.cellCount);
    }

    @Test
    public void specialsKeepTheirCounters() {
        lay(1, 2, 3);
        GameScreen.freezeCount = 0;
        GameScreen.bricksLeft = 0;
        path.addBall(12, false);
        path.addBall(13, false);
        path.addBall(15, false);
        path.addBall(2, false);
        path.updatePositions();
        assertEquals(1, GameScreen.freezeCount);
        assertEquals(1, GameScreen.bricksLeft);
        assertEquals(4, path.brickCell);
        assertEquals(5, path.posX);

        shoot(1, 3, 1);
        assertEquals("1 2 3 -1 13 15 2", types());
        assertEquals(0, GameScreen.freezeCount);
        assertTrue(GameScreen.freezeTimer > 70 && GameScreen.freezeTimer <= 80);
        assertEquals(4, path.brickCell);

        GameScreen.freezeTimer = 100000;
        shoot(1, 4, 1);
        assertEquals("1 2 3 -1 15 2", types());
        assertEquals(0, GameScreen.bricksLeft);
        assertEquals(-1, path.brickCell);
        assertEquals(4, path.posX);

        // The type 15 ball rolls the chain back once it is gone.
        shoot(1, 4, 1);
        assertEquals(-1, path.posX);
        assertEquals("1 2 3 -1 2", types());
        GameScreen.freezeTimer = 0;
        int rear = path.arcPos[4];
        Phone.step(4);
        assertTrue(path.arcPos[4] > rear);
    }

    @Test
    public void theChainReachingTheHoleLosesAndSavesTheBest() {
        GameScreen.score = 54321;
        lay(1, 2, 3);
        for (int i = 0; i < 3; i++) {
            path.arcPos[i] = 1792 + 100 + i * Font.BALL;
        }
        GameScreen.freezeTimer = 0;
        Phone.step(1);
        assertEquals(10, GameScreen.gameState);
        Phone.stepUntil(() -> path.cellTypes[2] == 10 || path.cellTypes[2] == -1);
        Phone.stepUntil(() -> Phone.core.currentScreen == App.menuScreen);
        assertEquals(11, Phone.menu().state);
        assertEquals(54321, App.normalHighScore);
        assertEquals(54321, GameCore.readInt(GameCore.readRecord("PUZZ_LOOP")[0], 8));
    }

    /** Starts the level through the game's own level load. */
    void level(int number) {
        GameScreen.levelNo = number;
        GameScreen.gameState = 3;
        Phone.stepUntil(() -> GameScreen.gameState == 7);
        GameScreen.ballsLeft = 0;
        GameScreen.freezeTimer = 100000;
        path = game.paths[0];
    }

    @Test
    public void theSpecialsTheLevelFlagsTurnOn() {
        // 1: the shot colour that clears a colour on every path
        level(14);
        lay(0, 1, 0, 2, 0);
        shoot(11, 1, 1);
        assertEquals("0 -1 0 2 0", types());
        shoot(11, 2, 1);
        assertEquals("2", types());

        // 8, 0x80, 0x100, 0x200: freeze items, bricks, changers and the type 15 ball come in
        level(19);
        assertArrayEquals(new byte[] {12, 16}, java.util.Arrays.copyOf(GameScreen.itemKindList, GameScreen.itemKinds));
        level(12);
        assertArrayEquals(new byte[] {15}, java.util.Arrays.copyOf(GameScreen.itemKindList, GameScreen.itemKinds));
        level(17);
        assertArrayEquals(new byte[] {13, 16}, java.util.Arrays.copyOf(GameScreen.itemKindList, GameScreen.itemKinds));

        // A changer gives the shot its colour and takes the shot's own
        lay(1, 16 + 3, 2);
        shoot(0, 1, 1);
        assertEquals(3, game.selectedIndex);
        Phone.stepUntil(() -> game.phase != 1);
        Phone.step(10);
        // The changer became the shot's colour; the shot, now 3, went in beside it.
        assertEquals("1 3 0 2", types());

        // 0x10: the bonus target shows its item on the first hit and applies it on the second
        level(4);
        int item = game.subStep;
        assertTrue(item >= 0 && item <= 2);
        for (int hit = 0; hit < 2; hit++) {
            game.selectedIndex = 0;
            game.ballX = game.textOffset + 20 << 8;
            game.ballY = game.menuTop << 8;
            game.ballVx = -512;
            game.ballVy = 0;
            game.phase = 1;
            GameScreen.freezeTimer = 0;
            GameScreen.score = 0;
            Phone.stepUntil(() -> game.phase != 1);
        }
        assertEquals(-1, game.subStep);
        assertTrue(item == 0 ? GameScreen.score == 5000
                : item == 1 ? GameScreen.freezeTimer > 70 : game.slowTimer > 70);

        // 0x40: the hazard rises, then runs along the chain toward the hole until no ball is near
        level(8);
        GameScreen.freezeTimer = 100000;
        lay(0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0);
        GameScreen.ballsLeft = 5;
        Phone.stepUntil(() -> game.launching);
        Phone.stepUntil(() -> game.pathPos != -1);
        int start = game.pathPos;
        Phone.step(3);
        assertTrue(game.pathPos < start);
        Phone.stepUntil(() -> game.pathPos == -1);
        assertEquals(160, game.cooldown);
        assertTrue(types().matches(".*[1-9].*"));
    }
}

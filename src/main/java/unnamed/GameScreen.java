/*
 * Runs three screens from one class, picked by the variant field: the startup and main-menu flow,
 * the chain-shooting game, and a gallery of other games. Each outer entry point the framework
 * calls, such as paint, updateAll, enter, loadOnShow, destroy and the pointer events, first splits
 * off the gallery (variant 1). It then forwards to a second dispatcher that picks the menu or game
 * handler by testing variant against -1. Menu and game hand over through GameCore.core.setScreen
 * with App.menuScreen and App.gameScreen, and share level choice, mode and score through static
 * fields. Touch handlers OR bit flags into GameCore.core.keys, which the per-frame update methods
 * read and clear. Many instance fields mean different things in each role.
 */
package unnamed;

import app.App;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.midlet.MIDlet;

/**
 * The role is fixed at construction. The no-argument constructor leaves variant at its default 0
 * for the menu, GameScreen(int) sets -1 for the game, and the five-argument constructor sets 1 for
 * the gallery. Each role loads its own resources when shown and drops them when hidden, so a field
 * only holds something useful while the role that fills it is active.
 */
public final class GameScreen extends Screen {
    /**
     * Menu step. 0 and 1 each last one frame, then come 2 language list, 3 sound prompt, 4 to 6
     * timed splash images, 7 title, 8 main list, 9 group picker, 10 text viewer, 11 high scores,
     * 12 name entry, 13 code entry and 14 score upload. In the game role it holds the queued next
     * ball type, which nextBall moves into selectedIndex.
     */
    public byte state;
    /**
     * In menu state 14 it splits the upload over two frames: 0 shows a wait message, 1 performs
     * the request. In the game it is the bonus pickup kind 0 to 2, or -1 when the level has none.
     * The gallery keeps its line height here.
     */
    public byte subStep;
    /**
     * Splash countdown in frames, reset to 48 for each of states 4 to 6. The game reuses it as the
     * left edge, in 8.8, past which a shot is thrown away and the next ball loaded.
     */
    public int timer;
    /**
     * Highlighted language row in state 2. In the game it is the type of the ball on the shooter:
     * 0 to 7 are colours, and 10 and up are special types drawn from the special frame tables.
     */
    public byte selectedIndex;
    /**
     * Language list as pairs: entry 2i is the text shown and entry 2i+1 becomes App.lang and the
     * path prefix. The game reuses it as 20 popup strings, where null marks a free slot.
     */
    public String[] texts;
    /**
     * Splash or title images for menu states 4 to 7. The gallery keeps its arrow strip here and
     * its button bar in backImage.
     */
    public Image titleImage;
    public Image backImage;
    /**
     * Title animation angle in degrees for state 7, stepped by 10 so a full circle takes 36
     * frames. In the game it is the signed distance handed to each path's move every frame.
     */
    public int spinAngle;
    /**
     * Maps each of the 14 logical menu entries to its position in menuItems once hidden entries
     * are squeezed out, with -1 for a hidden one. The game makes its own 8-entry array, which
     * collectColors fills with the colours still on the board.
     */
    public byte[] indexMap;
    /**
     * Menu text lines from the language folder. The game holds its pause menu lines here, and the
     * gallery its link list.
     */
    public String[] menuItems;
    /**
     * Highlighted row on the current menu page, counted from phase. In the game it is the chain
     * length the opening fill waits for. In the gallery it is the page shown, where gameCount
     * stands for the closing page with no game.
     */
    public byte selectedItem;
    /**
     * Current scroll of the menu list in pixels. It eases toward scrollTarget each frame and snaps
     * to it when leaving the list. The game reuses it as the touch-down x.
     */
    public int scrollY;
    /**
     * Wanted list scroll. In the game it is the level's normal path speed, -(204 + levelNo) in
     * group play and -(230 + 4 * levelNo) in endless play.
     */
    public int scrollTarget;
    /**
     * Top y of the first menu row as drawn last. The game reuses it as the bonus pickup's y on the
     * board.
     */
    public int menuTop;
    /**
     * Touch-down y in the game role. With scrollY as the x, it tells a tap (both within 10 pixels)
     * from a swipe.
     */
    public int touchY;
    /**
     * Frames left in which path speed is halved. It is set by the third pickup kind and cleared
     * when a freeze starts.
     */
    public int slowTimer;
    /**
     * Index in menuItems of the first row of the current page. In the game it is the shooter
     * phase: 0 ball ready, 1 in flight, 2 just inserted into a chain, 3 reload animation.
     */
    public byte phase;
    /**
     * Number of rows on the current menu page. In the game it is the number of ball colours in the
     * level. In the gallery it is the +1 or -1 step of the arrow bob.
     */
    public byte itemCount;
    /**
     * List area height: the screen less 60 pixels of header and 24 below. The game stores its top
     * discard edge (-3584, which is -14 in 8.8) here.
     */
    public int viewHeight;
    /**
     * Cached row strings, rebuilt lazily wherever an entry is null. In the game a non-null value
     * means the pause menu is open, and it holds that menu's lines.
     */
    public String[] menuLabels;
    /**
     * Sprite set for menu rows (frame 0 normal, 1 selected), the header plate (2) and the entry
     * cursor arrows (4 above, 5 below).
     */
    public Font menuSprite;
    public Font font;
    /**
     * Character slot being edited in name or code entry. The game reuses it as a countdown that
     * keeps the chain counter on screen.
     */
    public int cursor;
    /**
     * Frames to wait before the next step in name or code entry; it is set to 3 after each step so
     * a held key repeats slowly. The game keeps the level's starting ball count here for the
     * gauge. The gallery keeps the arrow bob offset, which swings between -2 and 2.
     */
    public byte repeatDelay;
    /**
     * Menu: whether the high-score screen offers to send scores. It is true unless the sendscore
     * app property is exactly "no". Game: false until the shot first reaches the bonus pickup,
     * which only reveals its kind; a second hit collects it.
     */
    public boolean sendScore;
    /**
     * Lines shown on the upload screen: first a wait message, then the server reply or an error.
     */
    public String[] messageLines;
    /**
     * Touch-down point in the menu, compared on release to detect a tap. renderGame reuses downX
     * as the board height 240 and downY as the bottom discard edge. The gallery uses downX as its
     * scroll step per frame.
     */
    public int downX;
    public int downY;
    /**
     * Last touch point in the menu, used for drag deltas. renderGame reuses lastX as the board's
     * left offset on screen and lastY as the board width 240. In the gallery, lastX is the content
     * top and lastY the scroll offset, 0 or below.
     */
    public int lastX;
    public int lastY;
    /**
     * Static, so the tiled menu background keeps its position when screens switch.
     */
    public static int bgScrollX;
    public static int bgScrollY;
    /**
     * Tile for the scrolling menu background, loaded on first draw. The game keeps the level
     * background built by loadBackground here, and the gallery its bottom bar image.
     */
    public Image menuBg;
    /**
     * Header shown by the text viewer. The game reuses it for the time-bonus figure on the
     * level-complete panel.
     */
    public String titleText;
    /**
     * True when the text viewer scrolls by itself and closes once the text has passed. False when
     * the player scrolls it with keys or drags.
     */
    public boolean scrollMode;
    /**
     * Vertical text offset in the viewer. The game reuses it as the bonus pickup's x.
     */
    public int textOffset;
    /**
     * Viewer scroll speed in pixels per frame. The game stores its right discard edge here, 254 in
     * 8.8.
     */
    public int scrollSpeed;
    /**
     * Most negative allowed viewer offset. The game uses it as the board's top offset on screen,
     * and the gallery as the most negative allowed scroll.
     */
    public int scrollMin;
    /**
     * Largest allowed viewer offset. The game reuses it as the frame count of the current level,
     * which feeds the time bonus.
     */
    public int scrollMax;
    /**
     * State the text viewer returns to. The game stores the hazard's direction index here, and the
     * gallery its mode, where 2 enables the link confirmation page.
     */
    public byte nextState;
    // 0 = main menu, -1 = game, 1 = more-games gallery
    public int variant;
    /**
     * Game step: 0 first frame, 2 new game, 3 load level, 4 level setup, 5 countdown before play,
     * 6 opening fill, 7 play, 8 level complete, 9 all levels done, 10 chain reached the end.
     */
    public static byte gameState;
    /**
     * Sub-step within game states 8, 9 and 10, reset to 0 on entering them.
     */
    public static byte gameSubState;
    /**
     * 0 for group play started from the group picker, 1 for endless play. Endless play uses one
     * background, extra special balls and a level counter that keeps climbing.
     */
    public static byte levelMode;
    /**
     * Two-int scratch for an x,y result. pointAt and normalize fill it, and it is read straight
     * after.
     */
    public static int[] tmpPoint;
    /**
     * Sprite sheet for boards, HUD and effects. It is static so the static drawing code can reach
     * it.
     */
    public static Font spriteSheet;
    /**
     * Animation set built on spriteSheet. Its frames 100 to 110 are used for effects, debris and
     * HUD items.
     */
    public Font gameSprites;
    /**
     * Three sprite lists. 0 holds effects tied to chain cells, 1 free-flying debris, and 2 three
     * HUD items built at load, of which item 2 shows the bonus pickup.
     */
    public Font[] spriteLayers;
    /**
     * Frames for special ball types, indexed by type minus 10. specialBaseFrames holds the
     * matching base under each ball.
     */
    public static byte[] specialBallFrames;
    public static byte[] specialBaseFrames;
    /**
     * One palette of the ball sprite per colour 0 to 7. ballAnim is pointed at one of them by
     * setting frameSprite right before each add.
     */
    public static Font[] ballSprites;
    public static Font ballAnim;
    /**
     * The two chain paths. A path whose pointCount is 0 takes no part in the level and is skipped
     * by the loops that test it.
     */
    public Font[] paths;
    /**
     * Group picked in state 9. After a win the game sets it to the group of the next level, so the
     * picker opens there.
     */
    public static int selectedGroup;
    /**
     * Zero-based level. In group play the group is levelNo / 5 and the step levelNo % 5, giving 25
     * levels; level 7 shows as 2-3.
     */
    public static int levelNo;
    public static int score;
    /**
     * Set when an effect removed a ball this frame. updateGame then checks for a same-colour gap
     * before it drops the combo.
     */
    public static boolean ballsRemoved;
    /**
     * Points factor for balls removed by effects, worth combo * 10 each; at 0 they score nothing.
     */
    public static byte combo;
    public static byte chainCount;
    /**
     * Balls still to feed into the chains. Each removal lowers it, and in group play fillPath runs
     * only while it is above 0.
     */
    public static byte ballsLeft;
    /**
     * Third levelData entry of the level, read bit by bit. 1 adds special-ball rolls, 2 and 4 draw
     * extra sprites, 8, 0x80, 0x100 and 0x200 enable special kinds, 0x30 places a bonus pickup,
     * and 0x40 enables the hazard.
     */
    public short levelFlags;
    /**
     * Factor applied to the time bonus when a level is complete.
     */
    public static byte multiplier;
    /**
     * Text of the multiplier and of the resulting bonus, built once per completed level for the
     * panel.
     */
    public String multiplierText;
    public String scoreText;
    /**
     * Lowered when a type 13 ball is hit. fillPath only offers a new one while it is 0.
     */
    public static byte bricksLeft;
    /**
     * Lowered when a type 12 ball is hit. fillPath only offers a new one while it is 0.
     */
    public static byte freezeCount;
    /**
     * Counts frames 0 to 9. Ball animation shows frame frameTick >> 1, and each wrap moves
     * colorCycle on through the level's colours.
     */
    public static byte frameTick;
    public static byte colorCycle;
    /**
     * Frames of freeze left, set to 80 by a freeze. It counts down once per simulated frame, and
     * drawHud shows it as seconds of 16 frames, rounded up.
     */
    public static int freezeTimer;
    /**
     * Time bonus per 10-second bucket of play, fastest first. Buckets past the end use the last
     * entry.
     */
    public static short[] scoreTable;
    /**
     * Three shorts per level, so level n starts at index 3n. Index 72 starts the last row, which
     * endless play reuses once levelNo reaches 25.
     */
    public static short[] levelData;
    /**
     * Hazard position along path 0 as an arc value, or -1 while it is not on the path.
     */
    public int pathPos;
    /**
     * Arc change per frame for the hazard. It is negative, so the hazard runs backwards along path
     * 0.
     */
    public int pathStep;
    /**
     * Segment angle in degrees under the hazard, taken from pathDeltas.
     */
    public short pathAngle;
    /**
     * Hazard position in board pixels. During the launch, hazardY counts down from the board
     * bottom.
     */
    public int hazardX;
    public int hazardY;
    /**
     * True while the hazard rises from below the board, before it joins path 0.
     */
    public boolean launching;
    /**
     * Frames before another hazard may start; it is set to 160 at level start and after each
     * explosion.
     */
    public int cooldown;
    /**
     * Five ints per popup slot: life left, x, y, vx and vy, with position and speed in 8.8.
     */
    public int[] popupData;
    /**
     * Aim in degrees, 0 to 359, where 90 shoots straight up because ballVy is built from -sin.
     */
    public int aimAngle;
    /**
     * Turn rate in degrees per frame, between -12 and 12.
     */
    public int aimVelocity;
    /**
     * Shot position in board coordinates, 8.8. At rest it sits at x 119 (30464).
     */
    public int ballX;
    public int ballY;
    /**
     * Shot velocity in 8.8 per frame, 14 pixels long (3584) when fired.
     */
    public int ballVx;
    public int ballVy;
    /**
     * Animates the aim guide dots, stepping 0 to 18 by 2.
     */
    public int guideOffset;
    /**
     * Reload animation progress, stepped by 51 per drawn frame until it passes 255.
     */
    public int phaseTimer;
    public String hintText;
    /**
     * Whether the decorations above and below the board fit on screen. In the gallery showBottom
     * instead means the link confirmation page is open.
     */
    public boolean showTop;
    public boolean showBottom;
    /**
     * Number of colours collectColors found on the board.
     */
    public byte availCount;
    /**
     * How many entries of itemKindList the current level enabled.
     */
    public static byte itemKinds;
    public static byte[] itemKindList;
    /**
     * Set when endless play starts, so the first endless level gets the full setup in state 4.
     * Later levels skip it.
     */
    public boolean levelReady;
    /**
     * Frames of countdown in state 5 before play begins.
     */
    public int launchTimer;
    /**
     * Game-over sweep: sweepCount is the cell being greyed, sweepEnd the cell being exploded
     * (Integer.MAX_VALUE when idle), sweepTotal the cells greyed so far.
     */
    public int sweepCount;
    public int sweepTotal;
    public int sweepEnd;
    /**
     * Frames left in the closing pause of game states 9 and 10.
     */
    public int endTimer;
    /**
     * Pause menu state: highlighted row, rows shown, widest label in pixels, and box height (rows
     * * font.size).
     */
    public int selectedRow;
    public int visibleRows;
    public int maxLabelWidth;
    public int listHeight;
    /**
     * Level picked on pause row 3, 0 to 24. Only left and right keys change it, and only once
     * App.cheatDone is set.
     */
    public int levelChoice;
    /**
     * True while a tutorial line runs in the ticker.
     */
    public boolean showTutorial;
    /**
     * One bit per tutorial 0 to 4 that is already shown or skipped; -1 skips all of them.
     */
    public int tutorialMask;
    /**
     * Next tutorial to consider. 5 or more stops tutorials, as endless play sets.
     */
    public int tutorialIndex;
    public static Random randomLevel;
    public static Random randomBalls;
    public static Random randomMisc;
    /**
     * Number of games in the gallery. The gameInfo line indexes below are offset by it.
     */
    public static int gameCount = 3;
    /**
     * When 0, the gallery shows no link button and offers no confirmation page.
     */
    public static int adsEnabled = 1;
    /**
     * Appended to every gallery image name.
     */
    public static String suffix = "";
    /**
     * Lines of games.txt: 0 is the header, 1 to gameCount the game texts, then these fixed lines.
     * With 3 games they are 4, 5, 6 and 8.
     */
    public static int titleIdx = 1 + GameScreen.gameCount;
    public static int bodyIdx = 2 + GameScreen.gameCount;
    public static int footerIdx = 3 + GameScreen.gameCount;
    public static int contentIdx = 5 + GameScreen.gameCount;
    /**
     * Screen the gallery returns to. When it is null, leaving the gallery exits the application.
     */
    public Screen parentScreen;
    public MIDlet midlet;
    public Image[] gameIcons;
    public Image arrowVImage;
    public String[][] gameInfo;

    static {
        tmpPoint = new int[2];
        specialBallFrames = new byte[]{36, 48, 50, 54, -1, -1, 61};
        specialBaseFrames = new byte[]{53, 49, 52, 53, 53, -1, 53};
        ballsRemoved = false;
        frameTick = 0;
        colorCycle = 0;
        // Level-complete time bonus by 10-second bucket.
        scoreTable = new short[]{30000, 10000, 5000, 3000};
        // per level: colour count (low byte) and background (high byte), ball count, feature flags
        levelData = new short[]{515, 8980, 0, 260, 10261, 0, 516, 8982, 0, 260, 10263, 10, 516, 8984, 16, 773, 8992, 0, 773,
                8992, 6, 1029, 9249, 144, 773, 9506, 64, 1029, 9763, 256, 774, 10280, 146, 262, 10281, 132, 518, 10282,
                576, 774, 10544, 2, 1542, 4128, 1, 519, 8741, 528, 1031, 8998, 192, 519, 9255, 384, 1543, 3340, 1, 1799,
                3342, 264, 775, 9512, 18, 263, 9511, 71, 2055, 3860, 280, 1799, 3860, 280, 1799, 4117, 272};
        // Room for the four special kinds a level can enable. They are filled in the order the
        // flag tests run at level setup.
        itemKindList = new byte[4];
        // randomLevel and randomBalls are reseeded with fixed values at each level start, so chain
        // contents and ball order repeat on every attempt of a level. randomMisc is seeded from
        // the clock.
        randomLevel = new Random();
        randomBalls = new Random();
        randomMisc = new Random();
        // Start offset of the tiled menu background. Only bgScrollY changes in this class, one
        // pixel per drawn frame.
        bgScrollX = -25;
        bgScrollY = 0;
    }

    /**
     * Menu role: variant keeps its default 0.
     */
    public GameScreen() {
        state = 0;
        selectedItem = 0;
        selectedIndex = 0;
        String appProperty = App.instance.getAppProperty("sendscore");
        // compareTo is 0 only for equal strings, so any value other than exactly "no", including a
        // missing one, enables sending.
        sendScore = appProperty == null || "no".compareTo(appProperty) != 0;
    }

    /**
     * Runs when the menu is shown again. Music restarts only past the language and sound prompts.
     * From the main list onward, the page is rebuilt around selectedItem, read as a logical entry
     * id: game over sets 5, and leaving the gallery sets 7.
     */
    public boolean enterMenu() {
        if (state > 3) {
            App.playMusic("/menu.mid", -1);
        }
        if (state >= 8) {
            setupLayout(0, 8, selectedItem);
        }
        App.layoutReady = false;
        return true;
    }

    public final void exitMenu() {
        App.stopMusic();
    }

    /**
     * Loads only what the current state draws; unloadStateResources drops it again. Errors are
     * swallowed, so a missing file leaves the field as it was.
     */
    private void loadStateResources() {
        System.gc();
        try {
            switch (state) {
                case 2:
                    texts = App.loadLines("/lang.txt", null, 0);
                    return;
                case 4:
                    titleImage = GameCore.core.loadImage("/licensed");
                    backImage = GameCore.core.loadImage("/mitchell");
                    return;
                case 5:
                    titleImage = GameCore.core.loadImage("/publi");
                    backImage = GameCore.core.loadImage("/topgam");
                    return;
                case 6:
                    titleImage = GameCore.core.loadImage("/develop");
                    backImage = GameCore.core.loadImage("/anyplays");
                    return;
                case 7:
                    titleImage = GameCore.core.loadImage("/title");
                    backImage = GameCore.core.loadImage("/title_bg");
                    spinAngle = 0;
                    return;
                default:
                    // Every state from 8 up shares the list resources.
                    if (state >= 8) {
                        menuLabels = new String[30];
                        menuSprite = new Font(0, 0, 0, 0, 0, 0, 0, 0, 0, 0).loadSprite("/menu.s");
                        menuItems = App.loadLines(App.langPath + "/menu.txt", null, 0);
                        if (indexMap == null) {
                            indexMap = new byte[14];
                        }
                        byte next = 0;
                        for (int i = 0; i < 14; i++) {
                            if (i == 2 || !App.otherGamesEnabled && i == 7 || i == 4) {
                                indexMap[i] = -1;
                                System.arraycopy(menuItems, next + 1, menuItems, next, 14 - next - 1);
                            } else {
                                indexMap[i] = next++;
                            }
                        }
                    }
                    break;
            }
        } catch (Exception e) {
        }
    }

    public void onShow() {
        super.loadOnShow();
        font = App.font;
        loadStateResources();
    }

    /**
     * Releases what loadStateResources loaded for the state being left. Case 8 falls through into
     * case 10, so leaving the main list also frees the sprite, map and lines.
     */
    private void unloadStateResources() {
        switch (state) {
            case 2:
                App.clearArray(texts);
                break;
            case 4:
            case 5:
            case 6:
            case 7:
                backImage = null;
                titleImage = null;
                break;
            case 8:
                App.clearArray(menuLabels);
                menuLabels = null;
            case 10:
                menuSprite.release();
                menuSprite = null;
                indexMap = null;
                App.clearArray(menuItems);
                menuItems = null;
                break;
            default:
                break;
        }
        System.gc();
    }

    /**
     * Called when the menu stops being shown. The background tile is dropped, and the state's own
     * resources are freed after the base class cleanup.
     */
    public void onHide() {
        super.destroy();
        menuBg = null;
        unloadStateResources();
    }

    public void setMenuShown(boolean shown) {
        App.setShown(shown);
    }

    public void menuKeyPressed() {
    }

    /**
     * While App.paused is set, any touch becomes a fire press (0x1010) and no touch
     * position is recorded.
     */
    public void pressAt(int x, int y) {
        if (App.paused) {
            GameCore.core.keys |= 0x1010;
            return;
        }
        // Both points start at the press, so releaseAt measures the tap distance and dragAt the
        // movement from here.
        lastX = x;
        downX = x;
        lastY = y;
        downY = y;
        switch (state) {
            case 3:
                return;
            case 4:
            case 5:
            case 6:
            case 7:
                // Any press on a splash or the title counts as a key, which makes updateMenu move
                // on.
                GameCore.core.keys |= 0x2000;
                return;
            case 8:
            case 9:
                return;
            case 10:
                return;
            case 11:
                return;
            case 12:
            case 13: {
                // Name entry lays out 10 cells of the width of 'W', code entry 15 of the width of
                // '0', centred on the row at the list middle. With 12-pixel cells on a 240-wide
                // screen, the name row spans 60 to 180.
                int charWidth = font.charWidth(state == 12 ? 'W' : '0');
                int rowWidth = charWidth * (state == 12 ? 10 : 15);
                int left = App.screenWidth - rowWidth >> 1;
                int centerY = 60 + (viewHeight >> 1);
                if (x >= left && x < left + rowWidth) {
                    int dy = centerY - y;
                    // A press within half a font height of the row picks a column. For example, x
                    // 85 with left 60 and width 12 gives column 2.
                    if (Math.abs(dy) <= font.size >> 1) {
                        int column = (x - left) / charWidth;
                        int filled = 0;
                        if (state == 12) {
                            for (; filled < 10 && App.playerName[filled] != 0; filled++) {
                            }
                        } else {
                            for (; filled < 15 && App.userCode[filled] != -1; filled++) {
                            }
                        }
                        // Allows the first empty slot but no slot past it, so the entry never
                        // gains holes.
                        if (column <= filled) {
                            cursor = column;
                        }
                        return;
                    }
                    // Above or below the row, only the cursor's own column counts. Below sends the
                    // flag that lowers the character, above the one that raises it.
                    int cursorX = left + cursor * charWidth;
                    if (x >= cursorX && x <= cursorX + charWidth) {
                        if (dy < 0) {
                            GameCore.core.keys |= 0x202;
                            return;
                        }
                        GameCore.core.keys |= 0x101;
                    }
                }
                break;
            }
            default:
                break;
        }
    }

    public void releaseAt(int x, int y) {
        if (App.paused) {
            return;
        }
        // A tap is a release within 10 pixels of the press on both axes. The bottom 20 pixels act
        // as the two soft keys, with the left half as 0x2000 only while a left label is shown.
        boolean tap = Math.abs(x - downX) <= 10 && Math.abs(y - downY) <= 10;
        if (tap && y > App.screenHeight - 20) {
            if (App.topMessage != null && x < App.centerX) {
                GameCore.core.keys |= 0x2000;
                return;
            }
            GameCore.core.keys |= 0x4000;
            return;
        }
        switch (state) {
            case 2:
                if (tap) {
                    int rows = texts.length >> 1;
                    int height = rows * font.size;
                    int top = App.screenHeight - height >> 1;
                    if (y >= top && y < top + height) {
                        int row = (y - top) / font.size;
                        // A first tap selects a row; a second tap on the same row confirms it.
                        if (row == selectedIndex) {
                            GameCore.core.keys |= 0x3010;
                        }
                        selectedIndex = (byte) row;
                    }
                }
                break;
            case 8:
            case 9:
                if (tap) {
                    int current = state == 8 ? selectedItem : selectedGroup;
                    // Rows are 55 pixels apart. Hits start 22 pixels above the first row's y,
                    // matching how drawMenuItems anchors each row's sprite.
                    int row = (y - (computeListTop() - 22)) / 55;
                    if (y >= computeListTop() - 22 && row < (state == 8 ? itemCount : App.unlockedGroup + 1)) {
                        if (row == current) {
                            GameCore.core.keys |= 0x2000;
                            break;
                        }
                        if (state == 8) {
                            selectedItem = (byte) row;
                            break;
                        }
                        selectedGroup = row;
                    }
                }
                break;
            case 12:
            case 13:
                // Clears the step flags set in pressAt, so a character only changes while the
                // finger is down.
                GameCore.core.keys = 0;
                break;
            default:
                break;
        }
        lastX = x;
        lastY = y;
    }

    public void dragAt(int x, int y) {
        if (App.paused) {
            return;
        }
        int dy = y - lastY;
        switch (state) {
            case 8:
            case 9:
                // Scroll is clamped between 0 and the full list height less the view. The finger
                // moves the list, so scroll goes against dy.
                scrollY = scrollTarget = App.clamp(scrollY - dy, 0,
                        (state == 8 ? itemCount : App.unlockedGroup + 1) * 55 - viewHeight);
                break;
            case 10:
                if (!scrollMode) {
                    // Only manual viewer text follows the finger; auto-scrolling text ignores
                    // drags.
                    textOffset += dy;
                }
                break;
            default:
                break;
        }
        lastX = x;
        lastY = y;
    }

    /**
     * A list taller than the view starts 82 pixels down (the 60-pixel header plus 22) and moves
     * with scrollY. A shorter list is centred. With 3 rows and viewHeight 236, it starts at 60 +
     * (236 - 110) / 2 = 123.
     */
    private int computeListTop() {
        int count = state == 8 ? itemCount : App.unlockedGroup + 1;
        if ((count - 1) * 55 + 45 > viewHeight) {
            return 82 - scrollY;
        }
        return 60 + (viewHeight - (count - 1) * 55) / 2;
    }

    /**
     * The clip keeps rows from spilling over the header and the soft key strip.
     */
    private void drawMenuItems(Graphics graphics) {
        int count = state == 8 ? itemCount : App.unlockedGroup + 1;
        menuTop = computeListTop();
        graphics.setClip(0, 60, App.screenWidth, viewHeight);
        int y = menuTop;
        for (int i = 0; i < count; i++) {
            String label = menuLabels[i];
            int frame = 0;
            if (state == 8 && i == selectedItem || state == 9 && i == selectedGroup) {
                frame = 1;
            }
            menuSprite.drawSprite(graphics, frame, App.centerX, y, 0);
            font.drawString(graphics, label, App.centerX, y, 17);
            y += 55;
        }
        graphics.setClip(0, 0, App.screenWidth, App.screenHeight);
    }

    private void drawHeader(Graphics graphics, String title) {
        menuSprite.drawSprite(graphics, 2, App.centerX, 30, 0);
        font.drawString(graphics, title, App.centerX, 30, 17);
    }

    public void menuSizeChanged() {
        App.layoutReady = false;
    }

    /**
     * Layout is rebuilt only after a size change or a screen switch clears App.layoutReady.
     */
    public void render(Graphics graphics) {
        if (!App.layoutReady) {
            App.updateLayout();
            App.setupViewport(graphics, 1, 1);
            viewHeight = App.screenHeight - 60 - 20 - 4;
            App.setTickerBounds(0, App.screenHeight - 20 - 24, App.screenWidth, 24);
        }
        switch (state) {
            case 0:
                // The first frame only moves on to state 1, so updateMenu loads the language list
                // after something has been drawn.
                state = 1;
                break;
            case 2:
                // With a single language (two lines) nothing is drawn, because updateMenu picks it
                // on its first pass.
                if (texts.length > 2) {
                    graphics.setColor(9275);
                    graphics.fillRect(0, 0, App.screenWidth, App.screenHeight);
                    int rows = texts.length >> 1;
                    int height = rows * font.size;
                    int y = App.screenHeight - height >> 1;
                    for (int i = 0; i < rows; i++) {
                        if (i == selectedIndex) {
                            graphics.setColor(12375223);
                            graphics.fillRect(0, y, App.screenWidth, font.size);
                        }
                        font.drawString(graphics, texts[i << 1], App.centerX, y, 1);
                        y += font.size;
                    }
                }
                break;
            case 3:
                graphics.setColor(9275);
                graphics.fillRect(0, 0, App.screenWidth, App.screenHeight);
                font.drawString(graphics, App.labels[9], App.centerX, App.centerY, 17);
                break;
            case 4:
            case 5:
            case 6:
                graphics.setColor(state == 4 ? 16777215 : 0);
                graphics.fillRect(0, 0, App.screenWidth, App.screenHeight);
                graphics.drawImage(backImage, App.centerX, App.centerY, Graphics.HCENTER | Graphics.VCENTER);
                graphics.drawImage(titleImage, App.centerX, App.centerY >> 1, Graphics.HCENTER | Graphics.VCENTER);
                break;
            case 7: {
                graphics.setColor(0);
                graphics.fillRect(0, 0, App.screenWidth, App.screenHeight);
                // The background image circles 5 pixels around the centre. sinTable is indexed in
                // degrees and scaled by 256, so index spinAngle + 90 gives the cosine.
                int x = App.centerX + (5 * App.sinTable[spinAngle + 90] >> 8);
                int y = App.centerY - (5 * App.sinTable[spinAngle] >> 8);
                graphics.drawImage(backImage, x, y, Graphics.HCENTER | Graphics.VCENTER);
                if ((spinAngle += 10) >= 360) {
                    spinAngle -= 360;
                }
                graphics.drawImage(titleImage, App.centerX, App.centerY, Graphics.HCENTER | Graphics.VCENTER);
                // The prompt blinks, shown for 8 frames out of every 16.
                if ((App.frameCounter & 0xf) > 7) {
                    font.drawString(graphics, App.labels[0], App.centerX, App.screenHeight - 2, 33);
                }
                break;
            }
            case 8:
            case 9:
                drawBackground(graphics);
                drawHeader(graphics, menuItems[state == 8 ? 26 : 27]);
                updateLabels();
                drawMenuItems(graphics);
                break;
            case 10:
                drawText(graphics);
                break;
            case 11: {
                drawBackground(graphics);
                drawHeader(graphics, menuItems[28]);
                int y = 60 + (viewHeight >> 1);
                font.drawString(graphics, menuItems[0], App.centerX, y - font.size, 33);
                font.drawString(graphics, Integer.toString(App.normalHighScore), App.centerX, y, 33);
                font.drawString(graphics, menuItems[1], App.centerX, y, 1);
                font.drawString(graphics, Integer.toString(App.endlessHighScore), App.centerX, y + font.size, 1);
                break;
            }
            case 12: {
                drawBackground(graphics);
                drawHeader(graphics, menuItems[29]);
                int charWidth = font.charWidth('W');
                int x = (App.screenWidth - charWidth * 10 >> 1) + (charWidth >> 1);
                int y = 60 + (viewHeight >> 1);
                for (int i = 0; i < 10; i++) {
                    // The cursor character blinks unless it was just edited, so a changed letter
                    // stays visible while held.
                    if (i != cursor || (App.frameCounter & 0xf) < 7 || repeatDelay != 0) {
                        font.drawChar(graphics, App.playerName[i] != 0 ? (char) App.playerName[i] : '_', x, y, 17);
                    }
                    if (i == cursor) {
                        menuSprite.drawSprite(graphics, 4, x, y - (font.size >> 1) - (App.frameCounter & 1), 0);
                        menuSprite.drawSprite(graphics, 5, x, y + (font.size >> 1) + (App.frameCounter & 1), 0);
                    }
                    x += charWidth;
                }
                break;
            }
            case 13: {
                drawBackground(graphics);
                drawHeader(graphics, menuItems[30]);
                int charWidth = font.charWidth('0');
                int x = (App.screenWidth - charWidth * 15 >> 1) + (charWidth >> 1);
                int y = 60 + (viewHeight >> 1);
                for (int i = 0; i < 15; i++) {
                    if (i != cursor || (App.frameCounter & 0xf) < 7 || repeatDelay != 0) {
                        // -1 marks an empty digit slot and shows as '_'.
                        if (App.userCode[i] != -1) {
                            font.drawChar(graphics, (char) (48 + App.userCode[i]), x, y, 17);
                        } else {
                            font.drawChar(graphics, '_', x, y, 17);
                        }
                    }
                    if (i == cursor) {
                        menuSprite.drawSprite(graphics, 4, x, y - (font.size >> 1) - (App.frameCounter & 1), 0);
                        menuSprite.drawSprite(graphics, 5, x, y + (font.size >> 1) + (App.frameCounter & 1), 0);
                    }
                    x += charWidth;
                }
                break;
            }
            case 14:
                if (subStep != 0 && messageLines != null) {
                    drawBackground(graphics);
                    drawHeader(graphics, menuItems[28]);
                    int height = messageLines.length * font.size;
                    int y = 60 + (viewHeight - height >> 1);
                    for (int i = 0; i < messageLines.length; i++) {
                        font.drawString(graphics, messageLines[i], App.centerX, y, 1);
                        y += font.size;
                    }
                }
                break;
            default:
                break;
        }
        App.drawMessages(graphics, font);
        App.drawTicker(graphics);
        App.drawPausedBanner(graphics, font);
    }

    /**
     * first, last and selected are logical entry ids, turned into menuItems positions through
     * indexMap. The start scroll is a share of the list set by the selected row: with 9 rows and
     * viewHeight 236, row 8 gives 8 * 55 - 8 * ((236 - 45) / 8) = 256. The help page uses ids 10
     * to 13.
     */
    private void setupLayout(int first, int last, int selected) {
        phase = indexMap[first];
        itemCount = (byte) (indexMap[last] - indexMap[first] + 1);
        selectedItem = (byte) (indexMap[selected] - phase);
        menuTop = Integer.MAX_VALUE;
        scrollTarget = scrollY = selectedItem * 55 - selectedItem * ((viewHeight - 45) / (itemCount - 1));
        clearMenuLabels();
    }

    /**
     * Clears all 30 cached labels so updateLabels rebuilds them for the new page.
     */
    private void clearMenuLabels() {
        for (int i = 29; i >= 0; i--) {
            menuLabels[i] = null;
        }
    }

    private void updateLabels() {
        switch (state) {
            case 8:
                for (int i = 0; i < itemCount; i++) {
                    if (menuLabels[i] == null) {
                        int item = phase + i;
                        String label = menuItems[item];
                        if (item == indexMap[2]) {
                            label = label + ' ';
                            switch (App.soundEnabled) {
                                case 0:
                                    label = label + menuItems[16];
                                    break;
                                case 1:
                                    label = label + menuItems[20];
                                    break;
                                case 2:
                                    label = label + menuItems[21];
                                    break;
                                default:
                                    break;
                            }
                        } else if (item == indexMap[3]) {
                            label = label + ' ';
                            switch (App.volume) {
                                case 0:
                                    label = label + menuItems[16];
                                    break;
                                case 20:
                                    label = label + menuItems[17];
                                    break;
                                case 55:
                                    label = label + menuItems[18];
                                    break;
                                case 100:
                                    label = label + menuItems[19];
                                    break;
                                default:
                                    break;
                            }
                        }
                        menuLabels[i] = label;
                    }
                }
                return;
            case 9:
                if (menuLabels[0] == null) {
                    // The group list has one label per unlocked group, from 1 to unlockedGroup +
                    // 1.
                    for (int i = 0; i <= App.unlockedGroup; i++) {
                        menuLabels[i] = App.labels[17] + " " + (i + 1);
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Per-frame menu logic, driven by the flags in GameCore.core.keys. Most branches clear the
     * flags they used so one press acts once. Every path except the upload state ends by advancing
     * the ticker and App.frameCounter.
     */
    public void updateMenu() {
        if (App.tryResume()) {
            return;
        }
        short pressed = GameCore.core.keys;
        switch (state) {
            case 1:
                state = 2;
                loadStateResources();
                break;
            case 2:
                // Until confirmed, 0x101 and 0x202 move the highlight. With fewer than 3 lines
                // there is one language, which is taken at once.
                if ((pressed & 0x3010) == 0 && texts.length >= 3) {
                    if ((pressed & 0x101) != 0) {
                        if (selectedIndex > 0) {
                            selectedIndex--;
                        }
                    } else if ((pressed & 0x202) != 0 && selectedIndex < (texts.length >> 1) - 1) {
                        selectedIndex++;
                    }
                } else {
                    // The code line of the pair becomes App.lang and the folder for all later
                    // text. Any language other than "es" turns off the other-games entry.
                    App.langPath = "/" + (App.lang = texts[(selectedIndex << 1) + 1]);
                    if (!"es".equals(App.lang)) {
                        App.otherGamesEnabled = false;
                    }
                    unloadStateResources();
                    App.labels = App.loadLines(App.langPath + "/texts.txt", null, 0);
                    // Asks about sound only when both sound and volume are on. Otherwise it goes
                    // straight to the first splash.
                    if (App.soundEnabled != 0 && App.volume != 0) {
                        App.setMessages("", null, "");
                        state = 3;
                    } else {
                        state = 4;
                        timer = 48;
                    }
                    loadStateResources();
                }
                GameCore.core.keys = 0;
                break;
            case 3:
                if ((pressed & 0x2000) != 0) {
                    timer = 48;
                    state = 4;
                } else if ((pressed & 0x4000) != 0) {
                    // Declining turns volume to 0 and saves it, so the prompt is skipped on later
                    // runs.
                    App.volume = 0;
                    App.saveSettings();
                    timer = 48;
                    state = 4;
                }
                if (state != 3) {
                    loadStateResources();
                    App.setMessages(null, null, null);
                }
                GameCore.core.keys = 0;
                break;
            case 4:
                // Each splash lasts 48 frames unless any key cuts it short.
                if (--timer != 0 && pressed == 0) {
                    break;
                }
                unloadStateResources();
                timer = 48;
                state = 5;
                loadStateResources();
                GameCore.core.keys = 0;
                break;
            case 5:
                if (--timer != 0 && pressed == 0) {
                    break;
                }
                unloadStateResources();
                timer = 48;
                state = 6;
                loadStateResources();
                GameCore.core.keys = 0;
                break;
            case 6:
                // Menu music starts during the last splash if no player exists yet.
                if (App.player == null) {
                    App.playMusic("/menu.mid", -1);
                }
                if (--timer != 0 && pressed == 0) {
                    break;
                }
                unloadStateResources();
                state = 7;
                loadStateResources();
                GameCore.core.keys = 0;
                break;
            case 7:
                if (pressed != 0) {
                    unloadStateResources();
                    GameCore.core.keys = 0;
                    state = 8;
                    loadStateResources();
                    setupLayout(0, 8, 0);
                }
                break;
            case 8: {
                // The back label is shown only on the help page, which is the page where 0x4000
                // does anything.
                App.setMessages("", null, phase == indexMap[0] ? null : "");
                boolean moved = false;
                if ((pressed & 0x101) != 0) {
                    if (--selectedItem < 0) {
                        selectedItem = (byte) (itemCount - 1);
                    }
                    GameCore.core.keys &= ~0x101;
                    moved = true;
                } else if ((pressed & 0x202) != 0) {
                    if (++selectedItem >= itemCount) {
                        selectedItem = 0;
                    }
                    GameCore.core.keys &= ~0x202;
                    moved = true;
                }
                if (moved) {
                    // The same proportional formula as setupLayout, so the selected row stays in
                    // view.
                    scrollTarget = selectedItem * 55 - selectedItem * ((viewHeight - 45) / (itemCount - 1));
                }
                // Eases by an eighth of the gap plus one pixel. A gap of 80 moves 11 pixels this
                // frame.
                scrollY = App.approach(scrollY, scrollTarget, Math.abs(scrollY - scrollTarget) / 8 + 1);
                int item = phase + selectedItem;
                if ((pressed & 0x3010) != 0) {
                    if (item == indexMap[0]) {
                        // The group list has unlockedGroup + 1 rows, hence that divisor.
                        if (App.unlockedGroup != 0) {
                            // The group list holds unlockedGroup + 1 entries, so the spacing term
                            // divides by unlockedGroup. Zero is handled separately.
                            scrollY = scrollTarget = selectedGroup * 55 - selectedGroup * ((viewHeight - 45) / App.unlockedGroup);
                        } else {
                            scrollTarget = 0;
                            scrollY = 0;
                        }
                        state = 9;
                        clearMenuLabels();
                        updateLabels();
                        scrollY = scrollTarget;
                    } else if (item == indexMap[1]) {
                        // Endless play always starts at level 0. Group play instead sets levelNo
                        // from selectedGroup when the game starts.
                        levelNo = 0;
                        levelMode = 1;
                        GameCore.core.keys &= ~0x3010;
                        GameCore.core.setScreen(App.gameScreen);
                        scrollY = scrollTarget;
                    } else if (item == indexMap[2]) {
                        // Sound toggles off and on; value 2 also goes to off.
                        switch (App.soundEnabled) {
                            case 0:
                                App.soundEnabled++;
                                break;
                            case 1:
                                App.soundEnabled = 0;
                                break;
                            case 2:
                                App.soundEnabled = 0;
                                break;
                            default:
                                break;
                        }
                        if (App.soundEnabled != 0) {
                            App.playMusic("/menu.mid", -1);
                        } else {
                            App.stopMusic();
                        }
                        App.saveSettings();
                        menuLabels[selectedItem] = null;
                    } else if (item == indexMap[3]) {
                        // Volume cycles through 0, 20, 55 and 100, then back to 0.
                        switch (App.volume) {
                            case 0:
                                App.volume = 20;
                                break;
                            case 20:
                                App.volume = 55;
                                break;
                            case 55:
                                App.volume = 100;
                                break;
                            case 100:
                                App.volume = 0;
                                break;
                            default:
                                break;
                        }
                        if (App.soundEnabled != 0) {
                            if (App.volume == 0) {
                                App.stopMusic();
                            } else {
                                App.playMusic("/menu.mid", -1);
                                GameCore.setVolume(App.player, App.volume);
                            }
                        }
                        App.saveSettings();
                        menuLabels[selectedItem] = null;
                    } else if (item == indexMap[5]) {
                        state = 11;
                        scrollY = scrollTarget;
                    } else if (item == indexMap[8]) {
                        App.stopMusic();
                        GameCore.core.exit(true);
                    } else if (item == indexMap[6]) {
                        // Opens the help page (logical 10 to 13) with its first entry selected.
                        setupLayout(10, 13, 10);
                        App.setMessages("", null, "");
                    } else if (item == indexMap[10]) {
                        showTextFile(menuItems[item], "/hlp_obj.txt", false, (byte) 8);
                    } else if (item == indexMap[11]) {
                        showTextFile(menuItems[item], "/hlp_ctrl.txt", false, (byte) 8);
                    } else if (item == indexMap[12]) {
                        showTextFile(menuItems[item], "/about.txt", true, (byte) 8);
                    } else if (item == indexMap[13]) {
                        // Back to the main page with the help entry selected.
                        setupLayout(0, 8, 6);
                    } else if (App.otherGamesEnabled && item == indexMap[7]) {
                        scrollY = scrollTarget;
                        App.stopMusic();
                        // Stores logical id 7 so enterMenu() reselects this entry when the gallery
                        // returns.
                        selectedItem = 7;
                        GameCore.core.setScreen(new GameScreen(font, this, App.instance, (byte) 2, 0));
                    }
                    GameCore.core.keys &= ~0x3010;
                    break;
                }
                if ((pressed & 0x4000) != 0) {
                    // 0x4000 only acts on the help page, returning to the main page.
                    if (phase == indexMap[10]) {
                        setupLayout(0, 8, 6);
                        App.setMessages("", null, null);
                    }
                    GameCore.core.keys &= ~0x4000;
                }
                break;
            }
            case 9: {
                App.setMessages("", null, "");
                boolean moved = false;
                if ((pressed & 0x101) != 0) {
                    // Group selection wraps around at both ends.
                    if (--selectedGroup < 0) {
                        selectedGroup = (byte) App.unlockedGroup;
                    }
                    GameCore.core.keys &= ~0x101;
                    moved = true;
                } else if ((pressed & 0x202) != 0) {
                    if (++selectedGroup > App.unlockedGroup) {
                        selectedGroup = 0;
                    }
                    GameCore.core.keys &= ~0x202;
                    moved = true;
                }
                if (moved && App.unlockedGroup != 0) {
                    scrollTarget = selectedGroup * 55 - selectedGroup * ((viewHeight - 45) / App.unlockedGroup);
                }
                scrollY = App.approach(scrollY, scrollTarget, Math.abs(scrollY - scrollTarget) / 8 + 1);
                if ((pressed & 0x3010) != 0) {
                    // Resets the main page before leaving, so returning shows it at the top. The
                    // game turns selectedGroup into the first level of that group.
                    setupLayout(0, 8, 0);
                    state = 8;
                    levelMode = 0;
                    GameCore.core.keys &= ~0x3010;
                    GameCore.core.setScreen(App.gameScreen);
                    break;
                }
                if ((pressed & 0x4000) != 0) {
                    state = 8;
                    setupLayout(0, 8, 0);
                    GameCore.core.keys &= ~0x4000;
                }
                break;
            }
            case 10:
                App.setMessages(null, null, "");
                updateText();
                break;
            // Shows both high scores. With sending enabled, 0x2000 starts the name entry for an
            // upload.
            case 11:
                if (sendScore) {
                    App.setMessages(App.labels[18], null, "");
                    if (App.ticker == null) {
                        App.setTicker(menuItems[32], font, -1);
                    }
                    if ((pressed & 0x2000) != 0) {
                        App.setTicker(menuItems[33], font, -1);
                        state = 12;
                        cursor = 0;
                        repeatDelay = 0;
                    } else if ((pressed & 0x4000) != 0) {
                        state = 8;
                        App.clearTicker();
                    }
                } else {
                    App.setMessages(null, null, "");
                    if ((pressed & 0x4000) != 0) {
                        state = 8;
                        App.clearTicker();
                    }
                }
                GameCore.core.keys = 0;
                break;
            case 12:
                App.setMessages("", null, "");
                if ((pressed & 0x2000) != 0) {
                    App.saveSettings();
                    App.setTicker(menuItems[34], font, -1);
                    state = 13;
                    cursor = 0;
                    repeatDelay = 0;
                    GameCore.core.keys = 0;
                    break;
                }
                if ((pressed & 0x4000) != 0) {
                    state = 11;
                    App.clearTicker();
                    GameCore.core.keys = 0;
                    break;
                }
                // The delay counts down every frame, and a step is only taken at 0.
                if (repeatDelay != 0) {
                    repeatDelay--;
                }
                if (repeatDelay == 0) {
                    if ((pressed & 0x404) != 0) {
                        if (cursor > 0) {
                            cursor--;
                        }
                        repeatDelay = 3;
                        break;
                    }
                    if ((pressed & 0x808) != 0) {
                        // The cursor can move right only over a filled slot, so it never passes
                        // the first blank.
                        if (cursor < 9 && App.playerName[cursor] != 0) {
                            cursor++;
                        }
                        repeatDelay = 3;
                        break;
                    }
                    if ((pressed & 0x101) != 0) {
                        // Letters run 'A' (65) to 'Z' (90), and 0 is empty. Stepping up from empty
                        // gives 'A'. Stepping past 'Z' wraps to 'A' when the next slot is filled,
                        // and otherwise empties the slot, so a name has no gaps.
                        switch (++App.playerName[cursor]) {
                            case 1:
                                App.playerName[cursor] = 65;
                                break;
                            case 91:
                                if (cursor != 9 && App.playerName[cursor + 1] != 0) {
                                    App.playerName[cursor] = 65;
                                    break;
                                }
                                App.playerName[cursor] = 0;
                                break;
                            default:
                                break;
                        }
                        repeatDelay = 3;
                        break;
                    }
                    if ((pressed & 0x202) != 0) {
                        // Stepping down from empty wraps to 'Z'. Below 'A', the slot becomes 'Z'
                        // when the next slot is filled, and otherwise empty.
                        switch (--App.playerName[cursor]) {
                            case -1:
                                App.playerName[cursor] = 90;
                                break;
                            case 64:
                                if (cursor != 9 && App.playerName[cursor + 1] != 0) {
                                    App.playerName[cursor] = 90;
                                    break;
                                }
                                App.playerName[cursor] = 0;
                                break;
                            default:
                                break;
                        }
                        repeatDelay = 3;
                    }
                }
                break;
            case 13:
                App.setMessages("", null, "");
                if ((pressed & 0x2000) != 0) {
                    App.saveSettings();
                    App.clearTicker();
                    state = 14;
                    subStep = 0;
                    break;
                }
                if ((pressed & 0x4000) != 0) {
                    GameCore.core.keys = 0;
                    App.clearTicker();
                    state = 11;
                    break;
                }
                if (repeatDelay != 0) {
                    repeatDelay--;
                }
                if (repeatDelay == 0) {
                    if ((pressed & 0x404) != 0) {
                        if (cursor > 0) {
                            cursor--;
                        }
                        repeatDelay = 3;
                        break;
                    }
                    if ((pressed & 0x808) != 0) {
                        if (cursor < 14 && App.userCode[cursor] != -1) {
                            cursor++;
                        }
                        repeatDelay = 3;
                        break;
                    }
                    if ((pressed & 0x101) != 0) {
                        // Digits run 0 to 9, and -1 is empty. Up from 9 wraps to 0 only when the
                        // next slot is filled, otherwise the slot empties. Up from empty gives 0.
                        if (++App.userCode[cursor] == 10) {
                            if (cursor != 14 && App.userCode[cursor + 1] != -1) {
                                App.userCode[cursor] = 0;
                            } else {
                                App.userCode[cursor] = -1;
                            }
                        }
                        repeatDelay = 3;
                        break;
                    }
                    if ((pressed & 0x202) != 0) {
                        // Down from empty wraps to 9. Down from 0 becomes 9 when the next slot is
                        // filled, and otherwise the slot stays empty.
                        switch (--App.userCode[cursor]) {
                            case -2:
                                App.userCode[cursor] = 9;
                                break;
                            case -1:
                                if (cursor != 14 && App.userCode[cursor + 1] != -1) {
                                    App.userCode[cursor] = 9;
                                }
                                break;
                            default:
                                break;
                        }
                        repeatDelay = 3;
                    }
                }
                break;
            case 14:
                // The wait message is set in one frame and the blocking request made in the next,
                // so the message is drawn before the connection stalls the loop.
                switch (subStep) {
                    case 0:
                        App.setMessages(null, null, null);
                        messageLines = new String[]{menuItems[35]};
                        subStep++;
                        App.updateTicker();
                        App.frameCounter++;
                        return;
                    case 1: {
                        App.busy = true;
                        HttpConnection connection = null;
                        InputStream stream = null;
                        try {
                            connection = (HttpConnection) Connector.open(App.buildUploadUrl());
                            int responseCode = connection.getResponseCode();
                            // A 200 reply body is shown as wrapped text. Any other code shows the
                            // error line and the code number.
                            if (responseCode == 200) {
                                stream = connection.openInputStream();
                                messageLines = App.loadLines(stream, font, App.gameWidth - 5);
                            } else {
                                messageLines = new String[]{menuItems[36], Integer.toString(responseCode)};
                            }
                        } catch (Exception e) {
                            // A failure shows the error line and the exception message, wrapped
                            // like a reply.
                            messageLines = App.loadLines(new ByteArrayInputStream(
                                    (menuItems[36] + "\n" + e.getMessage()).getBytes()), font, App.gameWidth - 5);
                        } finally {
                            try {
                                if (stream != null) {
                                    stream.close();
                                }
                                if (connection != null) {
                                    connection.close();
                                }
                            } catch (IOException e) {
                            }
                        }
                        // The reply opens in the text viewer, which returns to the main list.
                        showTextLines(menuItems[28], messageLines, false, (byte) 8);
                        App.updateTicker();
                        App.frameCounter++;
                        return;
                    }
                    default:
                        App.updateTicker();
                        App.frameCounter++;
                        return;
                }
            default:
                break;
        }
        App.updateTicker();
        App.frameCounter++;
    }

    /**
     * Tiles the 80x64 image with an offset that can be negative. Division truncates toward zero,
     * so one tile is subtracted for negative offsets. With bgScrollY -70 the tile row is -2 and
     * drawing starts at 70 - 128 = -58, which still covers the top edge.
     */
    private void drawBackground(Graphics graphics) {
        if (menuBg == null) {
            menuBg = GameCore.core.loadImage("/menu_bg");
        }
        int tileX = bgScrollX / 80;
        if (bgScrollX < 0) {
            tileX--;
        }
        int tileY = bgScrollY / 64;
        if (bgScrollY < 0) {
            tileY--;
        }
        int startX = -bgScrollX + tileX * 80;
        for (int y = -bgScrollY + tileY * 64; y < App.screenHeight; y += 64) {
            for (int x = startX; x < App.screenWidth; x += 80) {
                graphics.drawImage(menuBg, x, y, 0);
            }
        }
        bgScrollY--;
    }

    /**
     * The text is wrapped to the screen width less 4 pixels.
     */
    public final void showTextFile(String title, String fileName, boolean scrolling, byte returnState) {
        System.gc();
        showTextLines(title, App.loadLines(App.langPath + fileName, font, App.screenWidth - 4), scrolling, returnState);
    }

    /**
     * Switches to the text viewer. Auto-scroll text starts at the bottom of the list area and
     * rises. Manual text that is taller than the view starts at the top with scrollMin below 0.
     * Shorter text is centred with scrollMin and scrollMax at 0, which disables scrolling.
     */
    private void showTextLines(String title, String[] lines, boolean scrolling, byte returnState) {
        state = 10;
        this.titleText = title;
        this.scrollMode = scrolling;
        this.nextState = returnState;
        App.clearList();
        App.setList(font, lines, App.screenWidth, viewHeight);
        GameCore.core.keys = 0;
        if (this.scrollMode) {
            // Scrolling text starts at App.listHeight and ends once it has moved a full text
            // height upward.
            scrollMin = -(App.listCount * font.size);
            // Auto-scroll moves at most one pixel per frame.
            scrollSpeed = Math.min(1, font.size >> 3);
            textOffset = scrollMax = App.listHeight;
            return;
        }
        scrollMin = -(App.listCount * font.size - viewHeight);
        if (scrollMin < 0) {
            scrollSpeed = 0;
            scrollMax = 0;
            textOffset = 0;
            return;
        }
        scrollMax = 0;
        scrollMin = 0;
        // For example, 100 pixels of text in a 236-pixel view are placed 68 pixels down.
        textOffset = viewHeight - App.listCount * font.size >> 1;
    }

    private void updateText() {
        short pressed = GameCore.core.keys;
        boolean done = false;
        if (scrollMode) {
            if ((textOffset -= scrollSpeed) < scrollMin) {
                done = true;
            }
        } else if (scrollMin != 0) {
            // Held keys build speed up to 5 pixels per frame either way. It decays by 2 once
            // released, and the offset stays within scrollMin to scrollMax.
            if ((pressed & 0x101) != 0) {
                if (scrollSpeed < 5) {
                    scrollSpeed++;
                }
            } else if ((pressed & 0x202) != 0) {
                if (scrollSpeed > -5) {
                    scrollSpeed--;
                }
            } else {
                scrollSpeed = App.approach(scrollSpeed, 0, 2);
            }
            textOffset += scrollSpeed;
            textOffset = App.clamp(textOffset, scrollMin, scrollMax);
        }
        if ((pressed & 0x4000) != 0) {
            done = true;
        }
        // Leaving restores the list scroll and returns to the state given by showTextLines.
        if (done) {
            App.clearList();
            scrollY = scrollTarget;
            state = nextState;
            GameCore.core.keys &= ~0x4000;
        }
    }

    private void drawText(Graphics graphics) {
        drawBackground(graphics);
        drawHeader(graphics, titleText);
        // Scrollable text is drawn through the list's own scroll offset. Centred text is simply
        // moved down.
        if (scrollMin < 0) {
            App.drawList(graphics, 0, 60, textOffset);
        } else {
            App.drawList(graphics, 0, 60 + textOffset, 0);
        }
        graphics.setClip(0, 0, App.screenWidth, App.screenHeight);
    }

    /**
     * Game role: variant is -1, and the tutorial and mode fields start cleared.
     */
    public GameScreen(int kind) {
        variant = -1;
        cursor = 0;
        guideOffset = 0;
        phaseTimer = 0;
        hintText = null;
        showTop = true;
        showBottom = true;
        indexMap = new byte[8];
        showTutorial = false;
        tutorialMask = 0;
        gameState = 0;
        levelMode = 0;
    }

    /**
     * Returning to an interrupted game restarts it from state 2, which resets the score and the
     * level.
     */
    public final boolean enterGame() {
        if (gameState != 0) {
            gameState = 2;
        }
        if (App.soundEnabled == 1) {
            App.playMusic("/menu.mid", -1);
        }
        App.layoutReady = false;
        showTutorial = false;
        return true;
    }

    public boolean enterScreen() {
        if (variant != -1) {
            return enterMenu();
        }
        return enterGame();
    }

    /**
     * Loads the 8 ball palettes, the shared animation, the sprite sheet and its animation. Any
     * failure is swallowed, leaving that set null. Sprite layer 2 gets its three HUD items in
     * slots 0 to 2.
     */
    public final void loadGameResources() {
        super.loadOnShow();
        System.gc();
        menuItems = App.loadLines(App.langPath + "/gmen.txt", null, 0);
        System.gc();
        try {
            ballSprites = new Font[8];
            for (int i = 0; i < 8; i++) {
                ballSprites[i] = new Font(0, 0, 0, 0, 0, 0, 0, 0, 0, 0).loadSet("/ball.s", "/ball.p" + i, -1, -1);
            }
            ballAnim = new Font(0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0).loadAnim("/ball.a", ballSprites[0]);
        } catch (Exception e) {
        }
        try {
            spriteSheet = new Font(0, 0, 0, 0, 0, 0, 0, 0, 0, 0).loadSprite("/game.s");
            gameSprites = new Font(0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0).loadAnim("/game.a", spriteSheet);
        } catch (Exception e) {
        }
        spriteLayers = new Font[3];
        spriteLayers[0] = new Font(64, 0);
        spriteLayers[1] = new Font(64, 0);
        spriteLayers[2] = new Font(5, 0);
        spriteLayers[2].addSprite(gameSprites, 0, 100, 0, 0, 0, 0, 1);
        spriteLayers[2].addSprite(gameSprites, 1, 103, 0, 0, 0, 0, 1);
        spriteLayers[2].addSprite(gameSprites, 2, 107, 0, 0, 0, 0, 1);
        font = App.font;
        initPopups();
        paths = new Font[2];
        paths[0] = new Font(0, 0, 0, 0, 0, 0);
        paths[1] = new Font(1, 0, 0, 0, 0, 0);
    }

    public void loadScreen() {
        if (variant != -1) {
            onShow();
            return;
        }
        loadGameResources();
    }

    /**
     * Frees what loadGameResources and initPopups created, and stops any tutorial ticker.
     */
    public final void unloadGameResources() {
        super.destroy();
        for (int i = 0; i < spriteLayers.length; i++) {
            spriteLayers[i].clear();
            spriteLayers[i] = null;
        }
        spriteLayers = null;
        App.clearArray(menuItems);
        menuItems = null;
        freeBuffers();
        menuBg = null;
        ballAnim.releaseAnim();
        ballAnim = null;
        for (int i = 0; i < 8; i++) {
            ballSprites[i].release();
            ballSprites[i] = null;
        }
        ballSprites = null;
        paths[0].reset();
        paths[1].reset();
        App.clearArray(paths);
        paths = null;
        hideTutorial();
        System.gc();
    }

    public void unloadScreen() {
        if (variant != -1) {
            onHide();
            return;
        }
        unloadGameResources();
    }

    public final void setGameShown(boolean shown) {
        App.setShown(shown);
    }

    public void setScreenShown(boolean shown) {
        if (variant != -1) {
            setMenuShown(shown);
            return;
        }
        setGameShown(shown);
    }

    /**
     * While paused, any touch acts as fire (0x1010). Otherwise the press point is stored for
     * handleGameTouch.
     */
    public final void gamePress(int x, int y) {
        if (App.paused) {
            GameCore.core.keys |= 0x1010;
            return;
        }
        this.scrollY = x;
        this.touchY = y;
    }

    public void pressScreen(int x, int y) {
        if (variant != -1) {
            pressAt(x, y);
            return;
        }
        gamePress(x, y);
    }

    public final void handleGameTouch(int x, int y) {
        if (App.paused) {
            return;
        }
        // Taps only act in the bottom soft key strip or inside an open pause menu. Any other
        // movement counts as a swipe.
        boolean tap = Math.abs(x - scrollY) <= 10 && Math.abs(y - touchY) <= 10;
        if (tap) {
            if (y > App.screenHeight - 20) {
                if (App.topMessage != null && x < App.centerX) {
                    GameCore.core.keys |= 0x2000;
                    return;
                }
                GameCore.core.keys |= 0x4000;
                return;
            }
            if (menuLabels != null) {
                // A tap on a pause row selects it, and a second tap confirms. A tap outside the
                // box sends 0x4000, which closes the menu.
                if (x > App.centerX - (maxLabelWidth >> 1) && x < App.centerX + (maxLabelWidth >> 1)
                        && y > App.centerY - (listHeight >> 1) && y < App.centerY + (listHeight >> 1)) {
                    int row = (y - (App.centerY - (listHeight >> 1))) / font.size;
                    if (row == selectedRow) {
                        GameCore.core.keys |= 0x2000;
                        return;
                    }
                    selectedRow = row;
                } else {
                    GameCore.core.keys |= 0x4000;
                }
                return;
            }
            return;
        }
        switch (gameState) {
            case 7:
                // A swipe fires the ball in the swipe direction, at 14 px per frame (3584 in 8.8).
                // It only fires while the shooter is idle and no path carries a ball.
                if (phase == 0 && paths[0].carriedCell == -1 && paths[1].carriedCell == -1) {
                    // The swipe vector in 8.8 is scaled to 14 pixels per frame, and the shot
                    // starts at the shooter centre.
                    tmpPoint[0] = x - scrollY << 8;
                    tmpPoint[1] = y - touchY << 8;
                    if (tmpPoint[0] != 0 || tmpPoint[1] != 0) {
                        Font.normalize(tmpPoint, 3584);
                        ballX = 30464;
                        ballY = 30464;
                        ballVx = tmpPoint[0];
                        ballVy = tmpPoint[1];
                        phase = 1;
                    }
                }
                break;
            default:
                break;
        }
    }

    public void releaseScreen(int x, int y) {
        if (variant != -1) {
            releaseAt(x, y);
            return;
        }
        handleGameTouch(x, y);
    }

    public final void onTouchNoop(int x, int y) {
    }

    public void dragScreen(int x, int y) {
        if (variant != -1) {
            dragAt(x, y);
            return;
        }
        onTouchNoop(x, y);
    }

    /**
     * Handles the pause menu. The result tells updateGame whether to skip the rest of the frame:
     * true in every case except the level jump.
     */
    public boolean handleGameKeys() {
        boolean blocked = true;
        short pressed = GameCore.core.keys;
        if (menuLabels != null) {
            if ((pressed & 0x3010) != 0) {
                switch (selectedRow) {
                    case 0:
                        // Row 0 closes the menu and resumes play.
                        clearMenu();
                        break;
                    case 1:
                        switch (App.volume) {
                            case 0:
                                App.volume = 20;
                                break;
                            case 20:
                                App.volume = 55;
                                break;
                            case 55:
                                App.volume = 100;
                                break;
                            case 100:
                                App.volume = 0;
                                break;
                            default:
                                break;
                        }
                        // At volume 0 the music stops; otherwise it restarts if sound is on, and
                        // the new volume is applied.
                        if (App.volume == 0) {
                            App.stopMusic();
                            break;
                        }
                        if (App.soundEnabled == 1) {
                            App.playMusic("/menu.mid", -1);
                        }
                        if (App.player != null) {
                            GameCore.setVolume(App.player, App.volume);
                        }
                        break;
                    case 2:
                        // Row 2 saves settings and leaves for the main menu.
                        clearMenu();
                        App.saveSettings();
                        GameCore.core.setScreen(App.menuScreen);
                        break;
                    case 3:
                        clearMenu();
                        // Row 3 jumps to levelChoice. It sets levelNo one lower and enters the
                        // level-complete state, whose last step adds one to levelNo and loads that
                        // level.
                        levelNo = levelChoice - 1;
                        gameSubState = 0;
                        gameState = 8;
                        blocked = false;
                        break;
                    default:
                        break;
                }
            } else if ((pressed & 0x101) != 0) {
                moveUp();
            } else if ((pressed & 0x202) != 0) {
                moveDown();
            } else if ((pressed & 0x4000) != 0) {
                clearMenu();
                App.saveSettings();
            } else if (App.cheatDone) {
                // Left and right change the jump target through levels 0 to 24, wrapping at both
                // ends.
                if ((pressed & 0x404) != 0) {
                    switch (selectedRow) {
                        case 3:
                            if (--levelChoice < 0) {
                                levelChoice = 24;
                            }
                            break;
                        default:
                            break;
                    }
                } else if ((pressed & 0x808) != 0) {
                    switch (selectedRow) {
                        case 3:
                            if (++levelChoice > 24) {
                                levelChoice = 0;
                            }
                            break;
                        default:
                            break;
                    }
                }
            }
            GameCore.core.keys = 0;
        } else if ((pressed & 0x2000) != 0 && gameState == 7) {
            // 0x2000 during play opens the pause menu with 3 rows, or 4 once App.cheatDone is set.
            setupMenuSelection(menuItems, !App.cheatDone ? 3 : 4);
            GameCore.core.keys = 0;
        }
        return blocked;
    }

    public final void checkCheatKey() {
        if (App.paused) {
            return;
        }
        // The key sequence is checked only while the pause menu is open. A match reopens it with
        // the level-jump row.
        if (menuLabels != null && !App.cheatDone) {
            App.checkCheat();
            if (App.cheatDone) {
                setupMenuSelection(menuItems, 4);
            }
        }
    }

    public void screenKeyPressed() {
        if (variant != -1) {
            menuKeyPressed();
            return;
        }
        checkCheatKey();
    }

    public void loadLevel() {
        int stage;
        if (levelMode == 0) {
            // The high byte of the level row's first short picks the background and path files.
            // Endless play always uses set 3.
            stage = levelData[levelNo * 3] >> 8 & 0xff;
        } else {
            stage = 3;
        }
        loadBackground("/fase" + stage);
        loadPath("/fase" + stage + ".path");
    }

    /**
     * Path file format: a count byte, then for each path a point count, the point pairs,
     * pathLength, and one short per segment into pathDeltas. IOException ends reading and keeps
     * what was read.
     */
    public void loadPath(String fileName) {
        DataInputStream stream = GameCore.core.openStream(fileName);
        try {
            paths[0].clearPath();
            paths[1].clearPath();
            byte count = stream.readByte();
            for (int i = 0; i < count; i++) {
                Font path = paths[i];
                path.pointCount = stream.readShort();
                int coords = path.pointCount << 1;
                for (int j = 0; j < coords; j += 2) {
                    path.pathPoints[j] = stream.readShort();
                    path.pathPoints[j + 1] = stream.readShort();
                }
                path.pathLength = stream.readShort();
                int segments = path.pointCount - 1;
                path.pathDeltas = new short[segments];
                for (int j = 0; j < segments; j++) {
                    path.pathDeltas[j] = stream.readShort();
                }
                path.computePath();
                // stretch the last segment so balls run far past the end
                int last = coords - 4;
                int dx = path.pathPoints[last + 2] - path.pathPoints[last];
                int dy = path.pathPoints[last + 3] - path.pathPoints[last + 1];
                int lastSegment = path.pointCount - 2;
                int extendX = (500 * dx << 8) / path.segLengths[lastSegment];
                int extendY = (500 * dy << 8) / path.segLengths[lastSegment];
                path.pathPoints[last + 2] = path.pathPoints[last] + extendX;
                path.pathPoints[last + 3] = path.pathPoints[last + 1] + extendY;
                path.segLengths[lastSegment] = 128000;
            }
            stream.close();
        } catch (IOException e) {
        }
    }

    /**
     * Copies the level image into a mutable image and draws the shooter base and the frame sprites
     * onto it once, so each frame needs only one drawImage.
     */
    public void loadBackground(String fileName) {
        menuBg = null;
        System.gc();
        Image image = GameCore.core.loadImage(fileName);
        menuBg = Image.createImage(image.getWidth(), image.getHeight());
        Graphics graphics = menuBg.getGraphics();
        graphics.drawImage(image, 0, 0, 0);
        System.gc();
        spriteSheet.drawSprite(graphics, 22, 119, 118, 0);
        int left = 0;
        int top = 0;
        int width = 240;
        int height = 240;
        // On a game area narrower or shorter than 240, the corner sprites are placed on the
        // visible part, which is centred in the 240 board.
        if (App.gameWidth < 240) {
            left = 240 - App.gameWidth >> 1;
            width = App.gameWidth;
        }
        if (App.gameHeight < 240) {
            top = 240 - App.gameHeight >> 1;
            height = App.gameHeight;
        }
        spriteSheet.drawSprite(graphics, 3, left + width, top + height, 0);
        spriteSheet.drawSprite(graphics, 2, left + 2, top + 2, 0);
        // Only group play gets the level plate; drawHud writes its digits at x 30 and 47.
        if (levelMode == 0) {
            spriteSheet.drawSprite(graphics, 1, left + 2 + 36, top + 2 + 4, 0);
        }
    }

    /**
     * Updates every stored cell index after cells from..to were removed from a path. Indices past
     * the range drop by the count, and indices inside become -1. Removing 3 to 5 turns carriedCell
     * 7 into 4 and 4 into -1. posX is treated as a cell index here.
     */
    public void removeRange(int pathIndex, int from, int to) {
        Font path = paths[pathIndex];
        int removed = to - from + 1;
        if (path.carriedCell != -1) {
            if (path.carriedCell > to) {
                path.carriedCell -= removed;
            } else if (path.carriedCell >= from) {
                path.carriedCell = -1;
            }
            if (path.anchorCell > to) {
                path.anchorCell -= removed;
            } else if (path.anchorCell >= from) {
                path.anchorCell = -1;
            }
        }
        if (path.brickCell != -1) {
            if (path.brickCell > to) {
                path.brickCell -= removed;
            } else if (path.brickCell >= from) {
                path.brickCell = -1;
            }
        }
        if (path.posX != -1) {
            if (path.posX > to) {
                path.posX -= removed;
            } else if (path.posX >= from) {
                path.posX = -1;
            }
        }
        // Effects on removed cells are deleted. The walk runs backwards so removeSprite does not
        // skip the following entry. Cell 255 means the sprite has no cell.
        Font[] children = spriteLayers[0].children;
        for (int i = spriteLayers[0].size - 1; i >= 0; i--) {
            Font sprite = children[i];
            int cell;
            if (sprite.kind == 2 && (sprite.packed >> 16 & 0xff) == pathIndex && (cell = sprite.packed & 0xff) != 255) {
                if (cell > to) {
                    // Only the low byte of packed holds the cell, so it is replaced without
                    // touching path, flags or type.
                    sprite.packed = sprite.packed & ~0xff | cell - removed & 0xff;
                } else if (cell >= from) {
                    spriteLayers[0].removeSprite(i);
                }
            }
        }
    }

    /**
     * Opens room for amount cells at index from, moving every stored index at or after it up. Kind
     * 1 effects are moved too, so finishing effects still land on their own cell.
     */
    public void shiftIndices(int pathIndex, int from, int amount) {
        Font path = paths[pathIndex];
        if (path.carriedCell != -1) {
            if (path.carriedCell >= from) {
                path.carriedCell += amount;
            }
            if (path.anchorCell >= from) {
                path.anchorCell += amount;
            }
        }
        if (path.brickCell >= from) {
            path.brickCell += amount;
        }
        if (path.posX >= from) {
            path.posX += amount;
        }
        Font[] children = spriteLayers[0].children;
        for (int i = spriteLayers[0].size - 1; i >= 0; i--) {
            Font sprite = children[i];
            int cell;
            if ((sprite.kind == 2 || sprite.kind == 1) && (sprite.packed >> 16 & 0xff) == pathIndex
                    && (cell = sprite.packed & 0xff) != 255 && cell >= from) {
                sprite.packed = sprite.packed & ~0xff | cell + amount & 0xff;
            }
        }
    }

    /**
     * Turns the cell position into an offset from the board centre (119, 118) in 8.8, so
     * launchBall can fly the debris straight outward.
     */
    public void explodeCell(Font path, int cell, int points) {
        launchBall(path.posXs[cell] - 119 << 8, path.posYs[cell] - 118 << 8, path.cellTypes[cell], points);
        scrollMode = true;
    }

    /**
     * Launches debris from the centre-relative offset (x, y) in 8.8, moving 1 pixel per frame (256
     * after normalize) away from the centre. Colours 0 to 7 fly as that ball, other types as a
     * plain burst. The popup starts at the same point, adding 30464 and 30208 (119 and 118 in
     * 8.8).
     */
    public void launchBall(int x, int y, int color, int points) {
        tmpPoint[0] = x;
        tmpPoint[1] = y;
        Font.normalize(tmpPoint, 256);
        short sprite;
        if (color < 8) {
            ballAnim.frameSprite = ballSprites[color];
            sprite = spriteLayers[1].addSprite(ballAnim, -1, 104, 119 + (x >> 8), 118 + (y >> 8), 0, 0, 1);
        } else {
            sprite = spriteLayers[1].addSprite(gameSprites, -1, 101, 119 + (x >> 8), 118 + (y >> 8), 0, 0, 1);
        }
        spriteLayers[1].moveSprite(sprite, tmpPoint[0], tmpPoint[1]);
        if (points != 0) {
            score += points;
            addPopup(points, 30464 + x, 30208 + y, tmpPoint[0], tmpPoint[1]);
        }
        scrollMode = true;
    }

    /**
     * The hazard starts at the board bottom (downX, 240), midway between the centre and the right
     * edge: (119 + 240) >> 1 = 179.
     */
    public void beginLaunch() {
        launching = true;
        hazardX = 119 + lastY >> 1;
        hazardY = downX;
    }

    /**
     * Rising 10 pixels per frame from 240, the hazard passes the top after 25 frames and then
     * joins path 0. While on the path it may recolour a nearby ball, and it explodes once no live
     * ball is within a ball's spacing. If pathPos drops below 0, it leaves without exploding.
     */
    public void updateHazard() {
        if (launching) {
            if ((hazardY -= 10) >= 0) {
                return;
            }
            launching = false;
            pathPos = paths[0].startArc;
            // Once above the top, it follows path 0 backwards from startArc, 1194 units per
            // frame.
            pathStep = -1194;
        }
        if (pathPos != -1) {
            if ((pathPos += pathStep) >= 0) {
                pathAngle = paths[0].pathDeltas[paths[0].pointAt(pathPos, tmpPoint)];
                // Rounds the angle by 5 degrees, cuts the circle into 32 sectors and doubles the
                // sector for the pair tables. Angle 100 gives 105 * 32 / 360 = 9, index 18. Angles
                // from 355 up map to sector 0.
                nextState = (byte) (((pathAngle < 355 ? pathAngle + 5 : 0) << 5) / 360 << 1);
                hazardX = tmpPoint[0] + Font.directionOffsets[nextState];
                hazardY = tmpPoint[1] + Font.directionOffsets[nextState + 1];
                int near = -1;
                byte[] cellTypes = paths[0].cellTypes;
                int[] arcPos = paths[0].arcPos;
                // Relies on arcPos rising with cell index. Scanning from the back, it stops at the
                // first live cell behind the hazard, remembering any cell within a ball's spacing.
                for (int i = paths[0].cellCount - 1; i >= 0; i--) {
                    if (cellTypes[i] != -1) {
                        int distance = arcPos[i] - pathPos;
                        if (Math.abs(distance) < Font.BALL) {
                            near = i;
                        }
                        if (distance < 0) {
                            break;
                        }
                    }
                }
                if (near == -1) {
                    spriteLayers[1].addSprite(gameSprites, -1, 101, hazardX, hazardY, 0, 0, 1);
                    pathPos = -1;
                    cooldown = 160;
                    return;
                }
                // Each frame near a colour ball there is a 1 in 30 chance it becomes a random
                // level colour.
                if (cellTypes[near] < 8 && nextRandom(randomMisc, 30) == 0) {
                    cellTypes[near] = (byte) nextRandom(randomMisc, itemCount);
                }
                return;
            }
            pathPos = -1;
        }
    }

    public void drawHazard(Graphics graphics) {
        if (launching) {
            // The shake follows a triangle wave 0, 1, 2, 3, 3, 2, 1, 0 over 8 frames.
            int shake = App.frameCounter & 7;
            if (shake > 3) {
                shake = 7 - shake;
            }
            spriteSheet.drawSprite(graphics, 74, lastX + hazardX + shake, scrollMin + hazardY, 0);
            return;
        }
        if (pathPos != -1) {
            spriteSheet.drawSprite(graphics, 69 + Font.frameIds[nextState], lastX + hazardX, scrollMin + hazardY,
                    Font.frameIds[nextState + 1]);
        }
    }

    /**
     * Creates the 20 popup slots: strings in texts, numbers in popupData.
     */
    public void initPopups() {
        popupData = new int[100];
        texts = new String[20];
    }

    public void freeBuffers() {
        popupData = null;
        App.clearArray(texts);
        texts = null;
    }

    /**
     * Takes the highest free slot and returns its base index in popupData (slot * 5, so slot 19
     * gives 95), or -1 when all 20 are in use. A popup lives 19 frames.
     */
    public int addPopup(int value, int x, int y, int vx, int vy) {
        int slot;
        for (slot = 19; slot >= 0 && texts[slot] != null; slot--) {
        }
        if (slot >= 0) {
            texts[slot] = Integer.toString(value);
            slot *= 5;
            popupData[slot + 0] = 19;
            popupData[slot + 1] = x;
            popupData[slot + 2] = y;
            popupData[slot + 3] = vx;
            popupData[slot + 4] = vy;
        }
        return slot;
    }

    /**
     * Moves each popup by its velocity and frees the slot when life reaches 0. At life 16, three
     * frames in, it adds a spark sprite moving the same way.
     */
    public void updatePopups() {
        for (int i = 19; i >= 0; i--) {
            if (texts[i] != null) {
                int base = i * 5;
                if (--popupData[base + 0] != 0) {
                    popupData[base + 1] += popupData[base + 3];
                    popupData[base + 2] += popupData[base + 4];
                    if (popupData[base + 0] == 16) {
                        short sprite = spriteLayers[1].addSprite(gameSprites, -1, 102, popupData[base + 1] >> 8,
                                popupData[base + 2] >> 8, 0, 0, 1);
                        spriteLayers[1].moveSprite(sprite, popupData[base + 3], popupData[base + 4]);
                    }
                } else {
                    texts[i] = null;
                }
            }
        }
    }

    public void drawPopups(Graphics graphics) {
        for (int i = 19; i >= 0; i--) {
            if (texts[i] != null) {
                int base = i * 5;
                // The number stays hidden for its first 7 frames, until life is 12 or less.
                if (popupData[base + 0] <= 12) {
                    drawDigits(graphics, texts[i], lastX + (popupData[base + 1] >> 8),
                            scrollMin + (popupData[base + 2] >> 8), spriteSheet.children[37].image);
                }
            }
        }
    }

    /**
     * The image is a vertical strip of 10 digit glyphs. Each digit is shown through a one-glyph
     * clip, with the strip moved up by digit times height: '3' on 8-pixel glyphs is drawn at y -
     * 24. The string is centred on x, and the caller's clip is restored.
     */
    public static void drawDigits(Graphics graphics, String digits, int x, int y, Image image) {
        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        int clipWidth = graphics.getClipWidth();
        int clipHeight = graphics.getClipHeight();
        int width = image.getWidth();
        int digitHeight = image.getHeight() / 10;
        int step = width;
        int length = digits.length();
        int left = x - (length * width >> 1);
        graphics.clipRect(left, y, step * length, digitHeight);
        for (int i = 0; i < length; i++) {
            graphics.drawImage(image, left, y - (digits.charAt(i) - 48) * digitHeight, 0);
            left += step;
        }
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    /**
     * Right-aligns value in a field of digits places, one pixel apart, from the last digit back.
     * The do-while draws at least one digit, so 0 shows as "0". It stops at the first leading
     * zero, and any digits beyond the field are dropped.
     */
    public static void drawNumber(Graphics graphics, int value, int digits, int x, int y, Image image) {
        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        int clipWidth = graphics.getClipWidth();
        int clipHeight = graphics.getClipHeight();
        int width = image.getWidth();
        int digitHeight = image.getHeight() / 10;
        int step = width + 1;
        graphics.clipRect(x, y, step * digits, digitHeight);
        int digitX = x + (digits - 1) * step;
        do {
            graphics.drawImage(image, digitX, y - value % 10 * digitHeight, 0);
            value /= 10;
            digitX -= step;
        } while (--digits > 0 && value != 0);
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    /**
     * Squared distance of 8.8 points, shifted back to 8.8. The long math keeps dx * dx from
     * overflowing: 10 pixels (2560) gives 25600, which is 100 in 8.8.
     */
    public static int distanceSq(int x1, int y1, int x2, int y2) {
        int dx = x2 - x1;
        int dy = y2 - y1;
        return (int) ((long) dx * dx + (long) dy * dy >> 8);
    }

    /**
     * Resolves a shot hitting a cell it does not join. Types 12, 13 and 15 explode; 16 and up swap
     * colours with the shot; 14 is a cell covered by an effect and counts only when that effect is
     * a brick. A type 11 shot marks every ball of the hit colour on both paths for removal. Unless
     * the shot swapped colours, it bursts and the next ball loads.
     */
    public void hitCell(int pathIndex, int color, int marker, int cellType, int cell) {
        if (marker != -1) {
            return;
        }
        int effectIndex = -1;
        if (cellType == 14) {
            // Finds the effect on this cell and reads its type byte. A brick (13) is handled as a
            // brick and its sprite removed at the end; any other effect makes the hit do nothing.
            Font[] children = spriteLayers[0].children;
            int i = spriteLayers[0].size - 1;
            while (i >= 0) {
                Font sprite = children[i];
                if (sprite.kind != 2 || (sprite.packed & 0xff) != cell) {
                    i--;
                    continue;
                }
                if ((sprite.packed >> 24 & 0xff) == 13) {
                    cellType = 13;
                    effectIndex = i;
                }
                break;
            }
            if (cellType != 13) {
                return;
            }
        }
        Font path = paths[pathIndex];
        boolean chain = true;
        boolean reload = true;
        if (cellType >= 8) {
            switch (cellType) {
                case 12:
                    explodeCell(path, cell, 10);
                    path.cellTypes[cell] = -1;
                    // A freeze runs 80 frames and cancels any slowdown.
                    freezeTimer = 80;
                    slowTimer = 0;
                    freezeCount--;
                    path.compact();
                    chain = false;
                    break;
                case 13:
                    explodeCell(path, cell, 10);
                    path.cellTypes[cell] = -1;
                    if (cell == path.brickCell) {
                        path.brickCell = -1;
                    }
                    bricksLeft--;
                    // A brick also counts as a ball removed from the quota.
                    if (ballsLeft != 0) {
                        ballsLeft--;
                    }
                    path.compact();
                    path.effect = 2;
                    chain = false;
                    break;
                case 15:
                    explodeCell(path, cell, 10);
                    path.cellTypes[cell] = -1;
                    path.posX = -1;
                    path.compact();
                    chain = false;
                    path.effect = 3;
                    break;
                default:
                    if (cellType >= 16) {
                        // The changer cell gets three effects, all typed with the shot's colour,
                        // so when they finish the cell turns that colour. The shot takes the
                        // changer's colour instead and carries on from the cell at a third of its
                        // speed.
                        if (color != 11) {
                            attachEffect(pathIndex, cell, color, color, 102, (byte) 0);
                            attachEffect(pathIndex, cell, cellType - 16, color, 103, (byte) 0);
                            attachEffect(pathIndex, cell, -1, color, 105, (byte) 0);
                            reload = false;
                            selectedIndex = (byte) (cellType - 16);
                            ballX = (path.posXs[cell] << 8) + (ballVx /= 3);
                            ballY = (path.posYs[cell] << 8) + (ballVy /= 3);
                            break;
                        }
                        explodeCell(path, cell, 10);
                        path.cellTypes[cell] = -1;
                        path.compact();
                        path.effect = 2;
                        chain = false;
                    }
                    break;
            }
        }
        if (chain) {
            switch (color) {
                case 11:
                    // Each matching ball gets a removal effect (type -2) whose flags keep its
                    // colour in the low nibble. processEffects reads that colour when the effect
                    // finishes, and combo 1 makes each removal worth 10 points.
                    if (cellType < 8) {
                        for (int p = 0; p < 2; p++) {
                            Font other = paths[p];
                            if (other.pointCount != 0) {
                                for (int c = other.cellCount - 1; c >= 0; c--) {
                                    if (other.cellTypes[c] == cellType) {
                                        App.gameScreen.attachEffect(p, c, cellType, -2, 100, (byte) (cellType | 0x10));
                                    }
                                }
                            }
                        }
                        combo = 1;
                    }
                    break;
                default:
                    break;
            }
        }
        if (effectIndex != -1) {
            spriteLayers[0].removeSprite(effectIndex);
        }
        if (reload) {
            launchBall(ballX - 30464, ballY - 30464, selectedIndex, 10);
            nextBall();
        }
    }

    /**
     * First checks the bonus pickup, a 15-pixel box around (textOffset, menuTop). Then each path,
     * path 1 first, is tested for a collision. A hit colour ball with room takes the shot into the
     * chain; other hits go to hitCell. The shot also destroys the hazard within 22 pixels (484 is
     * 22 squared).
     */
    public void updateBallMotion() {
        if (subStep != -1) {
            int dx = (ballX >> 8) - textOffset;
            int dy = (ballY >> 8) - menuTop;
            if (Math.abs(dx) <= 15 && Math.abs(dy) <= 15) {
                if (sendScore) {
                    // Pickup kinds: 0 adds 5000 points, 1 starts an 80-frame freeze, 2 an 80-frame
                    // slowdown.
                    switch (subStep) {
                        case 0:
                            score += 5000;
                            break;
                        case 1:
                            freezeTimer = 80;
                            slowTimer = 0;
                            break;
                        case 2:
                            slowTimer = 80;
                            freezeTimer = 0;
                            break;
                        default:
                            break;
                    }
                    subStep = -1;
                } else {
                    // The first hit only shows which kind it is, with frames 108 to 110; the shot
                    // is spent either way.
                    int frame = 0;
                    switch (subStep) {
                        case 0:
                            frame = 108;
                            break;
                        case 1:
                            frame = 109;
                            break;
                        case 2:
                            frame = 110;
                            break;
                        default:
                            break;
                    }
                    spriteLayers[2].setSprite(2, gameSprites, frame, 0, 0, 1);
                    sendScore = true;
                }
                spriteLayers[1].addSprite(gameSprites, -1, 101, textOffset, menuTop, 0, 0, 1);
                launchBall(ballX - 30464, ballY - 30464, selectedIndex, 0);
                nextBall();
                return;
            }
        }
        for (int i = paths.length - 1; i >= 0; i--) {
            Font path = paths[i];
            int cell = path.collide(ballX, ballY, ballVx, ballVy);
            if (cell != -1) {
                // Moves the shot forward by the path's hitScale fraction of this frame's velocity,
                // to where it meets the chain.
                ballX += ballVx * path.hitScale >> 8;
                ballY += ballVy * path.hitScale >> 8;
                if (pathPos != -1) {
                    int dx = (ballX >> 8) - hazardX;
                    int dy = (ballY >> 8) - hazardY;
                    int distance = dx * dx + dy * dy;
                    if (distance <= 484) {
                        spriteLayers[1].addSprite(gameSprites, -1, 101, hazardX, hazardY, 0, 0, 1);
                        pathPos = -1;
                        cooldown = 160;
                        launchBall(ballX - 30464, ballY - 30464, selectedIndex, 0);
                        nextBall();
                        return;
                    }
                }
                // A full chain takes no more balls: the shot flies off as debris.
                if (path.cellTypes[cell] < 8 && selectedIndex < 8 && path.cellCount < Font.MAX_CELLS) {
                    phase = 2;
                    // insert on the side of the hit cell nearest to the ball
                    path.pointAt(path.arcPos[cell] - Font.BALL, tmpPoint);
                    int before = distanceSq(ballX, ballY, tmpPoint[0] << 8, tmpPoint[1] << 8);
                    path.pointAt(path.arcPos[cell] + Font.BALL, tmpPoint);
                    if (before < distanceSq(ballX, ballY, tmpPoint[0] << 8, tmpPoint[1] << 8)) {
                        path.insertBall(cell, -1, ballX, ballY, selectedIndex);
                    } else {
                        path.insertBall(cell, 1, ballX, ballY, selectedIndex);
                    }
                } else {
                    hitCell(i, selectedIndex, -1, path.cellTypes[cell], cell);
                }
            }
        }
    }

    /**
     * Draws the shooter with the next ball at the centre and the current ball at ballX, ballY.
     * Touch devices get the whole shooter 14 pixels lower (3584). Phase 3 slides the current ball
     * up from y 118 by 14 pixels over six drawn frames (0, 51 ... 255) and then returns to phase
     * 0.
     */
    public void drawShooter(Graphics graphics) {
        int shift = 0;
        if (gameState != 10) {
            if (App.hasPointer) {
                shift = 3584;
            }
            if (phase == 3) {
                ballX = 30464;
                ballY = 30208 - (3584 * phaseTimer >> 8) + shift;
                if ((phaseTimer += 51) >= 256) {
                    phase = 0;
                }
            } else if (phase == 0) {
                ballX = 30464;
                ballY = 26624 + shift;
            }
            // Without a pointer, 10 guide dots 20 pixels apart rise above x 119 from y 98, moving
            // 2 pixels per frame. Special types use colour 7 for the dots.
            if (gameState != 8 && !App.hasPointer) {
                int guideY = 25088 - (guideOffset << 8);
                byte color = phase != 2 ? selectedIndex : state;
                if (color >= 8) {
                    color = 7;
                }
                for (int i = 0; i < 10; i++) {
                    ballSprites[color].drawSprite(graphics, 5, lastX + 119, scrollMin + (guideY >> 8), 0);
                    guideY -= 5120;
                }
                if ((guideOffset += 2) >= 20) {
                    guideOffset = 0;
                }
            }
            if (phase != 3) {
                byte base = state < 8 ? 53 : specialBaseFrames[state - 10];
                spriteSheet.drawSprite(graphics, base, lastX + 119, scrollMin + 118 + (shift >> 8), 0);
            }
            byte currentBase = selectedIndex < 8 ? 53 : specialBaseFrames[selectedIndex - 10];
            spriteSheet.drawSprite(graphics, currentBase, lastX + (ballX >> 8), scrollMin + (ballY >> 8), 0);
            if (phase != 3) {
                if (state < 8) {
                    ballSprites[state].drawSprite(graphics, frameTick >> 1, lastX + 119, scrollMin + 118 + (shift >> 8), 0);
                } else {
                    spriteSheet.drawSprite(graphics, specialBallFrames[state - 10], lastX + 119,
                            scrollMin + 118 + (shift >> 8), 0);
                }
            }
            if (selectedIndex < 8) {
                ballSprites[selectedIndex].drawSprite(graphics, frameTick >> 1, lastX + (ballX >> 8), scrollMin + (ballY >> 8), 0);
            } else {
                spriteSheet.drawSprite(graphics, specialBallFrames[selectedIndex - 10], lastX + (ballX >> 8),
                        scrollMin + (ballY >> 8), 0);
            }
        }
        // Without a pointer, the aim arrow uses the same 32-sector rounding as the hazard, plus a
        // per-sector offset and transform. With a pointer a fixed sprite is drawn.
        if (!App.hasPointer) {
            int angle = aimAngle < 355 ? aimAngle + 5 : 0;
            int frame = (angle << 5) / 360 << 1;
            spriteSheet.drawSprite(graphics, 23 + Font.frameIds[frame], lastX + 119 + Font.arrowOffsets[frame],
                    scrollMin + 118 + Font.arrowOffsets[frame + 1], Font.frameIds[frame + 1]);
            return;
        }
        spriteSheet.drawSprite(graphics, 68, lastX + 119, scrollMin + 118, 0);
    }

    /**
     * In group play the level is shown as group and step, each one digit.
     */
    public void drawHud(Graphics graphics) {
        int top;
        int height;
        if (App.gameHeight >= 240) {
            top = this.scrollMin;
            height = 240;
        } else {
            top = 0;
            height = App.gameHeight;
        }
        if (levelMode == 0) {
            drawNumber(graphics, levelNo / 5 + 1, 1, 30, top + 2 + 4, spriteSheet.children[0].image);
            drawNumber(graphics, levelNo % 5 + 1, 1, 47, top + 2 + 4, spriteSheet.children[0].image);
        } else {
            drawNumber(graphics, levelNo + 1, 2, 32, top + 2 + 4, spriteSheet.children[0].image);
        }
        // The gauge sprite sinks up to 52 pixels as balls run out: 30 of 60 left gives 52 - 26 =
        // 26.
        int gauge = 52 - ballsLeft * 52 / repeatDelay;
        spriteSheet.drawSprite(graphics, 4, App.gameWidth, top + height + gauge, 0);
        drawNumber(graphics, score, 6, App.gameWidth - 53, top + 6, spriteSheet.children[0].image);
        // Chain counter frames 41 to 45 show 2 to 6 or more. Once the combo ends, cursor counts
        // down and clears the chain at 0.
        if (chainCount > 1 || cursor != 0) {
            int frame = chainCount < 6 ? 41 + (chainCount - 2) : 45;
            spriteSheet.drawSprite(graphics, 46, App.gameWidth - 25, top + 30, 0);
            spriteSheet.drawSprite(graphics, frame, App.gameWidth - 25, top + 52, 0);
            if (combo == 0 && --cursor == 0) {
                chainCount = 0;
            }
        }
        int remaining = freezeTimer != 0 ? freezeTimer : slowTimer;
        if (remaining != 0) {
            // Freeze or slowdown time is shown in 16-frame seconds, rounded up: 17 frames show 2.
            int seconds = remaining / 16;
            if (remaining % 16 != 0) {
                seconds++;
            }
            font.drawString(graphics, Integer.toString(seconds), 119, 118, 17);
        }
    }

    public void drawHint(Graphics graphics) {
        if (hintText != null) {
            spriteSheet.drawSprite(graphics, 38, lastX + 119, scrollMin + 118, 0);
            // The hint is centred on the board: half of lastY and downX (240) gives 120.
            font.drawString(graphics, hintText, lastX + (lastY >> 1), scrollMin + (downX >> 1), 17);
        }
    }

    public final void clearRedraw() {
        App.layoutReady = false;
    }

    public void screenSizeChanged() {
        if (variant != -1) {
            menuSizeChanged();
            return;
        }
        clearRedraw();
    }

    /**
     * Draws the game board. The first frame after a layout change places the 240x240 board and
     * sets the discard edges. A shot outside -14 to 254 pixels in either axis is thrown away (8.8
     * bounds -3584 and 65024).
     */
    public final void renderGame(Graphics graphics) {
        if (!App.layoutReady) {
            App.updateLayout();
            lastX = App.gameWidth - 240 >> 1;
            // Screens 280 to 319 pixels tall put the board 40 pixels down; all others centre it.
            if (App.screenHeight < 320 && App.screenHeight >= 280) {
                scrollMin = 40;
            } else {
                scrollMin = App.gameHeight - 240 >> 1;
            }
            showTop = App.screenHeight >= 280;
            showBottom = App.screenHeight > 280;
            lastY = 240;
            downX = 240;
            timer = -3584;
            scrollSpeed = (lastY << 8) + 3584;
            viewHeight = -3584;
            downY = (downX << 8) + 3584;
            App.setupViewport(graphics, 1, 1);
            graphics.setColor(9275);
            graphics.fillRect(0, 0, App.screenWidth, App.screenHeight);
            App.setTickerBounds(0, scrollMin + downX - 24, App.gameWidth, 24);
        }
        App.setupViewport(graphics, 2, 2);
        switch (gameState) {
            case 0:
                App.layoutReady = false;
                gameState = 2;
                return;
            case 2:
                return;
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
                if (showTop) {
                    spriteSheet.drawSprite(graphics, 28, lastX, scrollMin - 40, 0);
                }
                if (showBottom) {
                    spriteSheet.drawSprite(graphics, 29, lastX, scrollMin + 240, 0);
                }
                // Everything on the board is clipped to the 240x240 square.
                graphics.clipRect(lastX, scrollMin, lastY, downX);
                graphics.drawImage(menuBg, lastX, scrollMin, 0);
                // Positions are refreshed before drawing, so the chain is drawn where this frame's
                // movement left it.
                for (int i = paths.length - 1; i >= 0; i--) {
                    paths[i].updatePositions();
                    paths[i].drawPath(graphics, lastX, scrollMin);
                }
                if ((levelFlags & 2) != 0) {
                    spriteSheet.drawSprite(graphics, 67, lastX + 113, scrollMin + 36, 0);
                }
                if ((levelFlags & 4) != 0) {
                    spriteSheet.drawSprite(graphics, 67, lastX + 119, scrollMin + 196, Sprite.TRANS_MIRROR);
                }
                if (subStep != -1) {
                    spriteLayers[2].drawItem(graphics, 2, lastX + textOffset, scrollMin + menuTop);
                }
                drawShooter(graphics);
                for (int i = 0; i < 2; i++) {
                    spriteLayers[i].drawAll(graphics, lastX, scrollMin);
                }
                drawHazard(graphics);
                drawPopups(graphics);
                drawHud(graphics);
                drawHint(graphics);
                // The level-complete panel lists bonus, multiplier and total upward from just
                // below the board centre.
                if (gameState == 8 && levelMode == 0) {
                    int left = lastX + 10;
                    int right = lastX + lastY - 10;
                    int totalY = scrollMin + (downX >> 1) + font.size + 5;
                    font.drawString(graphics, App.labels[16], left, totalY, 16);
                    font.drawString(graphics, scoreText, right, totalY, 18);
                    int multiplierY = totalY - (font.size + 5);
                    font.drawString(graphics, App.labels[15], left, multiplierY, 16);
                    font.drawString(graphics, multiplierText, right, multiplierY, 18);
                    int bonusY = multiplierY - (font.size + 5);
                    font.drawString(graphics, App.labels[14], left, bonusY, 16);
                    font.drawString(graphics, titleText, right, bonusY, 18);
                    int headerY = bonusY - (font.size >> 1);
                    font.drawString(graphics, App.labels[13], lastX + (lastY >> 1), scrollMin + headerY >> 1, 17);
                }
                drawTutorial(graphics);
                break;
            default:
                break;
        }
        App.setupViewport(graphics, 1, 1);
        graphics.drawImage(App.leftIcon, 1, App.screenHeight - 1, Graphics.BOTTOM | Graphics.LEFT);
        drawMenu(graphics);
        App.drawPausedBanner(graphics, font);
    }

    public void renderFrame(Graphics graphics) {
        if (variant != -1) {
            render(graphics);
            return;
        }
        renderGame(graphics);
    }

    /**
     * Builds a bit mask of the colours on both paths, then lists them from the highest level
     * colour down into indexMap. Colours 0 and 2 with 4 level colours give indexMap [2, 0] and
     * availCount 2.
     */
    public void collectColors() {
        int mask = 0;
        byte[] cellTypes = paths[0].cellTypes;
        for (int i = paths[0].cellCount - 1; i >= 0; i--) {
            byte type = cellTypes[i];
            if (type != -1 && type < 8) {
                mask |= 1 << type;
            }
        }
        if (paths[1].pointCount != 0) {
            byte[] secondTypes = paths[1].cellTypes;
            for (int i = paths[1].cellCount - 1; i >= 0; i--) {
                byte type = secondTypes[i];
                if (type != -1 && type < 8) {
                    mask |= 1 << type;
                }
            }
        }
        availCount = 0;
        for (byte color = (byte) (itemCount - 1); color >= 0; color--) {
            if ((mask & 1 << color) != 0) {
                indexMap[availCount++] = color;
            }
        }
    }

    /**
     * Moves the queued ball onto the shooter and picks a new queued one from randomBalls. Type 11
     * comes up on rolls 0 to 8 with flag 1, or on rolls 0 to 10 in endless play with more than 5
     * colours present. Otherwise it draws only from colours still on the board, or from all level
     * colours when none remain.
     */
    public void nextBall() {
        phase = 3;
        phaseTimer = 0;
        ballX = 30464;
        ballY = 30208;
        selectedIndex = state;
        int roll = nextRandom(randomBalls, 100);
        if ((levelFlags & 1) != 0 && roll <= 8 || levelMode == 1 && roll <= 10 && availCount > 5) {
            state = 11;
            return;
        }
        collectColors();
        if (availCount != 0) {
            state = indexMap[nextRandom(randomBalls, availCount)];
            return;
        }
        state = (byte) nextRandom(randomBalls, itemCount);
    }

    /**
     * Key devices only. Each direction key sets a target angle, and the aim turns the short way
     * round. Speed grows by one degree per frame up to 12 and snaps onto the target once within
     * one step. From 270 toward 90 the difference is 180, which turns downward through 180.
     */
    public void updateAimAngle() {
        if (App.hasPointer) {
            return;
        }
        short pressed = GameCore.core.keys;
        int target = -1;
        if ((pressed & 0x101) != 0) {
            target = 90;
        } else if ((pressed & 0x202) != 0) {
            target = 270;
        } else if ((pressed & 0x404) != 0) {
            target = 180;
        } else if ((pressed & 0x808) != 0) {
            // Right aims at 0 or 360, whichever is closer, so the turn never crosses the long way.
            target = aimAngle < 180 ? 0 : 360;
        }
        int turn = 0;
        int diff = aimAngle - target;
        if (target != aimAngle && target != -1) {
            if (diff >= 0 && diff <= 180 || diff < -180) {
                turn = -1;
            } else {
                turn = 1;
            }
        }
        if (turn == 1) {
            if (aimVelocity < 0) {
                aimVelocity = 1;
            } else if (aimVelocity < 12) {
                aimVelocity++;
            }
        } else if (turn == -1) {
            if (aimVelocity > 0) {
                aimVelocity = -1;
            } else if (aimVelocity > -12) {
                aimVelocity--;
            }
        } else {
            aimVelocity = 0;
        }
        if (Math.abs(diff) < Math.abs(aimVelocity)) {
            aimAngle = target;
            aimVelocity = 0;
        }
        aimAngle += aimVelocity;
        if (aimAngle < 0) {
            aimAngle += 360;
        }
        if (aimAngle >= 360) {
            aimAngle -= 360;
        }
        // Fires only during play, with the shot idle and no ball carried on either path. The shot
        // flies at 14 pixels per frame along the aim.
        if ((pressed & 0x1010) != 0 && phase == 0 && gameState == 7 && paths[0].carriedCell == -1 && paths[1].carriedCell == -1) {
            phase = 1;
            ballVx = 3584 * App.sinTable[aimAngle + 90] >> 8;
            ballVy = -3584 * App.sinTable[aimAngle] >> 8;
        }
    }

    /**
     * Adds balls until the path reports it needs none. Level 0 repeats the last colour on rolls up
     * to 20 with runs up to 5; level 24 allows 11 and 3. Rolls of 90 or more may offer an enabled
     * special kind, whose own checks can still add nothing. The loop then rolls again.
     */
    public void fillPath(Font path) {
        int repeatChance = 20 - (levelNo * 102 >> 8);
        int maxRepeat = 5 - (levelNo * 30 >> 8);
        while (path.needsBall()) {
            int roll = nextRandom(randomLevel, 100);
            int type = -1;
            if (itemKinds != 0 && roll >= 90) {
                int kind = nextRandom(randomLevel, itemKinds);
                switch (itemKindList[kind]) {
                    case 12:
                        if (freezeCount == 0) {
                            type = 12;
                        }
                        break;
                    case 13:
                        if (bricksLeft == 0 && nextRandom(randomLevel, 5) == 0) {
                            type = 13;
                        }
                        break;
                    case 15:
                        if (path.posX == -1 && gameState == 7 && nextRandom(randomLevel, 5) == 0) {
                            type = 15;
                        }
                        break;
                    case 16:
                        type = 16 + nextRandom(randomLevel, itemCount);
                        break;
                    default:
                        break;
                }
            } else {
                byte last = path.cellCount != 0 ? path.cellTypes[path.cellCount - 1] : -1;
                int run = 0;
                if (last != -1 && last < 8) {
                    int i = path.cellCount - 1;
                    // Counts the run of the last colour, stopping at maxRepeat.
                    for (; i >= 0 && run < maxRepeat && path.cellTypes[i] == last; run++, i--) {
                    }
                    if (roll <= repeatChance && run < maxRepeat) {
                        type = last;
                    }
                }
                // A random colour equal to a full run is rejected, and the loop draws again.
                if (type == -1 && (type = nextRandom(randomLevel, itemCount)) == last && run >= maxRepeat) {
                    type = -1;
                }
            }
            if (type != -1) {
                // The second argument is true only during the opening fill (state 6).
                path.addBall(type, gameState == 6);
            }
        }
    }

    /**
     * packed holds type, path, flags and cell in its four bytes, high to low. Any type other than
     * -5 puts the sprite at the raised value 16 instead of 0. The cell becomes type 14, so later
     * shots reach hitCell and see the effect.
     */
    public void attachEffect(int pathIndex, int cell, int color, int type, int frame, byte flags) {
        Font path = paths[pathIndex];
        int packed = (type & 0xff) << 24 | (pathIndex & 0xff) << 16 | (flags & 0xff) << 8 | cell & 0xff;
        int layer = 0;
        if (type != -5) {
            packed |= type << 24;
            layer = 16;
        }
        if (color != -1) {
            ballAnim.frameSprite = ballSprites[color];
            spriteLayers[0].addSprite(ballAnim, -1, frame, path.posXs[cell], path.posYs[cell], layer, packed, 1);
        } else {
            spriteLayers[0].addSprite(gameSprites, -1, frame, path.posXs[cell], path.posYs[cell], layer, packed, 1);
        }
        if (cell != -1) {
            paths[pathIndex].cellTypes[cell] = 14;
        }
    }

    /**
     * Attached sprites (kind 2) follow their cell, or the carried ball when the cell is
     * carriedCell. A finished sprite (kind 1) is resolved once and set to kind 0. Type -2 removes
     * its cell; any other type becomes the cell's new type. Compaction waits until after the loop
     * so the cell indices in other sprites stay valid while iterating.
     */
    public void processEffects() {
        boolean compactFirst = false;
        boolean compactSecond = false;
        Font[] children = spriteLayers[0].children;
        for (int i = spriteLayers[0].size - 1; i >= 0; i--) {
            Font sprite = children[i];
            if (sprite.kind == 2 || sprite.kind == 1) {
                int pathIndex = sprite.packed >> 16 & 0xff;
                byte type = (byte) (sprite.packed >> 24);
                int flags = sprite.packed >> 8 & 0xff;
                int cell = sprite.packed & 0xff;
                if (sprite.kind == 2) {
                    if (cell != paths[pathIndex].carriedCell) {
                        sprite.posX = paths[pathIndex].posXs[cell] << 8;
                        sprite.posY = paths[pathIndex].posYs[cell] << 8;
                    } else {
                        // A carried ball's position lives in the path's packed and posY fields,
                        // both 8.8.
                        sprite.posX = paths[pathIndex].packed;
                        sprite.posY = paths[pathIndex].posY;
                    }
                } else {
                    sprite.kind = 0;
                    switch (type) {
                        case -3:
                            break;
                        case -2: {
                            byte color = (byte) (flags & 0xf);
                            paths[pathIndex].cellTypes[cell] = -1;
                            if (cell == paths[pathIndex].carriedCell) {
                                paths[pathIndex].carriedCell = -1;
                            }
                            ballsRemoved = true;
                            // Debris flies outward with combo * 10 points; a combo of 0 gives
                            // none.
                            launchBall(sprite.posX - 30464, sprite.posY - 30208, color, combo * 10);
                            if (ballsLeft != 0) {
                                ballsLeft--;
                            }
                            if (pathIndex == 0) {
                                compactFirst = true;
                                break;
                            }
                            compactSecond = true;
                            break;
                        }
                        default:
                            paths[pathIndex].cellTypes[cell] = type;
                            break;
                    }
                }
            }
        }
        if (compactFirst) {
            paths[0].compact();
        }
        if (compactSecond) {
            paths[1].compact();
        }
    }

    /**
     * One game frame. The labelled blocks choose how much runs: break frame skips the simulation,
     * break simulate skips only the key handling and play timer, and break input skips the
     * countdown check. States 0 and 2 return without counting the frame.
     */
    public final void updateGame() {
        if (App.tryResume()) {
            return;
        }
        if (menuLabels != null && handleGameKeys()) {
            return;
        }
        short pressed = GameCore.core.keys;
        frame:
        {
            simulate:
            {
                input:
                {
                    switch (gameState) {
                        case 0:
                            return;
                        case 2:
                            if (levelMode == 0) {
                                // Group play starts at the first level of the picked group.
                                // Endless play marks its first level for full setup.
                                levelNo = selectedGroup * 5;
                            } else {
                                levelReady = true;
                            }
                            score = 0;
                            gameState = 3;
                            return;
                        case 3:
                            hintText = null;
                            loadLevel();
                            gameState = 4;
                            break frame;
                        case 4: {
                            int row = levelNo * 3;
                            // Endless levels from 25 on reuse the last level row.
                            if (levelMode == 1 && levelNo >= 25) {
                                row = 72;
                            }
                            itemCount = (byte) (levelData[row] & 0xff);
                            hideTutorial();
                            tutorialMask = -1;
                            if (levelMode == 0) {
                                tutorialIndex = 0;
                                if (levelNo == 0) {
                                    // The first group level hides tutorials 0 and 1 on touch
                                    // devices (mask 3) and tutorial 2 on key devices (mask 4).
                                    // Endless play skips them all.
                                    tutorialMask = App.hasPointer ? 3 : 4;
                                }
                                selectedItem = (byte) (levelData[row + 1] >> 8 & 0xff);
                            } else {
                                tutorialIndex = 5;
                                selectedItem = 40;
                            }
                            // The low byte of the second short is the ball quota, also kept in
                            // repeatDelay for the gauge.
                            repeatDelay = ballsLeft = (byte) (levelData[row + 1] & 0xff);
                            if (levelMode == 0) {
                                scrollTarget = -(204 + levelNo);
                            } else {
                                scrollTarget = -(230 + levelNo * 4);
                            }
                            levelFlags = levelData[row + 2];
                            itemKinds = 0;
                            if ((levelFlags & 8) != 0) {
                                itemKindList[itemKinds++] = 12;
                            }
                            if ((levelFlags & 0x80) != 0) {
                                itemKindList[itemKinds++] = 13;
                            }
                            if ((levelFlags & 0x200) != 0) {
                                itemKindList[itemKinds++] = 15;
                            }
                            if ((levelFlags & 0x100) != 0) {
                                itemKindList[itemKinds++] = 16;
                            }
                            if (levelMode == 1) {
                                // Endless play drops the decoration and bonus pickup bits.
                                levelFlags &= ~0x36;
                            }
                            initPopups();
                            // Later endless levels keep the board, its effects under way, seeds
                            // and shooter and go straight to play. Only the first one
                            // (levelReady) gets this full setup.
                            if (levelMode != 0 && !levelReady) {
                                gameState = 7;
                                break frame;
                            }
                            for (int i = 0; i < 2; i++) {
                                spriteLayers[i].resetLayer();
                            }
                            randomMisc.setSeed(System.currentTimeMillis());
                            if ((levelFlags & 0x30) != 0) {
                                subStep = (byte) nextRandom(randomMisc, 3);
                                spriteLayers[2].setSprite(2, gameSprites, 107, 0, 0, 1);
                                sendScore = false;
                                textOffset = 30;
                                menuTop = downX - 30;
                            } else {
                                subStep = -1;
                            }
                            // Both seeds depend only on the level.
                            randomLevel.setSeed(1234567890L + levelNo * 666);
                            randomBalls.setSeed(987654321L + levelNo * 666);
                            aimAngle = !App.hasPointer ? 270 : 90;
                            aimVelocity = 0;
                            state = (byte) nextRandom(randomBalls, itemCount);
                            selectedIndex = (byte) nextRandom(randomBalls, itemCount);
                            ballX = 30464;
                            ballY = 30208;
                            phase = 0;
                            ballsRemoved = false;
                            chainCount = 0;
                            combo = 0;
                            cursor = 0;
                            bricksLeft = 0;
                            freezeCount = 0;
                            launching = false;
                            pathPos = -1;
                            cooldown = 160;
                            freezeTimer = 0;
                            slowTimer = 0;
                            hintText = App.labels[11];
                            multiplier = 0;
                            scrollMax = 0;
                            gameState = 6;
                            levelReady = false;
                            break frame;
                        }
                        case 5:
                            break;
                        case 6: {
                            // The opening fill speeds up by 256 per missing ball, plus two more:
                            // 10 missing gives -3072.
                            int missing = selectedItem - paths[0].cellCount;
                            if (missing > 0) {
                                spinAngle = -(missing + 2) * 256;
                                break;
                            }
                            spinAngle = 0;
                            launchTimer = 16;
                            hintText = App.labels[12];
                            gameState = 5;
                            break;
                        }
                        case 7:
                            break input;
                        case 8:
                            break simulate;
                        case 9:
                            updatePopups();
                            switch (gameSubState) {
                                case 0:
                                    endTimer = 48;
                                    hintText = App.labels[8];
                                    gameSubState++;
                                    break;
                                case 1:
                                    // After 48 frames the high score is kept, the end text scrolls
                                    // in the menu viewer, and the high-score screen follows.
                                    if (--endTimer == 0) {
                                        if (levelMode == 0) {
                                            if (score > App.normalHighScore) {
                                                App.normalHighScore = score;
                                            }
                                        } else if (score > App.endlessHighScore) {
                                            App.endlessHighScore = score;
                                        }
                                        App.saveSettings();
                                        App.menuScreen.showTextFile(App.labels[8], "/end.txt", true, (byte) 11);
                                        GameCore.core.setScreen(App.menuScreen);
                                        return;
                                    }
                                    break;
                                default:
                                    break;
                            }
                            for (int i = 0; i < 3; i++) {
                                spriteLayers[i].step();
                            }
                            break frame;
                        case 10:
                            updatePopups();
                            switch (gameSubState) {
                                case 0:
                                    // The sweep starts at -5, giving five frames of delay. It then
                                    // greys one cell index per frame on both paths.
                                    sweepCount = -5;
                                    sweepTotal = 0;
                                    sweepEnd = Integer.MAX_VALUE;
                                    gameSubState++;
                                    break;
                                case 1:
                                    if (sweepCount != Integer.MAX_VALUE) {
                                        boolean finished = true;
                                        for (int p = 0; p < 2; p++) {
                                            Font path = paths[p];
                                            if (sweepCount < path.cellCount) {
                                                if (sweepCount >= 0 && path.cellTypes[sweepCount] != -1) {
                                                    path.cellTypes[sweepCount] = 10;
                                                }
                                                finished = false;
                                            }
                                        }
                                        if (finished) {
                                            sweepCount = Integer.MAX_VALUE;
                                        } else {
                                            sweepCount++;
                                            sweepTotal++;
                                        }
                                        // Explosions start from cell 0 once the grey wave is 10
                                        // cells in, or done. They also take one index per frame.
                                        if ((finished || sweepCount == 10) && sweepEnd == Integer.MAX_VALUE) {
                                            sweepEnd = 0;
                                        }
                                    }
                                    if (sweepEnd != Integer.MAX_VALUE) {
                                        boolean finished = true;
                                        for (int p = 0; p < 2; p++) {
                                            Font path = paths[p];
                                            if (sweepEnd < path.cellCount) {
                                                if (path.cellTypes[sweepEnd] != -1) {
                                                    spriteLayers[1].addSprite(gameSprites, -1, 101, path.posXs[sweepEnd],
                                                            path.posYs[sweepEnd], 0, 0, 1);
                                                    path.cellTypes[sweepEnd] = -1;
                                                }
                                                finished = false;
                                            }
                                        }
                                        if (finished) {
                                            sweepEnd = Integer.MAX_VALUE;
                                            endTimer = 48;
                                            hintText = App.labels[8];
                                            gameSubState++;
                                        } else {
                                            sweepEnd++;
                                        }
                                    }
                                    if ((aimAngle += 35) >= 360) {
                                        aimAngle -= 360;
                                    }
                                    if (App.randomBelow(5) == 0) {
                                        spriteLayers[1].addSprite(gameSprites, -1, 101, 119 + App.randomBetween(-20, 20),
                                                118 + App.randomBetween(-20, 20), 0, 0, 1);
                                    }
                                    break;
                                case 2:
                                    if (--endTimer == 0) {
                                        gameSubState++;
                                    }
                                    break;
                                case 3:
                                    if (levelMode == 0) {
                                        if (score > App.normalHighScore) {
                                            App.normalHighScore = score;
                                        }
                                    } else if (score > App.endlessHighScore) {
                                        App.endlessHighScore = score;
                                    }
                                    App.saveSettings();
                                    // Shows the high-score screen with the high-score entry
                                    // selected when the menu reopens.
                                    App.menuScreen.selectedItem = 5;
                                    App.menuScreen.state = 11;
                                    GameCore.core.setScreen(App.menuScreen);
                                    return;
                                default:
                                    break;
                            }
                            for (int i = 0; i < 3; i++) {
                                spriteLayers[i].step();
                            }
                            break frame;
                        default:
                            break frame;
                    }
                    // The countdown only runs in state 5. At 0 play starts at the level speed.
                    if (gameState == 5 && --launchTimer == 0) {
                        spinAngle = scrollTarget;
                        hintText = null;
                        gameState = 7;
                    }
                }
                handleGameKeys();
                // Counts play frames for the time bonus.
                scrollMax++;
            }
            checkTutorial();
            scrollMode = false;
            updatePopups();
            if (gameState != 8) {
                updateAimAngle();
            }
            switch (phase) {
                case 1:
                    updateBallMotion();
                    if (phase == 1) {
                        ballX += ballVx;
                        ballY += ballVy;
                    }
                    break;
                case 2:
                    nextBall();
                    break;
                default:
                    break;
            }
            // A shot outside the discard edges is dropped and the next ball loaded.
            if (ballX < timer || ballX > scrollSpeed || ballY < viewHeight || ballY > downY) {
                nextBall();
            }
            if (gameState == 7) {
                // While either chain's first cell has arcPos at or below its path's pathLength,
                // the chain moves at a fixed -204. Otherwise it uses the level speed, boosted on a
                // single path with under 15 balls and balls left: 10 balls and 30 left give -(5 +
                // 2) * 256. Slowdown halves it.
                if (paths[0].pointCount != 0 && paths[0].arcPos[0] <= paths[0].pathLength
                        || paths[1].pointCount != 0 && paths[1].arcPos[0] <= paths[1].pathLength) {
                    spinAngle = -204;
                } else {
                    spinAngle = scrollTarget;
                    if (ballsLeft != 0 && paths[1].pointCount == 0 && paths[0].cellCount < 15) {
                        spinAngle = -(Math.min(15 - paths[0].cellCount, ballsLeft) + 2) * 256;
                    }
                    if (slowTimer != 0) {
                        spinAngle >>= 1;
                        slowTimer--;
                    }
                }
            }
            // For a carried ball, the point of anchorCell, the cell it follows, is noted before the
            // paths move. The carried position then gets the same shift (8.8).
            Font carrier = null;
            int carrierX = 0;
            int carrierY = 0;
            for (int i = 0; i < paths.length; i++) {
                Font path = paths[i];
                if (path.pointCount != 0) {
                    if (path.carriedCell != -1 && path.anchorCell != -1) {
                        carrier = path;
                        path.pointAt(path.arcPos[path.anchorCell], tmpPoint);
                        carrierX = tmpPoint[0];
                        carrierY = tmpPoint[1];
                    }
                    path.move(spinAngle);
                    path.updatePositions();
                    // New balls come only while the quota lasts, or always in endless play.
                    if (ballsLeft != 0 || levelMode == 1) {
                        fillPath(path);
                    }
                }
            }
            for (int i = 0; i < 3; i++) {
                spriteLayers[i].step();
            }
            processEffects();
            // The combo continues only if a removal left an empty cell between two balls of the
            // same colour, which can close into a new match. Otherwise it resets.
            if (ballsRemoved) {
                boolean gap = false;
                for (int i = 0; i < paths.length; i++) {
                    Font path = paths[i];
                    if (path.pointCount != 0) {
                        for (int c = path.cellCount - 1; c >= 0; c--) {
                            if (path.cellTypes[c] == -1 && path.cellTypes[c - 1] < 8
                                    && path.cellTypes[c - 1] == path.cellTypes[c + 1]) {
                                gap = true;
                            }
                        }
                    }
                }
                if (!gap) {
                    combo = 0;
                }
            }
            ballsRemoved = false;
            // With flag 0x40, a new hazard rises once the cooldown ends and balls remain.
            if (gameState == 7 && (levelFlags & 0x40) != 0) {
                if (cooldown != 0) {
                    cooldown--;
                }
                if (!launching && pathPos == -1 && ballsLeft != 0 && cooldown == 0) {
                    beginLaunch();
                }
            }
            updateHazard();
            if (carrier != null && carrier.carriedCell != -1 && carrier.anchorCell != -1) {
                carrier.pointAt(carrier.arcPos[carrier.anchorCell], tmpPoint);
                int dx = tmpPoint[0] - carrierX;
                int dy = tmpPoint[1] - carrierY;
                carrier.packed += dx << 8;
                carrier.posY += dy << 8;
            }
            // Group play is won when both paths are empty, and endless play when the quota runs
            // out.
            if (gameState == 7 && (levelMode == 0 && paths[0].cellCount == 0 && paths[1].cellCount == 0
                    || levelMode == 1 && ballsLeft == 0)) {
                gameSubState = 0;
                gameState = 8;
            }
            // A first cell within 7 pixels (1792) of its path start ends the game.
            if (paths[0].cellCount != 0 && paths[0].arcPos[0] <= 1792 || paths[1].cellCount != 0 && paths[1].arcPos[0] <= 1792) {
                gameSubState = 0;
                gameState = 10;
            }
            if (++frameTick >= 10) {
                frameTick = 0;
                if (++colorCycle >= itemCount) {
                    colorCycle = 0;
                }
            }
            if (gameState == 8) {
                spinAngle = 0;
                switch (gameSubState) {
                    case 0:
                        if (levelNo + 1 < 25 && levelMode == 0) {
                            // Unlocks the next group. App.unlockedGroup is the highest unlocked group
                            // index.
                            selectedGroup = (levelNo + 1) / 5;
                            if (selectedGroup > App.unlockedGroup) {
                                App.unlockedGroup = selectedGroup;
                                App.saveSettings();
                            }
                        }
                        if (levelMode == 0) {
                            // Play frames become seconds at 16 per second. Bucket (seconds + 1) /
                            // 10 picks the bonus: 25 seconds gives bucket 2 (5000), 95 seconds the
                            // last entry.
                            int seconds = scrollMax / 16;
                            int bucket = (seconds + 1) / 10;
                            short bonus = bucket < scoreTable.length ? scoreTable[bucket]
                                    : scoreTable[scoreTable.length - 1];
                            titleText = Integer.toString(bonus);
                            multiplierText = "x" + multiplier;
                            scoreText = Integer.toString(multiplier * bonus);
                            score += multiplier * bonus;
                        } else {
                            // Endless play skips the panel by stepping twice.
                            gameSubState++;
                        }
                        GameCore.core.keys = 0;
                        gameSubState++;
                        break;
                    case 1:
                        if (pressed != 0) {
                            gameSubState++;
                            GameCore.core.keys = 0;
                        }
                        break;
                    case 2:
                        if (levelMode == 0) {
                            if (levelNo + 1 < 25) {
                                levelNo++;
                                gameState = 3;
                                break;
                            }
                            gameState = 9;
                            gameSubState = 0;
                            break;
                        }
                        // Endless play goes back to setup (state 4) without reloading the board.
                        levelNo++;
                        gameState = 4;
                        break;
                    default:
                        break;
                }
            }
            if (freezeTimer != 0) {
                freezeTimer--;
            }
        }
        App.frameCounter++;
    }

    public void updateScreen() {
        if (variant != -1) {
            updateMenu();
            return;
        }
        updateGame();
    }

    /**
     * Opens the pause menu. Only the first rows are shown; the lines after them serve as setting
     * words for getMenuLabel. The level-jump choice starts at the current level.
     */
    public void setupMenuSelection(String[] labels, int rows) {
        selectedRow = 0;
        visibleRows = rows != 0 ? rows : labels.length;
        this.menuLabels = labels;
        maxLabelWidth = 0;
        for (int i = 0; i < this.menuLabels.length; i++) {
            int width = font.stringWidth(labels[i]);
            if (width > maxLabelWidth) {
                maxLabelWidth = width;
            }
        }
        listHeight = visibleRows * font.size;
        levelChoice = levelNo;
    }

    public int clearMenu() {
        menuLabels = null;
        return selectedRow;
    }

    public void moveUp() {
        if (selectedRow > 0) {
            selectedRow--;
        }
    }

    public void moveDown() {
        if (selectedRow < visibleRows - 1) {
            selectedRow++;
        }
    }

    public String getMenuLabel(int row) {
        String label = menuLabels[row];
        switch (row) {
            case 1:
                label = label + ' ';
                switch (App.volume) {
                    case 0:
                        label = label + menuLabels[6];
                        break;
                    case 20:
                        label = label + menuLabels[7];
                        break;
                    case 55:
                        label = label + menuLabels[8];
                        break;
                    case 100:
                        label = label + menuLabels[9];
                        break;
                    default:
                        break;
                }
                break;
            case 3:
                label = label + " " + (levelChoice / 5 + 1) + "-" + (levelChoice % 5 + 1);
                break;
            default:
                break;
        }
        return label;
    }

    /**
     * Draws a framed box centred on the screen, one font line per row, and restores the caller's
     * colour.
     */
    public void drawMenu(Graphics graphics) {
        if (menuLabels == null) {
            return;
        }
        int oldColor = graphics.getColor();
        int x = App.screenWidth - maxLabelWidth >> 1;
        int y = App.screenHeight - listHeight >> 1;
        graphics.setColor(2241248);
        graphics.fillRect(x, y, maxLabelWidth + 2, listHeight + 2);
        graphics.setColor(9673712);
        graphics.drawRect(x, y, maxLabelWidth + 1, listHeight + 1);
        x++;
        y++;
        int centerX = x + (maxLabelWidth >> 1);
        for (int i = 0; i < visibleRows; i++) {
            if (i == selectedRow) {
                graphics.setColor(5595356);
                graphics.fillRect(x, y, maxLabelWidth, font.size);
            }
            font.drawString(graphics, getMenuLabel(i), centerX, y, 1);
            y += font.size;
        }
        graphics.setColor(oldColor);
    }

    /**
     * Loads the tutorial file from the language folder and shows its first line in the ticker. It
     * declines when a tutorial is already showing or this one's bit is set, and it marks the bit
     * once shown.
     */
    public boolean startTutorial(int index) {
        if (!showTutorial && (tutorialMask & 1 << index) == 0) {
            System.gc();
            String[] lines = App.loadLines(App.langPath + "/tut" + index, null, 0);
            App.setTicker(lines[0], font, 1);
            lines[0] = null;
            tutorialMask |= 1 << index;
            showTutorial = true;
            tutorialIndex = index;
            return true;
        }
        return false;
    }

    public void hideTutorial() {
        showTutorial = false;
        App.clearTicker();
    }

    public void checkTutorial() {
        if (tutorialIndex < 5) {
            App.updateTicker();
            if (App.ticker == null) {
                hideTutorial();
                // When the ticker runs out, moves to the next tutorial whose bit is clear, until
                // index 5.
                while (++tutorialIndex < 5 && !startTutorial(tutorialIndex)) {
                }
            }
        }
    }

    public void drawTutorial(Graphics graphics) {
        if (showTutorial) {
            App.drawTicker(graphics);
        }
    }

    public static int nextRandom(Random random, int bound) {
        // Clearing the sign bit keeps the result between 0 and bound - 1. bound must be positive.
        return (random.nextInt() & 0x7fffffff) % bound;
    }

    public void exitScreen() {
        if (variant != -1) {
            exitMenu();
            return;
        }
        super.onDispose();
    }

    /**
     * Gallery role. Line height is the font size, the arrow bob starts moving down by -1, and the
     * scroll step is a fifth of the font size, at least 1. Modes other than 1 get a link list
     * where game i's link is at 1 + i.
     */
    public GameScreen(Font font, Screen parentScreen, MIDlet midlet, byte mode, int flags) {
        variant = 1;
        this.font = font;
        this.parentScreen = parentScreen;
        this.midlet = midlet;
        repeatDelay = 0;
        itemCount = -1;
        gameIcons = new Image[gameCount];
        subStep = (byte) font.size;
        this.nextState = mode;
        showBottom = false;
        if (this.nextState != 1) {
            menuItems = new String[1 + gameCount];
            menuItems[0] = "null";
            menuItems[1] = "http://mobile.publisher.example/juego.php?dsd=TLT&idg=108&idFC=05";
            menuItems[2] = "http://www.studio.example/scripts/moreGames.php?idGame=58&idClient=35&origen=108";
            menuItems[3] = "http://mobile.publisher.example/juego.php?dsd=TLT&idg=108&idFC=45";
        }
        downX = Math.max(1, this.font.size / 5);
    }

    public final void setGalleryShown(boolean shown) {
        // Sound stays off while the gallery is hidden.
        GameCore.core.soundOff = !shown;
    }

    public void setShown(boolean shown) {
        if (variant != 1) {
            setScreenShown(shown);
            return;
        }
        setGalleryShown(shown);
    }

    /**
     * Each line of games.txt is re-read as its own text and wrapped to the screen width, so
     * gameInfo[i] is a list of lines.
     */
    public final void loadGallery() {
        for (int i = 0; i < gameCount; i++) {
            gameIcons[i] = GameCore.core.loadImage("/game_" + i + suffix);
        }
        menuBg = GameCore.core.loadImage("/mgbback" + suffix);
        backImage = GameCore.core.loadImage("/mgbok" + suffix);
        titleImage = GameCore.core.loadImage("/mgarrow" + suffix);
        arrowVImage = GameCore.core.loadImage("/mgarrowv" + suffix);
        String[] lines = App.loadLines("/games.txt", font, 0);
        gameInfo = new String[lines.length][];
        for (int i = 0; i < lines.length; i++) {
            byte[] bytes = App.toBytes(lines[i]);
            lines[i] = null;
            gameInfo[i] = App.loadLines(bytes, font, GameCore.core.getWidth());
        }
    }

    public void loadOnShow() {
        if (variant != 1) {
            loadScreen();
            return;
        }
        loadGallery();
    }

    public final boolean layoutGallery() {
        // Centres the icon plus six lines, then moves the block down in 2-pixel steps until it
        // clears the header.
        lastX = GameCore.core.getHeight() - (subStep * 6 + gameIcons[0].getHeight()) >> 1;
        while (lastX <= font.size + 2) {
            lastX += 2;
        }
        return true;
    }

    public boolean enter() {
        if (variant != 1) {
            return enterScreen();
        }
        return layoutGallery();
    }

    /**
     * Stores the press point twice: ballX and ballVy keep it for tap detection, pathPos and
     * listHeight track drags.
     */
    public final void galleryPress(int x, int y) {
        this.pathPos = x;
        ballX = x;
        listHeight = y;
        ballVy = y;
    }

    public void pointerPressed(int x, int y) {
        if (variant != 1) {
            pressScreen(x, y);
            return;
        }
        galleryPress(x, y);
    }

    public final void galleryRelease(int x, int y) {
        // A tap on the bottom bar acts by quarter: confirm, previous page, next page, back. Taps
        // elsewhere only reset the drag point.
        if (Math.abs(x - ballX) <= 10 && Math.abs(y - ballVy) <= 10) {
            int width = GameCore.core.getWidth();
            int barHeight = menuBg.getHeight();
            if (y > GameCore.core.getHeight() - barHeight) {
                if (x < width >> 2) {
                    GameCore.core.keys |= 0x2000;
                    return;
                }
                if (x < width >> 1) {
                    GameCore.core.keys |= 0x400;
                    return;
                }
                if (x < (width >> 1) + (width >> 2)) {
                    GameCore.core.keys |= 0x800;
                    return;
                }
                GameCore.core.keys |= 0x4000;
                return;
            }
            this.pathPos = x;
            listHeight = y;
        }
    }

    public void pointerReleased(int x, int y) {
        if (variant != 1) {
            releaseScreen(x, y);
            return;
        }
        galleryRelease(x, y);
    }

    public final void dragGallery(int x, int y) {
        int dy = y - listHeight;
        // Dragging scrolls only pages taller than the view, kept between scrollMin and 0.
        if (scrollMin != 0) {
            lastY += dy;
            if (lastY > 0) {
                lastY = 0;
            }
            if (lastY < scrollMin) {
                lastY = scrollMin;
            }
        }
        this.pathPos = x;
        listHeight = y;
    }

    public void pointerDragged(int x, int y) {
        if (variant != 1) {
            dragScreen(x, y);
            return;
        }
        dragGallery(x, y);
    }

    public final void updateGalleryState() {
        short pressed = GameCore.core.keys;
        // While the confirmation page shows, drawGalleryConfirm handles input.
        if (showBottom) {
            return;
        }
        // Changing pages resets the scroll. scrollMin is recomputed when the new page is drawn.
        if ((pressed & 0x400) != 0 && selectedItem > 0) {
            selectedItem--;
            lastY = 0;
            scrollMin = 0;
            GameCore.core.keys = 0;
        } else if ((pressed & 0x800) != 0 && selectedItem < gameCount) {
            selectedItem++;
            lastY = 0;
            scrollMin = 0;
            GameCore.core.keys = 0;
        }
        // 0x100 and 0x200 scroll by downX pixels per frame within the page's range.
        if (scrollMin != 0) {
            if ((pressed & 0x100) != 0 && lastY < 0) {
                if ((lastY += downX) > 0) {
                    lastY = 0;
                }
            } else if ((pressed & 0x200) != 0 && lastY > scrollMin && (lastY -= downX) < scrollMin) {
                lastY = scrollMin;
            }
        }
        if ((pressed & 0x4000) != 0) {
            GameCore.core.keys = 0;
            if (parentScreen != null) {
                GameCore.core.setScreen(parentScreen);
            } else {
                GameCore.core.exit(true);
            }
        } else if ((pressed & 0x2000) != 0) {
            GameCore.core.keys = 0;
            // In mode 1 confirm acts like back; in mode 2 it opens the link confirmation page if
            // links are enabled.
            switch (nextState) {
                case 1:
                    if (parentScreen != null) {
                        GameCore.core.setScreen(parentScreen);
                        break;
                    }
                    GameCore.core.exit(true);
                    break;
                case 2:
                    if (adsEnabled != 0) {
                        showBottom = true;
                    }
                    break;
                default:
                    break;
            }
        }
        // The arrow offset steps by itemCount and reverses direction at ±2.
        repeatDelay += itemCount;
        if (repeatDelay == 2 || repeatDelay == -2) {
            itemCount = (byte) -itemCount;
        }
    }

    public void updateAll() {
        if (variant != 1) {
            updateScreen();
            return;
        }
        updateGalleryState();
    }

    /**
     * Shows the confirmation text and its buttons, and polls the keys directly. 14 closes the
     * page, and 13 opens the selected game's link, or the general one on the last page. Clearing
     * scrollMin turns off scrolling here.
     */
    public void drawGalleryConfirm(Graphics graphics) {
        // drawLines adds the page's scroll, which the confirmation does not have.
        drawLines(graphics, gameInfo[contentIdx], GameCore.core.getWidth() >> 1, lastX - lastY, false);
        graphics.drawImage(backImage, 0, GameCore.core.getHeight() - backImage.getHeight(), 0);
        if (GameCore.core.isPressed(14)) {
            showBottom = false;
        }
        if (GameCore.core.isPressed(13) && adsEnabled != 0) {
            if (selectedItem == gameCount) {
                openUrl("http://mobile.publisher.example/index.php?dsd=TLT&idg=108");
            } else {
                openUrl(menuItems[1 + selectedItem]);
            }
        }
        GameCore.core.keys = 0;
        scrollMin = 0;
    }

    /**
     * Draws the coloured frame and bar, the page arrows that apply, and the scroll arrows when the
     * page overflows. Then comes the header and either a game page or the closing page. The arrow
     * strip holds both directions side by side; clips show one half.
     */
    public final void drawGalleryScreen(Graphics graphics) {
        int width = GameCore.core.getWidth();
        int height = GameCore.core.getHeight();
        int barWidth = menuBg.getWidth();
        int barHeight = menuBg.getHeight();
        graphics.setColor(14496768);
        graphics.fillRect(0, 0, width, height);
        graphics.setColor(15830528);
        graphics.fillRect(0, 0, width, font.size + 2);
        graphics.fillRect(0, height - barHeight, width, barHeight);
        graphics.setColor(16777215);
        graphics.drawLine(0, font.size + 2, width, font.size + 2);
        graphics.drawLine(0, height - barHeight - 2, width, height - barHeight - 2);
        graphics.setColor(0);
        graphics.drawLine(0, font.size + 3, width, font.size + 3);
        graphics.drawLine(0, height - barHeight - 1, width, height - barHeight - 1);
        graphics.drawImage(menuBg, width - barWidth, height - barHeight, 0);
        if (showBottom) {
            drawGalleryConfirm(graphics);
            return;
        }
        int arrowWidth = titleImage.getWidth() >> 1;
        int arrowHeight = titleImage.getHeight();
        int leftX = (width >> 1) - arrowWidth * 3 - repeatDelay;
        int rightX = (width >> 1) + arrowWidth * 2 + repeatDelay;
        int arrowY = height - barHeight + (barHeight - arrowHeight >> 1) - 1;
        if (selectedItem > 0) {
            graphics.setClip(leftX, arrowY, arrowWidth, arrowHeight);
            graphics.drawImage(titleImage, leftX, arrowY, 0);
        }
        if (selectedItem < gameCount) {
            graphics.setClip(rightX, arrowY, arrowWidth, arrowHeight);
            graphics.drawImage(titleImage, rightX - arrowWidth, arrowY, 0);
        }
        if (scrollMin != 0) {
            int arrowVWidth = arrowVImage.getWidth();
            int arrowVHeight = arrowVImage.getHeight() >> 1;
            int arrowVX = width - arrowVWidth >> 1;
            int arrowDownY = height - arrowVHeight - 1 + (repeatDelay >> 1);
            if (lastY > scrollMin) {
                graphics.setClip(arrowVX, arrowDownY, arrowVWidth, arrowVHeight);
                graphics.drawImage(arrowVImage, arrowVX, arrowDownY - arrowVHeight, 0);
            }
            int arrowUpY = height - barHeight + 1 - (repeatDelay >> 1);
            if (lastY < 0) {
                graphics.setClip(arrowVX, arrowUpY, arrowVWidth, arrowVHeight);
                graphics.drawImage(arrowVImage, arrowVX, arrowUpY, 0);
            }
        }
        graphics.setClip(0, 0, width, height);
        font.drawString(graphics, gameInfo[0][0], width >> 1, 1, 1);
        int top = this.lastX;
        if (selectedItem < gameCount) {
            graphics.drawImage(gameIcons[selectedItem], width >> 1, top, Graphics.HCENTER | Graphics.TOP);
            // Text starts half a line below the icon, is clipped to the area above the bar, and
            // can scroll.
            int textTop = top + (gameIcons[0].getHeight() + (subStep >> 1));
            drawLines(graphics, gameInfo[1 + selectedItem], width >> 1, textTop, true);
            if (nextState != 1 && adsEnabled != 0) {
                graphics.drawImage(backImage, 0, height - barHeight, 0);
                return;
            }
        } else {
            if (nextState != 1 && adsEnabled != 0) {
                drawLines(graphics, gameInfo[footerIdx], width >> 1, top, false);
                graphics.drawImage(backImage, 0, height - barHeight, 0);
            } else {
                font.drawString(graphics, gameInfo[titleIdx][0], width >> 1, top, 1);
                int textTop = top + subStep * 2;
                drawLines(graphics, gameInfo[bodyIdx], width >> 1, textTop, false);
            }
            // The closing page cannot scroll.
            scrollMin = 0;
        }
    }

    public void paint(Graphics graphics) {
        if (variant != 1) {
            renderFrame(graphics);
            return;
        }
        drawGalleryScreen(graphics);
    }

    /**
     * Draws lines one line height apart, shifted by the current scroll. scrollMin only ever
     * decreases toward the most negative scroll this text needs: 20 lines of 10 pixels in a
     * 120-pixel view give -80. Without clipping, visible is 0, so the whole text height counts.
     * Returns the y after the last line.
     */
    public int drawLines(Graphics graphics, String[] lines, int x, int y, boolean clip) {
        int visible = 0;
        if (clip) {
            int top = lastX + gameIcons[0].getHeight() + (subStep >> 1);
            visible = GameCore.core.getHeight() - backImage.getHeight() - 6 - top;
            graphics.setClip(0, top, GameCore.core.getWidth(), visible);
        }
        for (int i = 0; i < lines.length; i++) {
            font.drawString(graphics, lines[i], x, lastY + y, 1);
            y += subStep;
        }
        if (clip) {
            graphics.setClip(0, 0, GameCore.core.getWidth(), GameCore.core.getHeight());
        }
        int limit = -(lines.length * font.size - visible);
        if (limit < scrollMin) {
            scrollMin = limit;
        }
        return y;
    }

    public void openUrl(String url) {
        try {
            // The call's result is not checked; exit always follows, and any exception skips
            // both.
            midlet.platformRequest(url);
            GameCore.core.exit(true);
        } catch (Exception e) {
        }
    }

    /**
     * Drops every image and link the gallery holds, so they can be collected.
     */
    public final void clearRefs() {
        font = null;
        parentScreen = null;
        midlet = null;
        menuItems = null;
        gameIcons = null;
        menuBg = null;
        backImage = null;
        titleImage = null;
        arrowVImage = null;
    }

    /**
     * The outer dispatchers from here on handle the gallery directly. Menu and game go to a second
     * dispatcher that tests variant against -1.
     */
    public void destroy() {
        if (variant != 1) {
            unloadScreen();
            return;
        }
        clearRefs();
    }

    public void keyPressed() {
        if (variant != 1) {
            screenKeyPressed();
            return;
        }
        super.keyPressed();
    }

    public void sizeChanged() {
        if (variant != 1) {
            screenSizeChanged();
            return;
        }
        super.sizeChanged();
    }

    public void onDispose() {
        if (variant != 1) {
            exitScreen();
            return;
        }
        super.onDispose();
    }
}

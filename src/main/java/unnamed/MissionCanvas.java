/*
 * Runs the game's fixed-rate loop and draws the menus and the loading and level-end screens
 * itself, handing the play and message states to GameScreen. Each pass of run() reads soft-key and
 * Start presses as edges, handles input for the screen numbered by gameState, picks the soft-key
 * labels, runs the timed logic of the startup, loading and level-end screens, then repaints
 * through a 320x240 back buffer and waits in frameLimit. setState is the usual way between
 * screens: it rebuilds one shared list layout (item count, visible rows, cursor, scroll top) that
 * the scroll and touch helpers and the menu drawers all read. pendingState tells the language and
 * sound screens where to return.
 */
package unnamed;

import com.renrolia.sherlockholmes.main.SherlockHolmesMidlet;

import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

// Game canvas: owns the main loop thread, the per-state input handling and the drawing of the
// menu screens. The running level is updated and drawn by GameScreen.
public final class MissionCanvas extends Canvas implements Runnable, GameHost {
    /**
     * Off-screen 320x240 image that every paint path draws into. The end of paint copies it to the
     * real screen, turned 270 degrees when the canvas is not 320 wide.
     */
    private static Image backBuffer;
    /**
     * Number of 50 ms frame slots that frameLimit found elapsed since the previous slot, from 1 to
     * 5 after each call. It is public so other classes can read it.
     */
    public static int frameSkip;
    private static long lastFrameTime;
    /**
     * Frame length in milliseconds. frameLimit paces the loop to one pass per 50 ms, so there are
     * at most 20 passes a second.
     */
    private static int frameInterval = 50;
    /**
     * Scheduled start of the next frame slot. frameLimit advances it in whole intervals and never
     * past the time it has just read, so the difference it divides stays at or above 0 unless
     * another class writes this public field.
     */
    public static long nextFrameTime;
    /**
     * Shared x,y buffer that the InputHandler read calls fill. A value of -1 in x is treated as no
     * touch, and tapOnCursor writes -1 to both entries after it has used a tap.
     */
    public static int[] touchXY = new int[] { -1, -1 };
    /**
     * Paging-zone flags for the help text screen (state 4). The tapped flags are true only on the
     * first frame a touch lies in a zone. The held flags stay true while the touch remains there,
     * so one long press pages only once.
     */
    private static boolean rightTapped;
    private static boolean leftTapped;
    private static boolean rightHeld;
    private static boolean leftHeld;
    private static boolean midHeld;
    private static boolean upperHit;
    /**
     * Number of the screen the loop is on. Input, soft-key labels, timed logic and paint all
     * switch on it. setState is the usual writer, but state 15 assigns 7 and state 16 assigns 15
     * directly, which skips the list rebuild, the sleep and the image reload.
     */
    public static byte gameState;
    /**
     * Screen that the language screen (10) and the sound prompt (11) go to when they finish. State
     * 0 sets it to 11 or 2, the options screen sets 3, the pause menu sets 9, and the language
     * screen's first-run path changes it to 2 after leaving.
     */
    private static byte pendingState;
    /**
     * Edge flags are true from the frame a press is handled until the key is released.
     */
    private static boolean edgeDown = false;
    private static boolean edgeUp = false;
    private static boolean edgeRight = false;
    private static boolean edgeLeft = false;
    private static boolean edgeFire = false;
    private static boolean edgeMenu = false;
    private static boolean edgeBack = false;
    /**
     * Starts true so that a Start key already down when the loop begins is not read as a press
     * until it has been released once.
     */
    private static boolean edgeStart = true;
    /**
     * Set once the soft-key label positions below have been computed in state 0. They depend only
     * on image sizes, so they are not computed again.
     */
    private static boolean layoutDone = false;
    /**
     * Soft-key label layout. On menu screens the labels sit at overlayY, the primary at overlayX
     * and the secondary mirrored at overlayRightX. In states 7 and 8 they use overlayBottomX and
     * overlayBottomY instead.
     */
    private static int overlayY;
    private static int overlayX;
    private static int overlayRightX;
    private static int overlayBottomY;
    private static int overlayBottomX;
    /**
     * Label codes for the right (secondary) and left (primary) soft keys, 1 to 6 for overlayImage
     * and 0 for none. run() sets them each pass from gameState and setState clears both. A soft
     * key only counts as pressed while its label code is not 0.
     */
    public static byte secondaryOverlay = 0;
    public static byte primaryOverlay = 0;
    /**
     * Per-pass flags: confirmPressed for the left soft key, cancelPressed for the right,
     * navPressed for Start. Each is cleared at the top of every pass and set only on the pass its
     * key first goes down.
     */
    private static boolean confirmPressed;
    private static boolean cancelPressed;
    private static boolean navPressed;
    public static long[] timeStamps;
    /**
     * Language value shown in the language screen's row 0. It picks the name text strings[35 +
     * selectedSlot] and becomes Assets.language when the choice is applied.
     */
    private static byte selectedSlot;
    /**
     * Position of the shown language within Assets.languages. State 0 syncs it to Assets.language,
     * and the language screen steps it with wrap-around.
     */
    private static int languageIndex;
    /**
     * Page position of the help text in state 4. Input moves it by one per press or tap.
     */
    private static int pageOffset;
    /**
     * Left edge of the banner strip drawn on the loading (15) and level-end (16) screens,
     * recomputed each pass from the time since stateStartTime.
     */
    private static int bannerX;
    /**
     * Cleared whenever play is started through the loading screen, and set there once its fade has
     * been reset after 4 seconds. While it is true, paint draws soft-key labels only if GameFlow
     * reports the fade finished out.
     */
    private static boolean skipFlag;
    /**
     * Zero to three dots appended to the loading title, rebuilt each pass.
     */
    private static String dotsText = "";
    /**
     * Pixel width reserved for the loading title, computed once. A value of 0 means not yet
     * measured.
     */
    private static int titleWidth = 0;
    /**
     * Counts setState calls since the last switch. A switch happens only once it exceeds delay /
     * 1000.
     */
    private static int sleepCounter;
    /**
     * Whether items lie above or below the visible window. When either is set, the rows are
     * shifted down by arrowHeight + itemGap to leave room for the up arrow, and the blinking
     * arrows are drawn.
     */
    private static boolean canScrollUp;
    private static boolean canScrollDown;
    /**
     * Set after the first setState has measured the item and arrow images.
     */
    private static boolean layoutReady = false;
    /**
     * Top y of the current list, or -1 right after setState. The paint code fills it in on the
     * first draw of each screen, and the touch helpers ignore touches while it is still -1.
     */
    private static int listTop;
    private static int arrowWidth;
    private static int arrowHeight;
    /**
     * Height of one row, equal to selectedIcon's height. itemOffset is the drop from a row's top
     * to its text top, and itemGap the space between rows.
     */
    private static int itemHeight;
    private static int itemOffset;
    private static int itemGap;
    /**
     * Heights in pixels: all rows with their gaps, the drawn list including any arrow bands, and
     * the 135-pixel area a list may use before it has to scroll.
     */
    private static int totalItemsHeight;
    private static int listHeight;
    private static int viewHeight;
    /**
     * List state. scrollTop is the first item in view, cursorIndex the highlighted row within the
     * view, visibleCount the rows shown and itemCount the items in total. The selected item is
     * scrollTop + cursorIndex.
     */
    private static byte scrollTop;
    private static byte cursorIndex;
    private static byte visibleCount;
    private static byte itemCount;
    /**
     * Set only by the exit prompt's second row. The loop finishes its current pass and then runs
     * the shutdown steps after it.
     */
    private static boolean exitRequested = false;
    public static String missionName = "";
    /**
     * Keeps text table 0 from being loaded again on the second pass of state 0.
     */
    private static boolean firstRun = true;
    /**
     * Set when the loading screen hands over to play. The level-end screen clears it after calling
     * GameFlow.reset once.
     */
    private static boolean bannerShown = false;

    public MissionCanvas() {
        // Full-screen mode is requested first. All drawing goes to a fixed 320x240 buffer whatever
        // the real screen size, and paint fits it to the canvas.
        this.setFullScreenMode(true);
        backBuffer = Image.createImage(320, 240);
        int count = Assets.languageCount;
        if (TextLayout.bengaliSupported) {
            ++count;
        }

        if (TextLayout.arabicSupported) {
            ++count;
        }

        // There is one slot per base entry, plus the optional Bengali and Arabic entries, plus
        // one. Indices 0 to 2 are written outright, so languageCount must be at least 2 on entry.
        // E.g. languageCount 2 with both scripts gives length 5 with entries 0 to 4, and
        // languageCount ends at 5.
        Assets.languages = new int[count + 1];
        Assets.languages[0] = 0;
        Assets.languages[1] = 1;
        Assets.languages[2] = 2;
        // The optional entries are appended at the index languageCount has after this increment.
        ++Assets.languageCount;
        if (TextLayout.bengaliSupported) {
            Assets.languages[Assets.languageCount] = 3;
            ++Assets.languageCount;
        }

        if (TextLayout.arabicSupported) {
            Assets.languages[Assets.languageCount] = 4;
            ++Assets.languageCount;
        }

        TextLayout.font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
    }

    public final void run() {
        // The loop starts on the startup screen with settings groups 1 and 2 loaded. The shutdown
        // steps after the loop save them again, in the order 2 then 1.
        gameState = 0;
        SettingsStore.loadSettings(1);
        SettingsStore.loadSettings(2);
        // Each pass is one frame. An exception inside a pass is printed and the loop goes on with
        // the next pass, so one failing frame does not end the game.
        while (!exitRequested) {
            try {
                navPressed = false;
                cancelPressed = false;
                confirmPressed = false;
                // The left soft key counts only while a primary label is shown, and the right only
                // while a secondary label is shown. These are the labels chosen on the previous
                // pass. In touch mode the menus show none, so both soft keys do nothing there.
                if (primaryOverlay != 0) {
                    if (!InputHandler.isSoftLeft()) {
                        edgeMenu = false;
                    } else if (!edgeMenu) {
                        edgeMenu = true;
                        confirmPressed = true;
                    }
                }

                if (secondaryOverlay != 0) {
                    if (!InputHandler.isSoftRight()) {
                        edgeBack = false;
                    } else if (!edgeBack) {
                        edgeBack = true;
                        cancelPressed = true;
                    }
                }

                // Start is read on every screen. Its edge flag clears on release, so holding it
                // yields one press.
                if (!InputHandler.isStart()) {
                    edgeStart = false;
                } else if (!edgeStart) {
                    edgeStart = true;
                    navPressed = true;
                }

                // Input per screen. The list screens share one pattern: up and down keys move the
                // selection, handleTouchScroll handles arrow taps, GameScreen.update runs,
                // handleTouchSelect follows a held touch, and a fresh Fire, a tap on the
                // highlighted row, the left soft key or GameScreen.backRequested confirm the
                // selected item.
                switch (gameState) {
                    case 2: {
                        if (!InputHandler.isUp()) {
                            edgeUp = false;
                        } else if (!edgeUp) {
                            scrollUp();
                            edgeUp = true;
                        }

                        if (!InputHandler.isDown()) {
                            edgeDown = false;
                        } else if (!edgeDown) {
                            scrollDown();
                            edgeDown = true;
                        }

                        handleTouchScroll();
                        GameScreen.update();
                        handleTouchSelect();
                        boolean fire = false;
                        if (!InputHandler.isFire()) {
                            edgeFire = false;
                        } else if (!edgeFire) {
                            fire = true;
                            edgeFire = true;
                        }

                        if (fire || tapOnCursor(false) || confirmPressed || GameScreen.backRequested) {
                            // Main menu. It has five items with touch and four without, so row 4,
                            // the exit prompt (17), is a row only in touch mode. Without touch the
                            // right soft key or Start reach the exit prompt instead.
                            switch (selectedIndex()) {
                                case 0:
                                    setState((byte) 6, 100);
                                    break;
                                case 1:
                                    selectedSlot = Assets.language;
                                    setState((byte) 3, 100);
                                    break;
                                case 2:
                                    setState((byte) 4, 100);
                                    // pageOffset is reset after setState so the help text opens on
                                    // its first page.
                                    pageOffset = 0;
                                    break;
                                case 3:
                                    setState((byte) 5, 100);
                                    break;
                                case 4:
                                    setState((byte) 17, 100);
                                    break;
                                default:
                                    break;
                            }
                        }

                        // The right soft key, a menu request or Start open the exit prompt from
                        // the main menu.
                        if (cancelPressed || GameScreen.menuRequested || navPressed) {
                            setState((byte) 17, 100);
                        }
                        break;
                    }
                    case 3: {
                        if (!InputHandler.isUp()) {
                            edgeUp = false;
                        } else if (!edgeUp) {
                            scrollUp();
                            edgeUp = true;
                        }

                        if (!InputHandler.isDown()) {
                            edgeDown = false;
                        } else if (!edgeDown) {
                            scrollDown();
                            edgeDown = true;
                        }

                        handleTouchScroll();
                        GameScreen.update();
                        handleTouchSelect();
                        // Left and right change selectedSlot only on row 1, wrapping within 0 to
                        // languageCount-1. With languageCount 5, 4 + 1 wraps to 0 and 0 - 1 wraps to
                        // 4.
                        if (!InputHandler.isLeft()) {
                            edgeLeft = false;
                        } else if (!edgeLeft && selectedIndex() == 1) {
                            selectedSlot = (byte) ((selectedSlot + 1) % Assets.languageCount);
                            edgeLeft = true;
                        }

                        if (!InputHandler.isRight()) {
                            edgeRight = false;
                        } else if (!edgeRight && selectedIndex() == 1) {
                            if (--selectedSlot < 0) {
                                selectedSlot += Assets.languageCount;
                            }

                            edgeRight = true;
                        }

                        boolean fire = false;
                        if (!InputHandler.isFire()) {
                            edgeFire = false;
                        } else if (!edgeFire) {
                            fire = true;
                            edgeFire = true;
                        }

                        if (fire || tapOnCursor(false) || confirmPressed || GameScreen.backRequested) {
                            // Options rows: 0 opens the sound prompt and 1 the language screen,
                            // each returning here through pendingState 3. Row 2 goes back to the
                            // main menu; it exists only in touch mode, since the list has 3 items
                            // with touch and 2 without.
                            switch (selectedIndex()) {
                                case 0:
                                    pendingState = 3;
                                    setState((byte) 11, 1);
                                    break;
                                case 1:
                                    pendingState = 3;
                                    setState((byte) 10, 1);
                                    // Reset after setState, so the selection menu opens on the
                                    // saved language.
                                    selectedSlot = Assets.language;
                                    break;
                                case 2:
                                    setState((byte) 2, 100);
                                    break;
                                default:
                                    break;
                            }
                        }

                        if (cancelPressed || GameScreen.menuRequested || navPressed) {
                            setState((byte) 2, 100);
                        }
                        break;
                    }
                    case 4: {
                        // Touch paging for the help text. The value from getTouchAt(0) is compared
                        // with multiples of half a SCREEN_EIGHTH: the left zone spans 1 to 7
                        // halves, the right 9 to 15, a middle zone 5 to 11, and an outer band 0 to
                        // 3 or from 13 up. The middle zone overlaps both side zones.
                        MathUtil touch = InputHandler.getTouchAt(0);
                        rightTapped = false;
                        leftTapped = false;
                        if (touch.isAtLeast(MathUtil.SCREEN_EIGHTH.div(2L))
                                && touch.isAtMost(MathUtil.SCREEN_EIGHTH.mulWrapped(7L).div(2L))) {
                            if (!leftHeld) {
                                leftTapped = true;
                                leftHeld = true;
                            }
                        } else {
                            leftHeld = false;
                        }

                        if (touch.isAtLeast(MathUtil.SCREEN_EIGHTH.mulWrapped(9L).div(2L))
                                && touch.isAtMost(MathUtil.SCREEN_EIGHTH.mulWrapped(15L).div(2L))) {
                            if (!rightHeld) {
                                rightTapped = true;
                                rightHeld = true;
                            }
                        } else {
                            rightHeld = false;
                        }

                        if (touch.isAtLeast(MathUtil.SCREEN_EIGHTH.mulWrapped(5L).div(2L))
                                && touch.isAtMost(MathUtil.SCREEN_EIGHTH.mulWrapped(11L).div(2L))) {
                            if (!midHeld) {
                                midHeld = true;
                            }
                        } else {
                            midHeld = false;
                        }

                        // midHeld and upperHit are kept up to date here. Only leftHeld and
                        // rightHeld feed the leave check below.
                        if (touch.isAtLeast(0L) && touch.isAtMost(MathUtil.SCREEN_EIGHTH.mulWrapped(3L).div(2L))
                                || touch.isAtLeast(MathUtil.SCREEN_EIGHTH.mulWrapped(13L).div(2L))) {
                            if (!upperHit) {
                                upperHit = true;
                            }
                        } else {
                            upperHit = false;
                        }

                        boolean up = false;
                        boolean down = false;
                        boolean fire = false;
                        if (!InputHandler.isUp()) {
                            edgeUp = false;
                        } else if (!edgeUp) {
                            up = true;
                            edgeUp = true;
                        }

                        // pageOffset can run past the text here. Paint clamps it with
                        // TextLayout.scrollTo and stores the result.
                        if (up || leftTapped) {
                            pageOffset--;
                        }

                        if (!InputHandler.isDown()) {
                            edgeDown = false;
                        } else if (!edgeDown) {
                            down = true;
                            edgeDown = true;
                        }

                        if (down || rightTapped) {
                            pageOffset++;
                        }

                        if (!InputHandler.isFire()) {
                            edgeFire = false;
                        } else if (!edgeFire) {
                            fire = true;
                            edgeFire = true;
                        }

                        InputHandler.readTouch(touchXY);
                        GameScreen.update();
                        // Fire, a touch outside the paging zones, a soft key or Start all leave
                        // to the main menu.
                        if (fire || touchXY[0] != -1 && !leftHeld && !rightHeld || cancelPressed || GameScreen.menuRequested || navPressed) {
                            setState((byte) 2, 1);
                        }
                        break;
                    }
                    case 5: {
                        boolean fire = false;
                        if (!InputHandler.isFire()) {
                            edgeFire = false;
                        } else if (!edgeFire) {
                            fire = true;
                            edgeFire = true;
                        }

                        InputHandler.readTouch(touchXY);
                        GameScreen.update();
                        // About screen. Any fresh Fire, any touch, either soft key or Start goes
                        // back to the main menu with a 1 ms delay.
                        if (fire || touchXY[0] != -1 || cancelPressed || GameScreen.menuRequested || navPressed) {
                            setState((byte) 2, 1);
                        }
                        break;
                    }
                    case 6: {
                        if (!InputHandler.isUp()) {
                            edgeUp = false;
                        } else if (!edgeUp) {
                            scrollUp();
                            edgeUp = true;
                        }

                        if (!InputHandler.isDown()) {
                            edgeDown = false;
                        } else if (!edgeDown) {
                            scrollDown();
                            edgeDown = true;
                        }

                        handleTouchScroll();
                        GameScreen.update();
                        handleTouchSelect();
                        boolean fire = false;
                        if (!InputHandler.isFire()) {
                            edgeFire = false;
                        } else if (!edgeFire) {
                            fire = true;
                            edgeFire = true;
                        }

                        if (fire || tapOnCursor(false) || confirmPressed || GameScreen.backRequested) {
                            // Mission menu, with rows that depend on progress. levelIndex above
                            // 10: 0 new-game prompt (13), 1 level select (12) starting from level
                            // 1, 2 back. levelIndex 2 to 10: 0 play through the loading screen
                            // (15), 1 new-game prompt, 2 level select, 3 back. Otherwise: 0 play,
                            // 1 new-game prompt, 2 back, or only 0 play and 1 back when
                            // getSavedOp() returns 97. Without touch the last row is not in the
                            // list.
                            if (GameScreen.levelIndex > 10) {
                                switch (selectedIndex()) {
                                    case 0:
                                        setState((byte) 13, 100);
                                        break;
                                    case 1:
                                        setState((byte) 12, 100);
                                        GameScreen.subLevel = 1;
                                        break;
                                    case 2:
                                        setState((byte) 2, 100);
                                        break;
                                    default:
                                        break;
                                }
                            } else if (GameScreen.levelIndex > 1) {
                                switch (selectedIndex()) {
                                    case 0:
                                        // Play starts through the loading screen. It times its 4
                                        // seconds from stateStartTime, skipFlag false lets it
                                        // reset its fade once, and timedMode false makes text
                                        // reloads and level-end logic use levelIndex rather than
                                        // subLevel.
                                        setState((byte) 15, 100);
                                        GameScreen.stateStartTime = System.currentTimeMillis();
                                        skipFlag = false;
                                        GameScreen.timedMode = false;
                                        SoundPlayer.setActive(true);
                                        break;
                                    case 1:
                                        setState((byte) 13, 100);
                                        break;
                                    case 2:
                                        setState((byte) 12, 100);
                                        GameScreen.subLevel = 1;
                                        break;
                                    case 3:
                                        setState((byte) 2, 100);
                                        break;
                                    default:
                                        break;
                                }
                            } else if (GameScreen.getSavedOp() != 97) {
                                switch (selectedIndex()) {
                                    case 0:
                                        setState((byte) 15, 100);
                                        GameScreen.stateStartTime = System.currentTimeMillis();
                                        skipFlag = false;
                                        GameScreen.timedMode = false;
                                        SoundPlayer.setActive(true);
                                        break;
                                    case 1:
                                        setState((byte) 13, 100);
                                        break;
                                    case 2:
                                        setState((byte) 2, 100);
                                        break;
                                    default:
                                        break;
                                }
                            } else {
                                switch (selectedIndex()) {
                                    case 0:
                                        setState((byte) 15, 100);
                                        GameScreen.stateStartTime = System.currentTimeMillis();
                                        skipFlag = false;
                                        GameScreen.timedMode = false;
                                        SoundPlayer.setActive(true);
                                        break;
                                    case 1:
                                        setState((byte) 2, 100);
                                        break;
                                    default:
                                        break;
                                }
                            }
                        }

                        if (cancelPressed || GameScreen.menuRequested || navPressed) {
                            setState((byte) 2, 100);
                        }
                        break;
                    }
                    case 7:
                        // Play and message screens read their own input through GameScreen. Their
                        // per-frame work runs in the second switch below.
                        GameScreen.readPlayInput();
                        break;
                    case 8:
                        GameScreen.readMessageInput();
                        break;
                    case 9: {
                        if (!InputHandler.isUp()) {
                            edgeUp = false;
                        } else if (!edgeUp) {
                            scrollUp();
                            edgeUp = true;
                        }

                        if (!InputHandler.isDown()) {
                            edgeDown = false;
                        } else if (!edgeDown) {
                            scrollDown();
                            edgeDown = true;
                        }

                        handleTouchScroll();
                        GameScreen.update();
                        handleTouchSelect();
                        boolean fire = false;
                        if (!InputHandler.isFire()) {
                            edgeFire = false;
                        } else if (!edgeFire) {
                            fire = true;
                            edgeFire = true;
                        }

                        if (fire || tapOnCursor(false) || confirmPressed || GameScreen.backRequested) {
                            // Pause menu rows: 0 resumes play, 1 opens the sound prompt and comes
                            // back here through pendingState 9, and 2 opens the quit prompt (14).
                            // This list has 3 items with or without touch.
                            switch (selectedIndex()) {
                                case 0:
                                    // Resuming: sound resumes, images are reloaded and both
                                    // GameScreen timestamps restart from the current time. This
                                    // row does not reload the text tables.
                                    setState((byte) 7, 1);
                                    SoundPlayer.resume();
                                    // Doubles the volume, the reverse of the halving in hideNotify.
                                    SoundPlayer.setVolume(SoundPlayer.getVolume() << 1);
                                    Assets.unloadImages();
                                    Assets.loadImages();
                                    GameScreen.stateStartTime = GameScreen.lastTimeStamp = System.currentTimeMillis();
                                    break;
                                case 1:
                                    pendingState = 9;
                                    setState((byte) 11, 1);
                                    break;
                                case 2:
                                    setState((byte) 14, 1);
                                    break;
                                default:
                                    break;
                            }
                        }

                        // Start also resumes play, and it reloads the level's texts: subLevel in
                        // timed mode, levelIndex otherwise.
                        if (navPressed) {
                            setState((byte) 7, 1);
                            SoundPlayer.resume();
                            SoundPlayer.setVolume(SoundPlayer.getVolume() << 1);
                            Assets.unloadImages();
                            Assets.loadImages();
                            if (GameScreen.timedMode) {
                                Assets.loadTexts(GameScreen.subLevel);
                            } else {
                                Assets.loadTexts(GameScreen.levelIndex);
                            }

                            GameScreen.stateStartTime = GameScreen.lastTimeStamp = System.currentTimeMillis();
                        }
                        break;
                    }
                    case 10: {
                        // Up and down move the list only when the screen came from the options
                        // screen. On the first-run path the list has a single row, so there is
                        // nothing to move.
                        if (pendingState == 3) {
                            if (!InputHandler.isUp()) {
                                edgeUp = false;
                            } else if (!edgeUp) {
                                scrollUp();
                                edgeUp = true;
                            }

                            if (!InputHandler.isDown()) {
                                edgeDown = false;
                            } else if (!edgeDown) {
                                scrollDown();
                                edgeDown = true;
                            }
                        }

                        handleTouchScroll();
                        GameScreen.update();
                        handleTouchSelect();
                        // Both touch readings are taken before the keys. arrowSide says which
                        // arrow of row 0 a released touch hit, and tapped whether it was released
                        // on the highlighted row; an arrow tap needs both.
                        int arrowSide = touchedArrowSide();
                        boolean tapped = tapOnCursor(false);
                        boolean left = false;
                        boolean right = false;
                        if (!InputHandler.isLeft()) {
                            edgeLeft = false;
                        } else if (!edgeLeft) {
                            left = true;
                            edgeLeft = true;
                        }

                        // An arrow step clears tapped and consumes the touch, so the same tap does
                        // not also confirm further down. Steps move through Assets.languages and
                        // wrap: with languageCount 5, index 4 + 1 gives 0.
                        if ((left || arrowSide == 1 && tapped) && selectedIndex() == 0) {
                            InputHandler.consumeTouch();
                            tapped = false;
                            languageIndex = (languageIndex + 1) % Assets.languageCount;
                            selectedSlot = (byte) Assets.languages[languageIndex];
                            // On the first-run path (pendingState not 3) the choice applies and
                            // the texts reload at once. Coming from state 3, it waits for
                            // confirm.
                            if (pendingState != 3) {
                                Assets.language = selectedSlot;
                                Assets.loadTexts(0);
                            }
                        }

                        if (!InputHandler.isRight()) {
                            edgeRight = false;
                        } else if (!edgeRight) {
                            right = true;
                            edgeRight = true;
                        }

                        if ((right || arrowSide == 0 && tapped) && selectedIndex() == 0) {
                            InputHandler.consumeTouch();
                            tapped = false;
                            // Right steps back through the list. Index 0 wraps to languageCount -
                            // 1, which is 4 with five languages.
                            if (--languageIndex < 0) {
                                languageIndex = Assets.languageCount - 1;
                            }

                            selectedSlot = (byte) Assets.languages[languageIndex];
                            if (pendingState != 3) {
                                Assets.language = selectedSlot;
                                Assets.loadTexts(0);
                            }
                        }

                        boolean fire = false;
                        if (!InputHandler.isFire()) {
                            edgeFire = false;
                        } else if (!edgeFire) {
                            fire = true;
                            edgeFire = true;
                        }

                        if (fire || tapped || confirmPressed || GameScreen.backRequested) {
                            // Coming from state 3, row 0 applies the choice. Row 1 returns,
                            // falling back to the default language if none was ever set.
                            if (pendingState == 3) {
                                switch (selectedIndex()) {
                                    case 0:
                                        Assets.language = selectedSlot;
                                        Assets.loadTexts(0);
                                        InputHandler.consumeTouch();
                                        break;
                                    case 1:
                                        setState(pendingState, 100);
                                        if (Assets.language == -1) {
                                            Assets.selectDefaultLanguage();
                                        }
                                        break;
                                    default:
                                        break;
                                }
                            } else {
                                // First-run path. The switch uses the old pendingState, the sound
                                // prompt (11), and only then sets it to 2, so the sound prompt
                                // later returns to the main menu. Setting the language here also
                                // covers a confirm with no arrow step, where selectedSlot keeps
                                // its earlier value.
                                setState(pendingState, 100);
                                pendingState = 2;
                                Assets.language = selectedSlot;
                            }
                        }

                        // Cancel, menu or Start also leave to pendingState, without applying
                        // selectedSlot.
                        if (cancelPressed || GameScreen.menuRequested || navPressed) {
                            setState(pendingState, 100);
                        }
                        break;
                    }
                    case 11: {
                        if (!InputHandler.isUp()) {
                            edgeUp = false;
                        } else if (!edgeUp) {
                            scrollUp();
                            edgeUp = true;
                        }

                        if (!InputHandler.isDown()) {
                            edgeDown = false;
                        } else if (!edgeDown) {
                            scrollDown();
                            edgeDown = true;
                        }

                        handleTouchScroll();
                        GameScreen.update();
                        handleTouchSelect();
                        boolean fire = false;
                        if (!InputHandler.isFire()) {
                            edgeFire = false;
                        } else if (!edgeFire) {
                            fire = true;
                            edgeFire = true;
                        }

                        if (fire || tapOnCursor(false) || confirmPressed || GameScreen.backRequested) {
                            // Sound prompt rows: 0 calls turnSoundOff; 1 turns sound on and plays
                            // cue 3, plus cue 0 unless the prompt was opened from the pause menu.
                            // Either choice then returns to pendingState. This screen has no
                            // soft-key or Start path.
                            switch (selectedIndex()) {
                                case 0:
                                    SoundPlayer.turnSoundOff();
                                    break;
                                case 1:
                                    SoundPlayer.turnSoundOn();
                                    SoundPlayer.playCue((byte) 3);
                                    if (pendingState != 9) {
                                        SoundPlayer.playCue((byte) 0);
                                    }
                                    break;
                                default:
                                    break;
                            }

                            setState(pendingState, 1);
                        }
                        break;
                    }
                    case 12: {
                        if (!InputHandler.isUp()) {
                            edgeUp = false;
                        } else if (!edgeUp) {
                            scrollUp();
                            edgeUp = true;
                        }

                        if (!InputHandler.isDown()) {
                            edgeDown = false;
                        } else if (!edgeDown) {
                            scrollDown();
                            edgeDown = true;
                        }

                        handleTouchScroll();
                        GameScreen.update();
                        handleTouchSelect();
                        int arrowSide = touchedArrowSide();
                        boolean tapped = tapOnCursor(false);
                        boolean left = false;
                        boolean right = false;
                        if (!InputHandler.isLeft()) {
                            edgeLeft = false;
                        } else if (!edgeLeft) {
                            left = true;
                            edgeLeft = true;
                        }

                        if ((left || arrowSide == 1 && tapped) && selectedIndex() == 0) {
                            InputHandler.consumeTouch();
                            tapped = false;
                            // Left steps subLevel up and wraps to 1 when it reaches levelIndex, so
                            // the choices are 1 to levelIndex - 1. With levelIndex 4, 3 steps to
                            // 1.
                            if (++GameScreen.subLevel == GameScreen.levelIndex) {
                                GameScreen.subLevel = 1;
                            }
                        }

                        if (!InputHandler.isRight()) {
                            edgeRight = false;
                        } else if (!edgeRight) {
                            right = true;
                            edgeRight = true;
                        }

                        if ((right || arrowSide == 0 && tapped) && selectedIndex() == 0) {
                            InputHandler.consumeTouch();
                            tapped = false;
                            // Right steps subLevel down. At 0 it wraps to levelIndex - 1, so with
                            // levelIndex 4, 1 steps to 3.
                            if (--GameScreen.subLevel <= 0) {
                                GameScreen.subLevel += GameScreen.levelIndex - 1;
                            }
                        }

                        boolean fire = false;
                        if (!InputHandler.isFire()) {
                            edgeFire = false;
                        } else if (!edgeFire) {
                            fire = true;
                            edgeFire = true;
                        }

                        if (fire || tapped || confirmPressed || GameScreen.backRequested) {
                            // Row 0 plays the chosen subLevel through the loading screen with
                            // timedMode true. Row 1 returns to the mission menu, as do the soft
                            // key, a menu request and Start; it is a row only in touch mode, since
                            // the list has 2 items with touch and 1 without.
                            switch (selectedIndex()) {
                                case 0:
                                    setState((byte) 15, 100);
                                    GameScreen.stateStartTime = System.currentTimeMillis();
                                    skipFlag = false;
                                    GameScreen.timedMode = true;
                                    SoundPlayer.setActive(true);
                                    break;
                                case 1:
                                    setState((byte) 6, 100);
                                    break;
                                default:
                                    break;
                            }
                        }

                        if (cancelPressed || GameScreen.menuRequested || navPressed) {
                            setState((byte) 6, 100);
                        }
                        break;
                    }
                    case 13: {
                        if (!InputHandler.isUp()) {
                            edgeUp = false;
                        } else if (!edgeUp) {
                            scrollUp();
                            edgeUp = true;
                        }

                        if (!InputHandler.isDown()) {
                            edgeDown = false;
                        } else if (!edgeDown) {
                            scrollDown();
                            edgeDown = true;
                        }

                        handleTouchScroll();
                        GameScreen.update();
                        handleTouchSelect();
                        boolean fire = false;
                        if (!InputHandler.isFire()) {
                            edgeFire = false;
                        } else if (!edgeFire) {
                            fire = true;
                            edgeFire = true;
                        }

                        if (fire || tapOnCursor(false) || confirmPressed || GameScreen.backRequested) {
                            // New-game prompt: row 0 returns to the mission menu, and row 1 starts
                            // over through the loading screen.
                            switch (selectedIndex()) {
                                case 0:
                                    setState((byte) 6, 1);
                                    break;
                                case 1:
                                    setState((byte) 15, 100);
                                    GameScreen.stateStartTime = System.currentTimeMillis();
                                    skipFlag = false;
                                    GameScreen.timedMode = false;
                                    // levelIndex is set to 1 before clearSavedPosition runs.
                                    GameScreen.levelIndex = 1;
                                    GameScreen.clearSavedPosition();
                                    SoundPlayer.setActive(true);
                                    break;
                                default:
                                    break;
                            }
                        }
                        break;
                    }
                    case 14: {
                        if (!InputHandler.isUp()) {
                            edgeUp = false;
                        } else if (!edgeUp) {
                            scrollUp();
                            edgeUp = true;
                        }

                        if (!InputHandler.isDown()) {
                            edgeDown = false;
                        } else if (!edgeDown) {
                            scrollDown();
                            edgeDown = true;
                        }

                        handleTouchScroll();
                        GameScreen.update();
                        handleTouchSelect();
                        boolean fire = false;
                        if (!InputHandler.isFire()) {
                            edgeFire = false;
                        } else if (!edgeFire) {
                            fire = true;
                            edgeFire = true;
                        }

                        if (fire || tapOnCursor(false) || confirmPressed || GameScreen.backRequested) {
                            // Quit prompt from the pause menu. Row 0 goes back to the pause menu.
                            // Row 1 disposes GameScreen, resets GameFlow, reloads images and plays
                            // cue 0 on the main menu; its volume doubling matches the halving that
                            // hideNotify applies when it opens the pause menu.
                            switch (selectedIndex()) {
                                case 0:
                                    setState((byte) 9, 1);
                                    break;
                                case 1:
                                    setState((byte) 2, 1);
                                    GameScreen.dispose();
                                    GameFlow.reset();
                                    Assets.unloadImages();
                                    Assets.loadImages();
                                    SoundPlayer.playCue((byte) 0);
                                    SoundPlayer.setVolume(SoundPlayer.getVolume() << 1);
                                    break;
                                default:
                                    break;
                            }
                        }
                        break;
                    }
                    case 17: {
                        if (!InputHandler.isUp()) {
                            edgeUp = false;
                        } else if (!edgeUp) {
                            scrollUp();
                            edgeUp = true;
                        }

                        if (!InputHandler.isDown()) {
                            edgeDown = false;
                        } else if (!edgeDown) {
                            scrollDown();
                            edgeDown = true;
                        }

                        handleTouchScroll();
                        GameScreen.update();
                        handleTouchSelect();
                        boolean fire = false;
                        if (!InputHandler.isFire()) {
                            edgeFire = false;
                        } else if (!edgeFire) {
                            fire = true;
                            edgeFire = true;
                        }

                        if (fire || tapOnCursor(false) || confirmPressed || GameScreen.backRequested) {
                            // Exit prompt. Row 0 returns to the main menu, and row 1 sets
                            // exitRequested, which ends the loop after this pass. Start also
                            // returns to the main menu.
                            switch (selectedIndex()) {
                                case 0:
                                    setState((byte) 2, 1);
                                    break;
                                case 1:
                                    exitRequested = true;
                                    break;
                                default:
                                    break;
                            }
                        }

                        if (navPressed) {
                            setState((byte) 2, 1);
                        }
                        break;
                    }
                    default:
                        break;
                }

                // Soft-key labels for the current state
                if (InputHandler.touchMode) {
                    switch (gameState) {
                        case 4:
                        case 5:
                            secondaryOverlay = 2;
                            primaryOverlay = 0;
                            break;
                        case 7:
                            // During unfinished play, codes 6 and 5 are shown. Once
                            // GameScreen.finished is set, only the right label, code 3, remains.
                            if (!GameScreen.finished) {
                                secondaryOverlay = 5;
                                primaryOverlay = 6;
                                break;
                            }
                            secondaryOverlay = 3;
                            primaryOverlay = 0;
                            break;
                        case 8:
                            secondaryOverlay = 2;
                            primaryOverlay = 0;
                            break;
                        case 16:
                            // On the level-end screen the left label, which lets confirm reach the
                            // loading screen, shows only in untimed play with subLevel below 10 or
                            // when GameFlow's mode is not 0. The right label always shows.
                            if (!GameScreen.timedMode && GameScreen.subLevel < 10 || GameFlow.getMode() != 0) {
                                secondaryOverlay = 4;
                                primaryOverlay = 3;
                                break;
                            }
                            secondaryOverlay = 4;
                            primaryOverlay = 0;
                            break;
                        default:
                            primaryOverlay = 0;
                            secondaryOverlay = 0;
                            break;
                    }
                } else {
                    switch (gameState) {
                        case 0:
                        case 15:
                            primaryOverlay = 0;
                            secondaryOverlay = 0;
                            break;
                        case 2:
                            secondaryOverlay = 4;
                            primaryOverlay = 1;
                            break;
                        case 3:
                        case 6:
                        case 12:
                            secondaryOverlay = 2;
                            primaryOverlay = 1;
                            break;
                        case 4:
                        case 5:
                            secondaryOverlay = 2;
                            primaryOverlay = 0;
                            break;
                        case 7:
                            if (!GameScreen.finished) {
                                secondaryOverlay = 5;
                                primaryOverlay = 6;
                                break;
                            }
                            secondaryOverlay = 3;
                            primaryOverlay = 0;
                            break;
                        case 8:
                            secondaryOverlay = 2;
                            primaryOverlay = 0;
                            break;
                        case 9:
                            secondaryOverlay = 0;
                            primaryOverlay = 1;
                            break;
                        // The language screen shows the right label only when it came from the
                        // options screen.
                        case 10:
                            if (pendingState == 3) {
                                secondaryOverlay = 2;
                                primaryOverlay = 1;
                                break;
                            }
                            secondaryOverlay = 0;
                            primaryOverlay = 1;
                            break;
                        case 11:
                        case 13:
                        case 14:
                        case 17:
                            secondaryOverlay = 0;
                            primaryOverlay = 1;
                            break;
                        case 16:
                            if (!GameScreen.timedMode && GameScreen.subLevel < 10 || GameFlow.getMode() != 0) {
                                secondaryOverlay = 4;
                                primaryOverlay = 3;
                                break;
                            }
                            secondaryOverlay = 4;
                            primaryOverlay = 0;
                            break;
                        default:
                            break;
                    }
                }

                // Timed work per screen, after input: the startup screen, play and message frames,
                // the paused state, and the loading (15) and level-end (16) screens.
                switch (gameState) {
                    case 0: {
                        // With no language saved, the language list is rebuilt before it is
                        // searched below.
                        if (Assets.language == -1) {
                            Assets.buildLanguages();
                            Assets.resetLanguages();
                        }

                        // If the language is not in the list, languageIndex keeps its previous
                        // value.
                        for (int index = 0; index < Assets.languageCount; index++) {
                            if (Assets.languages[index] == Assets.language) {
                                languageIndex = index;
                                break;
                            }
                        }

                        // With no language, the first run goes through the selection menu (10) and
                        // then the sound prompt (11). Otherwise it goes straight to the sound
                        // prompt, which returns to the main menu (2). With delay 1000 the switch
                        // takes two frames and a one-second sleep, which keeps the title image up.
                        if (Assets.language == -1) {
                            pendingState = 11;
                            setState((byte) 10, 1000);
                        } else {
                            pendingState = 2;
                            setState((byte) 11, 1000);
                        }

                        // Text table 0 is loaded only once per run.
                        if (firstRun) {
                            Assets.loadTexts(0);
                            firstRun = false;
                        }

                        // Label positions, computed once when overlay images exist. overlayX is
                        // half of overlayImg2's width plus 29 from the left edge, and
                        // overlayRightX mirrors it. For play, overlayBottomY is two thirds of the
                        // tallest label above the bottom and overlayBottomX three quarters of the
                        // widest: a tallest label of 30 and widest of 40 give y 220 and x 30.
                        if (!layoutDone && Assets.hasOverlay) {
                            int maxWidth = Math.max(Math.max(Assets.overlayImg6.getWidth(),
                                    Assets.overlayImg5.getWidth()), Assets.overlayImg3.getWidth());
                            int maxHeight = Math.max(Math.max(Assets.overlayImg6.getHeight(),
                                    Assets.overlayImg5.getHeight()), Assets.overlayImg3.getHeight());
                            overlayY = 211;
                            overlayX = (Assets.overlayImg2.getWidth() >> 1) + 29;
                            overlayRightX = 320 - overlayX;
                            overlayBottomY = 240 - (maxHeight << 3) / 12;
                            overlayBottomX = maxWidth * 9 / 12;
                            layoutDone = true;
                        }
                        break;
                    }
                    case 7:
                        GameScreen.runPlayFrame();
                        break;
                    case 8:
                        GameScreen.runMessageFrame();
                        break;
                    case 9:
                        GameScreen.leavePlaying();
                        break;
                    case 15: {
                        GameFlow.initFadeScreen();
                        // Room for the title plus three dots, in glyph widths, measured once. A
                        // 10-character title with 12-pixel glyphs gives (10 + 3) * 12 = 156.
                        if (titleWidth == 0) {
                            titleWidth = (Assets.strings[25].length() + 3) * Assets.glyphs.getWidth();
                        }

                        long now = System.currentTimeMillis();
                        // The banner position comes from the time since stateStartTime and the
                        // banner width through MathUtil. paint draws the banner at bannerX and
                        // again one width to its left, so the strip has no gap.
                        if (Assets.bannerImage != null) {
                            bannerX = new MathUtil(now - GameScreen.stateStartTime).addOffset(10000)
                                    .mulWrapped(Assets.bannerImage.getWidth()).div(10000L).compute();
                        } else {
                            bannerX = 0;
                        }

                        // One dot is added every 500 ms and the count wraps after 3. 1700 ms gives
                        // 1700 / 500 = 3 dots, and 2100 ms gives 4 % 4 = 0.
                        int dotCount = (int) ((now - GameScreen.stateStartTime) / 500L % 4L);
                        dotsText = "";
                        for (int dot = 0; dot < dotCount; dot++) {
                            dotsText = dotsText + ".";
                        }

                        TextLayout.setText(Assets.strings[25] + dotsText, Assets.glyphs, titleWidth,
                                Assets.glyphs.getHeight(), Assets.language);
                        // After 4 seconds the fade is reset once and then advanced each pass. When
                        // GameFlow reports fading in, gameState becomes 7 by direct assignment, so
                        // setState's list rebuild and sleep do not run; images are unloaded and
                        // GameFlow loads the play state.
                        if (now - GameScreen.stateStartTime > 4000L) {
                            if (!skipFlag) {
                                GameFlow.resetFadeScreen();
                                skipFlag = true;
                            }

                            GameFlow.updateFadeScreen();
                            if (GameFlow.isFadingIn()) {
                                gameState = 7;
                                Assets.unloadImages();
                                GameFlow.loadState(SherlockHolmesMidlet.ms_vMain);
                                bannerShown = true;
                            }
                        }
                        break;
                    }
                    case 16: {
                        // The first level-end pass after play resets GameFlow once.
                        if (bannerShown) {
                            GameFlow.reset();
                            bannerShown = false;
                        }

                        GameScreen.update();
                        boolean keepFading = true;
                        long now = System.currentTimeMillis();
                        if (Assets.bannerImage != null) {
                            bannerX = new MathUtil(now - GameScreen.stateStartTime).addOffset(10000)
                                    .mulWrapped(Assets.bannerImage.getWidth()).div(10000L).compute();
                        } else {
                            bannerX = 0;
                        }

                        // After 4 seconds the screen acts on a choice. Mode-0 play at levelIndex
                        // 10 goes straight to the main menu, raising levelIndex to 11, which gives
                        // the mission menu its above-10 rows. In timed play, confirm or back go
                        // straight to the loading screen and menu or cancel open the level select;
                        // settings are saved there only in mode 0.
                        if (now - GameScreen.stateStartTime > 4000L) {
                            if (GameFlow.getMode() == 0 && GameScreen.levelIndex == 10) {
                                ++GameScreen.levelIndex;
                                GameScreen.stateStartTime = now;
                                skipFlag = false;
                                keepFading = false;
                                GameScreen.clearSavedPosition();
                                SettingsStore.saveSettings(2);
                                setState((byte) 2, 1);
                                SoundPlayer.playCue((byte) 0);
                            } else if (GameScreen.timedMode) {
                                if (!GameScreen.backRequested && !confirmPressed) {
                                    if (GameScreen.menuRequested || cancelPressed) {
                                        setState((byte) 12, 1);
                                        SoundPlayer.playCue((byte) 0);
                                        GameScreen.stateStartTime = now;
                                        if (GameFlow.getMode() == 0) {
                                            keepFading = false;
                                            SettingsStore.saveSettings(2);
                                        }
                                    }
                                } else {
                                    gameState = 15;
                                    GameScreen.stateStartTime = now;
                                    skipFlag = false;
                                    if (GameFlow.getMode() == 0) {
                                        keepFading = false;
                                        SettingsStore.saveSettings(2);
                                    }
                                }
                            } else if (!GameScreen.backRequested && !confirmPressed) {
                                // Normal play. Menu or the right soft key goes to the mission menu
                                // 6, and confirm goes on through state 15. In mode 0 both paths
                                // call clearSavedPosition and then advance levelIndex.
                                if (GameScreen.menuRequested || cancelPressed) {
                                    GameScreen.stateStartTime = now;
                                    if (GameFlow.getMode() == 0) {
                                        keepFading = false;
                                        GameScreen.clearSavedPosition();
                                        ++GameScreen.levelIndex;
                                    }

                                    SettingsStore.saveSettings(2);
                                    setState((byte) 6, 1);
                                    SoundPlayer.playCue((byte) 0);
                                }
                            } else {
                                GameScreen.stateStartTime = now;
                                gameState = 15;
                                skipFlag = false;
                                if (GameFlow.getMode() == 0) {
                                    keepFading = false;
                                    GameScreen.clearSavedPosition();
                                    ++GameScreen.levelIndex;
                                }

                                SettingsStore.saveSettings(2);
                            }
                        }

                        // All keepFading = false cases are in mode 0. The fade stops advancing on
                        // the passes that leave this screen in that mode.
                        if (keepFading) {
                            GameFlow.updateFadeScreen();
                        }
                        break;
                    }
                    default:
                        break;
                }

                // serviceRepaints waits for the requested paint to finish, so paint draws the
                // state this pass left and the frame wait below starts after the drawing.
                this.repaint();
                this.serviceRepaints();
                if (SherlockHolmesMidlet.playMusicMyself) {
                    SoundPlayer.updateMusic();
                }

                InputHandler.poll();
                frameLimit();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Shutdown: sound and images are released first, then GameScreen and the fade screen. Both
        // settings groups are saved before the MIDlet reports itself destroyed.
        SoundPlayer.stopAll();
        Assets.unloadImages();
        Assets.disposeAll();
        GameScreen.dispose();
        GameFlow.freeFadeScreen();
        SettingsStore.saveSettings(2);
        SettingsStore.saveSettings(1);
        InputHandler.release();
        System.gc();
        SherlockHolmesMidlet.ms_vMIDlet.notifyDestroyed();
    }

    /**
     * Puts the cursor on the first item with the view at the top. setState calls it after each
     * rebuild.
     */
    public static void resetScroll() {
        cursorIndex = 0;
        scrollTop = 0;
    }

    /**
     * Absolute item number: scrollTop 1 with cursorIndex 2 selects item 3. The result is cast to a
     * byte.
     */
    private static byte selectedIndex() {
        return (byte) (scrollTop + cursorIndex);
    }

    /**
     * Moves the selection up one item. On the top visible row the window scrolls instead, if items
     * lie above it; elsewhere the cursor moves. With 5 items, 3 visible, scrollTop 2 and cursor 0,
     * the result is scrollTop 1 and cursor 0, item 1. At item 0 nothing changes. The arrow flags
     * are refreshed from the new scrollTop.
     */
    private static void scrollUp() {
        if (cursorIndex == 0 && scrollTop > 0) {
            scrollTop--;
        }

        canScrollUp = scrollTop > 0;
        canScrollDown = scrollTop + visibleCount < itemCount;
        if (cursorIndex > 0) {
            cursorIndex--;
        }
    }

    /**
     * Mirror of scrollUp. On the last visible row the window scrolls when items remain below;
     * otherwise the cursor moves. With 5 items and 3 visible, scrollTop 0 and cursor 2 becomes
     * scrollTop 1 and cursor 2, item 3.
     */
    private static void scrollDown() {
        if (cursorIndex == visibleCount - 1 && scrollTop + visibleCount < itemCount) {
            scrollTop++;
        }

        canScrollUp = scrollTop > 0;
        canScrollDown = scrollTop + visibleCount < itemCount;
        if (cursorIndex < visibleCount - 1) {
            cursorIndex++;
        }
    }

    // Taps on the scroll arrows above and below the list
    private static void handleTouchScroll() {
        InputHandler.readTouch(touchXY);
        // The arrow hit zones run from 160 - arrowWidth to 160 + arrowWidth, twice the arrow's
        // width. The up zone covers from half an arrow above listTop to the end of the arrow band,
        // and the down zone the same at the list's bottom.
        if (listTop != -1 && touchXY[0] > 160 - arrowWidth && touchXY[0] < 160 + arrowWidth) {
            if (canScrollUp && touchXY[1] > listTop - (arrowHeight >> 1)
                    && touchXY[1] < listTop + arrowHeight + itemGap) {
                // The cursor is pinned to the edge row first so that scrollUp shifts the window by
                // one item instead of moving the cursor. The down arrow does the same with the
                // last row and scrollDown.
                cursorIndex = 0;
                scrollUp();
                InputHandler.consumeTouch();
            }

            if (canScrollDown && touchXY[1] > listTop + listHeight - arrowHeight - itemGap
                    && touchXY[1] < listTop + listHeight + (arrowHeight >> 1)) {
                cursorIndex = (byte) (visibleCount - 1);
                scrollDown();
                InputHandler.consumeTouch();
            }
        }
    }

    // 0 when the touch is on the left arrow of the item, 1 on the right arrow, -1 otherwise
    private static int touchedArrowSide() {
        InputHandler.readTouchRelease(touchXY);
        // Only the released touch's x is used. With an itemIcon 200 wide, x between 60 and 110 is
        // the left arrow (0) and between 210 and 260 the right arrow (1); the 50 pixels on each
        // side of 160 count as neither. Callers also need tapOnCursor and row 0, which supply the
        // y check.
        if (touchXY[0] < 160 - (Assets.itemIcon.getWidth() >> 2)
                && touchXY[0] > 160 - (Assets.itemIcon.getWidth() >> 1)) {
            return 0;
        }

        if (touchXY[0] > 160 + (Assets.itemIcon.getWidth() >> 2)
                && touchXY[0] < 160 + (Assets.itemIcon.getWidth() >> 1)) {
            return 1;
        }

        return -1;
    }

    // Moves the cursor to the list item under a held or moving touch
    private static void handleTouchSelect() {
        // Skipped while a menu or back request is pending. A held touch is tried first and the
        // touch-area reading only if that misses. Either one moves the cursor but never confirms.
        if (!GameScreen.backRequested && !GameScreen.menuRequested) {
            InputHandler.readTouchHold(touchXY);
            // Only y up to 210 counts, which keeps the band from 211 down, where overlayY puts the
            // soft-key labels, out of the list.
            if (listTop != -1 && touchXY[1] <= 210 && touchXY[0] > 160 - (Assets.itemIcon.getWidth() >> 1)
                    && touchXY[0] < 160 + (Assets.itemIcon.getWidth() >> 1)) {
                // Rows start below the up-arrow band when the list scrolls. With listTop 100, no
                // arrows, itemHeight 30 and itemGap 4, y 175 gives (175 - 100) / 34 = 2. Results
                // below 0 or past the last visible row are clamped.
                int top = (!canScrollDown && !canScrollUp ? 0 : arrowHeight + itemGap) + listTop;
                int row = (touchXY[1] - top) / (itemHeight + itemGap);
                cursorIndex = row < 0 ? (byte) 0 : (byte) (row >= visibleCount ? visibleCount - 1 : row);
                return;
            }

            InputHandler.readTouchArea(touchXY);
            if (listTop != -1 && touchXY[1] <= 210 && touchXY[0] > 160 - (Assets.itemIcon.getWidth() >> 1)
                    && touchXY[0] < 160 + (Assets.itemIcon.getWidth() >> 1)) {
                int top = (!canScrollDown && !canScrollUp ? 0 : arrowHeight + itemGap) + listTop;
                int row = (touchXY[1] - top) / (itemHeight + itemGap);
                cursorIndex = row < 0 ? (byte) 0 : (byte) (row >= visibleCount ? visibleCount - 1 : row);
            }
        }
    }

    // True when a released touch lands on the item under the cursor
    private static boolean tapOnCursor(boolean ignored) {
        // True only when a released touch lies within half the icon width of x 160 and the row
        // under it is the highlighted one. Both coordinates are then set to -1, whether or not the
        // row matched.
        if (!GameScreen.backRequested && !GameScreen.menuRequested) {
            InputHandler.readTouchRelease(touchXY);
            long halfWidth = Assets.itemIcon.getWidth() >> 1;
            if (listTop != -1 && touchXY[1] <= 210 && Math.abs(touchXY[0] - 160) < halfWidth
                    && !GameScreen.backRequested && !GameScreen.menuRequested) {
                int top = (!canScrollDown && !canScrollUp ? 0 : arrowHeight + itemGap) + listTop;
                // Integer division rounds toward zero, so a touch up to one row above the list
                // would give row 0. Subtracting 1 for negative offsets makes it -1, which never
                // matches. A touch below the last visible row gives a row at or past visibleCount,
                // which never matches either.
                int row = (touchXY[1] - top) / (itemHeight + itemGap) - (touchXY[1] - top < 0 ? 1 : 0);
                touchXY[1] = -1;
                touchXY[0] = -1;
                if (row == cursorIndex) {
                    return true;
                }
                return false;
            }
        }
        return false;
    }

    private static void drawScrollArrows(Graphics g) {
        // Each arrow blinks, drawn in the first 250 ms of every 500 ms. The up arrow's top is 75
        // plus half the unused view height: for listHeight 101 that is 75 + (34 >> 1) = 92, the
        // same top that 142 - (listHeight >> 1) gives. The down arrow sits at the list's bottom.
        if (canScrollUp && System.currentTimeMillis() % 500L < 250L) {
            Assets.scrollSprite.setFrame(0);
            Assets.scrollSprite.setPosition(160 - (arrowWidth >> 1), 75 + (viewHeight - listHeight >> 1));
            Assets.scrollSprite.paint(g);
        }

        if (canScrollDown && System.currentTimeMillis() % 500L < 250L) {
            Assets.scrollSprite.setFrame(1);
            Assets.scrollSprite.setPosition(160 - (arrowWidth >> 1),
                    75 + (viewHeight - listHeight >> 1) + listHeight - arrowHeight);
            Assets.scrollSprite.paint(g);
        }
    }

    public final void paint(Graphics graphics) {
        // Every screen is drawn into the back buffer and copied once at the end, so the screen
        // never shows a half-drawn frame.
        Graphics buffer = backBuffer.getGraphics();
        buffer.setClip(0, 0, 320, 240);
        switch (gameState) {
            case 0:
                // The startup screen loads the images on each paint and centres the title image;
                // anchor 3 is HCENTER | VCENTER.
                Assets.loadImages();
                buffer.setColor(255, 255, 255);
                buffer.fillRect(0, 0, 320, 240);
                buffer.drawImage(Assets.titleImage, 160, 120, 3);
                break;
            case 2: {
                drawBackground(buffer, true);
                // On the first draw after setState, the list is centred on y 142: listHeight 100
                // gives listTop 92.
                if (listTop == -1) {
                    listTop = 142 - (listHeight >> 1);
                }

                int offset = !canScrollUp && !canScrollDown ? 0 : arrowHeight + itemGap;
                for (int row = 0; row < visibleCount; row++) {
                    // The highlighted row swaps to selectedIcon in the second half of every 650
                    // ms, which makes it blink.
                    if (row == cursorIndex && System.currentTimeMillis() % 650L > 325L) {
                        buffer.drawImage(Assets.selectedIcon, 160,
                                listTop + offset + (itemHeight + itemGap) * row + (itemHeight >> 1), 3);
                    } else {
                        buffer.drawImage(Assets.itemIcon, 160,
                                listTop + offset + (itemHeight + itemGap) * row + (itemHeight >> 1), 3);
                    }

                    switch (scrollTop + row) {
                        case 0:
                            TextLayout.setText(Assets.strings[0], Assets.glyphs, 320, Assets.glyphs.getHeight(), Assets.language);
                            break;
                        case 1:
                            TextLayout.setText(Assets.strings[1], Assets.glyphs, 320, Assets.glyphs.getHeight(), Assets.language);
                            break;
                        case 2:
                            TextLayout.setText(Assets.strings[2], Assets.glyphs, 320, Assets.glyphs.getHeight(), Assets.language);
                            break;
                        case 3:
                            TextLayout.setText(Assets.strings[3], Assets.glyphs, 320, Assets.glyphs.getHeight(), Assets.language);
                            break;
                        case 4:
                            TextLayout.setText(Assets.strings[4], Assets.glyphs, 320, Assets.glyphs.getHeight(), Assets.language);
                            break;
                        default:
                            break;
                    }

                    // Text tops sit itemOffset below the row top, half the difference of icon and
                    // glyph heights: a 30-pixel icon with 16-pixel glyphs gives 7.
                    TextLayout.drawText(buffer, Assets.glyphs, 160,
                            listTop + offset + (itemGap + itemHeight) * row + itemOffset, (byte) 1, Assets.language);
                }

                drawScrollArrows(buffer);
                break;
            }
            case 3: {
                drawBackground(buffer, false);
                if (listTop == -1) {
                    listTop = 142 - (listHeight >> 1);
                }

                int offset = !canScrollUp && !canScrollDown ? 0 : arrowHeight + itemGap;
                for (int row = 0; row < visibleCount; row++) {
                    if (row == cursorIndex && System.currentTimeMillis() % 650L > 325L) {
                        buffer.drawImage(Assets.selectedIcon, 160,
                                listTop + offset + (itemHeight + itemGap) * row + (itemHeight >> 1), 3);
                    } else {
                        buffer.drawImage(Assets.itemIcon, 160,
                                listTop + offset + (itemHeight + itemGap) * row + (itemHeight >> 1), 3);
                    }

                    switch (scrollTop + row) {
                        case 0:
                            TextLayout.setText(Assets.strings[9], Assets.glyphs, 320, Assets.glyphs.getHeight(), Assets.language);
                            break;
                        case 1:
                            TextLayout.setText(Assets.strings[10], Assets.glyphs, 320, Assets.glyphs.getHeight(), Assets.language);
                            break;
                        case 2:
                            TextLayout.setText(Assets.strings[8], Assets.glyphs, 320, Assets.glyphs.getHeight(), Assets.language);
                            break;
                        default:
                            break;
                    }

                    TextLayout.drawText(buffer, Assets.glyphs, 160,
                            listTop + offset + (itemGap + itemHeight) * row + itemOffset, (byte) 1, Assets.language);
                }

                drawScrollArrows(buffer);
                // The title is laid out first, then its panel is drawn and the text over it.
                // drawTitleBar only draws the panel, so the layout set here is what drawText uses.
                TextLayout.setText(Assets.strings[1], Assets.glyphs, 320, Assets.glyphs.getHeight(), Assets.language);
                drawTitleBar(buffer, Assets.strings[1], Assets.glyphs.getWidth());
                TextLayout.drawText(buffer, Assets.glyphs, 160, 50, (byte) 1, Assets.language);
                break;
            }
            case 4: {
                drawBackground(buffer, false);
                // Help text area: textTop is below the panel border and the heading line,
                // textBottom is above the bottom edge image and border, and the body is centred
                // between them.
                int textTop = 9 + Assets.panelBorderH.getHeight() + Assets.glyphs.getHeight();
                int textBottom = 228 - Assets.edgeImage.getHeight() - Assets.panelBorderH.getHeight();
                int textCenter = textTop + (textBottom - textTop >> 1);
                drawPanel(buffer, 20, 3 + Assets.panelBorderH.getHeight(), 280,
                        231 - Assets.edgeImage.getHeight() - (Assets.panelBorderH.getHeight() << 1));
                TextLayout.setText(Assets.strings[2], Assets.glyphs, 320, Assets.glyphs.getHeight(), Assets.language);
                TextLayout.drawText(buffer, Assets.glyphs, 160,
                        3 + Assets.panelBorderH.getHeight() + (Assets.glyphs.getHeight() >> 1), (byte) 1, Assets.language);
                // The body is wrapped to 260 pixels within the area's height, using strings[34] in
                // touch mode and strings[12] otherwise.
                TextLayout.setText(Assets.strings[InputHandler.touchMode ? 34 : 12], Assets.smallGlyphs, 260,
                        textBottom - textTop, Assets.language);
                pageOffset = TextLayout.scrollTo(pageOffset);
                TextLayout.drawText(buffer, Assets.smallGlyphs, 160, textCenter - (TextLayout.textHeight >> 1), (byte) 1,
                        Assets.language);
                int textY = textCenter - (TextLayout.textHeight >> 1);
                // Blinking triangles, 16 pixels wide and 7 high since Math.max(7, 3) is 7, mark
                // more text above or below, 3 pixels clear of the body.
                if (!TextLayout.isAtTop() && System.currentTimeMillis() % 500L < 250L) {
                    buffer.setColor(207, 224, 224);
                    buffer.fillTriangle(152, textY - 3, 168, textY - 3, 160, textY - 3 - Math.max(7, 3));
                }

                if (!TextLayout.isAtBottom() && System.currentTimeMillis() % 500L < 250L) {
                    buffer.setColor(207, 224, 224);
                    buffer.fillTriangle(152, textY + TextLayout.textHeight + 3, 168, textY + TextLayout.textHeight + 3, 160,
                            textY + TextLayout.textHeight + 3 + Math.max(7, 3));
                }
                break;
            }
            case 5: {
                drawBackground(buffer, false);
                int textTop = 9 + Assets.panelBorderH.getHeight() + Assets.glyphs.getHeight();
                int textCenter = textTop
                        + (228 - Assets.edgeImage.getHeight() - Assets.panelBorderH.getHeight() - textTop >> 1);
                // Four lines spaced two small-glyph heights apart, centred on textCenter at -1.5,
                // -0.5, +0.5 and +1.5 steps. With 10-pixel glyphs lineStep is 20, so the line tops
                // are textCenter - 35, - 15, + 5 and + 25.
                int lineStep = Assets.smallGlyphs.getHeight() << 1;
                drawPanel(buffer, 20, 3 + Assets.panelBorderH.getHeight(), 280,
                        231 - Assets.edgeImage.getHeight() - (Assets.panelBorderH.getHeight() << 1));
                TextLayout.setText(Assets.strings[3], Assets.glyphs, 320, Assets.glyphs.getHeight(), Assets.language);
                TextLayout.drawText(buffer, Assets.glyphs, 160,
                        3 + Assets.panelBorderH.getHeight() + (Assets.glyphs.getHeight() >> 1), (byte) 1, Assets.language);
                TextLayout.setText(Assets.strings[13], Assets.smallGlyphs, 320, Assets.smallGlyphs.getHeight(), Assets.language);
                TextLayout.drawText(buffer, Assets.smallGlyphs, 160,
                        textCenter - lineStep - (lineStep >> 1) - (Assets.smallGlyphs.getHeight() >> 1), (byte) 1,
                        Assets.language);
                TextLayout.setText(Assets.strings[14] + Config.appVersion, Assets.smallGlyphs, 320,
                        Assets.smallGlyphs.getHeight(), Assets.language);
                TextLayout.drawText(buffer, Assets.smallGlyphs, 160,
                        textCenter - (lineStep >> 1) - (Assets.smallGlyphs.getHeight() >> 1), (byte) 1, Assets.language);
                TextLayout.setText(Assets.strings[15], Assets.smallGlyphs, 320, Assets.smallGlyphs.getHeight(), Assets.language);
                TextLayout.drawText(buffer, Assets.smallGlyphs, 160,
                        textCenter + (lineStep >> 1) - (Assets.smallGlyphs.getHeight() >> 1), (byte) 1, Assets.language);
                // The last line may take up to three lines of height.
                TextLayout.setText(Assets.strings[16], Assets.smallGlyphs, 320, Assets.smallGlyphs.getHeight() * 3,
                        Assets.language);
                TextLayout.drawText(buffer, Assets.smallGlyphs, 160,
                        textCenter + lineStep + (lineStep >> 1) - (Assets.smallGlyphs.getHeight() >> 1), (byte) 1,
                        Assets.language);
                break;
            }
            case 6: {
                drawBackground(buffer, true);
                if (listTop == -1) {
                    listTop = 142 - (listHeight >> 1);
                }

                int offset = !canScrollUp && !canScrollDown ? 0 : arrowHeight + itemGap;
                for (int row = 0; row < visibleCount; row++) {
                    if (row == cursorIndex && System.currentTimeMillis() % 650L > 325L) {
                        buffer.drawImage(Assets.selectedIcon, 160,
                                listTop + offset + (itemHeight + itemGap) * row + (itemHeight >> 1), 3);
                    } else {
                        buffer.drawImage(Assets.itemIcon, 160,
                                listTop + offset + (itemHeight + itemGap) * row + (itemHeight >> 1), 3);
                    }

                    // Labels are chosen by the same levelIndex and getSavedOp tests that run()
                    // uses for state 6 and setState uses for its item count.
                    int item = scrollTop + row;
                    if (GameScreen.levelIndex > 10) {
                        switch (item) {
                            case 0:
                                TextLayout.setText(Assets.strings[6], Assets.glyphs, 320, Assets.glyphs.getHeight(), Assets.language);
                                break;
                            case 1:
                                TextLayout.setText(Assets.strings[7], Assets.glyphs, 320, Assets.glyphs.getHeight(), Assets.language);
                                break;
                            case 2:
                                TextLayout.setText(Assets.strings[8], Assets.glyphs, 320, Assets.glyphs.getHeight(), Assets.language);
                                break;
                            default:
                                break;
                        }
                    } else if (GameScreen.levelIndex > 1) {
                        switch (item) {
                            case 0:
                                TextLayout.setText(Assets.strings[5], Assets.glyphs, 320, Assets.glyphs.getHeight(), Assets.language);
                                break;
                            case 1:
                                TextLayout.setText(Assets.strings[6], Assets.glyphs, 320, Assets.glyphs.getHeight(), Assets.language);
                                break;
                            case 2:
                                TextLayout.setText(Assets.strings[7], Assets.glyphs, 320, Assets.glyphs.getHeight(), Assets.language);
                                break;
                            case 3:
                                TextLayout.setText(Assets.strings[8], Assets.glyphs, 320, Assets.glyphs.getHeight(), Assets.language);
                                break;
                            default:
                                break;
                        }
                    } else if (GameScreen.getSavedOp() != 97) {
                        switch (item) {
                            case 0:
                                TextLayout.setText(Assets.strings[5], Assets.glyphs, 320, Assets.glyphs.getHeight(), Assets.language);
                                break;
                            case 1:
                                TextLayout.setText(Assets.strings[6], Assets.glyphs, 320, Assets.glyphs.getHeight(), Assets.language);
                                break;
                            case 2:
                                TextLayout.setText(Assets.strings[8], Assets.glyphs, 320, Assets.glyphs.getHeight(), Assets.language);
                                break;
                            default:
                                break;
                        }
                    } else {
                        switch (item) {
                            case 0:
                                TextLayout.setText(Assets.strings[6], Assets.glyphs, 320, Assets.glyphs.getHeight(), Assets.language);
                                break;
                            case 1:
                                TextLayout.setText(Assets.strings[8], Assets.glyphs, 320, Assets.glyphs.getHeight(), Assets.language);
                                break;
                            default:
                                break;
                        }
                    }

                    TextLayout.drawText(buffer, Assets.glyphs, 160,
                            listTop + offset + (itemGap + itemHeight) * row + itemOffset, (byte) 1, Assets.language);
                }

                drawScrollArrows(buffer);
                break;
            }
            case 7:
            case 8:
                // Play and message screens draw themselves through GameScreen into the same
                // buffer.
                GameScreen.draw(buffer);
                break;
            case 9:
                drawPauseMenu(buffer);
                break;
            case 10:
                drawSelectionMenu(buffer);
                break;
            case 11:
                drawSoundPrompt(buffer);
                break;
            case 12:
                drawLevelSelect(buffer);
                break;
            case 13:
                drawNewGamePrompt(buffer);
                break;
            case 14:
                drawQuitPrompt(buffer);
                break;
            case 15:
                buffer.setClip(0, 0, 320, 240);
                buffer.setColor(0, 0, 0);
                buffer.fillRect(0, 0, 320, 240);
                if (Assets.bannerImage != null) {
                    // Two copies of the banner, at bannerX and one banner width to its left,
                    // placed by their top-left corner so they touch the bottom edge.
                    buffer.drawImage(Assets.bannerImage, bannerX, 240 - Assets.bannerImage.getHeight(), 0);
                    buffer.drawImage(Assets.bannerImage, bannerX - Assets.bannerImage.getWidth(),
                            240 - Assets.bannerImage.getHeight(), 0);
                }

                // Drawn with mode 0 from a fixed x of 160 - titleWidth / 2, so the text start
                // stays put while dots appear. Mode 0 is also used with x 20 for the left-edge
                // text of the level-end screen.
                TextLayout.drawText(buffer, Assets.glyphs, 160 - (titleWidth >> 1), 120 - (Assets.glyphs.getHeight() >> 1),
                        (byte) 0, Assets.language);
                GameFlow.drawFadeScreen(buffer);
                break;
            case 16:
                buffer.setClip(0, 0, 320, 240);
                buffer.setColor(0, 0, 0);
                buffer.fillRect(0, 0, 320, 240);
                if (Assets.bannerImage != null) {
                    buffer.drawImage(Assets.bannerImage, bannerX, 240 - Assets.bannerImage.getHeight(), 0);
                    buffer.drawImage(Assets.bannerImage, bannerX - Assets.bannerImage.getWidth(),
                            240 - Assets.bannerImage.getHeight(), 0);
                }

                // Level end: the level number at y 40, the mode's heading at 80, and a
                // mode-specific description from y 160. In mode 0 the description starts at x 20
                // and the score is drawn with mode 2 at x 300 on the same line; other modes centre
                // the description.
                TextLayout.setText(Assets.strings[19] + " " + GameScreen.getLevelNumber(), Assets.glyphs, 320,
                        Assets.glyphs.getHeight(), Assets.language);
                TextLayout.drawText(buffer, Assets.glyphs, 160, 40, (byte) 1, Assets.language);
                if (GameFlow.getMode() == 0) {
                    TextLayout.setText(Assets.strings[26], Assets.glyphs, 320, Assets.glyphs.getHeight(), Assets.language);
                } else {
                    TextLayout.setText(Assets.strings[27], Assets.glyphs, 320, Assets.glyphs.getHeight(), Assets.language);
                }

                TextLayout.drawText(buffer, Assets.glyphs, 160, 80, (byte) 1, Assets.language);
                switch (GameFlow.getMode()) {
                    case 0:
                        TextLayout.setText(Assets.strings[31], Assets.smallGlyphs, 280, Assets.glyphs.getHeight() << 3, Assets.language);
                        break;
                    case 1:
                        TextLayout.setText(Assets.strings[28], Assets.smallGlyphs, 280, Assets.glyphs.getHeight() << 3, Assets.language);
                        break;
                    case 2:
                        TextLayout.setText(Assets.strings[29], Assets.smallGlyphs, 280, Assets.glyphs.getHeight() << 3, Assets.language);
                        break;
                    case 3:
                        TextLayout.setText(Assets.strings[30], Assets.smallGlyphs, 280, Assets.glyphs.getHeight() << 3, Assets.language);
                        break;
                    default:
                        break;
                }

                if (GameFlow.getMode() == 0) {
                    TextLayout.drawText(buffer, Assets.smallGlyphs, 20, 160, (byte) 0, Assets.language);
                    TextLayout.setText("" + GameScreen.scoreValue, Assets.smallGlyphs, 280, Assets.glyphs.getHeight() << 2,
                            Assets.language);
                    TextLayout.drawText(buffer, Assets.smallGlyphs, 300, 160, (byte) 2, Assets.language);
                } else {
                    TextLayout.drawText(buffer, Assets.smallGlyphs, 160, 160, (byte) 1, Assets.language);
                }

                GameFlow.drawFadeScreen(buffer);
                break;
            case 17:
                drawExitPrompt(buffer);
                break;
            default:
                break;
        }

        // Soft-key overlays
        if ((!skipFlag || GameFlow.isFadedOut()) && (gameState != 16
                || gameState == 16 && System.currentTimeMillis() - GameScreen.stateStartTime > 4000L)) {
            if (primaryOverlay != 0) {
                Image image = overlayImage(primaryOverlay);
                int offsetY = 0;
                int offsetX = 0;
                // During unfinished play with GameScreen.shaking set, the left label shakes in the
                // second half of every 2 seconds. Java's % keeps the sign of nextInt(), so each
                // offset lies strictly between minus and plus a quarter of one image dimension.
                if (image != null && gameState == 7 && !GameScreen.finished && GameScreen.shaking
                        && System.currentTimeMillis() % 2000L > 1000L) {
                    offsetX = GameScreen.random.nextInt() % (image.getHeight() >> 2);
                    offsetY = GameScreen.random.nextInt() % (image.getWidth() >> 2);
                }

                // Outside play the edge image is drawn behind each label. State 8 uses the bottom
                // positions, the other screens the row at overlayY.
                if (gameState != 7 && Assets.edgeImage != null) {
                    if (gameState != 8) {
                        buffer.drawImage(Assets.edgeImage, overlayX + offsetX, overlayY + offsetY, 3);
                    } else {
                        buffer.drawImage(Assets.edgeImage, overlayBottomX + offsetX, overlayBottomY - 1 + offsetY, 3);
                    }
                }

                if (image != null) {
                    // Labels are centred on their point with top-left anchor 0; on menu screens
                    // they drop one pixel.
                    if (gameState != 7 && gameState != 8) {
                        buffer.drawImage(image, overlayX - (image.getWidth() >> 1) + offsetX,
                                overlayY - (image.getHeight() >> 1) + offsetY + 1, 0);
                    } else {
                        buffer.drawImage(image, overlayBottomX - (image.getWidth() >> 1) + offsetX,
                                overlayBottomY - (image.getHeight() >> 1) + offsetY, 0);
                    }
                }
            }

            if (secondaryOverlay != 0) {
                // The right label mirrors the left one: overlayRightX on menu screens and 320 -
                // overlayBottomX in states 7 and 8, with no shake.
                Image image = overlayImage(secondaryOverlay);
                if (gameState != 7 && Assets.edgeImage != null) {
                    if (gameState != 8) {
                        buffer.drawImage(Assets.edgeImage, overlayRightX, overlayY, 3);
                    } else {
                        buffer.drawImage(Assets.edgeImage, 320 - overlayBottomX, overlayBottomY - 1, 3);
                    }
                }

                if (image != null) {
                    if (gameState != 7 && gameState != 8) {
                        buffer.drawImage(image, overlayRightX - (image.getWidth() >> 1),
                                overlayY - (image.getHeight() >> 1) + 1, 0);
                    } else {
                        buffer.drawImage(image, 320 - overlayBottomX - (image.getWidth() >> 1),
                                overlayBottomY - (image.getHeight() >> 1), 0);
                    }
                }
            }
        }

        // A canvas that is not 320 wide gets the buffer rotated; otherwise it is copied as is.
        if (this.getWidth() != 320) {
            // TRANS_ROT270 turns the 320x240 buffer a quarter turn for a canvas whose width is not
            // 320.
            graphics.drawRegion(backBuffer, 0, 0, 320, 240, Sprite.TRANS_ROT270, 0, 0, 0);
            return;
        }

        graphics.drawRegion(backBuffer, 0, 0, 320, 240, Sprite.TRANS_NONE, 0, 0, 0);
    }

    /**
     * The tile loops run while the start is at most 320 or 240, so the last tiles can overhang the
     * edges and the whole screen is covered for any tile size.
     */
    private static void drawBackground(Graphics g, boolean withLogo) {
        Image tile = Assets.backgroundTile;
        g.setClip(0, 0, 320, 240);
        for (int x = 0; x <= 320; x += tile.getWidth()) {
            for (int y = 0; y <= 240; y += tile.getHeight()) {
                g.drawImage(tile, x, y, 0);
            }
        }

        g.setClip(0, 0, 320, 240);
        g.setClip(0, g.getClipY(), 320, g.getClipHeight());
        // Footer: the left and right caps are anchored to the bottom corners (36 is BOTTOM | LEFT,
        // 40 is BOTTOM | RIGHT) and the middle piece starts where the left cap ends. Anchor 17
        // centres the logo horizontally from y 3.
        g.drawImage(Assets.footerMiddle, Assets.footerLeft.getWidth(), 240, 36);
        g.drawImage(Assets.footerLeft, 0, 240, 36);
        g.drawImage(Assets.footerRight, 320, 240, 40);
        if (withLogo) {
            g.setClip(0, 0, 320, 240);
            g.drawImage(Assets.logoImage, 160, 3, 17);
        }
    }

    /**
     * Panel for a one-line title at y 50. Its width is estimated as characters times glyph width
     * plus 32 and capped at 288: 10 characters at 12 pixels give 152, so x 84. Its top is half a
     * glyph above 50 and its height two glyphs, so a title drawn from y 50 sits in its middle.
     */
    private static void drawTitleBar(Graphics g, String text, int charWidth) {
        int width;
        if ((width = text.length() * charWidth + 32) > 288) {
            width = 288;
        }

        drawPanel(g, 160 - (width >> 1), 50 - (Assets.glyphs.getHeight() >> 1), width, Assets.glyphs.getHeight() << 1);
    }

    /**
     * Pause menu list with strings 5, 9 and 17 for rows 0 to 2, the three rows run() handles in
     * state 9.
     */
    private static void drawPauseMenu(Graphics g) {
        drawBackground(g, true);
        if (listTop == -1) {
            listTop = 142 - (listHeight >> 1);
        }

        int offset = !canScrollUp && !canScrollDown ? 0 : arrowHeight + itemGap;
        for (int row = 0; row < visibleCount; row++) {
            if (row == cursorIndex && System.currentTimeMillis() % 650L > 325L) {
                g.drawImage(Assets.selectedIcon, 160, listTop + offset + (itemHeight + itemGap) * row + (itemHeight >> 1), 3);
            } else {
                g.drawImage(Assets.itemIcon, 160, listTop + offset + (itemHeight + itemGap) * row + (itemHeight >> 1), 3);
            }

            switch (scrollTop + row) {
                case 0:
                    TextLayout.setText(Assets.strings[5], Assets.glyphs, 320, Assets.glyphs.getHeight(), Assets.language);
                    break;
                case 1:
                    TextLayout.setText(Assets.strings[9], Assets.glyphs, 320, Assets.glyphs.getHeight(), Assets.language);
                    break;
                case 2:
                    TextLayout.setText(Assets.strings[17], Assets.glyphs, 320, Assets.glyphs.getHeight(), Assets.language);
                    break;
                default:
                    break;
            }

            TextLayout.drawText(g, Assets.glyphs, 160, listTop + offset + (itemGap + itemHeight) * row + itemOffset,
                    (byte) 1, Assets.language);
        }

        drawScrollArrows(g);
    }

    /**
     * Two-choice label: item 0 uses strings[20] and item 1 strings[21]. Any other item leaves the
     * previous layout in place; the lists that call this have two items.
     */
    private static void setYesNoText(int item) {
        switch (item) {
            case 0:
                TextLayout.setText(Assets.strings[20], Assets.glyphs, 320, Assets.glyphs.getHeight(), Assets.language);
                return;
            case 1:
                TextLayout.setText(Assets.strings[21], Assets.glyphs, 320, Assets.glyphs.getHeight(), Assets.language);
                break;
            default:
                break;
        }
    }

    /**
     * Sound prompt: a two-row list centred on y 142 under a title bar with strings[23].
     */
    private static void drawSoundPrompt(Graphics g) {
        drawBackground(g, false);
        if (listTop == -1) {
            listTop = 142 - (listHeight >> 1);
        }

        int offset = !canScrollUp && !canScrollDown ? 0 : arrowHeight + itemGap;
        for (int row = 0; row < visibleCount; row++) {
            if (row == cursorIndex && System.currentTimeMillis() % 650L > 325L) {
                g.drawImage(Assets.selectedIcon, 160, listTop + offset + (itemHeight + itemGap) * row + (itemHeight >> 1), 3);
            } else {
                g.drawImage(Assets.itemIcon, 160, listTop + offset + (itemHeight + itemGap) * row + (itemHeight >> 1), 3);
            }

            setYesNoText(scrollTop + row);
            TextLayout.drawText(g, Assets.glyphs, 160, listTop + offset + (itemGap + itemHeight) * row + itemOffset,
                    (byte) 1, Assets.language);
        }

        drawScrollArrows(g);
        TextLayout.setText(Assets.strings[23], Assets.glyphs, 320, Assets.glyphs.getHeight(), Assets.language);
        drawTitleBar(g, Assets.strings[23], Assets.glyphs.getWidth());
        TextLayout.drawText(g, Assets.glyphs, 160, 50, (byte) 1, Assets.language);
    }

    /**
     * Exit prompt: the same layout with strings[33] as title, but the list centred on y 150.
     */
    private static void drawExitPrompt(Graphics g) {
        drawBackground(g, false);
        if (listTop == -1) {
            listTop = 150 - (listHeight >> 1);
        }

        int offset = !canScrollUp && !canScrollDown ? 0 : arrowHeight + itemGap;
        for (int row = 0; row < visibleCount; row++) {
            if (row == cursorIndex && System.currentTimeMillis() % 650L > 325L) {
                g.drawImage(Assets.selectedIcon, 160, listTop + offset + (itemHeight + itemGap) * row + (itemHeight >> 1), 3);
            } else {
                g.drawImage(Assets.itemIcon, 160, listTop + offset + (itemHeight + itemGap) * row + (itemHeight >> 1), 3);
            }

            setYesNoText(scrollTop + row);
            TextLayout.drawText(g, Assets.glyphs, 160, listTop + offset + (itemGap + itemHeight) * row + itemOffset,
                    (byte) 1, Assets.language);
        }

        drawScrollArrows(g);
        TextLayout.setText(Assets.strings[33], Assets.glyphs, 320, Assets.glyphs.getHeight(), Assets.language);
        drawTitleBar(g, Assets.strings[33], Assets.glyphs.getWidth());
        TextLayout.drawText(g, Assets.glyphs, 160, 50, (byte) 1, Assets.language);
    }

    /**
     * New-game prompt. strings[18] is laid out first only to measure its height for the panel,
     * then the heading strings[32] is drawn at y 50, and strings[18] is laid out again and drawn
     * from y 75, because each setText replaces the one current layout.
     */
    private static void drawNewGamePrompt(Graphics g) {
        drawBackground(g, false);
        TextLayout.setText(Assets.strings[18], Assets.smallGlyphs, 260, 240, Assets.language);
        drawPanel(g, 20, 50, 280, 25 + TextLayout.textHeight + 3);
        TextLayout.setText(Assets.strings[32], Assets.glyphs, 320, Assets.glyphs.getHeight(), Assets.language);
        TextLayout.drawText(g, Assets.glyphs, 160, 50, (byte) 1, Assets.language);
        TextLayout.setText(Assets.strings[18], Assets.smallGlyphs, 260, 240, Assets.language);
        TextLayout.drawText(g, Assets.smallGlyphs, 160, 75, (byte) 1, Assets.language);
        if (listTop == -1) {
            // The list is centred in the space left below the text. With a 40-pixel text and a
            // 60-pixel list: 75 + 40 + 15 + (95 >> 1) - 30 = 147.
            listTop = 75 + TextLayout.textHeight + 15 + (165 - TextLayout.textHeight - 30 >> 1) - (listHeight >> 1);
        }

        int offset = !canScrollUp && !canScrollDown ? 0 : arrowHeight + itemGap;
        for (int row = 0; row < visibleCount; row++) {
            if (row == cursorIndex && System.currentTimeMillis() % 650L > 325L) {
                g.drawImage(Assets.selectedIcon, 160, listTop + offset + (itemHeight + itemGap) * row + (itemHeight >> 1), 3);
            } else {
                g.drawImage(Assets.itemIcon, 160, listTop + offset + (itemHeight + itemGap) * row + (itemHeight >> 1), 3);
            }

            setYesNoText(scrollTop + row);
            TextLayout.drawText(g, Assets.glyphs, 160, listTop + offset + (itemGap + itemHeight) * row + itemOffset,
                    (byte) 1, Assets.language);
        }

        drawScrollArrows(g);
    }

    /**
     * Quit prompt: the new-game prompt's layout with strings[22] as its text.
     */
    private static void drawQuitPrompt(Graphics g) {
        drawBackground(g, false);
        TextLayout.setText(Assets.strings[22], Assets.smallGlyphs, 260, 240, Assets.language);
        drawPanel(g, 20, 50, 280, 25 + TextLayout.textHeight + 3);
        TextLayout.setText(Assets.strings[32], Assets.glyphs, 320, Assets.glyphs.getHeight(), Assets.language);
        TextLayout.drawText(g, Assets.glyphs, 160, 50, (byte) 1, Assets.language);
        TextLayout.setText(Assets.strings[22], Assets.smallGlyphs, 260, 240, Assets.language);
        TextLayout.drawText(g, Assets.smallGlyphs, 160, 75, (byte) 1, Assets.language);
        if (listTop == -1) {
            listTop = 75 + TextLayout.textHeight + 15 + (165 - TextLayout.textHeight - 30 >> 1) - (listHeight >> 1);
        }

        int offset = !canScrollUp && !canScrollDown ? 0 : arrowHeight + itemGap;
        for (int row = 0; row < visibleCount; row++) {
            if (row == cursorIndex && System.currentTimeMillis() % 650L > 325L) {
                g.drawImage(Assets.selectedIcon, 160, listTop + offset + (itemHeight + itemGap) * row + (itemHeight >> 1), 3);
            } else {
                g.drawImage(Assets.itemIcon, 160, listTop + offset + (itemHeight + itemGap) * row + (itemHeight >> 1), 3);
            }

            setYesNoText(scrollTop + row);
            TextLayout.drawText(g, Assets.glyphs, 160, listTop + offset + (itemGap + itemHeight) * row + itemOffset,
                    (byte) 1, Assets.language);
        }

        drawScrollArrows(g);
    }

    private static void drawSelectionMenu(Graphics g) {
        drawBackground(g, false);
        if (listTop == -1) {
            listTop = 142 - (listHeight >> 1);
        }

        int offset = !canScrollUp && !canScrollDown ? 0 : arrowHeight + itemGap;
        for (int row = 0; row < visibleCount; row++) {
            if (row == cursorIndex && System.currentTimeMillis() % 650L > 325L) {
                g.drawImage(Assets.selectedIcon, 160, listTop + offset + (itemHeight + itemGap) * row + (itemHeight >> 1), 3);
            } else {
                g.drawImage(Assets.itemIcon, 160, listTop + offset + (itemHeight + itemGap) * row + (itemHeight >> 1), 3);
            }

            switch (scrollTop + row) {
                case 0: {
                    byte textLanguage;
                    // Slots 3 and 4 are the entries the constructor adds under bengaliSupported
                    // and arabicSupported. Their names are laid out with their own value instead
                    // of language.
                    if (selectedSlot != 4 && selectedSlot != 3) {
                        textLanguage = Assets.language;
                    } else {
                        textLanguage = selectedSlot;
                    }

                    TextLayout.setText(Assets.strings[35 + selectedSlot], Assets.glyphs, 320, Assets.glyphs.getHeight(),
                            textLanguage);
                    break;
                }
                case 1:
                    TextLayout.setText(Assets.strings[8], Assets.glyphs, 320, Assets.glyphs.getHeight(), Assets.language);
                    break;
                default:
                    break;
            }

            byte textLanguage;
            if (selectedSlot != 4 && selectedSlot != 3) {
                textLanguage = Assets.language;
            } else {
                textLanguage = selectedSlot;
            }

            TextLayout.drawText(g, Assets.glyphs, 160, listTop + offset + (itemGap + itemHeight) * row + itemOffset,
                    (byte) 1, textLanguage);
        }

        drawScrollArrows(g);
        // Arrow frames 2 and 3 are used while row 0 is selected, 0 and 1 otherwise. Each arrow
        // sits one sixteenth of the icon width inside the icon's edge: with a 160-pixel icon the
        // left arrow starts at x 90 and the right arrow ends at x 230. The second position reuses
        // the first one's y.
        Assets.arrowSprite.setFrame(selectedIndex() == 0 ? 2 : 0);
        Assets.arrowSprite.setPosition(160 - (Assets.selectedIcon.getWidth() >> 1) + (Assets.selectedIcon.getWidth() >> 4),
                listTop + offset + (itemHeight >> 1) - (Assets.arrowSprite.getHeight() >> 1));
        Assets.arrowSprite.paint(g);
        Assets.arrowSprite.setFrame(selectedIndex() == 0 ? 3 : 1);
        Assets.arrowSprite.setPosition(160 + (Assets.selectedIcon.getWidth() >> 1) - (Assets.selectedIcon.getWidth() >> 4)
                - Assets.arrowSprite.getWidth(), Assets.arrowSprite.getY());
        Assets.arrowSprite.paint(g);
        TextLayout.setText(Assets.strings[24], Assets.glyphs, 320, Assets.glyphs.getHeight(), Assets.language);
        drawTitleBar(g, Assets.strings[24], Assets.glyphs.getWidth());
        TextLayout.drawText(g, Assets.glyphs, 160, 50, (byte) 1, Assets.language);
    }

    /**
     * Level select: row 0 shows strings[19] with subLevel and row 1 strings[8]. Icons are placed
     * by their top-left corner at the row top.
     */
    private static void drawLevelSelect(Graphics g) {
        drawBackground(g, true);
        if (listTop == -1) {
            listTop = 142 - (listHeight >> 1);
        }

        int offset = !canScrollUp && !canScrollDown ? 0 : arrowHeight + itemGap;
        for (int row = 0; row < visibleCount; row++) {
            if (row == cursorIndex && System.currentTimeMillis() % 650L > 325L) {
                g.drawImage(Assets.selectedIcon, 160 - (Assets.selectedIcon.getWidth() >> 1),
                        listTop + offset + (itemHeight + itemGap) * row, 0);
            } else {
                g.drawImage(Assets.itemIcon, 160 - (Assets.itemIcon.getWidth() >> 1),
                        listTop + offset + (itemHeight + itemGap) * row, 0);
            }

            switch (scrollTop + row) {
                case 0:
                    TextLayout.setText(Assets.strings[19] + " " + GameScreen.subLevel, Assets.glyphs, 320,
                            Assets.glyphs.getHeight(), Assets.language);
                    break;
                case 1:
                    TextLayout.setText(Assets.strings[8], Assets.glyphs, 320, Assets.glyphs.getHeight(), Assets.language);
                    break;
                default:
                    break;
            }

            TextLayout.drawText(g, Assets.glyphs, 160, listTop + offset + (itemGap + itemHeight) * row + itemOffset,
                    (byte) 1, Assets.language);
        }

        drawScrollArrows(g);
        // Arrows show only when levelIndex is above 2, where the range 1 to levelIndex - 1 holds
        // more than one level.
        if (GameScreen.levelIndex > 2) {
            Assets.arrowSprite.setFrame(selectedIndex() == 0 ? 2 : 0);
            Assets.arrowSprite.setPosition(
                    160 - (Assets.selectedIcon.getWidth() >> 1) + (Assets.selectedIcon.getWidth() >> 4),
                    listTop + offset + (itemHeight >> 1) - (Assets.arrowSprite.getHeight() >> 1));
            Assets.arrowSprite.paint(g);
            Assets.arrowSprite.setFrame(selectedIndex() == 0 ? 3 : 1);
            Assets.arrowSprite.setPosition(160 + (Assets.selectedIcon.getWidth() >> 1)
                    - (Assets.selectedIcon.getWidth() >> 4) - Assets.arrowSprite.getWidth(), Assets.arrowSprite.getY());
            Assets.arrowSprite.paint(g);
        }
    }

    /**
     * Maps label codes 1 to 6 to Assets.overlayImg1 to overlayImg6. Any other code gives null,
     * which the callers skip.
     */
    private static Image overlayImage(byte overlay) {
        switch (overlay) {
            case 1:
                return Assets.overlayImg1;
            case 2:
                return Assets.overlayImg2;
            case 3:
                return Assets.overlayImg3;
            case 4:
                return Assets.overlayImg4;
            case 5:
                return Assets.overlayImg5;
            case 6:
                return Assets.overlayImg6;
            default:
                return null;
        }
    }

    // Switches to a new state and lays out its menu list; a delay of 1000 or more needs
    // several calls before the switch happens
    public static void setState(byte state, int delay) {
        // With delay 100, 100 / 1000 is 0 and the first call switches; with delay 1000 the first
        // call only counts to 1 and the second switches. Each switch sleeps the full delay on the
        // calling thread before changing state.
        if (++sleepCounter > delay / 1000) {
            try {
                Thread.sleep(delay);
            } catch (Exception e) {}

            gameState = state;
            Assets.unloadImages();
            Assets.loadImages();
            byte count;
            switch (gameState) {
                case 2:
                    // Touch mode adds a final row on several screens; in run() that row is the
                    // back row, or on the main menu the exit prompt.
                    count = (byte) (5 - (!InputHandler.touchMode ? 1 : 0));
                    break;
                case 3:
                    count = (byte) (3 - (!InputHandler.touchMode ? 1 : 0));
                    break;
                case 6:
                    // Mirrors the four branches of state 6 in run(). levelIndex above 10 gives 3
                    // items and 2 to 10 gives 4. At 1 or less it gives 3, or 2 when getSavedOp()
                    // is 97. Each is one fewer without touch.
                    count = GameScreen.levelIndex <= 10 && (GameScreen.getSavedOp() == 97 || GameScreen.levelIndex >= 2)
                            ? GameScreen.levelIndex > 1 ? (byte) (4 - (!InputHandler.touchMode ? 1 : 0))
                                    : (byte) (2 - (!InputHandler.touchMode ? 1 : 0))
                            : (byte) (3 - (!InputHandler.touchMode ? 1 : 0));
                    break;
                case 9:
                    count = 3;
                    break;
                case 10:
                    // The language screen has a single row on the first-run path.
                    count = pendingState == 3 ? (byte) (2 - (!InputHandler.touchMode ? 1 : 0)) : (byte) 1;
                    break;
                case 11:
                    count = 2;
                    break;
                case 12:
                    count = (byte) (2 - (!InputHandler.touchMode ? 1 : 0));
                    break;
                case 13:
                    count = 2;
                    break;
                case 14:
                    count = 2;
                    break;
                case 17:
                    count = 2;
                    break;
                default:
                    // Screens without a list get 0 items, so visibleCount is 0 and the draw loops
                    // draw no rows.
                    count = 0;
                    break;
            }

            if (!layoutReady) {
                // Measured once, from the first screen that uses a list. itemGap is half the icon
                // height in touch mode and an eighth otherwise: a 32-pixel icon gives 16 or 4.
                itemOffset = (itemHeight = Assets.selectedIcon.getHeight()) - Assets.glyphs.getHeight() >> 1;
                itemGap = Assets.selectedIcon.getHeight() >> (InputHandler.touchMode ? 1 : 3);
                arrowHeight = Assets.scrollSprite.getHeight();
                arrowWidth = Assets.scrollSprite.getWidth();
                viewHeight = 135;
                layoutReady = true;
            }

            listTop = -1;
            cursorIndex = 0;
            scrollTop = 0;
            itemCount = count;
            // When all rows fit in viewHeight they are all shown; otherwise the count is what fits
            // after one row and two arrow bands. With 4 items, 32-pixel rows, gap 4 and arrows 12
            // high: 4 * 32 + 3 * 4 = 140 > 135, so (135 - 32 - 32) / 36 + 1 = 2 rows show and
            // listHeight = 2 * 32 + 24 + 4 * 3 = 100.
            totalItemsHeight = count * itemHeight + (itemCount - 1) * itemGap;
            if (viewHeight < totalItemsHeight) {
                visibleCount = (byte) ((viewHeight - itemHeight - (itemGap + arrowHeight << 1)) / (itemHeight + itemGap) + 1);
            } else {
                visibleCount = itemCount;
            }

            if (visibleCount == itemCount) {
                listHeight = totalItemsHeight;
            } else {
                listHeight = visibleCount * itemHeight + (arrowHeight << 1) + itemGap * (visibleCount + 1);
            }

            canScrollUp = false;
            canScrollDown = visibleCount != itemCount;
            resetScroll();
            // Each switch consumes any pending touch and clears the menu and back requests and
            // both labels, so none of them carries into the new screen. sleepCounter restarts for
            // the next delay.
            InputHandler.consumeTouch();
            GameScreen.menuRequested = false;
            GameScreen.backRequested = false;
            primaryOverlay = 0;
            secondaryOverlay = 0;
            sleepCounter = 0;
        }
    }

    /**
     * Fills the panel with panelTile clipped to the rectangle, then draws horizontal borders just
     * above and below it clipped to its width, vertical borders just left and right of it clipped
     * to its height, and four corner frames. Each corner is pushed outward by one and a half
     * border thicknesses: an 8-pixel border gives 12.
     */
    private static void drawPanel(Graphics g, int x, int y, int width, int height) {
        g.setClip(x, y, width, height);
        for (int tileX = x; tileX <= x + width; tileX += Assets.panelTile.getWidth()) {
            for (int tileY = y; tileY <= y + height; tileY += Assets.panelTile.getHeight()) {
                g.drawImage(Assets.panelTile, tileX, tileY, 0);
            }
        }

        g.setClip(0, 0, 320, 240);
        g.setClip(x, g.getClipY(), width, g.getClipHeight());
        for (int borderX = x; borderX <= x + width; borderX += Assets.panelBorderH.getWidth()) {
            g.drawImage(Assets.panelBorderH, borderX, y - Assets.panelBorderH.getHeight(), 0);
            g.drawImage(Assets.panelBorderH, borderX, y + height, 0);
        }

        g.setClip(0, 0, 320, 240);
        g.setClip(g.getClipX(), y, g.getClipWidth(), height);
        for (int borderY = y; borderY <= y + height; borderY += Assets.panelBorderV.getHeight()) {
            g.drawImage(Assets.panelBorderV, x - Assets.panelBorderV.getWidth(), borderY, 0);
            g.drawImage(Assets.panelBorderV, x + width, borderY, 0);
        }

        g.setClip(0, 0, 320, 240);
        int corner = Assets.panelBorderH.getHeight() * 3 >> 1;
        // Corner frames: 3 top-left, 2 top-right, 1 bottom-left, 0 bottom-right.
        Assets.cornerSprite.setFrame(3);
        Assets.cornerSprite.setPosition(x - corner, y - corner);
        Assets.cornerSprite.paint(g);
        Assets.cornerSprite.setFrame(2);
        Assets.cornerSprite.setPosition(x + width - Assets.cornerSprite.getWidth() + corner, y - corner);
        Assets.cornerSprite.paint(g);
        Assets.cornerSprite.setFrame(1);
        Assets.cornerSprite.setPosition(x - corner, y + height - Assets.cornerSprite.getWidth() + corner);
        Assets.cornerSprite.paint(g);
        Assets.cornerSprite.setFrame(0);
        Assets.cornerSprite.setPosition(x + width - Assets.cornerSprite.getWidth() + corner,
                y + height - Assets.cornerSprite.getWidth() + corner);
        Assets.cornerSprite.paint(g);
    }

    // Waits for the next frame slot; frameSkip is the number of elapsed frames, at most 5
    private static void frameLimit() {
        // frameSkip counts whole 50 ms intervals since nextFrameTime. With nextFrameTime 1000: at
        // 1030 the count is 0, so the method waits until 1050 and moves the schedule to 1050; at
        // 1175 the count is 3, there is no wait, and the schedule moves to 1150.
        if ((frameSkip = (int) (((lastFrameTime = System.currentTimeMillis()) - nextFrameTime) / frameInterval)) > 5) {
            // With the cap of 5, a loop far behind moves its schedule by at most 250 ms per call,
            // so it runs passes without waiting until the schedule reaches the clock.
            frameSkip = 5;
        }

        if (frameSkip == 0) {
            frameSkip = 1;
            while (System.currentTimeMillis() - nextFrameTime < frameInterval) {
                Thread.yield();
            }
        }

        nextFrameTime += frameSkip * frameInterval;
    }

    protected final void keyPressed(int keyCode) {
        InputHandler.keyPressed(keyCode);
    }

    protected final void keyReleased(int keyCode) {
        InputHandler.keyReleased(keyCode);
    }

    /**
     * Repeats are dropped; held keys act once through the edge flags in run().
     */
    protected final void keyRepeated(int keyCode) {}

    protected final void pointerDragged(int x, int y) {
        InputHandler.pointerDragged(x, y);
    }

    protected final void pointerPressed(int x, int y) {
        InputHandler.pointerPressed(x, y);
    }

    protected final void pointerReleased(int x, int y) {
        InputHandler.pointerReleased(x, y);
    }

    /**
     * Sound resumes when the canvas is shown again. Play stays on the pause menu until it is
     * resumed there.
     */
    public final void showNotify() {
        SoundPlayer.resume();
    }

    /**
     * When hidden during unfinished play, the volume is halved, GameScreen.running is cleared, and
     * the pause menu opens with text table 0 loaded. Resuming from the pause menu doubles the
     * volume again, and resuming with Start also reloads the level's texts.
     */
    public final void hideNotify() {
        SoundPlayer.setActive(false);
        if (gameState == 7 && !GameScreen.finished) {
            SoundPlayer.setVolume(SoundPlayer.getVolume() >> 1);
            GameScreen.running = false;
            setState((byte) 9, 1);
            Assets.loadTexts(0);
        }
    }

    /**
     * Opens the mission data for the current level from the application's resources: level 3 reads
     * "/" + resourcePrefix() + "mission3.mis". getResourceAsStream returns null for a missing
     * resource, in which case the returned stream wraps null and its first read throws.
     */
    public final DataInputStream openMissionStream() {
        return new DataInputStream(SherlockHolmesMidlet.ms_vMIDlet.getClass().getResourceAsStream(
                "/" + Assets.resourcePrefix() + "mission" + GameScreen.getLevelNumber() + ".mis"));
    }
}

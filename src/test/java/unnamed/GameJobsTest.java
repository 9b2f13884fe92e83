/*
 * Drives the whole game on one phone, from the first start to exit, through key presses, taps and
 * direct pointer events, and checks the results in the game's static fields and in private fields
 * read by name. The tests share that one phone and depend on one another, since each begins on the
 * screen the previous one left. Ascending method names fix that order, so a renamed or inserted
 * test must keep its place in the sequence. Waits give the game loop and the sound thread time to
 * catch up.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static unnamed.Phone.*;

import com.renrolia.sherlockholmes.main.SherlockHolmesMidlet;

import javax.microedition.lcdui.game.Sprite;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The jobs of the game, one after the other on one phone, as a new player does them.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameJobsTest {
    /**
     * Runs once for the class, so every test after it acts on the same running game and its stored
     * settings.
     */
    @BeforeClass
    public static void startPhone() {
        start();
    }

    /** Waits until the sound thread plays this music, -1 none. */
    private static void music(final int id) {
        // playingMusic changes only when updateMusic runs on the sound thread, about every 50 ms,
        // so the test polls it rather than reading it once; it reads -1 while sound is off or the
        // canvas is hidden.
        waitFor("music " + id, new Condition() {
            public boolean holds() {
                return ((Integer) get(SoundPlayer.class, "playingMusic")).intValue() == id;
            }
        }, 3000);
    }

    /**
     * Reads a private field by name, so renaming lives in GameScreen breaks this helper rather
     * than failing to compile.
     */
    private static int lives() {
        return ((Integer) get(GameScreen.class, "lives")).intValue();
    }

    /**
     * Shared by a10, a14 and a15 to leave a mission and return to state 2, which a11 and a15 then
     * start from.
     */
    private static void quitMission() {
        key(SOFT_LEFT);
        waitState(9, 3000);
        key(DOWN);
        key(DOWN);
        key(FIRE);
        waitState(14, 3000);
        key(DOWN);
        key(FIRE);
        waitState(2, 3000);
    }

    /**
     * Reads the values a first run produces before anything is stored; a12 expects the same saved
     * op, 97, once the next mission opens.
     */
    @Test
    public void a01_startShowsTitleThenReadsSettings() {
        waitState(10, 10000);
        // Nothing stored yet: no language, mission 1, no saved position.
        assertEquals(-1, Assets.language);
        assertEquals(1, GameScreen.levelIndex);
        assertEquals(97, GameScreen.getSavedOp());
    }

    /**
     * The first-run language screen applies a choice at once, as Assets.strings[0] shows; a05
     * checks that the options screen waits for fire instead.
     */
    @Test
    public void a02_firstRunLanguageChangesTextsAtOnce() {
        // The last entry of the language list is 4 exactly when arabicSupported is true, in either
        // case.
        assertEquals(TextLayout.arabicSupported, Assets.languages[Assets.languageCount - 1] == 4);
        key(LEFT);
        assertEquals(1, Assets.language);
        assertEquals("Jugar", Assets.strings[0]);
        key(RIGHT);
        assertEquals(0, Assets.language);
        assertEquals("Play", Assets.strings[0]);
        // A single row: down stays on it, and fire confirms.
        key(DOWN);
        key(FIRE);
        waitState(11, 3000);
    }

    @Test
    public void a03_soundYesStartsTheMenuMusic() {
        key(DOWN);
        key(FIRE);
        waitState(2, 3000);
        assertTrue(Assets.soundEnabled);
        music(0);
    }

    /**
     * Depends on touchMode, so it assumes the phone's canvas reports pointer events.
     */
    @Test
    public void a04_mainMenuFollowsKeysArrowsAndTaps() {
        // Five rows in touch mode, two in view: the down arrow shows.
        assertEquals(2, ((Byte) get(MissionCanvas.class, "visibleCount")).byteValue());
        assertTrue(((Boolean) get(MissionCanvas.class, "canScrollDown")).booleanValue());
        key(DOWN);
        key(DOWN);
        key(FIRE);
        waitState(4, 3000);
        key(START);
        waitState(2, 3000);
        // Three taps on the down arrow bring About and Exit into view.
        tap(160, 195);
        tap(160, 195);
        tap(160, 195);
        assertEquals(3, ((Byte) get(MissionCanvas.class, "scrollTop")).byteValue());
        // The arrows left the cursor on Exit. The first tap on About, moving a little, selects it;
        // the second confirms it.
        SherlockHolmesMidlet.ms_vMain.pointerPressed(160, 120);
        sleep(60);
        SherlockHolmesMidlet.ms_vMain.pointerDragged(162, 121);
        sleep(60);
        SherlockHolmesMidlet.ms_vMain.pointerReleased(162, 121);
        sleep(150);
        assertEquals(2, MissionCanvas.gameState);
        tap(160, 120);
        waitState(5, 3000);
        key(FIRE);
        waitState(2, 3000);
    }

    @Test
    public void a05_optionsSoundAndLanguage() {
        key(DOWN);
        key(FIRE);
        waitState(3, 3000);
        key(FIRE);
        waitState(11, 3000);
        key(FIRE);
        waitState(3, 3000);
        // Fire on the sound screen here turns sound off, so updateMusic stops the menu music and
        // music(-1) holds.
        assertFalse(Assets.soundEnabled);
        music(-1);
        key(DOWN);
        key(FIRE);
        waitState(10, 3000);
        // From the options the choice waits for confirm.
        key(LEFT);
        assertEquals(0, Assets.language);
        key(FIRE);
        assertEquals(1, Assets.language);
        assertEquals("Jugar", Assets.strings[0]);
        key(RIGHT);
        key(FIRE);
        assertEquals("Play", Assets.strings[0]);
        key(DOWN);
        key(FIRE);
        waitState(3, 3000);
        key(FIRE);
        waitState(11, 3000);
        key(DOWN);
        key(FIRE);
        waitState(3, 3000);
        assertTrue(Assets.soundEnabled);
        key(DOWN);
        key(DOWN);
        key(FIRE);
        waitState(2, 3000);
    }

    @Test
    public void a06_helpPagesByKeysAndTouchZones() {
        key(DOWN);
        key(DOWN);
        key(FIRE);
        waitState(4, 3000);
        key(DOWN);
        key(DOWN);
        // Two DOWN presses step the page from the start to offset 2.
        assertEquals(2, ((Integer) get(MissionCanvas.class, "pageOffset")).intValue());
        // With SCREEN_EIGHTH at 40, x 240 lies six eighths across and x 80 two eighths; the right
        // tap adds one page, 2 to 3, and the left tap with UP brings it back to 1.
        tap(240, 100);
        assertEquals(3, ((Integer) get(MissionCanvas.class, "pageOffset")).intValue());
        tap(80, 100);
        key(UP);
        assertEquals(1, ((Integer) get(MissionCanvas.class, "pageOffset")).intValue());
        assertEquals(4, MissionCanvas.gameState);
        key(SOFT_RIGHT);
        waitState(2, 3000);
    }

    @Test
    public void a07_aboutShowsTheVersionOfTheDescriptor() {
        key(DOWN);
        key(DOWN);
        key(DOWN);
        key(FIRE);
        waitState(5, 3000);
        // The small glyphs show the version: '1' is frame 26, '.' 37, '0' 35.
        final StringBuffer shown = new StringBuffer();
        // Sprite's copy constructor keeps the glyph images while setFrame records each frame
        // drawn; the spaces around the searched run stop it matching inside longer numbers, such
        // as 126.
        Assets.smallGlyphs = new Sprite(Assets.smallGlyphs) {
            public void setFrame(int frame) {
                shown.append(frame + " ");
                super.setFrame(frame);
            }
        };
        waitFor("the version", new Condition() {
            public boolean holds() {
                return shown.toString().indexOf(" 26 37 35 37 35 ") >= 0;
            }
        }, 3000);
        tap(160, 120);
        waitState(2, 3000);
    }

    @Test
    public void a08_playMenuStartsANewGameThroughLoading() {
        key(FIRE);
        waitState(6, 3000);
        key(DOWN);
        key(FIRE);
        waitState(2, 3000);
        key(FIRE);
        waitState(6, 3000);
        key(FIRE);
        waitState(15, 3000);
        assertFalse(GameScreen.timedMode);
        // The game's own strings are still loaded while state 15 shows; once the mission starts,
        // the table is replaced by mission 1's seven texts.
        assertEquals("Loading", Assets.strings[25]);
        waitState(7, 8000);
        // Mission 1's own texts are loaded.
        assertEquals(7, Assets.strings.length);
    }

    @Test
    public void a09_playingAWrongAnswerCostsALifeAndKeepsThePosition() {
        readUntilOption();
        assertEquals(2, lives());
        key(RIGHT);
        key(FIRE);
        // A wrong answer costs one life at once, 2 to 1, before the saved position settles on op
        // 100, the text op, at text 2.
        assertEquals(1, lives());
        waitFor("the position after the option", new Condition() {
            public boolean holds() {
                return GameScreen.getSavedOp() == 100;
            }
        }, 3000);
        assertEquals(2, GameScreen.getSavedIndex());
    }

    @Test
    public void a10_pauseMenuResumesAndQuits() {
        key(SOFT_LEFT);
        waitState(9, 3000);
        key(FIRE);
        waitState(7, 3000);
        key(SOFT_LEFT);
        waitState(9, 3000);
        key(START);
        waitState(7, 3000);
        key(SOFT_LEFT);
        waitState(9, 3000);
        key(DOWN);
        key(DOWN);
        key(FIRE);
        waitState(14, 3000);
        key(FIRE);
        waitState(9, 3000);
        key(FIRE);
        waitState(7, 3000);
        quitMission();
    }

    @Test
    public void a11_continueResumesAfterTheLastOption() {
        key(FIRE);
        waitState(6, 3000);
        key(FIRE);
        waitState(7, 8000);
        waitFor("the first command", new Condition() {
            public boolean holds() {
                return GameFlow.isFadedOut();
            }
        }, 3000);
        // The text after the first option, with the lives of the item block.
        assertEquals(2, ((Integer) get(GameFlow.class, "textIndex")).intValue());
        assertEquals(Assets.strings[4], GameFlow.getTexts()[2].getText());
        assertEquals(2, lives());
    }

    @Test
    public void a12_aSolvedMissionOpensTheNextOne() {
        readUntilOption();
        key(RIGHT);
        key(FIRE);
        waitFor("the end screen", new Condition() {
            public boolean holds() {
                // Pressing fire whenever the mission waits in state 7 reads through the remaining
                // texts, so the 30 s limit covers the whole mission.
                if (MissionCanvas.gameState == 7) {
                    key(FIRE);
                }
                return MissionCanvas.gameState == 16;
            }
        }, 30000);
        assertEquals(0, GameFlow.getMode());
        assertTrue(GameScreen.scoreValue > 0);
        assertTrue(MissionCanvas.timeStamps[0] > 0);
        sleep(4200);
        key(SOFT_RIGHT);
        waitState(6, 3000);
        assertEquals(2, GameScreen.levelIndex);
        assertEquals(97, GameScreen.getSavedOp());
    }

    @Test
    public void a13_selectMissionReplaysAFinishedOne() {
        key(DOWN);
        key(DOWN);
        key(FIRE);
        waitState(12, 3000);
        // LEFT at subLevel 1 leaves it at 1, the lowest mission.
        assertEquals(1, GameScreen.subLevel);
        key(LEFT);
        assertEquals(1, GameScreen.subLevel);
        key(FIRE);
        waitState(15, 3000);
        assertTrue(GameScreen.timedMode);
        waitState(7, 8000);
        assertEquals(1, GameScreen.getLevelNumber());
    }

    @Test
    public void a14_hostPauseLandsOnThePauseMenu() {
        waitFor("play", new Condition() {
            public boolean holds() {
                return GameFlow.isFadedOut();
            }
        }, 3000);
        int volume = SoundPlayer.getVolume();
        SherlockHolmesMidlet.ms_vMIDlet.notifyPaused();
        ((SherlockHolmesMidlet) SherlockHolmesMidlet.ms_vMIDlet).pauseApp();
        waitState(9, 3000);
        // The host pause halves the volume, for example 100 to 50 with the right shift, and after
        // startApp and fire it is back at its old value.
        assertEquals(volume >> 1, SoundPlayer.getVolume());
        ((SherlockHolmesMidlet) SherlockHolmesMidlet.ms_vMIDlet).startApp();
        // startApp must make the sound player active again, or updateMusic would keep every player
        // stopped.
        assertTrue(((Boolean) get(SoundPlayer.class, "active")).booleanValue());
        key(FIRE);
        waitState(7, 3000);
        assertEquals(volume, SoundPlayer.getVolume());
        quitMission();
    }

    @Test
    public void a15_newGameWarnsThenStartsMissionOne() {
        key(FIRE);
        waitState(6, 3000);
        key(DOWN);
        key(FIRE);
        waitState(13, 3000);
        key(FIRE);
        waitState(6, 3000);
        key(DOWN);
        key(FIRE);
        waitState(13, 3000);
        key(DOWN);
        key(FIRE);
        waitState(15, 3000);
        assertEquals(1, GameScreen.levelIndex);
        waitState(7, 8000);
        quitMission();
    }

    @Test
    public void a16_exitSavesSettingsAndEnds() {
        key(START);
        waitState(17, 3000);
        key(FIRE);
        waitState(2, 3000);
        exitFromMainMenu();
        // Changing the fields in memory before loadSettings shows that the values read back,
        // language 0 and sound on, come from the store written at exit.
        Assets.language = 3;
        Assets.soundEnabled = false;
        SettingsStore.loadSettings(1);
        assertEquals(0, Assets.language);
        assertTrue(Assets.soundEnabled);
    }
}

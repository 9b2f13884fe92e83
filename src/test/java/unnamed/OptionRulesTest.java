/*
 * Plays mission options on the test thread while the game's own loop is stopped. startMission
 * rebuilds the static play state, frame runs one step of the loop by hand, and key presses go
 * through InputHandler, each followed by two frames. Helpers read private fields through Phone.get
 * to see whether an option waits, how many lives remain and which option is current. Each test
 * starts at mission 1 unless it loads another.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.renrolia.sherlockholmes.main.SherlockHolmesMidlet;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules of an option, played frame by frame through the game's own classes.
 */
public class OptionRulesTest {
    @BeforeClass
    public static void still() {
        Phone.startStill();
    }

    /**
     * Every field an earlier test may have changed is reset before loadState, which reads the
     * mission with the MIDlet as host.
     */
    private static void startMission(int mission) {
        Assets.language = 0;
        GameFlow.reset();
        GameScreen.dispose();
        GameScreen.timedMode = false;
        GameScreen.levelIndex = (byte) mission;
        GameScreen.clearSavedPosition();
        MissionCanvas.gameState = 7;
        GameFlow.initFadeScreen();
        GameFlow.resetFadeScreen();
        GameFlow.loadState(SherlockHolmesMidlet.ms_vMain);
    }

    /** One frame of play, as the game loop runs it. */
    private static void frame() {
        // Only states 7 and 8 advance the game; in any other state, such as 16 after the end, a
        // frame only polls input.
        if (MissionCanvas.gameState == 7) {
            GameScreen.readPlayInput();
            GameScreen.runPlayFrame();
        } else if (MissionCanvas.gameState == 8) {
            GameScreen.readMessageInput();
            GameScreen.runMessageFrame();
        }
        InputHandler.poll();
    }

    /**
     * Unlike Phone.key, nothing sleeps here: the release is polled before the two frames, so they
     * see a complete press.
     */
    private static void key(int code) {
        InputHandler.keyPressed(code);
        InputHandler.keyReleased(code);
        InputHandler.poll();
        frame();
        frame();
    }

    /**
     * An option counts as waiting only once its input flag is set and the fade has finished.
     */
    private static boolean waiting() {
        return ((Boolean) Phone.get(GameScreen.class, "waitingInput")).booleanValue() && GameFlow.isFadedOut();
    }

    private static void toOption() {
        // Up to 1000 presses, and so up to 2000 frames, run before the assertion fails.
        for (int frame = 0; frame < 1000 && !waiting(); frame++) {
            key(Phone.FIRE);
        }
        assertTrue(waiting());
    }

    private static int lives() {
        return ((Integer) Phone.get(GameScreen.class, "lives")).intValue();
    }

    private static void toEnd() {
        // The flow has at most 200 frames to reach state 16.
        for (int frame = 0; frame < 200 && MissionCanvas.gameState != 16; frame++) {
            frame();
        }
        assertEquals(16, MissionCanvas.gameState);
    }

    @Before
    public void mission() {
        startMission(1);
    }

    @Test
    public void aRightAnswerMovesOnWithNoLifeLost() {
        toOption();
        // Fire still down from Continue in the pause menu acts only when pressed again.
        GameScreen.leavePlaying();
        // Fire is pressed with no release, so this frame must leave the option waiting.
        InputHandler.keyPressed(Phone.FIRE);
        InputHandler.poll();
        frame();
        assertTrue(waiting());
        key(Phone.FIRE);
        // Mission 1's first option shows the blinker on its right button.
        key(Phone.FIRE);
        assertFalse(waiting());
        // Lives stay at 2, and the next option reached has index 1.
        assertEquals(2, lives());
        toOption();
        assertEquals(1, ((Integer) Phone.get(GameFlow.class, "optionIndex")).intValue());
    }

    @Test
    public void aWrongAnswerByTapCostsALifeAndMovesOn() {
        // Sound is switched on so that SoundPlayer has a cue and an extra sound to set.
        Assets.soundEnabled = true;
        SoundPlayer.setActive(true);
        toOption();
        // The tap at (146, 70) lands on a wrong answer. Lives drop from 2 to 1 while the mode
        // stays 0, so the mission goes on.
        InputHandler.pointerPressed(146, 70);
        InputHandler.pointerReleased(146, 70);
        InputHandler.poll();
        frame();
        assertEquals(1, lives());
        assertEquals(0, GameFlow.getMode());
        toOption();
        assertEquals(1, ((Integer) Phone.get(GameFlow.class, "optionIndex")).intValue());
        // After a wrong answer the next option plays the extra sound beside the cue.
        SoundPlayer.updateMusic();
        assertNotNull(Phone.get(SoundPlayer.class, "cue"));
        assertNotNull(Phone.get(SoundPlayer.class, "extra"));
    }

    @Test
    public void losingTheLastLifeFailsTheMission() {
        // Two wrong answers take lives from 2 to 0: one right move on the first option, then two
        // on the second. The mission ends with mode 1.
        toOption();
        key(Phone.RIGHT);
        key(Phone.FIRE);
        toOption();
        key(Phone.RIGHT);
        key(Phone.RIGHT);
        key(Phone.FIRE);
        toEnd();
        assertEquals(1, GameFlow.getMode());
    }

    @Test
    public void anImpatientHolmesFailsOnTheFirstWrongAnswer() {
        // In mission 2, one wrong answer is enough to end the flow with mode 3.
        startMission(2);
        toOption();
        key(Phone.RIGHT);
        key(Phone.FIRE);
        toEnd();
        assertEquals(3, GameFlow.getMode());
    }

    @Test
    public void theTimerRunsOutInModeTwoAndShakesBefore() {
        toOption();
        key(Phone.FIRE);
        // Option 1 gets a 40000 ms timer. Taking 32000 ms off the clock makes the screen shake,
        // and 8000 ms more brings the total to 40000, after which the flow ends with mode 2.
        GameFlow.getOptions()[1].setTimer(40000);
        toOption();
        // The last frame's clock goes back, as if the time had passed.
        GameScreen.lastTimeStamp -= 32000;
        frame();
        assertTrue(GameScreen.shaking);
        GameScreen.lastTimeStamp -= 8000;
        frame();
        toEnd();
        assertEquals(2, GameFlow.getMode());
    }
}

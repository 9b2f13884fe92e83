package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static unnamed.Phone.*;

import org.junit.Test;

/**
 * Mission 10 closes the story: solved, it leads back to the main menu with every mission open.
 */
public class LastMissionTest {
    @Test
    public void solvingMissionTenReturnsToTheMainMenu() {
        start();
        waitState(10, 10000);
        key(FIRE);
        waitState(11, 3000);
        key(FIRE);
        waitState(2, 3000);
        GameScreen.levelIndex = 10;
        key(FIRE);
        waitState(6, 3000);
        key(FIRE);
        waitState(7, 8000);
        // Mission 10's right buttons: the third of three, then the second of two.
        int[] rights = { 3, 2 };
        for (int option = 0; option < rights.length; option++) {
            readUntilOption();
            for (int step = 0; step < rights[option]; step++) {
                key(RIGHT);
            }
            key(FIRE);
        }
        while (MissionCanvas.gameState == 7) {
            key(FIRE);
        }
        waitState(16, 10000);
        assertEquals(0, GameFlow.getMode());
        assertTrue(MissionCanvas.timeStamps[9] > 0);
        waitState(2, 8000);
        assertEquals(11, GameScreen.levelIndex);
        // The play menu now offers New game, Select mission and Back.
        key(FIRE);
        waitState(6, 3000);
        assertEquals(3, ((Byte) get(MissionCanvas.class, "itemCount")).byteValue());
    }
}

/*
 * Checks the shipped mission scripts against the parser. Each of ten missions, under each of five
 * language settings, is read from the classpath, parsed into GameFlow's static tables and
 * inspected for texts, buttons, options and slots. A second test feeds the play loop half a
 * mission file and expects the flow to end. Both tests share the game classes' static state, so
 * GameFlow is reset before each parse.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;

import org.junit.BeforeClass;
import org.junit.Test;

public class MissionScriptTest {
    /**
     * The game's own loop is stopped first, so its thread runs no frames against the tables this
     * class fills.
     */
    @BeforeClass
    public static void still() {
        Phone.startStill();
    }

    /**
     * Reads the whole resource into memory one byte at a time, with the path built from
     * Assets.resourcePrefix() at the time of the call.
     */
    private static byte[] missionFile(int mission) throws Exception {
        InputStream in = MissionScriptTest.class.getResourceAsStream("/" + Assets.resourcePrefix() + "mission" + mission + ".mis");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int b; (b = in.read()) != -1;) {
            out.write(b);
        }
        return out.toByteArray();
    }

    @Test
    public void everyShippedMissionParsesWithAllItsParts() throws Exception {
        // Five languages times ten missions gives fifty parses, and `where` names the prefix and
        // mission in every assertion message.
        for (byte language = 0; language < 5; language++) {
            Assets.language = language;
            for (int mission = 1; mission <= 10; mission++) {
                // Texts load first, and the reset clears whatever the previous mission left in
                // GameFlow.
                Assets.loadTexts(mission);
                GameFlow.reset();
                String where = Assets.resourcePrefix() + mission;
                assertTrue(where, ScriptParser.parse(new DataInputStream(new ByteArrayInputStream(missionFile(mission)))));
                assertEquals(where, 108, GameFlow.script.getOp());
                boolean twoParts = false, message = false, passedOver = false, still = false, moving = false;
                // Each text is scrolled before and after it is read, and at least one text of the
                // mission must end at position 1.
                for (int i = 0; i < GameFlow.getTextCount(); i++) {
                    TextEntry text = GameFlow.getTexts()[i];
                    text.scroll();
                    assertNotNull(where, text.getText());
                    text.scroll();
                    twoParts |= TextEntry.getPosition(text) == 1;
                }
                for (int i = 0; i < GameFlow.getButtonCount(); i++) {
                    assertNotNull(where, GameFlow.getButtons()[i].getText());
                    message |= GameFlow.getButtons()[i].getType() == 1;
                    passedOver |= GameFlow.getButtons()[i].getType() != 1;
                }
                // Each option's slot holds two or three buttons with exactly one in state 1, so
                // three buttons with two in state 1 fail here.
                for (int i = 0; i < GameFlow.getOptionCount(); i++) {
                    SlotButton[] buttons = SlotEntry.getButtons(GameFlow.getSlots()[GameFlow.getOptions()[i].getSlot()]);
                    assertTrue(where, buttons.length == 2 || buttons.length == 3);
                    int right = 0;
                    for (int b = 0; b < buttons.length; b++) {
                        right += buttons[b].getState() == 1 ? 1 : 0;
                    }
                    assertEquals(where, 1, right);
                }
                // A mission needs a still slot and also a moving slot that has both an animation
                // and a lower button.
                for (int i = 0; i < GameFlow.getSlotCount(); i++) {
                    still |= SlotEntry.getLayout(GameFlow.getSlots()[i]).getMotion() == 0;
                    moving |= SlotEntry.getLayout(GameFlow.getSlots()[i]).getMotion() != 0
                            && SlotEntry.getAnimation(GameFlow.getSlots()[i]) != null
                            && SlotEntry.getLowerButton(GameFlow.getSlots()[i]) != null;
                }
                assertTrue(where, twoParts && message && passedOver && still && moving);
            }
        }
    }

    @Test
    public void aTruncatedMissionEndsTheFlow() throws Exception {
        // Statics outlive a test in this JVM, so the language is set here rather than inherited.
        Assets.language = 0;
        final byte[] file = missionFile(3);
        // Played as the game plays it: the fade runs and the flow goes to the quit screen.
        GameFlow.reset();
        GameScreen.dispose();
        GameScreen.clearSavedPosition();
        MissionCanvas.gameState = 7;
        GameFlow.initFadeScreen();
        GameFlow.resetFadeScreen();
        // The host serves only the first half of mission 3's bytes, for example 512 of 1024, so
        // the script runs out partway.
        GameFlow.loadState(new GameHost() {
            public DataInputStream openMissionStream() {
                return new DataInputStream(new ByteArrayInputStream(file, 0, file.length / 2));
            }
        });
        // At most 100 frames run, stopping once the state leaves 7.
        for (int frame = 0; frame < 100 && MissionCanvas.gameState == 7; frame++) {
            GameScreen.runPlayFrame();
        }
        assertEquals(16, MissionCanvas.gameState);
        assertTrue(GameFlow.getMode() != 0);
    }
}

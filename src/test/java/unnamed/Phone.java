package unnamed;

import static org.junit.Assert.assertTrue;

import com.renrolia.sherlockholmes.main.SherlockHolmesMidlet;

/**
 * Starts the game once per test JVM in MicroEmulator's headless mode (in-memory record stores) and
 * plays it as a player does: keys and taps go to the canvas, the game's own thread does the rest.
 */
final class Phone {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7,
            START = '0';

    static synchronized void start() {
        if (SherlockHolmesMidlet.ms_vMain == null) {
            org.microemu.app.Headless.main(new String[] { "--resizableDevice", "320", "240", "--appclassloader",
                    "system", "--propertiesjad", System.getProperty("jad", "SherlockHolmes.jad"),
                    "com.renrolia.sherlockholmes.main.SherlockHolmesMidlet" });
            waitFor("the MIDlet to start", new Condition() {
                public boolean holds() {
                    return SherlockHolmesMidlet.ms_bStarted;
                }
            }, 10000);
        }
    }

    /**
     * Starts the game and ends its loop through the exit prompt, so a test can call the game's
     * classes with no frame running beside it.
     */
    static synchronized void startStill() {
        start();
        waitState(10, 10000);
        key(FIRE);
        waitState(11, 5000);
        key(FIRE);
        waitState(2, 5000);
        exitFromMainMenu();
    }

    /**
     * Start, then Yes in the exit prompt: the game saves and its loop ends.
     */
    static void exitFromMainMenu() {
        key(START);
        waitState(17, 5000);
        key(DOWN);
        key(FIRE);
        waitFor("the game loop to end", new Condition() {
            public boolean holds() {
                return !SherlockHolmesMidlet.ms_vThread.isAlive();
            }
        }, 10000);
    }

    /**
     * A private static field of the game, read as the player would see its effect.
     */
    static Object get(Class owner, String name) {
        try {
            java.lang.reflect.Field field = owner.getDeclaredField(name);
            field.setAccessible(true);
            return field.get(null);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    interface Condition {
        boolean holds();
    }

    static void waitFor(String what, Condition condition, long ms) {
        long end = System.currentTimeMillis() + ms;
        while (!condition.holds()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            sleep(20);
        }
    }

    static void waitState(final int state, long ms) {
        waitFor("state " + state + " (now " + MissionCanvas.gameState + ")", new Condition() {
            public boolean holds() {
                return MissionCanvas.gameState == state;
            }
        }, ms);
        sleep(150);
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * A key pressed and let go, then three frames.
     */
    static void key(int code) {
        SherlockHolmesMidlet.ms_vMain.keyPressed(code);
        sleep(30);
        SherlockHolmesMidlet.ms_vMain.keyReleased(code);
        sleep(150);
    }

    /** Fire, again and again, until an option waits for its answer. */
    static void readUntilOption() {
        long end = System.currentTimeMillis() + 60000;
        while (!((Boolean) get(GameScreen.class, "waitingInput")).booleanValue() || !GameFlow.isFadedOut()) {
            assertTrue("no option came", System.currentTimeMillis() < end);
            key(FIRE);
        }
    }

    /**
     * A quick tap, then three frames.
     */
    static void tap(int x, int y) {
        SherlockHolmesMidlet.ms_vMain.pointerPressed(x, y);
        SherlockHolmesMidlet.ms_vMain.pointerReleased(x, y);
        sleep(150);
    }
}

package unnamed;

import com.renrolia.sherlockholmes.main.SherlockHolmesMidlet;

/**
 * Keys and touches, as the game loop reads them. The canvas' events arrive on another thread and
 * are gathered here; poll, at the end of each frame, makes them the next frame's input, so a press
 * or tap that starts and ends between two frames is still seen for one frame.
 * Touch positions are in the coordinates of the 320x240 back buffer.
 */
public final class InputHandler {
    private static final int UP = 1;
    private static final int DOWN = 2;
    private static final int LEFT = 4;
    private static final int RIGHT = 8;
    private static final int FIRE = 16;
    private static final int SOFT_LEFT = 32;
    private static final int SOFT_RIGHT = 64;
    private static final int START = 128;
    /** A touch counts as held after this many ms, or once it has moved. */
    private static final int HOLD_TIME = 300;
    private static final int MOVE_DISTANCE = 8;

    /** True when the canvas gets pointer events; the menus then have a row for every choice. */
    public static boolean touchMode;

    private static int keysDown;
    private static int keysPressed;
    private static int frameKeys;

    private static int liveX = -1;
    private static int liveY = -1;
    private static int downX = -1;
    private static int downY = -1;
    /** Where the current touch went down, which its movement is measured from. */
    private static int pressX, pressY;
    private static long downTime;
    private static boolean moved;
    private static boolean consumed;
    private static int upX = -1;
    private static int upY = -1;

    private static int touchX = -1;
    private static int touchY = -1;
    private static int holdX = -1;
    private static int holdY = -1;
    private static int releaseX = -1;
    private static int releaseY = -1;
    private static int areaX = -1;
    private static int areaY = -1;

    /**
     * Clears all input and sets touchMode from the canvas.
     */
    public static void init() {
        release();
        touchMode = SherlockHolmesMidlet.ms_vMain.hasPointerEvents();
    }

    /**
     * Forgets all input.
     */
    public static synchronized void release() {
        keysDown = keysPressed = frameKeys = 0;
        liveX = liveY = -1;
        moved = false;
        consumeTouch();
    }

    private static int keyBit(int keyCode) {
        switch (keyCode) {
            case -1: case '2': return UP;
            case -2: case '8': return DOWN;
            case -3: case '4': return LEFT;
            case -4: case '6': return RIGHT;
            case -5: case '5': return FIRE;
            case -6: return SOFT_LEFT;
            case -7: return SOFT_RIGHT;
            case '0': return START;
            default: return 0;
        }
    }

    public static synchronized void keyPressed(int keyCode) {
        keysDown |= keyBit(keyCode);
        keysPressed |= keyBit(keyCode);
    }

    public static synchronized void keyReleased(int keyCode) {
        keysDown &= ~keyBit(keyCode);
    }

    /**
     * Turns a canvas position into the back buffer's, undoing the rotation paint applies when the
     * canvas is not 320 wide.
     */
    private static int[] toBuffer(int x, int y) {
        if (SherlockHolmesMidlet.ms_vMain != null && SherlockHolmesMidlet.ms_vMain.getWidth() != 320) {
            return new int[] { 319 - y, x };
        }
        return new int[] { x, y };
    }

    public static synchronized void pointerPressed(int x, int y) {
        int[] p = toBuffer(x, y);
        consumed = false;
        moved = false;
        liveX = downX = pressX = p[0];
        liveY = downY = pressY = p[1];
        downTime = System.currentTimeMillis();
    }

    public static synchronized void pointerDragged(int x, int y) {
        if (liveX == -1) {
            return;
        }
        int[] p = toBuffer(x, y);
        liveX = p[0];
        liveY = p[1];
        if (Math.abs(liveX - pressX) > MOVE_DISTANCE || Math.abs(liveY - pressY) > MOVE_DISTANCE) {
            moved = true;
        }
    }

    public static synchronized void pointerReleased(int x, int y) {
        int[] p = toBuffer(x, y);
        liveX = liveY = -1;
        if (!consumed) {
            upX = p[0];
            upY = p[1];
        }
    }

    /**
     * Ends a frame: what arrived since the last call becomes the input of the next frame.
     */
    public static synchronized void poll() {
        frameKeys = keysDown | keysPressed;
        keysPressed = 0;
        // A tap let go last frame is handed on as the area once, a frame after its release.
        areaX = releaseX;
        areaY = releaseY;
        releaseX = upX;
        releaseY = upY;
        upX = upY = -1;
        if (consumed) {
            touchX = touchY = holdX = holdY = -1;
        } else if (liveX != -1) {
            touchX = liveX;
            touchY = liveY;
            boolean held = moved || System.currentTimeMillis() - downTime >= HOLD_TIME;
            holdX = held ? liveX : -1;
            holdY = held ? liveY : -1;
        } else {
            // A touch that went down and up within the frame is still the frame's touch.
            touchX = downX;
            touchY = downY;
            holdX = holdY = -1;
        }
        downX = downY = -1;
    }

    /**
     * Forgets the current touch, so it acts once: until the next press it is neither the current
     * touch nor a release.
     */
    public static synchronized void consumeTouch() {
        consumed = true;
        downX = downY = upX = upY = -1;
        touchX = touchY = holdX = holdY = -1;
        releaseX = releaseY = areaX = areaY = -1;
    }

    public static boolean isUp() {
        return (frameKeys & UP) != 0;
    }

    public static boolean isDown() {
        return (frameKeys & DOWN) != 0;
    }

    public static boolean isLeft() {
        return (frameKeys & LEFT) != 0;
    }

    public static boolean isRight() {
        return (frameKeys & RIGHT) != 0;
    }

    public static boolean isFire() {
        return (frameKeys & FIRE) != 0;
    }

    public static boolean isSoftLeft() {
        return (frameKeys & SOFT_LEFT) != 0;
    }

    public static boolean isSoftRight() {
        return (frameKeys & SOFT_RIGHT) != 0;
    }

    public static boolean isStart() {
        return (frameKeys & START) != 0;
    }

    /**
     * The current touch, -1 -1 when there is none.
     */
    public static synchronized void readTouch(int[] xy) {
        xy[0] = touchX;
        xy[1] = touchY;
    }

    /**
     * A touch held for a while or moving, -1 -1 otherwise.
     */
    public static synchronized void readTouchHold(int[] xy) {
        xy[0] = holdX;
        xy[1] = holdY;
    }

    /**
     * Where the last tap was let go, handed on for the one frame after its release.
     */
    public static synchronized void readTouchArea(int[] xy) {
        xy[0] = areaX;
        xy[1] = areaY;
    }

    /**
     * Where a touch was let go this frame, -1 -1 otherwise.
     */
    public static synchronized void readTouchRelease(int[] xy) {
        xy[0] = releaseX;
        xy[1] = releaseY;
    }

    /**
     * @param axis 0 for x, 1 for y.
     * @return the current touch's position on that axis, -1 when there is none.
     */
    public static synchronized MathUtil getTouchAt(int axis) {
        return new MathUtil(axis == 0 ? touchX : touchY);
    }
}

package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A fade through black over the whole screen. A new fade is clear and finished; reset starts it:
 * it darkens to black, then fades in (clears), then is faded out (clear and finished again).
 */
final class FadeScreen {
    /** Frames each half of the fade takes. */
    private static final int STEPS = 6;
    private static final int DARKENING = 0;
    private static final int FADING_IN = 1;
    private static final int FADED_OUT = 2;

    private int phase = FADED_OUT;
    /** Darkness, 0 (clear) to STEPS (black). */
    private int level;
    /** A strip of black at the current darkness, tiled down the screen. */
    private Image strip;
    private int stripLevel = -1;

    public static void reset(FadeScreen fade) {
        fade.phase = DARKENING;
        fade.level = 0;
    }

    /**
     * Steps the fade one frame.
     */
    public static void update(FadeScreen fade) {
        if (fade.phase == DARKENING) {
            if (++fade.level >= STEPS) {
                fade.phase = FADING_IN;
            }
        } else if (fade.phase == FADING_IN) {
            if (--fade.level <= 0) {
                fade.phase = FADED_OUT;
            }
        }
    }

    public static boolean isFadingIn(FadeScreen fade) {
        return fade.phase == FADING_IN;
    }

    public static boolean isFadedOut(FadeScreen fade) {
        return fade.phase == FADED_OUT;
    }

    /**
     * Covers the screen with black at the current darkness.
     */
    public static void draw(FadeScreen fade, Graphics g) {
        if (fade.level <= 0) {
            return;
        }
        if (fade.stripLevel != fade.level) {
            int[] argb = new int[320 * 16];
            int alpha = fade.level >= STEPS ? 255 : fade.level * 255 / STEPS;
            for (int i = 0; i < argb.length; i++) {
                argb[i] = alpha << 24;
            }
            fade.strip = Image.createRGBImage(argb, 320, 16, true);
            fade.stripLevel = fade.level;
        }
        g.setClip(0, 0, 320, 240);
        for (int y = 0; y < 240; y += 16) {
            g.drawImage(fade.strip, 0, y, 0);
        }
    }

    public static void free(FadeScreen fade) {
        fade.strip = null;
        fade.stripLevel = -1;
    }
}

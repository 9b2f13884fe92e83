package unnamed;

import com.renrolia.sherlockholmes.main.SherlockHolmesMidlet;

import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * The mission screen of states 7 (play) and 8 (a button's message): the player's input, the
 * frame's timers and animations, the drawing, and the play state the menus, GameFlow and
 * SettingsStore share.
 */
public final class GameScreen {
    /** Room for the buttons of one slot. */
    private static final int MAX_BUTTONS = 4;
    /** The text panel under the picture; it ends above the soft-key row. */
    private static final int PANEL_X = 8;
    private static final int PANEL_Y = 150;
    private static final int PANEL_WIDTH = 304;
    private static final int PANEL_HEIGHT = 56;
    /** The message box round GameFlow's 160 x 120 message. */
    private static final int BOX_X = 72;
    private static final int BOX_Y = 52;
    private static final int BOX_WIDTH = 176;
    private static final int BOX_HEIGHT = 136;
    private static final int FRAME_TIME = 200;
    private static final int ANIMATION_TIME = 120;
    /** How long the extra sound stays due after a wrong answer. */
    private static final int MUSIC_PAUSE = 10000;
    private static final int STATUS_FLASH = 1500;
    private static final int FIRE = 0, LEFT = 1, RIGHT = 2, SOFT_LEFT = 3, SOFT_RIGHT = 4;

    // Shared with the menus and SettingsStore
    /** Highest mission reached, 1..11. */
    public static byte levelIndex = 1;
    /** The mission chosen in mission select. */
    public static int subLevel;
    /** Replaying a finished mission from mission select. */
    public static boolean timedMode;
    public static long stateStartTime;
    public static long lastTimeStamp;
    public static boolean finished;
    public static boolean running;
    /** True in the last quarter of an option's time. */
    public static boolean shaking;
    public static Random random = new Random();
    public static int scoreValue;
    public static boolean menuRequested;
    public static boolean backRequested;
    private static byte savedOp = 97;
    private static byte savedIndex = -1;

    // Set by GameFlow
    public static boolean blinkerOnButton;
    public static final MathUtil blinkerX = new MathUtil(0L);
    public static final MathUtil blinkerY = new MathUtil(0L);
    public static byte middleImageType;
    public static final MathUtil middleX = new MathUtil(0L);
    public static final MathUtil middleY = new MathUtil(0L);
    public static int middleSize;
    public static byte middleFrames;
    /** Time the picture has been shown, in ms. */
    public static final MathUtil frameTimer = new MathUtil(0L);
    public static final MathUtil moveSpeed = new MathUtil(0L);
    public static int moveCount;
    public static final MathUtil moveOffset = new MathUtil(0L);
    public static int moveDuration;
    public static final MathUtil[][] animationPos = { { new MathUtil(0L), new MathUtil(0L) } };
    public static int[] animLength = new int[1];
    public static byte[] animType = new byte[1];
    public static int[] animFrame = new int[1];
    public static final MathUtil[] lowerButtonPos = { new MathUtil(0L), new MathUtil(0L) };
    public static byte buttonCount;
    public static final MathUtil[][] buttonPos = new MathUtil[MAX_BUTTONS][2];
    public static byte[] buttonImage = new byte[MAX_BUTTONS];
    public static byte[] buttonState = new byte[MAX_BUTTONS];
    public static final MathUtil[] buttonSize = new MathUtil[MAX_BUTTONS];
    /** Lives the play was resumed with at a saved position; 0 for a play from the start. */
    public static int checkpoint;
    /** Ms the extra sound stays due after a wrong answer. */
    public static int musicPause;
    /** The text panel or message box is laid out anew. */
    public static boolean repaintBottom;
    /** A new command's screen: the picture's frames and movement start over. */
    public static boolean repaintAll;
    public static boolean delayedQuit;
    public static boolean quitting;

    private static boolean textVisible, optionsVisible, waitingInput, blinkerVisible;
    private static Image middleImage, textImage;
    private static int lives;
    private static boolean mood;
    private static long playTime;
    private static int optionTime;
    private static int timeLeft;
    private static int animationTime;
    private static int statusFlash;
    /** The button the blinker is on, -1 on the blinker symbols. */
    private static int selected = -1;
    private static Image panel, messageBox;
    /** Keys down last frame, so that holding a key acts once. */
    private static boolean[] held = new boolean[5];
    private static int[] touch = { -1, -1 };

    static {
        for (int row = 0; row < MAX_BUTTONS; row++) {
            buttonPos[row][0] = new MathUtil(0L);
            buttonPos[row][1] = new MathUtil(0L);
            buttonSize[row] = new MathUtil(0L);
        }
    }

    public static int getLevelNumber() {
        return timedMode ? subLevel : levelIndex;
    }

    /**
     * @return the op of the command after the last option passed, 97 when no position is saved.
     */
    public static byte getSavedOp() {
        return savedOp;
    }

    public static byte getSavedIndex() {
        return savedIndex;
    }

    public static void setSavedPosition(byte op, byte index) {
        savedOp = op;
        savedIndex = index;
    }

    /**
     * Clears the saved position.
     */
    public static void clearSavedPosition() {
        setSavedPosition((byte) 97, (byte) -1);
    }

    public static int toPixels(MathUtil value) {
        return value.compute();
    }

    /**
     * Ends the play: its timers stop and the score is set from the lives left and the time taken.
     */
    public static void endSession() {
        finished = true;
        waitingInput = false;
        shaking = false;
        // The time before a saved position is not known, so only a play from the start earns it.
        scoreValue = lives * 1000 + (checkpoint == 0 ? (int) Math.max(0L, 6000L - playTime / 100L) : 0);
        if (GameFlow.getMode() == 0) {
            MissionCanvas.timeStamps[getLevelNumber() - 1] = System.currentTimeMillis();
        }
    }

    /**
     * Forgets the play, ready for the next mission.
     */
    public static void dispose() {
        textVisible = optionsVisible = waitingInput = blinkerVisible = false;
        finished = quitting = delayedQuit = running = shaking = false;
        lives = checkpoint = musicPause = statusFlash = timeLeft = optionTime = 0;
        mood = false;
        playTime = 0L;
        middleImage = textImage = panel = messageBox = null;
        animLength[0] = animFrame[0] = 0;
        lowerButtonPos[0].set(MathUtil.ZERO);
        lowerButtonPos[1].set(MathUtil.ZERO);
        buttonCount = 0;
        resetButtons();
        GameFlow.clearMode();
    }

    public static void resetButtons() {
        for (int row = 0; row < MAX_BUTTONS; row++) {
            buttonPos[row][0].set(MathUtil.ZERO);
            buttonPos[row][1].set(MathUtil.ZERO);
            buttonSize[row].set(MathUtil.ZERO);
            buttonImage[row] = 0;
            buttonState[row] = 0;
        }
        selected = -1;
    }

    public static void applyStats(int lives, boolean mood) {
        GameScreen.lives = lives;
        GameScreen.mood = mood;
        checkpoint = lives;
        repaintAll = true;
    }

    /**
     * An item block changed the status: it blinks for a moment.
     */
    public static void refreshStatus() {
        statusFlash = STATUS_FLASH;
        repaintAll = true;
    }

    /**
     * @return <b>true</b> when the mission's last picture stays up a while before the result.
     */
    public static boolean isAutoQuit() {
        return middleImage != null;
    }

    public static void setTextVisible(boolean value) {
        textVisible = value;
    }

    public static void setOptionsVisible(boolean value) {
        optionsVisible = value;
    }

    /**
     * An option waits for its answer; the blinker starts on the option's button or its symbols.
     */
    public static void setWaitingInput(boolean value) {
        waitingInput = value;
        if (value) {
            selected = blinkerOnButton ? buttonAt(toPixels(animationPos[0][0]), toPixels(animationPos[0][1])) : -1;
        }
    }

    public static void setBlinkerVisible(boolean value) {
        blinkerVisible = value;
    }

    /**
     * @param time the option's time in ms, 0 for none.
     */
    public static void setOptionTime(int time) {
        optionTime = timeLeft = time;
        shaking = false;
    }

    public static void setMiddleImage(Image image) {
        middleImage = image;
    }

    public static void setTextImage(Image image) {
        textImage = image;
    }

    /**
     * Taps let go on the soft-key row: the left half asks for the left label's action, the right
     * half for the right one's.
     */
    public static void update() {
        backRequested = false;
        menuRequested = false;
        InputHandler.readTouchRelease(touch);
        if (touch[1] > 210) {
            if (touch[0] < 160) {
                backRequested = MissionCanvas.primaryOverlay != 0;
            } else {
                menuRequested = MissionCanvas.secondaryOverlay != 0;
            }
        }
    }

    /**
     * The player's input in state 7.
     */
    public static void readPlayInput() {
        update();
        boolean fire = pressed(FIRE, InputHandler.isFire());
        boolean left = pressed(LEFT, InputHandler.isLeft());
        boolean right = pressed(RIGHT, InputHandler.isRight());
        boolean softLeft = pressed(SOFT_LEFT, InputHandler.isSoftLeft()) || backRequested;
        boolean softRight = pressed(SOFT_RIGHT, InputHandler.isSoftRight()) || menuRequested;
        if (softLeft && MissionCanvas.primaryOverlay == 6) {
            // The same as the phone hiding the game: the pause menu
            SherlockHolmesMidlet.ms_vMain.hideNotify();
            return;
        }
        if (finished) {
            if (softRight) {
                GameFlow.skipText();
            }
            return;
        }
        if (!GameFlow.isFadedOut()) {
            return;
        }
        if (textVisible) {
            if (fire || touch[1] >= PANEL_Y && touch[1] < PANEL_Y + PANEL_HEIGHT) {
                GameFlow.updateText();
                repaintBottom = true;
            } else if (softRight) {
                GameFlow.skipText();
            }
        } else if (optionsVisible && waitingInput && buttonCount > 0) {
            if (left) {
                selected = selected <= 0 ? buttonCount - 1 : selected - 1;
            }
            if (right) {
                selected = (selected + 1) % buttonCount;
            }
            int tapped = touch[1] == -1 ? -1 : buttonAt(touch[0], touch[1]);
            if (tapped != -1) {
                choose(tapped);
            } else if (fire && selected != -1) {
                choose(selected);
            }
        }
    }

    /**
     * The player's input in state 8: the message is closed by fire, a tap or the right soft key.
     */
    public static void readMessageInput() {
        update();
        boolean fire = pressed(FIRE, InputHandler.isFire());
        boolean softRight = pressed(SOFT_RIGHT, InputHandler.isSoftRight()) || menuRequested;
        if ((fire || softRight || touch[1] != -1 && touch[1] <= 210) && GameFlow.isFadedOut()) {
            GameFlow.handleEnd();
        }
    }

    /**
     * @return <b>true</b> on the first frame a key is down.
     */
    private static boolean pressed(int key, boolean down) {
        boolean first = down && !held[key];
        held[key] = down;
        return first;
    }

    /**
     * The answer to an option: a right one moves on, a wrong one costs a life.
     */
    private static void choose(int button) {
        selected = button;
        if (buttonState[button] == 1) {
            GameFlow.skipText();
            return;
        }
        lives--;
        repaintAll = true;
        if (lives <= 0) {
            GameFlow.startMode1();
        } else if (mood) {
            GameFlow.startMode3();
        } else {
            musicPause = MUSIC_PAUSE;
            GameFlow.abortScript();
        }
    }

    /**
     * @return the button under a point, -1 for none.
     */
    private static int buttonAt(int x, int y) {
        for (int row = 0; row < buttonCount; row++) {
            int left = toPixels(buttonPos[row][0]);
            int top = toPixels(buttonPos[row][1]);
            int size = toPixels(buttonSize[row]);
            if (x >= left && x < left + size && y >= top && y < top + size) {
                return row;
            }
        }
        return -1;
    }

    /**
     * Runs a frame of state 7.
     */
    public static void runPlayFrame() {
        long now = System.currentTimeMillis();
        // Play again after a quit screen is a new mission.
        if (quitting) {
            dispose();
        }
        if (!running) {
            running = true;
            lastTimeStamp = now;
        }
        int elapsed = (int) (now - lastTimeStamp);
        lastTimeStamp = now;
        GameFlow.update();
        GameFlow.updateFadeScreen();
        if (!finished) {
            step(elapsed);
        }
    }

    /**
     * Runs a frame of state 8, as in state 7.
     */
    public static void runMessageFrame() {
        runPlayFrame();
    }

    /**
     * The pause menu is up: the play timers stand still.
     */
    public static void leavePlaying() {
        running = false;
        lastTimeStamp = System.currentTimeMillis();
        // A key still down when play comes back acts only once it is let go and pressed again.
        for (int key = 0; key < held.length; key++) {
            held[key] = true;
        }
    }

    private static void step(int elapsed) {
        playTime += elapsed;
        frameTimer.set(frameTimer.addOffset(elapsed));
        musicPause = musicPause > elapsed ? musicPause - elapsed : 0;
        statusFlash = statusFlash > elapsed ? statusFlash - elapsed : 0;
        animationTime += elapsed;
        while (animationTime >= ANIMATION_TIME) {
            animationTime -= ANIMATION_TIME;
            animFrame[0] = animFrame[0] + 1 < animLength[0] ? animFrame[0] + 1 : 0;
        }
        // The option's time runs only while it waits for the player.
        if (waitingInput && timeLeft > 0 && GameFlow.isFadedOut()) {
            timeLeft -= elapsed;
            shaking = timeLeft <= optionTime >> 2;
            if (timeLeft <= 0) {
                timeLeft = 0;
                shaking = false;
                GameFlow.startMode2();
            }
        }
    }

    /**
     * @return how far the moving picture has gone: moveCount steps of moveSpeed over moveDuration
     *         ms, never past moveOffset.
     */
    private static int moved() {
        if (middleImageType == 0) {
            return 0;
        }
        long time = toPixels(frameTimer);
        long steps = moveDuration <= 0 || time >= moveDuration ? moveCount : time * moveCount / moveDuration;
        return (int) Math.min(toPixels(moveSpeed.mul(steps)), toPixels(moveOffset));
    }

    public static void draw(Graphics g) {
        Assets.loadImages();
        if (repaintAll) {
            frameTimer.set(MathUtil.ZERO);
            repaintAll = false;
        }
        g.setClip(0, 0, 320, 240);
        g.setColor(0, 0, 0);
        g.fillRect(0, 0, 320, 240);
        if (Assets.sceneImage != null) {
            g.drawImage(Assets.sceneImage, 0, 0, 0);
        }
        int shift = moved();
        if (middleImage != null) {
            int x = toPixels(middleX) + shift;
            int y = toPixels(middleY);
            int height = middleImage.getHeight();
            int frame = 0;
            // A strip of frames middleSize high; a still picture cycles through middleFrames of them.
            if (middleSize > 0 && middleSize < height) {
                int frames = Math.min(middleFrames, height / middleSize);
                frame = middleImageType == 0 && frames > 1 ? toPixels(frameTimer) / FRAME_TIME % frames : 0;
                height = middleSize;
            }
            g.drawRegion(middleImage, 0, frame * height, middleImage.getWidth(), height, Sprite.TRANS_NONE, x, y, 0);
        }
        if (animLength[0] > 0 && Assets.animationSprite != null) {
            int columns = Assets.animationSprite.getRawFrameCount() >> 1;
            Assets.animationSprite.setFrame(animType[0] % 2 * columns + animFrame[0] % columns);
            Assets.animationSprite.setPosition(toPixels(animationPos[0][0]), toPixels(animationPos[0][1]));
            Assets.animationSprite.paint(g);
        }
        if (Assets.lowerButtonImage != null && toPixels(lowerButtonPos[1]) > 0) {
            g.drawImage(Assets.lowerButtonImage, toPixels(lowerButtonPos[0]) + shift, toPixels(lowerButtonPos[1]), 0);
        }
        if (optionsVisible) {
            drawButtons(g);
        }
        if (repaintBottom) {
            if (MissionCanvas.gameState == 8) {
                messageBox = render(BOX_WIDTH, BOX_HEIGHT, null, Assets.messageFont, (BOX_WIDTH >> 1), 8, (byte) 1);
            } else if (textVisible) {
                panel = render(PANEL_WIDTH, PANEL_HEIGHT, textImage, Assets.textFont,
                        PANEL_WIDTH - 8 - TextLayout.textWidth, 8, (byte) 0);
            }
            repaintBottom = false;
        }
        if (textVisible && panel != null) {
            g.drawImage(panel, PANEL_X, PANEL_Y, 0);
        }
        if (MissionCanvas.gameState == 8 && messageBox != null) {
            g.drawImage(messageBox, BOX_X, BOX_Y, 0);
        }
        // Lives at the left, mood at the right; they blink a while after an item changed them.
        if (Assets.lifeImage != null && (statusFlash == 0 || System.currentTimeMillis() % 300L < 200L)) {
            for (int life = 0; life < lives; life++) {
                g.drawImage(Assets.lifeImage, 4 + life * 16, 4, 0);
            }
            Assets.moodSprite.setFrame(mood ? 1 : 0);
            Assets.moodSprite.setPosition(304, 4);
            Assets.moodSprite.paint(g);
        }
        GameFlow.drawFadeScreen(g);
    }

    private static void drawButtons(Graphics g) {
        for (int row = 0; row < buttonCount; row++) {
            Image image = Assets.buttonImages == null || buttonImage[row] < 0 || buttonImage[row] >= Assets.buttonImages.length
                    ? null : Assets.buttonImages[buttonImage[row]];
            int x = toPixels(buttonPos[row][0]);
            int y = toPixels(buttonPos[row][1]);
            int size = toPixels(buttonSize[row]);
            if (image != null) {
                g.drawRegion(image, 0, 0, Math.min(size, image.getWidth()), Math.min(size, image.getHeight()),
                        Sprite.TRANS_NONE, x, y, 0);
            }
            g.setColor(207, 224, 224);
            g.drawRect(x, y, size - 1, size - 1);
        }
        if (blinkerVisible && Assets.blinkerImage != null && System.currentTimeMillis() % 600L < 400L) {
            int x, y;
            if (selected == -1) {
                x = toPixels(blinkerX);
                y = toPixels(blinkerY);
            } else {
                int half = toPixels(buttonSize[selected]) >> 1;
                x = toPixels(buttonPos[selected][0]) + half;
                y = toPixels(buttonPos[selected][1]) + half;
            }
            g.drawImage(Assets.blinkerImage, x, y, Graphics.HCENTER | Graphics.VCENTER);
        }
    }

    /**
     * Draws what TextLayout holds on a panel of its own, so it stays as it is while the pause menu
     * lays out its rows.
     */
    private static Image render(int width, int height, Image background, Sprite font,
            int x, int y, byte align) {
        Image image = Image.createImage(width, height);
        Graphics g = image.getGraphics();
        g.setColor(32, 32, 48);
        g.fillRect(0, 0, width, height);
        if (background != null) {
            g.drawImage(background, 0, 0, 0);
        }
        g.setColor(207, 224, 224);
        g.drawRect(0, 0, width - 1, height - 1);
        TextLayout.drawText(g, font, x, y, align, Assets.language);
        return image;
    }
}

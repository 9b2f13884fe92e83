package unnamed;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Vector;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Pictures, text tables and settings shared by the screens. The menu pictures are loaded in the
 * menu states, the play pictures in states 7 and 8, the soft-key labels in both.
 */
public final class Assets {
    /**
     * Every picture: its file under /img/ and its size; for a sprite, the size of one frame, the
     * file holding its frames side by side (the middle pictures hold theirs one under the other).
     */
    private static final String[] FILES = { "title", "background", "footer_left", "footer_middle",
            "footer_right", "logo", "item", "item_selected", "panel", "panel_border_h", "panel_border_v",
            "banner", "scroll", "arrow", "corner", "glyphs", "glyphs_small", "edge", "label_ok", "label_back",
            "label_continue", "label_menu", "label_skip", "label_pause", "font_text", "font_message",
            "animation", "lower_button", "blinker", "life", "mood", "scene", "middle", "text", "button" };
    private static final int[] WIDTHS = { 200, 32, 48, 224, 48, 200, 160, 160, 16, 16, 4, 320, 20, 16, 12,
            10, 8, 64, 48, 48, 48, 48, 48, 48, 8, 8, 24, 40, 56, 12, 12, 320, 96, 304, 48 };
    private static final int[] HEIGHTS = { 100, 32, 24, 24, 24, 40, 30, 30, 16, 4, 16, 48, 10, 16, 12, 14,
            10, 26, 18, 18, 18, 18, 18, 18, 10, 12, 24, 16, 56, 12, 12, 146, 100, 56, 48 };
    private static final int TITLE = 0, BACKGROUND = 1, FOOTER_LEFT = 2, FOOTER_MIDDLE = 3, FOOTER_RIGHT = 4,
            LOGO = 5, ITEM = 6, ITEM_SELECTED = 7, PANEL = 8, PANEL_BORDER_H = 9, PANEL_BORDER_V = 10,
            BANNER = 11, SCROLL = 12, ARROW = 13, CORNER = 14, GLYPHS = 15, SMALL_GLYPHS = 16, EDGE = 17,
            LABEL = 18, TEXT_FONT = 24, MESSAGE_FONT = 25, ANIMATION = 26, LOWER_BUTTON = 27, BLINKER = 28,
            LIFE = 29, MOOD = 30, SCENE = 31, MIDDLE = 32, TEXT = 33, BUTTON = 34;
    /** Pictures that texts and buttons may name, by id 1.., and button pictures by id 0... */
    private static final int PICTURE_IDS = 3;
    /** Language folders by language id: English, Spanish, French, Bengali, Arabic. */
    private static final String[] FOLDERS = { "en/", "es/", "fr/", "bn/", "ar/" };
    private static final String[] LOCALES = { "en", "es", "fr", "bn", "ar" };

    /** Factor from script coordinates to the 320x240 buffer. */
    public static final long scale = 1L;
    /** The chosen language id, -1 until one is chosen. */
    public static byte language = -1;
    /** The language ids the device can draw; MissionCanvas fills it. */
    public static int[] languages;
    public static int languageCount = 2;
    /** The text table loaded last, one string a line. */
    public static String[] strings;
    public static boolean soundEnabled;
    public static boolean hasOverlay;

    public static Image titleImage, backgroundTile, footerLeft, footerMiddle, footerRight, logoImage, itemIcon,
            selectedIcon, panelTile, panelBorderH, panelBorderV, edgeImage, bannerImage;
    public static Image overlayImg1, overlayImg2, overlayImg3, overlayImg4, overlayImg5, overlayImg6;
    public static Sprite scrollSprite, arrowSprite, cornerSprite, glyphs, smallGlyphs, textFont, messageFont;

    // Play pictures, drawn by GameScreen
    static Sprite animationSprite, moodSprite;
    static Image lowerButtonImage, blinkerImage, lifeImage, sceneImage;
    static Image[] buttonImages;
    private static Image[] middleImages;
    private static Image[] textImages;
    /** Mission whose scene is loaded. */
    private static int sceneMission;

    private static Image image(int picture) {
        return image(FILES[picture]);
    }

    private static Image image(String file) {
        try {
            return Image.createImage("/img/" + file + ".png");
        } catch (Exception e) {
            System.out.println("Picture " + file + " not loaded: " + e);
            return null;
        }
    }

    private static Sprite sprite(int picture) {
        return new Sprite(image(picture), WIDTHS[picture], HEIGHTS[picture]);
    }

    /**
     * Loads what the current state draws and is not loaded yet.
     */
    public static void loadImages() {
        if (!hasOverlay) {
            edgeImage = image(EDGE);
            overlayImg1 = image(LABEL);
            overlayImg2 = image(LABEL + 1);
            overlayImg3 = image(LABEL + 2);
            overlayImg4 = image(LABEL + 3);
            overlayImg5 = image(LABEL + 4);
            overlayImg6 = image(LABEL + 5);
            hasOverlay = true;
        }
        if (MissionCanvas.gameState == 7 || MissionCanvas.gameState == 8) {
            if (textFont == null) {
                textFont = sprite(TEXT_FONT);
                messageFont = sprite(MESSAGE_FONT);
                animationSprite = sprite(ANIMATION);
                moodSprite = sprite(MOOD);
                lowerButtonImage = image(LOWER_BUTTON);
                blinkerImage = image(BLINKER);
                lifeImage = image(LIFE);
                buttonImages = new Image[PICTURE_IDS];
                middleImages = new Image[PICTURE_IDS];
                textImages = new Image[PICTURE_IDS];
                for (int id = 0; id < PICTURE_IDS; id++) {
                    buttonImages[id] = image(FILES[BUTTON] + id);
                    middleImages[id] = image(FILES[MIDDLE] + (id + 1));
                    textImages[id] = image(FILES[TEXT] + (id + 1));
                }
            }
            if (sceneImage == null || sceneMission != GameScreen.getLevelNumber()) {
                refresh();
            }
        } else if (glyphs == null) {
            titleImage = image(TITLE);
            backgroundTile = image(BACKGROUND);
            footerLeft = image(FOOTER_LEFT);
            footerMiddle = image(FOOTER_MIDDLE);
            footerRight = image(FOOTER_RIGHT);
            logoImage = image(LOGO);
            itemIcon = image(ITEM);
            selectedIcon = image(ITEM_SELECTED);
            panelTile = image(PANEL);
            panelBorderH = image(PANEL_BORDER_H);
            panelBorderV = image(PANEL_BORDER_V);
            bannerImage = image(BANNER);
            scrollSprite = sprite(SCROLL);
            arrowSprite = sprite(ARROW);
            cornerSprite = sprite(CORNER);
            glyphs = sprite(GLYPHS);
            smallGlyphs = sprite(SMALL_GLYPHS);
        }
    }

    /**
     * Frees every picture; loadImages brings back what the state then needs.
     */
    public static void unloadImages() {
        titleImage = backgroundTile = footerLeft = footerMiddle = footerRight = logoImage = itemIcon = null;
        selectedIcon = panelTile = panelBorderH = panelBorderV = bannerImage = null;
        scrollSprite = arrowSprite = cornerSprite = glyphs = smallGlyphs = null;
        edgeImage = overlayImg1 = overlayImg2 = overlayImg3 = overlayImg4 = overlayImg5 = overlayImg6 = null;
        hasOverlay = false;
        unloadGame();
    }

    /**
     * Frees the play pictures.
     */
    public static void unloadGame() {
        textFont = messageFont = animationSprite = moodSprite = null;
        lowerButtonImage = blinkerImage = lifeImage = sceneImage = null;
        buttonImages = middleImages = textImages = null;
    }

    /**
     * Makes the pictures of the mission being played ready.
     */
    public static void refresh() {
        sceneMission = GameScreen.getLevelNumber();
        sceneImage = image(FILES[SCENE] + sceneMission);
    }

    /**
     * Back to screen n's text table (0, the menus) and the pictures of the current state.
     */
    public static void loadScreen(int n) {
        loadTexts(n);
        loadImages();
    }

    /**
     * Frees everything at shutdown.
     */
    public static void disposeAll() {
        unloadImages();
        strings = null;
        languages = null;
    }

    /**
     * @return the picture a text names beside it, null for an id with no picture.
     */
    public static Image getMiddleImage(int id) {
        return id < 1 || id > PICTURE_IDS || middleImages == null ? null : middleImages[id - 1];
    }

    /**
     * @return the panel a text names under it, null for an id with no picture.
     */
    public static Image getTextImage(int id) {
        return id < 1 || id > PICTURE_IDS || textImages == null ? null : textImages[id - 1];
    }

    /**
     * The folder of the current language, language 0's while none is chosen.
     */
    public static String resourcePrefix() {
        return FOLDERS[language < 0 ? 0 : language];
    }

    /**
     * Loads text table n of the current language into strings.
     */
    public static void loadTexts(int n) {
        Vector lines = new Vector();
        try {
            InputStream in = Assets.class.getResourceAsStream("/" + resourcePrefix() + "text" + n + ".txt");
            InputStreamReader reader = new InputStreamReader(in, "UTF-8");
            StringBuffer line = new StringBuffer();
            int c;
            while ((c = reader.read()) != -1) {
                if (c == '\n') {
                    lines.addElement(line.toString());
                    line.setLength(0);
                } else if (c != '\r') {
                    line.append((char) c);
                }
            }
            if (line.length() > 0) {
                lines.addElement(line.toString());
            }
            reader.close();
        } catch (Exception e) {
            System.out.println("Text table " + n + " not loaded: " + e);
        }
        strings = new String[lines.size()];
        lines.copyInto(strings);
    }

    /**
     * Chooses the language of microedition.locale when it is listed, else language 0.
     */
    public static void selectDefaultLanguage() {
        language = 0;
        String locale = System.getProperty("microedition.locale");
        for (int index = 0; locale != null && index < languageCount; index++) {
            if (locale.startsWith(LOCALES[languages[index]])) {
                language = (byte) languages[index];
            }
        }
    }

    /**
     * Keeps in the list only the languages whose texts are shipped.
     */
    public static void buildLanguages() {
        int kept = 0;
        for (int index = 0; index < languageCount; index++) {
            InputStream texts = Assets.class.getResourceAsStream("/" + FOLDERS[languages[index]] + "text0.txt");
            if (texts != null) {
                languages[kept++] = languages[index];
                try {
                    texts.close();
                } catch (java.io.IOException e) {}
            }
        }
        languageCount = kept;
    }

    /**
     * Marks the entries past the list's end as no language.
     */
    public static void resetLanguages() {
        for (int index = languageCount; index < languages.length; index++) {
            languages[index] = -1;
        }
    }
}

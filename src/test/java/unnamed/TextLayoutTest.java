package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

public class TextLayoutTest {
    @BeforeClass
    public static void still() {
        Phone.startStill();
        Assets.loadImages();
    }

    private static String[] lines() {
        return (String[]) Phone.get(TextLayout.class, "lines");
    }

    private static int lineCount() {
        return ((Integer) Phone.get(TextLayout.class, "lineCount")).intValue();
    }

    @Test
    public void wrapsWholeWordsWithinTheWidth() {
        // 10 px glyphs in 80 px: eight characters a line.
        TextLayout.setText("aaa bbb ccc ddd eeeeeeeeee f", Assets.glyphs, 80, 200, 0);
        assertEquals(4, lineCount());
        assertEquals("aaa bbb", lines()[0]);
        assertEquals("ccc ddd", lines()[1]);
        assertEquals("eeeeeeeeee ", lines()[2]);
        assertEquals("f", lines()[3]);
    }

    @Test
    public void pagesAndClampsTheScroll() {
        // Pitch 21 px: 42 px holds two of the five lines.
        TextLayout.setText("aa bb cc dd ee", Assets.glyphs, 20, 42, 0);
        assertEquals(5, lineCount());
        assertTrue(TextLayout.isAtTop());
        assertFalse(TextLayout.isAtBottom());
        TextLayout.scrollDown();
        TextLayout.scrollDown();
        TextLayout.scrollDown();
        assertTrue(TextLayout.isAtBottom());
        TextLayout.scrollDown();
        assertEquals(3, TextLayout.scrollTo((byte) 100));
        TextLayout.scrollUp();
        assertFalse(TextLayout.isAtTop());
        assertEquals(0, TextLayout.scrollTo((byte) -5));
        assertTrue(TextLayout.isAtTop());
        // Shorter than a page: nothing to scroll.
        TextLayout.setText("aa", Assets.glyphs, 20, 42, 0);
        assertTrue(TextLayout.isAtBottom());
        assertEquals(0, TextLayout.scrollTo((byte) 2));
        // More lines than a byte counts, paged to the last one.
        StringBuffer text = new StringBuffer("aa");
        for (int i = 1; i < 140; i++) {
            text.append(" aa");
        }
        TextLayout.setText(text.toString(), Assets.glyphs, 20, 42, 0);
        assertEquals(140, lineCount());
        for (int i = 0; i < 138; i++) {
            TextLayout.scrollDown();
        }
        assertTrue(TextLayout.isAtBottom());
        assertEquals(138, TextLayout.scrollTo(200));
    }

    @Test
    public void bengaliAndArabicUseTheSystemFont() {
        String text = "ab cd ef gh ij kl mn op qr st";
        int width = TextLayout.font.charWidth('M') * 6;
        TextLayout.setText(text, null, width, 1000, 3);
        int bengaliLines = lineCount();
        assertEquals((bengaliLines - 1) * (TextLayout.font.getHeight() * 3 / 2) + TextLayout.font.getHeight(),
                TextLayout.textHeight);
        // Arabic fits half as many characters again on a line.
        TextLayout.setText(text, null, width, 1000, 4);
        assertTrue(lineCount() < bengaliLines);
        // A word longer than a line, on a page taller than the text, is drawn.
        TextLayout.setText("abcdefghijklmnop q", null, width, 1000, 3);
        TextLayout.drawText(Image.createImage(320, 240).getGraphics(), null, 0, 0, (byte) 0, 3);
    }
}

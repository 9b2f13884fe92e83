/*
 * Wraps a string into lines and draws one page of them, either with a sprite sheet holding one
 * frame per glyph or, for font face IDs 3 and 4, with a Font. All layout state is static and
 * shared: setText fills lines, lineCount, linesPerPage and charsPerLine, the scroll methods move
 * firstLine within that range, and drawText paints linesPerPage lines starting at firstLine.
 * setText must run before drawText and again whenever the text or area changes, with the same face
 * ID passed to both. A static initializer probes the default font for script support.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class TextLayout {
	/**
	 * Wrapped lines from the last setText; drawText reads them, so setText must be called first.
	 */
	private static String lines[];
	private static int lineCount=1;
	private static byte linesPerPage = 1;
	private static byte charsPerLine = 1;
	/**
	 * Index of the top visible line, kept between 0 and lineCount minus linesPerPage by the scroll
	 * methods.
	 */
	private static int firstLine = 0;
	private static int color = 0xffffffff;
	/**
	 * Only read here; it must be assigned elsewhere before faces 3 or 4 are laid out or drawn, or
	 * those calls lay out and draw nothing.
	 */
	public static Font font;
	/**
	 * Pixel height of the visible block from the last layout: rows on the first page minus one,
	 * times the row pitch, plus one row height.
	 */
	public static int textHeight;
	public static int textWidth;
	public static final boolean arabicSupported;
	public static final boolean bengaliSupported;
	static
	{
		String latin = "!!!!!!!!!!";
		
		// Same ten '!' as latin, preceded by escaped non-Latin characters. If the font draws nothing
		// for those characters, both images come out identical.
		String arabic = "\u0627\u0644\u0645\u0633\u062D!!!!!!!!!!";
		
		// Renders both strings and compares the resulting pixels
		Image arabicImage = Image.createImage(Font.getDefaultFont().getHeight(), Font.getDefaultFont().getHeight());
		Image latinImage = Image.createImage(Font.getDefaultFont().getHeight(), Font.getDefaultFont().getHeight());		
		arabicImage.getGraphics().drawString(arabic, 0, 0, 0);
		latinImage.getGraphics().drawString(latin, 0, 0, 0);

		int arabicPixels[] = new int[arabicImage.getWidth()*arabicImage.getHeight()];
		int latinPixels[] = new int[latinImage.getWidth()*latinImage.getHeight()];
		
		arabicImage.getRGB(arabicPixels, 0, arabicImage.getWidth(), 0, 0, arabicImage.getWidth(), arabicImage.getHeight());
		latinImage.getRGB(latinPixels, 0, latinImage.getWidth(), 0, 0, latinImage.getWidth(), latinImage.getHeight());
		boolean arabicFailed = true;
		for (int j=0;j<arabicPixels.length;j++)
		{
			if (arabicPixels[j] != latinPixels[j])
			{
				arabicFailed = false;
				break;
			}
		}
		// Two distinct characters measuring the same width is taken as the font lacking them, as
		// happens when both fall back to one placeholder glyph.
		bengaliSupported = 
			Font.getDefaultFont().stringWidth(String.valueOf((char)2551)) != Font.getDefaultFont().stringWidth(String.valueOf((char)2437));
		arabicSupported = Font.getDefaultFont().stringWidth(String.valueOf('\u0627')) != Font.getDefaultFont().stringWidth(String.valueOf('\u0628'));
	}
	/**
	 * Maps a character to a sprite frame and paints it at x, y. Letters of either case share
	 * frames 0 to 25, and '1' to '9' map to 26 to 34 (for '7', 55 - 23 = 32). The switch then
	 * overrides the frame for '0', punctuation and symbols. Accented letters paint their base
	 * letter first and then set an accent frame, which is painted over it at the same position.
	 */
	private static void drawGlyph(Graphics g, char c, Sprite s, int x, int y) {
		int frame = -1;
		if (c >= '1' && c <= '9') {
			frame = c - 23;
		} 
		if (c >= 'a' && c <= 'z') {
			frame = c -97;
		} 
		if (c >= 'A' && c <= 'Z') {
			frame = c - 65;
		}
		switch (c) {
		
		case '€' : case '$' : case '£' : frame = 53; break;
		case '0': frame = 35; break;
		case ' ': frame = -1; break;
		case ';': frame = 39; break;
		case ',': frame = 38; break;
		case '.': frame = 37; break;
		case '©': frame= 55; break;
		
		case '?': frame= 48; break;
		case '"': frame= 42; break;
		case ':': frame= 40; break;
		case '\'': frame= 41; break;
		case '-': frame= 52; break;
		case '!': frame= 46; break;
		case '/': frame= 49; break;
		case '+': frame= 51; break;
		case '*': frame= 50; break;
		case '¿': frame= 47; break;
		case '¡': frame= 45; break;
		case 'À': case 'à' : drawGlyph(g, 'A', s, x, y); frame = 43; break;
		case 'È': case 'è' : drawGlyph(g, 'E', s, x, y); frame = 43; break;
		case 'Ì': case 'ì' : drawGlyph(g, 'I', s, x, y); frame = 43; break;
		case 'Ò': case 'ò' : drawGlyph(g, 'O', s, x, y); frame = 43; break;
		case 'Ù': case 'ù' :  drawGlyph(g, 'U', s, x, y); frame = 43; break;
		case 'á':  case 'Á': drawGlyph(g, 'A', s, x, y); frame = 41; break;
		case 'é':  case 'É': drawGlyph(g, 'E', s, x, y); frame = 41; break;
		case 'í':  case 'Í': drawGlyph(g, 'I', s, x, y); frame = 41; break;
		case 'ó':  case 'Ó': drawGlyph(g, 'O', s, x, y); frame = 41; break;
		case 'ú':  case 'Ú': drawGlyph(g, 'U', s, x, y); frame = 41; break;
		case 'â':  case 'Â': drawGlyph(g, 'A', s, x, y); frame = 44; break;
		case 'ê':  case 'Ê': drawGlyph(g, 'E', s, x, y); frame = 44; break;
		case 'î':  case 'Î': drawGlyph(g, 'I', s, x, y); frame = 44; break;
		case 'ô':  case 'Ô': drawGlyph(g, 'O', s, x, y); frame = 44; break;
		case 'û':  case 'Û': drawGlyph(g, 'U', s, x, y); frame = 44; break;
		case 'ü':  case 'Ü': drawGlyph(g, 'U', s, x, y); frame = 42; break;
		case 'ï':  case 'Ï': drawGlyph(g, 'I', s, x, y); frame = 42; break;
		case 'ë':  case 'Ë': drawGlyph(g, 'E', s, x, y); frame = 42; break;
		case 'ö':  case 'Ö': drawGlyph(g, 'O', s, x, y); frame = 42; break;
		case 'ä':  case 'Ä': drawGlyph(g, 'A', s, x, y); frame = 42; break;
		// Cedilla paints C, then a comma shifted down by one eighth of the sprite height; frame
		// stays -1 so nothing more is drawn.
		case 'ç':  case 'Ç': drawGlyph(g, 'C', s, x, y); 
		                        drawGlyph(g, ',', s, x, y+(s.getHeight()>>3)); frame = -1; break;
		case 'ã':  case 'Ã': 
			   drawGlyph(g, 'A', s, x, y); frame = 36; break;
		case 'ñ': case 'Ñ': 
			   drawGlyph(g, 'N', s, x, y); frame = 36; break;
		case 'õ': case 'Õ': 
			   drawGlyph(g, 'O', s, x, y); frame = 36; break;
		default:
			// Unlisted characters keep frame -1 and are skipped; those above 'z' are logged too.
			if (c > 'z') {
				System.out.println("Character " + c + ":" + (int)c + " is not in the list");
				frame = -1;
			}
			break;
	    }
		if (frame != -1) {
			s.setFrame(frame);
			s.setPosition(x, y);
			s.paint(g);
		}
	}
	/**
	 * True when the whole text fits on one page or the window already shows the last page.
	 */
	public static boolean isAtBottom() {
		if ((lineCount <= linesPerPage || firstLine == lineCount-linesPerPage)) {
			return true;
		}
		return false;
	}
	public static boolean isAtTop() {
		if (firstLine== 0) {
			return true;
		}
		return false;
	}
	/**
	 * Clamps the requested line to 0..lineCount-linesPerPage and returns the result. With 10 lines
	 * and 4 per page, 8 gives 6 and -3 gives 0. With 2 lines and 4 per page the upper bound is -2,
	 * so the last check brings it back to 0.
	 */
	public static int scrollTo(int line) {
		firstLine = (line < 0) ? 0 : line;
		firstLine = (firstLine > lineCount - linesPerPage) ? lineCount - linesPerPage : firstLine;
		
		if (firstLine < 0) {
			firstLine = 0;
		}
		
		return firstLine;
	}
	public static void scrollDown() {
		if (firstLine < lineCount-linesPerPage) {
			firstLine++;
		}
	}
	public static void scrollUp() {
		if (firstLine > 0) {
			firstLine--;
		}
	}
	/**
	 * Lays out the text for later drawing. Faces 3 and 4 go to layoutText; otherwise a null sprite
	 * leaves all previous state untouched.
	 */
	public static void setText(String theText, Sprite charImage, int displayWidth, int displayHeight, int fontFaceID) {
		if (fontFaceID == 4  || fontFaceID == 3) {
			layoutText(theText, displayWidth, displayHeight, fontFaceID);
			return;
		}
		if (charImage != null) {
			textWidth = displayWidth;
			if (lines!= null) {
				lines = null;
			}
			
			// Glyphs are fixed width and rows step by one and a half glyph heights. A 176 by 60
			// area with 8 by 8 glyphs gives 22 characters per line and 60 / 12 = 5 lines per page.
			charsPerLine = (byte)(displayWidth / charImage.getWidth());
			linesPerPage = (byte)(displayHeight / (charImage.getHeight() + (charImage.getHeight()>>1)));
			
			if (linesPerPage == 0 && theText.length() != 0) {
				linesPerPage = 1;
			}
			// The first pass only estimates the line count to size the array. j counts characters
			// on the current line, skipping leading spaces, and lastSpace remembers j at the
			// latest space. On overflow, the characters after that space carry over onto a new
			// line.
			lineCount = 1;
			firstLine = 0;
			int j = 0;
			int lastSpace = 0;
			
			for (int i=0; i< theText.length(); i++) {
				if (!(j==0 && theText.charAt(i)==' ')) {
					j++;
				}
				if (theText.charAt(i) == ' ') {
					lastSpace = j;
				}
				if (j > charsPerLine) {
					j += -lastSpace;
					lineCount++; 
				}
			}
			// For 3 lines of 8-pixel glyphs: 2 * 12 + 8 = 32 pixels.
			textHeight = ((((linesPerPage < lineCount) ? linesPerPage : lineCount)-1) * ((charImage.getHeight() + (charImage.getHeight()>>1))))
			+ (charImage.getHeight());
			lines = new String[lineCount];
		    
			int index;
			String last=theText;
			int lIndex = 0;
			
			if (lines[0] == null) {
				lines[0] = new String("");
			}
			// The second pass places whole words. A word that fits is appended with its trailing
			// space, and a word too long for an empty line is put there anyway and the line is
			// closed. Otherwise the line loses its trailing space and the same word is retried on
			// the next line. The last word, with no space after it, moves to a new line only if
			// the current line is non-empty and too short for it.
			while (lIndex < lineCount && last.length() != 0) {
				if ((index = last.indexOf(" "))!=-1) {
					
					if ((lines[lIndex].length() + index) <= charsPerLine)
					{
						lines[lIndex] = lines[lIndex] + last.substring(0,index+1);
						last = last.substring(index+1);
					}	
					else if (lines[lIndex].length()==0) {
						lines[lIndex] = lines[lIndex] + last.substring(0,index+1);
						last = last.substring(index+1);
						lIndex++;
						if (lines[lIndex] == null) {
							lines[lIndex] = new String("");
						}
					}
					else {
						if (lines[lIndex].charAt( lines[lIndex].length()-1 ) == ' ') {
							lines[lIndex] = lines[lIndex].substring( 0, lines[lIndex].length()-1);
						}
						lIndex++;
						if (lines[lIndex] == null) {
							lines[lIndex] = new String("");
						}
					}
				}
				else {
					if (lines[lIndex].length()!=0 && lines[lIndex].length()+last.length() > charsPerLine)
					{
						if (lines[lIndex].charAt(lines[lIndex].length()-1) == ' ') {
							lines[lIndex] = lines[lIndex].substring(0, lines[lIndex].length()-1);
						}
						lIndex++;
						if (lines[lIndex] == null) {
							lines[lIndex] = new String("");
						}
						lines[lIndex] = lines[lIndex] + last;
						last = "";
					}
					else {
						lines[lIndex] = lines[lIndex] + last;
						last = "";
					}
				}
			}	
			// lineCount becomes the number of lines actually filled, which can differ from the
			// estimate; drawTextImpl bounds its loop by it.
			lineCount = lIndex+1;
			for (int i=lIndex+1; i < lines.length-1;i++) {
				lines[i] = null;
			}
		}
	}

	/**
	 * Font version of the sprite layout in setText. Characters per line come from the width of
	 * 'M', and face 4 allows half as many again (20 becomes 30).
	 */
	private static void layoutText(String theText, int displayWidth, int displayHeight, int fontFaceID) {
		if (font != null) {
			textWidth = displayWidth;
			if (lines!= null) {
				lines = null;
			}
			
			charsPerLine = (byte)(displayWidth / font.charWidth('M'));
			if(fontFaceID == 4 ) {
				charsPerLine = (byte)(charsPerLine*3/2);
			}
			linesPerPage = (byte)(displayHeight / (font.getHeight() + (font.getHeight()>>1)));
			
			if (linesPerPage == 0 && theText.length() != 0) {
				linesPerPage = 1;
			}
			lineCount = 1;
			firstLine = 0;
			int j = 0;
			int lastSpace = 0;
			
			for (int i=0; i< theText.length(); i++) {
				if (!(j==0 && theText.charAt(i)==' ')) {
					j++;
				}
				if (theText.charAt(i) == ' ') {
					lastSpace = j;
				}
				if (j > charsPerLine) {
					j += -lastSpace;
					lineCount++; 
				}
			}
			textHeight = ((((linesPerPage < lineCount) ? linesPerPage : lineCount)-1) * ((font.getHeight() + (font.getHeight()>>1))))
			+ (font.getHeight());
			lines = new String[lineCount];
		    
			int index;
			String last=theText;
			int lIndex = 0;
			
			if (lines[0] == null) {
				lines[0] = new String("");
			}
			while (lIndex < lineCount && last.length() != 0) {
				if ((index = last.indexOf(" "))!=-1) {
					if ((lines[lIndex].length() + index) <= charsPerLine)
					{
						lines[lIndex] = lines[lIndex] + last.substring(0,index+1);
						last = last.substring(index+1);
					}	
					else if (lines[lIndex].length()==0) {
						lines[lIndex] = lines[lIndex] + last.substring(0,index+1);
						last = last.substring(index+1);
						lIndex++;
						if (lines[lIndex] == null) {
							lines[lIndex] = new String("");
						}
					}
					else {
						if (lines[lIndex].charAt( lines[lIndex].length()-1 ) == ' ') {
							lines[lIndex] = lines[lIndex].substring( 0, lines[lIndex].length()-1);
						}
						lIndex++;
						if (lines[lIndex] == null) {
							lines[lIndex] = new String("");
						}
					}
				}
				else {
					if (lines[lIndex].length()!=0 && lines[lIndex].length()+last.length() > charsPerLine)
					{
						if (lines[lIndex].charAt(lines[lIndex].length()-1) == ' ') {
							lines[lIndex] = lines[lIndex].substring(0, lines[lIndex].length()-1);
						}
						// Unlike the sprite path, the last word is dropped when no line is left
						// after the current one.
						if (lIndex <lineCount-1) {
							lIndex++;
							if (lines[lIndex] == null) {
								lines[lIndex] = new String("");
							}
							lines[lIndex] = lines[lIndex] + last;
						}
						last = "";
					}
					else {
						lines[lIndex] = lines[lIndex] + last;
						last = "";
					}
				}
			}	
			lineCount = lIndex+1;
			for (int i=lIndex+1; i < lines.length-1;i++) {
				lines[i] = null;
			}
		}
	}
	
	/**
	 * Paints the lines from firstLine for at most linesPerPage rows. Align 0 starts each line at
	 * x, 1 centres it on x, and 2 ends it at x; faces 3 and 4 go to drawTextImpl.
	 */
	public static void drawText(Graphics g, Sprite charImage, int x, int y, byte align, int fontFaceID) {
		if (fontFaceID == 4  || fontFaceID == 3) {
			drawTextImpl( g, x, y, align, fontFaceID );
			return;
		}
		if (charImage != null) {
		  if (align == 0)
		  {
		    for(int j=firstLine; j < lines.length && j < linesPerPage+firstLine; j++ ) 
			{
				for( int i = 0; lines[j]!=null && i < lines[j].length(); ++i ) {
					drawGlyph( g, lines[j].charAt(i), charImage, x + (i*charImage.getWidth()), y +((j-firstLine)*(charImage.getHeight()+((charImage.getHeight())>>1))));
				}
			}
		  } else if (align == 1)
		  {
			 for(int j=firstLine; j < lines.length && j < linesPerPage+firstLine; j++ ) 
			 {
				for( int i = 0; lines[j]!=null && i < lines[j].length(); ++i ) {
					// Centring shifts left by half the line's pixel width: 10 glyphs 8 pixels wide
					// start at x - 40.
					drawGlyph( g, lines[j].charAt(i), charImage, 
							   x - ((lines[j].length() * charImage.getWidth()) >> 1) + (i*charImage.getWidth()), 
							   y +((j-firstLine)*(charImage.getHeight()+((charImage.getHeight())>>1))));
				}
			 }
		  } else if (align == 2)
		  {
			for(int j=firstLine; j < lines.length && j < linesPerPage+firstLine; j++ ) 
			 {
				for( int i = 0; lines[j]!=null && i < lines[j].length(); ++i ) {
					// Glyph i starts (length - i) widths left of x, so the last glyph ends exactly
					// at x.
					drawGlyph( g, lines[j].charAt(i), charImage, 
								x - ((lines[j].length()-i)*charImage.getWidth()), 
								y +((j-firstLine)*(charImage.getHeight()+((charImage.getHeight())>>1))));
					}
			}
		  }
		}
	}
	/**
	 * Font path of drawText, using the colour from setColor and Graphics anchors for alignment.
	 * Each row is raised by 16% of the font height, (h << 4) / 100, which for h = 20 is 3 pixels.
	 */
	private static void drawTextImpl(Graphics g, int x, int y, byte align, int fontFaceID) {
		g.setColor(color);
		if (font != null) {
		  if (align == 0)
		  {
		    for(int j=firstLine; j < lineCount && j < linesPerPage+firstLine; j++ ) 
			{
				g.drawString(lines[j], 
						     x, 
						     y + ((j-firstLine) * (font.getHeight() + (font.getHeight()>>1))) - (font.getHeight()<<4)/100,
						     Graphics.TOP | Graphics.LEFT);
			}
		  } else if (align == 1)
		  {
			 for(int j=firstLine; j < lineCount && j < linesPerPage+firstLine; j++ ) 
			 {
				g.drawString(lines[j], 
					     x, 
					     y + ((j-firstLine) * (font.getHeight() + (font.getHeight()>>1))) - (font.getHeight()<<4)/100,
					     Graphics.TOP | Graphics.HCENTER);
			 }
		  } else if (align == 2)
		  {
			for(int j=firstLine; j < lineCount && j < linesPerPage+firstLine; j++ ) 
			 {
				g.drawString(lines[j], 
				     x, 
				     y + ((j-firstLine) * (font.getHeight() + (font.getHeight()>>1))) - (font.getHeight()<<4)/100,
				     Graphics.TOP | Graphics.RIGHT);
			}
		  }
		}
	  }
	/**
	 * Packs the channels into an opaque ARGB value with each channel masked to 8 bits, so r =
	 * 0x1FF keeps only 0xFF. Only drawTextImpl uses the result.
	 */
	public static void setColor(int r, int g, int b) {
	color = ((0x00FF0000) & (r<<16)) | ((0x0000FF00) & (g<<8)) | (0x000000FF & b) | 0xFF000000;
  }
}

import java.util.Random;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable
{
	private static int[] cacheBuffer;
	private static int drawOffset;
	private static int lastRow;
	private static int lineSpacing;
	private static Font font2 = Font.getFont(0, 0, 8);
	private static int cachedFontId = -1;
	private static int lastKey = -1;
	private static int clipX3;
	private static int clipY3;
	private static int clipWidth2;
	private static int clipHeight2;
	private static int blinkTime;
	private static int[] slotValues = new int[4];
	private static byte[] saveData;
	private static short[] dataTable;
	private static boolean dirty;
	private static String[] strings = new String[265];
	private static int[] codeArray = new int[20];
	private static boolean[] flags = new boolean[110];
	private static Graphics backBuffer;
	private static boolean inMenu;
	private static boolean gameActive;
	private static boolean blinkOn2;
	private static boolean dialogOpen;
	private static int[] menuItems = new int[9];
	private static int menuIndex;
	private static int menuItemCount;
	private static int menuHidden;
	private static int jumpTarget;
	private static int scrollPos;
	private static String bodyText;
	// words: start, length, x, y, width, font height; negative entries are font or colour tags
	private static short[] wordData = new short[1980];
	// y position of each laid out line
	private static short[] lineBreaks = new short[330];
	// images: id, x, y, height
	private static short[] imageData = new short[80];
	private static int wordDataLength;
	private static int imageDataLength;
	private static int scrollLimit;
	private static int lineCount;
	private static int pageHeight;
	private static int textHeight;
	private static int textCode;
	private static int savedCode;
	private static int linesPerPage;
	private static int pageCount;
	private static int lastScrollLine;
	private static int fontId;
	private static int maxLineWidth;
	private static int savedHeight;
	private static String savedText;
	private static boolean savedCentered;
	private static int panelX;
	private static int panelY;
	private static int panelWidth;
	private static int panelHeight;
	private static int textX;
	private static int textY;
	private static int widestLine;
	private static int panelState;
	private static int topLine;
	private static boolean layoutDone;
	private static Random random;
	private static int introStep;
	private static int stepCounter;
	private static int stepTimer;
	private static int offsetX;
	private static int[] cellValues;
	private static byte cursorCell;
	private static boolean altMode;
	private static int gridAreaWidth;
	private static int gridAreaHeight;
	private static int menuBase;

	/**
	 * Lays out text into wordData, imageData and lineBreaks, then sets textHeight, lineCount and
	 * scrollLimit; drawLayout reads only these arrays, so the order of entries written here is the
	 * order they are drawn in.
	 */
	private static void layoutText(int code, int font, String text, int width, int height, boolean remember, boolean centered)
	{
		topLine = 0;
		lineCount = 0;
		scrollPos = 0;
		startScroll(0, 0);
		int lastPaint = (int)System.currentTimeMillis();
		layoutDone = false;
		if (remember)
		{
			savedCode = code;
			fontId = font;
			maxLineWidth = width;
			savedHeight = height;
			savedText = text;
			savedCentered = centered;
		}
		textCode = code;
		bodyText = null;
		bodyText = text;
		pageHeight = height;
		wordDataLength = 0;
		scrollLimit = 0;
		widestLine = 0;
		int wordPos = 0;
		int pos = 0;
		int itemX = 0;
		int lineY = 0;
		int lineFontHeight = fontHeight(font);
		int spaceWidth = textWidth(font, " ");
		int lineHeight = 0;
		int align = centered ? 2 : 0;
		lineBreaks[0] = 0;
		int lineIndex = 1;
		int cursorX = 0;
		int rightEdge = width;
		int imagePos = 0;
		int leftMargin = 0;
		int rightMargin = width;
		int floatBottom = -1;
		int vAlignImageFrom = 0;
		int hAlignImageFrom = 0;
		int wordWidth = 0;
		int vAlignWordFrom = 0;
		boolean alignChanged = false;
		int hAlignWordFrom = 0;
		int lineStartX = 0;
		int lineEndX = 0;
		int nextAlign = align;
		int length = text.length();
		while (pos < length)
		{
			// While a text box is open in the menu this repaints at most every 250 ms. It leaves
			// layoutDone false, so drawLayout skips the half-built layout during those paints.
			if ((!inMenu || !gameActive && inMenu) && (int)(System.currentTimeMillis() - lastPaint) > 250)
			{
				// keep the screen updated during long layouts
				dirty = true;
				waitForPaint();
				lastPaint = (int)System.currentTimeMillis();
			}
			char ch = text.charAt(pos);
			pos++;
			boolean breakLine = false;
			switch (ch)
			{
				case '\n':
					if (lineY < floatBottom - lineHeight)
						lineY = floatBottom - lineHeight;
					floatBottom = -1;
					breakLine = true;
					break;
				case '\u0013':
				case '\u0019':
				case '\u001b':
				case '\u001c':
				{
					// tag: control character, decimal number, ':'
					int tagStart = pos - 1;
					int number = 0;
					// Assumes every tag ends with ':'. A tag with no colon runs off the end of the
					// string and throws.
					for (; text.charAt(pos) != ':'; pos++)
						number = number * 10 + (text.charAt(pos) - 48);
					pos++;
					if (ch != '\u0019' && ch != '\u001c')
					{
						if (ch == '\u001b')
						{
							// Colour tags are stored below -16383 so drawLayout can tell them
							// apart from font tags. Tag 0 becomes -16384, which still fits in a
							// short.
							wordData[wordPos++] = (short)-(number + 1 + 16383);
							break;
						}
						wordData[wordPos++] = (short)-(number + 1);
						spaceWidth = textWidth(font = fontForCode(number), " ");
						lineFontHeight = fontHeight(font);
						if (cursorX == lineStartX)
							lineHeight = lineFontHeight;
						break;
					}
					// image size packed as width << 16 | height
					int imageSize = 0;
					if (number == 1)
					{
						// The grid is square, sized to the panel height minus two lines of font 3.
						int side = panelHeight - (fontHeight(3) << 1);
						imageSize = side << 16 | side;
					}
					else if (number >= 2 && number <= 13)
						imageSize = 2818098;
					else if (number == 14)
						imageSize = 2031647;
					else if (number >= 15 && number <= 17)
						imageSize = 1114128;
					int imageW = imageSize >> 16 & 0xffff;
					int imageH = imageSize & 0xffff;
					if (ch == '\u0019')
					{
						itemX = cursorX;
						// When the image overflows the line, pos is rewound so the whole tag is
						// read again on the next line. An image wider than the full width is
						// placed anyway, so this cannot loop forever.
						if ((cursorX += imageW) > rightEdge && width >= imageW)
						{
							pos = tagStart;
							breakLine = true;
							break;
						}
						imageData[imagePos++] = (short)number;
						imageData[imagePos++] = (short)itemX;
						imageData[imagePos++] = (short)lineY;
						imageData[imagePos++] = (short)imageH;
						if (lineHeight < imageH)
							lineHeight = imageH;
						lineEndX = cursorX;
						if (pos == length)
							breakLine = true;
						break;
					}
					// A floating image is taken only at the start of a line. Otherwise the line is
					// broken and the tag is read again from the next line's start.
					if (cursorX == 0)
					{
						switch (align)
						{
							case 0:
								itemX = 0;
								leftMargin = imageW;
								cursorX = imageW;
								break;
							case 1:
							{
								int imageLeft = width - imageW;
								itemX = imageLeft;
								rightMargin = imageLeft;
								rightEdge = imageLeft;
								break;
							}
							case 2:
								itemX = (width - imageW) / 2;
								lineHeight = imageH;
								breakLine = true;
								// A centered image keeps the line open until the image's full
								// height. Extra line-break entries are added once per font line so
								// that scrolling can still stop inside it.
								for (int lineOffset = lineFontHeight; lineOffset < imageH; lineOffset += lineFontHeight)
								{
									lineBreaks[lineIndex] = (short)(lineY + lineOffset);
									lineIndex++;
								}
								break;
						}
						lineStartX = cursorX;
						// The 2 pixels are a gap below the float. The margins stay narrowed until
						// lineY passes floatBottom.
						floatBottom = lineY + imageH + 2;
						imageData[imagePos++] = (short)number;
						imageData[imagePos++] = (short)itemX;
						imageData[imagePos++] = (short)lineY;
						imageData[imagePos++] = (short)imageH;
						vAlignImageFrom = imagePos;
						hAlignImageFrom = imagePos;
						break;
					}
					breakLine = true;
					pos = tagStart;
					break;
				}
				case '\u0014':
				case '\u0015':
				case '\u0016':
					alignChanged = true;
					// Characters 0x14, 0x15 and 0x16 map to alignments 0, 1 and 2. The line is
					// broken only when the change would mix alignments on one line.
					nextAlign = ch - 20;
					if (centered && align == 1 && nextAlign == 0 && cursorX > lineStartX)
						breakLine = true;
					if (align == 2 && nextAlign != 2 && cursorX > lineStartX)
						breakLine = true;
					break;
				case ' ':
					if (cursorX > lineStartX)
						cursorX += spaceWidth;
					// Runs of spaces collapse to one gap. A space at the start of a line adds no
					// width.
					for (; pos < length && text.charAt(pos) == ' '; pos++) {}
					break;
				default:
				{
					pos--;
					int wordStart = pos;
					int lastFit = -1;
					int spaceLeft = rightEdge - cursorX;
					boolean breakAfter = false;
					int lineSpace = rightMargin - leftMargin;
					// The loop runs through pos == length, using -1 as a virtual end-of-text
					// delimiter so the last word is measured.
					for (; pos <= length; pos++)
					{
						int next = pos == length ? -1 : (int)text.charAt(pos);
						if (next == 32 || next == 10 || next == 9 || next >= 19 && next <= 28 || next == -1)
						{
							int textW = textWidth(font, text.substring(wordStart, pos));
							if (textW > spaceLeft)
							{
								if (lastFit >= 0)
								{
									pos = lastFit;
									// breakAfter ends the line after the fitted part when the
									// remaining text would fit on a fresh line.
									if (next == 32 && textW - wordWidth < lineSpace)
										breakAfter = true;
									break;
								}
								// If the word would fit on an empty line, it moves whole to the
								// next line instead of being split.
								if (spaceLeft < lineSpace && textW < lineSpace)
								{
									pos = wordStart;
									breakLine = true;
									break;
								}
								// the word is wider than a line: cut it where it stops fitting
								pos = wordStart + 1;
								int partW;
								int prevW = partW = textWidth(font, text.substring(wordStart, pos));
								// This steps forward one character at a time. prevW keeps the
								// width of the last prefix that still fit.
								for (; partW < spaceLeft; partW = textWidth(font, text.substring(wordStart, pos)))
								{
									pos++;
									prevW = partW;
								}
								wordWidth = prevW;
								// If not even one character fits and the line isn't empty, the
								// line breaks. On an empty line at least one character is forced
								// in, so layout always makes progress.
								if (wordStart == --pos)
								{
									if (partW < lineSpace)
									{
										breakLine = true;
										break;
									}
									pos++;
									wordWidth = textWidth(font, text.substring(wordStart, pos));
								}
								break;
							}
							lastFit = pos;
							wordWidth = textW;
							if (next != 32)
							{
								// Trailing spaces are trimmed before a non-space delimiter so they
								// don't count toward the word width.
								for (; text.charAt(pos - 1) == ' '; pos--) {}
								wordWidth = pos > wordStart ? textWidth(font, text.substring(wordStart, pos)) : 0;
								break;
							}
						}
					}
					if (!breakLine)
					{
						itemX = cursorX;
						lineEndX = cursorX += wordWidth;
						wordData[wordPos++] = (short)wordStart;
						wordData[wordPos++] = (short)(pos - wordStart);
						wordData[wordPos++] = (short)itemX;
						wordData[wordPos++] = (short)lineY;
						wordData[wordPos++] = (short)wordWidth;
						wordData[wordPos++] = (short)lineFontHeight;
						if (breakAfter)
							breakLine = true;
						if (lineHeight < lineFontHeight)
							lineHeight = lineFontHeight;
					}
					break;
				}
			}
			if (pos == length)
				breakLine = true;
			if (alignChanged || breakLine)
			{
				if (widestLine < cursorX)
					widestLine = cursorX;
				if (align != 0)
				{
					// For right alignment the whole run moves to the right edge; for centred it
					// moves half that distance, rounded up. Example: 11 pixels of spare space
					// gives a shift of 6.
					int shift = rightEdge - lineEndX;
					if (align == 2)
						shift = (shift + 1) / 2;
					while (hAlignWordFrom < wordPos)
					{
						// Non-negative entries are 6-short words and negative ones are 1-short
						// tags, so the stride depends on the first value.
						if (wordData[hAlignWordFrom] >= 0)
						{
							wordData[hAlignWordFrom + 2] += shift;
							hAlignWordFrom += 6;
							continue;
						}
						hAlignWordFrom++;
					}
					for (; hAlignImageFrom < imagePos; hAlignImageFrom += 4)
						imageData[hAlignImageFrom + 1] += shift;
					if (align == 1)
					{
						// After a right-aligned run, later text on the same line is confined to
						// the left of it.
						widestLine = rightEdge;
						cursorX = lineStartX;
						rightEdge = lineStartX + shift;
					}
					else if (nextAlign == 1)
						cursorX = lineEndX;
					else
					{
						cursorX = lineStartX;
						rightEdge -= lineEndX;
					}
				}
				else
				{
					hAlignWordFrom = wordPos;
					hAlignImageFrom = imagePos;
				}
				lineStartX = cursorX;
				alignChanged = false;
				align = nextAlign;
			}
			if (breakLine)
			{
				// center every item of the finished line vertically
				while (vAlignWordFrom < wordPos)
				{
					if (wordData[vAlignWordFrom] >= 0)
					{
						// Each word or image is moved down by half the difference between the line
						// height and its own height.
						wordData[vAlignWordFrom + 3] += (lineHeight - wordData[vAlignWordFrom + 5]) / 2;
						vAlignWordFrom += 6;
						continue;
					}
					vAlignWordFrom++;
				}
				for (; vAlignImageFrom < imagePos; vAlignImageFrom += 4)
					imageData[vAlignImageFrom + 2] += (lineHeight - imageData[vAlignImageFrom + 3]) / 2;
				lineY += lineHeight;
				lineHeight = lineFontHeight;
				// Once a float has ended, the line returns to full width; otherwise the float's
				// margins still apply.
				if (lineY > floatBottom)
				{
					cursorX = 0;
					rightEdge = width;
					leftMargin = 0;
					rightMargin = width;
				}
				else
				{
					cursorX = leftMargin;
					rightEdge = rightMargin;
				}
				lineStartX = cursorX;
				lineEndX = cursorX;
				lineBreaks[lineIndex] = (short)lineY;
				lineIndex++;
			}
		}
		// Line entries are added until the text clears any float still pending, so the box is
		// never shorter than its image.
		while (lineY <= floatBottom)
		{
			lineY += lineFontHeight;
			lineBreaks[lineIndex] = (short)lineY;
			lineIndex++;
		}
		textHeight = lineY;
		wordDataLength = wordPos;
		imageDataLength = imagePos;
		lineCount = lineIndex;
		// This walks back from the last line to find the first one from which the rest fits within
		// height. That line becomes scrollLimit, the scroll position of the last full page.
		while (lineIndex > 1)
		{
			lineIndex--;
			if (lineBreaks[lineCount - 1] - lineBreaks[lineIndex - 1] > height)
			{
				lineIndex++;
				break;
			}
		}
		scrollLimit = lineIndex;
		layoutDone = true;
		dirty = false;
	}

	private static void drawLayout(int font, int x, int y, int scroll)
	{
		if (!layoutDone)
			return;
		int color = backBuffer.getColor();
		int baseFont = font;
		int pos = 0;
		int clipX = clipX3;
		int clipY = clipY3;
		int clipW = clipWidth2;
		int clipH = clipHeight2;
		int clipRight = clipX + clipW;
		int clipBottom = clipY + clipH;
		int top = y - 1;
		// The bottom of the clip is the text box's inner height, with 1 pixel spare above and
		// below. 176 is used as the right limit of the screen.
		int bottom = top + panelHeight - (textY - panelY << 1) + 2;
		int left = clipX < 0 ? 0 : clipX;
		int upper = top > clipY ? top : clipY;
		setClip(left, upper, (176 < clipRight ? 176 : clipRight) - left, (bottom < clipBottom ? bottom : clipBottom) - upper);
		while (pos < wordDataLength)
		{
			if (wordData[pos] >= 0)
			{
				int rowY;
				// Words are stored in vertical order, so the loop can stop at the first word below
				// the visible page.
				if ((rowY = wordData[pos + 3] - scroll) > -wordData[pos + 5] && rowY <= pageHeight)
				{
					int drawY = rowY + y;
					int drawX = x + wordData[pos + 2];
					short start = wordData[pos];
					drawText(font, bodyText.substring(start, start + wordData[pos + 1]), drawX, drawY, 20);
				}
				else if (rowY >= 0)
					break;
				pos += 6;
				continue;
			}
			int tag;
			// Font tag 0 restores the font passed in; colour tag 0 restores the colour that was
			// set on entry.
			if ((tag = -wordData[pos] - 1) < 16383)
				font = tag == 0 ? baseFont : fontForCode(tag);
			else
			{
				tag -= 16383;
				int tagColor;
				if (tag == 0)
					tagColor = color;
				else
				{
					switch (tag)
					{
						case 2:
							tagColor = 16185277;
							break;
						case 3:
							tagColor = 3421493;
							break;
						case 4:
							tagColor = 16768916;
							break;
						default:
							tagColor = 15266809;
							break;
					}
				}
				backBuffer.setColor(tagColor);
			}
			pos++;
		}
		for (int i = 0; i < imageDataLength; i += 4)
		{
			int rowY;
			if ((rowY = imageData[i + 2] - scroll) >= -imageData[i + 3] && rowY < pageHeight)
			{
				int itemX = x + imageData[i + 1];
				short imageId = imageData[i];
				int drawY = rowY + y;
				int drawX = itemX;
				int frame = imageId;
				if (imageId == 1)
				{
					// 3x3 grid with the selected cell filled
					int side;
					// The grid is the smaller of the area height minus two lines of font 3 and the
					// area width minus 20. It is centred on x 88.
					int gridSize = (side = gridAreaHeight - (fontHeight(3) << 1)) > gridAreaWidth - 20 ? gridAreaWidth - 20 : side;
					int gridX = 88 - (gridSize >> 1);
					int cellSize = gridSize / 3;
					backBuffer.setColor(5265278);
					int cellIndex = 1;
					for (int row = 0; row < cellSize * 3; row += cellSize)
					{
						int col = 0;
						while (col < cellSize * 3)
						{
							if (cellIndex == cursorCell)
								backBuffer.fillRect(gridX + col + offsetX, drawY + row, cellSize, cellSize);
							else
								backBuffer.drawRect(gridX + col + offsetX, drawY + row, cellSize - 1, cellSize - 1);
							col += cellSize;
							cellIndex++;
						}
					}
				}
				else if (frame >= 2 && frame <= 13)
				{
					drawTile(1, 67 + offsetX, drawY, 20, 0);
					// This uses icon 2 unless checkGrid passes for this entry or altMode is set.
					int icon = !checkGrid(menuBase + frame - 3) && !altMode ? 2 : frame + 3 - 3;
					drawTile(icon, 88 - (getFrameWidth(icon) >> 1) + offsetX, drawY + (50 - getFrameHeight(icon) >> 1), 20, 0);
				}
				else
				{
					if (frame == 14)
					{
						frame = 14;
						drawX = 73;
					}
					else if (frame >= 15 && frame <= 17)
					{
						frame = frame + 45 - 15;
						drawX = 88 - (getFrameWidth(frame) >> 1);
					}
					drawTile(frame, drawX, drawY, 20, 0);
				}
			}
			else if (rowY >= 0)
				break;
		}
		setClip(clipX, clipY, clipW, clipH);
		backBuffer.setColor(color);
	}

	private static void setupTextBox(int id, String text, int x, int y, int w, int h, int padX, int padY, int align, boolean remember)
	{
		int innerHeight = h - (padY << 1);
		int innerWidth = w - (padX << 1);
		int font = 3;
		// Width minus 2 leaves a 1-pixel margin. The text is always centred and always uses font
		// 3.
		layoutText(-1, font, text, innerWidth - 2, innerHeight, remember, true);
		if ((linesPerPage = innerHeight / fontHeight(font)) < 1)
			linesPerPage = 1;
		pageCount = 1;
		// Counts pages by starting a new one when a line ends at least pageHeight below the
		// current top. The previous line is repeated at the top of the next page.
		for (int line = 1; line < lineCount; line++)
		{
			if (lineBreaks[line] - lineBreaks[topLine] >= pageHeight)
			{
				topLine = line - 1;
				pageCount++;
			}
		}
		lastScrollLine = scrollLimit - 1;
		panelX = x + padX;
		panelY = y + padY;
		panelWidth = w - (padX << 1);
		panelHeight = h - (padY << 1);
		textX = panelX;
		textY = panelY;
		int laidHeight;
		if ((laidHeight = textHeight) < panelHeight)
			textY += panelHeight - laidHeight >> 1;
		// align bits: 1 and 2 horizontal, 4 and 8 vertical
		if (align != 0)
		{
			if (pageCount == 1)
			{
				// The panel is shrunk to the text only when everything fits on one page. With both
				// bits 4 and 8 set, the panel is centred around the text.
				int spareHeight = h - (padY << 1) - laidHeight;
				if ((align & 4) != 0 && (align & 8) != 0)
				{
					panelY += spareHeight >> 1;
					panelHeight -= spareHeight;
				}
				else if ((align & 4) != 0)
				{
					panelY = textY = panelY + panelHeight - laidHeight;
					panelHeight = laidHeight;
				}
				else if ((align & 8) != 0)
				{
					textY = panelY;
					panelHeight = laidHeight;
				}
			}
			int spareWidth = w - (padX << 1) - widestLine;
			if ((align & 1) != 0 && (align & 2) != 0)
			{
				panelX += spareWidth >> 1;
				panelWidth -= spareWidth;
			}
			else if ((align & 1) != 0)
			{
				panelX += spareWidth >> 1;
				panelWidth -= spareWidth >> 1;
			}
			else if ((align & 2) != 0)
				panelWidth -= spareWidth >> 1;
		}
		// Turns the inner rectangle back into the outer box, padding included.
		panelX -= padX;
		panelY -= padY;
		panelWidth += padX << 1;
		panelHeight += padY << 1;
		panelState = 3;
		topLine = 0;
	}

	private static boolean scrollPage(int direction)
	{
		// While scrolling up in the middle of a line, the first key press finishes by snapping
		// back to the current line's start.
		if (direction == 4 && (scrollPos & 0x3ff) != 0 && !isScrollDone())
		{
			// Scroll positions are fixed point, with 10 fraction bits; line y values are shifted
			// left by 10 to match.
			startScroll(250, -(scrollPos - (lineBreaks[topLine] << 10)));
			return true;
		}
		// 2 scrolls down and 4 scrolls up, one line at a time, clamped to 0 through
		// lastScrollLine. It returns false at either end.
		if (direction == 2 && ++topLine > lastScrollLine)
		{
			topLine = lastScrollLine;
			return false;
		}
		if (direction == 4 && --topLine < 0)
		{
			topLine = 0;
			return false;
		}
		startScroll(250, (lineBreaks[topLine] << 10) - scrollPos);
		return true;
	}

	private static void moveTextBox(int x, int y)
	{
		int dx = x - textX;
		int dy = y - textY;
		textX = x;
		textY = y;
		panelX += dx;
		panelY += dy;
	}

	private static int charIndex(int group, char ch)
	{
		// dataTable[45 + group] through dataTable[46 + group] bound this group's characters, which
		// start at offset 53. Returns 0 when the character isn't found, the same result as a match
		// at index 0.
		for (int i = 0; i < dataTable[48 + (group + 1 - 3)] - dataTable[48 + (group - 3)]; i++)
		{
			if (dataTable[53 + (dataTable[48 + (group - 3)] + i)] == ch)
				return i;
		}
		return 0;
	}

	private static int abs(int value)
	{
		if (value < 0)
			return -value;
		return value;
	}

	private static int nextRandom()
	{
		if (random == null)
			random = new Random();
		// The mask keeps the result non-negative.
		return random.nextInt() & 0x7fffffff;
	}

	private static void setIntroStep(int step)
	{
		introStep = step;
		switch (step)
		{
			case 0:
			case 1:
				stepTimer = 0;
				break;
			case 2:
				stepCounter = 0;
				stepTimer = 0;
				enterStepTwo();
				return;
			default:
				break;
		}
	}

	private static int menuWidth()
	{
		int width;
		if (menuHidden != 0)
			width = 0;
		else
		{
			// menuIndex is set to each item in turn and restored afterwards.
			int savedIndex = menuIndex;
			int widest = 0;
			for (int i = 0; i < menuItemCount; i++)
			{
				menuIndex = i;
				// Each menu entry is 4 shorts starting at 2437: type, setting index, unused here,
				// and string index. Type 4 shows an on/off label and type 5 a slider.
				int entry = menuItems[menuIndex] << 2;
				short setting = dataTable[2437 + (entry + 1)];
				StringBuffer buffer = new StringBuffer();
				buffer.append(strings[dataTable[2437 + (entry + 3)]]);
				int itemWidth;
				if (dataTable[entry + 2437] == 4)
				{
					buffer.append(" : ");
					buffer.append(saveData[setting] != 0 ? strings[9] : strings[10]);
					itemWidth = textWidth(3, buffer.toString());
				}
				else if (dataTable[entry + 2437] == 5)
				{
					buffer.append(" : ");
					// The slider adds a 39-pixel bar, two 2-pixel gaps, and two arrows. Each arrow
					// is half the font height, rounded up to an odd number.
					int baseWidth = textWidth(3, buffer.toString()) + 39 + 2 + 2;
					int arrowSize;
					if (((arrowSize = fontHeight(3) >> 1) & 1) == 0)
						arrowSize++;
					itemWidth = baseWidth + arrowSize * 2;
				}
				else
					itemWidth = textWidth(3, buffer.toString());
				if (itemWidth > widest)
					widest = itemWidth;
			}
			menuIndex = savedIndex;
			width = widest;
		}
		// The 6 pixels are added even when the menu is hidden.
		return width + 6;
	}
}

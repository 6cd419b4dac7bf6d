import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable {

	//Boolean
	private static boolean loaded = false;
	private static boolean isOverdue;
	private static boolean dirty;
	private static boolean edgeTop;
	private static boolean edgeBottom;
	private static boolean collideX;
	private static boolean cancelAct;
	private static boolean altMode;
	private static boolean assetsReady;
	private static boolean dirtyLayout;
	private static boolean blinkOn;
	private static boolean comboActive;
	private static boolean idleWarned;
	private static boolean[] frameLoaded;
	private static boolean actionTaken;
	
	//Byte
	private static byte[] readBuffer = new byte[4096];
	private static byte[] scratchBuffer = new byte[273383];
	private static byte[] compressed;
	private static byte[] saveData;
	
	private static byte[] chunkIend = "IEND".getBytes();
	private static byte[] idatChunk = "IDAT".getBytes();
	
	//Integer arrays
	private static int[] intBuffer;
	private static int[] indexTable;
	private static int[] effects;
	private static int[] gridNext;
	private static int[] colorTable;
	
	//Short arrays
	private static short[] cosTable;
	private static short[] colorIndex;
	
	//Integer
	private static int frameCounter;
	private static int tickCount = 0;
	private static int statusCode;
	private static int elapsedMs;
	private static int leftSpace;
	private static int topSpace;
	private static int loopCount;
	private static int menuIndex;
	private static int cameraY4;
	private static int viewX;
	private static int viewY;
	private static int blockCount;
	private static int eventCode;
	private static int fadeLevel;
	private static int gridWidth;
	private static int gridHeight;
	private static int itemCount;
	private static int jumpTarget;
	private static int lastKey;
	private static int optionIndex;
	private static int pauseTime;
	private static int queueSize;
	private static int turnCount;
	private static int waveIndex;
	private static int rowCount;
	private static int columnCount;
	private static int animFrame;
	private static int animTimer;
	private static int actionIndex;
	private static int adjustValue;
	private static int mapOriginX;
	private static int pageCount;
	private static int channelMask;
	private static int anchorX;
	private static int anchorY;
	private static int mode;
	private static int currentPage;
	private static int range;
	private static int cursorX;
	private static int cursorY;
	private static int backupStage;
	private static int backupSub;
	private static int offsetX;
	private static int colorR;
	private static int colorB;
	private static int entityCount;
	private static int bonusCount;
	private static int direction;
	private static int entryBase;
	private static int barValue;
	private static int shakeX;
	private static int shakeTimer;
	private static int gestureStart;
	private static int gestureEnd;
	private static int soundPan;
	private static int dragX;
	private static int dragY;
	private static int fxKind;
	private static int fxTime;
	private static int cameraX2;
	private static int cameraY2;
	private static int offsetX2;
	private static int offsetY;
	private static int cooldown;
	private static int dialogLine;
	private static int dialogLength;
	private static int comboPrev;
	private static int comboCount;
	private static int comboTime;
	private static int cursorSlot;
	private static int labelX;
	private static int labelY;
	private static int itemY;
	private static int labelWidth;
	private static int glowRadius;
	private static int glowStrength;
	private static int glowTime;
	private static int crackLevel;
	private static int crackSpread;
	private static int cursorFrame;
	private static int nextScreen;
	private static int idleLimit;
	private static int menuBase;
	
	//Graphics
	private static Graphics backBuffer;
	
	private static Font font2 = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	
	private static String bodyText;
	private static String bannerText;
	private static String[] strings = new String[265];
	
	
	
	private static void handleKeyPress(int key) {
		
		if (altMode) {
			if (hasKeyCode(key, 43)) {
				restartGame();
				return;
			}
			
			if (hasKeyCode(key, 262152)) {
				hideBanner();
				
				if ((cursorSlot & 64) != 0) {
					useSkill();
				}
				
				int firstFlag = firstSetFlag();
				cursorSlot &= ~(firstFlag);
				
				if (firstSetFlag() != 0) {
					setScreen(9);
					
				} else {
					altMode = false;
				}
				
				if (crackSpread == 3 && firstSetFlag() == 0) {
					setScreen(nextScreen);
				}
			}
			return;
		}
		
		switch (crackSpread) {
			case 6:
				
				if (hasKeyCode(key, 262152)) {
					resetSelection();
				}
				break;
			case 0:
			case 1:
			case 10:
				
				if (hasKeyCode(key, 131084)) {
					
					
					switch (crackSpread) {
						case 0:
						case 1:
						case 10:	
							
							// Too many taps in a short time lock further taps
							if (cameraY4 - comboPrev < 2000 && ++comboCount > 4) {
								comboActive = true;
								comboTime = cameraY4;
								cooldown = 1111;
							}
							
							if (!comboActive) {
								
								// Camera coordinates are 8.8 fixed point. Shifting right by 8
								// gives pixels, and removing the offset gives board space, the
								// same space as the entry bounds in colorIndex.
								int hitX = (cameraX2 >> 8) - offsetX2;
								int hitY = (cameraY2 >> 8) - offsetY;
								int found = -1;
								
								// Entries in colorIndex are 9 shorts wide: +1,+2 give the left and
								// top edge, +7,+8 give width and height, +3 the target, +4 the
								// kind and +5 the link key. The scan runs from the last entry back
								// to the first, so when entries overlap the one stored later wins
								// the tap.
								for (int i = colorIndex.length - 9; i >= 0; i -= 9) {
									if (!isTargetable(i)) {
										continue;
									}
									
									// The bounds test is strict on all four sides, so a tap
									// exactly on an edge pixel finds nothing. For example, an
									// entry at x=10 with width 20 accepts hitX 11 through 29 only.
									if (hitX > colorIndex[i + 1] && hitX < colorIndex[i + 1] + colorIndex[i + 7] && hitY > colorIndex[i + 2] && hitY < colorIndex[i + 2] + colorIndex[i + 8]) {
										found = i;
										break;
									}
								}
								
								if (found != -1) {
									comboCount = 0;
									
									// The labelled block lets kind 13 skip the shared selection
									// and removal path below while still reaching the particle
									// burst after the block.
									tileHandled: {
										if (colorIndex[found + 4] == 12 && !hasFlag(128)) {
											addFlag(128);
											
										} else if (colorIndex[found + 4] == 3 && !hasFlag(256)) {
											addFlag(256);
											
										} else if (colorIndex[found + 4] == 13) {
											selectTile(gestureStart);
											addFlag(67108864);
											// This sets the bit for the slot in saveData[7], and
											// the two stores split it over two bytes: the low
											// eight bits go to 173 and the rest to 174. For
											// example, slot 9 gives 512, which leaves 173
											// unchanged and sets bit 1 of 174. A slot of 16 or
											// more shifts the bit out of both bytes.
											int x = 1 << saveData[7];
											saveData[173] |= x & 255;
											saveData[174] |= x >> 8;
											saveData[175] = (byte)(saveData[6] + 1);
											saveOptions();
											stopSound(11);
											gestureEnd = 0;
											gestureStart = -1;
											break tileHandled;
										}
										
										
										selectTile(found);
										
										
										if (colorIndex[found + 4] == 5) {
											saveData[40]++;
											setItemTarget(colorIndex[found + 3]);
											playSound(8, 1);
											
										} else if (colorIndex[found + 4] == 3) {
											setItemTarget(colorIndex[found + 3]);
											setMode(2);
											playSound(5, 1);
											
										} else if (colorIndex[found + 4] == 12) {
											
											setItemTarget(colorIndex[found + 3]);
											setMode(1);
											refreshHud();
											playSound(5, 1);
											
										} else {
											
											// colorTable rows are 7 ints wide, and a value of -1
											// in column 0 marks a free row. The bound of length -
											// 7 keeps i + 6 inside the array.
											for (int i = 0; i <= colorTable.length - 7; i += 7) {
												if (colorTable[i] == -1) {
													continue;
												}
												
												// A row matches either on type 0 with the expected
												// entry number, or on type 9 with the same link key
												// as a tile of kind 9. Only the first matching row
												// is cleared, because of the break below.
												if (colorTable[i + 3] != 0 || colorTable[i] != entryBase + getEntryIndexByType(found / 9)) {
													if (colorTable[i + 3] != 9 || colorTable[i + 4] != colorIndex[found + 5] || colorIndex[found + 4] != 9) {													
														continue;
													}
												}
												
												colorTable[i] = -1;
												colorTable[i + 5] = -1;
												colorTable[i + 6] = -1;
												int entry0 = i;
												
												for (int j = 0; j <= colorTable.length - 7; j += 7) {
													// Every row stored further down than the removed one
													// moves up by the removed row's height plus 6656.
													// This keeps the remaining rows packed with no gap.
													if (j != entry0 && colorTable[j + 2] > colorTable[entry0 + 2]) {
														colorTable[j + 2] -= colorTable[entry0 + 1] + 6656;
													}
												}
												break;
											}
											
											// The board counts as empty only when no row still has
											// a non-negative column 5. Cleared rows had column 5
											// set to -1 above.
											boolean empty = true;
											
											for (int i = 0; i < colorTable.length; i += 7) {
												if (colorTable[i + 5] != -1) {
													empty = false;
												}
											}
											
											if (empty) {
												setMode(0);
											}
											
											if (saveData[8] == 0 || saveData[8] == 10) {
												if (elapsedMs > 294999 && bonusCount == 0) {
													unlockFlag(29);
												}
												
												if (++bonusCount == 15) {
													isOverdue = true;
												}
		
												int bar = barValue;
												
												// The bar level only steps up at 10, 13 and 15. A
												// changed level plays sound 7 instead of sound 4, so
												// a level change is heard only on the tap that
												// crosses a threshold.
												if (bonusCount >= 15) {
													barValue = 47;
													
												} else if (bonusCount >= 13) {
													barValue = 46;
													if (!hasFlag(1024)) {
														addFlag(1024);
													}
													
												} else if (bonusCount >= 10) {
													barValue = 45;
													if (!hasFlag(512)) {
														addFlag(512);
													}
												}
												
												if (bar != barValue) {
													playSound(7, 1);
													
												} else {
													playSound(4, 1);
												}															
												
												// A new spawn happens only while at least 3 slots of
												// the 15 are still left. In mode 1 the same rule
												// applies against entityCount.
												if (bonusCount + 3 <= 15) {
													trySpawn();
												}
												
												refreshHud();
												
											} else if (saveData[8] == 1) {
												playSound(4, 1);
												
												if (++bonusCount == entityCount) {
													isOverdue = true;
												} else if (bonusCount + 3 <= entityCount) {
													trySpawn();
												}
												refreshHud();
											}
											
											// The short-time unlock fires only on the third such
											// hit, and only when elapsedMs is above 289999, which
											// leaves less than 10000 before 299999.
											if (++shakeX == 3 && 299999 - elapsedMs < 10000) {
												unlockFlag(36);
											}
											
											if (direction != -1) {
												saveData[40]--;
												saveOptions();
											}
											direction = -1;
										}
									}
									
									int tapX = cameraX2 >> 8;
									int tapY = cameraY2 >> 8;
									int life = 1143;
									int originY = tapY;
									int originX = tapX;
									
									// Spawn 32 particles at the tap position
									for (int n = 0; n < 32; n++) {
										// The spread is drawn from about -colorR/2 to +colorR/2.
										// colorR must not be zero, and this assumes nextRandom
										// does not return negative values.
										int dx = (colorR >> 1) - nextRandom() % colorR;
										int dy = (colorR >> 1) - nextRandom() % colorR;
										int age = 0;
										life = 1143;
										int scale = 1000;
										int active = 1;
										// Positions are stored in 22.10 fixed point, the same
										// scale as mapOriginX >> 10 in drawPanel.
										int y = originY << 10;
										int x = originX << 10;
										int slot = colorB;
										// Particles use a ring of 256 slots of 8 ints each. colorB
										// wraps at 256, so the oldest particles get overwritten,
										// and gridNext must hold at least 2048 ints.
										colorB = ++colorB % 256;
										effects = gridNext;
										int off = slot << 3;
										
										effects[off] = x;
										effects[off + 1] = y;
										effects[off + 2] = dx;
										effects[off + 3] = dy;
										effects[off + 4] = active;
										effects[off + 5] = scale;
										effects[off + 6] = life;
										effects[off + 7] = age;
									}
								} else {
									if (!isOverdue) {
										shakeTimer++;
										playSound(9, 1);
									}
								}
								
								comboPrev = cameraY4;
							}
							break;
					}
					resetKeyState();
					
				}
				
				
				if (hasKeyCode(key, 131076)) {
					dragX = 0;
					fxKind = 0;
					
					// The clearing steps above drop any earlier horizontal direction, so only one
					// of bits 1 and 2 is ever set, and the same holds for bits 4 and 8 below.
					if ((dialogLine & 1) != 0) {
						dialogLine &= 0xFE;
					}
					
					if ((dialogLine & 2) != 0) {
						dialogLine &= 0xFD;
					}
												
					dialogLine |= 1;
					dialogLength = cameraY4;
					moveCamera(dialogLine);
					
				} else if (hasKeyCode(key, 131078)) {
					dragX = 0;
					fxKind = 0;
					
					if ((dialogLine & 1) != 0) {
						dialogLine &= 0xFE;
					}
					
					if ((dialogLine & 2) != 0) {
						dialogLine &= 0xFD;
					}
					
					dialogLine |= 2;
					dialogLength = cameraY4;
					moveCamera(dialogLine);
				}
				
				if (hasKeyCode(key, 131072)) {
					dragY = 0;
					fxTime = 0;
					
					if ((dialogLine & 4) != 0) {
						dialogLine &= 0xFB;
					}
					
					if ((dialogLine & 8) != 0) {
						dialogLine &= 0xF7;
					}
					
					dialogLine |= 4;
					dialogLength = cameraY4;
					moveCamera(dialogLine);
					
				} else if (hasKeyCode(key, 131074)) {
					dragY = 0;
					fxTime = 0;
					
					if ((dialogLine & 4) != 0) {
						dialogLine &= 0xFB;
					}
					
					if ((dialogLine & 8) != 0) {
						dialogLine &= 0xF7;
					}
					
					dialogLine |= 8;
					dialogLength = cameraY4;
					moveCamera(dialogLine);
				}
				
				// The direction bits are cleared if the press did not happen on this tick of
				// cameraY4.
				if (dialogLine > 0 && dialogLength != cameraY4) {
					dialogLine = 0;
				}
				
				// Use skill
				if (hasKeyCode(key, 44)) {
					useSkill();
				}
				break;
			case 3:
				
				if (hasKeyCode(key, 262152) && firstSetFlag() == 0) {
					setScreen(nextScreen);
				}
				break;
			case 4:
				
				if (hasKeyCode(key, 262152)) {
					resetCamera();
					clearActors();
					setScreen(saveData[8]);
				}
				
				if (hasKeyCode(key, 43)) {
					reset();
					clearBonus();
					jumpTarget = 12;
					resetSelection();
					return;
				}
				break;
			case 5:
				
				if (hasKeyCode(key, 262152)) {
					reset();
					clearBonus();
					setScreen(cursorFrame);
				}
				break;
		}
		
		
		if (hasKeyCode(key, 43)) {
			restartGame();
			return;
		}
		
		if (edgeTop && hasKeyCode(key, 262152)) {
			hideBanner();
		}
	}

	private static void handleKeyRelease(int key) {
		
		switch (crackSpread) {
			case 6:
				break;
			case 0:
			case 1:
			case 10:
				
				if (hasKeyCode(key, 131076)) {
					
					// The mask 0xFE keeps every bit except bit 1. So this tests whether any other
					// direction is held, not whether bit 1 itself is set. The same applies to the
					// three cases below.
					if ((dialogLine & 0xFE) != 0) {
						dialogLine &= (0xFE);
					} else {
						fxKind = soundPan;
					}

				}
				
				if (hasKeyCode(key, 131078)) {
					
					if ((dialogLine & 0xFD) != 0) {
						dialogLine &= (0xFD);
					} else {
						fxKind = soundPan;
					}

				}
				
				if (hasKeyCode(key, 131072)) {
					
					if ((dialogLine & 0xFB) != 0) {
						dialogLine &= (0xFB);
					} else {
						fxTime = soundPan;
					}
					
				}
				
				if (hasKeyCode(key, 131074)) {
					
					if ((dialogLine & 0xF7) != 0) {
						dialogLine &= (0xF7);
					} else {
						fxTime = soundPan;
					}
					
				}
				break;
		}
	}	

	private static void layoutMenu(int height, int width) {
		int maxHeight = 185 - bannerHeight() - 23;
		glowRadius = range;
		// This centres the item on the 176-pixel-wide screen: (176 - width) / 2. Subtraction binds
		// tighter than the shift.
		itemY = 176 - glowRadius >> 1;
		// A width of zero, or a width taller than the space left under the banner, falls back to
		// the full available height.
		glowStrength = width <= maxHeight && width != 0 ? width : maxHeight;
		labelWidth = bannerHeight();
		
		labelX = itemY;
		labelY = labelWidth;
		glowTime = glowRadius;
		crackLevel = glowStrength;
	}
	
	private static void showBanner(String titleText, String text, boolean icon, int textScale, int textColor) {
		bannerText = text;
		edgeTop = true;
		edgeBottom = false;
		cancelAct = icon;
		
		// When the banner text has any width, one line of font 4 is reserved above the body. The
		// body shrinks by that line and moves down by it.
		if (textWidth(3, bannerText) != 0) {
			edgeBottom = true;
			crackLevel -= (lineSpacing(4));
			labelY += (lineSpacing(4)); 
		}
		
		setViewport(3, titleText, labelX, labelY, glowTime, crackLevel, textColor, textColor, textScale, true);
		
		setSelectedFrame(-1, true);
	}
	
	private static void showDialog(String titleText, String bodyText) {
		glowTime = range;
		labelX = 176 - glowTime >> 1;
		labelY = bannerHeight();
		crackLevel = 185 - bannerHeight() - 23;
		bannerText = bodyText;
		edgeTop = true;
		edgeBottom = false;
		cancelAct = false;
		
		if (textWidth(3, bannerText) != 0) {
			crackLevel -= (lineSpacing(4));
			edgeBottom = true;
			labelY += (lineSpacing(4));
			
			// The dialog grows to fit a banner wider than its set width and is then centred again.
			if (textWidth(4, bannerText) > glowTime) {
				glowTime = textWidth(4, bannerText);
				labelX = 176 - glowTime >> 1;
			}
		}
		
		setViewport(3, titleText, labelX, labelY, glowTime, crackLevel, 0, 0, 8, true);
		
		int frameHeight;
		// The height laid out by setViewport is read back from channelMask to size the frame.
		crackLevel = frameHeight = channelMask;
		if (textWidth(3, bannerText) != 0) {
			frameHeight += lineSpacing(4);
		}
		labelWidth = bannerHeight();
		glowRadius = glowTime;
		itemY = labelX;
		glowStrength = frameHeight;
		
		setSelectedFrame(-1, true);
	}
	
	private static void hideBanner() {
		edgeTop = false;
		edgeBottom = false;
		collideX = false;
		cancelAct = false;
		setSelectedFrame(0, true);
		resetKeyState();
	}

	private static void drawFrame() {
		drawTile(32, itemY + (glowRadius >> 1), labelWidth, 33, 0);
		drawTile(33, itemY, labelWidth, 40, 0);
		drawTile(33, itemY + glowRadius, labelWidth, 36, 4);
		drawTile(30, itemY, labelWidth + glowStrength, 24, 0);
		drawTile(30, itemY + glowRadius, labelWidth + glowStrength, 20, 4);
		
		setClip(0, labelWidth, 176, glowStrength);
		// The side edges are tiled in 11-pixel steps inside a clip, so the last tile is cut at the
		// frame height.
		for (int i = 0; i < glowStrength; i += 11) {
			drawTile(34, itemY, labelWidth + i, 24, 0);
			drawTile(34, itemY + glowRadius, labelWidth + i, 20, 4);
		}
		
		setClip(itemY, labelWidth + glowStrength, glowRadius, 15);
		for (int i = 0; i < glowRadius; i += 11) {
			drawTile(29, itemY + i, labelWidth + glowStrength, 20, 0);
		}
		
		// The top caps leave a 58-pixel gap in the middle for tile 32. A frame narrower than 58
		// gives a negative left width, and that loop does not run.
		int leftCap = glowRadius - 58 >> 1;
		setClip(itemY, labelWidth - 22, leftCap, 22);
		for (int j = 0; j < leftCap; j += 11) {
			drawTile(31, itemY + j, labelWidth, 36, 0);
		}
		
		int rightCap = glowRadius >> 1;
		int right = itemY + glowRadius;
		setClip(itemY + rightCap + 29, labelWidth - 22, rightCap, 22);
		for (int j = 0; j < rightCap; j += 11) {
			drawTile(31, right - j, labelWidth, 40, 0);
		}
		
		setClip(itemY, labelWidth, glowRadius, glowStrength);
		
		for (int tileX = 0; tileX < glowRadius; tileX += 46) {
			for (int tileY = 0; tileY < glowStrength; tileY += 46) {
				drawTile(35, itemY + tileX, labelWidth + tileY, 20, 0);
			}
		}
									
								
		setClip(0, 0, 176, 208);
	}
	
	private static void drawPanel() {
		if (!cancelAct) {
			drawFrame();
			
			if (edgeBottom) {
				int centerX = labelX + (glowTime >> 1);
				drawText(4, bannerText, centerX + offsetX, labelY - lineSpacing(4) - (lineSpacing(3) >> 2), 17);
				
			}
			
			if (collideX) {
				int quarter = lineSpacing(3) >> 2;
				final int glowColor = 3615298;
				final int glowSize = 36;
				int inset = quarter >= 6 ? 6 : 0;
				drawGlowRect(labelX + (lineSpacing(3) >> 3) + offsetX, labelY + (lineSpacing(3) >> 2) - inset, glowTime - (lineSpacing(3) >> 2), crackLevel - (lineSpacing(3) >> 1) + (inset << 1), glowSize, glowColor);
			}
		}
		
		
		drawTextBlock(mode, anchorX, anchorY, mapOriginX >> 10);
		drawPageArrows(currentPage > 0 || mapOriginX > 0, currentPage < (pageCount - 1));
	}
	
	private static void drawBackground() {
		final int BACKGROUND_TILESET_W = 133;
		for (int y = 0; y < 208; y += (BACKGROUND_TILESET_W)) {
			int x = 0; 
			
			// Background tiles are 133 pixels square. Every second tile along a row is drawn with
			// transform 4, so neighbours are mirrored. Two columns and two rows cover 176 by 208.
			for (int tile = 0; x < 176; tile++) {
				drawTile(48, x, y, 20, tile % 2 == 0 ? 0 : 4);
				x += (BACKGROUND_TILESET_W);
			}
		}
	}
	
	private static void drawLoading() {	
		idleWarned = false;
				
		if (!assetsReady) {
			
			backBuffer.setColor(0);
			backBuffer.fillRect(0, 0, 176, 208);
			
			backBuffer.setColor(0xF8B43E);
			drawText(0, strings[18], 88, 74, 17);
			
			final int color = 0x6A826F;
			final int color1 = 0x294D00;
			final int color2 = 0x8CD318;
			final int w = 88;
			final int x2 = 44;
			final int h = 10;
			final int y2 = 104;
			
			
			backBuffer.setColor(color);
			backBuffer.fillRect(44, 104, 88, 10);
			
			setClip(x2, y2, w, h);
			
			backBuffer.setColor(color1);
			// The 22-pixel block sweeps across the 88-pixel bar. idleLimit steps by 11 and goes
			// back to 0 after passing 110, so the block enters from the left and leaves on the
			// right.
			backBuffer.fillRect(x2 + idleLimit - 22, y2, 22, h);
			
			backBuffer.setColor(color2);
			backBuffer.fillRect(x2 + idleLimit - 22, y2 + 2, 22, 3);
			
			setClip(0, 0, 176, 208);
									
			backBuffer.setColor(0xFFF8B2);
			backBuffer.drawRect(43, 103, 90, 12);
			
			backBuffer.setColor(0);
			backBuffer.drawRect(44, 104, 88, 10);
			
			
			backBuffer.drawRect(42, 102, 92, 14);
						
			if ((idleLimit += 11) > 110) {
				idleLimit = 0;
			}
			
		} else {
			resetScroll(0);
			restoreBackup();
			
			cursorX = backupStage;
			cursorY = backupSub;
			backBuffer.setColor(0xF8B43E);
			drawText(3, strings[18], 88, 74, 17);
			
			
			final int x = 44;
			final int y = 104;
			final int w = 88;
			final int h = 12;
			
			
			setClip(x, y, w, h);
				
			for (int i = 0; i < 15; i++) {
				drawTile(49, x + (i * 6), y, 20, 0);
			}
			
			
			
			setClip(x, y, w, h);
			
			for (int i = 0; i < 5; i++) {
				// The stripes wrap every 100 pixels and start 6 pixels left of the bar, so they
				// scroll without a seam under the clip.
				drawTile(50, (idleLimit + i * 6) % 100 - 6 + x, y, 20, 0);
			}

			
			setClip(0, 0, 176, 208);
			
			
			drawTile(51, 44, 104, 24, 0);
			drawTile(52, 132, 104, 20, 0);
			
			if ((idleLimit += 6) > 88) { 
				idleLimit = 0;
			}
		}
		idleWarned = true;
	}
	
	/**
	 * This estimates the length of the vector (x, y) without a square root: about 0.43 times the
	 * smaller part plus 0.98 times the larger part, with an extra term when the two are close. For
	 * example, distance(3, 4) gives 5. Inputs are shifted left by 16, so values of 32768 or more
	 * overflow.
	 */
	private static int distance(int x, int y) {
		int len = x << 16;
		int len1 = y << 16;
		x = len < 0 ? -len : len;
		y = len1 < 0 ? -len1 : len1;
		x >>= 10;
		y >>= 10;
		int min = x < y ? x : y;
		int max = x < y ? y : x;
		x = min * 441 + max * 1007;
		if (max < min << 4) {
			x -= max * 40;
		}
		return x >> 16;
	}
	
	private static void unlockFlag(int flagIndex) {

		if (hasAchievement(flagIndex)) {
			return;
		}

		// Flag indices are relative to menuBase, and the 24-bit mask limits them to menuBase
		// through menuBase+23. The HUD flag is 2048 shifted by the same bit.
		int bitInGroup = flagIndex - menuBase;
		int groupBitMask = 1 << bitInGroup;
		// unlocked bits stored as 24-bit integer
		int unlockedBits = readOptionInt(33); // read current mask
		unlockedBits |= groupBitMask; // set the bit
		unlockedBits &= 0xFFFFFF; // keep 24 bits
		writeOptionInt(33, unlockedBits); // write back
		addFlag(2048 << bitInGroup);
	}

	private static boolean hasAchievement(int flagIndex) {
	    int bitInGroup = flagIndex - menuBase;
	    int groupBitMask = 1 << bitInGroup;

	    int unlockedBits = readOptionInt(33);

	    if ((unlockedBits & groupBitMask) != 0) {
	        return true;
	    }

	    return false;
	}
	
	/**
	 * This returns the first matching row only. The column must be 0 to 3. A result of -1 cannot
	 * be told apart from a stored -1.
	 */
	private static int lookupCosine(int first, int second, int column) {
	    int step = 4; // each entry holds 4 values, matched on the first two
	    for (int i = 0; i < cosTable.length; i += step) {
	        if (cosTable[i] == first && cosTable[i + 1] == second) {
	            return cosTable[i + column];
	        }
	    }
	    return -1; // no match
	}
}

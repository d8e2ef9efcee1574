import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class GameScreen2 extends PuzzleGame {
	private static int baseX = 6;
	private static int originY;
	private static int scrollX;
	private static int gameMode;
	private static int endMarker;
	public static int activeIndex;
	public static boolean paused;
	public static Image background;
	public static Image canonAltImage;
	static int animationThreshold;
	private int score;
	private int totalBonus;
	private int comboCount;
	private int bonusCount;
	private PuzzleGame anchor;
	private boolean dirty;
	private boolean animating;
	private int hitX;
	private int hitY;
	private int hitFrame;
	private int bounceCount;
	private boolean messageShown;
	private byte[] messageText;
	private int packedPos;
	private int packedLength;
	private int iconHeight;
	private int levelHeight;
	private int baseY;
	private boolean dirty3;
	private int alignY;
	private int popupY;
	private byte[][] dialogLines;
	private byte[] cachedData;
	private int frameIndex2;
	private int levelBonus;
	private int baseY2;
	private int bonusCount2;
	private int childCount;
	private int anchorX;
	private int countdown;
	private int state;
	private byte[][] frameData2;
	private byte[][] lines2;
	private int headerX;
	private int headerY;
	private int headerStyle;
	private byte[] bufferA;
	private byte[] bufferB;
	private int ammo;
	private int moveX;
	private int moveY;
	private boolean animating2;
	private boolean hasPreview;
	private boolean ghostMode;
	private int clearTicks;
	private int ballCount;
	private boolean needsRedraw2;
	private PuzzleGame[][] cells;
	private boolean[][] cellFilled;
	private boolean[][] visited;
	private PuzzleGame cursor;
	private PuzzleGame ballA;
	private PuzzleGame ballB;
	private PuzzleGame ballC;
	private PuzzleGame[] path;
	private int dirtyFlags;
	private int hudBarY;
	private boolean blinkOn;
	private int blinkTick;
	private PuzzleGame handPiece;
	private PuzzleGame board;
	private int[] colorLight;
	private int[] colorDark;
	private int[] colorShade;
	private boolean active2;
	private int heldX;
	private int heldY;

	/**
	 * Paints one frame for the current state. Board states (0, 8 to 13) first repaint the dirty
	 * regions into the offscreen buffer, copy the buffer to the screen, and then draw the moving
	 * parts over it. States 1 to 6 draw a menu page, 20 the level summary, 21 the score list and
	 * 23 an art page.
	 */
	protected final void paintScreen(Graphics g) {
		PuzzleGame textFont = ObrBT.instance.puzzle;

		// State 12 is also a board state, but it returns early after drawing its framed level
		// text. The moving pieces are then not drawn over the buffer.
		if (state == 0 || state == 12 || state == 13 || (state >= 8 && state <= 11)) {
			if (dirtyFlags > 0) {
				// This copy of the flags is never read again. The flags are cleared at the end of
				// this branch whether or not anything was redrawn.
				int flags = dirtyFlags;

				// redraw the dirty parts into the offscreen buffer
				Graphics bh = Painter.buffer.getGraphics();
				// Bit 32 draws the panel with its first argument set to true and then redraws the
				// board. Bit 8 is similar but clips to the panel area first. In ghost mode the
				// board is left out of both.
				if ((dirtyFlags & 32) == 32) {

					drawPanel(bh, true);
					bh.setClip(baseX, originY, 116, 112);
					if (!ghostMode) {
						drawBoard(bh);
					}
				}
				if ((dirtyFlags & 8) == 8) {
					bh.setClip(baseX - 6, originY - 6, 122, 112);
					drawPanel(bh, false);
					bh.setClip(baseX, originY, 116, 112);
					if (!ghostMode) {
						drawBoard(bh);
					}
				}
				// Bit 2 repaints the play area from scratch. The upper part above baseY is filled
				// blue-grey and the part below is filled black. Then the board and every cell that
				// is not landed are redrawn into the buffer.
				if ((dirtyFlags & 2) == 2) {
					bh.setClip(baseX, originY, 116, 112);
					bh.setColor(6206136);

					bh.fillRect(baseX, originY, 116, baseY - originY);

					bh.setColor(0);
					bh.fillRect(baseX, baseY, 116, originY + 113 - baseY);

					if (Assets.dividerImage != null) {
						bh.drawImage(Assets.dividerImage, baseX, baseY, 36);
					}
					drawBoard(bh);

					for (int i = 2; i < 14; i++) {
						for (int j = 2; j < 13; j++) {
							if (cells[j][i].valueCode != 0 && !cells[j][i].landed) {

								// Clearing cellFilled moves the cell into the static buffer. From
								// here on the per-frame loop only redraws it if score or jumping
								// is set.
								cellFilled[j][i] = false;
								drawSprite(bh, cells[j][i].posX >> 16, cells[j][i].posY >> 16,
										cells[j][i].valueCode, 0, 0);
							}
						}
					}

				}

				// Bit 1 does the same repaint but skips visited cells and cells whose score is 4
				// or 6. Each visited flag is consumed here, so a visited cell is left out of one
				// repaint only.
				if ((dirtyFlags & 1) == 1) {
					bh.setClip(baseX, originY, 116, 112);

					bh.setColor(6206136);

					bh.fillRect(baseX, originY, 116, baseY - originY);

					bh.setColor(0);
					bh.fillRect(baseX, baseY, 116, originY + 113 - baseY);

					if (Assets.dividerImage != null) {
						bh.drawImage(Assets.dividerImage, baseX, baseY, 36);
					}

					drawBoard(bh);
					// Rows 2 to 12 only, while bit 2 also covers row 13. Row 13 cells are not
					// repainted into the buffer here.
					for (int i = 2; i < 13; i++) {
						for (int j = 2; j < 13; j++) {
							if (cells[j][i].getCode() != 0 && !visited[j][i] && cells[j][i].score != 4
									&& cells[j][i].score != 6 && !cells[j][i].landed) {
								drawSprite(bh, cells[j][i].posX >> 16, cells[j][i].posY >> 16,
										cells[j][i].valueCode, 0, 0);
							} else if (visited[j][i]) {
								visited[j][i] = false;
							}
						}
					}
				}

				// Bit 4 repaints the right half of the HUD bar. This is the 64x14 tile strip
				// centred on hudBarY, a 16.16 value. It shows "+count" plus the piece when
				// handPiece has a count, otherwise a small placeholder.
				if ((dirtyFlags & 4) == 4) {
					bh.setClip(0, 0, 128, 128);
					Assets.tiles.drawRegion(bh, 64, 0, 64, (hudBarY >> 16) - 7, 64, 14);
					PuzzleGame textFont2 = ObrBT.instance.puzzle;

					textFont2.setFrame(1, 0);

					if (handPiece.frameIndex != 0) {
						textFont2.drawText(bh,
								PuzzleGame.stringToBytes("+"
										+ handPiece.frameIndex),
								104,
								scrollX
										- (textFont2.frameBits[1] >> 1),
								6);

						drawSprite(bh, 96, scrollX, handPiece.getFirstCode(), 0, 0);
					} else {
						Assets.atlas.drawRegion(bh, 92, 62,
								106
										+ textFont2.getGlyphWidth(54),
								scrollX - 3, 5, 7);
					}
					Assets.atlas.drawRegion(bh, 102, 54, 122, 124, 5, 3);
				}
				// Bit 16 repaints the left half of the HUD bar. The score is hidden while a
				// message or a dialog is up. When ammo is left, its count is shown with a coloured
				// icon.
				if ((dirtyFlags & 16) == 16) {
					bh.setClip(0, 0, 128, 128);
					Assets.tiles.drawRegion(bh, 0, 0, 0, (hudBarY >> 16) - 7, 64, 14);
					PuzzleGame textFont2 = ObrBT.instance.puzzle;

					textFont2.setFrame(1, 0);

					if (!messageShown && dialogLines == null) {
						textFont2.drawText(bh,
								PuzzleGame.stringToBytes(new StringBuffer().append("").append(score).toString()),
								17, scrollX - (textFont2.frameBits[1] >> 1), 3);

					}
					if (ammo > 0) {
						Assets.atlas.drawRegion(bh, 99, 60, 34, scrollX - 6 - 1, 12, 12);
						textFont2.drawText(bh,
								PuzzleGame.stringToBytes(new StringBuffer().append("").append(ammo).toString()),
								40,
								scrollX
										- (textFont2.frameBits[1] >> 1)
										- 1,
								3);
						// This picks the icon column from bits 0x78 of the loaded piece. Column 1
						// gives source x 10, column 2 gives 20, and so on in 10 px steps.
						int i = 10 + (extractBits(board.parent.getCode(), 0x78) - 1) * 10;
						Assets.atlas.drawRegion(bh, i, 121, 35, scrollX - 5 - 1, 10, 10);
					}
				}
			}
			// Cleared even when no flag was set, so a flag raised during this paint is lost. Set
			// flags only from update code.
			dirtyFlags = 0;
			g.setClip(0, 0, 128, 128);
			g.drawImage(Painter.buffer, 0, 0, Graphics.LEFT | Graphics.TOP);

			if (state == 12) {

				g.setClip(baseX, originY, 116, 106);

				// i indexes the SpriteTable rows by level tier, offset by 2. This assumes
				// levelTier returns at least 2 in this state.
				int i = levelTier(currentLevel) - 2;
				int j = baseX;
				int k = SpriteTable.cellWidths[i];

				PuzzleGame textFont2 = ObrBT.instance.puzzle;

				textFont2.setFrame(2, textFont2.scrollY);

				// This result is thrown away, since the wrapText call just below does the wrapping
				// that is used.
				int boxWidth = (128 - (baseX << 1) - SpriteTable.cellWidths[i]) / 7 * 6 + 1;
				int labelRow = 100 + (i << 1);
				textFont2.wrapText(textFont2.getLine(labelRow), boxWidth, 1);

				// The box takes 7/8 of the playfield width. With baseX = 6: (128 - 12 + 11) / 8 *
				// 7 + 1 = 15 * 7 + 1 = 106 px, plus the left border width.
				int hiContent = (128 - (baseX << 1) + 11) / 8 * 7 + 1;
				int textCenter = (128 - hiContent >> 1) - (SpriteTable.widths[7] >> 1);
				byte[][] hiLines = textFont2.wrapText(textFont2.getLine(labelRow), hiContent + SpriteTable.widths[7], 1);
				// Centres the box vertically on y = 57. The box is one line taller than the text,
				// and each line counts frame height minus 2.
				int hiY = 57 - ((hiLines.length + 1) * (textFont2.getFrameHeight() - 2) >> 1);
				int hiHeight = (hiLines.length + 1) * (textFont2.getFrameHeight() - 2);
				int hiWidth = hiContent + SpriteTable.widths[7];

				// nine-slice frame around the level text
				Assets.atlas.drawRegion(g, SpriteTable.srcX[0], SpriteTable.srcY[0], textCenter, hiY,
						SpriteTable.widths[0], SpriteTable.heights[0]);

				Painter.drawTiledRect(g, Assets.atlas, SpriteTable.srcX[1], SpriteTable.srcY[1],
						textCenter + SpriteTable.widths[0], hiY,
						hiWidth - SpriteTable.widths[0] - SpriteTable.widths[2],
						SpriteTable.heights[1], SpriteTable.widths[1], SpriteTable.heights[1], SpriteTable.widths[1]);

				Assets.atlas.drawRegion(g, SpriteTable.srcX[2], SpriteTable.srcY[2],
						textCenter + hiWidth - SpriteTable.widths[2], hiY,
						SpriteTable.widths[2], SpriteTable.heights[2]);

				Painter.drawTiledRect(g, Assets.atlas, SpriteTable.srcX[3], SpriteTable.srcY[3],
						textCenter + hiWidth - SpriteTable.widths[2], hiY + SpriteTable.heights[2],
						SpriteTable.widths[3], hiHeight - SpriteTable.heights[4] - SpriteTable.heights[2],
						SpriteTable.widths[3], SpriteTable.heights[3], SpriteTable.widths[3]);

				Assets.atlas.drawRegion(g, SpriteTable.srcX[4], SpriteTable.srcY[4],
						textCenter + hiWidth - SpriteTable.widths[2], hiY + hiHeight - SpriteTable.heights[4],
						SpriteTable.widths[4], SpriteTable.heights[4]);

				Painter.drawTiledRect(g, Assets.atlas, SpriteTable.srcX[5], SpriteTable.srcY[5],
						textCenter + SpriteTable.widths[6], hiY + hiHeight - SpriteTable.heights[2],
						hiWidth - SpriteTable.widths[6] - SpriteTable.widths[4], SpriteTable.heights[5],
						SpriteTable.widths[5], SpriteTable.heights[5], SpriteTable.widths[5]);

				Assets.atlas.drawRegion(g, SpriteTable.srcX[6], SpriteTable.srcY[6],
						textCenter, hiY + hiHeight - SpriteTable.heights[6],
						SpriteTable.widths[6], SpriteTable.heights[6]);

				Painter.drawTiledRect(g, Assets.atlas, SpriteTable.srcX[7], SpriteTable.srcY[7],
						textCenter, hiY + SpriteTable.heights[0], SpriteTable.widths[7],
						hiHeight - SpriteTable.heights[6] - SpriteTable.heights[0],
						SpriteTable.widths[7], SpriteTable.heights[7], SpriteTable.widths[7]);

				Painter.drawTiledRect(g, Assets.atlas, SpriteTable.srcX[8], SpriteTable.srcY[8],
						textCenter + SpriteTable.widths[7], hiY + SpriteTable.heights[1],
						hiWidth - SpriteTable.widths[7] - SpriteTable.widths[3],
						hiHeight - SpriteTable.heights[5] - SpriteTable.heights[1], SpriteTable.widths[8],
						SpriteTable.heights[8], SpriteTable.widths[8]);

				textFont2.setFrame(2, 1);

				textFont2.drawText(g, PuzzleGame.stringToBytes("x"), textCenter + hiWidth - SpriteTable.widths[4],
						hiY + hiHeight - SpriteTable.heights[4], 6);
				textFont2.drawLines(g, hiLines, textCenter + SpriteTable.widths[7], hiY
						+ ((textFont2.getFrameHeight() >> 1)
						+ (hiHeight - textFont2.getFrameHeight() >> 1)),
						6,
						-2);

				// Every softkey label uses the same placement. The bar height is
				// SpriteTable.metrics[2], the text is vertically centred in the bar, and it is
				// inset by one glyph width of code 54.
				short i4 = (short) (128 - SpriteTable.metrics[2]);
				textFont.setFrame(1, 0);
				bufferA = textFont.getLine(95);
				int j1 = textFont.getGlyphWidth(54);
				textFont.drawText(g, bufferA, j1, i4 + (SpriteTable.metrics[
						2] >> 1), Graphics.LEFT | Graphics.VCENTER);
				return;
			}

			// In state 8, anchor is drawn with its own animation when dirty is set. Otherwise a
			// fixed sprite code is drawn at the same place.
			if (state == 8) {
				if (dirty) {
					drawSprite(g, anchor.posX >> 16, anchor.posY >> 16,
							anchor.valueCode,
							anchor.cycle, anchor.score);
				} else {
					drawSprite(g, anchor.posX >> 16, anchor.posY >> 16, 3933184, 0, 0);
				}

			}
			// cannon and the piece loaded in it
			PuzzleGame puzzlegravityscreen = board;
			int celleX = puzzlegravityscreen.parent.posX >> 16;
			int cellY = puzzlegravityscreen.parent.posY >> 16;
			// Angles are 16.16 fixed point, and 102943 is about pi/2 in that scale, so sin(a +
			// 102943) gives cos(a). 589824 is 9.0, so the cannon image orbits 9 px from the pivot.
			// The -8 centres the 16 px image.
			int orbitX = celleX + (fixedMul(589824, fixedSin(puzzlegravityscreen.scrollY + 102943)) >> 16) -
					8;
			int orbitY = cellY + (fixedMul(589824, fixedSin(puzzlegravityscreen.scrollY)) >> 16) - 8;
			g.drawImage(background, celleX - 9, cellY - 9, 0);
			int i1 = fixedMul(589824, fixedSin(puzzlegravityscreen.scrollY));
			int j1 = fixedMul(589824, fixedSin(puzzlegravityscreen.scrollY + 102943));
			// These are the two side rails of the barrel. They start 9 px either side of the
			// pivot, perpendicular to the aim, and extend 17 px (1114112) along the aim. Each side
			// is offset sideways by 4 px (262144).
			int k1 = puzzlegravityscreen.frameIndex + i1 >> 16;
			int l1 = puzzlegravityscreen.selectedLevel - j1 >> 16;
			int i2 = puzzlegravityscreen.frameIndex - i1 >> 16;
			int j2 = puzzlegravityscreen.selectedLevel + j1 >> 16;
			int k2 = puzzlegravityscreen.frameIndex
					+ fixedMul(1114112, fixedSin(puzzlegravityscreen.scrollY + 102943)) >> 16;
			int l2 = puzzlegravityscreen.selectedLevel
					+ fixedMul(1114112, fixedSin(puzzlegravityscreen.scrollY)) >> 16;
			int i3 = k2
					+ (fixedMul(262144,
							fixedSin(102973 - puzzlegravityscreen.scrollY + 102943)) >> 16);
			int j3 = l2
					- (fixedMul(262144, fixedSin(102973 - puzzlegravityscreen.scrollY)) >> 16);
			int k3 = k2
					- (fixedMul(262144,
							fixedSin(102973 - puzzlegravityscreen.scrollY + 102943)) >> 16);
			int l3 = l2
					+ (fixedMul(262144, fixedSin(102973 - puzzlegravityscreen.scrollY)) >> 16);
			g.drawImage(canonAltImage, orbitX, orbitY, 0);
			// A piece with the 0x7000 bits clear and a 0x380 value of 5 is drawn as the atlas icon
			// at (96, 119). The same test is used for the preview and the held piece below.
			if (puzzlegravityscreen.parent.valueCode != 0) {
				if (extractBits(puzzlegravityscreen.parent.valueCode, 0x7000) == 0
						&& extractBits(puzzlegravityscreen.parent.valueCode, 0x380) == 5) {
					Assets.atlas.drawRegion(g, 96, 119, celleX - 7, cellY - 6, 14, 13);
				} else {
					puzzlegravityscreen.world.drawSprite(g, celleX, cellY, puzzlegravityscreen.parent.valueCode, 0, 0);
				}

			}
			g.setColor(14606046);
			g.drawLine(i2, j2, k3, l3);
			g.drawLine(i2 - 1, j2, k3 - 1, l3);
			g.drawLine(k1, l1, i3, j3);
			g.drawLine(k1 + 1, l1, i3 + 1, j3);
			g.drawLine(k3, l3, i3, j3);
			int tipX = puzzlegravityscreen.frameIndex
					+ fixedMul(655360, fixedSin(puzzlegravityscreen.scrollY + 102943)) >> 16;
			int tipY = puzzlegravityscreen.selectedLevel
					+ fixedMul(655360, fixedSin(puzzlegravityscreen.scrollY)) >> 16;
			int tipEndX = tipX
					+ (fixedMul(262144,
							fixedSin(102973 - puzzlegravityscreen.scrollY + 102943)) >> 16);
			// Radius 8.0 in 16.16. 21438 is about 0.33 rad, which sets the angle the grey brace
			// line leaves the pivot at.
			int radius = 8 << 16;
			int tipEndY = tipY
					- (fixedMul(262144, fixedSin(102973 - puzzlegravityscreen.scrollY)) >> 16);
			int offX = fixedMul(radius, fixedSin(puzzlegravityscreen.scrollY + 21438));
			int offY = fixedMul(radius, fixedSin(puzzlegravityscreen.scrollY + 21438 + 102943));
			int baseLineX = puzzlegravityscreen.frameIndex + offX >> 16;
			int baseLineY = puzzlegravityscreen.selectedLevel - offY >> 16;
			g.setColor(8421504);
			g.drawLine(baseLineX, baseLineY, tipEndX, tipEndY);

			g.setClip(baseX, originY, 116, 113);

			// While pieces are falling or in ghost mode, cells are drawn at their origin/scrollY
			// position instead of posX/posY. In ghost mode they are also shifted down by
			// clearTicks, and the board is drawn over them.
			if (active2 || ghostMode) {
				if (ghostMode) {
					for (int i = 2; i < 13; i++) {

						for (int j = 2; j < 13; j++) {
							if (cells[j][i].valueCode != 0) {
								drawSprite(g, cells[j][i].originX >> 16,
										(cells[j][i].scrollY >> 16) + clearTicks,
										cells[j][i].valueCode, cells[j][i].cycle,
										cells[j][i].score);
							}
						}
					}
					drawBoard(g);
				} else {
					for (int i = 2; i < 13; i++) {

						for (int j = 2; j < 13; j++) {
							if (cells[j][i].valueCode != 0) {
								drawSprite(g, cells[j][i].originX >> 16,
										cells[j][i].scrollY >> 16,
										cells[j][i].valueCode, cells[j][i].cycle,
										cells[j][i].score);
							}
						}
					}
				}
			} else {
				// Only cells that the buffer does not already hold are drawn here: cells still
				// marked cellFilled, animating (score not 0) or jumping. Static cells come from
				// Painter.buffer.
				for (int i = 2; i < 14; i++) {
					for (int j = 2; j < 13; j++) {
						if (cells[j][i].getCode() != 0
								&& (cellFilled[j][i] || cells[j][i].score != 0
										|| cells[j][i].jumping)) {
							drawSprite(g, cells[j][i].posX >> 16,
									cells[j][i].posY >> 16,
									cells[j][i].valueCode, cells[j][i].cycle,
									cells[j][i].score);
						}
						// The target marker uses the same colour column as the HUD ammo icon. It
						// is only drawn while the board is on, ammo remains and fewer than two
						// balls are in play.
						if (cells[j][i].marked && board.isOn() && ammo > 0 && ballCount < 2) {
							int k = (cells[j][i].posX >> 16) - 5;
							int k10 = (cells[j][i].posY >> 16) - 5;
							int ul = 10
									+ (extractBits(board.parent.getCode(), 0x78) - 1) * 10;
							Assets.atlas.drawRegion(g, ul, 121, k, k10, 10, 10);
						}
					}
				}
				// bonusCount2 picks the per-ball effect. Values 0 and 1 draw the three extra
				// balls, and 3 draws a vertical beam. Any other value draws nothing.
				if (ballCount == 1) {
					switch (bonusCount2) {
						default:
							break;

						case 1:
						case 0:
							drawSprite(g, ballA.posX >> 16, ballA.posY >> 16, ballA.valueCode,
									0, 0);
							drawSprite(g, ballB.posX >> 16, ballB.posY >> 16, ballB.valueCode,
									0, 0);
							drawSprite(g, ballC.posX >> 16, ballC.posY >> 16, ballC.valueCode,
									0, 0);
							break;
						case 3:
							g.setColor(11993858);
							// The beam runs from the centre cell cells[7][7] down to countdown. A
							// countdown above that cell gives a negative height.
							g.fillRect((anchorX >> 16) - 2,
									cells[7][7].posY >> 16,
									4,
									(countdown >> 16)
											- (cells[7][7].posY >> 16));
							break;
					}
				}

				// The clip is widened to 120 px tall so landed or active pieces can overhang the
				// bottom edge. It is narrowed again just after.
				g.setClip(baseX, originY, 116, 120);
				for (int i = 2; i < 14; i++) {
					for (int j = 2; j < 13; j++) {
						if (cells[j][i].landed || cells[j][i].active) {
							drawSprite(g, cells[j][i].posX >> 16,
									cells[j][i].posY >> 16,
									cells[j][i].valueCode, cells[j][i].cycle,
									cells[j][i].score);
						}
					}
				}

				g.setClip(baseX, originY, 116, 106);

				if (animating2) {
					drawSprite(g, moveX >> 16, moveY >> 16, cursor.valueCode, 0, 0);
				}

				if (hasPreview) {
					int x = heldX >> 16;
					int y = heldY >> 16;
					Assets.atlas.drawRegion(g, 96, 119, x - 7, y - 6, 14, 13);
					if (cursor.valueCode != 0) {
						drawSprite(g, x, y, cursor.valueCode, 0, 0);
					}
				}
			}

			// A non-negative bonusCount2 draws the centre cell with a 3-frame animation.
			// childCount / 3 % 3 steps the frame every 3 ticks.
			if (bonusCount2 >= 0) {
				drawSprite(g, cells[7][7].posX >> 16, cells[7][7].posY >> 16,
						cells[7][7].valueCode, (byte) (childCount / 3 % 3), 0);
			}

			if (animating) {
				Assets.atlas.drawRegion(g, 80 + hitFrame * 10, 1, (hitX >> 16) - 5, (hitY >> 16) - 5,
						10,
						10);
				// The frame counter is incremented and then reduced to 0 to 2 by /3 % 3. Starting
				// from frame f it becomes (f + 1) / 3 % 3, so from 0 it stays at 0 until the next
				// values reach 3.
				hitFrame = (byte) (++hitFrame
						/ 3
						% 3);
				// The hit effect falls 5 px per frame (327680 = 5.0) until it passes
				// animationThreshold.
				hitY += 327680;
				if (hitY > animationThreshold) {
					animating = false;
				}

			}

			if (needsRedraw2) {
				if (ballCount >= 2) {
					g.setColor(11993858);
					g.fillRect((anchorX >> 16) - 2,
							cells[7][7].posY >> 16,
							4,
							(countdown >> 16)
									- (cells[7][7].posY >> 16));
				}
				int heldPx = heldX >> 16;
				int heldPy = heldY >> 16;

				if (extractBits(cursor.valueCode, 0x380) == 5 && extractBits(cursor.valueCode, 0x7000) == 0) {
					Assets.atlas.drawRegion(g, 96, 119, heldPx - 7, heldPy - 6, 14, 13);
				} else {
					drawSprite(g, heldPx, heldPy, cursor.valueCode, cursor.cycle, 0);

				}
			}

			// 458752 is 7.0, so the short aim stub runs from 14 to 28 px along the aim direction.
			// It is drawn 3 px wide: a light line on each side and a dark line in the middle.
			if (!needsRedraw2) {
				int aimDx = fixedMul(458752,
						fixedSin(board.scrollY + 102943));
				int aimDy = fixedMul(458752, fixedSin(board.scrollY));

				if (path[0] != null && board.isOn() && ballCount < 2) {
					// A piece with any 0x7000 bit set uses colour slot 0. Otherwise the slot is
					// its 0x78 value, which must be a valid index into colorLight and colorDark.
					int i = (extractBits(board.parent.getCode(), 0x7000) != 0
							? 0
							: extractBits(board.parent.getCode(), 0x78));

					g.setColor(colorLight[i]);
					int pathIndex = 0;

					// With no ammo, only the aim stub and the bounce markers are drawn. Path
					// entries from 1 onward are walked until a null entry or one whose originX
					// equals endMarker.
					if (ammo <= 0) {
						// aiming guide and the markers along the predicted path
						PuzzleGame puzzlecell = path[1];
						g.setClip(0, 0, 128, 128);
						g.setColor(colorLight[i]);
						g.drawLine(
								(board.frameIndex + (aimDx << 1) >> 16) + 1,
								board.selectedLevel + (aimDy << 1) >> 16,
								(board.frameIndex + (aimDx << 2) >> 16) + 1,
								board.selectedLevel + (aimDy << 2) >> 16);
						g
								.drawLine(
										(board.frameIndex + (aimDx << 1) >> 16) - 1,
										board.selectedLevel + (aimDy << 1) >> 16,
										(board.frameIndex + (aimDx << 2) >> 16) - 1,
										board.selectedLevel + (aimDy << 2) >> 16);
						g.setColor(colorDark[i]);
						g
								.drawLine(
										board.frameIndex + (aimDx << 1) >> 16,
										board.selectedLevel + (aimDy << 1) >> 16,
										board.frameIndex + (aimDx << 2) >> 16,
										board.selectedLevel + (aimDy << 2) >> 16);
						int absDx = Math.abs(aimDx);
						int absDy = Math.abs(aimDy);
						g.setClip(baseX - 2, originY - 2, 120, 110);
						for (; puzzlecell != null &&
								puzzlecell.originX != endMarker; puzzlecell = path[pathIndex + 1]) {
							// tier 3 and tier 0 are side-wall bounces and draw a bar with a
							// chevron facing the other way. tier 6 is a top bounce and draws a
							// horizontal bar with the chevron pointing down.
							if (puzzlecell.tier == 3) {
								g.setColor(colorLight[i]);
								g.fillRect((puzzlecell.posX >> 16) + 1,
										(puzzlecell.posY >> 16) - 4, 3, 8);

								g
										.drawLine(
												(puzzlecell.posX >> 16) - 1,
												puzzlecell.posY >> 16,
												(puzzlecell.posX - absDx >> 16)
														- 1,
												puzzlecell.posY - absDy >> 16);
								g
										.drawLine(
												(puzzlecell.posX >> 16) - 1,
												puzzlecell.posY >> 16,
												(puzzlecell.posX - absDx >> 16)
														- 1,
												puzzlecell.posY + absDy >> 16);
								g
										.drawLine(
												puzzlecell.posX >> 16,
												puzzlecell.posY >> 16,
												puzzlecell.posX - absDx >> 16,
												puzzlecell.posY - absDy >> 16);

								g
										.drawLine(
												puzzlecell.posX >> 16,
												puzzlecell.posY >> 16,
												puzzlecell.posX - absDx >> 16,
												puzzlecell.posY + absDy >> 16);
							}
							if (puzzlecell.tier == 0) {
								g.setColor(colorLight[i]);
								g.fillRect((puzzlecell.posX >> 16) - 3,
										(puzzlecell.posY >> 16) - 4, 3, 8);

								g
										.drawLine(
												(puzzlecell.posX >> 16) - 1,
												puzzlecell.posY >> 16,
												(puzzlecell.posX + absDx >> 16)
														- 1,
												puzzlecell.posY - absDy >> 16);
								g
										.drawLine(
												(puzzlecell.posX >> 16) - 1,
												puzzlecell.posY >> 16,
												(puzzlecell.posX + absDx >> 16)
														- 1,
												puzzlecell.posY + absDy >> 16);
								g
										.drawLine(
												puzzlecell.posX >> 16,
												puzzlecell.posY >> 16,
												puzzlecell.posX + absDx >> 16,
												puzzlecell.posY - absDy >> 16);

								g
										.drawLine(
												puzzlecell.posX >> 16,
												puzzlecell.posY >> 16,
												puzzlecell.posX + absDx >> 16,
												puzzlecell.posY + absDy >> 16);
							}
							if (puzzlecell.tier == 6) {
								g.setColor(colorLight[i]);
								g.fillRect((puzzlecell.posX >> 16) - 4,
										(puzzlecell.posY >> 16) - 1, 8, 3);
								g
										.drawLine(
												(puzzlecell.posX >> 16) - 1,
												puzzlecell.posY >> 16,
												(puzzlecell.posX + absDx >> 16)
														- 1,
												puzzlecell.posY + absDy >> 16);
								g
										.drawLine(
												(puzzlecell.posX >> 16) - 1,
												puzzlecell.posY >> 16,
												(puzzlecell.posX - absDx >> 16)
														- 1,
												puzzlecell.posY + absDy >> 16);
								g
										.drawLine(
												puzzlecell.posX >> 16,
												puzzlecell.posY >> 16,
												puzzlecell.posX + absDx >> 16,
												puzzlecell.posY + absDy >> 16);

								g
										.drawLine(
												puzzlecell.posX >> 16,
												puzzlecell.posY >> 16,
												puzzlecell.posX - absDx >> 16,
												puzzlecell.posY + absDy >> 16);
							}
							pathIndex++;
						}

						g.setClip(baseX, originY, 116, 120);
					} else {
						// full path line while ammo is left
						g.setClip(baseX - 2, originY - 2, 120, 113);

						PuzzleGame puzzlecell = path[0];
						PuzzleGame puzzlecell1 = path[1];

						// With ammo, consecutive path points are joined by a 3-px line. The path
						// array must end in a null entry, otherwise path[pathIndex + 1] runs past
						// the end.
						for (; puzzlecell != null && puzzlecell1 != null; puzzlecell = path[pathIndex],
								puzzlecell1 = path[pathIndex + 1]) {
							pathIndex++;

							g
									.drawLine((puzzlecell.posX >> 16) - 1,
											puzzlecell.posY >> 16,
											(puzzlecell1.posX >> 16) - 1,
											puzzlecell1.posY >> 16);

							// Unlike colour slot i, this index ignores the 0x7000 bits, so special
							// pieces can pick a different dark colour.
							g
									.setColor(colorDark[extractBits(
											board.parent.getCode(), 0x78)]);
							g.drawLine(puzzlecell.posX >> 16,
									puzzlecell.posY >> 16,
									puzzlecell1.posX >> 16,
									puzzlecell1.posY >> 16);

							g.setColor(colorLight[i]);
							g.drawLine((puzzlecell.posX >> 16) + 1,
									puzzlecell.posY >> 16,
									(puzzlecell1.posX >> 16) + 1,
									puzzlecell1.posY >> 16);
						}

						g.setClip(baseX - 2, originY - 2, 120, 110);
					}
				} else if (ballCount >= 2) {
					g.setColor(11993858);
					g.fillRect((anchorX >> 16) - 2,
							cells[7][7].posY >> 16,
							4,
							(countdown >> 16)
									- (cells[7][7].posY >> 16));

					int i = (extractBits(board.parent.getCode(), 0x7000) != 0
							? 0
							: extractBits(board.parent.getCode(), 0x78));

					g.setColor(colorLight[i]);
					g.drawLine(
							(board.frameIndex + (aimDx << 1) >> 16) + 1,
							board.selectedLevel + (aimDy << 1) >> 16,
							(board.frameIndex + (aimDx << 2) >> 16) + 1,
							board.selectedLevel + (aimDy << 2) >> 16);
					g
							.drawLine(
									(board.frameIndex + (aimDx << 1) >> 16) - 1,
									board.selectedLevel + (aimDy << 1) >> 16,
									(board.frameIndex + (aimDx << 2) >> 16) - 1,
									board.selectedLevel + (aimDy << 2) >> 16);
					g.setColor(colorDark[i]);
					g.drawLine(board.frameIndex + (aimDx << 1) >> 16,
							board.selectedLevel + (aimDy << 1) >> 16,
							board.frameIndex + (aimDx << 2) >> 16,
							board.selectedLevel + (aimDy << 2) >> 16);

				}
			}

			// short-lived popup text
			if (cachedData != null) {
				// The popup stays for 49 frames and is then released by nulling cachedData.
				frameIndex2++;

				if (frameIndex2 < 50) {
					textFont.setFrame(3, textFont.scrollY);
					textFont.drawText(g, cachedData, 64, popupY, 33);

				} else {
					cachedData = null;
				}
			}
			if (dialogLines != null && !messageShown) {
				textFont.setFrame(2, 0);
				int top;
				// For more than one line, the block is lifted by half the lines times the frame
				// height. For a single line it is lifted by a full frame height. Either way the
				// box is always two lines tall.
				if (dialogLines.length != 1) {
					top = alignY - ((dialogLines.length >> 1) * textFont.getFrameHeight()
							+ (textFont.frameWidths[2] >> 1));
				} else {
					top = alignY - (textFont.getFrameHeight() + (textFont.frameWidths[2] >> 1));
				}
				int widest = textFont.measureText(dialogLines[0]);
				for (int k = 0; k < dialogLines.length; k++) {
					if (textFont.measureText(dialogLines[k]) > widest) {
						widest = textFont.measureText(dialogLines[k]);
					}

				}

				// The box is the widest line plus five glyph widths of code 54. It is centred
				// horizontally and drawn as a 1 px border around a black fill.
				int boxW = widest + 5 * textFont.getGlyphWidth(54);
				int boxLeft = 128 - boxW >> 1;
				g.setColor(9734786);
				g
						.fillRect(boxLeft, top,
								boxW,
								2
										* textFont.getFrameHeight()
										+ textFont.frameWidths[2]);
				g.setColor(0);
				g
						.fillRect(
								boxLeft + 1,
								top + 1,
								boxW - 2,
								2
										* textFont.getFrameHeight()
										+ textFont.frameWidths[2] - 2);
				textFont.drawLines(g, dialogLines, 64, alignY
						- (textFont.frameBits[2] >> 1),
						Graphics.HCENTER | Graphics.VCENTER,
						0);

				if (state != 13 && state != 11) {
					short barTop = (short) (128 - SpriteTable.metrics[2]);
					textFont.setFrame(1, 0);
					bufferA = textFont.getLine(95);
					int leftX = textFont.getGlyphWidth(54);
					textFont.drawText(g, bufferA, leftX, barTop + (SpriteTable.metrics[2] >> 1), Graphics.LEFT
							| Graphics.VCENTER);
				}
			}

			if (messageShown) {
				short barTop = (short) (128 - SpriteTable.metrics[2]);
				textFont.setFrame(1, 0);
				bufferA = textFont.getLine(95);
				int leftX = textFont.getGlyphWidth(54);
				textFont.drawText(g, bufferA, leftX, barTop + (SpriteTable.metrics[2]
						>> 1), 6);
				// packedPos and packedLength are the message box top and height in pixels. The
				// contents start a quarter line below the top.
				int y = packedPos + (textFont.lineHeights[1] >> 2);

				g.setColor(7554061);
				g.fillRoundRect(7, packedPos - 1, 114, packedLength + 2, 10, 10);

				g.setColor(8781709);
				g.fillRoundRect(8, packedPos, 112, packedLength, 10, 10);

				if (messageText != null) {
					textFont.setFrame(1, 0);
					textFont.drawText(g, messageText, 64,
							y, 17);
					y += textFont.lineHeights[1];
				}
				// cell index on the 15-wide grid, or 500 for the three-coin icon
				if (levelHeight != -1) {
					// levelHeight selects the icon: -1 means no icon, 500 means three overlapped
					// coins 5 px apart, and any other value is a cell index decoded as x = n % 15,
					// y = n / 15.
					if (levelHeight != 500) {
						drawSprite(g, 64, y + 1 +
								(iconHeight >> 1),
								cells[levelHeight % 15][levelHeight / 15].valueCode,
								cells[levelHeight % 15][levelHeight / 15].cycle,
								cells[levelHeight % 15][levelHeight / 15].score);
					} else {
						Assets.atlas.drawRegion(g, 160, 84, 54, y + 1, 10, 12);
						Assets.atlas.drawRegion(g, 160, 84, 59, y + 1, 10, 12);
						Assets.atlas.drawRegion(g, 160, 84, 64, y + 1, 10, 12);
					}
					y += iconHeight + 2;
				}

				textFont.setFrame(1, 0);
				textFont.drawText(g,
						PuzzleGame.stringToBytes("x"), 120 - textFont.getGlyphWidth(54),
						packedPos
								+ packedLength
								- (textFont.getFrameHeight() >> 1),
						3);
				textFont.setFrame(2, 1);
				textFont.drawLines(g, lines2, 64,
						y, Graphics.HCENTER | Graphics.TOP, 0);

			}

		} else if (state >= 1 && state <= 6) {
			g.setColor(740239);
			g.setClip(0, 0, 128, 128);
			g.fillRect(0, 0, 128, 128);
			short barTop = (short) (128 - SpriteTable.metrics[2]);
			g.setColor(16776960);
			g.drawRect(0, 0, 127, barTop - 1);
			g.drawRect(1, 1, 125, barTop - 3);
			g.setColor(5185794);
			g.fillRect(0, barTop, 130, SpriteTable.metrics[2]);
			g.setColor(15499275);
			if (frameData2 != null) {
				textFont.setFrame(0, 0);
				textFont.drawLines(g, frameData2, headerX, headerY, headerStyle, 0);
			}
			if (Assets.overlayVisible) {
				Assets.drawOverlay(g);
			}
			short softKeyTop = (short) (128 - SpriteTable.metrics[2]);
			textFont.setFrame(1, 0);
			int leftX = textFont.getGlyphWidth(54);
			if (bufferA != null) {
				textFont.drawText(g, bufferA, leftX, softKeyTop + (SpriteTable.metrics[2] >> 1), 6);
			}
			if (bufferB != null) {
				int rightX = 128 - textFont.getGlyphWidth(54);
				textFont.drawText(g, bufferB, rightX, softKeyTop + (SpriteTable.metrics[2] >> 1), 10);
			}
		}
		if (state == 23) {
			g.setClip(0, 0, 128, 128);
			g.drawImage(Painter.buffer, 0, 0, Graphics.LEFT | Graphics.TOP);
			bufferA = textFont.getLine(95);
			bufferB = null;
			Assets.drawArt(g, textFont.getLine(116), bufferA, bufferB);
			PuzzleGame textFont2 = ObrBT.instance.puzzle;
			textFont2.setFrame(1, 0);
			textFont2.wrapText(textFont2.getLine(119), 105, 1);
			byte[][] byteLines =
					textFont2.wrapText(textFont2.getLine(119), 121, 1);
			textFont2.drawLines(g, byteLines, 64,
					SpriteTable.metrics[0], Graphics.HCENTER | Graphics.TOP, -3);

			// The shift applies to the whole expression. The result is half of (128 - margin +
			// text height), which places the extra line below the wrapped text.
			int y = 128 - SpriteTable.margin + textFont2.getFrameHeight() * byteLines.length >> 1;
			textFont2.setFrame(0, 0);

			textFont2.drawText(g, textFont2.getLine(115), 64
					- (textFont2.measureText(textFont2.getLine(115)) >> 1), y,
					Graphics.TOP | Graphics.LEFT);
		}
		// level summary with the bonus breakdown
		if (state == 20) {
			g.setClip(0, 0, 128, 128);
			g.drawImage(Painter.buffer, 0, 0, Graphics.LEFT | Graphics.TOP);
			bufferA = textFont.getLine(95);
			bufferB = null;
			Assets.drawArt(g, textFont.getLine(45), bufferA, bufferB);

			// The summary rows are, in order: total bonus x50, bonus count x500*gameMode, combo
			// x200, bounces x400, and a flat 5000 for a finished bonus. Only rows with a count
			// above 0 take up space.
			int counts[] = new int[5];
			counts[0] = totalBonus;
			counts[1] = bonusCount;
			counts[2] = comboCount;
			counts[3] = bounceCount;
			counts[4] = bonusCount2 >= 0 ? 1 : 0;
			int score = this.score;
			PuzzleGame textFont2 = ObrBT.instance.puzzle;
			textFont2.setFrame(1, 0);
			int i = 0;
			// i ends up as the index of the first TILE_BASE_WARM entry that is not below
			// currentLevel - 1. Level 31 forces the last entry. The table must hold such an entry,
			// or the loop overruns it.
			while (currentLevel - 1 > TILE_BASE_WARM[i]) {
				i++;
				if (currentLevel == 31) {
					i = TILE_BASE_WARM.length - 1;
					break;
				}
			}
			byte abyte1[] = textFont2.getLine(97);
			int j = 128 - textFont2.measureText(abyte1);
			int k = (128 - (2 * textFont2.measureText(abyte1)) -
					SpriteTable.iconW[i]) / 4;
			int l = ((128 - SpriteTable.margin -
					SpriteTable.pads[3]) +
					SpriteTable.metrics[0]) -
					((20 + (SpriteTable.rowHeights[i] >> 1)) +
							(5 * textFont2.getFrameHeight()));
			// This is the spacing between rows: the free height divided into 9 parts, plus 1.
			l = (l / 9) + 1;
			int y = SpriteTable.metrics[0] + (l >> 1);
			StringBuffer stringbuffer = new StringBuffer("x ");
			textFont2.drawText(g, abyte1, j, y, 3);
			for (int k2 = 0; k2 < counts.length; k2++) {
				if (counts[k2] > 0) {
					y += k2 < 4 ? 5 + l : l + (SpriteTable.iconH[i] >> 1)
							+ (l >> 1);

					switch (k2) {
						case 0:
							Assets.atlas.drawRegion(g, 80, 84, 2, y - 5, 10, 10);
							textFont2.drawText(g, PuzzleGame.stringToBytes(new StringBuffer().append(
									counts[k2]).append(stringbuffer.toString()).append(50)
									.toString()), 7 + (k * 3 + 10), y, 3);
							textFont2.drawText(g, PuzzleGame.stringToBytes(new StringBuffer().append(
									"").append(counts[k2] * 50).toString()), j, y, 3);

							break;
						case 1:
							Assets.atlas.drawRegion(g, 155, 74, 3, y - 3, 3, 7);

							Assets.atlas.drawRegion(g, 155, 74, 6,
									y - 3, 3, 7);
							Assets.atlas.drawRegion(g, 155, 74, 9,
									y - 3, 3, 7);

							textFont2.drawText(g, PuzzleGame.stringToBytes(new StringBuffer().append(
									counts[k2]).append(stringbuffer.toString()).append(500 * gameMode)
									.toString()), 7 + (k * 3 + 10), y, 3);
							textFont2.drawText(g, PuzzleGame.stringToBytes(new StringBuffer().append(
									"").append(counts[k2] * 500 * gameMode).toString()), j, y, 3);

							break;
						case 2:
							Assets.atlas.drawRegion(g, 80, 96, 2, y - 5, 10, 10);

							textFont2.drawText(g, PuzzleGame.stringToBytes(new StringBuffer().append(
									counts[k2]).append(stringbuffer.toString()).append(200)
									.toString()), 7 + (k * 3 + 10), y, 3);
							textFont2.drawText(g, PuzzleGame.stringToBytes(new StringBuffer().append(
									"").append(counts[k2] * 200).toString()), j, y, 3);

							break;
						case 3:
							Assets.atlas.drawRegion(g, 80, 0, 2, y - 5, 10, 10);
							textFont2.drawText(g, PuzzleGame.stringToBytes(new StringBuffer().append(
									counts[k2]).append(stringbuffer.toString()).append(400)
									.toString()), 7 + (k * 3 + 10), y, 3);
							textFont2.drawText(g, PuzzleGame.stringToBytes(new StringBuffer().append(
									"").append(counts[k2] * 400).toString()), j, y, 3);
							break;

						case 4:
							Assets.atlas.drawRegion(g, 0, 110, 1, y - 8 - 3, 12, 7);

							Assets.atlas.drawRegion(g, SpriteTable.iconSrcX[i], SpriteTable.iconSrcY[i],
									7 - SpriteTable.iconW[i] / 2, y - SpriteTable.iconH[i] / 2, SpriteTable.iconW[i],
									SpriteTable.iconH[i]);

							textFont2.drawText(g, PuzzleGame.stringToBytes("5000"), j, y, 3);
							break;
						default:
							break;
					}
				}
			}

			abyte1 = textFont2.getLine(30);
			textFont2.drawText(g, PuzzleGame.stringToBytes(new StringBuffer().append(
					PuzzleGame.bytesToString(abyte1)).append(" ").append(levelBonus).toString()), 64, 128 - (SpriteTable.metrics[
					2] + SpriteTable.pads[1]) - textFont2.getFrameHeight() - 1, Graphics.HCENTER | Graphics.VCENTER);

			if (unlockedLevel == currentLevel &&

					(mode == 0
					|| mode == 1)) {
				byte abyte2[] = textFont2.getLine(31);
				textFont2.drawText(g, PuzzleGame.stringToBytes(new StringBuffer().append(
						PuzzleGame.bytesToString(abyte2)).append(" ").append(score).toString()), 64, 128 - (SpriteTable.metrics[
						2] + SpriteTable.pads[1]) - (textFont2.getFrameHeight() >> 1) + 1, Graphics.HCENTER | Graphics.VCENTER);
				if (mode == 0) {
					byte abyte3[];
					// This gives the levels left until the next TILE_BASE_WARM boundary. When it
					// is exactly 1, a different line is used. When it is 0, the level sits on a
					// boundary, so the following entry is used and i + 1 must exist.
					int l2 = TILE_BASE_WARM[i] + 1 - currentLevel;
					if (l2 == 1) {
						abyte3 = textFont2.getLine(98);

					} else {
						if (l2 == 0) {
							l2 = TILE_BASE_WARM[i + 1] + 1 - currentLevel;

						}
						abyte3 = textFont2.replaceBytes(textFont2.getLine(32), PuzzleGame.stringToBytes("%"), PuzzleGame.stringToBytes(new StringBuffer().append("").append(l2).toString()));
					}

					textFont2.drawText(g, abyte3,
							64, 128 - (SpriteTable.pads[1] >> 1) - SpriteTable.metrics[2], Graphics.HCENTER | Graphics.VCENTER);
				}

			}
		}

		if (state == 21) {
			g.drawImage(Painter.buffer, 0, 0, Graphics.LEFT | Graphics.TOP);

			// The current score entry toggles every 10 frames, since blinkTick counts paints.
			if (blinkTick == 10) {
				blinkOn = !blinkOn;
				blinkTick = 0;

			}

			blinkTick++;

			PuzzleGame settings = ObrBT.instance.settings;
			PuzzleGame i18NGraphicsUtility = ObrBT.instance.puzzle;

			i18NGraphicsUtility.setFrame(0, 0);

			int i = SpriteTable.listTop - 2 * i18NGraphicsUtility.getFrameHeight();

			// the entry for the current score blinks
			if (unlockedLevel == currentLevel && mode != 3) {
				for (int j = 0; j < 5; j++) {
					// Only the entry at the index returned by settings.indexOfKey(totalScore)
					// blinks. A result outside 0 to 4 leaves every row steady.
					if (j != settings.indexOfKey(totalScore)) {

						i18NGraphicsUtility.drawText(g, PuzzleGame.stringToBytes(new StringBuffer().append("").append(
								bonusTimes[j]).toString()), 64, i, Graphics.HCENTER | Graphics.VCENTER);
					} else if (blinkOn) {
						i18NGraphicsUtility.drawText(g, PuzzleGame.stringToBytes(new StringBuffer().append("").append(
								bonusTimes[j]).toString()), 64, i, Graphics.HCENTER | Graphics.VCENTER);

					}
					i += i18NGraphicsUtility.getFrameHeight();
				}

			} else {
				for (int j = 0; j < 5; j++) {
					i18NGraphicsUtility.drawText(g, PuzzleGame.stringToBytes(new StringBuffer().append("").append(
							bonusTimes[j]).toString()), 64, i, Graphics.HCENTER | Graphics.VCENTER);

					i += i18NGraphicsUtility.getFrameHeight();
				}
			}

		}

	}

}

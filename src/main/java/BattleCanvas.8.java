import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Full-screen canvas for a battle game. All drawing uses fixed coordinates for a 176 by 189 pixel
 * screen, and centred text uses x = 88.
 */
public class BattleCanvas extends FullCanvas implements Runnable {
	static final int STATE_PAUSE = 10;

	private int mode = 0;

	private Image imgBackground = null;

	private Image[] images = new Image[16];

	private int screenState;

	private int gameMode;

	private int baseY2;

	private int lineHeight2;

	private int countO = 0;

	private int animTick = 0;

	private int bonusPoints = 0;

	private int countV = 0;

	private int countW = 0;

	private int countX = 0;

	private int countY = 0;

	private int countAa = 0;

	private int countAh = 0;

	private int lineHeight = 2 + Font.getFont(0, 0, 8).getHeight();

	private int[] activeSlot2 = new int[2];

	private int[] playerAmmo = new int[2];

	private int[] scores = new int[4];

	private int[] angles = new int[10];

	private int[] barValues = new int[5];

	private int[] energy = new int[9];

	private int[] animPhase = new int[10];

	private int[] posX = new int[10];

	private int[] posY = new int[10];

	private int[] health = new int[10];

	private int animFrame2 = 0;

	private int[] lineCoords = { 176, 60, 140, 85, 110, 100, 85, 40, 55,
			130, 20, 50, 0, 60 };

	private boolean actionPending;

	private int actionDelay;

	private int cmdSelect = 1;

	protected static final int FONT_SIZE = 7;

	protected static final int BORDER_SIZE = 13;

	protected static String[] strings = new String[107];

	private void drawHud(Graphics g) {
		int x = 0;
		int y = 0;
		int angle = 0;

		g.setColor(0, 64, 0);
		g.fillRect(0, 0, 176, 189);

		drawWorld(g);
		paintEntities(g);

		if (gameMode == 20) {

			if (angles[0] > 0) {
				if (screenState == 18) {

					// The countdown only runs while screenState is 18, and it drops by one on each
					// call to drawHud. On any other screen the shown time stays frozen.
					angles[0]--;
				}
				// split the remaining seconds into hh:mm:ss digits
				int tmp = angles[0] / 3600;
				// For example, 3725 splits into 1, 2 and 5, so the digits become 0,1,0,2,0,5.
				int tmp2 = (angles[0] - 3600 * tmp) / 60;
				int tmp3 = angles[0] % 60;

				angles[1] = tmp / 10;

				angles[2] = tmp % 10;
				angles[3] = tmp2 / 10;
				angles[4] = tmp2 % 10;
				angles[5] = tmp3 / 10;
				angles[6] = tmp3 % 10;

				if (mode == 4) {
					for (int i = 0; i < 6; i++) {
						// The i / 2 * 2 term adds a 2 pixel gap after each pair of digits. With i
						// = 2 the x is 39 + 14 + 2 = 55, which leaves room for the image drawn at
						// 53.
						drawDigit(g, 39 + i * FONT_SIZE + i / 2 * 2, 181,
								angles[i + 1], 2);
					}
				} else {
					for (int i = 0; i < 6; i++) {
						drawDigit(g, 29 + i * FONT_SIZE + i / 2 * 2, 181,
								angles[i + 1], 2);
					}
				}
			} else {
				// This runs on every frame while the countdown sits at zero, not just once.
				damagePlayer(0);

				// At zero the digits blink on odd ticks. Outside screen 18 they stay visible.
				if (animTick % 2 > 0 || screenState != 18) {
					if (mode == 4) {
						for (int i = 0; i < 6; i++) {
							drawDigit(g, 39 + i * FONT_SIZE + i / 2 * 2, 181,
									0, 2);
						}
					} else {
						for (int i = 0; i < 6; i++) {
							drawDigit(g, 29 + i * FONT_SIZE + i / 2 * 2, 181,
									0, 2);
						}
					}
				}
			}
			if (mode == 4) {
				drawImageRegion(g, images[1], 53, 181, 55, 53, 1, 5);
				drawImageRegion(g, images[1], 69, 181, 55, 53, 1, 5);
				drawImageRegion(g, images[0], 4, 181, 1, 56, 33, 5);
			} else {
				drawImageRegion(g, images[1], 43, 181, 55, 53, 1, 5);
				drawImageRegion(g, images[1], 59, 181, 55, 53, 1, 5);
				drawImageRegion(g, images[0], 4, 181, 0, 54, 23, 5);
			}
		} else {
			// In this mode angles[0] counts up instead. Past 3600 it wraps to 1 and carries into
			// angles[8].
			angles[0]++;
			if (angles[0] > 3600) {
				angles[0] = 1;
				angles[8]++;
			}
		}

		// the player panel shakes while animPhase[0] is set
		int xOffset = 0;
		if (this.animPhase[0] > 0) {
			// This alternates the offset between 0 and -1 on odd ticks.
			xOffset -= this.animTick % 2;
		}
		drawImageRegion(g, this.images[1], xOffset, 0, 0, 0, 14, 18);
		g.setColor(15658734);
		g.fillRect(xOffset + 14, 2, 48, 4);

		if (this.health[0] > 0) {
			// barValues[0] must be at least 10, or the divide is by zero. For example, with
			// barValues[0] = 100 and health 50, 50 * 3 / 10 = 15, so 33 - 15 = 18 and the drawn
			// width is 18 + 9 = 27.
			int fillWidth = 33 - (30 - this.health[0] * 3 / (this.barValues[0] / 10));
			g.setColor(240, 15, 15);
			g.fillRect(xOffset + 14, 2, fillWidth + fillWidth / 2, 4);
		}

		g.setColor(15658734);
		g.fillRect(xOffset + 14, 9, 32, 3);
		if (this.barValues[1] > 0) {
			// barValues[2] must be at least 10, or the divide is by zero. When barValues[1] equals
			// barValues[2] the width is 31 - 0 = 31.
			int fillWidth = 31 - (30 - this.barValues[1] * 3 / (this.barValues[2] / 10));
			g.setColor(100, 100, 20);
			g.fillRect(xOffset + 14, 9, fillWidth, 3);
		}

		drawImageRegion(g, this.images[1], 127, 0, 31, 69, 15, 18);

		g.setColor(121, 94, 19);
		g.drawString("x", 142, 0, 0);

		// The digits are cleared first, so zero or a negative energy shows 000.
		energy[3] = 0;
		energy[2] = 0;
		energy[1] = 0;
		
		if (energy[0] > 0) {
			// Only three digits are shown. For example, 257 gives 2, 5 and 7, and the ones digit
			// lands rightmost at x = 163.
			energy[3] = energy[0] / 100;
			energy[2] = energy[0] / 10 % 10;
			energy[1] = energy[0] % 10;
		}
		for (int i = 0; i < 3; i++) {
			drawDigit(g, 153 - i * 6 + 10, 1, energy[i + 1], 0);
		}
		if (activeSlot2[0] > 0) {
			if (mode == 4) {
				drawImageRegion(g, images[0], 10, 170, 1, 49, 24, 5);
			} else {
				drawImageRegion(g, images[0], 10, 170, 0, 47, 24, 5);
			}
			g.setColor(0);
			g.fillRect(9, 177, 102, 7);
			if (this.health[activeSlot2[0]] > 0) {
				g.setColor(255, 0, 0);
				// activeSlot2[1] scales health into pixels and must not be zero. The result is
				// capped at 100 so it fits inside the black box starting at x = 9.
				int BossLifeLine = this.health[activeSlot2[0]] / activeSlot2[1];
				if (BossLifeLine > 100) {
					BossLifeLine = 100;
				}
				g.fillRect(10, 178, BossLifeLine, 5);
			} else {
				// A zero health in the active slot sets countO.
				countO = 1;
			}
		}
		// The player position is copied here on every HUD draw.
		barValues[3] = this.posX[0];
		barValues[4] = this.posY[0];
		if (this.scores[3] > 0 && this.animTick % 3 > 0
				&& this.screenState == 18) {
			if (mode == 4) {
				drawImageRegion(g, this.images[0], 128, 179, 0, 63, 46, 7);
			} else {
				drawImageRegion(g, this.images[0], 136, 179, 0, 61, 37, 7);
			}
		}
	}

	private void drawPausePanel(Graphics g) {
		int x = 44;
		int y = 2;
		y += 20;
		clearScreen(g);
		drawWorld(g);
		drawImageRegion(g, imgBackground, x, y, 0, 0, 88, 95);
		drawImageRegion(g, imgBackground, x + 2, 177, 0, 95, 83, 7);
		g.setColor(16777215);
		if (this.animTick % 10 > 4) {
			// This centres the blinking text between the bottom of the panel and y = 177.
			drawOutlinedString(g, strings[56], 88, (y + 95 - lineHeight - 2 + 177) / 2 + countAh, 17);
		}
	}

	private void drawTitleBar(Graphics g, String title, int top, int width, boolean flag) {
		// The bar moves up 4 only when that keeps top above zero.
		if (top > 4) {
			top -= 4;
		}

		int height = lineHeight + 8;
		drawFrame(g, (176 - width) / 2, top, width, height);
		g.setFont(Font.getFont(0, 0, 8));
		g.setColor(16777215);
		g.drawString(title, 88, top + 4 + countAh, 17);
		if (flag) {
			drawImageRegion(g, this.images[1], (176 - width) / 2 + 5, top + height / 2 - 2, 43, 53, 5, 5);
			drawImageRegion(g, this.images[1], (176 - width) / 2 + width - 10, top + height / 2 - 2, 43, 53, 5, 5);
		}
	}

	private void drawMenu(Graphics g) {
		int maxLength = 0;
		int actionCount = 0;
		int actionSelected = 0;
		String string = "";
		String string2 = "";
		String string3 = "";
		// menu entries are joined into one '&'-separated string
		switch (screenState) {
		case 2: 
			actionSelected = this.bonusPoints;
			actionCount = 6;
			for (int k = 0; k < actionCount; k++) {
				// Every entry, the last one included, must end with '&'. The parser below reads up
				// to the next '&', and a missing one makes indexOf return -1, so substring throws.
				string = string + strings[k] + '&';
			}
			string2 = strings[7];
			if (mode == 1 || mode == 3) {
				string3 = strings[3];
			} else {
				string3 = strings[1];
			}
			break;
		case 6: 
			actionSelected = this.countV;
			actionCount = 3;
			for (int k = 0; k < actionCount; k++) {
				string = string + strings[18 + k] + '&';
			}
			string2 = strings[0];
			if (mode == 3) {
				string3 = strings[20];
			} else if (mode == 4) {
				string3 = strings[19];
			} else {
				string3 = strings[18];
			}
			break;
		case 8: 
			actionSelected = this.countW;
			actionCount = 7;
			// This gives six entries from 21 to 26, then entry 29 as the seventh.
			for (int k = 0; k < actionCount - 1; k++) {
				string = string + strings[21 + k] + '&';
			}
			string = string + strings[29] + '&';
			string2 = "";
			if (mode == 1) {
				string3 = strings[26];
			} else if (mode == 2) {
				string3 = strings[24];
			} else {
				string3 = strings[21];
			}
			break;
		case 32: 
			actionSelected = this.countX;
			actionCount = 8;
			for (int k = 0; k < actionCount; k++) {
				string = string + strings[22 + k] + '&';
			}
			string2 = "";
			if (mode == 1) {
				string3 = strings[26];
			} else if (mode == 2) {
				string3 = strings[24];
			} else {
				string3 = strings[21];
			}

			break;
		case 21: 
			actionSelected = this.countAa;
			actionCount = 5;
			for (int k = 0; k < actionCount; k++) {
				string = string + strings[1 + k] + '&';
			}
			string2 = strings[7];
			if (mode == 1 || mode == 3) {
				string3 = strings[3];
			} else {
				string3 = strings[1];
			}
			break;
		}
		int tmp = -1;
		// Screen 21 is drawn over the HUD, so the screen is not cleared.
		if (screenState != 21) {
			clearScreen(g);
		}

		if (screenState == 2 || screenState == 6 || screenState == 8 || screenState == 32) {
			// The panel alternates every 6 ticks between being drawn under the grid lines and over
			// them.
			if (animTick % 12 <= 6) {
				drawImageRegion(g, imgBackground, 44, 2, 0, 0, 88, 95);
			}
		}
		if (screenState != 21) {
			animFrame2++;
			// The line animation steps through 7 phases, one every 2 frames.
			int j = this.animFrame2 / 2 % 7;
			g.setColor(31, 196, 24);
			switch (j) {
			case 0: 
				g.drawLine(lineCoords[0], lineCoords[1], lineCoords[2], lineCoords[3]);
				g.drawLine(lineCoords[0], lineCoords[1] + 1, lineCoords[2], lineCoords[3] + 1);
				break;
			case 1: 
				g.drawLine(lineCoords[4], lineCoords[5], lineCoords[2], lineCoords[3]);
				g.drawLine(lineCoords[4], lineCoords[5] + 1, lineCoords[2], lineCoords[3] + 1);
				g.setColor(31, 146, 24);
				g.drawLine(lineCoords[0], lineCoords[1], lineCoords[2], lineCoords[3]);
				break;
			case 2: 
				g.drawLine(lineCoords[4], lineCoords[5], lineCoords[6], lineCoords[7]);
				g.setColor(31, 146, 24);
				g.drawLine(lineCoords[4], lineCoords[5], lineCoords[2], lineCoords[3]);
				break;
			case 3: 
				g.drawLine(lineCoords[8], lineCoords[9], lineCoords[6], lineCoords[7]);
				g.drawLine(lineCoords[8], lineCoords[9] + 1, lineCoords[6], lineCoords[7] + 1);
				g.setColor(31, 146, 24);
				g.drawLine(lineCoords[4], lineCoords[5], lineCoords[6], lineCoords[7]);
				break;
			case 4: 
				g.drawLine(lineCoords[8], lineCoords[9], lineCoords[10], lineCoords[11]);
				g.drawLine(lineCoords[8], lineCoords[9] + 1, lineCoords[10], lineCoords[11] + 1);
				g.setColor(31, 146, 24);
				g.drawLine(lineCoords[8], lineCoords[9], lineCoords[6], lineCoords[7]);
				break;
			case 5: 
				g.drawLine(lineCoords[12], lineCoords[13], lineCoords[10], lineCoords[11]);
				g.drawLine(lineCoords[12], lineCoords[13] + 1, lineCoords[10], lineCoords[11] + 1);
				g.setColor(31, 146, 24);
				g.drawLine(lineCoords[8], lineCoords[9], lineCoords[10], lineCoords[11]);
				break;
			case 6: 
				g.setColor(31, 146, 24);
				g.drawLine(lineCoords[12], lineCoords[13], lineCoords[10], lineCoords[11]);
				break;
			}
			for (int i = 0; i < 9; i++) {
				g.drawLine(20 + i * 20, 0, 20 + i * 20, 189);
				g.drawLine(0, 20 + i * 20, 176, 20 + i * 20);
			}
			if (screenState == 2 || screenState == 6 || screenState == 8 || screenState == 32) {
				if (animTick % 12 > 6) {
					drawImageRegion(g, this.imgBackground, 44, 2, 0, 0, 88, 88);
				}
			}
		}

		if (screenState != 2 && screenState != 6 && screenState != 8 && screenState != 32) {
			if (screenState == 21) {
				drawWorld(g);
				
				drawHud(g);
				g.setColor(19, 118, 105);
				g.fillRoundRect(50, 60, 80, 90, 10, 10);
			}
			if (!string2.equals("")) {
				// The entries are centred vertically. When string2 is set, 21 pixels are kept
				// above them.
				this.baseY2 = (189 - (21 + (this.lineHeight + 7) * actionCount)) / 2 + 21;
				maxLength = Font.getFont(0, 0, 8).stringWidth(string2) + 40;
			} else {
				this.baseY2 = (189 - (this.lineHeight + 7) * actionCount) / 2;
			}

			maxLength = Font.getFont(0, 0, 8).stringWidth(string3) + 20 + 7;

			int item_height = this.lineHeight + 6 - 1;
			this.lineHeight2 = item_height + 2;
			for (int j = 0; j < actionCount; j++) {
				g.setColor(5627146);
				// While a choice is pending, the selected entry flips colour each frame. Its
				// command runs once actionDelay passes 5.
				if (actionSelected == j && actionPending) {
					// blink the chosen entry before running its command
					actionDelay++;
					if (actionDelay % 2 == 0) {
						tmp++;
						g.drawString(string.substring(tmp, tmp = string.indexOf('&', tmp)), 88, this.baseY2 + lineHeight2 * j + 3 + countAh, 17);
					} else {
						g.setColor(0);
						tmp++;
						g.drawString(string.substring(tmp, tmp = string.indexOf('&', tmp)), 88, baseY2 + lineHeight2 * j + 3 + countAh, 17);
					}

					if (actionDelay > 5) {
						actionPending = false;

						// actionPending is cleared both before and after dispatch, so it is false
						// however the command leaves it.
						dispatchCommand(cmdSelect, this);
						actionPending = false;
					}
				} else {
					tmp++;
					g.drawString(string.substring(tmp, tmp = string.indexOf('&', tmp)), 88, baseY2 + lineHeight2 * j + 3 + countAh, 17);
				}
				int int_arrow = 0;
				if (animTick % 3 > 0 && actionSelected == j) {
					int_arrow = 6;
					drawImageRegion(g, images[1], (176 - maxLength) / 2 + maxLength - 10 + 2, baseY2 + item_height / 2 - 2 + lineHeight2 * j, 43, 47, 5, 5);
				}
			}
			return;
		}

		g.setColor(86, 45, 13);
		g.fillRect(50, 130, 60, 20);
		if (animTick % 9 >= 3) {
			g.setColor(127, 65, 36);
			g.drawRect(50, 130, 60, 20);
		}
		if (animTick % 6 >= 6) {
			g.setColor(165, 79, 12);
			g.drawRect(49, 129, 62, 22);
		}
		g.setColor(5627146);
		// only the selected entry is shown; the others are skipped
		for (int j = 0; j < actionCount; j++) {
			if (actionSelected == j) {
				if (actionPending) {
					actionDelay++;
					if (actionDelay % 2 == 0) {
						tmp++;
						g.drawString(string.substring(tmp, tmp = string.indexOf('&', tmp)), 60, 135, 0);
					} else {
						tmp++;
						// The text is discarded, but tmp must still move past this entry to keep
						// later entries in step.
						string.substring(tmp, tmp = string.indexOf('&', tmp));
					}
					if (actionDelay > 5) {
						actionPending = false;
						dispatchCommand(cmdSelect, this);
						actionPending = false;
					}
				} else {
					tmp++;
					g.drawString(string.substring(tmp, tmp = string.indexOf('&', tmp)), 60, 135, 0);
				}
			} else {
				tmp++;
				// Unselected entries are parsed only to advance tmp.
				string.substring(tmp, tmp = string.indexOf('&', tmp));
			}
		}
		if (animTick % 6 > 2) {
			drawImageRegion(g, images[1], 77, 125, 42, 62, 7, 5);
			drawImageRegion(g, images[1], 77, 150, 42, 66, 7, 5);
		}
		if (screenState == 8 || screenState == 32) {
			g.setColor(8947848);
			g.drawString("\u4e0a\u4e0b\u6309\u952e\u9009\u62e9\u62db\u5f0f", 35, 155, 0);
		}
	}

	private void drawOptions(Graphics g) {
		int tmp = 0;
		String namex = strings[32] + "/" + strings[33];
		clearScreen(g);
		this.baseY2 = (189 - (25 + (lineHeight + 11) * 3)) / 2 + 25;

		int subMaxLength = Font.getFont(0, 0, 8).stringWidth(strings[3]) + 40;

		// Everything below is drawn 28 pixels to the right. The matching translate at the end must
		// stay.
		g.translate(28, 0);

		subMaxLength = 172;
		int pad = 8;
		int draw_extra = 3;
		this.lineHeight2 = lineHeight + pad + draw_extra;
		for (int j = 0; j < 3; j++) {
			tmp = 0;
			if (animTick % 3 > 0 && countY == j) {
				int int_arrow = 6;
				drawImageRegion(g, images[1], 10, baseY2 + this.lineHeight2 * j + 4 + countAh, 43, 47, 5, 5);
				drawImageRegion(g, images[1], 116, baseY2 + this.lineHeight2 * j + 4 + countAh, 59, 47, 5, 5);
			}
		}
		g.setColor(85, 221, 10);
		g.drawString(strings[34], 42, this.baseY2 + 4 + countAh, 17);
		g.drawString(strings[35], 10 + (98 - Font.getFont(0, 0, 8).stringWidth(namex)) / 2, baseY2 + this.lineHeight2 + 4 + countAh, 17);
		g.drawString(strings[36], 60, baseY2 + this.lineHeight2 * 2 + 4 + countAh, 17);

		g.setColor(36, 73, 0);
		g.drawString(namex, 108, baseY2 + this.lineHeight2 + 4 + countAh, 24);
		for (int j = 0; j < 5; j++) {
			// Digits below playerAmmo[0] use style 0 and the rest use style 1.
			if (j < playerAmmo[0]) {
				drawDigit(g, 82 + j * 5, this.baseY2 + 5, j, 0);
			} else {
				drawDigit(g, 82 + j * 5, this.baseY2 + 5, j, 1);
			}
		}
		g.setColor(16777215);
		g.drawLine(75, baseY2 + 8, 79, baseY2 + 8);
		g.drawLine(107, baseY2 + 8, 111, baseY2 + 8);
		g.drawLine(109, baseY2 + 6, 109, baseY2 + 6 + 4);
		// playerAmmo[1] picks which half of namex is drawn over in white.
		if (playerAmmo[1] == 0) {
			g.drawString(strings[33], 108, baseY2 + this.lineHeight2 + 4 + countAh, 24);
		} else {
			g.drawString(strings[32], 108 - Font.getFont(0, 0, 8).stringWidth(namex), baseY2 + this.lineHeight2 + 4 + countAh, 20);
		}

		g.translate(-28, 0);
	}
}

import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class BattleCanvas extends FullCanvas implements Runnable {

	final static int PANEL_HEIGHT = 33;
	private Image backgroundImage2 = null;
	private Image bubbleImage = null;
	private Image frameImages[] = new Image[3];
	private Image iconImages[] = new Image[10];
	private Image grassImage = null;
	private Image arrowImages[] = new Image[4];
	private Image images[] = new Image[16];
	private Image characterImages[] = new Image[38];
	private Image debrisImages[] = new Image[15];
	private Image bulletImages[] = new Image[9];
	private int gameMode;
	private int coins;
	private int level3;
	private int canvasWidth = 0;
	private int stage = 0;
	private int animTick = 0;
	private int countT = 0;
	private int countAc = 0;
	private int countAh = 0;
	/**
	 * Font.getFont(0, 0, 8) is the small plain system font. The extra 2 px are the gap between
	 * lines.
	 */
	private int lineHeight = 2 + Font.getFont(0, 0, 8).getHeight();
	private int bannerHeight = 0;
	private int bonusValues[] = new int[2];
	private int angles[] = new int[10];
	private int digits[] = new int[13];
	private int clock[] = new int[12];
	private String lastStatus = "";

	protected static final int FONT_SIZE = 7;
	protected static String strings[] = new String[107];

	/**
	 * Renders the current stage's banner into backgroundImage2 so drawMainScreen can blit it.
	 * Stages 0-4 and 999 share the hill layout, 5 uses flipped rows, and 6-8 build a 360 px strip
	 * from 30 px tiles. Any other stage draws nothing.
	 */
	private void drawStageBackground() {
		int frame = 0;
		Graphics g = backgroundImage2.getGraphics();
		// The clip is 360 px wide, because stages 6-8 fill a strip wider than the 176 px screen.
		g.setClip(0, 0, 360, bannerHeight);

		switch (stage) {
		case 0:
		case 1:
		case 2:
		case 3:
		case 4:
		case 999:
			frame = 9;
			int offset = 0;
			// Stages 0, 3 and 999 are all multiples of 3, so they use iconImages[0] and the sky
			// colour. Stages 1, 2 and 4 use iconImages[9].
			if (stage % 3 == 0) {
				frame = 0;
			}
			int hillWidth = iconImages[1].getWidth();
			if (stage == 2) {
				offset = 56;
			}
			if (stage < 3) {
				g.setColor(222, 148, 0);
			} else {
				g.setColor(182, 73, 0);
			}
			g.fillRect(0, 0, 176, bannerHeight);
			if (frame == 0) {
				g.setColor(36, 219, 255);
			} else {
				g.setColor(255, 109, 0);
			}
			g.fillRect(0, 0, 176, 65);
			g.drawImage(iconImages[frame], 0, 0, Graphics.LEFT | Graphics.TOP);
			g.drawImage(iconImages[frame], iconImages[frame].getWidth(), 0,
					Graphics.LEFT | Graphics.TOP);
			g.drawImage(iconImages[frame], iconImages[frame].getWidth() * 2, 0,
					Graphics.LEFT | Graphics.TOP);

			drawImageRegion(g, iconImages[frame], 66, 32, 44, 17, 20, 9);
			drawImageRegion(g, iconImages[frame], 86, 32, 0, 17, 40, 11);
			if (stage == 2) {
				g.drawImage(iconImages[1], 37, 45, Graphics.LEFT | Graphics.TOP);
			}
			g.drawImage(iconImages[1], offset, 45, Graphics.LEFT | Graphics.TOP);
			// mirrored columns of the hill image fill the gap up to x = 120
			for (int i = hillWidth; i < 120; i++) {
				// The source column runs from hillWidth-1 down to 2*hillWidth-120, giving a
				// flipped copy. It stays inside the image only when hillWidth is at least 60.
				drawImageRegion(g, iconImages[1], offset + i, 45, hillWidth * 2
						- 1 - i, 0, 1, 39);
			}
			g.drawImage(iconImages[1], offset + 120, 45, Graphics.LEFT
					| Graphics.TOP);
			if (stage > 0 && stage < 3) {
				if (stage == 2) {
					// Stage 1 draws at y = 46. Stage 2 draws at y = 25, plus a second copy at (48,
					// 44).
					g.drawImage(iconImages[2], 48, 67 - stage * 21 + 19,
							Graphics.LEFT | Graphics.TOP);
				}
				g.drawImage(iconImages[2], 0, 67 - stage * 21, Graphics.LEFT
						| Graphics.TOP);
			}
			if (stage == 3) {
				g.drawImage(iconImages[3], 0, 73, Graphics.LEFT | Graphics.TOP);
				g.drawImage(iconImages[3], iconImages[3].getWidth(), 73,
						Graphics.LEFT | Graphics.TOP);
				g.drawImage(iconImages[3], iconImages[3].getWidth() * 2, 73,
						Graphics.LEFT | Graphics.TOP);
			}

			if (stage == 4) {
				g.setColor(0xFFFFFF);
			}

			break;

		case 5:
			for (int i = 0; i < 5; i++) {
				drawImageRegion(g, arrowImages[0], i * 30, 30, 45, 0, 30, -1);
				for (int y = 51; y > 13; y--) {
					// Rows 51 down to 14 are copied to y 0 up to 37, so the strip appears upside
					// down.
					drawImageRegion(g, arrowImages[0], i * 30, 51 - y, 45, y,
							30, 1);
				}
			}
			// The sixth 30 px column makes the width 180 px, covering the full 176.
			drawImageRegion(g, arrowImages[0], 150, 30, 45, 0, 30, -1);
			for (int y = 51; y > 13; y--) {
				drawImageRegion(g, arrowImages[0], 150, 51 - y, 45, y, 30, 1);
			}
			break;

		case 6:
			g.setColor(0x8897C9);
			g.fillRect(0, 0, 360, bannerHeight);
			for (int i = 0; i < 12; i++) {
				drawImageRegion(g, arrowImages[0], i * 30, 0, 45, 0, 30, -1);
			}
			drawImageRegion(g, arrowImages[0], 120, 0, 45, 0, 30, -1);
			drawImageRegion(g, arrowImages[0], 10, 0, 0, 0, 45, -1);
			drawImageRegion(g, arrowImages[0], 63, 0, 0, 0, 45, -1);
			drawImageRegion(g, arrowImages[0], 156, 0, 0, 0, 45, -1);
			drawImageRegion(g, arrowImages[0], 247, 0, 0, 0, 45, -1);
			drawImageRegion(g, arrowImages[0], 300, 0, 0, 0, 45, -1);
			// Everything from here is drawn 25 px lower. Every translate(0, 25) in these cases is
			// undone before break.
			g.translate(0, 25);
			drawImageRegion(g, arrowImages[2], 48, 13, 24, 0, 24, 33);
			drawImageRegion(g, arrowImages[2], 132, 13, 24, 0, 24, 33);
			drawImageRegion(g, arrowImages[2], 224, 13, 24, 0, 24, 33);
			drawImageRegion(g, arrowImages[2], 285, 13, 24, 0, 24, 33);
			drawImageRegion(g, arrowImages[2], 110, 21, 0, 0, 24, 24);
			drawImageRegion(g, arrowImages[2], 202, 21, 0, 0, 24, 24);

			drawImageRegion(g, arrowImages[2], 33, 45, 6, 31, 18, 6);
			drawImageRegion(g, arrowImages[2], 73, 35, 6, 31, 18, 6);
			drawImageRegion(g, arrowImages[2], 147, 45, 6, 31, 18, 6);
			drawImageRegion(g, arrowImages[2], 233, 46, 6, 31, 18, 6);
			drawImageRegion(g, arrowImages[2], 266, 39, 6, 31, 18, 6);
			drawImageRegion(g, arrowImages[2], 335, 40, 6, 31, 18, 6);
			for (int i = 0; i < 30; i++) {
				// The source column 29 - i mirrors each 30 px debris image left to right.
				drawImageRegion(g, debrisImages[3], 3 + i, 33, 29 - i, 0, 1, -1);
				drawImageRegion(g, debrisImages[8], 255 + i, 25, 29 - i, 0, 1,
						-1);
				drawImageRegion(g, debrisImages[3], 312 + i, 29, 29 - i, 0, 1,
						-1);
			}
			// The clip is set while translated, so in image space it starts 25 px down.
			g.setClip(0, 0, 360, bannerHeight);
			drawImageCentered(g, debrisImages[8], 75, 26, 0);
			drawImageCentered(g, debrisImages[3], 158, 34, 0);
			drawImageCentered(g, debrisImages[3], 243, 34, 0);
			g.translate(0, -25);

			break;

		case 7:
			g.setColor(0x8897C9);
			g.fillRect(0, 0, 360, bannerHeight);
			for (int i = 0; i < 12; i++) {
				drawImageRegion(g, arrowImages[0], i * 30, 0, 45, 0, 30, -1);
			}
			drawImageRegion(g, arrowImages[0], 120, 0, 45, 0, 30, -1);
			drawImageRegion(g, arrowImages[0], 86, 0, 0, 0, 45, -1);
			drawImageRegion(g, arrowImages[0], 242, 0, 0, 0, 45, -1);
			g.translate(0, 25);
			drawImageRegion(g, arrowImages[2], 50, 18, 24, 0, 24, 33);
			drawImageRegion(g, arrowImages[2], 195, 18, 24, 0, 24, 33);
			drawImageRegion(g, arrowImages[2], 219, 18, 24, 0, 24, 33);
			drawImageRegion(g, arrowImages[2], 285, 18, 24, 0, 24, 33);
			drawImageRegion(g, arrowImages[2], 2, 26, 0, 0, 24, 24);
			drawImageRegion(g, arrowImages[2], 173, 26, 0, 0, 24, 24);
			for (int i = 0; i < 5; i++) {
				drawImageRegion(g, arrowImages[2], 26 + i * 5, 34, 0, 24, 5, 16);
			}
			drawImageRegion(g, arrowImages[1], 27, -9, 0, 0, 25, 50);
			drawImageRegion(g, arrowImages[1], 309, 1, 0, 0, 25, 50);
			drawImageRegion(g, arrowImages[1], 334, 1, 0, 0, 25, 50);

			drawImageRegion(g, arrowImages[2], 105, 42, 6, 31, 18, 6);
			drawImageRegion(g, arrowImages[2], 154, 44, 6, 31, 18, 6);
			drawImageRegion(g, arrowImages[2], 244, 38, 6, 31, 18, 6);
			for (int i = 0; i < 30; i++) {
				drawImageRegion(g, debrisImages[8], 77 + i, 34, 29 - i, 0, 1,
						-1);
				drawImageRegion(g, debrisImages[8], 134 + i, 33, 29 - i, 0, 1,
						-1);
			}
			g.setClip(0, 0, 360, bannerHeight);
			drawImageCentered(g, debrisImages[8], 92, 26, 0);
			drawImageCentered(g, debrisImages[8], 253, 24, 0);
			g.translate(0, -25);
			break;

		case 8:
			g.setColor(0x8897C9);
			g.fillRect(0, 0, 360, bannerHeight);
			for (int i = 0; i < 12; i++) {
				drawImageRegion(g, arrowImages[0], i * 30, 0, 45, 0, 30, -1);
			}
			drawImageRegion(g, arrowImages[0], 120, 0, 45, 0, 30, -1);
			g.translate(0, 25);
			drawImageRegion(g, arrowImages[2], 36, 18, 24, 0, 24, 33);
			drawImageRegion(g, arrowImages[2], 133, 18, 24, 0, 24, 33);
			drawImageRegion(g, arrowImages[2], 222, 18, 24, 0, 24, 33);
			drawImageRegion(g, arrowImages[2], 322, 18, 24, 0, 24, 33);
			drawImageRegion(g, arrowImages[2], -12, 26, 0, 0, 24, 24);
			drawImageRegion(g, arrowImages[2], 111, 26, 0, 0, 24, 24);
			drawImageRegion(g, arrowImages[2], 200, 26, 0, 0, 24, 24);
			drawImageRegion(g, arrowImages[2], 346, 26, 0, 0, 24, 24);
			for (int i = 0; i < 5; i++) {
				drawImageRegion(g, arrowImages[2], 10 + i * 5, 34, 0, 24, 5, 16);
			}
			drawImageRegion(g, arrowImages[1], -12, -8, 25, 0, 25, 50);
			drawImageRegion(g, arrowImages[1], 13, -8, 25, 0, 25, 50);
			drawImageRegion(g, arrowImages[1], 60, 1, 25, 0, 25, 50);
			drawImageRegion(g, arrowImages[1], 247, 1, 25, 0, 25, 50);
			drawImageRegion(g, arrowImages[1], 297, 1, 25, 0, 25, 50);
			drawImageRegion(g, arrowImages[1], 347, 1, 25, 0, 25, 50);
			drawImageRegion(g, arrowImages[1], 348, -8, 25, 0, 25, 50);
			drawImageRegion(g, arrowImages[1], 85, 1, 0, 0, 25, 50);
			drawImageRegion(g, arrowImages[1], 272, 1, 0, 0, 25, 50);
			g.translate(0, -25);
			break;

		default:
			break;
		}
	}

	/**
	 * In mode 20 it shows only the score. Otherwise it draws the stage title, the banner inside a
	 * red panel, and either the status text or the scrolling summary for stage 999.
	 */
	private void drawMainScreen(Graphics g) {
		int offset = 0;
		String str = "";
		int startIndex = -1;
		int index = -1;

		clearScreen(g);

		if (gameMode == 20) {

			// Shown as four digits. For example, coins 20 and level3 3 give 20 + 27 + 1 = 48,
			// drawn as 0 0 4 8.
			int score = coins + level3 * 9 + 1;

			g.setColor(0xFFDB00);
			g.drawString(strings[38], 88, 94 - (lineHeight + 5), Graphics.HCENTER | Graphics.TOP);
			// score / 1000 is not reduced mod 10, so only scores up to 9999 fit one digit cell.
			drawDigit(g, 75, 95, score / 1000, 2);
			drawDigit(g, 82, 95, (score / 100) % 10, 2);
			drawDigit(g, 89, 95, (score % 100) / 10, 2);
			drawDigit(g, 96, 95, score % 10, 2);
		
		} else {

			g.setColor(216, 32, 32);
			g.fillRect(4, 16, 169, 92);
	
			// rectangle's shadow and line
			g.setColor(162, 24, 24);
			g.drawLine(5, 106, 170, 106);
			g.drawLine(171, 18, 171, 106);
	
			// rectangle's light
			g.setColor(108, 16, 16);
			g.drawLine(4, 15, 172, 15);
			g.drawLine(3, 16, 3, 62);
	
			switch (stage) {
			case 0:
			case 1:
			case 2:
			case 999:
				g.setColor(0xFFDB00);
				if (stage == 999) {
					g.drawString(strings[75], 88, 4, Graphics.HCENTER | Graphics.TOP);
				} else {
					str = " 1-A";
					if (stage == 1) {
						str = " 1-B";
					}
					if (stage == 2) {
						str = " 1-C";
					}
					g.drawString(strings[74] + str, 88, 4, Graphics.HCENTER | Graphics.TOP);
				}
				// The clip matches the panel interior. Its right and bottom edges, 171 and 106,
				// are where the shadow lines are drawn.
				g.setClip(5, 17, 166, 89);
				g.drawImage(backgroundImage2, 5, 17, Graphics.LEFT | Graphics.TOP);
	
				// platform
				g.drawImage(iconImages[3], 5, 90, Graphics.LEFT | Graphics.TOP);
				g.drawImage(iconImages[3], 5 + iconImages[3].getWidth(), 90, Graphics.LEFT | Graphics.TOP);
				g.drawImage(iconImages[3], 5 + iconImages[3].getWidth() * 2, 90, Graphics.LEFT | Graphics.TOP);
	
				// The clip is widened again so the character and status text outside the panel can
				// draw.
				g.setClip(0, 0, 176, 189);
				if (stage < 999) {
					drawImageCentered(g, characterImages[0], 5, 65, 0);
				}
				break;
	
			case 3:
			case 4:
			case 5:
				str = " 2-A";
				if (stage == 4) {
					str = " 2-B";
				}
				if (stage == 5) {
					str = " 2-C";
				}
				g.setColor(0xFFDB00);
				g.drawString(strings[74] + str, 88, 4, Graphics.HCENTER | Graphics.TOP);
				g.setClip(5, 17, 166, 89);
				// background
				g.drawImage(backgroundImage2, 5, 17, Graphics.LEFT | Graphics.TOP);
	
				// grass
				drawImageRegion(g, grassImage, 5, 98, 28, 1, 48, 8);
				drawImageRegion(g, grassImage, 53, 98, 28, 1, 48, 8);
				drawImageRegion(g, grassImage, 101, 98, 28, 1, 14, 8);
				drawImageRegion(g, grassImage, 101, 98, 28, 1, 48, 8);
				drawImageRegion(g, grassImage, 149, 98, 28, 1, 22, 8);
	
				offset = 0;
				drawImageCentered(g, characterImages[0], 5, 65, 0);
				break;
	
			case 6:
			case 7:
			case 8:
				offset = 0;
	
				str = " 3-A";
				if (stage == 7) {
					str = " 3-B";
				}
				if (stage == 8) {
					str = " 3-C";
					offset = 90;
					// The banner is 360 px wide. An offset of 62 draws it at x = -57, so columns
					// 62 to 227 show in the panel.
					offset -= 28;
				}
				// title
				g.setColor(0xFFDB00);
				g.drawString(strings[74] + str, 88, 4, Graphics.HCENTER | Graphics.TOP);
				g.setClip(5, 17, 166, 89);
				// background
				g.drawImage(backgroundImage2, 5 - offset, 17, Graphics.LEFT | Graphics.TOP);
	
				// floor
				g.setClip(0, 0, 176, 189);
				g.setColor(0xdbdbab);
				// The 5 px floor strip sits directly below the bannerHeight-tall background.
				g.fillRect(5, 17 + bannerHeight, 166, 5);
	
				break;
			}
	
			if (stage == 999) {
				if (digits[6] > -319) {
					for (int i = 0; i < 10; i++) {
						drawBadge(g, randomRange(3, 176), randomRange(3 * 4, 15 * 3) + 3 * 15, randomRange(0, 4), 0);
					}
				}
				// scroll the summary upwards until it stops
				digits[6] -= 4;
				if (digits[6] < -319) {
					digits[6] = -319;
					digits[4] = 0;
				}
				g.setColor(0xFFFFFF);
				// lines of lastStatus are separated by '&'
				for (int i = 0; i < countAc; i++) {
					// Rows are 15 px apart. After the loop, digits[3] holds the last row's y, and
					// every section below is placed relative to it. With countAc at 0, digits[3]
					// keeps whatever it held before.
					digits[3] = digits[6] - 10 + i * 15;
					// Only rows below y = 109, under the red panel, are drawn, so text vanishes as
					// it scrolls up past the panel.
					if (digits[3] > 109) {
						index = lastStatus.indexOf("&", startIndex + 1);
						str = this.lastStatus.substring(startIndex + 1, index);
						startIndex = index;
						g.drawString(str, 88, digits[3] + countAh, Graphics.HCENTER | Graphics.TOP);
					} else {
						// Rows still above y = 109 are skipped but startIndex must still advance,
						// so later rows stay paired with their own text.
						index = lastStatus.indexOf("&", startIndex + 1);
						startIndex = index;
					}
				}
				int i = 6;
				if (digits[3] + 60 > 109) {
					g.drawString(strings[39], 88, digits[3] + 60, Graphics.RIGHT | Graphics.TOP);
					for (int j = 0; j < 2; j++) {
						drawDigit(g, 91 + j * 7, digits[3] + 60 + 3, digits[9 + j], 2);
					}
				}
	
				if (digits[3] + i * 15 > 109) {
					g.drawString(strings[55], 115, digits[3] + i * 15, Graphics.RIGHT | Graphics.TOP);
					int coinReward = bonusValues[1];
					// Three digits, e.g. 125 gives 1, 2, 5. Values of 1000 or more lose their
					// leading digits.
					drawDigit(g, 118, digits[3] + i * 15 + 3, coinReward / 100 % 10, 2);
					drawDigit(g, 125, digits[3] + i * 15 + 3, coinReward % 100 / 10, 2);
					drawDigit(g, 132, digits[3] + i * 15 + 3, coinReward % 10, 2);
				}
				i += 2;
				if (digits[3] + i * 15 > 109) {
					g.drawString(strings[42], 68, digits[3] + i * 15, Graphics.RIGHT | Graphics.TOP);
					for (int j = 3; j < 12; j++) {
						// Digits clock[3] to clock[11] are drawn at x = 80 to 136, 7 px apart.
						drawDigit(g, 51 + j * 7 + 8, digits[3] + i * 15 + 3, clock[j], 2);
					}
				}
				i += 2;
				if (digits[3] + i * 15 > 109) {
					int y = digits[3] + i * 15 + 3;
					g.drawString(strings[50], 78, y - 3, Graphics.RIGHT | Graphics.TOP);
					// Three pairs of digits: angles[3..4], angles[5..6], then angles[1..2]. The
					// two 1 px marks at x 95 and 111 separate the pairs.
					drawDigit(g, 78 + 3, y, angles[3], 2);
					drawDigit(g, 85 + 3, y, angles[4], 2);
					drawDigit(g, 94 + 3, y, angles[5], 2);
					drawDigit(g, 101 + 3, y, angles[6], 2);
					drawDigit(g, 110 + 3, y, angles[1], 2);
					drawDigit(g, 117 + 3, y, angles[2], 2);
					drawImageRegion(g, images[1], 95, y, 55, 53, 1, 5);
					drawImageRegion(g, images[1], 111, y, 55, 53, 1, 5);
				}
				i += 2;
				if (digits[3] + i * 15 > 109) {
					g.drawString(strings[51], 88, digits[3] + i * 15, Graphics.HCENTER | Graphics.TOP);
				}
				i++;
				if (digits[3] + i * 15 > 109) {
					for (int j = 0; j < 5; j++) {
						// angles[9] of the five bubbles are drawn filled and the rest empty.
						if (angles[9] > j) {
							drawImageRegion(g, bubbleImage, 57 + j * 13, digits[3] + i * 15, 40, 67, 11, 11);
						} else {
							drawImageRegion(g, bubbleImage, 57 + j * 13, digits[3] + i * 15, 51, 67, 11, 11);
						}
					}
				}
				i += 2;
				if (digits[3] + i * 15 > 109) {
					g.drawString(strings[52], 24, digits[3] + i * 15, Graphics.LEFT | Graphics.TOP);
					drawDigit(g, 139, digits[3] + i * 15 + 3, 0, 2);
					// The leading 0 is fixed, so only the last digit of angles[9] varies.
					drawDigit(g, 146, digits[3] + i * 15 + 3, angles[9] % 10, 2);
				}
				i += 3;
				i += 2;
				// i is 20 here (6+2+2+2+1+2+3+2), so this test matches the row drawn.
				if (digits[3] + 20 * 15 > 109) {
					g.drawString(strings[94], 88, digits[3] + i * 15, Graphics.HCENTER | Graphics.TOP);
				}
	
			} else {
				g.setColor(0xffffff);
				if (stage == 6 && countT == 1) {
					drawWrappedText(g, lastStatus, countAc, 2, 110, lineHeight + 2, Graphics.LEFT | Graphics.TOP);
	
					// The extra line sits one row below the countAc wrapped lines.
					g.drawString(strings[70] + strings[84], 2, 110 + countAc * (lineHeight + 2), Graphics.LEFT | Graphics.TOP);	
				} else {
					drawWrappedText(g, lastStatus, countAc, 2, 110, lineHeight + 2, Graphics.LEFT | Graphics.TOP);
				}
	
				if (stage == 6) {
					if (countT == 0) {
						drawFrame(g, 48, 104, 0, 0, 1, false);
						// Alternates between bulletImages[2] and [3] every tick.
						drawImageCentered(g, bulletImages[2 + animTick % 2], 61, 77, 0);
					} else {
						drawFrame(g, 13, 78, 3, 0, 1, false);
	
						drawSpriteFrame(g, 131, 106, 7, 1, 0);
					}
				}
				if (stage == 7) {
					offset = 6;
					int yOffset = 0;
					if (countT < 3) {
						int xOffset = 0;
						if (countT == 2) {
							// Gives 0, 0, 1, 1 over four ticks, a 1 px shake every two ticks.
							xOffset = animTick % 4 / 2;
						} 
						drawImageCentered(g, characterImages[0], 5, 65, 0);
						// The left 25 px half of arrowImages[1] is used before countT reaches 3,
						// and the right half after.
						drawImageRegion(g, arrowImages[1], 136 + xOffset, 56 + yOffset, 0, yOffset, 25, 50 - yOffset);
					} else {
							drawImageRegion(g, arrowImages[1], 136, 56 + yOffset, 25, yOffset, 25, 50 - yOffset);
							
							drawImageCentered(g, characterImages[12], 91, 65, 0);
					}
				}
	
				if (stage == 8) {
					offset = 3;
					int xOffset = 0;
					drawImageRegion(g, frameImages[0], 111, 17 + 32, 0, xOffset, 22, 22 - xOffset);
					drawImageCentered(g, characterImages[0], 5, 65, 0);
				}
			}
		}

	}

}

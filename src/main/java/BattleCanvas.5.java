import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class BattleCanvas extends FullCanvas implements Runnable {
    static final int ACTION_HELD = 950;

    static final int LINE_SPACING = 15;

    /**
     * One per-frame offset for each remaining bounceStep or bounceTimer count. Both are read only
     * while above 0, so index 0 is never used and neither counter may exceed 10. Entries 1 to 10
     * sum to 0, so counterB ends where it started.
     */
    private static final int[] SCROLL_STEPS = {
            100, -1, 2, -1, 1, -2, 4, -5, 7, -6, 1
    };

    private Image backgroundImage2 = null;

    private Image[] bigFrames = new Image[5];

    private Image[] imgTiles = new Image[5];

    private Image[] iconImages = new Image[10];

    private Image grassImage = null;

    private Image[] images = new Image[16];

    private Image[] characterImages = new Image[38];

    private Image[] explosionImages = new Image[15];

    private Image[] debrisImages = new Image[15];

    private Image[] carImages = new Image[27];

    private int screenState;

    private int focusMode;

    private int gameMode;

    private int baseY = 0;

    private int offsetX = 0;

    private int counterB = 0;

    private int canvasWidth = 0;

    private int minY = 0;

    private int counterG = 0;

    private int bounceStep = 0;

    private int bounceTimer = 0;

    private int stage = 0;

    private int count = 0;

    private int animTick = 0;

    private int countAb = 0;

    private int backgroundX = 0;

    private int countAh = 0;

    private int bannerHeight = 0;

    private int[] activeSlot2 = new int[2];

    private int[] layoutSizes = new int[5];

    private int[] digits = new int[13];

    private int[] costs = new int[11];

    private int[] layerX = new int[18];

    private int[] layerVelocity = new int[18];

    private int[] colorIndexes = new int[18];

    private int[] slotX = new int[10];

    private int[] counts2 = new int[10];

    private int[] entityTypes = new int[10];

    private int[] posX = new int[10];

    private int[] altitude = new int[10];

    private int[] actionState = new int[10];

    private int[] slotTimer = new int[10];

    private String errorMsg = "";

    protected static final int FONT_SIZE = 7;
    protected static final int BORDER_SIZE = 13;

    /**
     * The black copies at 5x3 offsets form an outline, and the three yellow copies drawn over them
     * thicken the text. Reversing the order would hide the fill.
     */
    private void drawOutlinedString(Graphics graphics, String text, int x, int y, int anchor) {
        graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM));
        graphics.setColor(0x000000);
        for (int dx = 0; dx < 5; dx++) {
            for (int dy = 0; dy < 3; dy++) {
                graphics.drawString(text, x - 2 + dx, y - 1 + dy, anchor);
            }
        }
        graphics.setColor(0xFFDB00);
        for (int k = 0; k < 3; k++) {
            graphics.drawString(text, x - 1 + k, y, anchor);
        }
    }

    private void drawWorld(Graphics graphics) {
        int spareA = 0;
        int spareB = 0;
        int spareC = 0;
        int scrolling = 0;

        // The camera follows the player only with focusMode set, and never in states 32 or 21.
        if (focusMode != 0 && screenState != 32 && screenState != 21) {
            scrolling = 1;
        }

        if (bounceStep > 0) {
            offsetX += SCROLL_STEPS[bounceStep];
            // Clamped right after the shake so the shake cannot push the view past its limits.
            clampPlayerX();

            // With bounceStep started at 10, this runs on the second frame. It starts the 10-frame
            // vertical shake and hits every slot except slot 0 and types 23 and 25.
            if (bounceStep == 9) {
                bounceTimer = 10;
                for (int slot = 1; slot < count; slot++) {
                    if (entityTypes[slot] != 23 && entityTypes[slot] != 25) {
                        actionState[slot] = 71;
                        slotTimer[slot] = 7 + randomRange(0, 4);
                        altitude[slot] += 15;
                        damageEntity(slot, costs[10]);
                    }
                }
            }
            bounceStep--;
        }

        if (bounceTimer > 0) {
            counterB += SCROLL_STEPS[bounceTimer];
            bounceTimer--;
        }

        // The vertical shake moves the ground line, and every layer drawn below is placed from it.
        minY = counterB + baseY;
        counterG = minY - BORDER_SIZE;

        if (scrolling != 0) {
            // Keeps the player between 20 px and 156 px from the left edge of the 176 px view. The
            // clamp runs afterwards and wins over this follow.
            if (posX[0] - offsetX > 156) {
                offsetX = posX[0] - 176 + 20;
            } else if (posX[0] - offsetX < 20) {
                offsetX = posX[0] - 20;
            }
            clampPlayerX();
        }

        // The common period of the lanes. Java's % keeps the sign, so a negative offsetX gives a
        // negative wrap. layoutSizes[4] must not be 0.
        int wrap = offsetX % layoutSizes[4];

        if ((gameMode == 10 && scrolling != 0)
           || screenState == 1 || gameMode == 20 || screenState == 21) {
            switch (stage) {
                case 0:
                case 1:
                case 2:
                    drawImageRegion(graphics, backgroundImage2, 0, 0, 0, 0, -1, -1);
                    graphics.setColor(184, 182, 172);
                    graphics.fillRect(0, minY - 20, 176, 189);
                    break;
                case 3:
                case 4:
                case 5:
                    drawImageRegion(graphics, backgroundImage2, 0, 0, 0, 0, -1, -1);
                    break;
                case 6:
                case 7:
                case 8:
                    graphics.setColor(136, 151, 201);
                    graphics.fillRect(0, 0, 176, 189);
                    break;
            }
        }

        for (int lane = 0; lane < 5; lane++) {
            // Lanes are spaced layoutSizes[3] apart, and layerVelocity uses twice that spacing
            // counted from lane - 1. Example: wrap 10, spacing 40, lane 2 gives layerX 70 and
            // layerVelocity 60.
            layerX[lane] = -wrap + lane * layoutSizes[3];
            layerVelocity[lane] = -wrap * 2 + (lane - 1) * layoutSizes[3] * 2;

            // Shifts a lane by one period to keep it between -20 and layoutSizes[4] - 20.
            // layerVelocity moves by twice the period so both stay in step.
            if (layerX[lane] > layoutSizes[4] - 20) {
                layerX[lane] -= layoutSizes[4];
                layerVelocity[lane] -= layoutSizes[4] * 2;
            } else if (layerX[lane] < -20) {
                layerX[lane] += layoutSizes[4];
                layerVelocity[lane] += layoutSizes[4] * 2;
            }

            if (screenState != 15
                    && (scrolling != 0 || screenState == 1 || screenState == 21)) {
                switch (stage) {
                    case 0:
                    case 1:
                    case 2:
                    case 3:
                    case 4:
                    case 5:
                        int x1 = lerp(layerX[lane], layerVelocity[lane], slotX[lane]);
                        int y1 = lerp(counterG + 3, 189, slotX[lane]);
                        // Slots lane and lane + 5 share this lane. A count of 2 selects the 18x8
                        // region, anything else the 15x3 strip at source row 9.
                        if (counts2[lane] == 2) {
                            drawImageRegion(graphics, iconImages[8], x1, y1, 0, 0, 18, 8);
                        } else {
                            drawImageRegion(graphics, iconImages[8], x1, y1, 0, 9, 15, 3);
                        }
                        int x2 = lerp(layerX[lane], layerVelocity[lane], slotX[lane + 5]);
                        int y2 = lerp(counterG + 3, 189, slotX[lane + 5]);
                        if (counts2[lane + 5] == 2) {
                            drawImageRegion(graphics, iconImages[8], x2, y2, 0, 0, 18, 8);
                        } else {
                            drawImageRegion(graphics, iconImages[8], x2, y2, 0, 9, 15, 3);
                        }
                        break;
                    case 6:
                    case 7:
                    case 8:
                        int x3 = lerp(layerX[lane], layerVelocity[lane], slotX[lane]);
                        int y3 = lerp(counterG + 3, 189, slotX[lane]);
                        if (counts2[lane] == 2) {

                            drawImageRegion(graphics, iconImages[8], x3, y3, 0, 0, 18, 8);
                        } else {
                            drawImageRegion(graphics, iconImages[8], x3, y3, 0, 9, 15, 3);
                        }
                        int x4 =lerp(layerX[lane], layerVelocity[lane], slotX[lane + 5]);
                        int y4 = lerp(counterG + 3, 189, slotX[lane + 5]);
                        if (counts2[lane + 5] == 2) {
                            drawImageRegion(graphics, iconImages[8], x4, y4, 0, 0, 18, 8);
                        } else {
                            drawImageRegion(graphics, iconImages[8], x4, y4, 0, 9, 15, 3);
                        }

                        spareA = 0;
                        spareB = 34;

                        // With canvasWidth 176 this gives (58 - 528) / 2 = -235. The three copies
                        // below are 360 px apart.
                        spareC = (canvasWidth / 3 - 528) / 2;
                        backgroundX = 0 - (offsetX >> 2) % (16 * layoutSizes[2] * 3);

                        graphics.setClip(0, 0, 176, bannerHeight);
                        // Anchor 20 is Graphics.TOP | Graphics.LEFT.
                        graphics.drawImage(backgroundImage2, backgroundX + spareC - 240, 0, 20);
                        graphics.drawImage(backgroundImage2, backgroundX + spareC + 120, 0, 20);
                        graphics.drawImage(backgroundImage2, backgroundX + spareC + 480, 0, 20);
                        break;
                }
            }

        }

        if ((gameMode == 10 && scrolling != 0)
                || screenState == 1  || gameMode == 20 || screenState == 21) {
            // layerX is reused here for 16 px tile columns, after the lanes above have used it.
            // layoutSizes[2] must stay at or below 18, the length of layerX and colorIndexes.
            int tileOffset = (offsetX >> 2) % (16 * this.layoutSizes[2]);

            for (int col = 0; col < this.layoutSizes[2]; col++) {
                this.layerX[col] = -tileOffset + col * 16;
                if (this.layerX[col] > 16 * (this.layoutSizes[2] - 1)) {
                    this.layerX[col] -= this.layoutSizes[2] * 16;
                } else if (this.layerX[col] < -16) {
                    this.layerX[col] += this.layoutSizes[2] * 16;
                }

                switch (this.stage) {
                    case 0:
                    case 1:
                    case 2:
                        // The clip shows a single 16 px column. The image is shifted so
                        // colorIndexes picks the slice. The second copy, one image width further,
                        // covers slices past the image's right edge.
                        graphics.setClip(this.layerX[col], this.counterG - 12 + 1 - 5, 16, 39);
                        graphics.drawImage(this.iconImages[3], this.layerX[col] - this.colorIndexes[col] * 16, this.counterG - 12 + 1 - 5, 20);
                        graphics.drawImage(this.iconImages[3], this.iconImages[3].getWidth() + this.layerX[col] - this.colorIndexes[col] * 16, this.counterG - 12 + 1 - 5, 20);
                        // Restores the full 176x189 clip for the next column.
                        graphics.setClip(0, 0, 176, 189);
                        break;
                    case 3:
                    case 4:
                    case 5:
                        spareA = 0;
                        drawImageRegion(graphics, this.grassImage, this.layerX[col], this.counterG - 14 + 2 + 9, (28 + this.colorIndexes[col] * 16), 1, 16, 18);
                        break;
                }

            }
        }
    }

    private void drawCharacter(Graphics graphics, int x, int y, int kind, int facing, int bank) {
        // Kinds 5 and 19 draw nothing and have no image, so later kinds step back over them.
        // Example: kind 6 uses image 5, kind 20 uses image 18.
        int index = kind;
        if (kind != 5 && kind != 19) {
            if (kind > 5) {
                index--;
            }
            if (kind > 18) {
                index--;
            }
            // Capped at 9 so that offsets[tick + 10] stays within the 20 rows.
            int tick = this.animTick;
            if (tick > 9) {
                tick = 9;
            }

            // Rebuilt on every call, so the in-place mirroring below never carries over to the
            // next call.
            int[][] origins = {
                    {18, 37}, {11, 35}, {10, 36}, {13, 35}, {10, 37},
                    {19, 37}, {18, 46}, {19, 46}, {17, 45}, {18, 42},
                    {18, 44}, {14, 34}, {17, 38}, {17, 37}, {19, 54},
                    {23, 53}, {21, 36}, {20, 40}, {17, 64}, {24, 36},
                    {17, 45}, {17, 45}
            };
            int[][] offsets = {
                    {8, 1}, {14, -3}, {21, 3}, {25, 9}, {29, 15},
                    {31, 20}, {34, 17}, {37, 20}, {37, 20}, {37, 20},
                    {2, 6}, {8, -1}, {8, -3}, {14, -3}, {21, 3},
                    {25, 9}, {29, 15}, {31, 17}, {34, 17}, {37, 20}
            };

            if (facing == 1 && kind < 20) {
                // Mirrors the origin inside the half+1 wide region that drawImageCentered draws
                // for facing 1.
                origins[kind][0] = this.characterImages[index].getWidth() / 2 + 1 - origins[kind][0];
            }

            int left = x - origins[kind][0];
            int top = y - origins[kind][1];
            if (kind < 21) {
                if (facing == 0) {
                    if (kind >= 20) {
                        drawCounter(graphics, left + 15 - offsets[tick][0], top + 45, 0);
                        drawImageCentered(graphics, this.characterImages[37], left - offsets[tick + 10][0], top + offsets[tick + 10][1], 0);
                        drawImageCentered(graphics, this.characterImages[18], left - offsets[tick][0], top + offsets[tick][1], 0);
                    } else {
                        // Each bank holds 19 images, which fills the 38 characterImages.
                        drawImageCentered(graphics, this.characterImages[bank * 19 + index], left, top, 0);
                    }


                } else if (facing == 1) {

                    if (kind >= 20) {
                        drawCounter(graphics, left + 30 + offsets[tick][0], top + 45, 0);
                        drawImageCentered(graphics, this.characterImages[37], left + offsets[tick + 10][0], top + offsets[tick + 10][1], 1);
                        drawImageCentered(graphics, this.characterImages[18], left + offsets[tick][0], top + offsets[tick][1], 1);
                    } else {
                        drawImageCentered(graphics, this.characterImages[ (bank * 19) + index], left, top, 1);
                    }
                }
            } else {
                if (facing == 0) {
                    drawCounter(graphics, left + 15 - 37, top + 45, 0);
                    drawImageCentered(graphics, this.characterImages[18], left - 37, top + 20, 0);
                } else if (facing == 1) {
                    drawCounter(graphics, left + 30 + 37, top + 45, 0);
                    drawImageCentered(graphics, this.characterImages[18], left + 37, top + 20, 1);
                }

            }
        } else {
            return;
        }
    }

    private void drawFrame(Graphics graphics, int x, int y, int frame, int facing, int bank, boolean clipped) {
        int[][] origins = {
                {11, 27}, {13, 28}, {13, 26}, {16, 12}, {9, 26}, {10, 26}
        };

        // Frame 0 maps to image 4 and frames 1 to 5 map to 0 to 4.
        if (frame == 0) {
            frame = 4;
        } else {
            frame--;
        }

        int index = bank * 5 + frame;

        if (facing == 1) {
            origins[frame][0] = this.debrisImages[index].getWidth() / 2 + 1 - origins[frame][0];
        }

        int left = x - origins[frame][0];
        int top = y - origins[frame][1];
        // Only when clipped is set are frames that lie fully outside the 176 px view skipped.
        if (clipped && (left > 176 || left < -31)) {
            return;
        } else {
            if (facing == 0) {
                drawImageCentered(graphics, this.debrisImages[index], left, top, 0);
            } else if (facing == 1) {
                drawImageCentered(graphics, this.debrisImages[index], left, top, 1);
            }
        }
    }

    private void drawTile(Graphics graphics, int x, int y, int frame, int facing, int bank) {
        int shift = 0;
        int index = bank * 5 + frame;

        int[][] origins = {
                {13, 34}, {16, 31}, {16, 31}, {17, 37}, {21, 26}
        };

        if (facing == 1) {
            origins[frame][0] = this.explosionImages[index].getWidth() / 2 + 1 - origins[frame][0];
        }

        int left = x - origins[frame][0];
        int top = y - origins[frame][1];
        if (left <= 176 && left >= -43) {

            if (facing == 0) {
                drawImageCentered(graphics, this.explosionImages[index], left - shift, top, 0);
            } else if (facing == 1) {
                drawImageCentered(graphics, this.explosionImages[index], left + shift, top, 1);
            }
        } else {
            return;
        }
    }

    private void drawSpriteFrame(Graphics graphics, int x, int y, int frame, int facing, int bank) {
        int index = bank * 9 + frame;
        int[][] origins = {
                {17, 37}, {18, 36}, {19, 36}, {19, 43}, {21, 23},
                {16, 45}, {17, 33}, {23, 45}, {18, 33}
        };
        if (facing == 1) {
            origins[frame][0] = this.carImages[index].getWidth() / 2 + 1 - origins[frame][0];
        }
        int left = x - origins[frame][0];
        int top = y - origins[frame][1];
        if (frame > 8) {
            return;
        }
        if (left <= 176 && left >= -54) {

            if (facing == 0) {
                drawImageCentered(graphics, this.carImages[index], left, top, 0);
            } else if (facing == 1) {
                drawImageCentered(graphics, this.carImages[index], left, top, 1);
            }
        } else {
            return;
        }
    }

    private void drawPlayer(Graphics graphics, int x, int y, int state, int facing) {
        int bank = 0;
        if (state > 0) {
            bank = 4;
        }
        // A slot in ACTION_HELD overrides the bank chosen from state.
        if (this.actionState[this.activeSlot2[0]] == 950) {
            bank = 3;
        }
        if (facing == 0) {
            drawImageCentered(graphics, this.bigFrames[bank], x - 29 - 8 * facing, y - 38, 0);
        } else {
            drawImageCentered(graphics, this.bigFrames[bank], x - 29 - 8 * facing, y - 38, 1);
        }
        // States 30 and 31 show only the body, without the overlay below.
        if (this.screenState == 30 || this.screenState == 31) {
            return;
        }
        if (state == 0) {
            // Alternates two overlay strips on animTick parity.
            if (this.animTick % 2 > 0) {
                drawImageRegion(graphics, this.bigFrames[1], x - 22 - 4 * facing, y - 6, 0, facing * 7, -1, 7);
            } else {
                drawImageRegion(graphics, this.bigFrames[1], x - 24, y - 4, 0, facing * 4 + 14, -1, 4);
            }
        }
    }

    private void drawIndicator(Graphics graphics, int x, int y, int index, int facing) {
        // Alternates between imgTiles[1] and [2] and lifts the image 1 px on odd ticks.
        int blink = this.animTick % 2;
        if (facing == 0) {
            drawImageCentered(graphics, this.imgTiles[1 + blink], x, y - 72 - blink, 0);
        } else {
            drawImageCentered(graphics, this.imgTiles[1 + blink], x - 63, y - 72 - blink, 1);
        }

        if (facing == 0) {
            drawImageCentered(graphics, this.imgTiles[index * 4], x, y - 49 - 17, 0);
        } else {

            drawImageCentered(graphics, this.imgTiles[index * 4], x - 51, y - 49 - 17, 1);
        }
    }

    private void drawIcon(Graphics graphics, int x, int y, int kind) {
        int[][] srcPos = {
                {0, 0}, {3, 0}, {7, 0}, {17, 0}, {20, 38}
        };
        int[][] srcSize = {
                {3, 40}, {4, 47}, {10, 40}, {13, 39}, {10, 21}
        };
        int[][] anchor = {
                {1, 39}, {1, 46}, {6, 39}, {3, 38}, {6, 20}
        };
        int left = x - anchor[kind][0];
        int top = y - anchor[kind][1];
        drawImageRegion(graphics, this.imgTiles[3], left, top, srcPos[kind][0], srcPos[kind][1], srcSize[kind][0], srcSize[kind][1]);
    }

    private void drawBadge(Graphics graphics, int x, int y, int kind, int facing) {
        int[][] anchor = {
                {7, 8}, {11, 11}, {17, 16}, {16, 16}
        };
        int left = x - anchor[kind][0];
        int top = y - anchor[kind][1];
        if (facing == 0) {
            drawImageCentered(graphics, this.iconImages[4 + kind], left, top, 0);
        } else {
            drawImageCentered(graphics, this.iconImages[4 + kind], left, top, 1);
        }
    }

    private void drawMarker(Graphics graphics, int x, int y, int kind, int facing) {
        int[][] srcPos = {
                {0, 0}, {9, 0}, {20, 0}, {31, 0}, {31, 6},
                {0, 5}, {0, 48}
        };
        int[][] srcSize = {
                {9, 5}, {11, 11}, {11, 11}, {6, 6}, {6, 6},
                {6, 6}, {15, 6}
        };
        int[][] anchor = {
                {4, 2}, {5, 6}, {5, 6}, {2, 3}, {2, 3},
                {2, 3}, {5, 2}
        };
        if (facing == 1) {
            // Mirrors the anchor within the source width for facing 1.
            anchor[kind][0] = srcSize[kind][0] - anchor[kind][0];
        }
        int left = x - anchor[kind][0];
        int top = y - anchor[kind][1];
        if (kind == 6) {
            // Mirrored rows sit 6 px below in imgTiles[3] and 12 px below in bigFrames[2].
            drawImageRegion(graphics, this.imgTiles[3], left, top, srcPos[kind][0], srcPos[kind][1] + facing * 6, srcSize[kind][0], srcSize[kind][1]);
        } else {
            drawImageRegion(graphics, this.bigFrames[2], left, top, srcPos[kind][0], srcPos[kind][1] + facing * 12, srcSize[kind][0], srcSize[kind][1]);
        }
    }

    private void drawCounter(Graphics graphics, int x, int y, int index) {
        int[] srcX = {
                0, 27, 43
        };
        int[][] srcSize = {
                {27, 8}, {16, 5}, {10, 4}
        };
        int[][] anchor = {
                {14, 4}, {8, 3}, {5, 2}
        };
        int left = x - anchor[index][0];
        int top = y - anchor[index][1];
        if (this.activeSlot2[0] == 25) {
            left += 20;
            top += 35;
        }
        drawImageRegion(graphics, this.images[1], left, top, srcX[index], 18, srcSize[index][0], srcSize[index][1]);
    }

    // Draws the left half of the image (facing 0) or its right half (facing 1)
    private void drawImageCentered(Graphics graphics, Image image, int x, int y, int facing) {
        // Example: width 31 gives two 16-column halves that share column 15.
        int halfW = image.getWidth() / 2;
        int height = image.getHeight();
        if (facing == 0) {
            drawImageRegion(graphics, image, x, y, 0, 0, halfW + 1, height);
        } else {
            drawImageRegion(graphics, image, x, y, halfW, 0, halfW + 1, height);
        }
    }


    // Scrolls the '&'-separated lines of errorMsg upwards over the world
    private void drawTextLines(Graphics graphics) {
        int textPos = -1;
        clearScreen(graphics);
        this.offsetX += 2;
        // The player moves by the same 2 px as offsetX, so the player's screen position stays
        // fixed and the follow logic in drawWorld does not react.
        this.posX[0] = this.posX[0] + 2;
        drawWorld(graphics);
        digits[2] = 0;

        while (digits[2] < countAb) {
            // Lines are LINE_SPACING apart, and digits[1] drops by 1 each frame to scroll them up.
            digits[3] = this.digits[1] + digits[2] * 15;
            int color;
            // Brightest green in the middle band, dimmer near the edges, darkest outside.
            if (this.digits[3] >= 18 && this.digits[3] <= 158) {
                if (this.digits[3] >= 37 && this.digits[3] <= 132) {
                    color = 0xFF00;
                } else {
                    color = 0xC000;
                }
            } else {
                color = 0x8000;
            }
            if (this.digits[3] > -15) {
                graphics.setColor(color);
                // Java evaluates the arguments left to right: textPos first moves past the
                // previous '&', then the search for the next '&' starts there. Each of the countAb
                // lines must end with '&', because a missing one makes indexOf return -1 and
                // substring throw.
                graphics.drawString(this.errorMsg.substring(textPos = textPos + 1, (textPos = this.errorMsg.indexOf("&", textPos))), 88, this.digits[3] + countAh, 17);
            } else {
                // A line scrolled fully above the top is not drawn, but textPos still has to step
                // over it so the following lines start at the right segment.
                textPos = textPos + 1;
                textPos = this.errorMsg.indexOf("&", textPos);
            }
            this.digits[2] = this.digits[2] + 1;
        }

        this.digits[1] = this.digits[1] - 1;
        // digits[3] holds the y of the last line, so the state changes only once the whole text
        // has moved above the top. With countAb at 0 it keeps its earlier value.
        if (this.digits[3] < 0)

        {
            this.digits[4] = 26;
            changeState(1, 16);
        }
    }
}

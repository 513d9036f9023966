import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.FullCanvas;

import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class BattleCanvas extends FullCanvas implements Runnable {

    static final Font fontTiny = Font.getFont(0, 0, 8);
    /**
     * Recolour tables are used in from/to pairs: entry k of the first colour list becomes entry k
     * of the second.
     */
    private int[] colorsA = new int[]{5773901};
    private int[] colorsB = new int[]{15658734};
    private int[] colorsC = new int[]{1259017, 2709788, 4101158, 9948452};
    private int[] colorsD = new int[]{134521, 2118627, 6523383, 11058940};
    private int[] colorsE = new int[]{7930370, 14890784, 16737625, 16487572};
    private int[] colorsF = new int[]{46847, 2415615, 9624575, 16777215};
    private int[] colorsG = new int[]{14371072, 16739584, 16749056, 16767915};
    private int[] colorsH = new int[]{0, 6232064, 985103};
    private int[] colorsI = new int[]{7829367, 7829367, 7829367};
    private static final int[] colorsJ = new int[]{0, 6169344, 10967296};
    private static final int[] colorsK = new int[]{12956185, 13478471, 13421899};
    private static final int[] colorsL = new int[]{16245835, 16768121, 16711549};
    private static final int[] colorsM = new int[]{1573121};
    private static final int[] colorsN = new int[]{16052978};
    private static final int[] colorsO = new int[]{7943938, 15953669, 15966725, 16766977};
    private static final int[] colorsP = new int[]{134521, 2118627, 6523383, 11058940};
    private static final int[] colorsQ = new int[]{7930370, 14890784, 16737625, 16487572};
    private static final int[] colorsR = new int[]{20736, 309252, 14973, 23737, 7061247};
    private static final int[] colorsS = new int[]{5333420, 3772879, 10496545, 13968934, 15620642};
    private static final int[] colorsT = new int[]{13149457, 16049716, 10101903, 12998304, 14526156};
    private static final int[] PALETTE_COLORS = new int[]{16729610, 16742400, 16748810, 16765253, 16777036, 37631, 56319, 11790076};
    private static final int[] colorsV = new int[]{354529, 2463229, 4381183, 4381183, 4381183, 16729610, 16748810, 16765253};
    private int mode = 0;
    /**
     * Offset of the IHDR colour type byte in a PNG.
     */
    private int dataOffset = 25;

    private Random random = new Random(System.currentTimeMillis());
    private Sound[] sounds = new Sound[7];
    private Image backgroundImage2 = null;
    private Image bubbleImage = null;
    private Image imgBackground = null;
    private Image[] bigFrames = new Image[5];
    private Image[] imgTiles = new Image[5];
    private Image[] frameImages = new Image[3];
    private Image[] iconImages = new Image[10];
    private Image grassImage = null;
    private Image[] arrowImages = new Image[4];
    private Image[] images = new Image[16];
    private Image[] characterImages = new Image[38];
    private Image[] explosionImages = new Image[15];
    private Image[] debrisImages = new Image[15];
    private Image[] carImages = new Image[27];
    private Image[] bulletImages = new Image[9];
    private int screenState;
    private int countAe = 0;
    private int countAi = 0;
    private int cooldown = 0;
    /**
     * -1 means no sound is current.
     */
    private int currentSound = -1;
    private int countAp = 0;
    private int bannerHeight = 0;
    private int[] playerAmmo = new int[2];
    private long[] crcTable = new long[256];
    private String helpText = "";
    private int[] keys = new int[]{13374, 8304, 5340, 4446, 8624, 16702, 74};
    protected static final int FONT_SIZE = 7;
    protected static String[] strings = new String[107];
    protected static final String[] langFiles = new String[]{
            "/lang.en", "/lang.de", "/lang.es", "/lang.it", "/lang.fr"};
    /**
     * Indices into langFiles of the languages found. -1 marks unused slots.
     */
    protected int[] availableLangs = new int[]{-1, -1, -1, -1, -1};
    protected int langCount = 0;

    // Splits text into '&'-separated lines fitting the width and pads to a full page; returns the line count
    private int wrapText(String text, boolean indent, int width) {
        int lines = 0;
        int pos = -1;
        int searchStart = 0;
        int w = width;
        int lineCount = 7;
        boolean endFlag = false;
        String currentWord = "";
        String segment = "";
        // Screen state 16 uses 5-line pages instead of 7.
        if (screenState == 16) lineCount = 5;
        // The text must contain '&', which ends wrapping; without it substring runs past the end.
        String s = indent ? "  " + text + " " : text + " ";
        helpText = "";
        do {
            for (int i = 0; i < lineCount; i++) {
                currentWord = "";
                do {
                    pos = pos + 1;
                    segment = s.substring(pos, pos + 1);
                    if (segment.equals("&")) {
                        segment = null;
                        endFlag = true;
                        break;
                    }
                    String test = currentWord + segment;
                    if (fontTiny.stringWidth(test) > w) {
                        // Steps back so the character that overflowed starts the next line.
                        pos = pos - 1;
                        segment = null;
                        break;
                    }
                    currentWord = test;
                    segment = null;
                } while (true);
                // Empty lines are still written to helpText but not counted.
                if (!currentWord.equals("")) lines = lines + 1;
                helpText = helpText + currentWord;
                helpText = helpText + "&";
                currentWord = null;
                if (endFlag) break;
            }
            if (endFlag) {
                // Pads with blank lines up to a page boundary, e.g. 9 lines on 7-line pages adds
                // 5. A count already on a boundary adds a full page of blanks.
                int needed = lineCount - lines % lineCount;
                for (int i = 0; i < needed; i = i + 1) helpText = helpText + " " + "&";
                break;
            }
        } while (true);
        return lines;
    }

    /**
     * Stop failures are ignored, and currentSound always ends as -1, meaning none.
     */
    private void stopSound() {
        try {
            if (currentSound != -1 && sounds[currentSound] != null) {
                sounds[currentSound].stop();
            }
        } catch (Exception ex) {
        }
        currentSound = -1;
    }

    private void playSound(int j) {
        // Any request except sound 1 clears the cooldown, unless sound 5 is current.
        if (currentSound != 5 && j >= 0) {
            if (j == 1) {
            } else {
                cooldown = 0;
            }
        }
        // Nothing plays while playerAmmo[1] is zero.
        if (playerAmmo[1] != 0) {
            if (j < 0) return;
            if (cooldown <= 0) {
                if (sounds[j] == null) return;
                // A request for sound 1 does not restart sound 1 or 5 while that sound still
                // reports state 0, the playing state.
                if (j == 1 && (currentSound == 1 || currentSound == 5) && sounds[currentSound].getState() == 0) {
                    return;
                }
                // The previous sound is stopped before currentSound is replaced.
                stopSound();
                currentSound = j;
                try {
                    // Sound 6 loops 200 times and the others play once.
                    if (j == 6) {
                        sounds[j].play(200);
                    } else {
                        sounds[j].play(1);
                    }
                } catch (Exception ex) {
                }
                return;
            }
        }
    }

    /**
     * Returns a value from i up to but excluding j, e.g. randomRange(3, 7) gives 3..6. j must
     * exceed i, since j == i divides by zero.
     */
    private int randomRange(int i, int j) {
        return Math.abs(random.nextInt()) % (j - i) + i;
    }

    /**
     * Returns the sine in hundredths for whole degrees 0..360, e.g. getSin(30) = 50 and
     * getSin(210) = -50. Angles outside 0..360 give 0.
     */
    private int getSin(int angle) {
        // Sine times 1000 for 0..90 degrees, one entry per degree.
        int sinTable[] = {
                0, 17, 35, 52, 70, 87, 105, 122, 139, 156,
                174, 191, 208, 225, 242, 259, 276, 292, 309, 326, 342, 358, 375, 391, 407, 423,
                438, 454, 469, 485, 500, 515, 530, 545, 559, 574, 588, 602, 616, 629, 643, 656,
                669, 682, 695, 707, 719, 731, 743, 755, 766, 777, 788, 799, 809, 819, 829, 839,
                848, 857, 866, 875, 883, 891, 899, 906, 914, 921, 927, 934, 940, 946, 951, 956,
                961, 966, 970, 974, 978, 982, 985, 988, 990, 993, 995, 996, 998, 999, 999, 1000, 1000
        };
        int quadrant = 0;
        if (angle < 91) {
            quadrant = 0;
        } else if (angle < 181) {
            quadrant = 1;
            angle = 180 - angle;
        } else if (angle < 271) {
            quadrant = 2;
            angle = angle - 180;
        } else {
            quadrant = 3;
            angle = 360 - angle;
        }
        if (angle < 0 || angle > 90) {
            return 0;
        }
        if (quadrant < 2) {
            // Dividing by 10 truncates, so getSin(1) is 1 (17 / 10).
            return sinTable[angle] / 10;
        } else {
            return -(sinTable[angle] / 10);
        }
    }

    /**
     * Big-endian int at a byte offset. writeInt writes the same layout.
     */
    private int readInt(int offset, byte buffer[]) {
        return (buffer[0 + offset] & 255) << 24 |
                (buffer[1 + offset] & 255) << 16 |
                (buffer[2 + offset] & 255) << 8 |
                buffer[3 + offset] & 255;
    }

    private void writeInt(int offset, byte buffer[], int value) {
        buffer[0 + offset] = (byte) ((value >> 24) & 255);
        buffer[1 + offset] = (byte) ((value >> 16) & 255);
        buffer[2 + offset] = (byte) ((value >> 8) & 255);
        buffer[3 + offset] = (byte) ((value >> 0) & 255);
    }

    /**
     * A failed load leaves sounds[sndIndex] null, which playSound checks before playing.
     */
    private void loadSound(int sndIndex) {
        // keys holds the byte length of each sound resource, and exactly that many bytes are read.
        int size = keys[sndIndex];
        try {
            InputStream is;
            if (sndIndex == 6) {
                is = this.getClass().getResourceAsStream("/" + sndIndex + ".ott");
            } else {
                is = this.getClass().getResourceAsStream("/" + sndIndex + ".wav");
            }
            byte[] data = new byte[size];
            for (int i = 0; i < size; i++) {
                data[i] = (byte) is.read();
            }
            is.close();
            if (sndIndex == 6) {
                // Sound 6 is a tone (.ott, format 1, Sound.FORMAT_TONE). The rest are WAV (format
                // 5, Sound.FORMAT_WAV).
                sounds[sndIndex] = new Sound(data, 1);
            } else {
                sounds[sndIndex] = new Sound(data, 5);
                sounds[sndIndex].init(data, 5);
            }
            data = null;
        } catch (Exception e) {
        }
    }

    /**
     * Returns null if decoding fails. Each call bumps countAe and requests a repaint.
     */
    private Image createImage(byte data[], int length) throws Exception {
        try {
            countAe++;
            repaint();
            return Image.createImage(data, 0, length);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Extracts red, green or blue (channel 0, 1 or 2) from 0xRRGGBB, e.g. 0x123456 on channel 1
     * gives 0x34. Any other channel gives 0.
     */
    private byte getColorByte(int color, int channel) {
        switch (channel) {
            case 0:
                return (byte) ((color & 0xFF0000) >> 16);
            case 1:
                return (byte) ((color & 0xFF00) >> 8);
            case 2:
                return (byte) (color & 0xFF);
            default:
                return 0;
        }
    }

    // Swaps matching PNG palette (PLTE) entries for new colours and rewrites the chunk CRC
    private Image createRecoloredImage(byte data[], int length, int fromColors[], int toColors[]) throws Exception {
        int plteStart = 0;
        int chunkLength = 0;
        int chunkEnd = 0;
        int entriesStart = 0;
        int entryOffset = 0;
        long crc = 0L;
        // Byte 25 of a PNG is the IHDR colour type (8 signature + 4 length + 4 type + 4 width + 4
        // height + 1 bit depth). Only type 3, palette-indexed, has a PLTE chunk to rewrite, so any
        // other image yields null.
        if (data[dataOffset] != 3) {
            return null;
        }
        for (int i = dataOffset; i < data.length; i++) {
            if (data[i] == 80 && data[i + 1] == 76 && data[i + 2] == 84 && data[i + 3] == 69) {
                plteStart = i;
                break;
            }
        }
        // Only the last byte of the four-byte chunk length is read, so the palette data must stay
        // under 128 bytes. The 4 added bytes are the chunk type, which the CRC also covers; a
        // 16-entry palette gives 48 + 4 = 52.
        chunkLength = data[plteStart - 1] + 4;
        // chunkEnd is where the chunk's CRC starts, right after the palette entries.
        chunkEnd = plteStart + chunkLength;
        entriesStart = plteStart + 4;
        byte chunk[] = new byte[chunkLength];
        for (int i = 0; i < chunk.length; i++) {
            // The copy starts at the type bytes because the PNG CRC covers type and data but not
            // the length.
            chunk[i] = data[plteStart + i];
        }

        for (int j = entriesStart; j < chunkEnd; j += 3) {
            for (int k = 0; k < fromColors.length; k++) {
                if (data[j] == getColorByte(fromColors[k], 0)
                        && data[j + 1] == getColorByte(fromColors[k], 1)
                        && data[j + 2] == getColorByte(fromColors[k], 2)) {
                    entryOffset = j - plteStart;

                    int newColor = toColors[k];

                    byte red = getColorByte(newColor, 0);
                    byte green = getColorByte(newColor, 1);
                    byte blue = getColorByte(newColor, 2);
                    // Each new byte goes both into the chunk copy, for the CRC, and into the
                    // caller's array, which is decoded below. The caller's buffer is therefore
                    // changed in place.
                    chunk[entryOffset] = red;
                    data[plteStart + entryOffset] = red;
                    chunk[entryOffset + 1] = green;
                    data[plteStart + entryOffset + 1] = green;
                    chunk[entryOffset + 2] = blue;
                    data[plteStart + entryOffset + 2] = blue;
                    // Ends the inner loop so each entry is replaced at most once. Otherwise a new
                    // colour equal to a later source colour would be swapped again.
                    k = fromColors.length + 1;
                }
            }
        }

        // The stored CRC has to match the edited chunk, or the PNG decoder may reject the image.
        crc = crc32(chunk, chunk.length);
        data[chunkEnd] = (byte) ((crc & 0xFF000000L) >> 24);
        data[chunkEnd + 1] = (byte) ((crc & 0xFF0000L) >> 16);
        data[chunkEnd + 2] = (byte) ((crc & 0xFF00L) >> 8);
        data[chunkEnd + 3] = (byte) (crc & 0xFFL);
        countAe++;
        repaint();
        return Image.createImage(data, 0, length);
    }

    /**
     * CRC-32 as PNG chunks use it: reflected polynomial 0xEDB88320, initial and final value
     * 0xFFFFFFFF. The result lies in 0..0xFFFFFFFF.
     */
    private long crc32(byte[] data, int length) {
        // The table is built on first use only, and countAp marks it as filled.
        if (countAp == 0) {
            for (int n = 0; n < 256; n++) {
                long c = (long) n;
                for (int bit = 0; bit < 8; bit++) {
                    if (((int) (c & 1L)) != 0) {
                        c = 0xedb88320L ^ c >> 1;
                    } else c >>= 1;
                }
                crcTable[n] = c;
            }
            countAp = 1;
        }
        long crc = 0xffffffffL;
        for (int j = 0; j < length; j++) {
            // The & 0xff drops the byte's sign extension. crc stays within 32 bits, so >> 8 shifts
            // in zeros.
            crc = crcTable[((int) (crc ^ (long) data[j])) & 0xff] ^ crc >> 8;
        }
        return crc ^ 0xffffffffL;
    }

    private void loadAssets() {
        for (int i = 0; i < 7; i++) {
            loadSound(i);
            countAe++;
            repaint();
            try {
                // Sleeping lets other threads, painting included, run between sounds.
                Thread.sleep(10);
            } catch (Exception e) {
            }
        }

        try {
            int i = 0;
            int j = 0;
            byte copy[] = null;
            byte buffer[] = null;
            byte header[] = new byte[4];
            InputStream hulkStream = getClass().getResourceAsStream("/hulk.yu");
            InputStream enemyStream = getClass().getResourceAsStream("/enemy.yu");
            InputStream etcStream = getClass().getResourceAsStream("/ect.yu");
            for (int k = 0; k < 19; k++) {
                hulkStream.read(header);
                // Each archive entry is a 4-byte big-endian length followed by that many image
                // bytes.
                j = i = readIntAt(header, 0);
                buffer = new byte[i];
                for (j = 0; j < i; j++) {
                    buffer[j] = (byte) hulkStream.read();
                }
                this.characterImages[k] = createImage(buffer, i);
                // Recolouring after the plain decode is fine because buffer is new for each entry.
                // Variant k lands at 19 + k.
                this.characterImages[19 + k] = createRecoloredImage(buffer, i, colorsH, colorsI);
            }
            for (int l = 0; l < 28; l++) {
                enemyStream.read(header);
                j = i = readIntAt(header, 0);
                buffer = new byte[i];
                // copy is only needed for entry 0 and for entries from 9 on, where two variants
                // come from one source.
                if (l < 3 || l > 8) {
                    copy = new byte[i];
                }
                for (j = 0; j < i; j++) {
                    buffer[j] = (byte) enemyStream.read();
                }
                if (l < 3) {
                    // The plain image is decoded before any recolouring changes buffer.
                    this.bigFrames[l] = createImage(buffer, i);
                    if (l == 0) {
                        // createRecoloredImage edits its input in place, so the unedited bytes are
                        // copied first. That way both recoloured variants start from the original
                        // palette.
                        System.arraycopy(buffer, 0, copy, 0, i);
                        this.bigFrames[3] = createRecoloredImage(copy, i, colorsJ, colorsK);
                        this.bigFrames[4] = createRecoloredImage(buffer, i, colorsJ, colorsL);
                    }
                } else if (l < 7) {
                    this.imgTiles[l - 3] = createImage(buffer, i);
                    if (l == 3) {
                        this.imgTiles[4] = createRecoloredImage(buffer, i, colorsM, colorsN);
                    }
                } else if (l < 9) {
                    this.frameImages[l - 7] = createImage(buffer, i);
                    if (l == 7) {
                        this.frameImages[2] = createRecoloredImage(buffer, i, colorsA, colorsB);
                    }
                } else if (l < 14) {
                    this.explosionImages[5 + (l - 9)] = createImage(buffer, i);
                    System.arraycopy(buffer, 0, copy, 0, i);
                    this.explosionImages[l - 9] = createRecoloredImage(copy, i, colorsR, colorsT);
                    this.explosionImages[10 + (l - 9)] = createRecoloredImage(buffer, i, colorsR, colorsS);
                } else if (l < 19) {
                    this.debrisImages[5 + (l - 14)] = createImage(buffer, i);
                    System.arraycopy(buffer, 0, copy, 0, i);
                    this.debrisImages[l - 14] = createRecoloredImage(copy, i, colorsO, colorsP);
                    this.debrisImages[10 + (l - 14)] = createRecoloredImage(buffer, i, colorsO, colorsQ);
                } else {
                    this.carImages[l - 19] = createImage(buffer, i);
                    System.arraycopy(buffer, 0, copy, 0, i);
                    this.carImages[9 + (l - 19)] = createRecoloredImage(copy, i, colorsC, colorsD);
                    this.carImages[18 + (l - 19)] = createRecoloredImage(buffer, i, colorsC, colorsE);
                }
            }
            enemyStream.close();
            enemyStream = null;
            for (int index = 0; index < 39; index++) {
                etcStream.read(header);
                j = i = readIntAt(header, 0);
                buffer = new byte[i];
                for (j = 0; j < i; j++) {
                    buffer[j] = (byte) etcStream.read();
                }
                if (index == 0 || index == 39) {
                    if (mode == 4) {
                        if (index == 39) bubbleImage = createImage(buffer, i);
                    } else if (index == 0) bubbleImage = createImage(buffer, i);
                } else if (index >= 17 && index != 41) {
                    if (index < 26) {
                        iconImages[index - 17] = createImage(buffer, i);
                        if (index == 17) iconImages[9] = createRecoloredImage(buffer, i, colorsF, colorsG);
                    } else if (index == 26) {
                        grassImage = createImage(buffer, i);
                    } else if (index < 31) arrowImages[index - 27] = createImage(buffer, i);
                    else if (index == 31 || index == 40) {
                        if (mode == 4) {
                            if (index == 40) {
                                imgBackground = createImage(buffer, i);
                            }
                        } else if (index == 31) imgBackground = createImage(buffer, i);
                    } else if (index < 36) {
                        bulletImages[index - 32] = createImage(buffer, i);
                        if (index < 34) bulletImages[4 + (index - 32)] = createRecoloredImage(buffer, i, PALETTE_COLORS, colorsV);
                        else bulletImages[6 + (index - 34)] = createRecoloredImage(buffer, i, PALETTE_COLORS, colorsV);
                    }
                } else if (mode == 4 && (index == 1 || index == 41)) {
                    if (index != 1 && index == 41) images[0] = createImage(buffer, i);
                } else if (index != 41) images[index - 1] = createImage(buffer, i);
            }
            etcStream.close();
            etcStream = null;
            // bannerHeight becomes 84, the height of this blank 360×84 image.
            backgroundImage2 = Image.createImage(360, 84);
            bannerHeight = backgroundImage2.getHeight();
        } catch (Exception exception) {
            System.out.println("Load image error!");
        }
    }

    /**
     * Big-endian int from the index-th 4-byte group, e.g. index 1 reads bytes 4..7.
     */
    protected int readIntAt(byte[] bytes, int index) {
        return (bytes[0 + index * 4] & 255) << 24 |
                (bytes[1 + index * 4] & 255) << 16 |
                (bytes[2 + index * 4] & 255) << 8 |
                bytes[3 + index * 4] & 255;
    }

    /**
     * Reads 107 strings in readUTF format (2-byte length, then modified UTF-8) from /lang.ch.
     * After a failure the remaining entries stay null.
     */
    protected void loadTexts() {
        InputStream inputstream = this.getClass().getResourceAsStream("/lang.ch");
        DataInputStream datainputstream = new DataInputStream(inputstream);
        try {
            for (int i = 0; i < strings.length; i++) {
                System.out.println("i:" + i);
                strings[i] = datainputstream.readUTF();
            }
        } catch (Exception exception) {
            System.out.println("load text errors!");
        }
    }

    protected void detectLanguages() {
        for (int i = 0; i < langFiles.length; i++) {
            try {
                // A language counts only if its file opens and one byte can be read. A missing
                // resource throws and is skipped, and availableLangs keeps langFiles order.
                this.getClass().getResourceAsStream(langFiles[i]).read();
            } catch (Exception e) {
                continue;
            }
            availableLangs[langCount] = i;
            langCount++;
        }
        loadTexts();
    }

    private void drawLanguageMenu(Graphics g) {
        String[] langNames = {"English","Deutsch","Español","Italiano","Français"};
        clearScreen(g);
        // The layout assumes a 176×208 screen.
        int l=15, s=l+5, r=l+2, x=116;
        int cx=(176-x)>>1, cy=(208-x-s)>>1;
        g.fillArc(cx,cy,x,x,180,180);
        g.fillRect(cx-l,cy+(x>>1)-l,l<<1,l);
        g.fillRect(cx-l+x,cy+(x>>1)-l,l<<1,l);
        g.fillArc(cx+((x>>1)-r>>1)+l,cy+(x>>1)-s-l,r,s,360,360);
        g.fillArc(cx-l+x-((x>>1)-r>>1)-l,cy+(x>>1)-s-l,r,s,360,360);
        g.fillArc(cx+l,cy+l,x-(l<<1),x-(l<<1),180,180);
        int startY=(208-langCount*(Font.getFont(0,0,0).getHeight()+2))>>1;
        g.setColor(0x000000);
        g.setFont(Font.getFont(0,1,0));
        for (int i = 0; i < langCount; i++) {
            // Menu number i + 1 maps to language availableLangs[i].
            String label = (i + 1) + "." + langNames[availableLangs[i]];
            // All labels share one left edge, found by centring the width of "2.Deutsch".
            int lx = (176 - Font.getFont(0, 1, 0).stringWidth("2.Deutsch")) >> 1;
            int ly = startY + i*(Font.getFont(0,1,0).getHeight()+2);
            g.drawString(label, lx, ly, Graphics.LEFT | Graphics.TOP);
        }
        g = null;
    }

}

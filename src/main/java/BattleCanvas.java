import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;

/**
 * Full-screen game canvas that is also the Runnable for its own game thread, which init starts at
 * most once.
 */
public class BattleCanvas extends FullCanvas implements Runnable {
    
    /**
     * Colors are 0xRRGGBB ints; 16777215 is 0xFFFFFF.
     */
    static final int colorWhite = 16777215;
    /**
     * In MIDP an anchor of 0 is treated as TOP|LEFT.
     */
    static final int ANCHOR_NONE = 0;
    /**
     * MIDP Graphics anchor bits: 20 = TOP(16)|LEFT(4), 17 = TOP(16)|HCENTER(1), 24 =
     * TOP(16)|RIGHT(8), 3 = HCENTER(1)|VCENTER(2). Each value pairs one horizontal bit with one
     * vertical bit.
     */
    static final int ANCHOR_TOP_LEFT = 20;
    static final int ANCHOR_TOP_CENTER = 17;
    static final int ANCHOR_TOP_RIGHT = 24;
    static final int ANCHOR_CENTER = 3;
    static final int SCREEN_WIDTH = 176;
    static final int SCREEN_HEIGHT = 189;
    /**
     * Half the screen size with integer division: 176/2 = 88 and 189/2 = 94, with the .5 dropped.
     * Keep in step with SCREEN_WIDTH and SCREEN_HEIGHT.
     */
    static final int CENTER_X = 88;
    static final int CENTER_Y = 94;
    /**
     * Font.getFont(face, style, size) with MIDP constants. Face 0 is FACE_SYSTEM. Style 0 is plain
     * and 1 is bold. Size 16 is large, 0 is medium and 8 is small.
     */
    static final Font FONT_LARGE = Font.getFont(0, 0, 16);
    static final Font FONT_MEDIUM = Font.getFont(0, 0, 0);
    static final Font FONT_BOLD = Font.getFont(0, 1, 0);
    static final Font FONT_SMALL = Font.getFont(0, 0, 8);
    private int offsetX = 0;
    private int screenState;
    private int canvasWidth;
    private int minY = 0;
    private int bounceStep = 0;
    private int bounceTimer = 0;
    private int stage = 0;
    private int count = 0;
    private int comboCount = 0;
    private int activeSlot = 0;
    private int selectedIndex = -1;
    private int animTick = 0;
    private int targetIndex = -1;
    private int backgroundX = 0;
    private int bestTime = 0;
    private int cooldown = 0;
    private int currentSound = -1;
    private int lineHeight = (2 + Font.getFont(0, 0, 8).getHeight());
    private int bannerHeight = 0;
    private int[] cycleAnim = new int[2];
    private int[] bonusValues = new int[2];
    private int[] activeSlot2 = new int[2];
    private int[] settings = new int[2];
    private int[] explosionState = new int[3];
    private int[] scores = new int[4];
    private int[] levelData = new int[10];
    private int[] barValues = new int[5];
    private int[] layoutSizes = new int[5];
    private int[] comboStats = new int[10];
    private int[] digits = new int[13];
    private int[] itemCounts = new int[10];
    private int[] blockWidths = new int[8];
    private int[] moveDamage = new int[11];
    private int[] columnStates = new int[14];
    private int[] layerX = new int[18];
    private int[] layerVelocity = new int[18];
    private int[] colorIndexes = new int[18];
    private int[] enemiesLeft = new int[9];
    private int[] saveBuffer = new int[31];
    private int[] slotsW = new int[9];
    private int[] typeDamage = new int[8];
    private int[] slotX = new int[10];
    private int[] counts2 = new int[10];
    private int[] drawOrder = new int[10];
    private int[] animPhase = new int[10];
    private int[] entityTypes = new int[10];
    private int[] posX = new int[10];
    private int[] posY = new int[10];
    private int[] halfWidths = new int[10];
    private int[] altitude = new int[10];
    private int[] slotTimer = new int[10];
    private int[] direction = new int[10];
    private int[] facing = new int[10];
    private int[] animFrame = new int[10];
    private int[] health = new int[10];
    private boolean dirty = false;
    private boolean finished = false;
    private boolean showMessage = false;
    private boolean firstRun = true;
    private boolean canContinue = true;
    private boolean canRetry = true;
    private String wrappedText = "";
    private String introText = "";
    private String helpBody = "";
    private String[] helpLines = new String[6];
    private String message = "";
    private Image logoImage = null;
    public boolean paused = false;
    private volatile boolean changing = false;
    private boolean flagGame = false;
    private boolean dodging = false;
    protected RecordStore recordStore = null;
    private int[] resourceSizes = {13374, 8304, 5340, 4446, 8624, 16702, 74};
    /**
     * ENEMY_HEALTH and ENEMY_DAMAGE are 8 rows of 9 columns, while SPAWN_WEIGHTS and
     * SURVIVAL_SPAWN_WEIGHTS are 9 rows of 9. The valid row range differs between the two pairs.
     */
    static private final int[][] ENEMY_HEALTH = { {60, 80, 100, 120, 140, 160, 180, 200, 300}, {80, 100, 120, 140, 160, 180, 210, 230, 400}, {100, 125, 150, 200, 250, 300, 375, 400, 500}, {125, 175, 225, 350, 425, 475, 600, 650, 800}, {150, 250, 350, 425, 475, 600, 650, 700, 850}, {250, 300, 300, 450, 530, 610, 700, 790, 900}, {300, 320, 350, 430, 510, 690, 770, 890, 990}, {2000, 1000, 2000, 1000, 1000, 1000, 1000, 1000, 1000} };
    static private final int[][] ENEMY_DAMAGE = {{4, 6, 10, 12, 14, 19, 21, 25, 30}, {1, 3, 5, 7, 9, 12, 16, 20, 24}, {2, 4, 6, 8, 10, 14, 18, 22, 26}, {4, 6, 8, 10, 12, 16, 19, 25, 30}, {7, 9, 11, 13, 15, 20, 25, 29, 38}, {9, 11, 13, 15, 20, 24, 30, 35, 40}, {10, 15, 20, 25, 30, 35, 40, 45, 50}, {15, 20, 30, 35, 40, 45, 50, 60, 70} };
    static private final int[][] SPAWN_WEIGHTS = {{20, 15, 0, 0, 0, 0, 0, 0, 0}, {5, 10, 20, 0, 0, 0, 0, 0, 0}, {5, 10, 25, 0, 0, 0, 0, 0, 0}, {50, 50, 200, 50, 20, 10, 0, 0, 0}, {0, 100, 100, 100, 50, 50, 0, 0, 0}, {0, 100, 100, 100, 100, 50, 0, 0, 0}, {0, 0, 0, 1, 10, 5, 15, 0, 0}, {0, 0, 0, 0, 5, 5, 20, 10, 0}, {0, 0, 0, 0, 5, 5, 10, 20, 0} };
    static private final int[][] SURVIVAL_SPAWN_WEIGHTS = {{100, 0, 0, 0, 0, 0, 5, 0, 0}, {0, 100, 0, 0, 0, 0, 5, 0, 0}, {0, 0, 100, 0, 0, 0, 5, 0, 0}, {0, 0, 0, 100, 0, 0, 5, 0, 0}, {0, 0, 0, 0, 100, 0, 5, 0, 0}, {0, 0, 0, 0, 0, 100, 5, 0, 0}, {0, 5, 5, 5, 5, 5, 0, 10, 15}, {1, 2, 5, 2, 5, 6, 5, 10, 15}, {0, 0, 10, 0, 0, 15, 0, 10, 15} };
    private int[] colorsA = { 5773901 };
    private int[] colorsB = { 15658734 };
    private int[] colorsC = { 1259017, 2709788, 4101158, 9948452 };
    private int[] colorsD = { 134521, 2118627, 6523383, 11058940 };
    private int[] colorsE = { 7930370, 14890784, 16737625, 16487572 };
    private int[] colorsF = { 46847, 2415615, 9624575, 16777215 };
    private int[] colorsG = { 14371072, 16739584, 16749056, 16767915 };
    private int[] colorsH = { 0, 6232064, 985103 };
    private int[] colorsI = { 7829367, 7829367, 7829367 };
    static private final int[] colorsJ = { 0, 6169344, 10967296 };
    static private final int[] colorsK = { 12956185, 13478471, 13421899 };
    static private final int[] colorsL = { 16245835, 16768121, 16711549 };
    static private final int[] colorsM = { 1573121 };
    static private final int[] colorsN = { 16052978 };

    static private final int[] colorsO = { 7943938, 15953669, 15966725, 16766977 };
    static private final int[] colorsP = { 134521, 2118627, 6523383, 11058940 };
    static private final int[] colorsQ = { 7930370, 14890784, 16737625, 16487572 };
    static private final int[] colorsR = { 20736, 309252, 14973, 23737, 7061247 };
    static private final int[] colorsS = { 5333420, 3772879, 10496545, 13968934, 15620642 };
    static private final int[] colorsT = { 13149457, 16049716, 10101903, 12998304, 14526156 };
    static private final int[] PALETTE_COLORS = { 16729610, 16742400, 16748810, 16765253, 16777036, 37631, 56319, 11790076 };
    static private final int[] colorsV = { 354529, 2463229, 4381183, 4381183, 4381183, 16729610, 16748810, 16765253 };
    /**
     * Fifty strictly ascending values from 10 to 4000. Keep the order when editing.
     */
    static private final int[] thresholds = { 10, 30, 50, 70, 90, 110, 135, 160, 200, 220, 250, 290, 350, 420, 470, 515, 555, 600, 645, 700, 750, 830,
            870, 910, 1070, 1150, 1230, 1310, 1490, 1550, 1800, 1930, 2080, 2190, 2270, 2380, 2430, 2510, 2690, 2800, 2950, 3130, 3210, 3390, 3470, 3550,
            3630, 3710, 3890, 4000 };
    static private final int[] STAGE_WIDTHS = { 2600, 800, 1800, 1000, 2000, 4000, 1800, 1800, 1800 };
    /**
     * After the leading 100, the ten signed steps add up to 0 (-1+2-1+1-2+4-5+7-6+1). Applying all
     * of them in turn therefore ends back at the starting value.
     */
    static private final int[] SCROLL_STEPS = { 100, -1, 2, -1, 1, -2, 4, -5, 7, -6, 1 };
    /**
     * Holds each of 1 to 7 exactly once and never 0.
     */
    static private final byte[] ITEM_ORDER = { 3, 4, 5, 6, 7, 1, 2 };
    static private final int[] ENEMY_COUNTS = { 20, 30, 10, 20, 30, 15, 25, 10, 10, 10 };
    
    private int stateBeforePause;

    private Midlet midlet;
    private Thread gameThread = null;
    /**
     * Seeded from the clock, so each run gives a different sequence.
     */
    private Random random = new Random(System.currentTimeMillis());
    /**
     * Static, so it is shared by every BattleCanvas, unlike the per-instance sounds array.
     */
    private Sound[] sounds = new Sound[7];
    private DirectGraphics directGraphics = null;
    private Image backgroundImage = null;
    private Image imgAbout = null;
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

    static final int FLAG_CLEAR = 0;

    static final int ROW_HEIGHT = 15;

    /**
     * Steps run in order: texts, then the logo (which sets screenState and requests a repaint),
     * then the canvas is made current, and the game thread starts last. The logo load is
     * synchronous, so it has finished before the canvas is shown. A second call starts no new
     * thread but shrinks lineHeight by another 5.
     */
    public void init(Midlet midlet) {
        this.midlet = midlet;
        // Starts at 0. showNotify hands this value back to screenState when paused is set.
        stateBeforePause = 0;
        // Net lineHeight is the small font height minus 3. For example, a 12-pixel font gives 14
        // at field init and 9 after this line.
        lineHeight -= 5;
        detectLanguages();
        loadLogo();
        Display.getDisplay(midlet).setCurrent(this);
        try {
            // Guards against a second game thread. Any exception from creating or starting it is
            // swallowed.
            if (gameThread == null) {
                // Written before start(), so the new thread is certain to see 70 here, because
                // Thread.start() orders every earlier write before the thread's first action.
                sleepDelay = 70;
                gameThread = new Thread(this);
                gameThread.start();
            }
        } catch (Exception e) {

        }
    }

    /**
     * Reads /logo.yu as a 4-byte length followed by that many bytes of image data. If the resource
     * is missing, getResourceAsStream returns null and the read throws. The catch swallows that,
     * and logoImage stays null.
     */
    private void loadLogo() {
        DataInputStream is = null;
        try {
            byte[] temp;
            is = new DataInputStream(getClass().getResourceAsStream("/logo.yu"));
            // 4-byte length header, then the image data
            temp = new byte[4];
            is.readFully(temp);
            int len = readInt(FLAG_CLEAR, temp);
            byte[] data = new byte[len];
            is.readFully(data);
            logoImage = createImage(data, len);
            // Drops the raw buffers and requests a collection, so the logo's undecoded bytes do
            // not stay on the heap next to the decoded image.
            data = null;
            temp = null;
            is.close();
            is = null;
            System.gc();
        } catch (Exception e) {
            try {
                is.close();
            } catch (Exception ex) {
            }
        }
        // Set after the try, so the screen state moves on even when the logo failed to load.
        screenState = 99;
        repaint();
    }

    /**
     * Enters state 0 through changeState before loading the images, then repaints. A missing image
     * leaves its field null and shows no error. The itemCounts total is worked out before loadSave
     * and setupLevel run.
     */
    public void initResources() {
        changeState(FLAG_CLEAR, FLAG_CLEAR);
        try {
            backgroundImage = Image.createImage("/c2s.png");
            imgAbout = Image.createImage("/about.png");
        } catch (Exception e) {

        }

        repaint();
        helpLines[0] = "";
        // itemCounts[9] doubles as the loop counter and itemCounts[8] as the running total, so
        // neither slot is inside the summed range.
        itemCounts[8] = 0;
        itemCounts[9] = 1;
        // itemCounts[8] = sum of entries 1..7
        while (itemCounts[9] < 8) {
            itemCounts[8] += itemCounts[itemCounts[9]];
            itemCounts[9]++;
        }
        
        loadSave();
        setupLevel();
        
    }

    /**
     * MIDP calls this when the canvas becomes visible again. Only a paused canvas changes: it
     * returns to stateBeforePause and clears the flag. Otherwise nothing happens.
     */
    protected void showNotify() {
        if (paused) {
            screenState = stateBeforePause;
            paused = false;
            repaint();
        }
    }
    static final int STATE_START          = 1;

    private int focusMode;
    private int nextState;
    private int gameMode;
    private int survivalLevel;
    private int survivalRound;
    private int baseY = 0;
    private int viewOffsetY = 0;
    private int maxY = 0;
    private int maxOffsetX = 0;
    private int specialSlot = 0;
    private int waypointSlot = 0;
    private int bossPending = 0;
    private int stageFinished = 0;
    private int followCamera = 0;
    private int introLineCount = 0;
    private int[] actionState = new int[10];
    private String displayedText = "";
    private int cmdInit = 0;
    private int cmdSelect = 1;
    private int cmdNext = 3;
    private int cmdCancel = 4;
    private int cmdClose = 5;
    private int cmdRetry = 6;
    private int cmdExit = 7;
    private int cmdFinish = 8;
    private int cmdPress = 9;
    protected static String[] strings = new String[107];

        protected void hideNotify() {
	    // A second hideNotify while already paused returns early, so stateBeforePause is never
	    // overwritten with 100.
	    if(this.paused) return;

		this.paused = true;
	    
		stopSound();
	    
		if (this.stage == 8) {
		    if (this.actionState[this.activeSlot2[0]] == 930) {
		        this.posY[this.activeSlot2[0]] = 74;
		    }

		    if (this.scrollDirection > 0) {
		        this.posX[0] = this.scrollTargetX;
		        this.scrollDirection = 0;
		    }
		}

	    if (this.screenState == STATE_START) {
		    changeState(-1, 2);
		} else if (this.screenState >= 18 && this.screenState < 21) {
		    changeState(-1, 21);
		}
		
	    repaint();
	    
		// This is saved after changeState, so a pause during play or states 18 to 20 resumes on
		// the redirected state (2 or 21), not the one that was running.
		this.stateBeforePause = this.screenState;
		this.screenState = 100;
		
		this.midlet.notifyPaused();
	}
    private void setupLevel() {
		this.layoutSizes[0] = 1;
		this.layoutSizes[1] = 1;
		this.layoutSizes[2] = 12;
		// This gives 15 * 3 - 1 = 44, and 44 + 176 = 220 for the next entry.
		this.layoutSizes[3] = ROW_HEIGHT * 3 - 1;
		this.layoutSizes[4] = this.layoutSizes[3] + 176;
		if (this.health[0] <= 0) {
		    this.health[0] = this.barValues[0];
		    // Integer division rounds down, so 9 gives 4.
		    this.barValues[1] = this.barValues[2] / 2;
		}
		// In mode 20, count keeps its previous value.
		if (this.gameMode != 20) {
		    if (this.bonusValues[0] > 5)
		        this.count = 5;
		    else
		        this.count = 6;
		}
		this.specialSlot = this.count;
		this.waypointSlot = this.count + 1;
		
		for (int i = 0; i < 10; i++) {
		    this.entityTypes[i] = 0;
		    initSlot(i);
		}
		
		this.activeSlot2[0] = 0;
		this.stageFinished = 0;
		initLimits();
		this.itemCounts[0] = 0;
		this.bossPending = 0;
		this.selectedIndex = -1;
		this.baseY = 81;
		this.viewOffsetY = 15;
		if (this.gameMode == 20) {
		    this.stage = this.survivalLevel;
		    // For example, survivalRound = 2 and stage = 1 give 360 + 50 + 30 + 60 + 120 = 620.
		    this.levelData[0] = 360 + this.survivalRound * 25 + this.stage * 30 + 60;
		    this.levelData[0] += 120;
		} else {
		    // Stage 999 is kept only while the game is not finished, and every other stage is
		    // reloaded from bonusValues[0].
		    if (this.finished || this.stage != 999) {
		        this.stage = this.bonusValues[0];
		    }
		    this.levelData[0] = 0;
		}
		// The table has 9 entries, so stage 999 maps to index 0 (999 % 9 = 0). For example, stage
		// 1 gives 800 and maxOffsetX = 800 - 176 = 624.
		this.canvasWidth = STAGE_WIDTHS[this.stage % 9];
		this.maxOffsetX = this.canvasWidth - 176;
		this.maxY = this.baseY + 81;
		this.followCamera = 1;
		this.cycleAnim[0] = 1;
		this.cycleAnim[1] = 1;
		
		for (int i = 0; i < 13; i++) {
		    this.columnStates[i] = 0;
		}

		if (gameMode == 20) {
		    for (int i = 0; i < 9; i++) {
		        if (i % 2 == 1) {
		            slotX[i] = 10;
		        } else {
		            slotX[i] = 90;
		        }
		        layerX[i] = i * 16;
		        colorIndexes[i] = i;
		    }
		} else {
		    switch (stage) {
		    case 0:
		    case 1:
		    case 2:
		        for (int i = 0; i < layoutSizes[2]; i++) {
		            layerX[i] = i * 16;
		            colorIndexes[i] = i % 9;
		        }

		        for (int i = 0; i < 10; i++) {
		            slotX[i] = randomRange(5, 90);
		            if (slotX[i] > 50)
		                counts2[i] = 2;
		            else
		                counts2[i] = 3;
		        }

		        break;

		    case 3:
		    case 4:
		    case 5:
		        for (int i = 0; i < layoutSizes[2]; i++) {
		            layerX[i] = i * 16;
		            colorIndexes[i] = i % 3;
		        }

		        for (int i = 0; i < 10; i++) {
		            if (i % 2 == 0) {
		                slotX[i] = 22;
		                counts2[i] = 2;
		            } else {
		                slotX[i] = 75;
		                counts2[i] = 3;
		            }
		        }

		        break;

		    case 6:
		    case 7:
		    case 8:
		        for (int i = 0; i < layoutSizes[2]; i++) {
		            layerX[i] = i * 16;
		            // This selects colour indexes 12 to 20 for these stages.
		            colorIndexes[i] = i % 9 + 12;
		        }

		        for (int i = 0; i < 10; i++) {
		            slotX[i] = 85 - i * 5;
		        }

		        break;
		    }
		}

		// Stage 999 matches no layout case. It returns here with all slots cleared and nothing
		// spawned.
		if (stage == 999)
		    return;

		for (int i = 0; i < count; i++) {
		    // Slot 0 is always type 10. The other slots are picked at random.
		    if (i == 0)
		        entityTypes[0] = 10;
		    else
		        entityTypes[i] = pickSpawnType();
		    initSlot(i);
		}

		offsetX = posX[0] - 30;
		// drawOrder covers count + 2 entries, which is at most 8 of the 10 when count is 5 or 6.
		for (int i = 0; i < count + 2; i++) {
		    drawOrder[i] = i;
		}

		blockWidths[0] = 4;
		blockWidths[1] = 10;
		blockWidths[2] = 10;
		blockWidths[3] = 10;
		blockWidths[4] = 10;
		blockWidths[5] = 10;
		blockWidths[6] = 10;
		blockWidths[7] = 10;
		computeStats();
		if (gameMode == 20) {
		    int level = this.survivalRound;
		    // The level is capped at 8, because it is used as the column index into ENEMY_DAMAGE.
		    if (level > 8) {
		        level = 8;
		    }
		    for (int i = 0; i < 8; i++) {
		        typeDamage[i] = ENEMY_DAMAGE[i][level];
		    }
		    return;
		}
		for (int i = 0; i < 8; i++) {
		    typeDamage[i] = ENEMY_DAMAGE[i][stage];
		    if (bonusValues[1] < 5) {
		        // Multiplying before dividing keeps integer precision. For example, bonus 2 turns
		        // 50 into 50 * 140 / 100 = 70. From bonus 5 up the value is simply doubled.
		        typeDamage[i] *= 100 + 20 * bonusValues[1];
		        typeDamage[i] /= 100;
		    } else {
		        typeDamage[i] *= 2;
		    }
		}

	}
    private void changeState(int focusMode, int screenState)
    {
        changing = true;
        // Passing -1 keeps the current focus mode. A screenState of -1 only clears the keys.
        if(focusMode != -1)
        {
            animTick = 0;
            this.focusMode = focusMode;
        }
        // Keys are cleared first, so any state that sets none, such as 15 or 17, ends up with no
        // keys.
        setKeys(cmdNone, cmdNone);
        if(screenState != -1)
        {
            switch(screenState)
            {
            default:
                break;

            case 1:
                if(backgroundImage != null)
                    backgroundImage = null;
                bounceStep = 0;
                bounceTimer = 0;
                gameMode = 10;
                if(stage != 999)
                    stage = bonusValues[0];
                // The stage is resolved before the background is drawn and the level is set up.
                drawStageBackground();
                setupLevel();
                setKeys(cmdInit, cmdNone);
                playSound(6);
                break;

            case 2:
            case 6:
            case 8:
                setKeys(cmdSelect, cmdCancel);
                break;

            case 3:
            case 23:
                optionsCursor = 0;
                setKeys(cmdNone, cmdClose);
                break;

            case 24:
            case 4:
                dirty = false;
                // The wrapped text is built once and cached in helpBody. wrapText leaves its
                // result in wrappedText.
                if(helpBody.equals(""))
                {
                    helpLineCount = wrapText(strings[92], true, 172);
                    helpBody = wrappedText;
                }
                setKeys(cmdRetry, cmdExit);
                break;

            case 5:
            case 22:
                menuReturnState = this.screenState;
                helpPage = 0;
                if(helpLines[0].equals(""))
                {
                    // split the '&'-separated help text into its lines
                    int pos = -1;
                    for(int j = 0; j < 5; j++)
                    {
                        StringBuffer buffer = new StringBuffer();
                        String text = strings[96];
                        pos++;
                        // The second argument is evaluated after the first, so the substring runs
                        // from the old pos to the next '&', and pos then points at that '&'. The
                        // pos++ before it skips the previous separator. Each piece gets its '&'
                        // back before wrapping, and all five separators must be present in
                        // strings[96], since a missing one makes indexOf return -1.
                        wrapText(buffer.append(text.substring(pos, pos = strings[96].indexOf("&", pos))).append("&").toString(), false, 172);
                        helpLines[j] = wrappedText;
                    }

                }
                setKeys(cmdNone, cmdClose);
                break;

            case 7:
                setKeys(cmdNone, cmdClose);
                break;

            case 9:
                menuReturnState = this.screenState;
                setKeys(cmdNone, cmdClose);
                break;

            case 15:
                if(introText.equals(""))
                {
                    introLineCount = wrapText(strings[93], true, 172);
                    introText = wrappedText;
                }
                break;

            case 16:
                digits[6] = 189;
                digits[5] = 0;
                if(gameMode == 10)
                {
                    if(stage != 999)
                        stage = bonusValues[0];
                    drawStageBackground();
                } else
                {
                    stage = survivalLevel;
                }
                if(stage == 999)
                {
                    finished = true;
                    digits[9] = scores[0] / 10;
                    digits[10] = scores[0] % 10;
                    levelData[3] = levelData[8] / 10;
                    levelData[4] = levelData[8] % 10;
                    // These split levelData[7] into minute and second digits. For example, 754 is
                    // 12:34, giving 1, 2, 3 and 4.
                    levelData[5] = levelData[7] / 60 / 10;
                    levelData[6] = levelData[7] / 60 % 10;
                    levelData[1] = levelData[7] % 60 / 10;
                    levelData[2] = levelData[7] % 60 % 10;
                    computeDigits();
                    levelData[9] = randomRange(0, 6);
                    // Total time is levelData[8] hours of 3600 plus levelData[7] seconds. For
                    // example, 1 hour and 754 seconds gives 4354, which is below 5000, so the rank
                    // is 5.
                    int seconds = levelData[8] * 3600 + levelData[7];
                    // Приоритет - время
                    if(seconds < 5000) {
                        levelData[9] = 5;
                    } else if(seconds < 6500) {
                        levelData[9] = 4;
                    } else if(seconds < 8000) {
                        levelData[9] = 3;
                    } else if(seconds < 8500) {
                        levelData[9] = 2;
                    } else if(seconds < 9000) {
                        levelData[9] = 1;
                    } else {
                        levelData[9] = 0;
                    }
                    scores[3] += levelData[9];
                    // The bonus total is clamped to two digits.
                    if(scores[3] > 99)
                        scores[3] = 99;
                }
                break;

            case 17:
                this.screenState = 17;
                repaint();
                break;

            case 18:
                setKeys(cmdInit, cmdNone);
                break;

            case 21:
                startMenuIndex = 0;
                setKeys(cmdSelect, cmdCancel);
                break;

            case 25:
                startMenuIndex = 0;
                setKeys(cmdSelect, cmdClose);
                break;

            case 26:
                menuReturnState = this.screenState;
                computeDigits();
                setKeys(cmdNone, cmdClose);
                break;

            case 29:
                playSound(5);
                saveGame();
                digits[0] = 0;
                setKeys(cmdNext, cmdNone);
                break;

            case 31:
                levelData[7] += levelData[0];
                // This carries at most one hour per call, and a total of exactly 3600 does not
                // carry. For example, 3500 + 620 = 4120 becomes one more hour and 520.
                if(levelData[7] > 3600)
                {
                    levelData[8]++;
                    levelData[7] -= 3600;
                }
                levelData[0] = 0;
                setKeys(cmdRetry, cmdExit);
                break;

            case 32:
                actionState[0] = 10;
                animFrame[0] = 0;
                slotTimer[0] = 0;
                setKeys(cmdSelect, cmdCancel);
                break;
            }
            // The animation restarts on every real state change.
            animTick = 0;
            this.screenState = screenState;
            // This runs after screenState is assigned, and it relies on case 16 having already
            // updated stage.
            if(this.screenState == 16)
                if(gameMode == 10)
                {
                    if(stage == 999)
                        setKeys(cmdNone, cmdNone);
                    else
                        setKeys(cmdPress, cmdNone);
                    briefingPage = 0;
                    switch(stage)
                    {
                    case 0:
                    case 1:
                    case 2:
                    case 3:
                    case 4:
                    case 5:
                        // Stages 0 to 5 append strings[76] to strings[81].
                        textLineCount = wrapText((new StringBuffer()).append(strings[69]).append(strings[76 + stage]).toString(), false, 172);
                        break;

                    case 6:
                        textLineCount = wrapText((new StringBuffer()).append(strings[70]).append(strings[82]).toString(), false, 172);
                        break;

                    case 7:
                        textLineCount = wrapText((new StringBuffer()).append(strings[69]).append(strings[85]).toString(), false, 172);
                        break;

                    case 8:
                        textLineCount = wrapText((new StringBuffer()).append(strings[73]).append(strings[89]).toString(), false, 172);
                        break;

                    case 999: 
                        textLineCount = wrapText(strings[95], false, 172);
                        break;
                    }
                    // The wrapped stage text is kept in displayedText.
                    displayedText = wrappedText;
                } else
                {
                    setKeys(cmdFinish, cmdNone);
                }
        }
        changing = false;
    }
	private int maxHelpPage = 5;
	private int returnState;
	private int modesReturnState;
	private int menuReturnState;
	private int confirmReturnState;
	private int score = 0;
	private int hits = 0;
	private int briefingPage = 0;
	private int mainMenuIndex = 0;
	private int modeMenuIndex = 0;
	private int selectMenuIndex = 0;
	private int optionsCursor = 0;
	private int helpPage = 0;
	private int startMenuIndex = 0;
	private int textLineCount = 0;
	private boolean levelActive = false;
	private boolean outOfAmmo = false;
	private boolean loading = false;
	private boolean inputBlocked = false;
	private boolean menuLocked;
	private int menuSelectDelay;
	private int cmdNone = -1;
	private int cmdPlay = 2;

	public void dispatchCommand(int command, Displayable displayable) {
		// Commands are ignored before state 1, while the level 8 final animation runs, during
		// loading and while input is blocked. keyPressed uses the same guard.
		if (screenState >= 1 && (stage != 8 || scrollDirection <= 0) && !loading && !inputBlocked) {
			if (command == cmdInit) {
				if (screenState == 1) {
					stopSound();
					playSound(5);
					changeState(-1, 2);
				} else if (actionState[0] != 101) {
					changeState(-1, 21);
				}
			}

			if (command == cmdSelect) {
				switch (screenState) {
				case 2: // main screen
					if (menuLocked) {
						return;
					}

					// the first select only locks the menu
					if (!menuLocked) {
						if (menuSelectDelay == 0) {
							menuLocked = true;
							return;
						}
						menuSelectDelay = 0;
					}

					switch (mainMenuIndex) {
					case 0:
						modesReturnState = screenState;
						changeState(-1, 6);
						break;

					case 1:
						changeState(-1, 5);
						break;

					case 2:
						changeState(-1, 26);
						break;

					case 3:
						menuReturnState = screenState;
						changeState(-1, 3);
						break;

					case 4:
						changeState(-1, 9);
						break;

					case 5:
						stopSound();
						// MIDP does not call destroyApp when the MIDlet calls notifyDestroyed
						// itself, so the cleanup is called first.
						midlet.destroyApp(false);
						midlet.notifyDestroyed();
						break;

					default:
						break;
					}
					break;

				case 6: // game modes selection
					if (menuLocked) {
						return;
					}

					if (!menuLocked) {
						if (menuSelectDelay == 0) {
							menuLocked = true;
							return;
						}
						menuSelectDelay = 0;
					}

					playSound(0);

					switch (modeMenuIndex) {
					case 0: // levels mode
						gameMode = 10;

						// Without saved progress the intro (state 15) runs first; otherwise the
						// briefing opens at the saved level.
						if (bonusValues[0] == 0) {
							levelData[7] = 0;
							levelData[8] = 0;
							digits[1] = 189;
							this.changeState(-1, 15);
						} else {
							digits[4] = 26;
							this.changeState(1, 16);
						}
						break;

					case 1: // survival mode
						gameMode = 20;
						digits[4] = 5;
						this.changeState(1, 16);
						break;

					case 2:
						selectMenuIndex = 0;
						this.changeState(-1, 8);
						break;

					default:
						break;
					}

					break;

				case 8:
					if (menuLocked) {
						return;
					}

					if (!menuLocked) {
						if (menuSelectDelay == 0) {
							menuLocked = true;
							return;
						}
						menuSelectDelay = 0;
					}

					// Entry 6 of this seven-entry list is the way back. The first time, a hint
					// popup shows instead, and closing it clears canRetry.
					if (selectMenuIndex == 6) {
						if (canRetry) {
							showMessage = true;
							setKeys(cmdNone, cmdClose);
						} else {
							this.changeState(-1, 6);
						}
					} else {
						// returnState 8 lets the close in state 7 come back to this list.
						facing[0] = 2;
						entityTypes[count + 2] = 31;
						animFrame[count + 2] = 1;
						actionState[count + 2] = 12;
						returnState = screenState;
						this.changeState(-1, 7);
					}
					break;

				case 21: // start menu
					if (menuLocked) {
						return;
					}

					if (!menuLocked) {
						if (menuSelectDelay == 0) {
							menuLocked = true;
							return;
						}
						menuSelectDelay = 0;
					}

					switch (startMenuIndex) {
					case 0:
						changeState(-1, 22);
						break;

					case 1:
						changeState(-1, 26);
						break;

					case 2:
						menuReturnState = screenState;
						changeState(-1, 3);
						break;

					case 3:
						changeState(-1, 9);
						break;

					case 4:
						changeState(0, 1);
						break;

					default:
						break;
					}
					break;

				case 25: // item screen
					handleItemUse(Canvas.FIRE);
					break;

				case 32: // pause screen
					if (menuLocked) {
						return;
					}

					if (!menuLocked) {
						if (menuSelectDelay == 0) {
							menuLocked = true;
							return;
						}
						menuSelectDelay = 0;
					}

					// Entry 7 of the eight pause entries resumes the game unless a hint popup is
					// still pending.
					if (shopCursor == 7) {
						if (canContinue) {
							showMessage = true;
							setKeys(cmdNone, cmdClose);
						} else {
							clearSelection();
							changeState(-1, returnState);
						}
					} else if (shopCursor == 2 && itemCounts[4] == 0) {
						outOfAmmo = true;
						showMessage = true;
						setKeys(cmdNone, cmdClose);
					} else {
						changeState(-1, 25);
					}
					break;

				default:
					break;
				}
			}

			if (command == cmdPlay) {
				modesReturnState = screenState;
				playSound(5);
				changeState(-1, 6);
			}

			if (command == cmdCancel) {
				switch (screenState) {
				case 2: // main screen
					if (!menuLocked) {
						changeState(-1, 1);
					}
					break;

				case 6: // game modes selection
					if (!menuLocked) {
						changeState(-1, modesReturnState);
					}
					break;

				case 8:
					if (!menuLocked) {
						if (canRetry) {
							showMessage = true;
							setKeys(cmdNone, cmdClose);
							break;
						}
						changeState(-1, 6);
					}
					break;

				case 21: // start menu
					if (!menuLocked) {
						changeState(-1, 18);
					}
					break;

				case 32: // pause screen
					if (!menuLocked) {
						if (canContinue) {
							showMessage = true;
							setKeys(cmdNone, cmdClose);
							break;
						}
						clearSelection();
						changeState(-1, returnState);
					}
					break;

				default:
					break;
				}
			}

			if (command == cmdClose) {
				if (showMessage) {
					message = "";
					if (screenState != 7) {
						showMessage = false;
					}
				}
				switch (screenState) {
				case 3: // options menu
				case 5:
				case 9:
				case 22:
				case 23:
				case 26:
					// Leaving the options screen saves the settings. The help screen (26) shows a
					// one-time popup the first time it is closed.
					if (screenState == 3) {
						saveGame();
					}
					if (screenState == 26 && firstRun) {
						showMessage = true;
						firstRun = false;
						setKeys(cmdNone, cmdClose);
					} else {
						changeState(-1, menuReturnState);
					}
					break;

				// While a popup shows in state 7, close leaves showMessage set so this case can
				// decide between hiding it and showing a pending hint. When returnState is 8,
				// hints are skipped.
				case 7:
					if (returnState != 8) {
						if (showMessage) {
							showMessage = false;
						} else if (canRetry || canContinue) {
							showMessage = true;
							setKeys(cmdNone, cmdClose);
							break;
						}
					}

					// focusMode 1 keeps score and hits; any other value starts them from zero.
					if (focusMode != 1) {
						score = 0;
						hits = 0;
					}

					clearSelection();

					// put the player unit back to its start values
					posX[0] = savedPosX;
					posY[0] = savedPosY;
					facing[0] = savedFacing;
					actionState[0] = 10;
					animFrame[0] = 0;
					slotTimer[0] = 0;
					entityTypes[count + 2] = 0;
					initSlot(count + 2);
					// With scores[3] above zero the item screen opens and the save is left to its
					// close. A unit chosen from state 8 (returnState 8) always saves and returns
					// to 8.
					if (scores[3] > 0 && returnState != 8) {
						changeState(-1, 25);
					} else {
						saveGame();
						this.changeState(-1, returnState);
					}
					break;

				case 8:
					canRetry = false;
					saveGame();
					changeState(-1, 6);
					break;

				case 25:
					shopCursor = 0;
					saveGame();
					changeState(-1, 32);
					break;

				case 32: // pause screen
					if (outOfAmmo) {
						outOfAmmo = false;
					}
					setKeys(cmdSelect, cmdCancel);
					break;

				default:
					break;
				}
			}

			if (command == cmdRetry) {
				switch (screenState) {
				// Retry from the confirm screens wipes stats, units and menu and restarts at state
				// 1.
				case 4:
				case 24:
					scoreDigits[0] = 0;
					resetDefaults();
					clearUnits();
					resetMenu();
					changeState(0, 1);
					break;

				case 31:
					digits[4] = 26;
					this.changeState(-1, 16);
					break;

				default:
					break;
				}
			}

			if (command == cmdExit) {
				switch (screenState) {
				case 4:
				case 24:
					this.changeState(-1, confirmReturnState);
					break;

				case 31:
					this.changeState(0, 1);
					break;

				default:
					break;
				}
			}

			// shows the next page of the level briefing
			if (command == cmdPress) {
				// Each level has a fixed last page that binds the left soft key to cmdFinish. Case
				// 16 in keyPressed must use the same page counts, for example 2 for level 0 and 3
				// for level 7.
				briefingPage++;
				if (stage == 0 && briefingPage == 1) {
					textLineCount = wrapText(strings[97], false, 172);
				} else if (stage == 0 && briefingPage == 2) {
					textLineCount = wrapText(strings[98], false, 172);
					setKeys(cmdFinish, cmdNone);
				}
				if (stage == 1 && briefingPage == 1) {
					textLineCount = wrapText(strings[99], false, 172);
					setKeys(cmdFinish, cmdNone);
				}
				if (stage == 2 && briefingPage == 1) {
					textLineCount = wrapText(strings[100], false, 172);
				} else if (stage == 2 && briefingPage == 2) {
					textLineCount = wrapText(strings[101], false, 172);
					setKeys(cmdFinish, cmdNone);
				}
				if (stage == 3 && briefingPage == 1) {
					textLineCount = wrapText(strings[102], false, 172);
				} else if (stage == 3 && briefingPage == 2) {
					textLineCount = wrapText(strings[103], false, 172);
					setKeys(cmdFinish, cmdNone);
				}
				if (stage == 4 && briefingPage == 1) {
					textLineCount = wrapText(strings[104], false, 172);
					setKeys(cmdFinish, cmdNone);
				}
				if (stage == 5 && briefingPage == 1) {
					textLineCount = wrapText(strings[105], false, 172);
				} else if (stage == 5 && briefingPage == 2) {
					textLineCount = wrapText(strings[106], false, 172);
					setKeys(cmdFinish, cmdNone);
				} else if (stage == 6 && briefingPage == 1) {
					textLineCount = wrapText(strings[71] + strings[83], false, 172);
					setKeys(cmdFinish, cmdNone);
				} else if (stage == 7) {
					if (briefingPage == 1) {
						textLineCount = wrapText(strings[69] + strings[86], false, 172);
					} else if (briefingPage == 2) {
						textLineCount = wrapText(strings[72] + strings[87], false, 172);
					} else {
						textLineCount = wrapText(strings[69] + strings[88], false, 172);
						setKeys(cmdFinish, cmdNone);
					}
				} else if (stage == 8) {
					if (briefingPage == 1) {
						textLineCount = wrapText(strings[73] + strings[90], false, 172);
					} else {
						textLineCount = wrapText(strings[69] + strings[91], false, 172);
						setKeys(cmdFinish, cmdNone);
					}
				}
				// The shown text is taken only after the new page has been wrapped.
				displayedText = wrappedText;
			}

			if (command == cmdFinish) {
				if (stage == 6 && briefingPage == 1) {
					briefingPage = 1;
				} else if (stage == 7 && briefingPage == 3) {
					briefingPage = 3;
				} else if (stage == 8 && briefingPage == 2) {
					briefingPage = 2;
				}

				startStage();
			}

			if (command == cmdNext) {
				if (screenState == 30) {
					this.changeState(-1, 31);
				} else if (screenState == 29 && digits[0] > 10) {
					if (gameMode == 20) {
						// survival: after the last level start the next round
						if ((survivalRound == 0 && stage == 8)
								|| (survivalRound > 0 && stage >= 8)) {
							stage = 0;
							survivalRound++;
							survivalLevel = 0;
						} else {
							stage++;
							survivalLevel = stage;
						}

						digits[4] = 5;
					} else {
						if (stage < 8) {
							stage++;
							bonusValues[0] = stage;
						} else {
							// Finishing level 8 resets bonusValues[0], then counts the completion
							// in bonusValues[1], capped at 999. Level 999 marks the completed run
							// on the next screens.
							bonusValues[0] = 0;
							if (++bonusValues[1] > 999) {
								bonusValues[1] = 999;
							}
							saveGame();

							stage = 999;
							levelActive = false;
						}

						digits[4] = 26;
					}
					// Energy is topped up by 400 but never above barValues[2]. For example, 300
					// with a cap of 500 gives 700, which is cut back to 500.
					barValues[1] += 400;
					if (barValues[1] > barValues[2]) {
						barValues[1] = barValues[2];
					}

					if (stage == 999) {
						digits[6] -= 10;
					}

					this.changeState(-1, 16);
				}
			}
			return;
		}
	}

	/**
	 * Does nothing when no unit is selected (-1). Otherwise the unit goes back to state 10 with
	 * its timer and frame cleared.
	 */
	private void clearSelection() {
		if (selectedIndex > -1) {
			actionState[selectedIndex] = 10;
			slotTimer[selectedIndex] = 0;
			animFrame[selectedIndex] = 0;
			selectedIndex = -1;
		}
	}

	/**
	 * Map phone's keyCode to our keyCode
	 */
	private int mapKey(int keyCode) {
		// A negative code whose game action is FIRE counts as FIRE before the soft key checks.
		if (keyCode < 0) {
			if (getGameAction(keyCode) == Canvas.FIRE) {
				return Canvas.FIRE;
			}
		}

		// Softkeys
		if (keyCode == -6) {
			return -6;
		} else if (keyCode == -7) {
			return -7;
		}
		// any other negative key
		else
		if (keyCode < 0) {
			return getGameAction(keyCode);
		}
		// Ability to use a numpad:
		// up
		else
		if (keyCode == '2') {
			return Canvas.UP;

		} else if (keyCode == '8') {
			return Canvas.DOWN;
		}
		// left
		else
		if (keyCode == '4') {
			return Canvas.LEFT;
		}
		// right
		else
		if (keyCode == '6') {
			return Canvas.RIGHT;
		}
		// fire
		else
		if (keyCode == '5') {
			return Canvas.FIRE;
		}

		// Other codes pass through unchanged, so the star and pound keys reach the switches as
		// KEY_STAR and KEY_POUND.
		return keyCode;
	}

	/**
	 * Key pressed
	 */
	protected void keyPressed( int keyCode) {
		if (screenState >= 1 && (stage != 8 || scrollDirection <= 0) && !loading && !inputBlocked) {
			int key = mapKey(keyCode);

			if (key == -6) {
				dispatchCommand(leftSoftKey, this);
				return;
			}
			// Soft keys are handled before the popup check, so a popup can still be closed through
			// the right soft key once setKeys binds it to cmdClose.
			if (key == -5 && key != Canvas.FIRE || key == -7) {
				dispatchCommand(rightSoftKey, this);
				return;
			}
			// no keys while a popup is shown
			if (showMessage) {
				return;
			}
			// State 18 sends every key to handleKeyAction, the same as state 7.
			if (screenState == 18) {
				handleKeyAction(key);
				return;
			}

			switch (screenState) {
			case 0:
				changeState(-1, 1);
				break;

			case 1:
				this.dispatchCommand(cmdInit, this);
				break;

			case 2: // main screen
				if (key == Canvas.UP && !menuLocked) {
					// Adding the count before subtracting keeps the index from going negative: 0
					// becomes (0 + 6 - 1) % 6 = 5.
					mainMenuIndex = (mainMenuIndex + 6 - 1) % 6;
					animTick = 0;
					repaint();
				} else if (key == Canvas.DOWN && !menuLocked) {
					mainMenuIndex = (mainMenuIndex + 1) % 6;
					animTick = 0;
					repaint();
				} else if (key == Canvas.FIRE && !menuLocked) {
					// The lock is taken here so the dispatched select stops at its lock check.
					menuLocked = true;
					menuSelectDelay = 0;
					dispatchCommand(cmdSelect, this);
				}
				break;

			case 3: // options menu
			case 23:
				switch( key )
				{
					case Canvas.UP:
					{
						optionsCursor = (optionsCursor + 3 - 1) % 3;
						repaint();
						break;
					}
					case Canvas.LEFT:
					case Canvas.RIGHT:
					case Canvas.FIRE:
					case Canvas.KEY_POUND:
					case Canvas.KEY_STAR:
					{
						if( optionsCursor == 0 ) {
							// Right, FIRE and pound raise settings[0] up to 5; left and star lower
							// it down to 0.
							if( key != Canvas.LEFT && key != Canvas.KEY_STAR) {
								if (settings[0] < 5) {
									settings[0]++;
								}
							} else if (settings[0] > 0) {
								settings[0]--;
							}
							repaint();
						}
						else if( optionsCursor == 1 ) {
							// settings[1] flips between 0 and 1. Playback is stopped on every
							// flip.
							settings[1] = 1 - settings[1];
							stopSound();
							repaint();
						} else if (optionsCursor == 2) {
							// The confirm screen (4 from options, 24 from in-game options) returns
							// to this state on exit.
							confirmReturnState = screenState;
							if (screenState == 3) {
								changeState(-1, 4);
							} else if (screenState == 23) {
								changeState(-1, 24);
							}
						}
						break;
					}
					case Canvas.DOWN:
					{
						optionsCursor = (optionsCursor + 1) % 3;
						repaint();
						break;
					}
					default:
						break;
				}

				break;

			case 5:
			case 22:
				switch (key) {
				case Canvas.LEFT:
				case Canvas.KEY_STAR:
					if (helpPage > 0) {
						helpPage--;
						repaint();
					}
					break;

				case Canvas.RIGHT:
				case Canvas.KEY_POUND:
					// Help pages run from 0 to maxHelpPage.
					if (helpPage < maxHelpPage) {
						helpPage++;
						repaint();
					}
					break;

				case Canvas.FIRE:
					this.changeState(-1, menuReturnState);
					break;

				default:
					break;
				}

				break;

			case 6: // game modes
				if (key == Canvas.UP && !menuLocked) {
					modeMenuIndex = (modeMenuIndex + 3 - 1) % 3;
					animTick = 0;
					repaint();
				} else if (key == Canvas.DOWN && !menuLocked) {
					modeMenuIndex = (modeMenuIndex + 1) % 3;
					animTick = 0;
					repaint();
				} else if (key == Canvas.FIRE && !menuLocked) {
					menuLocked = true;
					menuSelectDelay = 0;
					dispatchCommand(cmdSelect, this);
				}

				break;

			case 7:
				handleKeyAction(key);
				break;

			case 8:
				if (!menuLocked) {
					if (key == Canvas.UP) {
						this.selectMenuIndex--;

						if (this.selectMenuIndex < 0) {
							this.selectMenuIndex = 6;
						}
					} else if (key == Canvas.DOWN) {
						this.selectMenuIndex++;

						if (this.selectMenuIndex > 6) {
							this.selectMenuIndex = 0;
						}
					} else if (key == Canvas.FIRE) {
						menuLocked = true;
						menuSelectDelay = 0;

						dispatchCommand(cmdSelect, this);
					}
				}

				break;

			case 9:
				if (key == Canvas.FIRE) {
					this.changeState(-1, menuReturnState);
				}

				break;

			case 15:
				// Every key in the intro takes 20 from digits[1], which starts at 189 when the
				// intro is entered from the mode menu.
				digits[1] -= 20;
				break;

			case 16: // briefing screen
				if (key == Canvas.FIRE) {
					// Survival skips the briefing pages and starts the stage at once.
					if (gameMode == 20) {
						dispatchCommand(cmdFinish, this);
					} else if (stage == 0) {
						if (briefingPage < 2) {
							dispatchCommand(cmdPress, this);
						} else {
							dispatchCommand(cmdFinish, this);
						}
					} else if (stage == 1) {
						if (briefingPage < 1) {
							dispatchCommand(cmdPress, this);
						} else {
							dispatchCommand(cmdFinish, this);
						}
					} else if (stage == 2) {
						if (briefingPage < 2) {
							dispatchCommand(cmdPress, this);
						} else {
							dispatchCommand(cmdFinish, this);
						}
					} else if (stage == 3) {
						if (briefingPage < 2) {
							dispatchCommand(cmdPress, this);
						} else {
							dispatchCommand(cmdFinish, this);
						}
					} else if (stage == 4) {
						if (briefingPage < 1) {
							dispatchCommand(cmdPress, this);
						} else {
							dispatchCommand(cmdFinish, this);
						}
					} else if (stage == 5) {
						if (briefingPage < 2) {
							dispatchCommand(cmdPress, this);
						} else {
							dispatchCommand(cmdFinish, this);
						}
					} else if (stage == 6) {
						if (briefingPage < 1) {
							dispatchCommand(cmdPress, this);
						} else {
							dispatchCommand(cmdFinish, this);
						}
					} else if (stage == 7) {
						if (briefingPage < 3) {
							dispatchCommand(cmdPress, this);
						} else {
							dispatchCommand(cmdFinish, this);
						}
					} else if (stage == 8) {
						if (briefingPage < 2) {
							dispatchCommand(cmdPress, this);
						} else {
							dispatchCommand(cmdFinish, this);
						}
					} else if (stage == 999) {
						digits[6] -= 30;
					} else {
						dispatchCommand(cmdFinish, this);
					}
				}
				break;

			case 21: // start menu
				if (key == Canvas.UP && !menuLocked) {
					startMenuIndex = (startMenuIndex + 5 - 1) % 5;
					animTick = 0;
					repaint();
				} else if (key == Canvas.DOWN && !menuLocked) {
					startMenuIndex = (startMenuIndex + 1) % 5;
					animTick = 0;
					repaint();
				} else if (key == Canvas.FIRE && !menuLocked) {
					menuLocked = true;
					menuSelectDelay = 0;
					dispatchCommand(cmdSelect, this);
				}

				break;

			case 25: // item screen
				handleItemUse(key);
				break;

			case 26:
				if (key == Canvas.FIRE) {
					dispatchCommand(cmdClose, this);
				}

				break;

			case 29:
				if (key == Canvas.FIRE) {
					this.dispatchCommand(cmdNext, this);
				}

				break;

			case 30:
				if (key == Canvas.FIRE) {
					this.dispatchCommand(cmdNext, this);
				}

				break;

			case 31:
				if (key == Canvas.FIRE) {
					this.dispatchCommand(cmdRetry, this);
				}

				break;

			case 32: // pause screen
				if (!menuLocked) {
					if (key == Canvas.UP) {
						shopCursor--;

						if (shopCursor < 0) {
							shopCursor = 7;
						}
					} else if (key == Canvas.DOWN) {
						shopCursor++;

						if (shopCursor > 7) {
							shopCursor = 0;
						}
					} else if (key == Canvas.FIRE) {
						menuLocked = true;
						menuSelectDelay = 0;
						dispatchCommand(cmdSelect, this);
					}
				}

				break;

			default:
				break;
			}
			return;
		}
	}

	/** Empties the ten unit slots, as the slot loop at the top of setupLevel does. */
	private void clearUnits() {
		for (int i = 0; i < 10; i++) {
			entityTypes[i] = 0;
			initSlot(i);
		}
	}

	/** Puts the menu cursors back on their first entry. */
	private void resetMenu() {
		mainMenuIndex = 0;
		modeMenuIndex = 0;
		selectMenuIndex = 0;
		shopCursor = 0;
		optionsCursor = 0;
		startMenuIndex = 0;
	}

    private int sleepDelay = 0;
    private int boughtItem = 0;
    private int shopCursor = 0;
    private int helpLineCount = 0;
    private int scrollDirection = 0;
    private int textOffsetY = 0;
    private int scrollTargetX = 0;
    private int wrappedLines = 0;
    private int savedFacing = 0;
    private int savedPosX = 0;
    private int savedPosY = 0;
    private int[] scoreDigits = new int[12];
    private int[] counts = new int[10];

    private int animFrame2 = 0;

    private int bonusFrames = 0;
    protected static final int FONT_SIZE = 7;
    /**
     * The key values match the MIDP Canvas codes: game actions UP 1, LEFT 2, RIGHT 5, DOWN 6, FIRE
     * 8, and keys '#' 35, '*' 42, '1' 49, '3' 51. Slot 0 is the player, and slot count + 2 is the
     * trial opponent.
     */
    private void handleKeyAction(int key)
    {
        int trialMode = 0;
        if (selectMenuIndex == 2 || selectMenuIndex == 3)
            trialMode = 1;
        // Input is ignored while the player is in 101, 43, 35 or 70. This method itself sets 35
        // and 70, so those moves can't be cut short by another key.
        if (actionState[0] != 101 && actionState[0] != 43 && actionState[0] != 35 && actionState[0] != 70)
        {
            // During play, '#' and '*' record returnState first so the other screen can return
            // here. The key still falls through to the switch below.
            if (screenState == 18)
            {
                if (key == 35)
                {
                    returnState = screenState;
                    changeState(-1, 32);
                }
                if (key == 42)
                {
                    returnState = screenState;
                    changeState(-1, 26);
                }
            }
            switch (key)
            {
                case 1: // '\001'
                    // A move other than plain walking needs its item, except on the trial screen
                    // (7), where every move is free. Here item 5 unlocks 35, entered only from 13
                    // after an up press.
                    if (actionState[0] == 13 && (screenState == 7 || itemCounts[5] > 0) && direction[0] == 3)
                    {
                        playSound(3);
                        actionState[0] = 35;
                        slotTimer[0] = 7;
                        direction[0] = 0;
                        break;
                    }
                    // Item 7 unlocks 54, whether coming from 52, 53 or 21.
                    if ((actionState[0] == 52 || actionState[0] == 53) && (screenState == 7 || itemCounts[7] > 0))
                    {
                        actionState[0] = 54;
                        slotTimer[0] = 5;
                        animFrame[0] = 1;
                        counts[0] = 4;
                        break;
                    }
                    if (actionState[0] == 21 && (screenState == 7 || itemCounts[7] > 0))
                    {
                        actionState[0] = 54;
                        slotTimer[0] = 5;
                        animFrame[0] = 1;
                        counts[0] = 4;
                        break;
                    }
                    // 13 is used instead of 12 whenever selectedIndex holds a slot.
                    if (selectedIndex < 0)
                        actionState[0] = 12;
                    else
                        actionState[0] = 13;
                    slotTimer[0] = 4;
                    direction[0] = 3;
                    break;

                case 2: // '\002'
                    // The first press only turns the player around. A second press is needed to
                    // move.
                    if (facing[0] == 1)
                    {
                        facing[0] = 2;
                        break;
                    }
                    // In trial mode, LEFT answers an opponent in 60 by putting it into 31 for 20
                    // ticks. FIRE then tries a special attack against it.
                    if (screenState == 7 && trialMode != 0 && actionState[count + 2] == 60)
                    {
                        actionState[0] = 13;
                        actionState[count + 2] = 31;
                        slotTimer[count + 2] = 20;
                        break;
                    }
                    // A second press in the same direction while already in 12 switches to 20 for
                    // 10 ticks.
                    if (actionState[0] == 12 && direction[0] == 2)
                    {
                        actionState[0] = 20;
                        slotTimer[0] = 10;
                    } else
                    {
                        chooseIdleState();
                        facing[0] = 2;
                        direction[0] = 2;
                    }
                    break;

                case 6: // '\006'
                    if ((actionState[0] == 52 || actionState[0] == 54) && (screenState == 7 || itemCounts[3] > 0))
                    {
                        actionState[0] = 53;
                        slotTimer[0] = 5;
                        animFrame[0] = 6;
                        break;
                    }
                    if (actionState[0] == 21 && (screenState == 7 || itemCounts[3] > 0))
                    {
                        actionState[0] = 53;
                        slotTimer[0] = 5;
                        animFrame[0] = 6;
                        break;
                    }
                    if (selectedIndex < 0)
                        actionState[0] = 12;
                    else
                        actionState[0] = 13;
                    slotTimer[0] = 4;
                    direction[0] = 4;
                    break;

                case 5: // '\005'
                    // RIGHT is disabled during trial modes 2 and 3 on the trial screen.
                    if (screenState == 7 && trialMode != 0)
                        break;
                    if (facing[0] == 2)
                    {
                        facing[0] = 1;
                        break;
                    }
                    if (actionState[0] == 12 && direction[0] == 1)
                    {
                        actionState[0] = 20;
                        slotTimer[0] = 10;
                    } else
                    {
                        chooseIdleState();
                        facing[0] = 1;
                        direction[0] = 1;
                    }
                    break;

                case 8: // '\b'
                    // FIRE and keys 1/3 do nothing while animFrame[0] is 11. During play, the
                    // special attack needs item 4. When trySpecialAttack returns false, the normal
                    // transition runs instead.
                    if (animFrame[0] != 11)
                        if (screenState == 18)
                        {
                            if (itemCounts[4] > 0)
                            {
                                if (!trySpecialAttack(0))
                                    updateStateTransition();
                            } else
                            {
                                updateStateTransition();
                            }
                        } else
                        if (actionState[count + 2] == 31)
                        {
                            if (!trySpecialAttack(0))
                                updateStateTransition();
                        } else
                        {
                            updateStateTransition();
                            // In trial mode, attacking while facing 2 arms the opponent: 61 if the
                            // player is in 21, otherwise 60. The timer is random, starting from 7.
                            if (trialMode != 0 && facing[0] == 2)
                            {
                                if (actionState[0] == 21)
                                    actionState[count + 2] = 61;
                                else
                                    actionState[count + 2] = 60;
                                slotTimer[count + 2] = randomRange(7, 12);
                            }
                        }
                    break;

                case 49: // '1'
                case 51: // '3'
                    // Keys 1/3 work on screen 7 with any focusMode other than 1, at no cost, and
                    // in play (18) by spending barValues[1]. They do nothing on other screens.
                    if (animFrame[0] != 11)
                        if ((focusMode == 1 || screenState != 7) && (screenState != 18 || barValues[1] < 100) || selectedIndex <= -1)
                        {
                            // With no usable selection, the 70 move needs 400 of the meter in play
                            // and a grounded player (altitude[0] <= 0). A selected target costs
                            // only 100.
                            if ((focusMode == 1 || screenState != 7) && (screenState != 18 || barValues[1] < 400))
                                break;
                            if (altitude[0] <= 0)
                            {
                                if (screenState == 18)
                                    barValues[1] -= 400;
                                actionState[0] = 70;
                                slotTimer[0] = 20;
                                counts[0] = 0;
                            }
                        } else
                        {
                            if (screenState == 18)
                                barValues[1] -= 100;
                            trySpecialAttack(1);
                        }
                    break;
            }
        }
    }

    /**
     * Only FIRE buys. Each purchase costs one scores[3], and a cursor that has nothing left to buy
     * charges nothing.
     */
    private void handleItemUse(int key)
    {
        switch (key)
        {
            case 8: // '\b'
                if (scores[3] > 0)
                {
                    // Each item count is capped at 10.
                    if (itemCounts[ITEM_ORDER[shopCursor]] < 10)
                    {
                        playSound(5);
                        scores[3]--;
                        boughtItem = ITEM_ORDER[shopCursor];
                        // boughtItem keeps the id only for a first purchase of items 3 to 7. The
                        // check runs before the increment, so a count of 0 means first. Paint
                        // state 25 uses this to start the trial.
                        if (boughtItem < 3 || boughtItem > 7 || itemCounts[ITEM_ORDER[shopCursor]] > 0)
                            boughtItem = 0;
                        itemCounts[ITEM_ORDER[shopCursor]]++;
                        // Buying item 1 adds 100 health, and buying item 2 adds 100 to
                        // barValues[1]. Each is capped at its maximum, barValues[0] or
                        // barValues[2].
                        if (ITEM_ORDER[shopCursor] == 1)
                        {
                            health[0] += 100;
                            if (health[0] > barValues[0])
                                health[0] = barValues[0];
                        } else
                        if (ITEM_ORDER[shopCursor] == 2)
                        {
                            barValues[1] += 100;
                            if (barValues[1] > barValues[2])
                                barValues[1] = barValues[2];
                        }
                        computeStats();
                    } else
                    if (shopCursor == 5)
                    {
                        // Once item 1 reaches 10, a purchase refills health completely. Nothing is
                        // charged when it is already full.
                        if (health[0] < barValues[0])
                        {
                            playSound(5);
                            scores[3]--;
                            health[0] = barValues[0];
                            boughtItem = 37;
                        }
                    } else
                    if (shopCursor == 6 && barValues[1] < barValues[2])
                    {
                        // Item 2 at 10 refills barValues[1] to barValues[2] the same way.
                        playSound(5);
                        scores[3]--;
                        barValues[1] = barValues[2];
                        boughtItem = 38;
                    }
                } else
                if (!showMessage)
                {
                    // The out-of-funds message is set up once. Later presses leave it showing.
                    showMessage = true;
                    setKeys(cmdNone, cmdClose);
                }
                // Runs after every FIRE press, whether or not anything was bought.
                initLimits();
                break;
        }
    }

    /**
     * Mode 10 has stages 0 to 8. Moving past stage 8 resets progress, refills both bars and
     * returns to state 1.
     */
    private void startStage()
    {
        if (gameMode == 10 && stage > 8)
        {
            stage = 0;
            bonusValues[0] = 0;
            health[0] = barValues[0];
            barValues[1] = barValues[2];
            setupLevel();
            changeState(0, 1);
            return;
        }
        if (gameMode == 20)
        {
            // The timer grows with survivalRound and is capped at 99. For example,
            // survivalRound = 0 gives 20, and survivalRound = 16 would give 100, clamped to 99.
            enemiesLeft[0] = 5 * (survivalRound + 1) + 15;
            if (enemiesLeft[0] > 99)
                enemiesLeft[0] = 99;
        } else
        {
            enemiesLeft[0] = ENEMY_COUNTS[stage];
        }
        drawStageBackground();
        setupLevel();
        // State 17 turns into 18 on the next tick of run.
        changeState(-1, 17);
    }

    public void run()
    {
        int waited = 0;
        try
        {
            // The 1 s delay comes before any check of screenState.
            Thread.sleep(1000L);
            // Waits out language selection (200) and pauses. waited records this so an extra 200
            // ms delay is added before the first state change.
            while (screenState == 200 || paused)
            {
                Thread.sleep(100L);
                waited = 1;
            }
            // The loop ends only when screenState leaves 99. After 20 ticks of 100 ms (about 2 s),
            // it starts releasing the logo on every pass.
            while (screenState == 99) 
            {
                animFrame2++;
                Thread.sleep(100L);
                if (animFrame2 > 20)
                {
                    initResources();
                    logoImage = null;
                }
            }
            loadAssets();
            // Polls until backgroundImage2 is set, so state 1 is never entered before it exists.
            while (backgroundImage2 == null) 
                Thread.sleep(100L);
            if (waited == 1)
            {
                Thread.sleep(200L);
            }
            changeState(-1, 1);
            do
            {
                // While changing is set, no tick work or repaint happens. paint returns early for
                // the same flag.
                if (changing)
                    continue;
                if (paused)
                {
                    Thread.sleep(200L);
                    continue;
                }
                // animTick cycles through 0 to 1000. State 0 waits until it passes 10.
                if (++animTick > 1000)
                    animTick = 0;
                // Each tick sleeps at least 10 ms plus sleepDelay. Screen 7 adds another 10 ms.
                Thread.sleep(10L);
                Thread.sleep(sleepDelay);
                if (cooldown > 0)
                    cooldown--;
                switch (screenState)
                {
                    default:
                        break;

                    case 1: // '\001'
                        offsetX += 2;
                        break;

                    case 0: // '\0'
                        if (animTick > 10)
                            changeState(-1, 1);
                        break;

                    case 2: // '\002'
                    case 6: // '\006'
                        offsetX += 4;
                        break;

                    case 7: // '\007'
                        Thread.sleep(10L);
                        updateSlots();
                        break;

                    case 16: // '\020'
                        // digits[4] counts down one per tick, except in stage 999, which runs its
                        // own sequence below.
                        if (digits[4] > 0 && stage != 999)
                        {
                            digits[4]--;
                            break;
                        }
                        if (stage == 999)
                            if (digits[6] <= -319 && digits[4] <= 0)
                            {
                                // Stage 999 ends only once digits[6] is at or below -319 and
                                // digits[4] has reached 0.
                                startStage();
                                flagGame = false;
                            } else
                            if (digits[3] + 300 <= 159)
                            {
                                flagGame = true;
                                Thread.sleep(1000L);
                                digits[6] = -319;
                                digits[4] = 0;
                            } else
                            {
                                Thread.sleep(100L);
                            }
                        break;

                    case 17: // '\021'
                        changeState(-1, 18);
                        break;

                    case 18: // '\022'
                        // Stage 8 runs a scripted camera. posX[0] moves 10 per tick toward 1010 or
                        // 1125, and is clamped so it never overshoots.
                        if (stage == 8)
                        {
                            if (actionState[activeSlot2[0]] == 930)
                            {
                                if (scrollDirection == 1 && posX[0] > 1010)
                                {
                                    posX[0] -= 10;
                                    if (posX[0] < 1010)
                                        posX[0] = 1010;
                                    break;
                                }
                                if (scrollDirection == 2 && posX[0] < 1125)
                                {
                                    posX[0] += 10;
                                    if (posX[0] > 1125)
                                        posX[0] = 1125;
                                    break;
                                }
                                // The active slot then descends 2 per tick to y 74. On landing it
                                // switches to 910 and starts 10 bonus frames.
                                if (posY[activeSlot2[0]] < 74)
                                {
                                    posY[activeSlot2[0]] += 2;
                                    if (posY[activeSlot2[0]] >= 74)
                                    {
                                        posY[activeSlot2[0]] = 74;
                                        actionState[activeSlot2[0]] = 910;
                                        bonusFrames = 10;
                                    }
                                    break;
                                }
                            }
                            if (activeSlot2[0] != 0)
                            {
                                if (posY[activeSlot2[0]] > 0)
                                {
                                    // Moves posX[0] 10 per tick toward scrollTargetX.
                                    // scrollDirection clears on arrival, which also re-enables the
                                    // follow camera below.
                                    if (scrollDirection == 1 && posX[0] < scrollTargetX)
                                    {
                                        posX[0] += 10;
                                        if (posX[0] >= scrollTargetX)
                                        {
                                            posX[0] = scrollTargetX;
                                            scrollDirection = 0;
                                        }
                                        break;
                                    }
                                    if (scrollDirection == 2 && posX[0] > scrollTargetX)
                                    {
                                        posX[0] -= 10;
                                        if (posX[0] <= scrollTargetX)
                                        {
                                            posX[0] = scrollTargetX;
                                            scrollDirection = 0;
                                        }
                                        break;
                                    }
                                }
                                // Forces 900 unless the slot is already in 900 or 910.
                                if (actionState[activeSlot2[0]] != 900 && actionState[activeSlot2[0]] != 910)
                                {
                                    actionState[activeSlot2[0]] = 900;
                                    slotTimer[activeSlot2[0]] = 1;
                                }
                                // Without a target, the active slot is kept at y 64 or lower.
                                if (targetIndex < 0 && posY[activeSlot2[0]] < 64)
                                    posY[activeSlot2[0]] = 64;
                            }
                        }
                        cycleAnim[0] = 1;
                        cycleAnim[1] = 1;
                        updateSlots();
                        // Only stages up to 8 move to the end sequence (28).
                        if (stageFinished == 1 && stage <= 8)
                            changeState(-1, 28);
                        break;

                    case 19: // '\023'
                        // State 20 goes to 19, then to nextState, so the switch lands two ticks
                        // later.
                        screenState = nextState;
                        break;

                    case 20: // '\024'
                        screenState = 19;
                        break;

                    case 28: // '\034'
                        if (slotTimer[0] <= 1)
                        {
                            // levelData[7] accumulates levelData[0], and each overflow past 3600
                            // adds one to levelData[8]. For example, 3500 + 200 gives
                            // levelData[8] + 1 with 100 left over. Only one 3600 is removed per
                            // tick, and exactly 3600 does not roll over.
                            levelData[7] += levelData[0];
                            if (levelData[7] > 3600)
                            {
                                levelData[8]++;
                                levelData[7] -= 3600;
                            }
                            levelData[0] = 0;
                            animPhase[0] = 0;
                            changeState(-1, 29);
                            break;
                        }
                        updateSlots();
                        break;
                }
                // comboStats[8] counts down to 0.
                if (comboStats[8] > 0)
                    comboStats[8]--;
                // comboStats[0] is the combo window. When it runs out, comboStats[1] and
                // comboStats[8] reset.
                if (--comboStats[0] < 1)
                {
                    comboStats[1] = 0;
                    comboStats[8] = 0;
                }
                comboStats[2] = 1;

                // keep the player inside the visible window while the camera follows
                if (offsetX > 0 && offsetX < maxOffsetX && followCamera > 0 && scrollDirection < 1)
                {
                    // The screen x of the player is kept within 58 to 117, moving 1 pixel per
                    // tick. The step runs only while offsetX is strictly between 0 and maxOffsetX,
                    // and stops once it reaches either end.
                    if (posX[0] - offsetX < 58)
                        offsetX--;
                    else
                        if (posX[0] - offsetX > 117)
                            offsetX++;
                }

            repaint();
            } while (true);
        }
        catch (Exception e)
        {
            // Any exception, including an interrupted sleep, ends the game thread.
            return;
        }
    }

    /**
     * s must be '&'-separated with an '&' after every line. pos starts at -1 and is advanced past
     * each '&'. For example, "AB&CD&" with lineCount 2 draws "AB" then "CD". A missing '&' makes
     * indexOf return -1 and substring throw, which paint catches, dropping the rest of the frame.
     */
    private void drawWrappedText(Graphics graphics, String s, int lineCount, int x, int y, int lineSpacing, int anchor)
    {
        int pos = -1;
        for (int line = 0; line < lineCount; line++)
        {
            pos++;
            graphics.drawString(s.substring(pos, pos = s.indexOf("&", pos)), x, y + line * lineSpacing, anchor);
        }
    }

    protected void paint(Graphics graphics)
    {
        // Nothing is drawn while a state change is in progress.
        if (changing)
            return;
        int messageIndex = 0;
        // The DirectGraphics wrapper is taken once, from the first Graphics passed in.
        if (directGraphics == null)
            directGraphics = DirectUtils.getDirectGraphics(graphics);
        try
        {
            if (screenState == 200)
            {
                // The language menu is drawn only once a default font is available.
                if (Font.getFont(0, 0, 0) == null)
                    return;
                drawLanguageMenu(graphics);
                return;
            }
            if (screenState == 99)
            {
                // The fill covers 176 by 208 before the logo is drawn.
                if (logoImage != null)
                {
                    graphics.setColor(colorWhite);
                    graphics.fillRect(0, 0, 176, 208);
                    graphics.drawImage(logoImage, 0, 0, ANCHOR_NONE);
                }
                return;
            }
            if (backgroundImage != null)
            {
                clearScreen(graphics);
                graphics.drawImage(backgroundImage, 27, 20, ANCHOR_NONE);
            }
            if (showMessage)
            {
                // The text is built only while message is empty. The side effects on canContinue
                // and canRetry therefore happen once per message.
                if (message.equals(""))
                {
                    switch (screenState)
                    {
                        default:
                            break;

                        case 32: // ' '
                            if (outOfAmmo)
                                messageIndex = 4;
                            else
                            {
                                canContinue = false;
                                messageIndex = 1;
                            }
                            break;

                        case 25: // '\031'
                            messageIndex = 2;
                            break;

                        case 8: // '\b'
                            messageIndex = 3;
                            break;

                        case 7: // '\007'
                            // On screen 7, the first message is entry 1. After that, entry 3 is
                            // shown and canRetry is cleared.
                            if (canContinue)
                            {
                                canContinue = false;
                                messageIndex = 1;
                            } else
                            {
                                canRetry = false;
                                messageIndex = 3;
                            }
                            break;
                    }
                    // skip to the selected '&'-separated entry
                    int pos = -1;
                    // Each pass leaves pos on the '&' that ends the previous entry. Entry 0 needs
                    // no pass, leaving pos at -1.
                    for (int n = 0; n < messageIndex; n++)
                    {
                        pos++;
                        pos = strings[58].indexOf("&", pos);
                    }

                    StringBuffer stringbuffer = new StringBuffer();
                    String source = strings[58];
                    // Steps past that '&' to the start of the entry. The trailing '&' that is
                    // appended keeps the wrapped text in the form drawWrappedText needs.
                    pos++;
                    int end;
                    wrappedLines = wrapText(stringbuffer.append(source.substring(pos, end = strings[58].indexOf("&", pos))).append("&").toString(), true, 172);
                    // wrappedText is read after wrapText, and stored in message for the wrapped
                    // line count.
                    message = wrappedText;
                }
                clearScreen(graphics);
                drawTitleBar(graphics, strings[57], 2 + (lineHeight + 2), Font.getFont(0, 0, 8).stringWidth(strings[57]) + 40, true);
                drawWrappedText(graphics, message, wrappedLines, 4, 30 + (lineHeight + 2) * 3, lineHeight + 2, ANCHOR_TOP_LEFT);
                drawKeyLabels(graphics);
                return;
            }
            switch (screenState)
            {
                case 0: // '\0'
                {
                    if (loadProgress < 6)
                        return;
                    // The bar starts at 65 when loadProgress is 6: 161 - 128 * 3 / 4. It reaches
                    // 161 at 134.
                    int barWidth = 161 - (134 - loadProgress) * 3 / 4;
                    // A width of 161 from x 8 ends at 168, inside the frame drawn from x 7 with
                    // width 162.
                    if (barWidth > 161)
                        barWidth = 161;
                    graphics.setFont(Font.getFont(0, 0, 0));
                    graphics.setColor(colorWhite);
                    graphics.drawRect(5, 178 - Font.getFont(0, 0, 0).getHeight() - 2, 166, 11 + Font.getFont(0, 0, 0).getHeight());
                    graphics.drawString(strings[17], 7, 178 - Font.getFont(0, 0, 0).getHeight() + textOffsetY, ANCHOR_TOP_LEFT);
                    graphics.drawRect(7, 179, 162, 5);
                    graphics.setColor(0xff3742);
                    graphics.fillRect(8, 180, barWidth, 4);
                    break;
                }

                case 1: // '\001'
                    drawPausePanel(graphics);
                    break;

                case 2: // '\002'
                case 6: // '\006'
                case 8: // '\b'
                case 21: // '\025'
                case 32: // ' '
                    drawMenu(graphics);
                    break;

                case 3: // '\003'
                case 23: // '\027'
                    drawOptions(graphics);
                    break;

                case 4: // '\004'
                case 24: // '\030'
                    clearScreen(graphics);
                    drawTitleBar(graphics, strings[57], 2 + (lineHeight + 2), Font.getFont(0, 0, 8).stringWidth(strings[57]) + 40, true);
                    drawWrappedText(graphics, helpBody, helpLineCount, 4, 30 + (lineHeight + 2) * 3, lineHeight + 2, ANCHOR_TOP_LEFT);
                    break;

                case 5: // '\005'
                case 22: // '\026'
                    drawHelpPage(graphics);
                    break;

                case 7: // '\007'
                    drawItemInfo(graphics);
                    break;

                case 9: // '\t'
                    clearScreen(graphics);
                    graphics.setColor(0xffdb00);
                    graphics.setColor(0x55dd0a);
                    graphics.drawString("\u516C\u53F8\u540D\u79F0\uFF1A\u793A\u4F8B", 5, 25, ANCHOR_NONE);
                    graphics.drawString("\u6E38\u620F\u5DE5\u4F5C\u5BA4", 5, 40, ANCHOR_NONE);
                    graphics.drawString("\u516C\u53F8\u7F51\u5740\uFF1A", 5, 55, ANCHOR_NONE);
                    graphics.drawString("www.studio.example", 5, 70, ANCHOR_NONE);
                    graphics.drawString("\u5BA2\u670D\u7535\u8BDD\uFF1A555-0100\u3001", 5, 85, ANCHOR_NONE);
                    graphics.drawString("555-0101\u3001555-0102", 5, 100, ANCHOR_NONE);
                    graphics.drawString("\u5BA2\u670DE-MAIL\uFF1Asupport", 5, 115, ANCHOR_NONE);
                    graphics.drawString("@studio.example", 5, 130, ANCHOR_NONE);
                    graphics.drawString("\u7248\u672C\u53F7\uFF1A1.2.0", 5, 145, ANCHOR_NONE);
                    break;

                case 15: // '\017'
                    drawTextLines(graphics);
                    try
                    {
                        // The 110 ms sleep runs inside paint, delaying each frame of state 15.
                        Thread.sleep(110L);
                    }
                    catch (Exception e)
                    {
                    }
                    break;

                case 16: // '\020'
                    drawMainScreen(graphics);
                    break;

                case 17: // '\021'
                    graphics.setColor(colorWhite);
                    graphics.drawString(strings[17], CENTER_X, 174 + textOffsetY, ANCHOR_TOP_CENTER);
                    break;

                case 18: // '\022'
                case 28: // '\034'
                    drawHud(graphics);
                    break;

                case 25: // '\031'
                    drawLevelPanel(graphics);
                    // A first purchase of items 3 to 7 (cursors 0 to 4) opens the trial screen.
                    // selectMenuIndex becomes 1 to 5; trialMode in handleKeyAction covers 2 and 3.
                    if (boughtItem > 0 && shopCursor < 5)
                    {
                        selectMenuIndex = shopCursor + 1;
                        // Any slot left in 31 is moved to 42 for 15 ticks, and selectedIndex is
                        // cleared.
                        for (int slot = 0; slot <= count + 2; slot++)
                            if (actionState[slot] == 31)
                                selectedIndex = slot;

                        if (selectedIndex > -1)
                        {
                            actionState[selectedIndex] = 42;
                            slotTimer[selectedIndex] = 15;
                            selectedIndex = -1;
                        }
                        // The player's position and facing are saved before the trial overwrites
                        // slot 0.
                        savedPosX = posX[0];
                        savedPosY = posY[0];
                        savedFacing = facing[0];
                        actionState[0] = 10;
                        animFrame[0] = 0;
                        slotTimer[0] = 0;
                        facing[0] = 2;
                        entityTypes[count + 2] = 31;
                        animFrame[count + 2] = 1;
                        actionState[count + 2] = 12;
                        // The state change happens inside paint. boughtItem is cleared afterwards,
                        // so the trial starts only once.
                        changeState(-1, 7);
                        boughtItem = 0;
                    }
                    break;

                case 26: // '\032'
                    drawScorePanel(graphics);
                    break;

                case 29: // '\035'
                    drawHud(graphics);
                    if (gameMode == 10 && (stage == 2 || stage == 5 || stage == 8))
                    {
                        // columnStates[12] is used as the loop counter, so its value is
                        // overwritten each frame. Stages 2, 5 and 8 of mode 10 draw 10 random
                        // badges around the active slot.
                        for (columnStates[12] = 0; columnStates[12] < 10; columnStates[12]++)
                        {
                            drawBadge(graphics, (posX[activeSlot2[0]] - offsetX) + randomRange(-30, 30), posY[activeSlot2[0]] - randomRange(10, 40), randomRange(0, 4), 0);
                        }

                    }
                    digits[0]++;
                    // The text jitters around the point (CENTER_X, CENTER_Y) on every frame.
                    digits[7] = CENTER_X + randomRange(-10, 11);
                    digits[8] = CENTER_Y + randomRange(-3, 4);
                    graphics.setColor(0xffdb00);
                    graphics.drawString(strings[54], CENTER_X, (digits[8] - 7) + textOffsetY, ANCHOR_TOP_CENTER);
                    break;

                case 30: // '\036'
                    digits[7] = CENTER_X + randomRange(-10, 11);
                    digits[8] = CENTER_Y + randomRange(-3, 4);
                    drawHud(graphics);
                    drawOutlinedString(graphics, strings[53], CENTER_X, (digits[8] - 7) + textOffsetY, ANCHOR_TOP_CENTER);
                    break;

                case 31: // '\037'
                    drawHud(graphics);
                    drawOutlinedString(graphics, strings[49], CENTER_X, (CENTER_Y - lineHeight) + textOffsetY, ANCHOR_TOP_CENTER);
                    break;
            }
            // Key labels are drawn on every screen except the loading screen (0).
            if (screenState != 0)
                drawKeyLabels(graphics);
        }
        catch (Exception exception)
        {
            return;
        }
    }
    static final int ACTION_HELD = 950;

    static final int LINE_SPACING = 15;

    private int horizonY = 0;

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
                        damageEntity(slot, moveDamage[10]);
                    }
                }
            }
            bounceStep--;
        }

        if (bounceTimer > 0) {
            viewOffsetY += SCROLL_STEPS[bounceTimer];
            bounceTimer--;
        }

        // The vertical shake moves the ground line, and every layer drawn below is placed from it.
        minY = viewOffsetY + baseY;
        horizonY = minY - BORDER_SIZE;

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
                    graphics.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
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
                        int y1 = lerp(horizonY + 3, 189, slotX[lane]);
                        // Slots lane and lane + 5 share this lane. A count of 2 selects the 18x8
                        // region, anything else the 15x3 strip at source row 9.
                        if (counts2[lane] == 2) {
                            drawImageRegion(graphics, iconImages[8], x1, y1, 0, 0, 18, 8);
                        } else {
                            drawImageRegion(graphics, iconImages[8], x1, y1, 0, 9, 15, 3);
                        }
                        int x2 = lerp(layerX[lane], layerVelocity[lane], slotX[lane + 5]);
                        int y2 = lerp(horizonY + 3, 189, slotX[lane + 5]);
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
                        int y3 = lerp(horizonY + 3, 189, slotX[lane]);
                        if (counts2[lane] == 2) {

                            drawImageRegion(graphics, iconImages[8], x3, y3, 0, 0, 18, 8);
                        } else {
                            drawImageRegion(graphics, iconImages[8], x3, y3, 0, 9, 15, 3);
                        }
                        int x4 =lerp(layerX[lane], layerVelocity[lane], slotX[lane + 5]);
                        int y4 = lerp(horizonY + 3, 189, slotX[lane + 5]);
                        if (counts2[lane + 5] == 2) {
                            drawImageRegion(graphics, iconImages[8], x4, y4, 0, 0, 18, 8);
                        } else {
                            drawImageRegion(graphics, iconImages[8], x4, y4, 0, 9, 15, 3);
                        }

                        // With canvasWidth 176 this gives (58 - 528) / 2 = -235. The three copies
                        // below are 360 px apart.
                        spareC = (canvasWidth / 3 - 528) / 2;
                        backgroundX = 0 - (offsetX >> 2) % (16 * layoutSizes[2] * 3);

                        graphics.setClip(0, 0, 176, bannerHeight);
                        graphics.drawImage(backgroundImage2, backgroundX + spareC - 240, 0, ANCHOR_TOP_LEFT);
                        graphics.drawImage(backgroundImage2, backgroundX + spareC + 120, 0, ANCHOR_TOP_LEFT);
                        graphics.drawImage(backgroundImage2, backgroundX + spareC + 480, 0, ANCHOR_TOP_LEFT);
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
                        graphics.setClip(this.layerX[col], this.horizonY - 12 + 1 - 5, 16, 39);
                        graphics.drawImage(this.iconImages[3], this.layerX[col] - this.colorIndexes[col] * 16, this.horizonY - 12 + 1 - 5, ANCHOR_TOP_LEFT);
                        graphics.drawImage(this.iconImages[3], this.iconImages[3].getWidth() + this.layerX[col] - this.colorIndexes[col] * 16, this.horizonY - 12 + 1 - 5, ANCHOR_TOP_LEFT);
                        // Restores the full 176x189 clip for the next column.
                        graphics.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
                        break;
                    case 3:
                    case 4:
                    case 5:
                        drawImageRegion(graphics, this.grassImage, this.layerX[col], this.horizonY - 14 + 2 + 9, (28 + this.colorIndexes[col] * 16), 1, 16, 18);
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
                        drawShadow(graphics, left + 15 - offsets[tick][0], top + 45, 0);
                        drawImageCentered(graphics, this.characterImages[37], left - offsets[tick + 10][0], top + offsets[tick + 10][1], 0);
                        drawImageCentered(graphics, this.characterImages[18], left - offsets[tick][0], top + offsets[tick][1], 0);
                    } else {
                        // Each bank holds 19 images, which fills the 38 characterImages.
                        drawImageCentered(graphics, this.characterImages[bank * 19 + index], left, top, 0);
                    }


                } else if (facing == 1) {

                    if (kind >= 20) {
                        drawShadow(graphics, left + 30 + offsets[tick][0], top + 45, 0);
                        drawImageCentered(graphics, this.characterImages[37], left + offsets[tick + 10][0], top + offsets[tick + 10][1], 1);
                        drawImageCentered(graphics, this.characterImages[18], left + offsets[tick][0], top + offsets[tick][1], 1);
                    } else {
                        drawImageCentered(graphics, this.characterImages[ (bank * 19) + index], left, top, 1);
                    }
                }
            } else {
                if (facing == 0) {
                    drawShadow(graphics, left + 15 - 37, top + 45, 0);
                    drawImageCentered(graphics, this.characterImages[18], left - 37, top + 20, 0);
                } else if (facing == 1) {
                    drawShadow(graphics, left + 30 + 37, top + 45, 0);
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
                drawImageCentered(graphics, this.explosionImages[index], left, top, 0);
            } else if (facing == 1) {
                drawImageCentered(graphics, this.explosionImages[index], left, top, 1);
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
        if (this.actionState[this.activeSlot2[0]] == ACTION_HELD) {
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

    private void drawShadow(Graphics graphics, int x, int y, int index) {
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


    // Scrolls the '&'-separated lines of introText upwards over the world
    private void drawTextLines(Graphics graphics) {
        int textPos = -1;
        clearScreen(graphics);
        this.offsetX += 2;
        // The player moves by the same 2 px as offsetX, so the player's screen position stays
        // fixed and the follow logic in drawWorld does not react.
        this.posX[0] = this.posX[0] + 2;
        drawWorld(graphics);
        digits[2] = 0;

        while (digits[2] < introLineCount) {
            // Lines are LINE_SPACING apart, and digits[1] drops by 1 each frame to scroll them up.
            digits[3] = this.digits[1] + digits[2] * LINE_SPACING;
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
                // Java evaluates the arguments left to right: textPos first moves past the previous
                // '&', then the search for the next '&' starts there. Each of the introLineCount
                // lines must end with '&', because a missing one makes indexOf return -1 and
                // substring throw.
                graphics.drawString(this.introText.substring(textPos = textPos + 1, (textPos = this.introText.indexOf("&", textPos))), CENTER_X, this.digits[3] + textOffsetY, ANCHOR_TOP_CENTER);
            } else {
                // A line scrolled fully above the top is not drawn, but textPos still has to step
                // over it so the following lines start at the right segment.
                textPos = textPos + 1;
                textPos = this.introText.indexOf("&", textPos);
            }
            this.digits[2] = this.digits[2] + 1;
        }

        this.digits[1] = this.digits[1] - 1;
        // digits[3] holds the y of the last line, so the state changes only once the whole text
        // has moved above the top. With introLineCount at 0 it keeps its earlier value.
        if (this.digits[3] < 0)

        {
            this.digits[4] = 26;
            changeState(1, 16);
        }
    }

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
				g.setColor(colorWhite);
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

			// Shown as four digits. For example, survivalLevel 20 and survivalRound 3 give
			// 20 + 27 + 1 = 48, drawn as 0 0 4 8.
			int score = survivalLevel + survivalRound * 9 + 1;

			g.setColor(0xFFDB00);
			g.drawString(strings[38], CENTER_X, CENTER_Y - (lineHeight + 5), Graphics.HCENTER | Graphics.TOP);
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
					g.drawString(strings[75], CENTER_X, 4, Graphics.HCENTER | Graphics.TOP);
				} else {
					str = " 1-A";
					if (stage == 1) {
						str = " 1-B";
					}
					if (stage == 2) {
						str = " 1-C";
					}
					g.drawString(strings[74] + str, CENTER_X, 4, Graphics.HCENTER | Graphics.TOP);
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
				g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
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
				g.drawString(strings[74] + str, CENTER_X, 4, Graphics.HCENTER | Graphics.TOP);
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
				g.drawString(strings[74] + str, CENTER_X, 4, Graphics.HCENTER | Graphics.TOP);
				g.setClip(5, 17, 166, 89);
				// background
				g.drawImage(backgroundImage2, 5 - offset, 17, Graphics.LEFT | Graphics.TOP);
	
				// floor
				g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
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
				g.setColor(colorWhite);
				// lines of displayedText are separated by '&'
				for (int i = 0; i < textLineCount; i++) {
					// Rows are 15 px apart. After the loop, digits[3] holds the last row's y, and
					// every section below is placed relative to it. With textLineCount at 0,
					// digits[3] keeps whatever it held before.
					digits[3] = digits[6] - 10 + i * 15;
					// Only rows below y = 109, under the red panel, are drawn, so text vanishes as
					// it scrolls up past the panel.
					if (digits[3] > 109) {
						index = displayedText.indexOf("&", startIndex + 1);
						str = this.displayedText.substring(startIndex + 1, index);
						startIndex = index;
						g.drawString(str, CENTER_X, digits[3] + textOffsetY, Graphics.HCENTER | Graphics.TOP);
					} else {
						// Rows still above y = 109 are skipped but startIndex must still advance,
						// so later rows stay paired with their own text.
						index = displayedText.indexOf("&", startIndex + 1);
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
						// Digits scoreDigits[3] to scoreDigits[11] are drawn at x = 80 to 136, 7 px
						// apart.
						drawDigit(g, 51 + j * 7 + 8, digits[3] + i * 15 + 3, scoreDigits[j], 2);
					}
				}
				i += 2;
				if (digits[3] + i * 15 > 109) {
					int y = digits[3] + i * 15 + 3;
					g.drawString(strings[50], 78, y - 3, Graphics.RIGHT | Graphics.TOP);
					// Three pairs of digits: levelData[3..4], levelData[5..6], then
					// levelData[1..2]. The two 1 px marks at x 95 and 111 separate the pairs.
					drawDigit(g, 78 + 3, y, levelData[3], 2);
					drawDigit(g, 85 + 3, y, levelData[4], 2);
					drawDigit(g, 94 + 3, y, levelData[5], 2);
					drawDigit(g, 101 + 3, y, levelData[6], 2);
					drawDigit(g, 110 + 3, y, levelData[1], 2);
					drawDigit(g, 117 + 3, y, levelData[2], 2);
					drawImageRegion(g, images[1], 95, y, 55, 53, 1, 5);
					drawImageRegion(g, images[1], 111, y, 55, 53, 1, 5);
				}
				i += 2;
				if (digits[3] + i * 15 > 109) {
					g.drawString(strings[51], CENTER_X, digits[3] + i * 15, Graphics.HCENTER | Graphics.TOP);
				}
				i++;
				if (digits[3] + i * 15 > 109) {
					for (int j = 0; j < 5; j++) {
						// levelData[9] of the five bubbles are drawn filled and the rest empty.
						if (levelData[9] > j) {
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
					// The leading 0 is fixed, so only the last digit of levelData[9] varies.
					drawDigit(g, 146, digits[3] + i * 15 + 3, levelData[9] % 10, 2);
				}
				i += 3;
				i += 2;
				// i is 20 here (6+2+2+2+1+2+3+2), so this test matches the row drawn.
				if (digits[3] + 20 * 15 > 109) {
					g.drawString(strings[94], CENTER_X, digits[3] + i * 15, Graphics.HCENTER | Graphics.TOP);
				}
	
			} else {
				g.setColor(colorWhite);
				if (stage == 6 && briefingPage == 1) {
					drawWrappedText(g, displayedText, textLineCount, 2, 110, lineHeight + 2, Graphics.LEFT | Graphics.TOP);
	
					// The extra line sits one row below the textLineCount wrapped lines.
					g.drawString(strings[70] + strings[84], 2, 110 + textLineCount * (lineHeight + 2), Graphics.LEFT | Graphics.TOP);	
				} else {
					drawWrappedText(g, displayedText, textLineCount, 2, 110, lineHeight + 2, Graphics.LEFT | Graphics.TOP);
				}
	
				if (stage == 6) {
					if (briefingPage == 0) {
						drawFrame(g, 48, 104, 0, 0, 1, false);
						// Alternates between bulletImages[2] and [3] every tick.
						drawImageCentered(g, bulletImages[2 + animTick % 2], 61, 77, 0);
					} else {
						drawFrame(g, 13, 78, 3, 0, 1, false);
	
						drawSpriteFrame(g, 131, 106, 7, 1, 0);
					}
				}
				if (stage == 7) {
					if (briefingPage < 3) {
						int xOffset = 0;
						if (briefingPage == 2) {
							// Gives 0, 0, 1, 1 over four ticks, a 1 px shake every two ticks.
							xOffset = animTick % 4 / 2;
						} 
						drawImageCentered(g, characterImages[0], 5, 65, 0);
						// The left 25 px half of arrowImages[1] is used before briefingPage reaches
						// 3, and the right half after.
						drawImageRegion(g, arrowImages[1], 136 + xOffset, 56, 0, 0, 25, 50);
					} else {
							drawImageRegion(g, arrowImages[1], 136, 56, 25, 0, 25, 50);
							
							drawImageCentered(g, characterImages[12], 91, 65, 0);
					}
				}
	
				if (stage == 8) {
					drawImageRegion(g, frameImages[0], 111, 17 + 32, 0, 0, 22, 22);
					drawImageCentered(g, characterImages[0], 5, 65, 0);
				}
			}
		}

	}
	private int mode = 0;

	//---------------------------------------------------------------------------
	// Paint entities
	//---------------------------------------------------------------------------
	private void paintEntities(Graphics g) {
		int x,groundY,y;
		x = groundY = y = 0;

		int bubble,swap;
		bubble = swap = 0;
		// Screen states 7 and 25 skip the depth sort and draw from one fixed spot (x 88, y
		// panelY+57) instead of per-entity positions.
		if(screenState != 7 && screenState != 25) {
			// Order paint list by y position
			for (int i = 0; i < count + 1; i++) {
				for (int j = i + 1; j < count + 2; j++) {
					if (posY[drawOrder[i]] > posY[drawOrder[j]]) {
						swap = drawOrder[i];
						drawOrder[i] = drawOrder[j];
						drawOrder[j] = swap;
					}
				}	
			}
		} else {
			x = 88; 
			groundY = panelY + 57; y = groundY;
			
			// bubble is set only when entity 0's action matches the one listed for the current
			// selectMenuIndex. The bubble it triggers is drawn after every entity so it stays on
			// top.
			switch(selectMenuIndex) {
	      case 0: if(actionState[0] == 70 ) bubble=1;
	        break;
	      case 1: if(actionState[0] == 53) bubble=1;
	        break;
			  case 2: if(actionState[0] == 43) bubble=1;
		      break;
	      case 3: if(actionState[0] == 35) bubble=1;
	        break;
			  case 4: if(actionState[0] == 21) bubble=1;
		      break;
        case 5: if(actionState[0] == 54) bubble=1;
          break;
        default:
          break;
			}
			
			// Slot count+2 is painted here as the spell effect, outside the sorted list. It is
			// shown only in state 7 with selectMenuIndex 2 or 3 and a non-negative frame.
			if(screenState == 7 && (selectMenuIndex==2 || selectMenuIndex == 3) && animFrame[count+2] >= 0) {
				if( (actionState[count+2] != 31) && (actionState[0] != 43)  ) {
					if(altitude[count+2]> 0){
					  drawShadow(g, x - 30, groundY, 2);
					} else {
						drawShadow(g, x - 30, groundY, 1);
					}
				}

				//Special spellFX
				switch(actionState[count+2]) {
          case 31:
            if(actionState[0] == 35) {
              if(slotTimer[0]>=4 ) drawFrame(g, x , groundY-48, 4,0,0, true);
              else drawFrame(g, x-30, groundY-10, 3,0,0, true);
              break;
            }
          	if( (animFrame[0] == 11) || (slotTimer[count+2] > 18)  ) drawFrame(g, x-30, groundY, 0,0,0, true);
          	else drawFrame(g, x , groundY-48+8, 4,0,0, true);
          	break;
          case 41:
          case 42:
          	if(slotTimer[count+2]>19) drawFrame(g, x-30, groundY-10, 3,0,0, true);
          	else drawFrame(g, x-30, groundY, 4,0,0, true);
          	break;
          case 45:
          case 46:
          	if(slotTimer[count+2]>14) {
          	  drawFrame(g, x , groundY-40, 4,0,0, true);
          	}
          	else if(slotTimer[count+2]==14) {
              drawFrame(g, x +25, groundY-10, 4,0,0, true);
          	} else drawFrame(g, x-30, groundY-10, 3,0,0, true);
          	break;
          case 97:
          	drawFrame(g, x-30, groundY, 4,0,0, true);
          	break;
          default:
          	drawFrame(g, x-30, groundY, animFrame[count+2],0,0, true);
          	break;
        }
			}
		}
		
		int n, slot,arrows, i12,i13,i14;
		
		// If state is 25 or slot count+2 holds a positive type, only entity 0 is drawn. Setting n
		// to count+2 ends the loop after that single pass.
		for(n=0;n<count+2;n++) {
			if((screenState != 25) && (entityTypes[count+2] <= 0) ) {
				slot = drawOrder[n];
			}
			else {
				slot=0; n = count+2;
			}
			if(entityTypes[slot] != 0) {
				if((screenState != 7) && (screenState != 25)) {
					// At stage 8, entity 0 can be drawn at scrollTargetX rather than its own posX,
					// while the model position stays unchanged.
					if( (slot == 0)&&(stage == 8) && (scrollDirection > 0) && ( (actionState[activeSlot2[0]] == 930) || ((activeSlot2[0] != 0)&&(posX[0] != scrollTargetX)) ) ) x = scrollTargetX - offsetX;
					else x = posX[slot] - offsetX;
    			
					groundY = posY[slot] + viewOffsetY;
					// groundY is the ground line used for shadows. y lifts the sprite by its
					// altitude, so the shadow stays put while the body rises.
					y = posY[slot] + viewOffsetY - altitude[slot];
				}
				
				// This draws two copies of characterImages[30] 10 px apart and forces slotTimer to
				// 6. counts is decremented here and again by the effect block below, so it can
				// drop by 2 in one frame.
				if((slot == 0)&& (counts[slot] > 0) && (actionState[slot] == 21)) {
					if( facing[slot] == 2) drawImageCentered(g, characterImages[30], x+20+10-17, y - 38, 1);
					else drawImageCentered(g, characterImages[30], x - 20-10-19, y - 38,0);
					
					slotTimer[slot] = 6;
					
					if( facing[slot] == 2) drawImageCentered(g, characterImages[30], x+20-17, y - 38, 1);
					else drawImageCentered(g, characterImages[30], x - 20-19, y - 38,0);
          counts[slot]--;
				}
	
				arrows = 0;
				// Types 6 and 23 never get edge arrows. Others get one only when fully outside the
				// 176 px wide screen, i.e. more than halfWidths past either edge.
				if((entityTypes[slot] != 6)&&(entityTypes[slot] != 23)) arrows = 1;
				if((arrows > 0)&&(x < -halfWidths[slot])) {
					// Left arrow
					drawImageRegion(g, images[1], 0, y-16, 41, 70, 6, 9);
				} 
				else if ( (arrows > 0)&&(x > 176 + halfWidths[slot])) {
					// Right arrow
					drawImageRegion(g, images[1], 170, y-16, 46, 70, 6, 9);
				} 
				else switch(entityTypes[slot]) {
					case 5: {
						if(health[slot] >0) {
						  drawIcon(g, x, groundY, randomRange(0, 5));
						}
					}
					break;
					case 6: {
						// columnStates[0] is the marker count. Marker n reads its x offset from
						// columnStates[n+1], so n+1 must stay below 14. Index 1 is the main
						// marker's offset and index 13 is type 23's x.
						for(i12 = columnStates[0]; i12>0; i12--) {
							drawMarker(g, x + columnStates[i12+1], y - 26, i12, facing[slot]-1);
						}
						// slotTimer moves this badge 2 px per step.
						if( actionState[slot] == 82) drawBadge(g, x + columnStates[1], y - 40+slotTimer[slot]*2, animFrame[slot]-29, facing[slot]-1);
						else {
  						if ( stage > 3 ) {
  						  drawMarker(g, x + columnStates[1], y-26, 6, facing[slot]-1);
  						} else drawMarker(g, x + columnStates[1], y- 26, 0, facing[slot]-1);
						}
					}
					break;
					case 10: {	
						if((animFrame[slot] < 20)) {
              if(altitude[slot]> 0) {
                drawShadow(g, x, groundY, 1);
              } else {
                drawShadow(g, x, groundY, 0); //Cercle Ombre Personnage
              }
            }
						
						if(screenState == 18 && animPhase[0]>0) {
              drawCharacter(g, x , y, animFrame[slot], facing[slot]-1,1);
						} else drawCharacter(g, x , y, animFrame[slot], facing[slot]-1,0);
						if(screenState == 18) {
							if (comboStats[0]>0) {
          			if(comboStats[8]>0){	//speaking bubble
          				// comboStats[9] picks one of three bubble regions (40x14, 61x28, 61x39)
          				// and raises the bubble 7 px per step. It also shifts the 61 px wide ones
          				// 10 px left. Any other value draws no bubble.
          				i12 = comboStats[5]-offsetX+randomRange(-10, 11)-20 ;
          				if(comboStats[9]>0) i12 -= 10;
          					
          					i13 = comboStats[7] - 40 -comboStats[0] +randomRange(-3, 4)-7 -7*comboStats[9];
          					if(comboStats[9]==0) drawImageRegion(g, bubbleImage, i12,i13, 0, 67,40,14);
          					if(comboStats[9]==1) drawImageRegion(g, bubbleImage, i12,i13, 0, 39,61,28);
          					if(comboStats[9]==2) drawImageRegion(g, bubbleImage, i12,i13, 0, 0,61,39);
          				}
          				else {
          					drawDigit(g, comboStats[5]-offsetX-4, comboStats[7]-46-comboStats[0], comboStats[3], 0);
          					drawDigit(g, comboStats[5]-offsetX+1, comboStats[7]-46-comboStats[0], comboStats[4], 0);
          					if( mode == 4 )	drawImageRegion(g, images[0], comboStats[5]-offsetX+9, comboStats[7]-46-comboStats[0], 0, 72,43,8);
          					else drawImageRegion(g, images[0], comboStats[5]-offsetX+9, comboStats[7]-46-comboStats[0], 0, 70,22,7);
          				}
							}
							
							if(explosionState[0]>0)
							{
								// This timer advances only when painted, so its speed follows the
								// repaint rate. As it counts down, y = explosionState[2]-50-n
								// moves down 1 px per frame.
								explosionState[0]--;
								if( mode == 4 ) {
      						drawImageRegion(g, images[0],x+randomRange(-10, 11)-16, explosionState[2]-50-explosionState[0]+randomRange(-3, 4), 1, 0,37,21);
								}
								else drawImageRegion(g, images[0],x+randomRange(-10, 11)-16, explosionState[2]-50-explosionState[0]+randomRange(-3, 4), 0, 0,39,19);
							}
						}
					}
					break;
					case 20: {
	    						// Altitude alternates 0/1 every tick to make the sprite bob,
	    						// except in states 30 and 31.
	    						if((screenState != 30)&&(screenState != 31))altitude[slot] = animTick%2;
	    						drawPlayer(g, x, y, animPhase[slot]%2, facing[slot]-1);
				    }
				    break;
					case 23: {
						// Painting moves this entity: x follows the camera at columnStates[13],
						// and y closes on entity 0 by 2 px steps. The ±2 band stops it jittering
						// once aligned.
						posX[slot] = offsetX + columnStates[13];
						if( posY[slot] < posY[0]-2) posY[slot] += 2; else
  						if( posY[slot] > posY[0]+2) posY[slot] -= 2;
  					x = posX[slot] - offsetX;
  					groundY = posY[slot] + viewOffsetY;
          	
  					if( facing[slot] > 0 ) {
    					g.setColor(0);
    					// The clip keeps one half of the 93 px shadow ellipse centred on x.
    					// Facing 1 keeps the right half, facing 2 the left.
    					g.setClip( x - (facing[slot]-1)*47, groundY-3,47,8 );
    					g.fillArc(x - 47, groundY-3,93,8,0,360); //Shadow
    					// Restores the full 176x189 clip; everything drawn after would be cut to
    					// the shadow box otherwise.
    					g.setClip( 0,0,176,189 );
  					}					
  					drawIndicator(g, x, y, animPhase[slot]%2, facing[slot]-1);
					}
					break;
					case 25:
						// Type 25 is drawn only while the entity in activeSlot2[0] is in action
						// 900.
						if(actionState[activeSlot2[0]] != 900) {
							break;
						}
            if((actionState[slot] < 930)&&((actionState[slot] != 900)||(targetIndex >= 0))) {
              x -= 6;
              y -= 11;
            }
            if(targetIndex >=0) {
  						// Visible on 3 of every 8 ticks (animTick%8 = 5, 6, 7), giving a blink.
  						if(animTick%8>=5) g.drawImage(frameImages[1], x-4,y-6,ANCHOR_TOP_LEFT);
  					} else {
              g.setColor(0);
              g.fillArc(x+6, y+30, 10,5,0,360); //Shadow
            }
						// The image's top-left corner is at x,y here.
						if(animPhase[slot]%2 ==0) g.drawImage(frameImages[0], x,y,ANCHOR_TOP_LEFT);
						else g.drawImage(frameImages[2], x,y,ANCHOR_TOP_LEFT);
					break;
				case 31:
				case 32:
				case 33:
					// Drawn only on even animPhase, so odd phases make the entity flicker. The
					// type minus 31 selects the variant.
					if(animPhase[slot]%2==0) {
						if( altitude[slot]> 0) {
							drawShadow(g, x, groundY, 2);
						} else {
							drawShadow(g, x, groundY, 1);
						}

						drawFrame(g, x, y, animFrame[slot], facing[slot]-1, entityTypes[slot]-31,true);
					}
				break;
				case 34:
	      case 35:
	      case 36:
					if(animPhase[slot]%2==0) {
					  if( altitude[slot]> 0)  {
						  drawShadow(g, x, groundY, 1);
					  } else {
						  drawShadow(g, x, groundY, 0); //Cercle Ombre Personnage
					  }
            drawTile(g, x, y, animFrame[slot], facing[slot]-1, entityTypes[slot]-34);
					}
				 break;
				case 37:
	      case 38:
	      case 39:
					if(animPhase[slot]%2==0) {
						if( altitude[slot]> 0)  {
  						drawShadow(g, x, groundY, 1);
  					} else  {
  						drawShadow(g, x, groundY, 0); //Cercle Ombre Personnage
  					}
						drawSpriteFrame(g, x, y, animFrame[slot], facing[slot]-1, entityTypes[slot]-37);
				  }
				break;
				default:
				break;
				}

				// Effects shown while the entity's counter runs
				if(counts[slot] > 0) {
					switch(actionState[slot]) {
					case 40:
					case 45:
						// These offsets follow entity 0's facing, not this entity's. Facing 1
						// draws at x+5, facing 2 at x-35.
						if(mode == 4) drawImageRegion(g, images[0], x-15+20-40*(facing[0]-1), y-22, 1, 41,36,6);
						else drawImageRegion(g, images[0], x-15+20-40*(facing[0]-1), y-22, 0, 39,36,6);
						if(counts[slot] == 1) {
							drawImageRegion(g, images[1], x-41+40*(facing[0]-1), y-20, 0, 47+(facing[0]-1)*6,42,6);
							if(facing[0] == 1) drawImageCentered(g, images[6], x+1, y-30, 0);
							else drawImageCentered(g, images[6], x+1-18, y-30, 1);
						}
					break;
					case 44:
					case 51:
						// Facing 0 or below has no direction to mirror, so no effect is drawn.
						if(facing[slot] <= 0) break;
						if(facing[slot] == 2) {
							drawImageCentered(g, images[10], x-39, y-35, 1);
							drawImageCentered(g, images[12], x-27, y-37, 1);
						} else {
							drawImageCentered(g, images[10], x+27, y-35, 0);
							drawImageCentered(g, images[12], x-23, y-37, 0);
						}
					break;
					case 52:
						if(facing[slot] <= 0) break;
						if(facing[slot] == 1) drawImageCentered(g, images[7], x+15, y-38, 0);
						else drawImageCentered(g, images[7], x+15-42, y-38, 1);
					break;
					case 53:
						if(facing[slot] <= 0) break;
						// The test uses entity 0's counter, not this entity's.
						if(counts[0] == 2) {
							if( facing[slot] == 1 ) 
							{
							  drawImageCentered(g, images[11], x-30,y-32, 0);
								drawImageCentered(g, images[5], x+8,y-40, 0);
							}
							else 
							{
							  drawImageCentered(g, images[11], x-30+22,y-32, 1);
								drawImageCentered(g, images[5], x+8-40,y-40, 1);
							}
							break;
						}
						if( facing[slot] == 1 ) drawImageCentered(g, images[3], x+3,y-31, 0);
						else drawImageCentered(g, images[3], x+3-37,y-31, 1);
					break;
					case 54:
						if(counts[slot] == 2) {
							if(facing[slot]-1 > 0) drawImageCentered(g, images[2], x-39+7, y-65, 0);
							else drawImageCentered(g, images[2], x+12-7, y-65, 1);
						}
					break;
					case 60:
					case 61:
					case 72: {
					  i12 = randomRange(0, 2);
	          if( facing[0] == 2 ) {
	            i13 = randomRange(0, 2);
	            if(mode == 4) {
	              drawImageRegion(g, images[0], x-20-8,y-16-6, 0, 21+10*i13,42,9);
	            }  else drawImageRegion(g, images[0], x-20-8,y-16-6, 0, 21+9*i13, 22+17*(1-i13), 7);
	            drawImageCentered(g, images[8+i12] , x, y-16-18, 1);
	          } else {
	            i13 = randomRange(0, 2);
	            if(mode == 4) {
	              drawImageRegion(g, images[0], x+20+8,y-16-6, 0, 21+10*i13,42,9);
	            }  else drawImageRegion(g, images[0], x+20+8,y-16-6, 0, 21+9*i13, 22+17*(1-i13), 7);
	            drawImageCentered(g, images[8+i12] , x-25, y-16-18, 0);
	          }
					} break;
					case 62: {
						if(entityTypes[slot] != 39) {	
							drawBadge(g, x+randomRange(-10, 11), y-counts[slot]*5, counts[slot]%3, 0);
						}
						else {
							if( facing[0] == 2 ) {
		            i13 = randomRange(0, 2);
		            if(mode == 4) {
		              drawImageRegion(g, images[0], x-20-8,y-16-6, 0, 21+10*i13,42,9);
		            }  else drawImageRegion(g, images[0], x-20-8,y-16-6, 0, 21+9*i13, 22+17*(1-i13), 7);
								drawImageCentered(g, images[9] , x, y-16-18, 1);
							}
							else {
							  i13 = randomRange(0, 2);
			            if(mode == 4) {
			              drawImageRegion(g, images[0], x+20+8,y-16-6, 0, 21+10*i13,42,9);
			            }  else drawImageRegion(g, images[0], x+20+8,y-16-6, 0, 21+9*i13, 22+17*(1-i13), 7);
								drawImageCentered(g, images[9] , x-25, y-16-18, 0);
							}
						}
					}
					 break;
					case 70: {
						i12 = 0;
						// images[14] shows on 4 of every 6 ticks, images[15] on the other 2.
						if(animTick%6 <=3) {
							drawImageCentered(g, images[14], x+i12+11,y+i12/2-45, 0);
							drawImageCentered(g, images[14], x-i12-73,y+i12/2-45, 1);
						}
						else {
							drawImageCentered(g, images[15], x+i12+6,y+i12/2-35, 0);
							drawImageCentered(g, images[15], x-i12-45,y+i12/2-35, 1);
						}
					}
					break;
					case 300:
						if( facing[slot] == 1 ) drawImageCentered(g, images[13], x+12,y-14, 0);
						else drawImageCentered(g, images[13], x+12-38,y-14, 1);
					break;
					case 400:
						// i13 jitters the bullet by 1 px on alternate ticks. i14 picks
						// bulletImages 4/5 for type 34 and 0/1 otherwise.
						i13 = 1-animTick%2;
						i14 = 0;
						if( entityTypes[slot] == 34) i14=4;
						i14 +=  animTick%2;
						
						if( facing[slot]-1 > 0 ) drawImageCentered(g, bulletImages[i14], x-34+i13,y-25-i13, 1);
						else drawImageCentered(g, bulletImages[i14], x+3+i13,y-25-i13, 0);
					break;
					case 500:
					  i13=2;
						// Type 33 uses bulletImages 6/7, others 2/3; bulletImages holds 9 entries.
						if( entityTypes[slot] == 33) i13 = 6;
					  i13 +=  animTick%2;
					  
	          if( facing[slot]-1 > 0 ) drawImageCentered(g, bulletImages[i13], x-50-12,y-26, 1);
	          else drawImageCentered(g, bulletImages[i13], x+3+9,y-26, 0);
					break;
					case 600:
					case 601:
						if( facing[slot]-1 > 0 ) drawImageCentered(g, images[4], x-42,y-38, 1);
						else drawImageCentered(g, images[4], x+22,y-38, 0);
					break;
					case 960:
						drawBadge(g, x+randomRange(-10, 11), y-randomRange(20, 40), counts[slot]%3,0);
					break;
					default:
					break;
					}
					counts[slot]--;
				}
			}
		}
		
		if(bubble != 0)	
		{
			// Position comes from x/groundY as the loop left them. Types 23 and 25 can have shifted
			// these from the fixed spot.
			i13 = x+randomRange(-10, 11)-40;
			i14 = groundY-40+randomRange(-3, 4) -7;
			drawImageRegion(g, bubbleImage, i13,i14, 0, 67,40,14);
		}
	}




	private int[] lineCoords = { 176, 60, 140, 85, 110, 100, 85, 40, 55,
			130, 20, 50, 0, 60 };

	private void drawHud(Graphics g) {
		g.setColor(0, 64, 0);
		g.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);

		drawWorld(g);
		paintEntities(g);

		if (gameMode == 20) {

			if (levelData[0] > 0) {
				if (screenState == 18) {

					// The countdown only runs while screenState is 18, and it drops by one on each
					// call to drawHud. On any other screen the shown time stays frozen.
					levelData[0]--;
				}
				// split the remaining seconds into hh:mm:ss digits
				int tmp = levelData[0] / 3600;
				// For example, 3725 splits into 1, 2 and 5, so the digits become 0,1,0,2,0,5.
				int tmp2 = (levelData[0] - 3600 * tmp) / 60;
				int tmp3 = levelData[0] % 60;

				levelData[1] = tmp / 10;

				levelData[2] = tmp % 10;
				levelData[3] = tmp2 / 10;
				levelData[4] = tmp2 % 10;
				levelData[5] = tmp3 / 10;
				levelData[6] = tmp3 % 10;

				if (mode == 4) {
					for (int i = 0; i < 6; i++) {
						// The i / 2 * 2 term adds a 2 pixel gap after each pair of digits. With i
						// = 2 the x is 39 + 14 + 2 = 55, which leaves room for the image drawn at
						// 53.
						drawDigit(g, 39 + i * FONT_SIZE + i / 2 * 2, 181,
								levelData[i + 1], 2);
					}
				} else {
					for (int i = 0; i < 6; i++) {
						drawDigit(g, 29 + i * FONT_SIZE + i / 2 * 2, 181,
								levelData[i + 1], 2);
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
			// In this mode levelData[0] counts up instead. Past 3600 it wraps to 1 and carries into
			// levelData[8].
			levelData[0]++;
			if (levelData[0] > 3600) {
				levelData[0] = 1;
				levelData[8]++;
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
		g.drawString("x", 142, 0, ANCHOR_NONE);

		// The digits are cleared first, so zero or a negative enemiesLeft[0] shows 000.
		enemiesLeft[3] = 0;
		enemiesLeft[2] = 0;
		enemiesLeft[1] = 0;
		
		if (enemiesLeft[0] > 0) {
			// Only three digits are shown. For example, 257 gives 2, 5 and 7, and the ones digit
			// lands rightmost at x = 163.
			enemiesLeft[3] = enemiesLeft[0] / 100;
			enemiesLeft[2] = enemiesLeft[0] / 10 % 10;
			enemiesLeft[1] = enemiesLeft[0] % 10;
		}
		for (int i = 0; i < 3; i++) {
			drawDigit(g, 153 - i * 6 + 10, 1, enemiesLeft[i + 1], 0);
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
				// A zero health in the active slot sets stageFinished.
				stageFinished = 1;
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
		g.setColor(colorWhite);
		if (this.animTick % 10 > 4) {
			// This centres the blinking text between the bottom of the panel and y = 177.
			drawOutlinedString(g, strings[56], CENTER_X, (y + 95 - lineHeight - 2 + 177) / 2 + textOffsetY, ANCHOR_TOP_CENTER);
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
		g.setColor(colorWhite);
		g.drawString(title, CENTER_X, top + 4 + textOffsetY, ANCHOR_TOP_CENTER);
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
			actionSelected = this.mainMenuIndex;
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
			actionSelected = this.modeMenuIndex;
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
			actionSelected = this.selectMenuIndex;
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
			actionSelected = this.shopCursor;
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
			actionSelected = this.startMenuIndex;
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
				this.panelY = (189 - (21 + (this.lineHeight + 7) * actionCount)) / 2 + 21;
			} else {
				this.panelY = (189 - (this.lineHeight + 7) * actionCount) / 2;
			}

			maxLength = Font.getFont(0, 0, 8).stringWidth(string3) + 20 + 7;

			int item_height = this.lineHeight + 6 - 1;
			this.rowHeight = item_height + 2;
			for (int j = 0; j < actionCount; j++) {
				g.setColor(5627146);
				// While a choice is pending, the selected entry flips colour each frame. Its
				// command runs once menuSelectDelay passes 5.
				if (actionSelected == j && menuLocked) {
					// blink the chosen entry before running its command
					menuSelectDelay++;
					if (menuSelectDelay % 2 == 0) {
						tmp++;
						g.drawString(string.substring(tmp, tmp = string.indexOf('&', tmp)), CENTER_X, this.panelY + rowHeight * j + 3 + textOffsetY, ANCHOR_TOP_CENTER);
					} else {
						g.setColor(0);
						tmp++;
						g.drawString(string.substring(tmp, tmp = string.indexOf('&', tmp)), CENTER_X, panelY + rowHeight * j + 3 + textOffsetY, ANCHOR_TOP_CENTER);
					}

					if (menuSelectDelay > 5) {
						menuLocked = false;

						// menuLocked is cleared both before and after dispatch, so it is false
						// however the command leaves it.
						dispatchCommand(cmdSelect, this);
						menuLocked = false;
					}
				} else {
					tmp++;
					g.drawString(string.substring(tmp, tmp = string.indexOf('&', tmp)), CENTER_X, panelY + rowHeight * j + 3 + textOffsetY, ANCHOR_TOP_CENTER);
				}
				if (animTick % 3 > 0 && actionSelected == j) {
					drawImageRegion(g, images[1], (176 - maxLength) / 2 + maxLength - 10 + 2, panelY + item_height / 2 - 2 + rowHeight * j, 43, 47, 5, 5);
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
		if (animTick % 9 >= 6) {
			g.setColor(165, 79, 12);
			g.drawRect(49, 129, 62, 22);
		}
		g.setColor(5627146);
		// only the selected entry is shown; the others are skipped
		for (int j = 0; j < actionCount; j++) {
			if (actionSelected == j) {
				if (menuLocked) {
					menuSelectDelay++;
					if (menuSelectDelay % 2 == 0) {
						tmp++;
						g.drawString(string.substring(tmp, tmp = string.indexOf('&', tmp)), 60, 135, ANCHOR_NONE);
					} else {
						tmp++;
						// The text is discarded, but tmp must still move past this entry to keep
						// later entries in step.
						string.substring(tmp, tmp = string.indexOf('&', tmp));
					}
					if (menuSelectDelay > 5) {
						menuLocked = false;
						dispatchCommand(cmdSelect, this);
						menuLocked = false;
					}
				} else {
					tmp++;
					g.drawString(string.substring(tmp, tmp = string.indexOf('&', tmp)), 60, 135, ANCHOR_NONE);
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
			g.drawString("\u4e0a\u4e0b\u6309\u952e\u9009\u62e9\u62db\u5f0f", 35, 155, ANCHOR_NONE);
		}
	}

	private void drawOptions(Graphics g) {
		String namex = strings[32] + "/" + strings[33];
		clearScreen(g);
		this.panelY = (189 - (25 + (lineHeight + 11) * 3)) / 2 + 25;

		// Everything below is drawn 28 pixels to the right. The matching translate at the end must
		// stay.
		g.translate(28, 0);

		int pad = 8;
		int draw_extra = 3;
		this.rowHeight = lineHeight + pad + draw_extra;
		for (int j = 0; j < 3; j++) {
			if (animTick % 3 > 0 && optionsCursor == j) {
				drawImageRegion(g, images[1], 10, panelY + this.rowHeight * j + 4 + textOffsetY, 43, 47, 5, 5);
				drawImageRegion(g, images[1], 116, panelY + this.rowHeight * j + 4 + textOffsetY, 59, 47, 5, 5);
			}
		}
		g.setColor(85, 221, 10);
		g.drawString(strings[34], 42, this.panelY + 4 + textOffsetY, ANCHOR_TOP_CENTER);
		g.drawString(strings[35], 10 + (98 - Font.getFont(0, 0, 8).stringWidth(namex)) / 2, panelY + this.rowHeight + 4 + textOffsetY, ANCHOR_TOP_CENTER);
		g.drawString(strings[36], 60, panelY + this.rowHeight * 2 + 4 + textOffsetY, ANCHOR_TOP_CENTER);

		g.setColor(36, 73, 0);
		g.drawString(namex, 108, panelY + this.rowHeight + 4 + textOffsetY, ANCHOR_TOP_RIGHT);
		for (int j = 0; j < 5; j++) {
			// Digits below settings[0] use style 0 and the rest use style 1.
			if (j < settings[0]) {
				drawDigit(g, 82 + j * 5, this.panelY + 5, j, 0);
			} else {
				drawDigit(g, 82 + j * 5, this.panelY + 5, j, 1);
			}
		}
		g.setColor(colorWhite);
		g.drawLine(75, panelY + 8, 79, panelY + 8);
		g.drawLine(107, panelY + 8, 111, panelY + 8);
		g.drawLine(109, panelY + 6, 109, panelY + 6 + 4);
		// settings[1] picks which half of namex is drawn over in white.
		if (settings[1] == 0) {
			g.drawString(strings[33], 108, panelY + this.rowHeight + 4 + textOffsetY, ANCHOR_TOP_RIGHT);
		} else {
			g.drawString(strings[32], 108 - Font.getFont(0, 0, 8).stringWidth(namex), panelY + this.rowHeight + 4 + textOffsetY, ANCHOR_TOP_LEFT);
		}

		g.translate(-28, 0);
	}
    private int gameType = 0;
    private int panelY;
    private int rowHeight;
    private int[] skillCodes = new int[10];
    private int leftSoftKey = cmdNone;
    private int rightSoftKey = cmdNone;
    private int currentEntity = 0;

    private void drawScorePanel(Graphics g)
    {
      int i = 0; int labelShift = 0;
      clearScreen(g);
      g.setColor(99, 140, 128);
      g.fillRect(25, 55, 50, 100);
      g.fillRect(75, 55, 65, 100);
      g.setColor(19, 118, 26);
      g.drawRoundRect(25, 55, 115, 100, 5, 5);

      // Centres a block of height 25 + (lineHeight+9)*3 + 42 in the 189-pixel area, then shifts it
      // down 25. With lineHeight 14 this gives (189 - 136) / 2 + 25 = 51.
      this.panelY = (189 - (25 + (this.lineHeight + 9) * 3 + 42)) / 2 + 25;
      // For gameType above 1 the row labels move 7 pixels left.
      if (this.gameType > 1) labelShift = 7;
      int shiftX = 21;
      this.rowHeight = this.lineHeight + 5 + 5;

      g.setColor(100, 255, 30);
      g.drawString(strings[39], 10 - labelShift + shiftX, this.panelY + 3 + this.textOffsetY, ANCHOR_TOP_LEFT);

      g.drawString(strings[40], 10 - labelShift + shiftX, this.panelY + this.rowHeight + 3 + this.textOffsetY, ANCHOR_TOP_LEFT);

      g.drawString(strings[42], 10 - labelShift + shiftX, this.panelY + this.rowHeight * 2 + 3 + this.textOffsetY, ANCHOR_TOP_LEFT);

      g.drawString(strings[43], 12 - labelShift + shiftX, this.panelY + this.rowHeight * 3 + 1 + this.textOffsetY, ANCHOR_TOP_LEFT);

      g.drawString(strings[44], 12 - labelShift + shiftX, this.panelY + this.rowHeight * 4 + 1 + this.textOffsetY, ANCHOR_TOP_LEFT);

      // A two-digit split, so scores[0] displays correctly only within 0..99.
      this.digits[9] = (this.scores[0] / 10);
      this.digits[10] = (this.scores[0] % 10);
      for (i = 0; i < 2; i++)
        drawDigit(g, 92 + i * 5 + shiftX, this.panelY + 4, this.digits[(9 + i)], 1);

      // The leading digit uses /1000 without %10, so values of 10000 or more give a leading value
      // above 9. For example, 1234 splits into 1, 2, 3, 4.
      this.digits[9] = (this.scores[1] / 1000);
      this.digits[10] = (this.scores[1] / 100 % 10);
      this.digits[11] = (this.scores[1] / 10 % 10);
      this.digits[12] = (this.scores[1] % 10);
      for (i = 0; i < 4; i++)
        drawDigit(g, 66 + i * 5 + shiftX, this.panelY + 4 + this.rowHeight, this.digits[(9 + i)], 1);

      this.digits[9] = (this.scores[2] / 1000);
      this.digits[10] = (this.scores[2] / 100 % 10);
      this.digits[11] = (this.scores[2] / 10 % 10);
      this.digits[12] = (this.scores[2] % 10);
      for (i = 0; i < 4; i++)
        drawDigit(g, 92 + i * 5 + shiftX, this.panelY + 4 + this.rowHeight, this.digits[(9 + i)], 1);

      drawImageRegion(g, this.images[1], 87 + shiftX, this.panelY + 5 + this.rowHeight, 57, 53, 5, 5);
      this.digits[9] = (this.comboCount / 100);
      this.digits[10] = (this.comboCount / 10 % 10);
      this.digits[11] = (this.comboCount % 10);
      for (i = 3; i < 12; i++)
        drawDigit(g, 27 + i * 7 + 2 + shiftX, this.panelY + this.rowHeight * 2 + 5, this.scoreDigits[i], 2);

      this.digits[9] = (this.health[0] / 1000);
      this.digits[10] = (this.health[0] / 100 % 10);
      this.digits[11] = (this.health[0] / 10 % 10);
      this.digits[12] = (this.health[0] % 10);
      for (i = 0; i < 4; i++)
        drawDigit(g, 66 + i * 5 + shiftX, this.panelY + this.rowHeight * 3 + 2, this.digits[(9 + i)], 1);

      this.digits[9] = (this.barValues[0] / 1000);
      this.digits[10] = (this.barValues[0] / 100 % 10);
      this.digits[11] = (this.barValues[0] / 10 % 10);
      this.digits[12] = (this.barValues[0] % 10);
      for (i = 0; i < 4; i++)
        drawDigit(g, 92 + i * 5 + shiftX, this.panelY + this.rowHeight * 3 + 2, this.digits[(9 + i)], 1);
      drawImageRegion(g, this.images[1], 87 + shiftX, this.panelY + this.rowHeight * 3 + 3, 57, 53, 5, 5);
      this.digits[9] = (this.barValues[1] / 1000);
      this.digits[10] = (this.barValues[1] / 100 % 10);
      this.digits[11] = (this.barValues[1] / 10 % 10);
      this.digits[12] = (this.barValues[1] % 10);
      for (i = 0; i < 4; i++)
        drawDigit(g, 66 + i * 5 + shiftX, this.panelY + this.rowHeight * 4 + 3, this.digits[(9 + i)], 1);

      this.digits[9] = (this.barValues[2] / 1000);
      this.digits[10] = (this.barValues[2] / 100 % 10);
      this.digits[11] = (this.barValues[2] / 10 % 10);
      this.digits[12] = (this.barValues[2] % 10);
      for (i = 0; i < 4; i++)
        drawDigit(g, 92 + i * 5 + shiftX, this.panelY + this.rowHeight * 4 + 3, this.digits[(9 + i)], 1);
      drawImageRegion(g, this.images[1], 87 + shiftX, this.panelY + this.rowHeight * 4 + 3, 57, 53, 5, 5);

      // Scales the value to 8 parts of 300, then by 6/7 with truncation. For example, 300 becomes
      // 8, then 6.
      this.digits[9] = (this.health[0] * 8 / 300);
      this.digits[10] = (this.barValues[0] * 8 / 300 + 2);

      this.digits[9] = (this.digits[9] * 1000 * 6 / 7 / 1000);
      this.digits[10] = (this.digits[10] * 1000 * 6 / 7 / 1000);
      g.setColor(146, 0, 0);
      if (this.digits[9] > 0)
        g.setColor(255, 36, 85);

      this.digits[9] = (this.barValues[1] * 8 / 300);
      this.digits[10] = (this.barValues[2] * 8 / 300 + 2);
      this.digits[9] = (this.digits[9] * 1000 * 6 / 7 / 1000);
      this.digits[10] = (this.digits[10] * 1000 * 6 / 7 / 1000);
      g.setColor(146, 0, 0);
      if (this.digits[9] > 0)
        g.setColor(255, 36, 85);
    }

    /**招式名称和按键组合*/
    private void drawItemInfo(Graphics g)
    {
      String moveName = "";
      String keyCombo = "";
      switch (this.selectMenuIndex)
      {
      case 0:
        moveName = strings[21];
        keyCombo = new StringBuffer().append("1").append(strings[48]).append("3").toString();
        break;
      case 1:
        moveName = strings[22];
        keyCombo = new StringBuffer().append(strings[45]).append("+").append(strings[45]).append("+").append(strings[47]).toString();
        break;
      case 2:
        moveName = strings[23];
        keyCombo = new StringBuffer().append(strings[45]).append("+<-(4)+").append(strings[45]).toString();
        break;
      case 3:
        moveName = strings[24];
        keyCombo = new StringBuffer()
          .append(strings[45])
          .append("+<-(4)+")
          .append(strings[46])
          .append("+")
          .append(strings[46])
          .toString();
        break;
      case 4:
        moveName = strings[25];
        // The arrow direction follows facing[0]. A value of 1 shows the right-pointing sequence.
        if (this.facing[0] == 1)
          keyCombo = new StringBuffer()
            .append("->(6)+->(6)+")
            .append(strings[45])
            .toString();
        else {
          keyCombo = new StringBuffer()
            .append("<-(4)+<-(4)+")
            .append(strings[45])
            .toString();
        }
        break;
      case 5:
        moveName = strings[26];
        keyCombo = new StringBuffer()
          .append(strings[45])
          .append("+")
          .append(strings[45])
          .append("+")
          .append(strings[46])
          .toString();
      }

      clearScreen(g);
      this.panelY = 54;

      // The -28 x offsets cancel this translation, so the panel spans the full 176-pixel width.
      // The translate(-28, 0) below must stay paired with it.
      g.translate(28, 0);

      g.setFont(Font.getFont(0, 0, 8));
      g.setColor(40, 72, 36);
      g.fillRect(-28, this.panelY + 1, 176, 63);

      g.setColor(146, 146, 171);
      g.drawRect(-28, this.panelY + 1, 176, 63);
      g.translate(-28, 0);

      g.setColor(colorWhite);

      g.drawString(moveName, CENTER_X, this.panelY - 17 + 3 + this.textOffsetY, ANCHOR_TOP_CENTER);

      g.setColor(5627146);
      int comboWidth = Font.getFont(0, 0, 8).stringWidth(keyCombo);
      // 文字过长时横向滚动显示
      int scroll = this.animTick % (comboWidth + 10);
      // Only text wider than 108 pixels scrolls inside the 102-pixel clip. Shorter text is centred
      // on CENTER_X.
      if (comboWidth > 108) {
        g.setClip(38, this.panelY + 67 + 9 + this.textOffsetY, 102, 26);
        g.drawString(keyCombo, 38 - scroll, this.panelY + 67 + 9 + this.textOffsetY, ANCHOR_TOP_LEFT);

        g.drawString(keyCombo, 38 + (comboWidth + 10) - scroll, this.panelY + 67 + 9 + this.textOffsetY, ANCHOR_TOP_LEFT);

        g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
      } else {
        g.drawString(keyCombo, CENTER_X, this.panelY + 67 + 9 + this.textOffsetY, ANCHOR_TOP_CENTER);
      }

      paintEntities(g);
    }

    /**技能等级界面*/
    private void drawLevelPanel(Graphics g)
    {
      String str = "";

      clearScreen(g);
      this.panelY = 49;

      g.translate(28, 0);

      g.setColor(40, 72, 36);
      g.fillRect(-28, this.panelY + 1, 176, 63);

      g.setColor(146, 146, 171);
      g.drawRect(-28, this.panelY + 1, 176, 63);

      g.setColor(146, 146, 171);
      g.fillRect(-28, this.panelY + 67, 176, 31);

      g.setColor(36, 73, 0);
      g.drawString("\u7b49\u7ea7", 5, this.panelY + 67 + 19 - 5, ANCHOR_NONE);

      // Ten empty pips are drawn first. Filled pips are then drawn over them up to the level, so
      // levels above 10 spill past the row.
      for (int i = 0; i < 10; i++) {
        g.fillArc(26 + i * 5, this.panelY + 67 + 19, 5, 5, 360, 360);
      }

      g.setColor(65280);
      for (int i = 0; i < this.itemCounts[ITEM_ORDER[this.shopCursor]]; i++) {
        g.fillArc(26 + i * 5, this.panelY + 67 + 19, 5, 5, 360, 360);
      }
      g.setColor(146, 0, 0);
      g.fillRect(83, this.panelY + 67 + 19, 14, 7);

      g.setColor(5627146);
      g.drawLine(83, this.panelY + 67 + 22, 85, this.panelY + 67 + 22);

      g.drawLine(84, this.panelY + 67 + 21, 84, this.panelY + 67 + 21 + 2);

      if (this.shopCursor < 5) {
        // Reads moveDamage[3..7] for skills 0..4. Only the hundreds and tens digits are drawn, so
        // 250 shows as "25".
        drawDigit(g, 86, this.panelY + 67 + 20, this.moveDamage[(3 + this.shopCursor)] / 100, 0);

        drawDigit(g, 91, this.panelY + 67 + 20, this.moveDamage[(3 + this.shopCursor)] / 10 % 10, 0);
      }
      else
      {
        // Only reached for shopCursor 5 and 6, so this reads itemCounts[1] or itemCounts[2] as two
        // digits, 0..99.
        drawDigit(g, 86, this.panelY + 67 + 20, this.itemCounts[(this.shopCursor - 4)] / 10, 0);

        drawDigit(g, 91, this.panelY + 67 + 20, this.itemCounts[(this.shopCursor - 4)] % 10, 0);
      }

      g.translate(-28, 0);
      g.setColor(colorWhite);

      g.drawString(new StringBuffer().append(strings[52]).append(this.scores[3] / 10).append("").append(this.scores[3] % 10).toString(), 68, this.panelY + 67 + 5 + this.textOffsetY, ANCHOR_NONE);

      g.setColor(5627146);
      switch (this.shopCursor)
      {
      case 0:
        str = strings[22];
        g.drawString(str, 82, this.panelY - 17, ANCHOR_TOP_CENTER);
        // Painting also records the selected skill's code in skillCodes[0]. The entries at 5 and 6
        // record 0.
        this.skillCodes[0] = 13;
        break;
      case 1:
        str = strings[23];
        g.drawString(str, 82, this.panelY - 17, ANCHOR_TOP_CENTER);
        this.skillCodes[0] = 11;
        break;
      case 2:
        str = strings[24];
        g.drawString(str, 82, this.panelY - 17, ANCHOR_TOP_CENTER);
        this.skillCodes[0] = 15;
        break;
      case 3:
        str = strings[25];
        g.drawString(str, 82, this.panelY - 17, ANCHOR_TOP_CENTER);
        this.skillCodes[0] = 12;
        break;
      case 4:
        str = strings[26];
        g.drawString(str, 82, this.panelY - 17, ANCHOR_TOP_CENTER);
        this.skillCodes[0] = 18;
        break;
      case 5:
        // A level of 10 or more switches to the alternative name.
        if (this.itemCounts[ITEM_ORDER[this.shopCursor]] > 9)
          g.drawString(strings[30], 82, this.panelY - 17, ANCHOR_TOP_CENTER);
        else {
          g.drawString(strings[27], 82, this.panelY - 17, ANCHOR_TOP_CENTER);
        }
        this.skillCodes[0] = 0;
        break;
      case 6:
        if (this.itemCounts[ITEM_ORDER[this.shopCursor]] > 9)
          g.drawString(strings[31], 82, this.panelY - 17, ANCHOR_TOP_CENTER);
        else
          g.drawString(strings[28], 82, this.panelY - 17, ANCHOR_TOP_CENTER);
        this.skillCodes[0] = 0;
      }

      paintEntities(g);
    }

    /**帮助界面, 第0页为按键说明, 其余页为帮助文字*/
    private void drawHelpPage(Graphics g)
    {
      int linesPerPage = 11;
      clearScreen(g);

      g.setColor(5627146);
      g.drawString("\u5e2e      \u52a9", 60, 5, ANCHOR_NONE);

      if (this.helpPage == 0) {
        // Game types 1..4 split the key help across more lines, and type 4 splits it further
        // still.
        if ((this.gameType != 1) && (this.gameType != 2) && (this.gameType != 3) && (this.gameType != 4))
        {
          g.drawString(new StringBuffer().append(strings[59]).append(strings[60]).toString(), 2, 35 + this.textOffsetY, ANCHOR_TOP_LEFT);

          g.drawString(new StringBuffer().append(strings[61]).append(strings[62]).toString(), 2, 35 + (this.lineHeight + 2) + this.textOffsetY, ANCHOR_TOP_LEFT);

          for (int i = 0; i < 3; i++) {
            g.drawString(strings[(63 + i)], 2, 35 + (this.lineHeight + 2) * (2 + i) + this.textOffsetY, ANCHOR_TOP_LEFT);
          }

          g.drawString(new StringBuffer().append(strings[66]).append(strings[67]).toString(), 2, 35 + (this.lineHeight + 2) * 6 + this.textOffsetY, ANCHOR_TOP_LEFT);

          g.drawString(strings[68], 2, 35 + (this.lineHeight + 2) * 7 + this.textOffsetY, ANCHOR_TOP_LEFT);
        }
        else
        {
          g.drawString(strings[59], 2, 35 + this.textOffsetY, ANCHOR_TOP_LEFT);

          g.drawString(strings[60], 2, 35 + this.textOffsetY + (this.lineHeight + 2), ANCHOR_TOP_LEFT);

          g.drawString(new StringBuffer().append(strings[61]).append(strings[62]).toString(), 2, 35 + (this.lineHeight + 2) + this.textOffsetY + (this.lineHeight + 2), ANCHOR_TOP_LEFT);

          for (int i = 0; i < 3; i++) {
            g.drawString(strings[(63 + i)], 2, 35 + (this.lineHeight + 2) * (3 + i) + this.textOffsetY, ANCHOR_TOP_LEFT);
          }

          if (this.gameType == 4) {
            g.drawString(strings[66], 2, 35 + (this.lineHeight + 2) * 7 + this.textOffsetY, ANCHOR_TOP_LEFT);

            g.drawString(strings[67], 2, 35 + (this.lineHeight + 2) * 8 + this.textOffsetY, ANCHOR_TOP_LEFT);

            g.drawString(strings[68], 2, 35 + (this.lineHeight + 2) * 9 + this.textOffsetY, ANCHOR_TOP_LEFT);
          }
          else
          {
            g.drawString(new StringBuffer().append(strings[66]).append(strings[67]).toString(), 2, 35 + (this.lineHeight + 2) * 7 + this.textOffsetY, ANCHOR_TOP_LEFT);

            g.drawString(strings[68], 2, 35 + (this.lineHeight + 2) * 8 + this.textOffsetY, ANCHOR_TOP_LEFT);
          }
        }
      } else {
        // 翻页箭头闪烁
        if (this.animTick % 6 > 3) {
          if (this.helpPage > 0)
            drawImageRegion(g, this.images[1], 10, 5, 43, 47, 5, 5);

          if (this.helpPage < this.maxHelpPage)
            drawImageRegion(g, this.images[1], 156, 5, 59, 47, 5, 5);
        }

        // 帮助文字以 "&" 分行
        int pos = -1;

        // Each text page draws exactly linesPerPage (11) lines.
        for (int line = 0; line < linesPerPage; ) {
          // Page 1 reads helpLines[0], so helpPage must stay within 1..6 in this branch.
          String str = this.helpLines[(this.helpPage - 1)];
          pos++;
          // The start index is read before the assignment stores the next "&" position in pos, so
          // each line runs up to its "&". The pos++ above then skips that "&". A page with fewer
          // than 11 "&"-terminated segments makes indexOf return -1, and substring then throws.
          g.drawString(str.substring(pos, pos = this.helpLines[(this.helpPage - 1)].indexOf("&", pos)), 4, 25 + line * (this.lineHeight + 2) + 10, ANCHOR_TOP_LEFT);

          line++;
        }
      }

      // Page 0 can only move forward, so it shows just the right arrow.
      if ((this.animTick % 6 > 3) && (this.helpPage == 0))
        drawImageRegion(g, this.images[1], 156, 5, 59, 47, 5, 5);
    }

    /**
     * Draws a black box with straight edges inset 3 pixels at each end, leaving room for the four
     * 4x4 corner cells from images[1]. Widths or heights under 8 make the edges cross.
     */
    private void drawFrame(Graphics g, int x, int y, int width, int height)
    {
      g.setColor(0);
      g.fillRect(x + 1, y + 1, width - 2, height - 1);

      g.setColor(146, 146, 171);
      g.drawLine(x + 3, y, x + width - 4, y);

      g.drawLine(x + 3, y + height, x + width - 4, y + height);

      g.drawLine(x, y + 3, x, y + height - 3);

      g.drawLine(x + width - 1, y + 3, x + width - 1, y + height - 3);

      drawImageRegion(g, this.images[1], x, y, 43, 79, 4, 4);

      drawImageRegion(g, this.images[1], x + width - 4, y, 47, 79, 4, 4);

      drawImageRegion(g, this.images[1], x, y + height - 3, 43, 83, 4, 4);

      drawImageRegion(g, this.images[1], x + width - 4, y + height - 3, 47, 83, 4, 4);
    }

    /**
     * A value of cmdNone (-1) leaves that soft key without a label.
     */
    private void setKeys(int left, int right)
    {
      this.leftSoftKey = this.cmdNone;
      this.rightSoftKey = this.cmdNone;
      if (left != this.cmdNone) this.leftSoftKey = left;
      if (right != this.cmdNone) this.rightSoftKey = right;
    }

    private void drawKeyLabels(Graphics g)
    {
      g.setColor(5083448);
      // The soft-key bar lies below y 189, outside the clip every other drawing uses. The clip is
      // restored at the end.
      g.setClip(0, 189, 176, this.lineHeight * 2);

      g.fillRect(0, 189, 176, this.lineHeight * 2);

      g.setColor(colorWhite);
      // Labels use the medium system font, not the small one used elsewhere.
      g.setFont(Font.getFont(0, 0, 0));
      if (this.leftSoftKey != this.cmdNone) {
        switch (this.leftSoftKey) {
        case 0:
          g.drawString(strings[8], 2, 192, ANCHOR_TOP_LEFT);

          break;
        case 1:
          g.drawString(strings[9], 2, 192, ANCHOR_TOP_LEFT);

          break;
        case 2:
          g.drawString(strings[6], 2, 192, ANCHOR_TOP_LEFT);

          break;
        case 3:
          g.drawString(strings[12], 2, 192, ANCHOR_TOP_LEFT);

          break;
        case 4:
          g.drawString(strings[10], 2, 192, ANCHOR_TOP_LEFT);

          break;
        case 5:
          g.drawString(strings[11], 2, 192, ANCHOR_TOP_LEFT);

          break;
        case 6:
          g.drawString(strings[13], 2, 192, ANCHOR_TOP_LEFT);

          break;
        case 7:
          g.drawString(strings[14], 2, 192, ANCHOR_TOP_LEFT);

          break;
        case 8:
          g.drawString(strings[15], 2, 192, ANCHOR_TOP_LEFT);

          break;
        case 9:
          g.drawString(strings[16], 2, 192, ANCHOR_TOP_LEFT);
        }

      }

      // Codes 1 and 6 draw no right-side label.
      if (this.rightSoftKey != this.cmdNone)
        switch (this.rightSoftKey) {
        case 0:
          g.drawString(strings[8], 174, 192, ANCHOR_TOP_RIGHT);

          break;
        case 2:
          g.drawString(strings[6], 174, 192, ANCHOR_TOP_RIGHT);

          break;
        case 3:
          g.drawString(strings[12], 174, 192, ANCHOR_TOP_RIGHT);

          break;
        case 4:
          g.drawString(strings[10], 174, 192, ANCHOR_TOP_RIGHT);

          break;
        case 5:
          g.drawString(strings[11], 174, 192, ANCHOR_TOP_RIGHT);

          break;
        case 7:
          g.drawString(strings[14], 174, 192, ANCHOR_TOP_RIGHT);

          break;
        case 8:
          g.drawString(strings[15], 174, 192, ANCHOR_TOP_RIGHT);

          break;
        case 9:
          g.drawString(strings[16], 174, 192, ANCHOR_TOP_RIGHT);
        case 1:
        case 6:
        }

      g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
    }

    /**
     * Clips to the destination rectangle and shifts the whole image so that source point (srcX,
     * srcY) lands on (x, y), which draws one cell of a sprite sheet. A negative w or h means the
     * full image size. The clip is always reset to the 176x189 play area afterwards, so any clip
     * set before this call is lost.
     */
    private void drawImageRegion(Graphics g, Image img, int x, int y, int srcX, int srcY, int w, int h) {
      if (w < 0) {
        w = img.getWidth();
      }
      if (h < 0) {
        h = img.getHeight();
      }
      g.setClip(x, y, w, h);
      g.drawImage(img, x - srcX, y - srcY, ANCHOR_TOP_LEFT);
      g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
    }

    private void clearScreen(Graphics g) {
      g.setColor(0);
      // Stages 200 and 0 also clear the 20-pixel strip below the play area.
      if ((this.screenState == 200) || (this.screenState == 0)) {
        g.fillRect(0, 189, 176, 20);
      }
      g.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
      g.setFont(Font.getFont(0, 0, 8));
    }

    private void drawDigit(Graphics g, int x, int y, int digit, int len) {
      // Digit cells on images[1] are 6 pixels wide, and len picks the row at len*7+27. The height
      // is 7 - len/2 in integer maths, so len 0 or 1 gives 7 and len 2 gives 6. For example,
      // digit 3 with len 1 reads a 6x7 cell at (18, 34).
      drawImageRegion(g, this.images[1], x, y, digit * 6, len * 7 + 27, 6, 7 - len / 2);
    }

    /**
     * The test is strictly open: center 50 with range 10 accepts 41..59. When stage is 8 and
     * the current entity is activeSlot2[0], the range doubles, so it accepts 31..69.
     */
    private boolean inRange(int center, int value, int range) {
      if ((this.stage == 8) && 
        (this.currentEntity == this.activeSlot2[0])) {
        range *= 2;
      }

      if ((center - range < value) && (value < center + range)) return true;
      return false;
    }

    /**
     * t is a percentage. The product is taken before the division, so precision is kept, and the
     * result truncates toward zero. For example, a=10, b=30, t=50 gives 20.
     */
    private int lerp(int a, int b, int t) {
      return a + (b - a) * t / 100;
    }

	/** Counts a combo hit and updates the combo display values.
	 * @param key	Player-Input.
	 * @param number	Number of nth-Unit. */
	private void updateCombo(int key, int number) {
		// A hit counts only once per set flag, which is cleared here.
		if (comboStats[2] == 1) {
			comboStats[2] = 0;
			if (key != Canvas.KEY_NUM6) {
				comboStats[0] = 10;
				}
			else comboStats[0] = 25;
			
			if (comboStats[0] > 0) {
				// The combo stops at 99; the bar gains the combo count, so a 5 combo adds 5, up to
				// barValues[2].
				if (comboStats[1] < 99) {
					comboStats[1]++;
					barValues[1] += comboStats[1];
					if (barValues[1] > barValues[2]) barValues[1] = barValues[2];
					}
				// Every tenth hit shows a tier: 0 up to 10, 1 up to 20, 2 above.
				if (comboStats[1] % 10 == 0) {
					comboStats[8] = 10;
					if (comboStats[1] <= 10) comboStats[9] = 0;
					else if (comboStats[1] <= 20) comboStats[9] = 1;
					else comboStats[9] = 2;
					}
				}
			else comboStats[1] = 1;
			// Split for display: 37 gives 3 and 7.
			comboStats[3] = comboStats[1] / 10;
			comboStats[4] = comboStats[1] % 10;
			// The display x lies midway between the unit and the player.
			comboStats[5] = (posX[number]+posX[0]) / 2;
			comboStats[6] = key;
			comboStats[7] = posY[0];
			if (bestTime < comboStats[1]) bestTime = comboStats[1];
			}
		}
	/** Damages the player with the attack of the given unit.
	 * @param number	Number of nth-Unit. */
	private void damagePlayer(int number) {
		int damage = 0, damageX = 1, damageY = 1;
		// No damage while the player is in state 101 or 70, is off the ground, or the screen state
		// is not 18.
		if (actionState[0] != 101 && actionState[0] != 70 && altitude[0] <= 0 && screenState == 18) {
			switch (entityTypes[number]) {
				case 5 : {
					// Bonus adds 10 per point, capped at 50, so damage runs from 50 to 100; a
					// bonus of 3 gives 80.
					damage = 50 + (10 * bonusValues[1] > 50 ? 50 : 10 * bonusValues[1]);
					break;
					}
				case 6 : {
					// Stages below 3 deal 100 plus at most 100 more, later stages 300 plus at most
					// 300 more; with bonus 2 on stage 4 this is 300 + 120 = 420.
					damage = (stage < 3 ? 100 + (20 * bonusValues[1] > 100 ? 100 : 20 * bonusValues[1]) : 300 + (60 * bonusValues[1] > 300 ? 300 : 60 * bonusValues[1]));
					break;
					}
				case 10 : {
					damage = (altitude[0] == 0 ? 10 : 0);
					break;
					}
				case 20 : {
					damage = 20 + (4 * bonusValues[1] > 20 ? 20 : 4 * bonusValues[1]);
					break;
					}
				case 23 : {
					damage = 10 + (2 * bonusValues[1] > 10 ? 10 : 2 * bonusValues[1]);
					break;
					}
				
				case 31 : case 32 : case 33 : case 34 : case 35 : case 36 : {
					damage = typeDamage[entityTypes[number] - 31];
					break;
					}
					
				case 37  : case 38 : case 39 : {
					if (entityTypes[number] == 39) {
						damageX = 3; damageY = 2;
						}
					// Type 39 deals three halves of the base value, multiplied before the integer
					// division; a typeDamage[6] of 40 gives 60.
					damage = (actionState[number] == 601 ? typeDamage[7]*damageX/damageY : typeDamage[6]*damageX/damageY);
					break;
					}
				}
			
			health[0] -= damage;
			
			// Health is clamped to 0 and state 101 is entered, which also stops advanceTime from
			// running the counters.
			if (health[0] <= 0) {
				health[0] = 0;
				actionState[0] = 101;
				altitude[0] = 0;
				slotTimer[0] = 20;
				animFrame[0] = 20;
				animTick = 0;
				}
			else animPhase[0] = 1;
			}
		}
	/** Takes damage from a unit's health and handles its defeat.
	 * @param number	Number of nth-Unit. */
	private void damageEntity(int number, int daman) {	
		health[number] -= daman;
		
		if (health[number] <= 0) {
			// Types up to 25 enter defeat state 960 and leave the explosion position, relative to
			// the scroll offset, in columnStates 10-11.
			if (entityTypes[number] <= 25) {
				altitude[number] = 0;
				actionState[number] = 960;
				
				columnStates[10] = posX[number] - offsetX; columnStates[11] = posY[number];
				animPhase[number] = 30;
				slotTimer[number] = 30;
			
			} else {
				if (number == 0) {
					health[0] = 0;
					actionState[0] = 101;
					slotTimer[0] = 20;
					animFrame[0] = 20;
					animTick = 0;
					}
				else if (selectedIndex == number)
					selectedIndex = -1;
				}
			}
		}
		
	/** Damages the player when it stands in the swipe area of the special unit.
	 * @param baseX	Base X of the swipe.
	 * @param baseY	Base Y of the swipe.
	 * @param range	Attack range. */
	private void attemptSwipe(int baseX, int baseY, int range) {
		if (inRange(posY[0], baseY, range)) {
			
			int newX;
			// The swipe area is centred half a range in front of the unit: baseX 100, range 40,
			// facing left gives a centre of 80 and a reach of 20 plus the player's half width.
			if (facing[specialSlot] == 2)	newX = baseX-range / 2;
			else newX = baseX+range / 2;
	
			if (inRange(posX[0], newX, range / 2 + halfWidths[0])  && altitude[0] < 20) {
				damagePlayer(specialSlot);
				// The push is 50 minus the unit's timer, so a timer of 30 pushes by 20.
				if (facing[specialSlot] == 2)
					columnStates[1] -= 50 - slotTimer[specialSlot];
				else
					columnStates[1] += 50 - slotTimer[specialSlot];
					
				actionState[specialSlot] = 82;
				slotTimer[specialSlot] = 14;
				animFrame[specialSlot] = 29;
				}
			}
		}
	/** Damages the player when it stands in front of the given unit.
	 * @param number	Number of nth-Unit.
	 * @param x	Width of the attack.
	 * @param range	Vertical Range. */
	private void attackIfInRange(int number, int x, int range) {
		if (inRange(posY[0], posY[number], range) && altitude[0] < 5) {
		
			int newX;
			
			if (facing[number] == 2) newX = posX[number]-x / 2;
			else newX = posX[number]+x / 2;
	
			if( inRange(posX[0], newX, x / 2  + halfWidths[0]) && altitude[0] < 20) 
				damagePlayer(number);
			}
		}
		
	/** Hits the units in front of the player for the given attack key.
	 * @param key	Player-Input. */
	private void alertNearby(int key) {
		int bodyOffset = 0, daman = 0;

		// The attack edge is 15 past the player's front; with a facing other than 1 or 2 it stays
		// 0.
		if (facing[0] == 2)	bodyOffset = posX[0] - halfWidths[0] - 15;
		else if (facing[0] == 1) bodyOffset = posX[0] + halfWidths[0] + 15;				

		// Stored before the screen-state check, so digits[0] is updated even in state 7.
		digits[0] = bodyOffset;
		
		if (screenState == 7) return;
			
		for(int i = 1; i < count; i++) {
			int handOffsetX = 0;
			currentEntity = i;
			// On stage 8 the unit in activeSlot2[0] is hit from 11 further away.
			if (stage == 8 && currentEntity == activeSlot2[0]) handOffsetX = 11;
				if (actionState[i] != 99 && health[i] > -500 && 
				inRange(posY[i], posY[0], 13) && altitude[i] < 30) {
					// True when the unit lies between the player and the attack edge, on either
					// side.
					if ((posX[i] + handOffsetX > posX[0] && posX[i] < bodyOffset) ||
					(posX[i] - handOffsetX < posX[0] && posX[i] > bodyOffset)) {
						// Only types above 25 count toward the combo; 11-25 are hit without it,
						// and 10 and below are ignored.
						if (entityTypes[i] > 25) {
							
							updateCombo(key, i);
							
							switch (key) {
								// 51 to 54 equal Canvas.KEY_NUM3 to KEY_NUM6.
								case 51 : case 52 : {
									playSound(1);
									damageEntity(i, moveDamage[8]);
											
									// Checked after damageEntity, so a unit brought below 0 health
									// is knocked down.
									if( altitude[i] > 0 || health[i] < 0) {
											// 3 minus the player's facing turns 1 into 2 and back,
											// so the unit faces the player.
											facing[i] = 3-facing[0];
											actionState[i] = 40;
											slotTimer[i] = 13;
											counts[i] = 1;
											}
									else {
										facing[i] = 3-facing[0];
										
										// A second light hit on a unit in state 60 pushes it 20
										// away from the player.
										if (actionState[i] == 60) {
										actionState[i] = 61;
											slotTimer[i] = 2;
											
											if (facing[i] == 2) posX[i] += 20;
											else posX[i] -= 20;
											
											clampPosition(i);
											}
										else {
											actionState[i] = 60;
											slotTimer[i] = randomRange(7, 12);
											}
											counts[i] = 1;
										}
									
										break;
									}

								case 53 : {
									daman = moveDamage[3];
									damageEntity(i, daman);
									playSound(1);
									facing[i] = 3-facing[0];
								
									if (altitude[i] > 0) {
										facing[i] = 3-facing[0];
										actionState[i] = 40;
										slotTimer[i] = 13;	
										counts[i] = 2;
										}
									else {
										actionState[i] = 40; 
										counts[i] = 1;
										slotTimer[i] = 13;
										}
									
									break;
									}
								
								case 54 : {
									daman = moveDamage[7];
									damageEntity(i, daman);
									playSound(1);
									actionState[i] = 72; slotTimer[i] = 3+randomRange(0, 4);
									
									altitude[i] += 40; counts[i] = 1;
									break;
									}
								}
						} else if (entityTypes[i] > 10) {
							playSound(1);
							actionState[i] = 62;
							animPhase[i] = 5;
							slotTimer[i] = randomRange(2, 6);
							
							switch (key) {
								case 51 : case 52 : {
									daman = moveDamage[8]; break; }
								case 53 : {
									daman = moveDamage[3]; 
									animPhase[i] = 6; break; }
								case 54 : {
									daman = moveDamage[7]; 
									animPhase[i] = 10; break; }
								}
								
							if (entityTypes[i] == 25) counts[i] = 1;
							else counts[i] = slotTimer[i];
							// Called after the state is set, so a defeat state 960 from
							// damageEntity replaces state 62.
							damageEntity(i, daman);
							}
						}
				
			}
		
		}
		if (randomRange(0, 3) == 0) playSound(-1);
		}
		
	/** Hits the units between the player and the position in barValues[3]. */
	private void knockbackNearby() {
		int face = 0, range = 0;
		
		if (facing[0] == 2)	face = posX[0] - halfWidths[0];
		else face = posX[0] + halfWidths[0];
						
		if (screenState == 7) return;
		
		for (int i = 1; i < count; i++) {
			if (inRange(posY[i], posY[0], 13)) {
				if (actionState[i] != 99 && altitude[i] < 35 && health[i] > -500) {
					// A unit is hit when its width overlaps the span from the player to
					// barValues[3], or its centre lies between the front edge and barValues[3].
					if ((Math.min(barValues[3], posX[0])-range < posX[i]+halfWidths[i] && Math.max(posX[0], barValues[3])+range > posX[i]-halfWidths[i]) ||
						(posX[i] >= face && posX[i] <= barValues[3]) || (posX[i] <= face && posX[i] >= barValues[3])) {
								
						if (entityTypes[i] > 25) {
							// The action state is passed as the key, so the KEY_NUM6 check in
							// updateCombo compares it with 54.
							updateCombo(actionState[0], i);
							
							facing[i] = 3-facing[0];
							actionState[i] = 40;
							counts[i] = 1;
							slotTimer[i] = 13;
							} 
						else if (entityTypes[i] > 10) {
							if (altitude[i] < 30) {
								actionState[i] = 62;
								animPhase[i] = 5;
								
								if (entityTypes[i] == 25) {
									slotTimer[i] = 1;
									counts[i] = 1;
									}
								else {
									slotTimer[i] = 5;
									counts[i] = 5;
									}
								}
							}
						
						playSound(1);
						// Applies to every unit in the span, after its state is set, so defeat of
						// types up to 25 overrides that state.
						damageEntity(i, moveDamage[6]);
						}
					}
				}
			}
		}
	/** Knocks back any Unit in range of the given unit.
	 * @param number	Number of nth-Unit.
	 * @param handOffsetX	Reach. */
	private void pushAway(int number, int handOffsetX) {
		for (int i = 1; i < count; i++) {	
			if (i != number) {
				int handOffset =  0; 
				currentEntity = i;
				
				if (stage == 8 && currentEntity == activeSlot2[0]) handOffset = 11;
				
				if (actionState[i] != 99 && inRange(altitude[i], altitude[number], 20) && (
					(posX[i] + handOffset < handOffsetX && posX[i] > posX[number]) || (posX[i] - handOffset> handOffsetX && posX[i] < posX[number])) &&  
					inRange(posY[i], posY[number], 10)) {
					updateCombo(actionState[0], i);
					facing[i] = facing[number];
					if (dodging) damageEntity(i, moveDamage[4]);
					else damageEntity(i, moveDamage[9]);
					
					if (entityTypes[i] > 25) {
						actionState[i] = 72;
						playSound(1);
						// Timer and lift grow with distance: a unit 45 away gets 4 + 2 = 6.
						slotTimer[i] = Math.abs(posX[number]-posX[i])/10 + 2;
						altitude[i] += Math.abs(posX[number]-posX[i])/10 + 2;
						counts[i] = 1;
						} 
					else if (entityTypes[i] > 10) {
						actionState[i] = 62;
						slotTimer[i] = 12;
						
						if (entityTypes[i] == 25) counts[i] = 1;
						else counts[i] = 5;
						animPhase[i] = 12;
						// Types 11-25 take moveDamage[4] here on top of the damage above, after the
						// state is set, so a defeat state 960 replaces state 62.
						damageEntity(i, moveDamage[4]);
						}
					}
				}
			}
		}
		
	/** Advances the counters and adds the experience for the given unit's type.
	@param number	Number of nth-Unit. */
	private void advanceTime(int number) {
		int scoreGain = 0;
		
		if (actionState[0] != 101) {
			enemiesLeft[0]--;
		
			scoreDigits[2]++;
		
			// Each place carries at 1000, so 999 in scoreDigits[2] rolls to 0 and adds one to
			// scoreDigits[1]; scoreDigits[0] has no limit.
			if (scoreDigits[2] > 999) {
				scoreDigits[2] = 0;
				scoreDigits[1]++;
				if (scoreDigits[1] > 999) {
					scoreDigits[1] = 0;
					scoreDigits[0]++;
					}
				}
			
			// Only the step that reaches exactly 0 sets a flag; later values go below 0 without
			// setting it again.
			if (enemiesLeft[0] == 0) {
				if (gameMode == 10) {
					if (stage != 2 && stage != 5 && stage != 8) stageFinished = 1;
							else bossPending = 1;
					}
				else stageFinished = 1;
				}
					
			switch (entityTypes[number]) {
				case 31 : case 32 : {
					// Type 35 on stage 4 gains 8 + 20 = 28; type 39 at level 12 would gain 102 and
					// is capped to 100 below.
					scoreGain = (gameMode == 10 ? stage : survivalRound);
					scoreGain = 1 + 2*scoreGain;
					break; 
					}
				case 33 : {
					scoreGain = (gameMode == 10 ? stage : survivalRound);
					scoreGain = 2 + 2*scoreGain;
					break; 
					}
				case 34 : {
					scoreGain = (gameMode == 10 ? stage : survivalRound);
					scoreGain = 5 + 5*scoreGain;
					break; 
					}
					
				case 35 : {
					scoreGain = (gameMode == 10 ? stage : survivalRound);
					scoreGain = 8 + 5*scoreGain;
					break;
					}
				case 36 : {
					scoreGain = (gameMode == 10 ? stage : survivalRound);
					scoreGain = 10 + 5*scoreGain;
					break;
					}
					
				case 37 : {
					scoreGain = (gameMode == 10 ? stage : survivalRound);
					scoreGain = 15 + 6*scoreGain;
					break;
					}
				case 38 : {
					scoreGain = (gameMode == 10 ? stage : survivalRound);
					scoreGain = 20 + 6*scoreGain;
					break;
					}
				case 39 : {
					scoreGain = (gameMode == 10 ? stage : survivalRound);
					scoreGain = 30 + 6*scoreGain;
					break;
					}	
					
				default : scoreGain = 0;
				}
				
			if (scoreGain > 100) scoreGain = 100;
			scores[1] += scoreGain;
		
			if (scores[2] <= scores[1]) {
				/* Player obtain new level. */
				playSound(5);
				cooldown = 5;
				health[0] = barValues[0];
				barValues[1] = barValues[2];
				// XP above the threshold carries into the next level.
				scores[1] = scores[1]-scores[2];
				
				explosionState[0] = 20;
				explosionState[1] = posX[0]; explosionState[2] = posY[0];
				
				itemCounts[8] = 0;
				itemCounts[9] = 1;
				
				// itemCounts[9] is the loop index; it sums INDEX 1-7 into INDEX 8 and ends at 8.
				while (itemCounts[9] < 8) {
					itemCounts[8] += itemCounts[itemCounts[9]];
					itemCounts[9]++;
					}
				
				// The level stops at 50; after that XP is reset to 0 on each level-up.
				if (scores[0] < 50) {
					scores[0]++;
					initLimits();
					}
				else scores[1] = 0;
				
				if (scores[3] < 99) scores[3]++;
				if (scores[1] < 0) scores[1] = 0;
				}
			}
		}
	
	private void chooseIdleState() {
		selectedIndex = -1;
		
		// The scan runs two slots past count, so count must stay at or below 7 for the arrays of
		// 10; the last slot in state 31 wins.
		for (int i = 0; i <= count+2; i++)
			if (actionState[i] == 31)
				selectedIndex = i;
			
		if (selectedIndex > -1) {
			actionState[0] = 13;
			slotTimer[0] = 4;
			}
		else {
			actionState[0] = 12 ;
			slotTimer[0] = 4;
			}
		}
	
	/** Moves the player's action on to its next state. */
	private void updateStateTransition() {
		// State 20 advances only on screen 7 or with itemCounts[6] above 0; the screen state is
		// saved before switching to 19.
		if (actionState[0] == 20 && (screenState == 7 || itemCounts[6] > 0)) {
			actionState[0] = 21;
			
			playSound(2);
			counts[0] = 4;
			knockbackNearby();
			
			nextState = screenState;
			screenState = 19;
			}
		else if (actionState[0] == 51 && slotTimer[0] < 3) {
			slotTimer[0] = 4;
			animFrame[0] = 17;
			actionState[0] = 52;	
			}
		else if (slotTimer[0] < 3){
			slotTimer[0] = 4;
			animFrame[0] = 13;
			counts[0] = 1;
			actionState[0] = 51;
			}
		}

	/** Makes waypoints for spawned Unit. */
	private void spawnWaypoints() {
		// Runs only when the slot is free, so a unit already there keeps its waypoints.
		if (entityTypes[waypointSlot] == 0) {
			int randomNum = randomRange(0, 10), baseNumber = 30;
			
			if (randomRange(0, 2) == 0) baseNumber = 30;
			else baseNumber = -30;
			
			// Points 0 and 4 mirror each other around the player, 1-3 lie at quarters, and 5 lies
			// a quarter past 4: posX 100 and offset 30 give 130, 115, 100, 85, 70, 55.
			frameStateA[0] = posX[0] + baseNumber;
			frameStateA[4] = posX[0] - baseNumber;
			
			if (randomRange(0, 2) == 0) baseNumber = 10 - randomNum;
			else baseNumber = -10 + randomNum;
			
			frameStateB[0] = posY[0] + baseNumber;
			frameStateB[4] = posY[0] - baseNumber;
			
			frameStateA[1] = frameStateA[0] + (frameStateA[4] - frameStateA[0])/4;
			frameStateB[1] = frameStateB[0] + (frameStateB[4] - frameStateB[0])/4;
			
			frameStateA[2] = frameStateA[0] + (frameStateA[4] - frameStateA[0])/2;
			frameStateB[2] = frameStateB[0] + (frameStateB[4] - frameStateB[0])/2;
			
			frameStateA[3] = frameStateA[0] + (frameStateA[4] - frameStateA[0])*3/4;
			frameStateB[3] = frameStateB[0] + (frameStateB[4] - frameStateB[0])*3/4;
			
			frameStateA[5] = frameStateA[0] + (frameStateA[4] - frameStateA[0])*5/4;
			frameStateB[5] = frameStateB[0] + (frameStateB[4] - frameStateB[0])*5/4;
			
			// Only the y-positions are clamped to the allowed band; x-positions are left as
			// computed.
			for (int i = 0; i < 6; i++) {
				if (frameStateB[i] < minY) frameStateB[i] = minY;
				else if (frameStateB[i] > maxY) frameStateB[i] = maxY;
				}
				
			slotTimer[waypointSlot] = 6;
			animFrame[waypointSlot] = 0;
			entityTypes[waypointSlot] = 5;
			actionState[waypointSlot] = 80;
			health[waypointSlot] = 2;
		}
	}

	/** Spawns the special unit at the given position.
	 * @param x	Target's relative x-position.
	 * @param y	Target's relative y-position.
	 * @param dir	Target's direction. */
	private void initSpecialEntity(int x, int y, int dir) {
	// A special unit already present is not reset by another call.
	if (entityTypes[specialSlot] != 6) {
		entityTypes[specialSlot] = 6;
		actionState[specialSlot] = 81;
		slotTimer[specialSlot] = 50;
		posX[specialSlot] = x;
		posY[specialSlot] = y;
		direction[specialSlot] = dir;
		altitude[specialSlot] = 0;
		facing[specialSlot] = dir;
		counts[specialSlot] = 0;
		health[specialSlot] = 0;
		
		for (int i = 0; i < 6; i++)
			columnStates[i] = 0;
		
		// The swipe offset starts 34 toward the facing direction.
		if (facing[specialSlot] == 2)
			columnStates[1] = 0 - 34;
		else
			columnStates[1] = 0 + 34;
			}
		}
	
	/** Turns the unit towards the player and sets it to state 12.
	 * @param number	Number of nth-Unit. */
	private void setChasing(int number) {
		actionState[number] = 12;
		
		// A unit at the player's x faces right.
		if (posX[number] - posX[0] > 0) {
			facing[number] = 2;
			direction[number] = 2;
			}
		else {
			facing[number] = 1;
			direction[number] = 1;
			}
			
			slotTimer[number] = 5;
		}
		
	/** Returns the zone (0-8) of a 3x3 grid around the player that the unit is in.
	 * @param number	Number of nth-Unit. */
	private int getRelativeZone(int number) {
		int offsetX, offsetY;
		
		if (posX[number] < posX[0] - 30) offsetX = 0;
		else if (posX[number] > posX[0] + 30) offsetX = 2;
		else offsetX = 1;
			
		if (posY[number] < posY[0] - 10) offsetY = 0;
		else if (posY[number] > posY[0] + 10) offsetY = 2;
		else offsetY = 1;
			
		// Bands are 30 wide in x and 10 in y: left and above gives 0, same spot gives 4, right and
		// below gives 8.
		return (offsetX + (offsetY * 3));
		}
	/** Waypoint x-positions.
	@see #spawnWaypoints() */
	private int[] frameStateA = new int[6];
	/** Waypoint y-positions.
	@see #spawnWaypoints() */
	private int[] frameStateB = new int[6];

   /**
    * Picks the next actionState, slotTimer, facing and direction for one slot from a random roll.
    * Rolls below the lowest cut-off approach or attack; higher rolls idle, move vertically or
    * wander.
    */
   private void decideAction(int entityIndex) {
      int threshold;
      // Type 5 becomes type 0 and takes no action on this call. Types 0, 23 and 25 return below
      // without changing anything.
      if (this.entityTypes[entityIndex] == 5) {
         this.entityTypes[entityIndex] = 0;
      } else {
         switch(this.entityTypes[entityIndex]) {
         case 31:
         case 32:
         case 33:
            // Per-type range: 31..33 give 70, 80 and 90; 34 and 35 give 80 and 90; 36 gives 95;
            // every other type gives 100. All branch cut-offs below are measured down from this
            // value.
            threshold = 70 + 10 * (this.entityTypes[entityIndex] - 31);
            break;
         case 34:
         case 35:
            threshold = 80 + 10 * (this.entityTypes[entityIndex] - 34);
            break;
         case 36:
            threshold = 95;
            break;
         default:
            threshold = 100;
         }

         // Each point bonusValues[1] is below 5 narrows the range by 5. The three upper bands keep
         // their width, so only the approach band shrinks: type 31 with a value of 2 drops from 70
         // to 55, and approach needs rand < 30 instead of rand < 45.
         if (this.bonusValues[1] < 5) {
            threshold -= (5 - this.bonusValues[1]) * 5;
         }

         int rand = this.randomRange(0, threshold);
         switch(this.entityTypes[entityIndex]) {
         case 0:
         case 23:
         case 25:
            return;
         case 20:
            int dx = this.posX[0] - this.posX[entityIndex];
            // Type 20 uses its own cut-off of threshold-40. With the default range of 100, rolls
            // of 60 and up take the evade or reposition branches.
            if (rand < threshold - 40) {
               if (dx > 0) {
                  this.facing[entityIndex] = 1;
               } else {
                  this.facing[entityIndex] = 2;
               }

               // Facing 1 means slot 0 lies at larger X. direction uses the same codes, and
               // stepWalk moves 1 toward larger X and 2 toward smaller X.
               this.direction[entityIndex] = this.facing[entityIndex];
               if (Math.abs(this.posY[0] - this.posY[entityIndex]) < 20) {
                  if (Math.abs(dx) < 60) {
                     this.actionState[entityIndex] = 950;
                     this.slotTimer[entityIndex] = 10;
                  } else {
                     this.initSpecialEntity(this.posX[entityIndex], this.posY[entityIndex], this.facing[entityIndex]);
                     this.actionState[entityIndex] = 951;
                     this.slotTimer[entityIndex] = 10;
                  }
               } else {
                  this.actionState[entityIndex] = 12;
                  this.slotTimer[entityIndex] = this.randomRange(1, 3);
                  if (this.posY[entityIndex] > this.posY[0]) {
                     this.direction[entityIndex] = 3;
                  } else {
                     this.direction[entityIndex] = 4;
                  }
               }
            } else if (Math.abs(this.posX[0] - this.posX[entityIndex]) < 60) {
               if (this.facing[0] == this.facing[entityIndex]) {
                  this.initSpecialEntity(this.posX[entityIndex], this.posY[entityIndex], this.facing[entityIndex]);
                  this.actionState[entityIndex] = 951;
                  this.slotTimer[entityIndex] = 10;
               } else {
                  switch(this.getRelativeZone(entityIndex)) {
                  case 0:
                  case 3:
                  case 6:
                     this.facing[entityIndex] = 1;
                     this.direction[entityIndex] = 2;
                     this.actionState[entityIndex] = 12;
                     this.slotTimer[entityIndex] = this.randomRange(5, 8);
                     break;
                  case 1:
                  case 4:
                  case 7:
                  default:
                     this.facing[entityIndex] = 2;
                     this.direction[entityIndex] = 1;
                     this.actionState[entityIndex] = 950;
                     this.slotTimer[entityIndex] = 10;
                     break;
                  case 2:
                  case 5:
                  case 8:
                     this.facing[entityIndex] = 2;
                     this.direction[entityIndex] = 1;
                     this.actionState[entityIndex] = 12;
                     this.slotTimer[entityIndex] = this.randomRange(5, 8);
                  }
               }
            } else {
               if (this.posX[entityIndex] > this.posX[0]) {
                  this.facing[entityIndex] = 2;
               } else {
                  this.facing[entityIndex] = 1;
               }

               this.direction[entityIndex] = this.facing[entityIndex];
               this.actionState[entityIndex] = 950;
               // Closing-in time is one tick per 10 px of horizontal gap, capped at 30. Gaps here
               // are at least 60, so this gives 6 to 30; a gap of 250 gives 25.
               this.slotTimer[entityIndex] = Math.min(Math.abs(this.posX[entityIndex] - this.posX[0]) / 10, 30);
            }

            // This hit test only runs while closing in (state 950). It needs posY[0] strictly
            // between posY-50 and posY+10, and posX[0] above posX-40 and at most posX+50. The box
            // is the same for both facings.
            if (this.actionState[entityIndex] == 950 && this.posY[entityIndex] - 20 - 30 < this.posY[0] && this.posY[entityIndex] - 20 + 30 > this.posY[0] && this.posX[entityIndex] - 10 - 30 < this.posX[0] && this.posX[entityIndex] + 10 + 40 >= this.posX[0]) {
               this.damagePlayer(entityIndex);
            }
            break;
         default:
            if (rand < threshold - 25) {
               switch(this.getRelativeZone(entityIndex)) {
               case 0:
               case 2:
                  this.actionState[entityIndex] = 12;
                  this.slotTimer[entityIndex] = this.randomRange(2, 4);
                  this.direction[entityIndex] = 4;
                  // 3 - facing swaps 1 and 2, turning this slot opposite to slot 0.
                  this.facing[entityIndex] = 3 - this.facing[0];
                  break;
               case 1:
               case 7:
                  this.actionState[entityIndex] = 12;
                  this.direction[entityIndex] = 3 - this.facing[entityIndex];
                  this.slotTimer[entityIndex] = this.randomRange(4, 8);
                  break;
               case 3:
               case 4:
               case 5:
                  switch(this.entityTypes[entityIndex]) {
                  case 31:
                     // State 300 is chosen only in screen state 18 and only while the slot is
                     // between offsetX and offsetX+176. Otherwise the slot falls back to
                     // setChasing.
                     if (this.screenState == 18 && this.posX[entityIndex] > this.offsetX && this.posX[entityIndex] < 176 + this.offsetX) {
                        this.actionState[entityIndex] = 300;
                        this.slotTimer[entityIndex] = 15;
                        if (this.posX[entityIndex] > this.posX[0]) {
                           this.facing[entityIndex] = 2;
                           this.direction[entityIndex] = 2;
                        } else {
                           this.facing[entityIndex] = 1;
                           this.direction[entityIndex] = 1;
                        }
                     } else {
                        this.setChasing(entityIndex);
                     }
                     break;
                  case 32:
                  case 33:
                  case 36:
                     if (this.posX[entityIndex] > this.offsetX && this.posX[entityIndex] < 176 + this.offsetX) {
                        if (this.entityTypes[entityIndex] == 36) {
                           this.actionState[entityIndex] = 410;
                           this.counts[entityIndex] = 8;
                           this.slotTimer[entityIndex] = 8;
                        } else {
                           this.actionState[entityIndex] = 500;
                           int num;
                           int den;
                           if (this.entityTypes[entityIndex] == 32) {
                              num = 2;
                              den = 3;
                           } else {
                              num = 4;
                              den = 3;
                           }

                           // Multiplying before dividing keeps the result exact: 15*2/3 = 10 ticks
                           // for type 32, and 15*4/3 = 20 ticks for type 33.
                           this.counts[entityIndex] = 15 * num / den;
                           this.slotTimer[entityIndex] = 15 * num / den;
                        }

                        if (this.posX[entityIndex] > this.posX[0]) {
                           this.facing[entityIndex] = 2;
                           this.direction[entityIndex] = 2;
                        } else {
                           this.facing[entityIndex] = 1;
                           this.direction[entityIndex] = 1;
                        }
                     } else {
                        this.setChasing(entityIndex);
                     }
                     break;
                  case 34:
                  case 35:
                     if (this.posX[entityIndex] > this.offsetX && this.posX[entityIndex] < 176 + this.offsetX && Math.abs(this.posX[entityIndex] - this.posX[0]) < 60) {
                        this.actionState[entityIndex] = 400;
                        int num;
                        int den;
                        if (this.entityTypes[entityIndex] == 34) {
                           num = 2;
                           den = 3;
                        } else {
                           num = 4;
                           den = 3;
                        }

                        // 10*2/3 truncates to 6 for type 34, and 10*4/3 truncates to 13 for type
                        // 35.
                        this.counts[entityIndex] = 10 * num / den;
                        this.slotTimer[entityIndex] = 10 * num / den;
                        if (this.posX[entityIndex] > this.posX[0]) {
                           this.facing[entityIndex] = 2;
                           this.direction[entityIndex] = 2;
                        } else {
                           this.facing[entityIndex] = 1;
                           this.direction[entityIndex] = 1;
                        }
                     } else {
                        this.setChasing(entityIndex);
                     }
                     break;
                  case 37:
                  case 38:
                  case 39:
                     if (Math.abs(this.posX[entityIndex] - this.posX[0]) < 60) {
                        this.actionState[entityIndex] = 600;
                        this.slotTimer[entityIndex] = 5;
                        if (this.posX[entityIndex] > this.posX[0]) {
                           this.facing[entityIndex] = 2;
                           this.direction[entityIndex] = 2;
                        } else {
                           this.facing[entityIndex] = 1;
                           this.direction[entityIndex] = 1;
                        }
                     } else if (this.entityTypes[entityIndex] > 37 && Math.abs(this.posX[entityIndex] - this.posX[0]) < 100) {
                        this.actionState[entityIndex] = 601;
                        this.slotTimer[entityIndex] = 10;
                        if (this.posX[entityIndex] - this.posX[0] > 0) {
                           this.facing[entityIndex] = 2;
                           this.direction[entityIndex] = 2;
                        } else {
                           this.facing[entityIndex] = 1;
                           this.direction[entityIndex] = 1;
                        }
                     } else {
                        this.setChasing(entityIndex);
                     }
                  }

                  // Applied after whichever branch ran, including setChasing. With bonus 0, type
                  // 34's 6-tick attack drops to 1. Types 37 and above are exempt.
                  if (this.bonusValues[1] < 5 && this.entityTypes[entityIndex] < 37) {
                     this.slotTimer[entityIndex] -= 5 - this.bonusValues[1];
                  }
                  break;
               case 6:
               case 8:
                  this.actionState[entityIndex] = 12;
                  this.slotTimer[entityIndex] = this.randomRange(2, 4);
                  this.direction[entityIndex] = 3;
                  this.facing[entityIndex] = 3 - this.facing[0];
               }
            } else if (rand < threshold - 15) {
               this.actionState[entityIndex] = 10;
               this.slotTimer[entityIndex] = this.randomRange(3, 10);
            } else if (rand < threshold - 5) {
               this.actionState[entityIndex] = 12;
               this.slotTimer[entityIndex] = this.randomRange(6, 10);
               if (this.posY[0] > this.posY[entityIndex]) {
                  this.direction[entityIndex] = 3;
               } else {
                  this.direction[entityIndex] = 4;
               }
            } else {
               this.actionState[entityIndex] = 12;
               this.slotTimer[entityIndex] = this.randomRange(2, 4);
               // Wander steers back from the right, left, top and bottom edge, checked in that
               // order. The 176 and 189 limits are compared against screen-relative positions
               // (offsetX subtracted, viewOffsetY added).
               if (this.posX[entityIndex] - this.offsetX > 176) {
                  this.direction[entityIndex] = 2;
               } else if (this.posX[entityIndex] - this.offsetX < 10) {
                  this.direction[entityIndex] = 1;
               } else if (this.posY[entityIndex] + this.viewOffsetY < 0) {
                  this.direction[entityIndex] = 4;
               } else if (this.posY[entityIndex] + this.viewOffsetY > 189) {
                  this.direction[entityIndex] = 3;
               } else {
                  this.direction[entityIndex] = 1 + this.randomRange(0, 4);
               }
            }

            // Only horizontal moves change facing; vertical moves (3, 4) keep the old facing.
            if (this.direction[entityIndex] == 2 || this.direction[entityIndex] == 1) {
               this.facing[entityIndex] = this.direction[entityIndex];
            }
         }
      }

   }

   /**
    * slotTimer counts down by one per call. Above 4 is the wind-up (frame 14), with the switch to
    * screen state 20 at 5; 4 releases the held slot; below 4 the slot lunges.
    */
   private void performAttack() {
      this.altitude[this.activeSlot] = this.getSin(this.slotTimer[this.activeSlot] * 17) / 2;
      if (this.slotTimer[this.activeSlot] == 4) {
         this.animFrame[this.activeSlot] = 15;
         // The held slot is selectedIndex, except in screen state 7 where it is count + 2. -1
         // means nothing is held, and only a slot in state 31 is released.
         int nextSlot = this.selectedIndex;
         if (this.screenState == 7) {
            nextSlot = this.count + 2;
         }

         if (nextSlot > -1 && this.actionState[nextSlot] == 31) {
            this.selectedIndex = -1;
            this.actionState[nextSlot] = 41;
            this.slotTimer[nextSlot] = 20;
            if (this.facing[nextSlot] == 1) {
               this.posX[nextSlot] += 10;
            } else {
               this.posX[nextSlot] -= 10;
            }

            this.clampPosition(nextSlot);
         }
      } else if (this.slotTimer[this.activeSlot] > 4) {
         if (this.slotTimer[this.activeSlot] == 5) {
            // The current screen state is kept in nextState before it is replaced.
            this.nextState = this.screenState;
            this.screenState = 20;
         }

         this.animFrame[this.activeSlot] = 14;
      } else {
         this.animFrame[this.activeSlot] = 15;
         if (this.facing[this.activeSlot] == 2) {
            // Lunge distance is timer + 4, so timers 3, 2, 1, 0 give 7, 6, 5, 4 px. Facing 2 moves
            // toward larger X here.
            this.posX[this.activeSlot] += this.slotTimer[this.activeSlot] + 2 + 2;
         } else {
            this.posX[this.activeSlot] -= this.slotTimer[this.activeSlot] + 2 + 2;
         }

         this.clampPosition(this.activeSlot);
      }

      this.slotTimer[this.activeSlot]--;
   }

   /**
    * Slot 0's timer drives this sequence. At 20 a held slot goes to state 42 for 15 ticks; above
    * 12 the phase cycles 0..2 with animTick; from 12 down, frame 21 is shown.
    */
   private void tickIntro() {
      if (this.slotTimer[0] == 20) {
         if (this.selectedIndex > -1) {
            this.actionState[this.selectedIndex] = 42;
            this.slotTimer[this.selectedIndex] = 15;
            this.selectedIndex = -1;
         }
      } else if (this.slotTimer[0] > 12) {
         this.animPhase[0] = this.animTick % 3;
      } else {
         this.animFrame[0] = 21;
      }

      // The timer stops at 1 and is never decremented to 0. From then on every call sets screen
      // state 30 again.
      if (this.slotTimer[0] <= 1) {
         this.screenState = 30;
         this.setKeys(this.cmdNext, this.cmdNone);
      } else {
         this.slotTimer[0]--;
      }

      // The 100 ms sleep blocks the calling thread, and only while animTick is below 9.
      if (this.animTick < 9) {
         try {
            Thread.sleep(100L);
         } catch (Exception e) {
         }
      }

   }

   private void stepWalk() {
      // Type 10 cycles frames 1..4, so a frame of 0 becomes 1. Every other type toggles between 0
      // and 1.
      switch(this.entityTypes[this.activeSlot]) {
      case 10:
         this.animFrame[this.activeSlot]++;
         if (this.animFrame[this.activeSlot] > 4) {
            this.animFrame[this.activeSlot] = 1;
         }
         break;
      default:
         this.animFrame[this.activeSlot]++;
         if (this.animFrame[this.activeSlot] > 1) {
            this.animFrame[this.activeSlot] = 0;
         }
      }

      this.altitude[this.activeSlot] = 0;
      switch(this.direction[this.activeSlot]) {
      case 1:
         // Step is timer + 2, so the walk slows as the timer runs down: 5 gives 7 px, then 6
         // gives... 4 gives 6 px. X stays within 10..canvasWidth-10.
         this.posX[this.activeSlot] += this.slotTimer[this.activeSlot] + 2;
         if (this.posX[this.activeSlot] > this.canvasWidth - 10) {
            this.posX[this.activeSlot] = this.canvasWidth - 10;
         }
         break;
      case 2:
         this.posX[this.activeSlot] -= this.slotTimer[this.activeSlot] + 2;
         if (this.posX[this.activeSlot] < 10) {
            this.posX[this.activeSlot] = 10;
         }
         break;
      case 3:
         this.posY[this.activeSlot] -= this.slotTimer[this.activeSlot] + 2;
         if (this.posY[this.activeSlot] < this.minY) {
            // Adding the overshoot is the same as setting posY to minY. Y stays within
            // minY..counterC.
            this.posY[this.activeSlot] += this.minY - this.posY[this.activeSlot];
         }
         break;
      case 4:
         this.posY[this.activeSlot] += this.slotTimer[this.activeSlot] + 2;
         if (this.posY[this.activeSlot] > this.maxY) {
            this.posY[this.activeSlot] -= this.posY[this.activeSlot] - this.maxY;
         }
      }

      this.slotTimer[this.activeSlot]--;
   }

   private void stepRun() {
      this.animFrame[this.activeSlot]++;
      // Run frames loop 7..10. A lower frame on entry counts up one per tick until it passes 10.
      if (this.animFrame[this.activeSlot] > 10) {
         this.animFrame[this.activeSlot] = 7;
      }

      switch(this.direction[this.activeSlot]) {
      case 1:
         this.posX[this.activeSlot] += this.slotTimer[this.activeSlot] + 2;
         if (this.posX[this.activeSlot] > this.canvasWidth - 10) {
            this.posX[this.activeSlot] = this.canvasWidth - 10;
         }
         break;
      case 2:
         this.posX[this.activeSlot] -= this.slotTimer[this.activeSlot] + 2;
         if (this.posX[this.activeSlot] < 10) {
            this.posX[this.activeSlot] = 10;
         }
         break;
      case 3:
         this.posY[this.activeSlot] -= this.slotTimer[this.activeSlot] + 2;
         if (this.posY[this.activeSlot] < this.minY) {
            this.posY[this.activeSlot] += this.minY - this.posY[this.activeSlot];
         }
         break;
      case 4:
         this.posY[this.activeSlot] += this.slotTimer[this.activeSlot] + 2;
         if (this.posY[this.activeSlot] > this.maxY) {
            this.posY[this.activeSlot] -= this.posY[this.activeSlot] - this.maxY;
         }
      }

      this.slotTimer[this.activeSlot]--;
   }

   private void stepCharge() {
      this.animFrame[this.activeSlot] = 12;
      int distance;
      switch(this.direction[this.activeSlot]) {
      case 1:
         // Integer division binds first, so counts/2 is truncated before scaling: counts 4 with
         // timer 3 moves 3 + 2*20 = 43 px, while counts 1 adds nothing beyond the timer.
         distance = this.slotTimer[this.activeSlot] + this.counts[this.activeSlot] / 2 * 20;
         this.posX[this.activeSlot] += distance;
         if (this.posX[this.activeSlot] > this.canvasWidth - 10) {
            this.posX[this.activeSlot] = this.canvasWidth - 10;
         }

         // The knockback window checks slot 0's timer, not this slot's. It fires only while that
         // timer is 3, 4 or 5, this slot is in state 21 and itemCounts[6] is above 0.
         if (this.actionState[this.activeSlot] == 21 && this.itemCounts[6] > 0 && this.slotTimer[0] > 2 && this.slotTimer[0] < 6) {
            this.knockbackNearby();
         }
         break;
      case 2:
         distance = this.slotTimer[this.activeSlot] + this.counts[this.activeSlot] / 2 * 20;
         this.posX[this.activeSlot] -= distance;
         if (this.posX[this.activeSlot] < 10) {
            this.posX[this.activeSlot] = 10;
         }

         if (this.actionState[this.activeSlot] == 21 && this.itemCounts[6] > 0 && this.slotTimer[0] > 2 && this.slotTimer[0] < 6) {
            this.knockbackNearby();
         }
      case 3:
      default:
         break;
      // Directions 3 and 4 do not move a charge.
      case 4:
      }

      // moving against the facing direction shortens the charge
      if (this.facing[this.activeSlot] != this.direction[this.activeSlot]) {
         this.slotTimer[this.activeSlot] -= 2;
      }

      // With the turn-back penalty applied, the timer falls by 3 per tick.
      this.slotTimer[this.activeSlot]--;
   }

   private void stepBob() {
      this.animFrame[this.activeSlot] = 2;
      int distance;
      // The offsets for timers 4 down to 0 are -3, 4, -2, 1, 0, which sum to 0. Above that, ±4
      // alternates by parity. So the bob ends where it started unless an edge clamp cut a step.
      switch(this.slotTimer[this.activeSlot]) {
      case 0:
         distance = 0;
         break;
      case 1:
         distance = 1;
         break;
      case 2:
         distance = -2;
         break;
      case 3:
         distance = 4;
         break;
      case 4:
         distance = -3;
         break;
      default:
         if (this.slotTimer[this.activeSlot] % 2 > 0) {
            distance = 4;
         } else {
            distance = -4;
         }
      }

      if (this.facing[this.activeSlot] == 1) {
         this.posX[this.activeSlot] += distance;
         if (this.posX[this.activeSlot] > this.canvasWidth - 10) {
            this.posX[this.activeSlot] = this.canvasWidth - 10;
         }
      } else {
         this.posX[this.activeSlot] -= distance;
         if (this.posX[this.activeSlot] < 10) {
            this.posX[this.activeSlot] = 10;
         }
      }

      this.slotTimer[this.activeSlot]--;
   }

   private void stepSpawn() {
      // Timer values not listed leave the frame unchanged. Case 10 falls into 11, so both show
      // frame 16, but only 10 sets bounceStep. Case 20 sets frame 12 and falls into empty cases.
      switch(this.slotTimer[this.activeSlot]) {
      case 9:
         this.counts[0] = 4;
         this.playSound(4);
         break;
      case 10:
         this.animFrame[this.activeSlot] = 16;
         this.bounceStep = 10;
      case 11:
         this.animFrame[this.activeSlot] = 16;
         break;
      case 15:
      case 16:
         this.animFrame[this.activeSlot] = 14;
         break;
      case 17:
         this.playSound(3);
         this.animFrame[this.activeSlot] = 14;
         break;
      case 20:
         this.animFrame[this.activeSlot] = 12;
      case 12:
      case 13:
      case 14:
      case 18:
      case 19:
      }

      this.slotTimer[this.activeSlot]--;
   }

   private void updateReaction() {
      switch(this.actionState[this.activeSlot]) {
      case 53:
         // State 53 slides only below 5, at timer*4: timers 4, 3, 2, 1 give 16, 12, 8, 4 px.
         if (this.slotTimer[this.activeSlot] < 5) {
            switch(this.facing[this.activeSlot]) {
            case 1:
               this.posX[this.activeSlot] += this.slotTimer[this.activeSlot] * 4;
               if (this.posX[this.activeSlot] > this.canvasWidth - 10) {
                  this.posX[this.activeSlot] = this.canvasWidth - 10;
               }
               break;
            case 2:
               this.posX[this.activeSlot] -= this.slotTimer[this.activeSlot] * 4;
               if (this.posX[this.activeSlot] < 10) {
                  this.posX[this.activeSlot] = 10;
               }
            }
         }

         // At timer 3, nearby slots are knocked back and the screen switches to 19 with the old
         // state kept in nextState. The repaint is requested after the switch.
         if (this.slotTimer[this.activeSlot] == 3) {
            this.knockbackNearby();
            this.nextState = this.screenState;
            this.screenState = 19;
            this.counts[0] = 2;
            this.repaint();
         }
         // falls through: state 53 also uses the frames of state 51
      case 51:
         switch(this.slotTimer[this.activeSlot]) {
         case 1:
         case 2:
            this.animFrame[this.activeSlot] = 0;
            break;
         case 3:
            this.animFrame[this.activeSlot] = 12;
            break;
         case 4:
            this.animFrame[this.activeSlot] = 13;
            // alertNearby receives slot 0's actionState, not this slot's.
            this.alertNearby(this.actionState[0]);
            break;
         case 5:
            this.animFrame[this.activeSlot] = 6;
         }
         break;
      case 52:
         switch(this.slotTimer[this.activeSlot]) {
         case 1:
         case 2:
            this.animFrame[this.activeSlot] = 6;
            break;
         case 3:
            this.alertNearby(this.actionState[0]);
            this.animFrame[this.activeSlot] = 6;
            break;
         case 4:
            this.animFrame[this.activeSlot] = 17;
            this.counts[0] = 1;
         }
         break;
      case 54:
         switch(this.facing[this.activeSlot]) {
         case 1:
            this.posX[this.activeSlot] += this.slotTimer[this.activeSlot] + 1;
            if (this.posX[this.activeSlot] > this.canvasWidth - 10) {
               this.posX[this.activeSlot] = this.canvasWidth - 10;
            }
            break;
         case 2:
            this.posX[this.activeSlot] -= this.slotTimer[this.activeSlot] + 1;
            if (this.posX[this.activeSlot] < 10) {
               this.posX[this.activeSlot] = 10;
            }
         }

         switch(this.slotTimer[this.activeSlot]) {
         case 1:
         case 2:
         case 3:
            this.animFrame[this.activeSlot] = 18;
            break;
         case 4:
            this.animFrame[this.activeSlot] = 18;
            this.alertNearby(this.actionState[0]);
            break;
         // Here the repaint is requested before switching to screen state 20.
         case 5:
            this.animFrame[this.activeSlot] = 1;
            this.repaint();
            this.nextState = this.screenState;
            this.screenState = 20;
         }
         break;
      }

      this.slotTimer[this.activeSlot]--;
   }

   /**
    * While the timer is above 18, the slot is placed in front of slot 0 (on the smaller-X side
    * when slot 0 faces 2), turned toward it and raised 10 above it, and the timer counts down.
    * From 18 on it rides 40 above slot 0, facing the other way, and this method no longer
    * decrements the timer.
    */
   private void spawnRebound() {
      if (this.slotTimer[this.activeSlot] > 18) {
         if (this.facing[0] == 2) {
            this.posX[this.activeSlot] = this.posX[0] - this.halfWidths[0];
            this.facing[this.activeSlot] = 1;
         } else {
            this.posX[this.activeSlot] = this.posX[0] + this.halfWidths[0];
            this.facing[this.activeSlot] = 2;
         }

         // posY is offset by one from slot 0: one less while in front, one more while carried.
         this.posY[this.activeSlot] = this.posY[0] - 1;
         this.altitude[this.activeSlot] = 10 + this.altitude[0];
         this.animFrame[0] = 11;
         this.slotTimer[this.activeSlot]--;
         this.animFrame[this.activeSlot] = 0;
      } else {
         this.posX[this.activeSlot] = this.posX[0];
         this.posY[this.activeSlot] = this.posY[0] + 1;
         this.facing[this.activeSlot] = 3 - this.facing[0];
         this.altitude[this.activeSlot] = 40 + this.altitude[0];
         if (this.actionState[0] == 35) {
            // Slot 0 in state 35 lifts the carried slot a further 10.
            this.altitude[this.activeSlot] += 10;
         }

         this.animFrame[this.activeSlot] = 4;
      }

   }

   /**
    * Returns true whenever a held slot in state 31 exists, even while its timer is still above 18
    * and nothing changes. Returns false only when nothing is held.
    */
   private boolean trySpecialAttack(int armor) {
      int nextSlot = this.selectedIndex;
      if (this.screenState == 7) {
         nextSlot = this.count + 2;
      }

      if (nextSlot > -1 && this.actionState[nextSlot] == 31) {
         if (this.slotTimer[nextSlot] > 18) {
            return true;
         } else {
            this.selectedIndex = -1;
            // Armor 1 sets dodging and state 46; any other value gives state 45. Both push the
            // slot 20 px along its facing, drop it 30 in altitude and put slot 0 in state 43 for 2
            // ticks.
            if (armor == 1) {
               this.dodging = true;
               this.actionState[nextSlot] = 46;
            } else {
               this.actionState[nextSlot] = 45;
            }

            this.counts[nextSlot] = 4;
            this.slotTimer[nextSlot] = 15;
            if (this.facing[nextSlot] == 1) {
               this.posX[nextSlot] += 20;
               if (this.posX[nextSlot] > this.canvasWidth - 10) {
                  this.posX[nextSlot] = this.canvasWidth - 10;
               }
            } else {
               this.posX[nextSlot] -= 20;
               if (this.posX[nextSlot] < 10) {
                  this.posX[nextSlot] = 10;
               }
            }

            this.altitude[nextSlot] -= 30;
            this.actionState[0] = 43;
            this.slotTimer[0] = 2;
            return true;
         }
      } else {
         return false;
      }
   }

   private void updateChargeState() {
      // Altitude over the countdown: 20 halves it, 19 sets 0, 18 sets -5 (the impact), 17 sets 3,
      // 16 sets 2, and 15 or below sets 0.
      switch(this.slotTimer[this.activeSlot]) {
      case 14:
      case 15:
      default:
         this.altitude[this.activeSlot] = 0;
         break;
      case 16:
         this.altitude[this.activeSlot] = 2;
         break;
      case 17:
         this.altitude[this.activeSlot] = 3;
         break;
      case 18:
         this.altitude[this.activeSlot] = -5;
         this.bounceStep = 5;
         this.damageEntity(this.activeSlot, this.moveDamage[5]);
         this.playSound(4);
         // Impact only spreads when activeSlot is below count. Slots 1..count-1 of type above 25,
         // other than the active one, take moveDamage[8] and go to state 60 for randomRange(6, 18)
         // ticks. Slot 0 is never touched here.
         if (this.activeSlot < this.count) {
            for(int i = 1; i < this.count; ++i) {
               if (this.entityTypes[i] > 25) {
                  if (i != this.activeSlot) {
                     this.actionState[i] = 60;
                     this.slotTimer[i] = this.randomRange(6, 18);
                     this.counts[i] = 1;
                     this.damageEntity(i, this.moveDamage[8]);
                  }

                  // The health check also covers the active slot, which has just taken
                  // moveDamage[5], so it can end in state 42 too. Slots of type 25 or below are
                  // skipped entirely.
                  if (this.health[i] <= 0) {
                     this.actionState[i] = 42;
                     this.slotTimer[i] = 19;
                  }
               }
            }
         }
         break;
      case 19:
         this.altitude[this.activeSlot] = 0;
         this.animFrame[this.activeSlot] = 4;
         break;
      case 20:
         this.altitude[this.activeSlot] /= 2;
         this.animFrame[this.activeSlot] = 3;
      }

      // Drift is timer/2 while the timer is above 15: ticks 20..16 give 10, 9, 9, 8, 8, so 44 px
      // in total. Facing 2 moves toward larger X here.
      if (this.slotTimer[this.activeSlot] > 15) {
         if (this.facing[this.activeSlot] == 2) {
            this.posX[this.activeSlot] += this.slotTimer[this.activeSlot] / 2;
            if (this.posX[this.activeSlot] > this.canvasWidth - 10) {
               this.posX[this.activeSlot] = this.canvasWidth - 10;
            }
         } else {
            this.posX[this.activeSlot] -= this.slotTimer[this.activeSlot] / 2;
            if (this.posX[this.activeSlot] < 10) {
               this.posX[this.activeSlot] = 10;
            }
         }
      }

      this.slotTimer[this.activeSlot]--;
   }

    // Distance outside the visible area at which new entities appear
    static final int SPAWN_MARGIN = 20;

    protected static final int ROW_TOLERANCE = 8;

    private void updateHit() {
        followCamera = 1;
        if (altitude[activeSlot] > 4) {
            // Timers 30, 29 and 28 shift x by 2, 3 and 1 in alternating directions, netting zero:
            // a shake in place before the fall.
            if (slotTimer[activeSlot] == 30) {
                if (facing[activeSlot] == 1) {
                    posX[activeSlot] -= 2;
                } else {
                    posX[activeSlot] += 2;
                }
            } else if (slotTimer[activeSlot] == 29) {
                if (facing[activeSlot] == 1) {
                    posX[activeSlot] += 3;
                } else {
                    posX[activeSlot] -= 3;
                }
            } else if (slotTimer[activeSlot] == 28) {
                if (facing[activeSlot] == 1) {
                    posX[activeSlot] -= 1;
                } else {
                    posX[activeSlot] += 1;
                }
            } else if (slotTimer[activeSlot] < 20) {
                if (altitude[activeSlot] > 0) {
                    // The descent speeds up as the timer drops: 4 pixels at timer 19, 13 at timer
                    // 10.
                    altitude[activeSlot] -= (23 - slotTimer[activeSlot]);
                }
            }
            animFrame[activeSlot] = 2;
        } else {
            actionState[activeSlot] = 97;
            // The decrement below still runs, so state 97 starts at 9.
            slotTimer[activeSlot] = 10;
        }
        slotTimer[activeSlot]--;
    }

    private void updateTrail() {
        if (columnStates[0] < 5) {
            columnStates[0]++;
        }
        // The shift runs from the top down so each trail entry moves up one place without being
        // overwritten. With the length capped at 5, index 6 is the highest written.
        for (int i = columnStates[0]; i >= 1; i--) {
            columnStates[i + 1] = columnStates[i];
        }
        if (facing[activeSlot] == 2) {
            // Entry 1 keeps its value after being copied up and then grows by 50 minus the timer
            // each frame, e.g. by 2 at timer 48 and by 10 at timer 40.
            columnStates[1] -= (50 - slotTimer[activeSlot]);
        } else {
            columnStates[1] += (50 - slotTimer[activeSlot]);
        }
        attemptSwipe(posX[activeSlot] + columnStates[1], posY[activeSlot], 10);
        if (slotTimer[activeSlot] > 2) {
            slotTimer[activeSlot]--;
        } else {
            // Once the timer is down to 2 the slot is freed by setting its type to 0.
            entityTypes[activeSlot] = 0;
        }
    }

    private void updateIdle() {
        animFrame[activeSlot]++;
        if (animFrame[activeSlot] > 32) {
            animFrame[activeSlot] = 29;
        }
        if (columnStates[0] < 5) {
            columnStates[0]++;
        }
        for (int i = columnStates[0]; i >= 1; i--) {
            columnStates[i + 1] = columnStates[i];
        }
        if (slotTimer[activeSlot] > 2) {
            slotTimer[activeSlot]--;
        } else {
            entityTypes[activeSlot] = 0;
        }
    }

    private void updateLanding() {
        switch (slotTimer[activeSlot]) {
            case 1:
            case 2:
                animFrame[activeSlot] = 6;
                break;
            case 3:
                counts[activeSlot] = 1;
                animFrame[activeSlot] = 6;
                break;
            case 4:
            case 5:
                animFrame[activeSlot] = 5;
                break;
            default:
                break;
        }
        if (slotTimer[activeSlot] <= 3) {
            // The entity attacks every frame while the timer is 3 or less. counts is set once, at
            // timer 3.
            attackIfInRange(activeSlot, 36, 10);
        }
        slotTimer[activeSlot]--;
    }

    private void updateStrike() {
        int offset = 0;
        switch (slotTimer[activeSlot]) {
            case 1:
                animFrame[activeSlot] = 0;
                offset = -2;
                break;
            case 2:
                animFrame[activeSlot] = 8;
                offset = -14;
                break;
            case 3:
                animFrame[activeSlot] = 8;
                offset = -20;
                break;
            case 4:
                animFrame[activeSlot] = 8;
                offset = -30;
                break;
            case 5:
                animFrame[activeSlot] = 6;
                offset = 0;
                break;
            case 6:
                animFrame[activeSlot] = 6;
                offset = 2;
                counts[activeSlot] = 1;
                // The strike's only hit lands at timer 6, mid-swing.
                attackIfInRange(activeSlot, 36, 10);
                break;
            case 7:
                animFrame[activeSlot] = 7;
                offset = 15;
                break;
            case 8:
                animFrame[activeSlot] = 7;
                offset = 20;
                break;
            case 9:
                animFrame[activeSlot] = 7;
                offset = 30;
                break;
            case 10:
                animFrame[activeSlot] = 5;
                offset = -2;
                break;
            default:
                break;
        }
        // Direction 1 adds the offset and 2 subtracts it. Any other direction leaves posX
        // unchanged. Over a full run from timer 10 down to 1 the offsets sum to -1, so the lunge
        // out and back ends one pixel behind its start.
        switch (direction[activeSlot]) {
            case 1:
                posX[activeSlot] += offset;
                break;
            case 2:
                posX[activeSlot] -= offset;
                break;
            default:
                break;
        }
        slotTimer[activeSlot]--;
    }

    private void updateRespawn() {
        slotTimer[activeSlot]--;
        if (slotTimer[activeSlot] <= 0) {
            advanceTime(activeSlot);
            // bossPending == 1 requests a stage-specific type instead of a random one. It is
            // cleared so it applies to one spawn only.
            if (bossPending == 1) {
                switch (stage) {
                    case 2: entityTypes[activeSlot] = 20; break;
                    case 5: entityTypes[activeSlot] = 23; break;
                    case 8: entityTypes[activeSlot] = 25; break;
                    default: entityTypes[activeSlot] = 20; break;
                }
                bossPending = 0;
                activeSlot2[0] = activeSlot;
                initSlot(activeSlot);
                // This is read after initSlot so it takes the health the new slot was given.
                // activeSlot2[0] records which slot holds this entity.
                activeSlot2[1] = health[activeSlot] / 100;
            } else {
                entityTypes[activeSlot] = pickSpawnType();
                initSlot(activeSlot);
            }
            // Type 25 keeps the position initSlot gave it.
            if (entityTypes[activeSlot] == 25) {
                return;
            }
            // offsetX + 88 is the middle of the 176-pixel view. While that middle lies left of
            // half of maxOffsetX, the entity enters SPAWN_MARGIN pixels past the right edge.
            // Otherwise it enters past the left edge.
            if (offsetX + CENTER_X < maxOffsetX / 2) {
                posX[activeSlot] = offsetX + SCREEN_WIDTH + SPAWN_MARGIN;
            } else {
                posX[activeSlot] = offsetX - SPAWN_MARGIN;
            }
        }
    }

    private void clampPosition(int slot) {
        // The comparison is strict, so posX equal to canvasWidth stays. An entity past either edge
        // is parked 6 pixels outside it.
        if (posX[slot] > canvasWidth) {
            posX[slot] = canvasWidth + 6;
        } else if (posX[slot] < 0) {
            posX[slot] = -6;
        }
    }

    private void clampPlayerX() {
        // offsetX stays within -10 to maxOffsetX.
        if (offsetX < -10) {
            offsetX = -10;
        } else if (offsetX > maxOffsetX) {
            offsetX = maxOffsetX;
        }
    }

    private void updateWalk() {
        followCamera = 0;
        // Movement starts only once the timer is below 14. Sound plays on the first moving frame.
        if (slotTimer[activeSlot] < 14) {
            if (slotTimer[activeSlot] == 13) {
                counts[activeSlot] = 1;
                if (actionState[activeSlot] == 46) {
                    playSound(4);
                } else {
                    playSound(1);
                }
            }
            if (facing[activeSlot] == 1) {
                // Within 5 pixels of the left view edge the entity is pinned there, switches to
                // state 42 with timer 30 and takes moveDamage[4] damage. The right edge works the
                // same with 171, i.e. 176 minus 5.
                if (posX[activeSlot] - offsetX < 5) {
                    posX[activeSlot] = offsetX + 5;
                    actionState[activeSlot] = 42;
                    slotTimer[activeSlot] = 30;
                    damageEntity(activeSlot, moveDamage[4]);
                } else {
                    // The step is four times the timer: 52 pixels at 13, falling to 4 at 1. The
                    // view follows by the timer value only while cycleAnim[0] is set. The flag is
                    // cleared, so the view scrolls once per setting.
                    posX[activeSlot] -= slotTimer[activeSlot] * 4;
                    clampPosition(activeSlot);
                    if (cycleAnim[0] == 1) {
                        offsetX -= slotTimer[activeSlot];
                        clampPlayerX();
                        cycleAnim[0] = 0;
                    }
                }
            } else {
                if (posX[activeSlot] - offsetX > 171) {
                    posX[activeSlot] = 176 + offsetX - 5;
                    actionState[activeSlot] = 42;
                    slotTimer[activeSlot] = 30;
                    damageEntity(activeSlot, moveDamage[4]);
                } else {
                    posX[activeSlot] += slotTimer[activeSlot] * 4;
                    clampPosition(activeSlot);
                    if (cycleAnim[0] == 1) {
                        offsetX += slotTimer[activeSlot];
                        clampPlayerX();
                        cycleAnim[0] = 0;
                    }
                }
            }
            switch (entityTypes[activeSlot]) {
                case 10:
                    animFrame[activeSlot]++;
                    if (animFrame[activeSlot] > 4) {
                        animFrame[activeSlot] = 1;
                    }
                    break;
                default:
                    animFrame[activeSlot] = 3;
                    break;
            }
        }
        slotTimer[activeSlot]--;
    }

    private void updateRun() {
        // This is captured before any movement so pushAway receives the pre-move x.
        int savedX = posX[activeSlot];
        followCamera = 0;
        if (slotTimer[activeSlot] < 14) {
            if (slotTimer[activeSlot] == 13) {
                counts[activeSlot] = 1;
                if (actionState[activeSlot] == 46) {
                    playSound(4);
                } else {
                    playSound(1);
                }
            }
            if (facing[activeSlot] == 1) {
                if (posX[activeSlot] - offsetX < 5) {
                    posX[activeSlot] = offsetX + 5;
                    if (actionState[activeSlot] == 46) {
                        damageEntity(activeSlot, moveDamage[4] * 2);
                    } else {
                        damageEntity(activeSlot, moveDamage[4]);
                    }
                    actionState[activeSlot] = 42;
                    slotTimer[activeSlot] = 30;
                } else {
                    posX[activeSlot] -= slotTimer[activeSlot] * 4;
                    clampPosition(activeSlot);
                    if (cycleAnim[0] == 1) {
                        offsetX -= slotTimer[activeSlot];
                        clampPlayerX();
                        cycleAnim[0] = 0;
                    }
                    if (actionState[activeSlot] == 46) {
                        // While in state 46 the entity also rises 7 per moving frame.
                        altitude[activeSlot] += 7;
                    }
                }
            } else if (posX[activeSlot] - offsetX > 171) {
                posX[activeSlot] = 176 + offsetX - 5;
                if (actionState[activeSlot] == 46) {
                    damageEntity(activeSlot, moveDamage[4] * 2);
                } else {
                    damageEntity(activeSlot, moveDamage[4]);
                }
                actionState[activeSlot] = 42;
                slotTimer[activeSlot] = 30;
            } else {
                posX[activeSlot] += slotTimer[activeSlot] * 4;
                clampPosition(activeSlot);
                if (cycleAnim[0] == 1) {
                    offsetX += slotTimer[activeSlot];
                    clampPlayerX();
                    cycleAnim[0] = 0;
                }
                if (actionState[activeSlot] == 46) {
                    altitude[activeSlot] += 7;
                }
            }
            animFrame[activeSlot] = 3;
            // pushAway is skipped on the move trial screen (7).
            if (screenState != 7) {
                pushAway(activeSlot, savedX);
            }
        }
        slotTimer[activeSlot]--;
    }

    private void updateWander() {
        if (entityTypes[activeSlot] == 23) {
            if (facing[activeSlot] == 1) {
                // Type 23 keeps its horizontal position in columnStates[13] rather than in posX.
                columnStates[13] += slotTimer[activeSlot];
            } else {
                columnStates[13] -= slotTimer[activeSlot];
            }
            // levelData[0] % 10 * 36 steps through 0, 36, ... 324, so the hover altitude around 30
            // repeats every ten steps of levelData[0].
            altitude[activeSlot] = 30 + getSin(levelData[0] % 10 * 36) / 20;
            slotTimer[activeSlot]--;
            if (slotTimer[activeSlot] == 0) {
                slotTimer[activeSlot] = randomRange(10, 40);
                actionState[activeSlot] = 920;
                spawnWaypoints();
            }
        } else {
            if (targetIndex >= 0) {
                posX[activeSlot] = posX[targetIndex] - 6;
                posY[activeSlot] = posY[targetIndex] - altitude[targetIndex];
                altitude[activeSlot] = 60;
            } else if (slotTimer[activeSlot] > 1) {
                switch (randomRange(1, 5)) {
                    case 3:
                        posY[activeSlot] -= (21 - slotTimer[activeSlot]) / 2;
                        if (posY[activeSlot] < minY) {
                            // This amounts to posY = minY. Vertical movement stays between minY
                            // and maxY.
                            posY[activeSlot] += (minY - posY[activeSlot]);
                        }
                        break;
                    case 4:
                        posY[activeSlot] += (21 - slotTimer[activeSlot]) / 2;
                        if (posY[activeSlot] > maxY) {
                            posY[activeSlot] -= (posY[activeSlot] - maxY);
                        }
                        break;
                    default:
                        int side = randomRange(0, 2);
                        // direction[0] above 2 forces a move left and exactly 2 forces a move
                        // right. Otherwise the side is random.
                        if (direction[0] > 2) {
                            side = 0;
                        } else if (direction[0] > 1) {
                            side = 1;
                        }
                        if (side == 0) {
                            posX[activeSlot] -= (21 - slotTimer[activeSlot]);
                            if (posX[activeSlot] < 10) {
                                bonusFrames = randomRange(10, 40);
                                actionState[activeSlot] = 910;
                            }
                        } else {
                            posX[activeSlot] += (21 - slotTimer[activeSlot]);
                            if (posX[activeSlot] > canvasWidth - 10) {
                                bonusFrames = randomRange(10, 40);
                                actionState[activeSlot] = 910;
                            }
                        }
                        break;
                }
                slotTimer[activeSlot]--;
            } else {
                // The hover phase restarts its 20-frame timer only when bonusFrames is a multiple
                // of 50.
                if (bonusFrames % 50 == 0 && slotTimer[activeSlot] == 1) {
                    slotTimer[activeSlot] = 20;
                }
                altitude[activeSlot] = 30 + getSin(levelData[0] % 10 * 36) / 20;
            }
            bonusFrames--;
            // Until the conversion at 350, a target that has died is dropped so this entity stops
            // following it.
            if (bonusFrames > 350) {
                if (targetIndex >= 0 && health[targetIndex] <= 0) {
                    targetIndex = -1;
                }
            }
            // Fifty frames after updateMarch attaches with bonusFrames = 400, the countdown
            // reaches exactly 350. The target then becomes type 39 with double health and is
            // released. The search in updateMarch skips type 39, so a converted entity is never
            // picked again.
            if (bonusFrames == 350 && targetIndex >= 0) {
                entityTypes[targetIndex] = 39;
                health[targetIndex] *= 2;
                targetIndex = -1;
                slotTimer[activeSlot] = 20;
            }
            if (bonusFrames <= 0) {
                bonusFrames = randomRange(10, 40);
                actionState[activeSlot] = 910;
            }
        }
    }

    private void updateMarch() {
        if (entityTypes[activeSlot] == 23) {
            if (facing[activeSlot] == 1) {
                columnStates[13] -= (20 - slotTimer[activeSlot]) / 2;
            } else {
                columnStates[13] += (20 - slotTimer[activeSlot]) / 2;
            }
            altitude[activeSlot] = 30 + getSin(levelData[0] % 10 * 36) / 20;
            slotTimer[activeSlot]--;
            if (slotTimer[activeSlot] == 0) {
                slotTimer[activeSlot] = 10;
                initSpecialEntity(posX[activeSlot], posY[activeSlot], facing[activeSlot]);
                if (facing[activeSlot] == 2) {
                    facing[activeSlot] = 1;
                    // -60 and 236 put the entity 60 pixels outside 0 and 176 respectively.
                    columnStates[13] = -60;
                } else {
                    facing[activeSlot] = 2;
                    columnStates[13] = 236;
                }
                actionState[activeSlot] = 900;
            }
        } else {
            int flip;
            // 1000 is a parking x. An entity sitting exactly there takes one random step. Anywhere
            // strictly between 800 and 1200 it then drifts away from 1000 by one pixel per frame.
            if (posX[activeSlot] == 1000) {
                flip = 0;
                if (randomRange(0, 40) > 19) {
                    flip = 1;
                }
                if (flip != 0) {
                    posX[activeSlot]++;
                } else {
                    posX[activeSlot]--;
                }
            }
            if (posX[activeSlot] > 1000 && posX[activeSlot] < 1200) {
                posX[activeSlot]++;
            }
            if (posX[activeSlot] < 1000 && posX[activeSlot] > 800) {
                posX[activeSlot]--;
            }
            altitude[activeSlot] = 30 + getSin(levelData[0] % 10 * 36) / 20;
            // The countdown pauses while scrollDirection is nonzero.
            if (scrollDirection == 0) {
                bonusFrames--;
            }
            if (bonusFrames <= 0) {
                // Look for a living entity to attach to
                int index = 1;
                // Slot 0 is never chosen. Types up to 25, 34 to 36 and 39 are skipped, as are dead
                // entities. The first remaining slot below count is attached to.
                while (index < count) {
                    if (entityTypes[index] <= 25) {
                        index++;
                    } else if (entityTypes[index] == 39) {
                        index++;
                    } else if (entityTypes[index] >= 34 && entityTypes[index] <= 36) {
                        index++;
                    } else if (health[index] <= 0) {
                        index++;
                    } else {
                        posX[activeSlot] = posX[index] - 6;
                        posY[activeSlot] = posY[index] - altitude[index];
                        altitude[activeSlot] = 60;
                        targetIndex = index;
                        break;
                    }
                }
                // With a target, the countdown restarts at 400 so the conversion in updateWander
                // happens 50 frames later. Without one, it retries after 200.
                if (targetIndex == -1) {
                    bonusFrames = 200;
                    actionState[activeSlot] = 900;
                } else {
                    bonusFrames = 400;
                    actionState[activeSlot] = 900;
                }
            }
        }
    }

    private void updateFloat() {
        switch (entityTypes[activeSlot]) {
            case 10:
                animFrame[activeSlot]++;
                if (animFrame[activeSlot] > 4) {
                    animFrame[activeSlot] = 1;
                }
                break;
            default:
                animFrame[activeSlot] = 3;
                break;
        }
        if (slotTimer[activeSlot] == 30) {
            if (facing[activeSlot] == 1) {
                posX[activeSlot] -= 2;
            } else {
                posX[activeSlot] += 2;
            }
        } else if (slotTimer[activeSlot] == 29) {
            if (facing[activeSlot] == 1) {
                posX[activeSlot] += 3;
            } else {
                posX[activeSlot] -= 3;
            }
        } else if (slotTimer[activeSlot] == 28) {
            if (facing[activeSlot] == 1) {
                posX[activeSlot] -= 1;
            } else {
                posX[activeSlot] += 1;
            }
        } else if (slotTimer[activeSlot] < 20) {
            altitude[activeSlot] -= (23 - slotTimer[activeSlot]);
            if (altitude[activeSlot] < 0) {
                // Below ground the altitude is fixed at -2 and the state becomes 97 with timer 10,
                // which the decrement below makes 9.
                altitude[activeSlot] = -2;
                followCamera = 1;
                animFrame[activeSlot] = 4;
                actionState[activeSlot] = 97;
                slotTimer[activeSlot] = 10;
            }
            // dodging is cleared on every frame of the descent, not only on landing.
            dodging = false;
        }
        clampPosition(activeSlot);
        slotTimer[activeSlot]--;
    }

    private void updateDefend() {
        switch (slotTimer[activeSlot]) {
            case 8:
                altitude[activeSlot] = 0;
                if (screenState == 7) {
                    // This writes slot count + 2, so this path needs count to be at most 7 for the
                    // 10-slot arrays.
                    entityTypes[count + 2] = 31;
                    animFrame[count + 2] = 1;
                    actionState[count + 2] = 12;
                } else {
                    health[activeSlot]--;
                    // The state-99 check keeps the death setup from rerunning while the entity is
                    // already dying.
                    if (actionState[activeSlot] != 99 && health[activeSlot] <= 0) {
                        altitude[activeSlot] = 0;
                        actionState[activeSlot] = 99;
                        slotTimer[activeSlot] = 20;
                        animPhase[activeSlot] = 20;
                        animFrame[activeSlot] = 4;
                    }
                }
                break;
            case 9:
            // Timers 10 and 9 lift the entity 3 pixels, and at 8 it drops back to 0.
            case 10:
                altitude[activeSlot] = 3;
                break;
            default:
                break;
        }
        slotTimer[activeSlot]--;
    }

    private void checkAttack() {
        // This runs only outside screenState 7, with no selection and a positive itemCounts[4].
        if (screenState != 7 && selectedIndex <= -1) {
            if (itemCounts[4] > 0) {
                int other = 1;
                while (other < count) {
                    // The row test uses ROW_TOLERANCE. The x test uses the sum of both
                    // half-widths.
                    if (actionState[other] == 60 && altitude[other] == 0 && inRange(posY[0], posY[other], ROW_TOLERANCE) && inRange(posX[0], posX[other], halfWidths[0] + halfWidths[other])) {
                        actionState[0] = 13;
                        actionState[other] = 31;
                        slotTimer[other] = 20;
                        // Only the first match is taken. Setting other to count ends the loop
                        // after the increment.
                        other = count;
                    }
                    other++;
                }
            }
        }
    }
	private int shotFlag = 0;
	private int extraCount = 0;

	private void updateSlots() {
		selectedIndex = -1;
		for (int slot = 0; slot <= count + 2; ++slot) {
			if (actionState[slot] == 10)
				animFrame[slot] = 0;
			if (actionState[slot] == 31)
				selectedIndex = slot;

			if (slot < count && animPhase[slot] > 0)
				--animPhase[slot];
		}
		activeSlot = 0;
		if (slotTimer[0] > 0) {
			switch (actionState[0]) {
			case 11:
				animFrame[activeSlot] = 10;
				--slotTimer[activeSlot];
				break;
			case 12:
				stepWalk();
				checkAttack();
				break;
			case 101:
				tickIntro();
				break;
			case 13:
				stepRun();
				break;
			case 20:
			case 21:
				stepCharge();
				break;
			case 51:
			case 52:
			case 53:
			case 54:
				updateReaction();
				break;

			case 43:
				switch (slotTimer[activeSlot]) {
				// Entering state 44 with timer 4 is followed by the decrement below, so state 44
				// then runs at timers 3, 2 and 1 and moves posX back 3+2+1 = 6 in total.
				case 1:
					actionState[activeSlot] = 44;
					slotTimer[activeSlot] = 4;
					counts[activeSlot] = 1;
					break;
				case 2:
				case 3:
					animFrame[activeSlot] = 6;
					break;
				}
				--slotTimer[activeSlot];
				break;
			case 35:
				performAttack();
				break;

			case 44:
				if (slotTimer[activeSlot] < 5) {
					animFrame[activeSlot] = 12;

					posX[activeSlot] -= slotTimer[activeSlot];
					clampPosition(activeSlot);
				}
				--slotTimer[activeSlot];
				break;

			case 70:
				stepSpawn();
				break;

			}
		} else {
			// Once slot 0's timer runs out, it holds state 11 for 15 ticks if any slot is in state
			// 31, and goes idle otherwise.
			if (selectedIndex > -1) {
				actionState[0] = 11;
				slotTimer[0] = 15;
			} else {
				actionState[0] = 10;
			}
			altitude[0] = 0;
		}

		// In screen state 7 the loop jumps straight to slot count+2, runs only that slot, and the
		// next pass breaks. Otherwise slots 1 to count+1 are updated.
		for (int slot = 1; slot < count + 4; ++slot) {
			// The slot chosen as selectedIndex is skipped once its timer has run out, so
			// decideAction is not called for it.
			if (selectedIndex != slot
					|| (actionState[slot] == 31 && slotTimer[slot] > 0)) {
				if (slot >= (count + 2)) {
					break;
				}
				if (screenState == 7)
					slot = count + 2;
				activeSlot = slot;
				if (slotTimer[slot] > 0) {
					switch (actionState[slot]) {
					case 45:
					case 46:
						updateRun();
						break;

					case 20:
						stepCharge();
						break;

					case 40:
						updateWalk();
						break;

					case 41:
						updateChargeState();
						break;
					case 42:
						updateFloat();
						break;

					case 31:
						spawnRebound();
						break;
					case 12:
						stepWalk();
						break;

					case 60:
					case 61:
						stepBob();
						break;

					case 62:
						if (entityTypes[slot] == 23) {
							actionState[slot] = 910;
							slotTimer[slot] = 20;
						}
						if (targetIndex < 0 && entityTypes[slot] == 25) {
							if (slotTimer[slot] > 1)
								updateWander();
							else {
								slotTimer[slot] = 20;
							}
						}
						stepBob();
						break;

					case 71:
						// On the last tick this switches to state 42 with 27; the shared decrement
						// leaves it at 26. Case 72 works the same way, 24 becoming 23.
						if (slotTimer[activeSlot] == 1) {
							actionState[activeSlot] = 42;
							slotTimer[activeSlot] = 27;
						} else {
							animFrame[activeSlot] = 3;
							altitude[activeSlot] += slotTimer[activeSlot] / 3;
							if (facing[activeSlot] == 2) {
								posX[activeSlot] += slotTimer[activeSlot] / 4;
							} else {
								posX[activeSlot] -= slotTimer[activeSlot];
							}
							clampPosition(activeSlot);
						}
						--slotTimer[activeSlot];
						break;

					case 72:
						if (slotTimer[activeSlot] == 1) {
							actionState[activeSlot] = 42;
							slotTimer[activeSlot] = 24;
						} else {
							animFrame[activeSlot] = 3;
							altitude[activeSlot] += slotTimer[activeSlot];
						}
						--slotTimer[activeSlot];
						break;

					case 80:
						// toggles every tick; steps along the stored path on every other tick
						if (health[activeSlot] > 0) {
							// The path is read from index slotTimer-1, so the timer must stay
							// between 1 and 6, the length of frameStateA and frameStateB.
							posX[activeSlot] = frameStateA[slotTimer[activeSlot] - 1];
							posY[activeSlot] = frameStateB[slotTimer[activeSlot] - 1];
							--slotTimer[activeSlot];
							if (slotTimer[activeSlot] <= 0) {
								entityTypes[activeSlot] = 0;
							} else {
								attackIfInRange(activeSlot, 5, 5);
							}
						}
						// Health is used here as a 0/1 toggle, not as hit points.
						health[activeSlot] = 1 - health[activeSlot];
						break;

					case 82:
						updateIdle();
						break;

					case 97:
						updateDefend();
						break;

					case 98:
						updateHit();
						break;

					case 99:
						updateRespawn();
						break;

					case 900:
						updateWander();
						break;

					case 951:
						--slotTimer[activeSlot];
						break;

					case 960:
						if (slotTimer[activeSlot] <= 1) {
							if (gameMode == 10) {
								shotFlag = 1;
								animFrame[activeSlot] = 4;
							}
						}
						--slotTimer[activeSlot];
						break;

					case 950:
						stepCharge();
						break;

					case 910:
						updateMarch();
						break;

					case 81:
						updateTrail();
						break;

					case 600:
						updateLanding();
						break;

					case 920:
						// Altitude oscillates around 30. The angle (levelData[0] % 20) * 18 steps
						// through 0 to 342 degrees.
						altitude[activeSlot] = 30 + (getSin((levelData[0] % 20) * 18) / 8);
						--slotTimer[activeSlot];
						if (slotTimer[activeSlot] == 0) {
							slotTimer[activeSlot] = 10;
							actionState[activeSlot] = 910;
						}
						break;

					case 601:
						updateStrike();
						break;

					case 10:
						--slotTimer[activeSlot];
						break;

					case 300:
						animFrame[activeSlot] = 5;
						if (animTick % 2 > 0)
							++posY[activeSlot];
						else
							--posY[activeSlot];
						if ((slotTimer[activeSlot] % 2) > 0) {
							counts[activeSlot] = 1;
						}
						if (randomRange(0, 3) > 0) {
							damagePlayer(activeSlot);
						}
						--slotTimer[activeSlot];

						break;

					case 400:
						animFrame[activeSlot] = 1;
						attackIfInRange(activeSlot, 25, 10);

						--slotTimer[activeSlot];
						break;

					case 410:
						animFrame[activeSlot] = 1;
						if (animTick % 2 > 0)
							++posY[activeSlot];
						else
							--posY[activeSlot];

						if (slotTimer[activeSlot] % 2 > 0) {
							counts[activeSlot] = 1;
							if (randomRange(0, 3) == 0) {
								damagePlayer(activeSlot);
							}
						}
						--slotTimer[activeSlot];
						break;

					case 500:

						if (animTick % 2 > 0) {
							++posY[activeSlot];
							attackIfInRange(activeSlot, 50, 10);
						} else
							--posY[activeSlot];

						animFrame[activeSlot] = 5;
						--slotTimer[activeSlot];
						break;

					default:
						break;
					}
				} else {
					decideAction(slot);
				}
			}
		}
	}

	/**
	 * Each of scoreDigits[0..2] is split into hundreds, tens and units at scoreDigits[3..11]. For
	 * example, scoreDigits[1] = 47 gives scoreDigits[6] = 0, scoreDigits[7] = 4 and
	 * scoreDigits[8] = 7. Values are expected to be 0 to 999, since the hundreds digit is not
	 * reduced modulo 10.
	 */
	private void computeDigits() {
		int slot;
		for (slot = 0; slot < 3; ++slot) {
			scoreDigits[slot * 3 + 5] = scoreDigits[slot] % 10;
			scoreDigits[slot * 3 + 4] = (scoreDigits[slot] / 10) % 10;
			scoreDigits[slot * 3 + 3] = (scoreDigits[slot] / 100);
		}
	}

	/**
	 * A missing store is created holding one zero-filled record of 31 four-byte values before
	 * resetDefaults runs, because saveGame opens without create and only overwrites record 1;
	 * otherwise the defaults would be silently lost.
	 */
	private void loadSave() {
		// 31 values of 4 bytes each
		byte[] data = new byte[31 * 4];
		boolean success = false;
		try {
			recordStore = RecordStore.openRecordStore("dataHulk", false);
			success = true;
		} catch (RecordStoreNotFoundException ex) {
			try {
				recordStore = RecordStore.openRecordStore("dataHulk", true);
				for (int i = 0; i < 31; ++i) {
					int value = i * 4;
					writeInt(value, data, 0);
				}
				recordStore.addRecord(data, 0, data.length);
				recordStore.closeRecordStore();
				recordStore = null;
			} catch (RecordStoreException e) {
			}
			resetDefaults();
		} catch (RecordStoreException ex) {
		}
		if (success) {
			try {
				data = recordStore.getRecord(1);
			} catch (Exception e) {
				// Record 1 is gone (deleteSave), and saveGame only overwrites it: the store is
				// made anew, as a missing one is, instead of reading a zeroed save.
				try {
					recordStore.closeRecordStore();
					RecordStore.deleteRecordStore("dataHulk");
					loadSave();
				} catch (Exception ex) {
				}
				return;
			}
			int slot;
			for (slot = 0; slot < 31; ++slot) {
				saveBuffer[slot] = readInt(slot * 4, data);
			}
			barValues[1] = saveBuffer[1];
			scores[0] = saveBuffer[2];
			scores[3] = saveBuffer[7];
			bonusValues[0] = saveBuffer[3];
			scoreDigits[0] = saveBuffer[4];
			scoreDigits[1] = saveBuffer[5];
			scoreDigits[2] = saveBuffer[6];
			for (slot = 11; slot < 20; ++slot) {
				itemCounts[slot - 11] = saveBuffer[slot];
			}
			levelData[0] = saveBuffer[20];

			scores[1] = saveBuffer[21];
			enemiesLeft[0] = saveBuffer[22];
			settings[0] = saveBuffer[9];
			settings[1] = saveBuffer[10];

			health[0] = saveBuffer[0];
			survivalLevel = saveBuffer[23];
			survivalRound = saveBuffer[8];
			levelData[7] = saveBuffer[24];

			levelData[8] = saveBuffer[25];

			bonusValues[1] = saveBuffer[26];
			firstRun = false;
			// Only a stored value of exactly 1 sets a flag. Any other value reads as false.
			if (saveBuffer[27] == 1) {
				firstRun = true;
			}
			canContinue = false;
			if (saveBuffer[28] == 1) {
				canContinue = true;
			}
			canRetry = false;
			if (saveBuffer[29] == 1)
				canRetry = true;
			bestTime = saveBuffer[30];
			try {
				recordStore.closeRecordStore();
				recordStore = null;
			} catch (Exception e) {
			}
		}
	}

	private void resetDefaults() {
		health[0] = 1000;
		barValues[0] = 1000;
		barValues[1] = 1000;
		barValues[2] = 1000;
		scores[0] = 1;
		bonusValues[0] = 0;
		bonusValues[1] = 0;
		stage = 0;
		scoreDigits[0] = 0;
		scoreDigits[1] = 0;
		scoreDigits[2] = 0;

		for (int slot = 11; slot < 20; ++slot) {
			itemCounts[slot - 11] = 0;
		}
		levelData[0] = 0;
		scores[1] = 0;

		scores[3] = 0;
		// The stage is zeroed first because the value is indexed by it. With the bonus also reset,
		// this gives 20 + min(0, 10) = 20.
		enemiesLeft[0] = ENEMY_COUNTS[stage] + ((bonusValues[1] * 2) > 10 ? 10
				: (bonusValues[1] * 2));
		settings[0] = 4;
		settings[1] = 1;
		survivalLevel = 0;
		survivalRound = 0;
		levelData[7] = 0;

		levelData[8] = 0;
		extraCount = 0;
		mainMenuIndex = 0;

		bestTime = 0;
		firstRun = true;
		canContinue = true;
		canRetry = true;
		saveGame();
	}

	/**
	 * The saveBuffer index layout must match the one loadSave reads back.
	 */
	private void saveGame() {

		byte[] data = new byte[31 * 4];
		saveBuffer[0] = health[0];
		saveBuffer[1] = barValues[1];
		saveBuffer[2] = scores[0];
		saveBuffer[3] = bonusValues[0];
		saveBuffer[4] = scoreDigits[0];
		saveBuffer[5] = scoreDigits[1];
		saveBuffer[6] = scoreDigits[2];
		saveBuffer[7] = scores[3];
		saveBuffer[8] = survivalRound;
		saveBuffer[9] = settings[0];
		saveBuffer[10] = settings[1];
		int slot;
		for (slot = 11; slot < 20; ++slot) {
			saveBuffer[slot] = itemCounts[slot - 11];
		}
		saveBuffer[20] = levelData[0];
		saveBuffer[21] = scores[1];
		// A negative enemiesLeft[0] is stored as 0.
		if (enemiesLeft[0] < 0)
			enemiesLeft[0] = 0;
		saveBuffer[22] = enemiesLeft[0];
		saveBuffer[23] = survivalLevel;
		saveBuffer[24] = levelData[7];

		saveBuffer[25] = levelData[8];
		saveBuffer[26] = bonusValues[1];
		saveBuffer[27] = 0;
		if (firstRun)
			saveBuffer[27] = 1;
		saveBuffer[28] = 0;
		if (canContinue)
			saveBuffer[28] = 1;
		saveBuffer[29] = 0;
		if (canRetry)
			saveBuffer[29] = 1;
		saveBuffer[30] = bestTime;
		for (slot = 0; slot < 31; ++slot) {
			writeInt(slot * 4, data, saveBuffer[slot]);
		}
		try {
			RecordStore rec = RecordStore.openRecordStore("dataHulk", false);
			rec.setRecord(1, data, 0, data.length);
			rec.closeRecordStore();
		} catch (Exception ex) {
		}
	}

	/**
	 * Deletes the save game.
	 */
	protected void deleteSave() {
		try {
			if (recordStore == null)
				// false: do not create the store if it is missing
				recordStore = RecordStore.openRecordStore("dataHulk", false);
			recordStore.deleteRecord(1);
			recordStore.closeRecordStore();
			recordStore = null;
		} catch (Exception ex) {

		}
	}

	private void initSlot(int slot) {
		// This is taken before type 39 is turned into 38. Only types 31 to 36 use it, as
		// ENEMY_HEALTH rows 0 to 5.
		final int gridType = entityTypes[slot] - 31;
		int[] params = new int[2];

		if (entityTypes[slot] == 39) {
			entityTypes[slot]--;
		}

		if (gameMode == 10) {
			params[0] = stage;
			params[1] = bonusValues[1];
		} else {
			if (survivalRound > 8)
				params[0] = 8;
			else {
				params[0] = stage;
			}
			params[1] = 0;
		}
		animPhase[slot] = 0;

		switch (entityTypes[slot]) {

		case 10:
			// For stage 0 this is 2600 / 2 = 1300.
			posX[slot] = (STAGE_WIDTHS[stage % 9] / 2);
			posY[slot] = 124;
			actionState[slot] = 10;
			slotTimer[slot] = 0;
			direction[slot] = 1;
			altitude[slot] = 0;
			halfWidths[slot] = 30;
			animFrame[slot] = 0;
			facing[slot] = 1;
			counts[slot] = 0;
			break;

		case 23:
			// Spawns 60 to the left of offsetX.
			columnStates[13] = -60;
			posX[slot] = offsetX + columnStates[13];

			posY[slot] = 134;
			actionState[slot] = 900;
			slotTimer[slot] = 10;
			direction[slot] = 1;
			altitude[slot] = 30;
			halfWidths[slot] = 40;
			animFrame[slot] = 0;
			facing[slot] = 1;

			counts[slot] = 0;
			health[slot] = (ENEMY_HEALTH[7][1])
					+ (params[1] * ENEMY_HEALTH[7][1] / 2);
			break;

		case 20:

			posX[slot] = 60;
			posY[slot] = 134;
			actionState[slot] = 951;
			slotTimer[slot] = 10;
			direction[slot] = 1;
			altitude[slot] = 0;
			halfWidths[slot] = 30;
			animFrame[slot] = 0;
			facing[slot] = 1;
			counts[slot] = 0;
			health[slot] = (ENEMY_HEALTH[7][0])
					+ (params[1] * ENEMY_HEALTH[7][0] / 3);
			break;

		case 25:
			scrollDirection = 0;
			targetIndex = -1;
			scrollTargetX = posX[0];
			// scrollDirection is 1 when the player is right of 1010, 2 when left of it, and 0 when
			// exactly at 1010.
			if (posX[0] > 1010) {
				scrollDirection = 1;
			} else if (posX[0] < 1010) {
				scrollDirection = 2;
			}
			posX[slot] = 1010;
			posY[slot] = -2;
			actionState[slot] = 930;
			slotTimer[slot] = 10;
			direction[slot] = 1;
			altitude[slot] = 0;
			halfWidths[slot] = 16;
			animFrame[slot] = 0;
			facing[slot] = 1;
			counts[slot] = 0;
			health[slot] = (ENEMY_HEALTH[7][2])
					+ (params[1] * ENEMY_HEALTH[7][2] / 3);
			break;

		case 34:
		case 35:
		case 36:
			posX[slot] = posX[0] + 70 - randomRange(0, 30);
			posY[slot] = 144 - randomRange(0, 40);
			actionState[slot] = 12;
			slotTimer[slot] = randomRange(0, 10);
			direction[slot] = 1;
			altitude[slot] = 0;
			halfWidths[slot] = 16;
			animFrame[slot] = 0;
			facing[slot] = 1;
			counts[slot] = 0;
			// Base health comes from column params[0], which is the stage, or 8 once survivalRound
			// passes 8 outside mode 10. Column 5 is added once for each bonus level, and bonus
			// levels count only in mode 10.
			health[slot] = (ENEMY_HEALTH[gridType][params[0]])
					+ (params[1] * (ENEMY_HEALTH[gridType][5]));
			break;

		case 31:
		case 32:
		case 33:
			posX[slot] = posX[0] + 70 - randomRange(0, 30);
			posY[slot] = 144 - randomRange(0, 40);
			actionState[slot] = 12;
			slotTimer[slot] = randomRange(0, 10);
			direction[slot] = 1;
			altitude[slot] = 0;
			halfWidths[slot] = 13;
			animFrame[slot] = 0;
			facing[slot] = 1;
			counts[slot] = 0;
			health[slot] = (ENEMY_HEALTH[gridType][params[0]])
					+ (params[1] * (ENEMY_HEALTH[gridType][5]));
			break;

		case 37:
		case 38:
		case 39:
			posX[slot] = posX[0] + 70 - randomRange(0, 30);
			posY[slot] = 144 - randomRange(0, 40);
			actionState[slot] = 12;
			slotTimer[slot] = randomRange(0, 10);
			direction[slot] = 1;
			altitude[slot] = 0;
			halfWidths[slot] = 16;
			animFrame[slot] = 0;
			facing[slot] = 1;
			counts[slot] = 0;

			health[slot] = (ENEMY_HEALTH[6][params[0]])
					+ (params[1] * (ENEMY_HEALTH[6][5]));
			break;

		default:
			posX[slot] = -1;
			posY[slot] = -1;
			actionState[slot] = -1;
			slotTimer[slot] = -1;
			direction[slot] = -1;
			altitude[slot] = -1;
			halfWidths[slot] = -1;
			animFrame[slot] = -1;
			facing[slot] = -1;
			counts[slot] = -1;
			break;
		}
		// Any negative result is replaced by 30000. The default branch never sets health, so it
		// keeps its earlier value.
		if (health[slot] < 0)
			health[slot] = 30000;
	}

	private int pickSpawnType() {
		int occupied = 0, k = 0, weightSum = 0, divisor;
		for (int i = 1; i < count; ++i) {
			if (entityTypes[i] != 0) {
				++occupied;
			}
		}
		// In modes 10 and 20 nothing spawns while enemiesLeft[0] is below the number of occupied
		// slots 1 to count-1. In mode 10 every third stage (stage % 3 == 2) is exempt.
		if ((gameMode == 10 && stage % 3 != 2) || gameMode == 20) {
			if (enemiesLeft[0] < occupied)
				return 0;
		}

		if (gameMode == 20) {
			divisor = (5 - survivalRound);
			for (int i = 0; i < 9; ++i) {
				slotsW[i] = SURVIVAL_SPAWN_WEIGHTS[stage][i];
			}
		} else {
			divisor = (5 - bonusValues[1]);
			for (int i = 0; i < 9; ++i) {
				slotsW[i] = SPAWN_WEIGHTS[stage][i];
			}
		}
		// weaken the weights of the harder enemy types
		for (int i = 0; i < 9; ++i) {
			// Weights are divided only while the divisor is above 1, that is while the level is
			// below 4. A reduced weight is floored at 1 so the type can still be picked. For
			// example, with divisor 5 a weight of 12 becomes 2 and a weight of 3 becomes 1.
			if (slotsW[i] > 0 && divisor > 1) {
				if (stage < 3 && i > 0) {
					slotsW[i] = slotsW[i] / divisor;
				} else if (i > stage) {
					slotsW[i] = slotsW[i] / divisor;
				}
				if (slotsW[i] < 1) {
					slotsW[i] = 1;
				}
			}
			weightSum += slotsW[i];
		}
		int roll = randomRange(0, weightSum);
		for (int i = 0; i < 9; ++i) {
			k += slotsW[i];
			// Cumulative pick. In mode 20 on stages 0 to 2, indices 6 to 8 fold back onto 0 to 2.
			// In other modes after stage 5, indices 0 to 2 move up to 3 to 5. The result is always
			// one of types 31 to 39.
			if (roll < k) {
				if (gameMode == 20) {

					if (stage < 3 && i >= 6) {
						i = i - 6;
					}

				} else if (stage > 5 && (i >= 0 && i <= 2)) {
					i += 3;
				}

				return 31 + i;
			}
		}
		// This is reached only if the roll is not below the total weight.
		return 31 + stage;
	}

	private void computeStats() {
		moveDamage[10] = 0;

		moveDamage[3] = 40 + 10 * itemCounts[3];
		moveDamage[4] = 60 + 12 * itemCounts[4];
		moveDamage[5] = 80 + 25 * itemCounts[5];
		moveDamage[6] = 30 + 15 * itemCounts[6];
		moveDamage[7] = 35 + 25 * itemCounts[7];
		moveDamage[8] = 10 + 2 * scores[0];
		moveDamage[9] = moveDamage[4] / 2;

		// Covers moveDamage[3..6] only. With no items bought the total is 40+60+80+30 = 210.
		for (int i = 3; i < 7; ++i) {
			moveDamage[10] += moveDamage[i];
		}
		// itemCounts[8] becomes the sum of itemCounts[1..7]
		itemCounts[8] = 0;
		itemCounts[9] = 1;
		// itemCounts[9] serves as the loop index and is left at 8.
		while (itemCounts[9] < 8) {
			itemCounts[8] += itemCounts[itemCounts[9]];
			++itemCounts[9];
		}
	}

	private void initLimits() {
		if (scores[0] < 50) {
			// scores[0] is a 1-based index into thresholds, so it must be at least 1. From 50
			// upward the limit is fixed at 9999.
			scores[2] = thresholds[scores[0] - 1];

		} else {
			scores[2] = 9999;
		}

		// Each item adds 200 to the 1000 base. For example, 2 items give 1400.
		barValues[0] = 1000 + itemCounts[1] * 200;
		barValues[2] = 1000 + itemCounts[2] * 200;

		// Runs after the bars are set, so moveDamage reflects the current counts.
		computeStats();
	}

    /**
     * Offset of the IHDR colour type byte in a PNG.
     */
    private int dataOffset = 25;
    private int loadProgress = 0;
    private int crcTableReady = 0;
    private long[] crcTable = new long[256];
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
        wrappedText = "";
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
                    if (FONT_SMALL.stringWidth(test) > w) {
                        // Steps back so the character that overflowed starts the next line.
                        pos = pos - 1;
                        segment = null;
                        break;
                    }
                    currentWord = test;
                    segment = null;
                } while (true);
                // Empty lines are still written to wrappedText but not counted.
                if (!currentWord.equals("")) lines = lines + 1;
                wrappedText = wrappedText + currentWord;
                wrappedText = wrappedText + "&";
                currentWord = null;
                if (endFlag) break;
            }
            if (endFlag) {
                // Pads with blank lines up to a page boundary, e.g. 9 lines on 7-line pages adds
                // 5. A count already on a boundary adds a full page of blanks.
                int needed = lineCount - lines % lineCount;
                for (int i = 0; i < needed; i = i + 1) wrappedText = wrappedText + " " + "&";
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
            if (j != 1) {
                cooldown = 0;
            }
        }
        // Nothing plays while settings[1] is zero.
        if (settings[1] != 0) {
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
        // resourceSizes holds the byte length of each sound resource, and exactly that many bytes
        // are read.
        int size = resourceSizes[sndIndex];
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
     * Returns null if decoding fails. Each call bumps loadProgress and requests a repaint.
     */
    private Image createImage(byte data[], int length) throws Exception {
        try {
            loadProgress++;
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
        loadProgress++;
        repaint();
        return Image.createImage(data, 0, length);
    }

    /**
     * CRC-32 as PNG chunks use it: reflected polynomial 0xEDB88320, initial and final value
     * 0xFFFFFFFF. The result lies in 0..0xFFFFFFFF.
     */
    private long crc32(byte[] data, int length) {
        // The table is built on first use only, and crcTableReady marks it as filled.
        if (crcTableReady == 0) {
            for (int n = 0; n < 256; n++) {
                long c = n;
                for (int bit = 0; bit < 8; bit++) {
                    if ((c & 1L) != 0) {
                        c = 0xedb88320L ^ c >> 1;
                    } else c >>= 1;
                }
                crcTable[n] = c;
            }
            crcTableReady = 1;
        }
        long crc = 0xffffffffL;
        for (int j = 0; j < length; j++) {
            // The & 0xff drops the byte's sign extension. crc stays within 32 bits, so >> 8 shifts
            // in zeros.
            crc = crcTable[(int) (crc ^ data[j]) & 0xff] ^ crc >> 8;
        }
        return crc ^ 0xffffffffL;
    }

    private void loadAssets() {
        for (int i = 0; i < 7; i++) {
            loadSound(i);
            loadProgress++;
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
                i = readIntAt(header, 0);
                buffer = new byte[i];
                for (j = 0; j < i; j++) {
                    buffer[j] = (byte) hulkStream.read();
                }
                this.characterImages[k] = createImage(buffer, i);
                // Recolouring after the plain decode is fine because buffer is new for each entry.
                // Variant k lands at 19 + k.
                this.characterImages[19 + k] = createRecoloredImage(buffer, i, colorsH, colorsI);
            }
            hulkStream.close();
            hulkStream = null;
            for (int l = 0; l < 28; l++) {
                enemyStream.read(header);
                i = readIntAt(header, 0);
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
                i = readIntAt(header, 0);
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
        try {
            datainputstream.close();
        } catch (Exception exception) {
        }
    }

    protected void detectLanguages() {
        for (int i = 0; i < langFiles.length; i++) {
            try {
                // A language counts only if its file opens and one byte can be read. A missing
                // resource throws and is skipped, and availableLangs keeps langFiles order.
                InputStream probe = this.getClass().getResourceAsStream(langFiles[i]);
                probe.read();
                probe.close();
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
    }

}

import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.FullCanvas;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Full-screen game canvas that is also the Runnable for its own game thread, which init starts at
 * most once.
 */
public class BattleCanvas extends FullCanvas implements Runnable {
    
    /**
     * Colors are 0xRRGGBB ints; 16777215 is 0xFFFFFF.
     */
    static final int colorWhite = 16777215;
    static final int colorDark = 5627146;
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
    static final int TITLE_HEIGHT = 45;
    static final int SCREEN_WIDTH = 176;
    static final int SCREEN_HEIGHT = 189;
    /**
     * Half the screen size with integer division: 176/2 = 88 and 189/2 = 94, with the .5 dropped.
     * Keep in step with SCREEN_WIDTH and SCREEN_HEIGHT.
     */
    static final int CENTER_X = 88;
    static final int CENTER_Y = 94;
    static final int PADDING_LARGE = 6;
    static final int PADDING = 5;
    static final int PADDING_SMALL = 3;
    static final int BORDER_WIDTH = 3;
    static final int ICON_GAP = 7;
    static final int ICON_SIZE = 8;
    /**
     * Font.getFont(face, style, size) with MIDP constants. Face 0 is FACE_SYSTEM. Style 0 is plain
     * and 1 is bold. Size 16 is large, 0 is medium and 8 is small.
     */
    static final Font FONT_LARGE = Font.getFont(0, 0, 16);
    static final Font FONT_MEDIUM = Font.getFont(0, 0, 0);
    static final Font FONT_BOLD = Font.getFont(0, 1, 0);
    static final Font FONT_SMALL = Font.getFont(0, 0, 8);
    private int menuSelection = 0;
    private int frameDelay = 25;
    private int startLives = 5;
    private int cursorY = 0;
    private int loadingStep = 0;
    private int counter = 0;
    private int offsetX = 0;
    private int blinkCounter = 0;
    private int screenState;
    private int canvasWidth;
    private int boundRight;
    private int boundLeft;
    private int boundBottom;
    private int boundTop;
    private int frameCount;
    private int scrollSpeed;
    private int cameraX;
    private int cameraY;
    private int keyState;
    private int waitCounter = 0;
    private int minY = 0;
    private int flashCounter = 0;
    private int spawnCounter = 0;
    private int bounceStep = 0;
    private int bounceTimer = 0;
    private int stage = 0;
    private int count = 0;
    private int killCount = 0;
    private int lastState;
    private int hitCount = 0;
    private int shotCount = 0;
    private int comboCount = 0;
    private int bonusCount = 0;
    private int activeSlot = 0;
    private int selectedIndex = -1;
    private int waveIndex = 0;
    private int animTick = 0;
    private int enemyCount = 0;
    private int bonusPoints = 0;
    private int waveTimer = 0;
    private int spawnTimer = 0;
    private int shakeTimer = 0;
    private int flashTimer = 0;
    private int messageTimer = 0;
    private int menuOffset = 0;
    private int menuScroll = 0;
    private int scrollY = 0;
    private int scrollX = 0;
    private int levelIndex = 0;
    private int roundIndex = 0;
    private int targetIndex = -1;
    private int backgroundX = 0;
    private int backgroundY = 0;
    private int textY = 0;
    private int textX = 0;
    private int bestTime = 0;
    private int lastTime = 0;
    private int startTime = 0;
    private int elapsedTime = 0;
    private int cooldown = 0;
    private int currentSound = -1;
    private int soundDelay = 0;
    private int lineHeight = (2 + Font.getFont(0, 0, 8).getHeight());
    private int bannerHeight = 0;
    private int[] cycleAnim = new int[2];
    private int[] bonusValues = new int[2];
    private int[] activeSlot2 = new int[2];
    private int[] playerAmmo = new int[2];
    private int[] explosionState = new int[3];
    private int[] scores = new int[4];
    private int[] angles = new int[10];
    private int[] barValues = new int[5];
    private int[] layoutSizes = new int[5];
    private int[] slotValues = new int[6];
    private int[] slotCounts = new int[6];
    private int[] comboStats = new int[10];
    private int[] digits = new int[13];
    private int[] itemCounts = new int[10];
    private int[] blockWidths = new int[8];
    private int[] costs = new int[11];
    private int[] columnStates = new int[14];
    private int[] layerX = new int[18];
    private int[] layerVelocity = new int[18];
    private int[] colorIndexes = new int[18];
    private int[] energy = new int[9];
    private int[] mapTiles = new int[12];
    private int[] saveBuffer = new int[31];
    private int[] slotsW = new int[9];
    private int[] faceValues = new int[8];
    private int[] slotX = new int[10];
    private int[] counts2 = new int[10];
    private int[] drawOrder = new int[10];
    private int[] animPhase = new int[10];
    private int[] entityTypes = new int[10];
    private int[] posX = new int[10];
    private int[] posY = new int[10];
    private int[] halfWidths = new int[10];
    private int[] altitude = new int[10];
    private int[] heights = new int[10];
    private int[] slotTimer = new int[10];
    private int[] direction = new int[10];
    private int[] facing = new int[10];
    private int[] animFrame = new int[10];
    private int[] pendingIds = new int[10];
    private int[] health = new int[10];
    private long[] keyTimes = new long[256];
    private boolean dirty = false;
    private boolean finished = false;
    private boolean showMessage = false;
    private boolean firstRun = true;
    private boolean canContinue = true;
    private boolean forceReset = false;
    private boolean canRetry = true;
    private String helpText = "";
    private String errorMsg = "";
    private String statusText = "";
    private String helpBody = "";
    private String[] helpLines = new String[6];
    private String message = "";
    private Image logoImage = null;
    public boolean paused = false;
    private boolean changing = false;
    private boolean flagGame = false;
    private int gameTicks = 0;
    private int[] layoutValues = {176, 60, 140, 85, 110, 100, 85, 40, 55, 130, 20, 50, 0, 60};
    private boolean actionPending;
    private int actionDelay;
    private int noItem = -1;
    private int itemZero = 0;
    private int itemOne = 1;
    private int itemTwo = 2;
    private int itemThree = 3;
    private int itemFour = 4;
    private int itemFive = 5;
    private int itemSix = 6;
    private int itemSeven = 7;
    private int itemEight = 8;
    private int itemNine = 9;
    /**
     * Both start at noItem (-1), which means nothing is chosen. Instance initializers run top to
     * bottom, so noItem must stay declared above these two.
     */
    private int currentItem = noItem;
    private int previousItem = noItem;
    private int selectedLevel = 0;
    private boolean dodging = false;
    private int bonusTimer = 0;
    protected RecordStore recordStore = null;
    private int[] resourceSizes = {13374, 8304, 5340, 4446, 8624, 16702, 74};
    /**
     * gridC and gridA are 8 rows of 9 columns, while gridB and gridD are 9 rows of 9. The valid
     * row range differs between the two pairs.
     */
    static private final int[][] gridC = { {60, 80, 100, 120, 140, 160, 180, 200, 300}, {80, 100, 120, 140, 160, 180, 210, 230, 400}, {100, 125, 150, 200, 250, 300, 375, 400, 500}, {125, 175, 225, 350, 425, 475, 600, 650, 800}, {150, 250, 350, 425, 475, 600, 650, 700, 850}, {250, 300, 300, 450, 530, 610, 700, 790, 900}, {300, 320, 350, 430, 510, 690, 770, 890, 990}, {2000, 1000, 2000, 1000, 1000, 1000, 1000, 1000, 1000} };
    static private final int[][] gridA = {{4, 6, 10, 12, 14, 19, 21, 25, 30}, {1, 3, 5, 7, 9, 12, 16, 20, 24}, {2, 4, 6, 8, 10, 14, 18, 22, 26}, {4, 6, 8, 10, 12, 16, 19, 25, 30}, {7, 9, 11, 13, 15, 20, 25, 29, 38}, {9, 11, 13, 15, 20, 24, 30, 35, 40}, {10, 15, 20, 25, 30, 35, 40, 45, 50}, {15, 20, 30, 35, 40, 45, 50, 60, 70} };
    static private final int[][] gridB = {{20, 15, 0, 0, 0, 0, 0, 0, 0}, {5, 10, 20, 0, 0, 0, 0, 0, 0}, {5, 10, 25, 0, 0, 0, 0, 0, 0}, {50, 50, 200, 50, 20, 10, 0, 0, 0}, {0, 100, 100, 100, 50, 50, 0, 0, 0}, {0, 100, 100, 100, 100, 50, 0, 0, 0}, {0, 0, 0, 1, 10, 5, 15, 0, 0}, {0, 0, 0, 0, 5, 5, 20, 10, 0}, {0, 0, 0, 0, 5, 5, 10, 20, 0} };
    static private final int[][] gridD = {{100, 0, 0, 0, 0, 0, 5, 0, 0}, {0, 100, 0, 0, 0, 0, 5, 0, 0}, {0, 0, 100, 0, 0, 0, 5, 0, 0}, {0, 0, 0, 100, 0, 0, 5, 0, 0}, {0, 0, 0, 0, 100, 0, 5, 0, 0}, {0, 0, 0, 0, 0, 100, 5, 0, 0}, {0, 5, 5, 5, 5, 5, 0, 10, 15}, {1, 2, 5, 2, 5, 6, 5, 10, 15}, {0, 0, 10, 0, 0, 15, 0, 10, 15} };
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
    static private final int[] ATTACK_DELAYS = { 2600, 800, 1800, 1000, 2000, 4000, 1800, 1800, 1800 };
    /**
     * After the leading 100, the ten signed steps add up to 0 (-1+2-1+1-2+4-5+7-6+1). Applying all
     * of them in turn therefore ends back at the starting value.
     */
    static private final int[] SCROLL_STEPS = { 100, -1, 2, -1, 1, -2, 4, -5, 7, -6, 1 };
    /**
     * Holds each of 1 to 7 exactly once and never 0.
     */
    static private final byte[] ITEM_ORDER = { 3, 4, 5, 6, 7, 1, 2 };
    static private final int[] COUNTDOWN_TIMES = { 20, 30, 10, 20, 30, 15, 25, 10, 10, 10 };
    
    static final int INTERVAL_LONG = 30;
    static final int INTERVAL_SHORT = 10;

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
    private static Sound sound = null;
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

    static final int OPTION_OFF    = 0;
    static final int OPTION_ON     = 1;

    static final int FLAG_CLEAR = 0;
    static final int MAX_PERCENT = 99;

    static final int KEY_LEFT = 1;

    static final int STATE_LIMIT = 2;
    static final int STATE_WAIT = 3;

    static final int STATE_EXTRA = 4;
    static final int STATE_FIVE = 5;
    static final int STATE_SIX = 6;
    static final int STATE_SEVEN = 7;
    static final int STATE_EIGHT = 8;
    static final int STATE_NINE = 9;

    static final int STATE_FIFTEEN = 15;
    static final int STATE_SIXTEEN = 16;
    static final int STATE_SEVENTEEN = 17;
    static final int STATE_EIGHTEEN = 18;
    static final int STATE_NINETEEN = 19;
    static final int STATE_TWENTY = 20;
    static final int STATE_TWENTY_ONE = 21;
    static final int STATE_TWENTY_TWO = 22;
    static final int STATE_TWENTY_THREE = 23;

    static final int STATE_PLAY = 24;
    static final int STATE_TWENTY_FIVE = 25;
    static final int STATE_TWENTY_SIX = 26;
    static final int STATE_TWENTY_SEVEN = 27;
    static final int STATE_TWENTY_EIGHT = 28;
    static final int STATE_TWENTY_NINE = 29;

    static final int STATE_THIRTY = 30;
    static final int STATE_THIRTY_ONE = 31;
    static final int STATE_THIRTY_TWO = 32;

    static final int VALUE_100 = 100;
    static final int VALUE_200 = 200;
    static final int VALUE_1001 = 1001;

    static final int TYPE_NONE = 0;
    static final int TYPE_ONE = 1;
    static final int TYPE_TWO = 2;

    static final int MODE_NONE = 0;
    static final int MODE_ONE = 1;
    static final int MODE_TWO = 2;
    static final int MODE_THREE = 3;
    static final int MODE_FOUR = 4;

    static final int SPEED_TEN = 10;
    static final int SPEED_TWENTY = 20;

    static final int MODE_ZERO = 0;
    static final int MODE_FIVE = 5;
    static final int MODE_SIX = 6;

    static final int SPEED_TEN_A = 10;
    static final int SPEED_TWENTY_C = 20;
    static final int SPEED_TWENTY_THREE = 23;
    static final int SPEED_TWENTY_FIVE = 25;

    static final int POS_THIRTY_ONE = 31;
    static final int POS_THIRTY_TWO = 32;
    static final int POS_THIRTY_THREE = 33;
    static final int POS_THIRTY_FOUR = 34;
    static final int POS_THIRTY_FIVE = 35;
    static final int POS_THIRTY_SIX = 36;
    static final int POS_THIRTY_SEVEN = 37;
    static final int POS_THIRTY_EIGHT = 38;
    static final int POS_THIRTY_NINE = 39;

    static final int SLOT_TEN = 10;
    static final int SLOT_ELEVEN = 11;
    static final int SLOT_TWELVE = 12;
    static final int SLOT_THIRTEEN = 13;

    static final int SLOT_TWENTY = 20;
    static final int SLOT_TWENTY_ONE = 21;

    static final int UNIT_BASE = 31;
    static final int UNIT_THIRTY_FIVE = 35;
    static final int UNIT_FORTY = 40;
    static final int UNIT_FORTY_ONE = 41;
    static final int UNIT_FORTY_TWO = 42;
    static final int UNIT_FORTY_THREE = 43;
    static final int UNIT_FORTY_FOUR = 44;
    static final int UNIT_FORTY_FIVE = 45;
    static final int UNIT_FORTY_SIX = 46;
    static final int UNIT_FIFTY_ONE = 51;
    static final int UNIT_FIFTY_TWO = 52;
    static final int UNIT_FIFTY_THREE = 53;
    static final int UNIT_FIFTY_FOUR = 54;
    static final int UNIT_SIXTY = 60;
    static final int UNIT_SIXTY_ONE = 61;
    static final int UNIT_SIXTY_TWO = 62;
    static final int UNIT_SEVENTY = 70;
    static final int UNIT_SEVENTY_ONE = 71;
    static final int UNIT_SEVENTY_TWO = 72;
    static final int UNIT_NINETY_SEVEN = 97;
    static final int UNIT_NINETY_EIGHT = 98;
    static final int UNIT_NINETY_NINE = 99;
    static final int UNIT_ONE_O_ONE = 101;
    static final int UNIT_TWO_HUNDRED = 200;
    static final int UNIT_THREE_HUNDRED = 300;
    static final int UNIT_FOUR_HUNDRED = 400;
    static final int BOARD_HEIGHT = 410;
    static final int UNIT_FIVE_HUNDRED = 500;
    static final int UNIT_SIX_HUNDRED = 600;
    static final int UNIT_SIX_ZERO_ONE = 601;
    static final int UNIT_NINE_HUNDRED = 900;
    static final int UNIT_NINE_TEN = 910;
    static final int UNIT_NINE_TWENTY = 920;
    static final int UNIT_NINE_THIRTY = 930;
    static final int UNIT_NINE_FIFTY = 950;
    static final int UNIT_NINE_FIFTY_ONE = 951;
    static final int UNIT_NINE_SIXTY = 960;

    static final int ITEM_EIGHTY = 80;
    static final int ITEM_EIGHTY_ONE = 81;
    static final int ITEM_EIGHTY_TWO = 82;

    static final int ITEM_THOUSAND = 1000;

    static final int MENU_STEP = 7;
    static final int MENU_DELAY = 20;
    static final int SCROLL_STEP = 20;
    static final int SCROLL_MIN = 10;
    static final int ROW_HEIGHT = 15;
    static final int BLINK_RATE = 5;
    static final int SHOT_SPEED = 10;
    static final int ENEMY_SPEED = 10;
    static final int BONUS_SPEED = 10;
    static final int MAX_ENERGY = 50;
    static final int MAX_ITEMS = 8;
    static final int HIT_DAMAGE = 10;
    static final int HIT_RADIUS = 10;
    static final int delayTimer = 20;
    static final int EXPLOSION_FRAMES = 5;
    static final int SPAWN_DELAY = 20;
    static final int RESPAWN_DELAY = 20;
    static final int OFFSCREEN_POS = -500;
    static final int HUD_TOP = 81;
    static final int HUD_MARGIN = 5;
    static final int LEVEL_COUNT = 10;
    static final int SCORE_STEP = 10;
    static final int BONUS_STEP = 15;
    static final int FRAME_TIME = 30;
    static final int FALL_SPEED = 10;
    static final int JUMP_SPEED = 20;
    static final int UNIT_TYPES = 9;
    static final int MAX_UNITS = 10;
    static final int MAX_SHOTS = 10;
    static final int MAX_EFFECTS = 10;
    static final int MAX_SPEED = 400;
    static final int PERCENT = 100;
    static final int MAX_RECORDS = 10;
    static final int DURATION_SHORT = 5000;
    static final int DURATION_MEDIUM = 6500;
    static final int DURATION_LONG = 8000;
    static final int DURATION_EXTRA = 8500;
    static final int TIMEOUT_MS = 9000;
    static final int TOP_SCORES = 10;
    static final int SIDE_PLAYER = 0;
    static final int SIDE_ENEMY = 1;
    static final int DIR_LEFT = 0;
    static final int DIR_RIGHT = 1;

    static final int FLAG_SOUND = 1;
    static final int FLAG_VIBRA = 1;
    static final int FLAG_LIGHT = 1;

    static final int ACTION_MOVE = 2;
    static final int ACTION_STOP = 1;
    static final int ACTION_FIRE = 3;
    static final int ACTION_BUILD = 4;
    static final int ACTION_SELL = 5;
    static final int ACTION_NONE = -1;
    static final int ACTION_UPGRADE = 6;
    static final int ACTION_LIMIT = 5;
    static final int ACTION_MAX = 7;

    static final int PHASE_IDLE = 0;
    static final int PHASE_START = 1;
    static final int PHASE_RUN = 2;
    static final int PHASE_END = 3;
    static final int PHASE_DONE = 4;

    // indexes into texts
    protected static final int TEXT_0 = 0;
    protected static final int TEXT_1 = 1;
    protected static final int TEXT_2 = 2;
    protected static final int TEXT_3 = 3;
    protected static final int TEXT_4 = 4;
    protected static final int TEXT_5 = 5;
    protected static final int TEXT_6 = 6;
    protected static final int TEXT_7 = 7;
    protected static final int TEXT_8 = 8;
    protected static final int TEXT_9 = 9;
    protected static final int TEXT_10 = 10;
    protected static final int TEXT_11 = 11;
    protected static final int TEXT_12 = 12;
    protected static final int TEXT_13 = 13;
    protected static final int TEXT_14 = 14;
    protected static final int TEXT_15 = 15;
    protected static final int TEXT_16 = 16;
    protected static final int TEXT_17 = 17;
    protected static final int TEXT_18 = 18;
    protected static final int TEXT_19 = 19;
    protected static final int TEXT_20 = 20;
    protected static final int TEXT_21 = 21;
    protected static final int TEXT_22 = 22;
    protected static final int TEXT_23 = 23;
    protected static final int TEXT_24 = 24;
    protected static final int TEXT_25 = 25;
    protected static final int TEXT_26 = 26;
    protected static final int TEXT_27 = 27;
    protected static final int TEXT_28 = 28;
    protected static final int TEXT_29 = 29;
    protected static final int TEXT_30 = 30;
    protected static final int TEXT_31 = 31;
    protected static final int TEXT_32 = 32;
    protected static final int TEXT_33 = 33;
    protected static final int TEXT_34 = 34;
    protected static final int TEXT_35 = 35;
    protected static final int TEXT_36 = 36;
    protected static final int TEXT_37 = 37;
    protected static final int TEXT_38 = 38;
    protected static final int TEXT_39 = 39;
    protected static final int TEXT_40 = 40;
    protected static final int TEXT_41 = 41;
    protected static final int TEXT_42 = 42;
    protected static final int TEXT_43 = 43;
    protected static final int TEXT_44 = 44;
    protected static final int TEXT_45 = 45;
    protected static final int TEXT_46 = 46;
    protected static final int TEXT_47 = 47;
    protected static final int TEXT_48 = 48;
    protected static final int TEXT_49 = 49;
    protected static final int TEXT_50 = 50;
    protected static final int TEXT_51 = 51;
    protected static final int TEXT_52 = 52;
    protected static final int TEXT_53 = 53;
    protected static final int TEXT_54 = 54;
    protected static final int TEXT_55 = 55;
    protected static final int TEXT_56 = 56;
    protected static final int TEXT_57 = 57;
    protected static final int TEXT_58 = 58;
    protected static final int TEXT_59 = 59;
    protected static final int TEXT_60 = 60;
    protected static final int TEXT_61 = 61;
    protected static final int TEXT_62 = 62;
    protected static final int TEXT_63 = 63;
    protected static final int TEXT_64 = 64;
    protected static final int TEXT_65 = 65;
    protected static final int TEXT_66 = 66;
    protected static final int TEXT_67 = 67;
    protected static final int TEXT_68 = 68;
    protected static final int TEXT_69 = 69;
    protected static final int TEXT_70 = 70;
    protected static final int TEXT_71 = 71;
    protected static final int TEXT_72 = 72;
    protected static final int TEXT_73 = 73;
    protected static final int TEXT_74 = 74;
    protected static final int TEXT_75 = 75;
    protected static final int TEXT_76 = 76;
    protected static final int TEXT_77 = 77;
    protected static final int TEXT_78 = 78;
    protected static final int TEXT_79 = 79;
    protected static final int TEXT_80 = 80;
    protected static final int TEXT_81 = 81;
    protected static final int TEXT_82 = 82;
    protected static final int TEXT_83 = 83;
    protected static final int TEXT_84 = 84;
    protected static final int TEXT_85 = 85;
    protected static final int TEXT_86 = 86;
    protected static final int TEXT_87 = 87;
    protected static final int TEXT_88 = 88;
    protected static final int TEXT_89 = 89;
    protected static final int TEXT_90 = 90;
    protected static final int TEXT_91 = 91;
    protected static final int TEXT_92 = 92;
    protected static final int TEXT_93 = 93;
    protected static final int TEXT_94 = 94;
    protected static final int TEXT_95 = 95;
    protected static final int TEXT_96 = 96;
    /**
     * texts is sized by a literal 107, which must match TEXT_COUNT. The named indexes stop at 96,
     * so slots 97 to 106 have no constant here.
     */
    protected static final int TEXT_COUNT = 107;
    protected static String[] texts = new String[107];
    /**
     * Parallel to languageIds: both have five entries and share an index, and language picks that
     * index (0 is the first file).
     */
    protected static final String[] LANGUAGE_FILES = {"/lang.en", "/lang.de", "/lang.es", "/lang.it", "/lang.fr"};
    protected int[] languageIds = {-1, -1, -1, -1, -1};
    protected int language = 0;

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
        loadLanguage();
        loadLogo();
        Display.getDisplay(midlet).setCurrent(this);
        try {
            // Guards against a second game thread. Any exception from creating or starting it is
            // swallowed.
            if (gameThread == null) {
                // Written before start(), so the new thread is certain to see 70 here, because
                // Thread.start() orders every earlier write before the thread's first action.
                loadingStep = 70;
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
        try {
            InputStream is;
            byte[] temp;
            is = null;
            is = getClass().getResourceAsStream("/logo.yu");
            // 4-byte length header, then the image data
            temp = new byte[4];
            is.read(temp);
            int len = readInt(FLAG_CLEAR, temp);
            byte[] data = new byte[len];
            is.read(data);
            logoImage = createImage(data, len);
            // Drops the raw buffers and requests a collection, so the logo's undecoded bytes do
            // not stay on the heap next to the decoded image.
            data = null;
            temp = null;
            is.close();
            is = null;
            System.gc();
        } catch (Exception e) {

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
        itemCounts[9] = 1;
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

}

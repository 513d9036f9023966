import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Image;

public class BattleCanvas extends FullCanvas implements Runnable {
    static final int STATE_START          = 1;

    static final int PANEL_HEIGHT         = 33;

    static final int STATE_MAX            = 62;
    static final int ROW_HEIGHT           = 15;
    private static final int[] ATTACK_DELAYS = { 2600, 800, 1800, 1000, 2000, 4000, 1800, 1800, 1800 };
    
    private Midlet midlet;
    private Image backgroundImage = null;
    private int screenState;
    private int focusMode;
    private int nextState;
    private int counter;
    private int stateBeforePause;
    private int gameMode;
    private int coins;
    private int level3;
    private int baseY = 0;
    private int offsetX = 0;
    private int counterB = 0;
    private int canvasWidth = 0;
    private int counterC = 0;
    private int counterF = 0;
    private int bounceStep = 0;
    private int bounceTimer = 0;
    private int stage = 0;
    private int count = 0;
    private int countL = 0;
    private int countM = 0;
    private int countN = 0;
    private int countO = 0;
    private int countP = 0;
    private int selectedIndex = -1;
    private int animTick = 0;
    private int countT = 0;
    private int countY = 0;
    private int pageIndex = 0;
    private int countAa = 0;
    private int countAb = 0;
    private int countAc = 0;
    private int countAd = 0;
    private int countAf = 0;
    private int countAi = 0;
    private int[] cycleAnim = new int[2];
    private int[] bonusValues = new int[2];
    private int[] activeSlot2 = new int[2];
    private int[] scores = new int[4];
    private int[] angles = new int[10];
    private int[] barValues = new int[5];
    private int[] layoutSizes = new int[5];
    private int[] digits = new int[13];
    private int[] itemCounts = new int[10];
    private int[] blockWidths = new int[8];
    private int[] columnStates = new int[14];
    private int[] layerX = new int[18];
    private int[] colorIndexes = new int[18];
    private int[] faceValues = new int[8];
    private int[] slotX = new int[10];
    private int[] counts2 = new int[10];
    private int[] drawOrder = new int[10];
    private int[] entityTypes = new int[10];
    private int[] posX = new int[10];
    private int[] posY = new int[10];
    private int[] actionState = new int[10];
    private int[] slotTimer = new int[10];
    private int[] animFrame = new int[10];
    private int[] health = new int[10];
    private boolean dirty = false;
    private boolean finished = false;
    private String helpText = "";
    private String errorMsg = "";
    private String lastStatus = "";
    private String helpBody = "";
    private String[] helpLines = new String[6];
    public boolean paused = false;
    private boolean changing = false;
    private int NO_SCREEN = -1;
    private int cmdInit = 0;
    private int cmdSelect = 1;
    private int cmdNext = 3;
    private int cmdCancel = 4;
    private int cmdClose = 5;
    private int cmdRetry = 6;
    private int cmdExit = 7;
    private int cmdFinish = 8;
    private int cmdPress = 9;
    protected static final int MARGIN_LEFT = 7;
    protected static final int MARGIN_TOP = 53;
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

		    if (this.countAf > 0) {
		        this.posX[0] = this.countAi;
		        this.countAf = 0;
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
		this.countL = this.count;
		this.countM = this.count + 1;
		
		for (int i = 0; i < 10; i++) {
		    this.entityTypes[i] = 0;
		    initSlot(i);
		}
		
		this.activeSlot2[0] = 0;
		this.countO = 0;
		initLimits();
		this.itemCounts[0] = 0;
		this.countN = 0;
		this.selectedIndex = -1;
		this.baseY = 81;
		this.counterB = 15;
		if (this.gameMode == 20) {
		    this.stage = this.coins;
		    // For example, level3 = 2 and stage = 1 give 360 + 50 + 30 + 60 + 120 = 620.
		    this.angles[0] = 360 + this.level3 * 25 + this.stage * 30 + 60;
		    this.angles[0] += 120;
		} else {
		    // Stage 999 is kept only while the game is not finished, and every other stage is
		    // reloaded from bonusValues[0].
		    if (this.finished || this.stage != 999) {
		        this.stage = this.bonusValues[0];
		    }
		    this.angles[0] = 0;
		}
		// The table has 9 entries, so stage 999 maps to index 0 (999 % 9 = 0). For example, stage
		// 1 gives 800 and counterF = 800 - 176 = 624.
		this.canvasWidth = ATTACK_DELAYS[this.stage % 9];
		this.counterF = this.canvasWidth - 176;
		this.counterC = this.baseY + 81;
		this.countP = 1;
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
		    int level = this.level3;
		    // The level is capped at 8, because it is used as the column index into gridA.
		    if (level > 8) {
		        level = 8;
		    }
		    for (int i = 0; i < 8; i++) {
		        faceValues[i] = gridA[i][level];
		    }
		    return;
		}
		for (int i = 0; i < 8; i++) {
		    faceValues[i] = gridA[i][stage];
		    if (bonusValues[1] < 5) {
		        // Multiplying before dividing keeps integer precision. For example, bonus 2 turns
		        // 50 into 50 * 140 / 100 = 70. From bonus 5 up the value is simply doubled.
		        faceValues[i] *= 100 + 20 * bonusValues[1];
		        faceValues[i] /= 100;
		    } else {
		        faceValues[i] *= 2;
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
        setKeys(NO_SCREEN, NO_SCREEN);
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
                setKeys(cmdInit, NO_SCREEN);
                playSound(6);
                break;

            case 2:
            case 6:
            case 8:
                setKeys(cmdSelect, cmdCancel);
                break;

            case 3:
            case 23:
                countY = 0;
                setKeys(NO_SCREEN, cmdClose);
                break;

            case 24:
            case 4:
                dirty = false;
                // The wrapped text is built once and cached in helpBody. wrapText leaves its
                // result in helpText.
                if(helpBody.equals(""))
                {
                    countAd = wrapText(strings[92], true, 172);
                    helpBody = helpText;
                }
                setKeys(cmdRetry, cmdExit);
                break;

            case 5:
            case 22:
                counter = this.screenState;
                pageIndex = 0;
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
                        helpLines[j] = helpText;
                    }

                }
                setKeys(NO_SCREEN, cmdClose);
                break;

            case 7:
                setKeys(NO_SCREEN, cmdClose);
                break;

            case 9:
                counter = this.screenState;
                setKeys(NO_SCREEN, cmdClose);
                break;

            case 15:
                if(errorMsg.equals(""))
                {
                    countAb = wrapText(strings[93], true, 172);
                    errorMsg = helpText;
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
                    stage = coins;
                }
                if(stage == 999)
                {
                    finished = true;
                    digits[9] = scores[0] / 10;
                    digits[10] = scores[0] % 10;
                    angles[3] = angles[8] / 10;
                    angles[4] = angles[8] % 10;
                    // These split angles[7] into minute and second digits. For example, 754 is
                    // 12:34, giving 1, 2, 3 and 4.
                    angles[5] = angles[7] / 60 / 10;
                    angles[6] = angles[7] / 60 % 10;
                    angles[1] = angles[7] % 60 / 10;
                    angles[2] = angles[7] % 60 % 10;
                    computeDigits();
                    angles[9] = randomRange(0, 6);
                    // Total time is angles[8] hours of 3600 plus angles[7] seconds. For example, 1
                    // hour and 754 seconds gives 4354, which is below 5000, so the rank is 5.
                    int seconds = angles[8] * 3600 + angles[7];
                    // Приоритет - время
                    if(seconds < 5000) {
                        angles[9] = 5;
                    } else if(seconds < 6500) {
                        angles[9] = 4;
                    } else if(seconds < 8000) {
                        angles[9] = 3;
                    } else if(seconds < 8500) {
                        angles[9] = 2;
                    } else if(seconds < 9000) {
                        angles[9] = 1;
                    } else {
                        angles[9] = 0;
                    }
                    scores[3] += angles[9];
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
                setKeys(cmdInit, NO_SCREEN);
                break;

            case 21:
                countAa = 0;
                setKeys(cmdSelect, cmdCancel);
                break;

            case 25:
                countAa = 0;
                setKeys(cmdSelect, cmdClose);
                break;

            case 26:
                counter = this.screenState;
                computeDigits();
                setKeys(NO_SCREEN, cmdClose);
                break;

            case 29:
                playSound(5);
                saveGame();
                digits[0] = 0;
                setKeys(cmdNext, NO_SCREEN);
                break;

            case 31:
                angles[7] += angles[0];
                // This carries at most one hour per call, and a total of exactly 3600 does not
                // carry. For example, 3500 + 620 = 4120 becomes one more hour and 520.
                if(angles[7] > 3600)
                {
                    angles[8]++;
                    angles[7] -= 3600;
                }
                angles[0] = 0;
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
                        setKeys(NO_SCREEN, NO_SCREEN);
                    else
                        setKeys(cmdPress, NO_SCREEN);
                    countT = 0;
                    switch(stage)
                    {
                    case 0:
                    case 1:
                    case 2:
                    case 3:
                    case 4:
                    case 5:
                        // Stages 0 to 5 append strings[76] to strings[81].
                        countAc = wrapText((new StringBuffer()).append(strings[69]).append(strings[76 + stage]).toString(), false, 172);
                        break;

                    case 6:
                        countAc = wrapText((new StringBuffer()).append(strings[70]).append(strings[82]).toString(), false, 172);
                        break;

                    case 7:
                        countAc = wrapText((new StringBuffer()).append(strings[69]).append(strings[85]).toString(), false, 172);
                        break;

                    case 8:
                        countAc = wrapText((new StringBuffer()).append(strings[73]).append(strings[89]).toString(), false, 172);
                        break;

                    case 999: 
                        countAc = wrapText(strings[95], false, 172);
                        break;
                    }
                    // The wrapped stage text is kept in lastStatus.
                    lastStatus = helpText;
                } else
                {
                    setKeys(cmdFinish, NO_SCREEN);
                }
        }
        changing = false;
    }
}

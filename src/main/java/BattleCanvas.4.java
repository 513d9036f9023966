import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class BattleCanvas
        extends FullCanvas
        implements Runnable
{

    static final int MODE_COUNT = 4;
    static final int STATE_PLAY = 24;
    static final int STATE_START = 1;
    static final int STATE_MAX = 62;
    static final int ROW_HEIGHT = 15;
    static final int STATE_PAUSE = 10;
    static final int PAGE_COUNT = 6;
    /**
     * Shop cursor positions 0 to 6 map to these item ids. Cursors 0 to 4 (items 3 to 7) can open a
     * trial on first purchase. Cursors 5 and 6 (items 1 and 2) restore health and the barValues[1]
     * meter.
     */
    private static final byte[] ITEM_ORDER =
            {
                    3, 4, 5, 6, 7, 1, 2
            };
    /**
     * Indexed by stage in startStage for every game mode except 20, so stage must stay within 0 to
     * 9 there.
     */
    private static final int[] COUNTDOWN_TIMES =
            {
                    20, 30, 10, 20, 30, 15, 25, 10, 10, 10
            };
    private DirectGraphics directGraphics = null;
    private Image backgroundImage = null;
    private Image backgroundImage2 = null;
    private int screenState;
    private int focusMode;
    private int lastState;
    private int nextState;
    private int gameMode;
    private int level3;
    private int sleepDelay = 0;
    private int offsetX = 0;
    private int canvasWidth = 0;
    private int auxCounter = 0;
    private int maxOffsetX = 0;
    private int stage = 0;
    private int count = 0;
    private int stageFinished = 0;
    private int followCamera = 0;
    private int selectedIndex = -1;
    private int boughtItem = 0;
    private int animTick = 0;
    private int trialItem = 0;
    private int shopCursor = 0;
    private int helpLineCount = 0;
    private int loadProgress = 0;
    private int scrollDirection = 0;
    private int targetIndex = -1;
    private int textOffsetY = 0;
    private int scrollTargetX = 0;
    private int wrappedLines = 0;
    private int savedFacing = 0;
    private int savedPosX = 0;
    private int savedPosY = 0;
    private int cooldown = 0;
    /**
     * Font height plus 2. Callers add another 2, so text rows are spaced at font height plus 4.
     */
    private int lineHeight = 2 + Font.getFont(0, 0, 8).getHeight();
    private int[] cycleAnim = new int[2];
    private int[] bonusValues = new int[2];
    private int[] activeSlot2 = new int[2];
    private int[] scores = new int[4];
    private int[] angles = new int[10];
    private int[] barValues = new int[5];
    private int[] comboStats = new int[10];
    private int[] digits = new int[13];
    private int[] itemCounts = new int[10];
    private int[] columnStates = new int[14];
    private int[] energy = new int[9];
    private int[] clock = new int[12];
    private int[] animPhase = new int[10];
    private int[] entityTypes = new int[10];
    private int[] posX = new int[10];
    private int[] posY = new int[10];
    private int[] altitude = new int[10];
    private int[] actionState = new int[10];
    private int[] slotTimer = new int[10];
    private int[] direction = new int[10];
    private int[] facing = new int[10];
    private int[] animFrame = new int[10];
    private int[] counts = new int[10];
    private int[] health = new int[10];
    private boolean showMessage = false;
    private boolean canContinue = true;
    private boolean forceReset = false;
    private boolean canRetry = true;

    private String helpText = "";
    private String errorMsg = "";
    private String helpBody = "";
    private String message = "";
    private Image logoImage = null;
    public boolean paused = false;
    private boolean changing = false;

    private boolean flagGame = false;

    private int animFrame2 = 0;

    private int NO_SCREEN = -1;
    private int cmdClose = 5;

    private int bonusFrames = 0;
    protected static final int FONT_SIZE = 7;
    protected static String strings[] = new String[107];
    /**
     * The key values match the MIDP Canvas codes: game actions UP 1, LEFT 2, RIGHT 5, DOWN 6, FIRE
     * 8, and keys '#' 35, '*' 42, '1' 49, '3' 51. Slot 0 is the player, and slot count + 2 is the
     * trial opponent.
     */
    private void handleKeyAction(int key)
    {
        int trialMode = 0;
        if (trialItem == 2 || trialItem == 3)
            trialMode = 1;
        // Input is ignored while the player is in 101, 43, 35 or 70. This method itself sets 35
        // and 70, so those moves can't be cut short by another key.
        if (actionState[0] != 101 && actionState[0] != 43 && actionState[0] != 35 && actionState[0] != 70)
        {
            // During play, '#' and '*' record lastState first so the other screen can return here.
            // The key still falls through to the switch below.
            if (screenState == 18)
            {
                if (key == 35)
                {
                    lastState = screenState;
                    changeState(-1, 32);
                }
                if (key == 42)
                {
                    lastState = screenState;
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
                    setKeys(NO_SCREEN, cmdClose);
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
            // The timer grows with level3 and is capped at 99. For example, level3 = 0 gives 20,
            // and level3 = 16 would give 100, clamped to 99.
            energy[0] = 5 * (level3 + 1) + 15;
            if (energy[0] > 99)
                energy[0] = 99;
        } else
        {
            energy[0] = COUNTDOWN_TIMES[stage];
        }
        loadStageResources();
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
                    releaseLogo();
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
                int j = 0;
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
                            // angles[7] accumulates angles[0], and each overflow past 3600 adds
                            // one to angles[8]. For example, 3500 + 200 gives angles[8] + 1 with
                            // 100 left over. Only one 3600 is removed per tick, and exactly 3600
                            // does not roll over.
                            angles[7] += angles[0];
                            if (angles[7] > 3600)
                            {
                                angles[8]++;
                                angles[7] -= 3600;
                            }
                            angles[0] = 0;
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
                    graphics.setColor(0xffffff);
                    graphics.fillRect(0, 0, 176, 208);
                    graphics.drawImage(logoImage, 0, 0, 0);
                }
                return;
            }
            if (backgroundImage != null)
            {
                clearScreen(graphics);
                graphics.drawImage(backgroundImage, 27, 20, 0);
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
                            if (forceReset)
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
                    // helpText is read after wrapText, and stored in message for the wrapped line
                    // count.
                    message = helpText;
                }
                clearScreen(graphics);
                drawTitleBar(graphics, strings[57], 2 + (lineHeight + 2), Font.getFont(0, 0, 8).stringWidth(strings[57]) + 40, true);
                drawWrappedText(graphics, message, wrappedLines, 4, 30 + (lineHeight + 2) * 3, lineHeight + 2, 20);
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
                    graphics.setColor(0xffffff);
                    graphics.drawRect(5, 178 - Font.getFont(0, 0, 0).getHeight() - 2, 166, 11 + Font.getFont(0, 0, 0).getHeight());
                    graphics.drawString(strings[17], 7, 178 - Font.getFont(0, 0, 0).getHeight() + textOffsetY, 20);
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
                    drawWrappedText(graphics, helpBody, helpLineCount, 4, 30 + (lineHeight + 2) * 3, lineHeight + 2, 20);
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
                    graphics.drawString("\u516C\u53F8\u540D\u79F0\uFF1A\u793A\u4F8B", 5, 25, 0);
                    graphics.drawString("\u6E38\u620F\u5DE5\u4F5C\u5BA4", 5, 40, 0);
                    graphics.drawString("\u516C\u53F8\u7F51\u5740\uFF1A", 5, 55, 0);
                    graphics.drawString("www.studio.example", 5, 70, 0);
                    graphics.drawString("\u5BA2\u670D\u7535\u8BDD\uFF1A555-0100\u3001", 5, 85, 0);
                    graphics.drawString("555-0101\u3001555-0102", 5, 100, 0);
                    graphics.drawString("\u5BA2\u670DE-MAIL\uFF1Asupport", 5, 115, 0);
                    graphics.drawString("@studio.example", 5, 130, 0);
                    graphics.drawString("\u7248\u672C\u53F7\uFF1A1.2.0", 5, 145, 0);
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
                    graphics.setColor(0xffffff);
                    graphics.drawString(strings[17], 88, 174 + textOffsetY, 17);
                    break;

                case 18: // '\022'
                case 28: // '\034'
                    drawHud(graphics);
                    break;

                case 25: // '\031'
                    drawLevelPanel(graphics);
                    // A first purchase of items 3 to 7 (cursors 0 to 4) opens the trial screen.
                    // trialItem becomes 1 to 5, and trialMode in handleKeyAction covers 2 and 3.
                    if (boughtItem > 0 && shopCursor < 5)
                    {
                        trialItem = shopCursor + 1;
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
                    // The text jitters around the point (88, 94) on every frame.
                    digits[7] = 88 + randomRange(-10, 11);
                    digits[8] = 94 + randomRange(-3, 4);
                    graphics.setColor(0xffdb00);
                    graphics.drawString(strings[54], 88, (digits[8] - 7) + textOffsetY, 17);
                    break;

                case 30: // '\036'
                    digits[7] = 88 + randomRange(-10, 11);
                    digits[8] = 94 + randomRange(-3, 4);
                    drawHud(graphics);
                    drawOutlinedString(graphics, strings[53], 88, (digits[8] - 7) + textOffsetY, 17);
                    break;

                case 31: // '\037'
                    drawHud(graphics);
                    drawOutlinedString(graphics, strings[49], 88, (94 - lineHeight) + textOffsetY, 17);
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
}

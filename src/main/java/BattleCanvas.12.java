import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.FullCanvas;

/**
 * Every length-10 array is indexed by entity slot. Each update method acts on the slot in
 * activeSlot and, in most states, lowers its slotTimer by one per call.
 */
public class BattleCanvas extends FullCanvas implements Runnable {

    static final int RANGE_LIMIT = 410;
    // Distance outside the visible area at which new entities appear
    static final int SPAWN_MARGIN = 20;

    // RGB palette
    private static final int[] COLORS = {16729610, 16742400, 16748810, 16765253, 16777036, 37631, 56319, 11790076};

    private Sound[] sounds = new Sound[7];

    private int screenState;
    private int level;

    private int baseY = 0;
    private int offsetX = 0;
    private int canvasWidth = 0;
    private int counterC = 0;
    private int minY = 0;
    private int counterF = 0;
    private int stepCount = 0;
    private int stage = 0;

    private int count = 0;
    private int countN = 0;
    private int countP = 0;
    private int activeSlot = 0;
    private int selectedIndex = -1;
    private int selectionOffset = 0;
    private int freezeState = 0;
    private int targetIndex = -1;

    private int[] cycleAnim = new int[2];
    private int[] activeSlot2 = new int[2];

    private int[] angles = new int[10];
    private int[] itemCounts = new int[10];
    private int[] costs = new int[11];
    /**
     * Index 0 holds the trail length (at most 5), 1 to 6 the trail offsets, and 13 the x of a type
     * 23 entity.
     */
    private int[] columnStates = new int[14];
    private int[] animPhase = new int[10];
    private int[] entityTypes = new int[10];
    private int[] posX = new int[10];
    private int[] posY = new int[10];
    private int[] halfWidths = new int[10];
    private int[] altitude = new int[10];
    private int[] actionState = new int[10];

    private int[] slotTimer = new int[10];
    private int[] direction = new int[10];
    private int[] facing = new int[10];
    private int[] animFrame = new int[10];
    private int[] counts = new int[10];
    private int[] health = new int[10];

    private boolean dodging = false;
    private int bonusFrames = 0;

    protected static final int MODE_SPECIAL = 7;
    protected static final int ROW_TOLERANCE = 8;
    protected static final int TILE_SIZE = 24;

    private void updateHit() {
        countP = 1;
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
            // countN == 1 requests a stage-specific type instead of a random one. It is cleared so
            // it applies to one spawn only.
            if (countN == 1) {
                switch (stage) {
                    case 2: entityTypes[activeSlot] = 20; break;
                    case 5: entityTypes[activeSlot] = 23; break;
                    case 8: entityTypes[activeSlot] = 25; break;
                    default: entityTypes[activeSlot] = 20; break;
                }
                countN = 0;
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
            // half of counterF, the entity enters SPAWN_MARGIN pixels past the right edge.
            // Otherwise it enters past the left edge.
            if (offsetX + 88 < counterF / 2) {
                posX[activeSlot] = offsetX + 176 + 20;
            } else {
                posX[activeSlot] = offsetX - 20;
            }
        }
    }

    private void clampPosition(int slot) {
        // The comparison is strict, so posX equal to canvasWidth stays. An entity past either edge
        // is parked 6 pixels outside it.
        if (posX[slot] > canvasWidth - 0) {
            posX[slot] = canvasWidth + 6;
        } else if (posX[slot] < 0) {
            posX[slot] = -6;
        }
    }

    private void clampPlayerX() {
        // offsetX stays within -10 to counterF.
        if (offsetX < -10) {
            offsetX = -10;
        } else if (offsetX > counterF) {
            offsetX = counterF;
        }
    }

    private void updateWalk() {
        countP = 0;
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
                // state 42 with timer 30 and takes costs[4] damage. The right edge works the same
                // with 171, i.e. 176 minus 5.
                if (posX[activeSlot] - offsetX < 5) {
                    posX[activeSlot] = offsetX + 5;
                    actionState[activeSlot] = 42;
                    slotTimer[activeSlot] = 30;
                    damageEntity(activeSlot, costs[4]);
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
                    damageEntity(activeSlot, costs[4]);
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
        countP = 0;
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
                    actionState[activeSlot] = 42;
                    slotTimer[activeSlot] = 30;
                    if (actionState[activeSlot] == 46) {
                        damageEntity(activeSlot, costs[4] * 2);
                    } else {
                        damageEntity(activeSlot, costs[4]);
                    }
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
                actionState[activeSlot] = 42;
                slotTimer[activeSlot] = 30;
                if (actionState[activeSlot] == 46) {
                    damageEntity(activeSlot, costs[4] * 2);
                } else {
                    damageEntity(activeSlot, costs[4]);
                }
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
            // 7 equals MODE_SPECIAL. pushAway is skipped in that mode.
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
            // angles[0] % 10 * 36 steps through 0, 36, ... 324, so the hover altitude around 30
            // repeats every ten steps of angles[0].
            altitude[activeSlot] = 30 + getSin(angles[0] % 10 * 36) / 20;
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
                            // and counterC.
                            posY[activeSlot] += (minY - posY[activeSlot]);
                        }
                        break;
                    case 4:
                        posY[activeSlot] += (21 - slotTimer[activeSlot]) / 2;
                        if (posY[activeSlot] > counterC) {
                            posY[activeSlot] -= (posY[activeSlot] - counterC);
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
                altitude[activeSlot] = 30 + getSin(angles[0] % 10 * 36) / 20;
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
            altitude[activeSlot] = 30 + getSin(angles[0] % 10 * 36) / 20;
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
            altitude[activeSlot] = 30 + getSin(angles[0] % 10 * 36) / 20;
            // The countdown pauses while freezeState is nonzero.
            if (freezeState == 0) {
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
                countP = 1;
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
                    // The row test uses 8, the same value as ROW_TOLERANCE. The x test uses the
                    // sum of both half-widths.
                    if (actionState[other] == 60 && altitude[other] == 0 && inRange(posY[0], posY[other], 8) && inRange(posX[0], posX[other], halfWidths[0] + halfWidths[other])) {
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
}

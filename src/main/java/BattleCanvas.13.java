import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.FullCanvas;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;

public class BattleCanvas extends FullCanvas implements Runnable {

	static final int MODE_COUNT = 4;

	static final int STATE_START = 1;

	static final int TILE_SIZE = 32;
	static final int BOARD_HEIGHT = 410;
	static final int ROW_COUNT = 20;
	static final int TIMEOUT_MS = 9000;

	/**
	 * Indexed by stage % 9.
	 */
	private static final int[] ATTACK_DELAYS = { 2600, 800, 1800, 1000, 2000,
			4000, 1800, 1800, 1800 };

	private static final int[] COUNTDOWN_TIMES = { 20, 30, 10, 20, 30, 15, 25,
			10, 10, 10 };
	private static final int[] PALETTE_COLORS = { 0xFF460A, 0xFF7800, 0xFF910A,
			0xFFD145, 0xFFFF4C, 0x0092FF, 0x00DBFF, 0xB3E6FC };

	private static Sound sound = null;
	private Sound[] sounds = new Sound[7];

	private int screenState;
	private int nextState;
	private int level;
	private int counter;
	private int cursorX;
	private int gameMode;
	private int coins;
	private int level3;
	private int baseY = 0;
	private int offsetX = 0;
	private int bounceStep = 0;
	private int stage = 0;
	private int count = 0;
	private int shotFlag = 0;
	private int activeSlot = 0;
	private int selectedIndex = -1;
	private int animTick = 0;
	private int auxCounter = 0;
	private int bonusPoints = 0;
	private int extraCount = 0;
	private int playerSide = 0;
	private int targetIndex = -1;
	private int savedPlayerX = 0;
	private int bestTime = 0;
	private int[] bonusValues = new int[2];
	private int[] playerAmmo = new int[2];
	private int[] scores = new int[4];
	private int[] angles = new int[10];
	private int[] barValues = new int[5];
	private int[] frameStateA = new int[6];
	private int[] frameStateB = new int[6];
	private int[] itemCounts = new int[10];
	private int[] costs = new int[11];
	private int[] columnStates = new int[14];
	private int[] energy = new int[9];
	private int[] clock = new int[12];
	/**
	 * One int per saved field, so the record is 31 × 4 = 124 bytes.
	 */
	private int[] saveBuffer = new int[31];
	private int[] slotsW = new int[9];
	private int[] faceValues = new int[8];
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
	private boolean firstRun = true;
	private boolean canContinue = true;
	private boolean canRetry = true;
	private String errorMsg = "";
	protected RecordStore recordStore = null;
	protected static final int FONT_SIZE = 7;

	protected static final int KEY_RIGHT = 8;

	protected static final int KEY_FIRE = 24;

	protected static final int FRAME_COUNT = 53;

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
				finishWalk();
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
						// Altitude oscillates around 30. The angle (angles[0] % 20) * 18 steps
						// through 0 to 342 degrees.
						altitude[activeSlot] = 30 + (getSin((angles[0] % 20) * 18) / 8);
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
	 * Each of clock[0..2] is split into hundreds, tens and units at clock[3..11]. For example,
	 * clock[1] = 47 gives clock[6] = 0, clock[7] = 4 and clock[8] = 7. Values are expected to be 0
	 * to 999, since the hundreds digit is not reduced modulo 10.
	 */
	private void computeDigits() {
		int slot;
		for (slot = 0; slot < 3; ++slot) {
			clock[slot * 3 + 5] = clock[slot] % 10;
			clock[slot * 3 + 4] = (clock[slot] / 10) % 10;
			clock[slot * 3 + 3] = (clock[slot] / 100);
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
			} catch (RecordStoreException e) {
			}
			resetDefaults();
		} catch (RecordStoreException ex) {
		}
		if (success) {
			try {
				data = recordStore.getRecord(1);
			} catch (Exception e) {
			}
			int slot;
			for (slot = 0; slot < 31; ++slot) {
				saveBuffer[slot] = readInt(slot * 4, data);
			}
			barValues[1] = saveBuffer[1];
			scores[0] = saveBuffer[2];
			scores[3] = saveBuffer[7];
			bonusValues[0] = saveBuffer[3];
			clock[0] = saveBuffer[4];
			clock[1] = saveBuffer[5];
			clock[2] = saveBuffer[6];
			for (slot = 11; slot < 20; ++slot) {
				itemCounts[slot - 11] = saveBuffer[slot];
			}
			angles[0] = saveBuffer[20];

			scores[1] = saveBuffer[21];
			energy[0] = saveBuffer[22];
			playerAmmo[0] = saveBuffer[9];
			playerAmmo[1] = saveBuffer[10];

			health[0] = saveBuffer[0];
			coins = saveBuffer[23];
			level3 = saveBuffer[8];
			angles[7] = saveBuffer[24];

			angles[8] = saveBuffer[25];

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
		clock[0] = 0;
		clock[1] = 0;
		clock[2] = 0;

		for (int slot = 11; slot < 20; ++slot) {
			itemCounts[slot - 11] = 0;
		}
		angles[0] = 0;
		scores[1] = 0;

		scores[3] = 0;
		// The stage is zeroed first because the value is indexed by it. With the bonus also reset,
		// this gives 20 + min(0, 10) = 20.
		energy[0] = COUNTDOWN_TIMES[stage] + ((bonusValues[1] * 2) > 10 ? 10
				: (bonusValues[1] * 2));
		playerAmmo[0] = 4;
		playerAmmo[1] = 1;
		coins = 0;
		level3 = 0;
		angles[7] = 0;

		angles[8] = 0;
		extraCount = 0;
		bonusPoints = 0;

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
		saveBuffer[4] = clock[0];
		saveBuffer[5] = clock[1];
		saveBuffer[6] = clock[2];
		saveBuffer[7] = scores[3];
		saveBuffer[8] = level3;
		saveBuffer[9] = playerAmmo[0];
		saveBuffer[10] = playerAmmo[1];
		int slot;
		for (slot = 11; slot < 20; ++slot) {
			saveBuffer[slot] = itemCounts[slot - 11];
		}
		saveBuffer[20] = angles[0];
		saveBuffer[21] = scores[1];
		// A negative energy value is stored as 0.
		if (energy[0] < 0)
			energy[0] = 0;
		saveBuffer[22] = energy[0];
		saveBuffer[23] = coins;
		saveBuffer[24] = angles[7];

		saveBuffer[25] = angles[8];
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
		} catch (Exception ex) {

		}
	}

	private void initSlot(int slot) {
		// This is taken before type 39 is turned into 38. Only types 31 to 36 use it, as gridC
		// rows 0 to 5.
		final int gridType = entityTypes[slot] - 31;
		int[] params = new int[2];

		if (entityTypes[slot] == 39) {
			entityTypes[slot]--;
		}

		if (gameMode == 10) {
			params[0] = stage;
			params[1] = bonusValues[1];
		} else {
			if (level3 > 8)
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
			posX[slot] = (ATTACK_DELAYS[stage % 9] / 2);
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
			health[slot] = (gridC[7][1])
					+ (params[1] * gridC[7][1] / 2);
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
			health[slot] = (gridC[7][0])
					+ (params[1] * gridC[7][0] / 3);
			break;

		case 25:
			playerSide = 0;
			targetIndex = -1;
			savedPlayerX = posX[0];
			// playerSide is 1 when the player is right of 1010, 2 when left of it, and 0 when
			// exactly at 1010.
			if (posX[0] > 1010) {
				playerSide = 1;
			} else if (posX[0] < 1010) {
				playerSide = 2;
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
			health[slot] = (gridC[7][2])
					+ (params[1] * gridC[7][2] / 3);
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
			// Base health comes from column params[0], which is the stage, or 8 once level3 passes
			// 8 outside mode 10. Column 5 is added once for each bonus level, and bonus levels
			// count only in mode 10.
			health[slot] = (gridC[gridType][params[0]])
					+ (params[1] * (gridC[gridType][5]));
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
			health[slot] = (gridC[gridType][params[0]])
					+ (params[1] * (gridC[gridType][5]));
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

			health[slot] = (gridC[6][params[0]])
					+ (params[1] * (gridC[6][5]));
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
		// In modes 10 and 20 nothing spawns while energy[0] is below the number of occupied slots
		// 1 to count-1. In mode 10 every third stage (stage % 3 == 2) is exempt.
		if ((gameMode == 10 && stage % 3 != 2) || gameMode == 20) {
			if (energy[0] < occupied)
				return 0;
		}

		if (gameMode == 20) {
			divisor = (5 - level3);
			for (int i = 0; i < 9; ++i) {
				slotsW[i] = 0;
				slotsW[i] = gridD[stage][i];
			}
		} else {
			divisor = (5 - bonusValues[1]);
			for (int i = 0; i < 9; ++i) {
				slotsW[i] = 0;
				slotsW[i] = gridB[stage][i];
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
		costs[10] = 0;

		costs[3] = 40 + 10 * itemCounts[3];
		costs[4] = 60 + 12 * itemCounts[4];
		costs[5] = 80 + 25 * itemCounts[5];
		costs[6] = 30 + 15 * itemCounts[6];
		costs[7] = 35 + 25 * itemCounts[7];
		costs[8] = 10 + 2 * scores[0];
		costs[9] = costs[4] / 2;

		// Covers costs 3 to 6 only. With no items bought the total is 40+60+80+30 = 210.
		for (int i = 3; i < 7; ++i) {
			costs[10] += costs[i];
		}
		itemCounts[9] = 1;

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

		// Runs after the bars are set, so the costs reflect the current counts.
		computeStats();
	}

}

import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Canvas;

/** The class is the general game logic. */
public class BattleCanvas extends FullCanvas implements Runnable {
	
	static final int
		STATE_START			=	1;
		
	static final int
		FIRST_UNIT_TYPE	=	31;
	
	/** The current screen state. */
	private int screenState;
	/** The screen state saved before switching to state 19. */
	private int nextState;
	/** The game mode. */
	private int gameMode;
	/** Level used for the experience gain outside game mode 10. */
	private int level3;
	/** Horizontal scroll offset. */
	private int offsetX = 0;
	/** Largest allowed y-position of a waypoint. */
	private int counterC = 0;
	/** Smallest allowed y-position of a waypoint. */
	private int minY = 0;
	/** The current stage. */
	private int stage = 0;
	/** Number of units in use. */
	private int count = 0;
	/** Slot of the special unit. */
	private int countL = 0;
	/** Slot of the unit that gets the waypoints. */
	private int countM = 0;
	/** Set when the counter of energy[0] runs out on stage 2, 5 or 8 in game mode 10. */
	private int countN = 0;
	/** Set when the counter of energy[0] runs out otherwise. */
	private int countO = 0;
	/** Slot of the unit in state 31, or -1. */
	private int selectedIndex = -1;
	private int animTick = 0;
	/** Highest combo reached. */
	private int bestTime = 0;
	private int cooldown = 0;
	
	protected static final int FONT_SIZE = 7;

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
					damage = faceValues[entityTypes[number] - 31];
					break;
					}
					
				case 37  : case 38 : case 39 : {
					if (entityTypes[number] == 39) {
						damageX = 3; damageY = 2;
						}
					// Type 39 deals three halves of the base value, multiplied before the integer
					// division; a faceValues[6] of 40 gives 60.
					damage = (actionState[number] == 601 ? faceValues[7]*damageX/damageY : faceValues[6]*damageX/damageY);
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
			if (facing[countL] == 2)	newX = baseX-range / 2;
			else newX = baseX+range / 2;
	
			if (inRange(posX[0], newX, range / 2 + halfWidths[0])  && altitude[0] < 20) {
				damagePlayer(countL);
				// The push is 50 minus the unit's timer, so a timer of 30 pushes by 20.
				if (facing[countL] == 2)
					columnStates[1] -= 50 - slotTimer[countL];
				else
					columnStates[1] += 50 - slotTimer[countL];
					
				actionState[countL] = 82;
				slotTimer[countL] = 14;
				animFrame[countL] = 29;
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
									damageEntity(i, costs[8]);
											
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
									daman = costs[3];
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
									daman = costs[7];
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
									daman = costs[8]; break; }
								case 53 : {
									daman = costs[3]; 
									animPhase[i] = 6; break; }
								case 54 : {
									daman = costs[7]; 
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
						damageEntity(i, costs[6]);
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
					if (dodging) damageEntity(i, costs[4]);
					else damageEntity(i, costs[9]);
					
					if (entityTypes[i] > 25) {
						actionState[i] = 72;
						playSound(1);
						// Timer and lift grow with distance: a unit 45 away gets 4 + 2 = 6.
						slotTimer[i] = Math.abs(posX[number]-posX[i])/10 + 2;
						altitude[i] += Math.abs(posX[number]-posX[i])/10 + 2;
						counts[i] = 1;
						} 
					else if (entityTypes[i] > 10) {
						// Types 11-25 take costs[4] here on top of the damage above.
						damageEntity(i, costs[4]);
						actionState[i] = 62;
						slotTimer[i] = 12;
						
						if (entityTypes[i] == 25) counts[i] = 1;
						else counts[i] = 5;
						animPhase[i] = 12;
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
			energy[0]--;
		
			clock[2]++;
		
			// Each place carries at 1000, so 999 in clock[2] rolls to 0 and adds one to clock[1];
			// clock[0] has no limit.
			if (clock[2] > 999) {
				clock[2] = 0;
				clock[1]++;
				if (clock[1] > 999) {
					clock[1] = 0;
					clock[0]++;
					}
				}
			
			// Only the step that reaches exactly 0 sets a flag; later values go below 0 without
			// setting it again.
			if (energy[0] == 0) {
				if (gameMode == 10) {
					if (stage != 2 && stage != 5 && stage != 8) countO = 1;
							else countN = 1;
					}
				else countO = 1;
				}
					
			switch (entityTypes[number]) {
				case 31 : case 32 : {
					// Type 35 on stage 4 gains 8 + 20 = 28; type 39 at level 12 would gain 102 and
					// is capped to 100 below.
					scoreGain = (gameMode == 10 ? stage : level3);
					scoreGain = 1 + 2*scoreGain;
					break; 
					}
				case 33 : {
					scoreGain = (gameMode == 10 ? stage : level3);
					scoreGain = 2 + 2*scoreGain;
					break; 
					}
				case 34 : {
					scoreGain = (gameMode == 10 ? stage : level3);
					scoreGain = 5 + 5*scoreGain;
					break; 
					}
					
				case 35 : {
					scoreGain = (gameMode == 10 ? stage : level3);
					scoreGain = 8 + 5*scoreGain;
					break;
					}
				case 36 : {
					scoreGain = (gameMode == 10 ? stage : level3);
					scoreGain = 10 + 5*scoreGain;
					break;
					}
					
				case 37 : {
					scoreGain = (gameMode == 10 ? stage : level3);
					scoreGain = 15 + 6*scoreGain;
					break;
					}
				case 38 : {
					scoreGain = (gameMode == 10 ? stage : level3);
					scoreGain = 20 + 6*scoreGain;
					break;
					}
				case 39 : {
					scoreGain = (gameMode == 10 ? stage : level3);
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
				
				itemCounts[9] = 1;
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
		if (entityTypes[countM] == 0) {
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
				else if (frameStateB[i] > counterC) frameStateB[i] = counterC;
				}
				
			slotTimer[countM] = 6;
			animFrame[countM] = 0;
			entityTypes[countM] = 5;
			actionState[countM] = 80;
			health[countM] = 2;
		}
	}

	/** Spawns the special unit at the given position.
	 * @param x	Target's relative x-position.
	 * @param y	Target's relative y-position.
	 * @param dir	Target's direction. */
	private void initSpecialEntity(int x, int y, int dir) {
	// A special unit already present is not reset by another call.
	if (entityTypes[countL] != 6) {
		entityTypes[countL] = 6;
		actionState[countL] = 81;
		slotTimer[countL] = 50;
		posX[countL] = x;
		posY[countL] = y;
		direction[countL] = dir;
		altitude[countL] = 0;
		facing[countL] = dir;
		counts[countL] = 0;
		health[countL] = 0;
		
		for (int i = 0; i < 6; i++)
			columnStates[i] = 0;
		
		// The swipe offset starts 34 toward the facing direction.
		if (facing[countL] == 2)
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


	/*******************************************************************
	*                     Components of Integer Array                  *
	*******************************************************************/

	/** Player bar values. INDEX 0 - Full health, INDEX 1 - Bar value (at most INDEX 2). */
	private int[] barValues = new int[5];
	/** INDEX 0 - Level, 
	INDEX 1 - Current XP,
	INDEX 2 - XP needed for the next level. */
	private int[] scores = new int[4];		
	/** Effect values. INDEX 1 - Swipe offset, INDEX 10-11 - Explosion position. */
	private int[] columnStates = new int[14];	
	/** INDEX 0 - Counted down by {@link #advanceTime}. */
	private int[] energy = new int[9];	
	private int[] halfWidths = new int[10]; 
	
	/** INDEX 0-2 - Counter kept in three places of 0-999. */
	private int[] clock = new int[12];
	
	/** Damage values of the attacking unit types. */
	private int[] faceValues = new int[8];

	/** INDEX 8 - Sum of INDEX 1-7 after a level-up. */
	private int[]  itemCounts = new int[10];	
	private int[] slotTimer = new int[10];
	private int[] entityTypes = new int[10];	
	/** Current X-Axis position of Unit. */
	private int[] posX = new int[10];	
	/** Current Y-Axis position of Unit. */
	private int[] posY = new int[10];
	/** Current Z-Axis position of Unit. */
	private int[] altitude = new int[10];	
	/** Damage values of the player's attacks. */
	private int[] costs = new int[11];
	private int[] animPhase = new int[10];
	private int[] counts = new int[10];
	private int[] animFrame = new int[10];
	/** Behavior. */	
	private int[] actionState = new int[10];
	/** Current Health of player or Unit. 
	@see #damageEntity */
	private int[] health = new int[10];				
	private int[] direction = new int[10];	
	/** Facing: 1 - right, 2 - left. */
	private int[] facing = new int[10];
	/** Combo values filled by {@link #updateCombo}. */
	private int[] comboStats = new int[10];
	private int[] bonusValues = new int[2];
	private int[] activeSlot2 = new int[2];
	/** INDEX 0 - Timer, INDEX 1-2 - Position. */
	private int[] explosionState = new int[3];
	/** Waypoint x-positions.
	@see #spawnWaypoints() */
	private int[] frameStateA = new int[6];
	/** Waypoint y-positions.
	@see #spawnWaypoints() */
	private int[] frameStateB = new int[6];
	/** INDEX 0 - Front edge of the player's attack. */
	private int[] digits = new int[13];
	/** Number in nth-Unit. */
	private int currentEntity = 0;
	private boolean dodging = false;
}

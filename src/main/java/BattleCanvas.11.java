import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.FullCanvas;

/**
 * Every per-slot array holds 10 entries indexed alike. Slot 0 is the one the other slots steer
 * toward and test hits against.
 */
public class BattleCanvas extends FullCanvas implements Runnable {
   static final int FIRST_UNIT_TYPE = 31;
   static final int TIMEOUT_MS = 9000;
   private static Sound sound = null;
   private int screenState;
   private int nextState;
   private int counter;
   private int cursorX;
   private int direction;
   private int offsetX = 0;
   private int counterB = 0;
   private int canvasWidth = 0;
   private int counterC = 0;
   private int minY = 0;
   private int bounceStep = 0;
   private int count = 0;
   private int activeSlot = 0;
   private int selectedIndex = -1;
   private int animTick = 0;
   private int[] bonusValues = new int[2];
   private int[] itemCounts = new int[10];
   private int[] costs = new int[11];
   private int[] faceValues = new int[8];
   private int[] animPhase = new int[10];
   private int[] entityTypes = new int[10];
   private int[] posX = new int[10];
   private int[] posY = new int[10];
   private int[] halfWidths = new int[10];
   private int[] altitude = new int[10];
   private int[] actionState = new int[10];
   private int[] slotTimer = new int[10];
   private int[] direction2 = new int[10];
   private int[] facing = new int[10];
   private int[] animFrame = new int[10];
   private int[] counts = new int[10];
   private int[] health = new int[10];
   private int NO_SCREEN = -1;
   private int cmdNext = 3;
   private boolean dodging = false;
   protected static final int FONT_SIZE = 7;

   /**
    * Picks the next actionState, slotTimer, facing and direction2 for one slot from a random roll.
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

               // Facing 1 means slot 0 lies at larger X. direction2 uses the same codes, and
               // stepWalk moves 1 toward larger X and 2 toward smaller X.
               this.direction2[entityIndex] = this.facing[entityIndex];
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
                     this.direction2[entityIndex] = 3;
                  } else {
                     this.direction2[entityIndex] = 4;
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
                     this.direction2[entityIndex] = 2;
                     this.actionState[entityIndex] = 12;
                     this.slotTimer[entityIndex] = this.randomRange(5, 8);
                     break;
                  case 1:
                  case 4:
                  case 7:
                  default:
                     this.facing[entityIndex] = 2;
                     this.direction2[entityIndex] = 1;
                     this.actionState[entityIndex] = 950;
                     this.slotTimer[entityIndex] = 10;
                     break;
                  case 2:
                  case 5:
                  case 8:
                     this.facing[entityIndex] = 2;
                     this.direction2[entityIndex] = 1;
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

               this.direction2[entityIndex] = this.facing[entityIndex];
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
                  this.direction2[entityIndex] = 4;
                  // 3 - facing swaps 1 and 2, turning this slot opposite to slot 0.
                  this.facing[entityIndex] = 3 - this.facing[0];
                  break;
               case 1:
               case 7:
                  this.actionState[entityIndex] = 12;
                  this.direction2[entityIndex] = 3 - this.facing[entityIndex];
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
                           this.direction2[entityIndex] = 2;
                        } else {
                           this.facing[entityIndex] = 1;
                           this.direction2[entityIndex] = 1;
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
                           this.direction2[entityIndex] = 2;
                        } else {
                           this.facing[entityIndex] = 1;
                           this.direction2[entityIndex] = 1;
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
                           this.direction2[entityIndex] = 2;
                        } else {
                           this.facing[entityIndex] = 1;
                           this.direction2[entityIndex] = 1;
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
                           this.direction2[entityIndex] = 2;
                        } else {
                           this.facing[entityIndex] = 1;
                           this.direction2[entityIndex] = 1;
                        }
                     } else if (this.entityTypes[entityIndex] > 37 && Math.abs(this.posX[entityIndex] - this.posX[0]) < 100) {
                        this.actionState[entityIndex] = 601;
                        this.slotTimer[entityIndex] = 10;
                        if (this.posX[entityIndex] - this.posX[0] > 0) {
                           this.facing[entityIndex] = 2;
                           this.direction2[entityIndex] = 2;
                        } else {
                           this.facing[entityIndex] = 1;
                           this.direction2[entityIndex] = 1;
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
                  this.direction2[entityIndex] = 3;
                  this.facing[entityIndex] = 3 - this.facing[0];
               }
            } else if (rand < threshold - 15) {
               this.actionState[entityIndex] = 10;
               this.slotTimer[entityIndex] = this.randomRange(3, 10);
            } else if (rand < threshold - 5) {
               this.actionState[entityIndex] = 12;
               this.slotTimer[entityIndex] = this.randomRange(6, 10);
               if (this.posY[0] > this.posY[entityIndex]) {
                  this.direction2[entityIndex] = 3;
               } else {
                  this.direction2[entityIndex] = 4;
               }
            } else {
               this.actionState[entityIndex] = 12;
               this.slotTimer[entityIndex] = this.randomRange(2, 4);
               // Wander steers back from the right, left, top and bottom edge, checked in that
               // order. The 176 and 189 limits are compared against screen-relative positions
               // (offsetX subtracted, counterB added).
               if (this.posX[entityIndex] - this.offsetX > 176) {
                  this.direction2[entityIndex] = 2;
               } else if (this.posX[entityIndex] - this.offsetX < 10) {
                  this.direction2[entityIndex] = 1;
               } else if (this.posY[entityIndex] + this.counterB < 0) {
                  this.direction2[entityIndex] = 4;
               } else if (this.posY[entityIndex] + this.counterB > 189) {
                  this.direction2[entityIndex] = 3;
               } else {
                  this.direction2[entityIndex] = 1 + this.randomRange(0, 4);
               }
            }

            // Only horizontal moves change facing; vertical moves (3, 4) keep the old facing.
            if (this.direction2[entityIndex] == 2 || this.direction2[entityIndex] == 1) {
               this.facing[entityIndex] = this.direction2[entityIndex];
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
         this.setKeys(this.cmdNext, this.NO_SCREEN);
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
      switch(this.direction2[this.activeSlot]) {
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
         if (this.posY[this.activeSlot] > this.counterC) {
            this.posY[this.activeSlot] -= this.posY[this.activeSlot] - this.counterC;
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

      switch(this.direction2[this.activeSlot]) {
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
         if (this.posY[this.activeSlot] > this.counterC) {
            this.posY[this.activeSlot] -= this.posY[this.activeSlot] - this.counterC;
         }
      }

      this.slotTimer[this.activeSlot]--;
   }

   private void stepCharge() {
      this.animFrame[this.activeSlot] = 12;
      int distance;
      switch(this.direction2[this.activeSlot]) {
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
      if (this.facing[this.activeSlot] != this.direction2[this.activeSlot]) {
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
         this.damageEntity(this.activeSlot, this.costs[5]);
         this.playSound(4);
         // Impact only spreads when activeSlot is below count. Slots 1..count-1 of type above 25,
         // other than the active one, take costs[8] and go to state 60 for randomRange(6, 18)
         // ticks. Slot 0 is never touched here.
         if (this.activeSlot < this.count) {
            for(int i = 1; i < this.count; ++i) {
               if (this.entityTypes[i] > 25) {
                  if (i != this.activeSlot) {
                     this.actionState[i] = 60;
                     this.slotTimer[i] = this.randomRange(6, 18);
                     this.counts[i] = 1;
                     this.damageEntity(i, this.costs[8]);
                  }

                  // The health check also covers the active slot, which has just taken costs[5],
                  // so it can end in state 42 too. Slots of type 25 or below are skipped entirely.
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
}

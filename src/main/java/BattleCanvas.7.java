import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Game canvas: drawing of the entities
public class BattleCanvas extends FullCanvas implements Runnable {
	static final int SPECIAL_ACTION = 950;
	private int mode = 0;
	private Image bubbleImage = null;
	private Image[] frameImages = new Image[3];
	private Image[] images = new Image[16];
	private Image[] characterImages = new Image[38];
	private Image[] bulletImages = new Image[9];
	private int screenState;
	private int baseY2;
	private int offsetX = 0;
	private int counterB = 0;
	private int stepCount = 0;
	private int stage = 0;
	private int count = 0;
	private int animTick = 0;
	private int countW = 0;
	private int countAf = 0;
	private int targetIndex = -1; //index of targeted entity or -1
	private int countAi = 0;
	private int[] activeSlot2 = new int[2];
	private int[] explosionState = new int[3];
	private int[] comboStats = new int[10];
	private int[] columnStates = new int[14];
	private int[] drawOrder = new int[10];
	private int[] animPhase = new int[10];
	private int[] entityTypes = new int[10];
	private int[] posX = new int[10];
	private int[] posY = new int[10];
	private int[] halfWidths = new int[10];
	private int[] altitude = new int[10];
	private int[] actionState = new int[10];
	private int[] slotTimer = new int[10];
	private int[] facing = new int[10];
	private int[] animFrame = new int[10];
	private int[] counts = new int[10];
	private int[] health = new int[10];
	protected static final int SPELL_SCREEN_STATE = 7;

	//---------------------------------------------------------------------------
	// Paint entities
	//---------------------------------------------------------------------------
	private void paintEntities(Graphics g) {
		int i2,i3,i4, i5;
		i2 = i3 = i4 = 0;
		i5 = 0;

		int i6,i7,i8;
		i6 = i7 = i8 = 0;
		// Screen states 7 and 25 skip the depth sort and draw from one fixed spot (x 88, y
		// baseY2+57) instead of per-entity positions.
		if(screenState != 7 && screenState != 25) {
			// Order paint list by y position
			for (int i9 = 0; i9 < count + 1; i9++) {
				for (int i10 = i9 + 1; i10 < count + 2; i10++) {
					if (posY[drawOrder[i9]] > posY[drawOrder[i10]]) {
						i7 = drawOrder[i9];
						drawOrder[i9] = drawOrder[i10];
						drawOrder[i10] = i7;
					}
				}	
			}
		} else {
			i2 = 88; 
			i3 = baseY2 + 57; i4 = i3;
			
			// i6 is set only when entity 0's action matches the one listed for the current countW.
			// The bubble it triggers is drawn after every entity so it stays on top.
			switch(countW) {
	      case 0: if(actionState[0] == 70 ) i6=1;
	        break;
	      case 1: if(actionState[0] == 53) i6=1;
	        break;
			  case 2: if(actionState[0] == 43) i6=1;
		      break;
	      case 3: if(actionState[0] == 35) i6=1;
	        break;
			  case 4: if(actionState[0] == 21) i6=1;
		      break;
        case 5: if(actionState[0] == 54) i6=1;
          break;
        default:
          break;
			}
			
			// Slot count+2 is painted here as the spell effect, outside the sorted list. It is
			// shown only in state 7 with countW 2 or 3 and a non-negative frame.
			if(screenState == 7 && (countW==2 || countW == 3) && animFrame[count+2] >= 0) {
				if( (actionState[count+2] != 31) && (actionState[0] != 43)  ) {
					if(altitude[count+2]> 0){
					  drawCounter(g, i2 - 30, i3, 2);
					} else {
						drawCounter(g, i2 - 30, i3, 1);
					}
				}

				//Special spellFX
				switch(actionState[count+2]) {
          case 31:
            if(actionState[0] == 35) {
              if(slotTimer[0]>=4 ) drawFrame(g, i2 , i3-48, 4,0,0, true);
              else drawFrame(g, i2-30, i3-10, 3,0,0, true);
              break;
            }
          	if( (animFrame[0] == 11) || (slotTimer[count+2] > 18)  ) drawFrame(g, i2-30, i3, 0,0,0, true);
          	else drawFrame(g, i2 , i3-48+8, 4,0,0, true);
          	break;
          case 41:
          case 42:
          	if(slotTimer[count+2]>19) drawFrame(g, i2-30, i3-10, 3,0,0, true);
          	else drawFrame(g, i2-30, i3, 4,0,0, true);
          	break;
          case 45:
          case 46:
          	if(slotTimer[count+2]>14) {
          	  drawFrame(g, i2 , i3-40, 4,0,0, true);
          	}
          	else if(slotTimer[count+2]==14) {
              drawFrame(g, i2 +25, i3-10, 4,0,0, true);
          	} else drawFrame(g, i2-30, i3-10, 3,0,0, true);
          	break;
          case 97:
          	drawFrame(g, i2-30, i3, 4,0,0, true);
          	break;
          default:
          	drawFrame(g, i2-30, i3, animFrame[count+2],0,0, true);
          	break;
        }
			}
		}
		
		int i9, i10,i11, i12,i13,i14;
		
		// If state is 25 or slot count+2 holds a positive type, only entity 0 is drawn. Setting i9
		// to count+2 ends the loop after that single pass.
		for(i9=0;i9<count+2;i9++) {
			if((screenState != 25) && (entityTypes[count+2] <= 0) ) {
				i10 = drawOrder[i9];
			}
			else {
				i10=0; i9 = count+2;
			}
			if(entityTypes[i10] != 0) {
				if((screenState != 7) && (screenState != 25)) {
					// At stage 8, entity 0 can be drawn at countAi rather than its own posX, while
					// the model position stays unchanged.
					if( (i10 == 0)&&(stage == 8) && (countAf > 0) && ( (actionState[activeSlot2[0]] == 930) || ((activeSlot2[0] != 0)&&(posX[0] != countAi)) ) ) i2 = countAi - offsetX;
					else i2 = posX[i10] - offsetX;
    			
					i3 = posY[i10] + counterB;
					// i3 is the ground line used for shadows. i4 lifts the sprite by its altitude,
					// so the shadow stays put while the body rises.
					i4 = posY[i10] + counterB - altitude[i10];
				}
				
				// This draws two copies of characterImages[30] 10 px apart and forces slotTimer to
				// 6. counts is decremented here and again by the effect block below, so it can
				// drop by 2 in one frame.
				if((i10 == 0)&& (counts[i10] > 0) && (actionState[i10] == 21)) {
					if( facing[i10] == 2) drawImageCentered(g, characterImages[30], i2+20+10-17, i4 - 38, 1);
					else drawImageCentered(g, characterImages[30], i2 - 20-10-19, i4 - 38,0);
					
					slotTimer[i10] = 6;
					
					if( facing[i10] == 2) drawImageCentered(g, characterImages[30], i2+20-17, i4 - 38, 1);
					else drawImageCentered(g, characterImages[30], i2 - 20-19, i4 - 38,0);
          counts[i10]--;
				}
	
				i11 = 0;
				// Types 6 and 23 never get edge arrows. Others get one only when fully outside the
				// 176 px wide screen, i.e. more than halfWidths past either edge.
				if((entityTypes[i10] != 6)&&(entityTypes[i10] != 23)) i11 = 1;
				if((i11 > 0)&&(i2 < -halfWidths[i10])) {
					// Left arrow
					drawImageRegion(g, images[1], 0, i4-16, 41, 70, 6, 9);
				} 
				else if ( (i11 > 0)&&(i2 > 176 + halfWidths[i10])) {
					// Right arrow
					drawImageRegion(g, images[1], 170, i4-16, 46, 70, 6, 9);
				} 
				else switch(entityTypes[i10]) {
					case 5: {
						if(health[i10] >0) {
						  drawIcon(g, i2, i3, randomDigit(0, 5));
						}
					}
					break;
					case 6: {
						// columnStates[0] is the marker count. Marker n reads its x offset from
						// columnStates[n+1], so n+1 must stay below 14. Index 1 is the main
						// marker's offset and index 13 is type 23's x.
						for(i12 = columnStates[0]; i12>0; i12--) {
							drawMarker(g, i2 + columnStates[i12+1], i4 - 26, i12, facing[i10]-1);
						}
						// slotTimer moves this badge 2 px per step.
						if( actionState[i10] == 82) drawBadge(g, i2 + columnStates[1], i4 - 40+slotTimer[i10]*2, animFrame[i10]-29, facing[i10]-1);
						else {
  						if ( stage > 3 ) {
  						  drawMarker(g, i2 + columnStates[1], i4-26, 6, facing[i10]-1);
  						} else drawMarker(g, i2 + columnStates[1], i4- 26, 0, facing[i10]-1);
						}
					}
					break;
					case 10: {	
						if((animFrame[i10] < 20)) {
              if(altitude[i10]> 0) {
                drawCounter(g, i2, i3, 1);
              } else {
                drawCounter(g, i2, i3, 0); //Cercle Ombre Personnage
              }
            }
						
						if(screenState == 18 && animPhase[0]>0) {
              drawCharacter(g, i2 , i4, animFrame[i10], facing[i10]-1,1);
						} else drawCharacter(g, i2 , i4, animFrame[i10], facing[i10]-1,0);
						if(screenState == 18) {
							if (comboStats[0]>0) {
          			if(comboStats[8]>0){	//speaking bubble
          				// comboStats[9] picks one of three bubble regions (40x14, 61x28, 61x39)
          				// and raises the bubble 7 px per step. It also shifts the 61 px wide ones
          				// 10 px left. Any other value draws no bubble.
          				i12 = comboStats[5]-offsetX+randomDigit(-10, 11)-20 ;
          				if(comboStats[9]>0) i12 -= 10;
          					
          					i13 = comboStats[7] - 40 -comboStats[0] +randomDigit(-3, 4)-7 -7*comboStats[9];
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
      						drawImageRegion(g, images[0],i2+randomDigit(-10, 11)-16, explosionState[2]-50-explosionState[0]+randomDigit(-3, 4), 1, 0,37,21);
								}
								else drawImageRegion(g, images[0],i2+randomDigit(-10, 11)-16, explosionState[2]-50-explosionState[0]+randomDigit(-3, 4), 0, 0,39,19);
							}
						}
					}
					break;
					case 20: {
	    						// Altitude alternates 0/1 every tick to make the sprite bob,
	    						// except in states 30 and 31.
	    						if((screenState != 30)&&(screenState != 31))altitude[i10] = animTick%2;
	    						drawPlayer(g, i2, i4, animPhase[i10]%2, facing[i10]-1);
				    }
				    break;
					case 23: {
						// Painting moves this entity: x follows the camera at columnStates[13],
						// and y closes on entity 0 by 2 px steps. The ±2 band stops it jittering
						// once aligned.
						posX[i10] = offsetX + columnStates[13];
						if( posY[i10] < posY[0]-2) posY[i10] += 2; else
  						if( posY[i10] > posY[0]+2) posY[i10] -= 2;
  					i2 = posX[i10] - offsetX;
  					i3 = posY[i10] + counterB;
          	
  					if( facing[i10] > 0 ) {
    					g.setColor(0);
    					// The clip keeps one half of the 93 px shadow ellipse centred on i2.
    					// Facing 1 keeps the right half, facing 2 the left.
    					g.setClip( i2 - (facing[i10]-1)*47, i3-3,47,8 );
    					g.fillArc(i2 - 47, i3-3,93,8,0,360); //Shadow
    					// Restores the full 176x189 clip; everything drawn after would be cut to
    					// the shadow box otherwise.
    					g.setClip( 0,0,176,189 );
  					}					
  					drawIndicator(g, i2, i4, animPhase[i10]%2, facing[i10]-1);
					}
					break;
					case 25:
						// Type 25 is drawn only while the entity in activeSlot2[0] is in action
						// 900.
						if(actionState[activeSlot2[0]] != 900) {
							break;
						}
            if((actionState[i10] < 930)&&((actionState[i10] != 900)||(targetIndex >= 0))) {
              i2 -= 6;
              i4 -= 11;
            }
            if(targetIndex >=0) {
  						// Visible on 3 of every 8 ticks (animTick%8 = 5, 6, 7), giving a blink.
  						if(animTick%8>=5) g.drawImage(frameImages[1], i2-4,i4-6,20);
  					} else {
              g.setColor(0);
              g.fillArc(i2+6, i4+30, 10,5,0,360); //Shadow
            }
						// Anchor 20 is Graphics.TOP|LEFT, so i2,i4 is the image's top-left corner
						// here.
						if(animPhase[i10]%2 ==0) g.drawImage(frameImages[0], i2,i4,20);
						else g.drawImage(frameImages[2], i2,i4,20);
					break;
				case 31:
				case 32:
				case 33:
					// Drawn only on even animPhase, so odd phases make the entity flicker. The
					// type minus 31 selects the variant.
					if(animPhase[i10]%2==0) {
						if( altitude[i10]> 0) {
							drawCounter(g, i2, i3, 2);
						} else {
							drawCounter(g, i2, i3, 1);
						}

						drawFrame(g, i2, i4, animFrame[i10], facing[i10]-1, entityTypes[i10]-31,true);
					}
				break;
				case 34:
	      case 35:
	      case 36:
					if(animPhase[i10]%2==0) {
					  if( altitude[i10]> 0)  {
						  drawCounter(g, i2, i3, 1);
					  } else {
						  drawCounter(g, i2, i3, 0); //Cercle Ombre Personnage
					  }
            drawTile(g, i2, i4, animFrame[i10], facing[i10]-1, entityTypes[i10]-34);
					}
				 break;
				case 37:
	      case 38:
	      case 39:
					if(animPhase[i10]%2==0) {
						if( altitude[i10]> 0)  {
  						drawCounter(g, i2, i3, 1);
  					} else  {
  						drawCounter(g, i2, i3, 0); //Cercle Ombre Personnage
  					}
						drawFigure(g, i2, i4, animFrame[i10], facing[i10]-1, entityTypes[i10]-37);
				  }
				break;
				default:
				break;
				}

				// Effects shown while the entity's counter runs
				if(counts[i10] > 0) {
					switch(actionState[i10]) {
					case 40:
					case 45:
						// These offsets follow entity 0's facing, not this entity's. Facing 1
						// gives x = i2+5, facing 2 gives x = i2-35.
						if(mode == 4) drawImageRegion(g, images[0], i2-15+20-40*(facing[0]-1), i4-22, 1, 41,36,6);
						else drawImageRegion(g, images[0], i2-15+20-40*(facing[0]-1), i4-22, 0, 39,36,6);
						if(counts[i10] == 1) {
							drawImageRegion(g, images[1], i2-41+40*(facing[0]-1), i4-20, 0, 47+(facing[0]-1)*6,42,6);
							if(facing[0] == 1) drawImageCentered(g, images[6], i2+1, i4-30, 0);
							else drawImageCentered(g, images[6], i2+1-18, i4-30, 1);
						}
					break;
					case 44:
					case 51:
						// Facing 0 or below has no direction to mirror, so no effect is drawn.
						if(facing[i10] <= 0) break;
						if(facing[i10] == 2) {
							drawImageCentered(g, images[10], i2-39, i4-35, 1);
							drawImageCentered(g, images[12], i2-27, i4-37, 1);
						} else {
							drawImageCentered(g, images[10], i2+27, i4-35, 0);
							drawImageCentered(g, images[12], i2-23, i4-37, 0);
						}
					break;
					case 52:
						if(facing[i10] <= 0) break;
						if(facing[i10] == 1) drawImageCentered(g, images[7], i2+15, i4-38, 0);
						else drawImageCentered(g, images[7], i2+15-42, i4-38, 1);
					break;
					case 53:
						if(facing[i10] <= 0) break;
						// The test uses entity 0's counter, not this entity's.
						if(counts[0] == 2) {
							if( facing[i10] == 1 ) 
							{
							  drawImageCentered(g, images[11], i2-30,i4-32, 0);
								drawImageCentered(g, images[5], i2+8,i4-40, 0);
							}
							else 
							{
							  drawImageCentered(g, images[11], i2-30+22,i4-32, 1);
								drawImageCentered(g, images[5], i2+8-40,i4-40, 1);
							}
							break;
						}
						if( facing[i10] == 1 ) drawImageCentered(g, images[3], i2+3,i4-31, 0);
						else drawImageCentered(g, images[3], i2+3-37,i4-31, 1);
					break;
					case 54:
						if(counts[i10] == 2) {
							if(facing[i10]-1 > 0) drawImageCentered(g, images[2], i2-39+7, i4-65, 0);
							else drawImageCentered(g, images[2], i2+12-7, i4-65, 1);
						}
					break;
					case 60:
					case 61:
					case 72: {
					  i12 = randomDigit(0, 2);
	          if( facing[0] == 2 ) {
	            i13 = randomDigit(0, 2);
	            if(mode == 4) {
	              drawImageRegion(g, images[0], i2-20-8,i4-16-6, 0, 21+10*i13,42,9);
	            }  else drawImageRegion(g, images[0], i2-20-8,i4-16-6, 0, 21+9*i13, 22+17*(1-i13), 7);
	            drawImageCentered(g, images[8+i12] , i2, i4-16-18, 1);
	          } else {
	            i13 = randomDigit(0, 2);
	            if(mode == 4) {
	              drawImageRegion(g, images[0], i2+20+8,i4-16-6, 0, 21+10*i13,42,9);
	            }  else drawImageRegion(g, images[0], i2+20+8,i4-16-6, 0, 21+9*i13, 22+17*(1-i13), 7);
	            drawImageCentered(g, images[8+i12] , i2-25, i4-16-18, 0);
	          }
					} break;
					case 62: {
						if(entityTypes[i10] != 39) {	
							drawBadge(g, i2+randomDigit(-10, 11), i4-counts[i10]*5, counts[i10]%3, 0);
						}
						else {
							if( facing[0] == 2 ) {
		            i13 = randomDigit(0, 2);
		            if(mode == 4) {
		              drawImageRegion(g, images[0], i2-20-8,i4-16-6, 0, 21+10*i13,42,9);
		            }  else drawImageRegion(g, images[0], i2-20-8,i4-16-6, 0, 21+9*i13, 22+17*(1-i13), 7);
								drawImageCentered(g, images[9] , i2, i4-16-18, 1);
							}
							else {
							  i13 = randomDigit(0, 2);
			            if(mode == 4) {
			              drawImageRegion(g, images[0], i2+20+8,i4-16-6, 0, 21+10*i13,42,9);
			            }  else drawImageRegion(g, images[0], i2+20+8,i4-16-6, 0, 21+9*i13, 22+17*(1-i13), 7);
								g.drawImage(images[9], i2-25,i4-34, 0);
							}
						}
					}
					 break;
					case 70: {
						i12 = 0;
						// images[14] shows on 4 of every 6 ticks, images[15] on the other 2.
						if(animTick%6 <=3) {
							drawImageCentered(g, images[14], i2+i12+11,i4+i12/2-45, 0);
							drawImageCentered(g, images[14], i2-i12-73,i4+i12/2-45, 1);
						}
						else {
							drawImageCentered(g, images[15], i2+i12+6,i4+i12/2-35, 0);
							drawImageCentered(g, images[15], i2-i12-45,i4+i12/2-35, 1);
						}
					}
					break;
					case 300:
						if( facing[i10] == 1 ) drawImageCentered(g, images[13], i2+12,i4-14, 0);
						else drawImageCentered(g, images[13], i2+12-38,i4-14, 1);
					break;
					case 400:
						// i13 jitters the bullet by 1 px on alternate ticks. i14 picks
						// bulletImages 4/5 for type 34 and 0/1 otherwise.
						i13 = 1-animTick%2;
						i14 = 0;
						if( entityTypes[i10] == 34) i14=4;
						i14 +=  animTick%2;
						
						if( facing[i10]-1 > 0 ) drawImageCentered(g, bulletImages[i14], i2-34+i13,i4-25-i13, 1);
						else drawImageCentered(g, bulletImages[i14], i2+3+i13,i4-25-i13, 0);
					break;
					case 500:
					  i13=2;
						// Type 33 uses bulletImages 6/7, others 2/3; bulletImages holds 9 entries.
						if( entityTypes[i10] == 33) i13 = 6;
					  i13 +=  animTick%2;
					  
	          if( facing[i10]-1 > 0 ) drawImageCentered(g, bulletImages[i13], i2-50-12,i4-26, 1);
	          else drawImageCentered(g, bulletImages[i13], i2+3+9,i4-26, 0);
					break;
					case 600:
					case 601:
						if( facing[i10]-1 > 0 ) drawImageCentered(g, images[4], i2-42,i4-38, 1);
						else drawImageCentered(g, images[4], i2+22,i4-38, 0);
					break;
					case 960:
						drawBadge(g, i2+randomDigit(-10, 11), i4-randomDigit(20, 40), counts[i10]%3,0);
					break;
					default:
					break;
					}
					counts[i10]--;
				}
			}
		}
		
		if(i6 != 0)	
		{
			// Position comes from i2/i3 as the loop left them. Types 23 and 25 can have shifted
			// these from the fixed spot.
			i13 = i2+randomDigit(-10, 11)-40;
			i14 = i3-40+randomDigit(-3, 4) -7;
			drawImageRegion(g, bubbleImage, i13,i14, 0, 67,40,14);
		}
	}
}

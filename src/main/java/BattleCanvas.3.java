import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

/**
 * FullCanvas takes no Commands, so the soft keys arrive as key codes -6 and -7, and
 * dispatchCommand stands in for a command listener. The state field selects the screen.
 */
public class BattleCanvas extends FullCanvas implements Runnable {
	static final int MAIN_MENU_STATE = 2;
	static final int STATE_COUNT = 33;
	static final int PANEL_HEIGHT = 62;
	static final int SURVIVAL_MODE = 20;
	static final int INTRO_STATE = 15;
	private int maxHelpPage = 5;
	private Midlet midlet;
	private int state;
	private int stateArg;
	private int returnState;
	private int modesReturnState;
	private int menuReturnState;
	private int confirmReturnState;
	private int gameMode;
	private int survivalLevel;
	private int survivalRound;
	private int frameCounter = 0;
	private int score = 0;
	private int hits = 0;
	private int level = 0;
	private int playerSlot = 0;
	private int selectedUnit = -1;
	private int itemCursor = 0;
	private int menuAnimation = 0;
	private int briefingPage = 0;
	private int mainMenuIndex = 0;
	private int modeMenuIndex = 0;
	private int selectMenuIndex = 0;
	private int pauseMenuIndex = 0;
	private int optionsCursor = 0;
	private int helpPage = 0;
	private int startMenuIndex = 0;
	private int textLineCount = 0;
	private int finalAnimTimer = 0;
	private int playerStartType = 0;
	private int playerStartX = 0;
	private int playerStartY = 0;
	private int[] progress = new int[2];
	private int[] settings = new int[2];
	private int[] scoreData = new int[3];
	private int[] pickups = new int[4];
	private int[] levelData = new int[10];
	private int[] energy = new int[5];
	private int[] screenVars = new int[13];
	private int[] ammo = new int[10];
	private int[] unitKind = new int[10];
	private int[] unitX = new int[10];
	private int[] unitY = new int[10];
	private int[] unitFrame = new int[10];
	private int[] unitState = new int[10];
	private int[] unitTimer = new int[10];
	private int[] unitType = new int[10];
	private int[] unitFlag = new int[10];
	private boolean levelActive = false;
	private boolean showMessage = false;
	private boolean firstHelp = true;
	private boolean pauseHint = true;
	private boolean outOfAmmo = false;
	private boolean selectHint = true;
	private String pendingText = "";
	private String statusText = "";
	private String displayedText = "";
	private String errorMsg = "";
	private boolean loading = false;
	private boolean inputBlocked = false;
	private boolean menuLocked;
	private int menuSelectDelay;
	private int cmdNone = -1;
	private int cmdInit = 0;
	private int cmdSelect = 1;
	private int cmdPlay = 2;
	private int cmdNext = 3;
	private int cmdCancel = 4;
	private int cmdClose = 5;
	private int cmdRetry = 6;
	private int cmdExit = 7;
	private int cmdFinish = 8;
	private int cmdPress = 9;
	private int leftCommand = cmdNone;
	private int rightCommand = cmdNone;
	protected static final int GAME_STATE = 7;
	protected static String[] strings = new String[107];

	public void dispatchCommand(int command, Displayable displayable) {
		// Commands are ignored before state 1, while the level 8 final animation runs, during
		// loading and while input is blocked. keyPressed uses the same guard.
		if (state >= 1 && (level != 8 || finalAnimTimer <= 0) && !loading && !inputBlocked) {
			if (command == cmdInit) {
				if (state == 1) {
					stopSound();
					playSound(5);
					changeState(-1, 2);
				} else if (unitState[0] != 101) {
					changeState(-1, 21);
				}
			}

			if (command == cmdSelect) {
				switch (state) {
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
						modesReturnState = state;
						changeState(-1, 6);
						break;

					case 1:
						changeState(-1, 5);
						break;

					case 2:
						changeState(-1, 26);
						break;

					case 3:
						menuReturnState = state;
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
						((MIDlet) midlet).notifyDestroyed();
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
						if (progress[0] == 0) {
							levelData[7] = 0;
							levelData[8] = 0;
							screenVars[1] = 189;
							this.changeState(-1, 15);
						} else {
							screenVars[4] = 26;
							this.changeState(1, 16);
						}
						break;

					case 1: // survival mode
						gameMode = 20;
						screenVars[4] = 5;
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
					// popup shows instead, and closing it clears selectHint.
					if (selectMenuIndex == 6) {
						if (selectHint) {
							showMessage = true;
							setKeys(cmdNone, cmdClose);
						} else {
							this.changeState(-1, 6);
						}
					} else {
						// returnState 8 lets the close in state 7 come back to this list.
						unitType[0] = 2;
						unitKind[playerSlot + 2] = 31;
						unitFlag[playerSlot + 2] = 1;
						unitState[playerSlot + 2] = 12;
						returnState = state;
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
						menuReturnState = state;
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
					if (pauseMenuIndex == 7) {
						if (pauseHint) {
							showMessage = true;
							setKeys(cmdNone, cmdClose);
						} else {
							clearSelection();
							changeState(-1, returnState);
						}
					} else if (pauseMenuIndex == 2 && ammo[4] == 0) {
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
				modesReturnState = state;
				playSound(5);
				changeState(-1, 6);
			}

			if (command == cmdCancel) {
				switch (state) {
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
						if (selectHint) {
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
						if (pauseHint) {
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
					errorMsg = "";
					if (state != 7) {
						showMessage = false;
					}
				}
				switch (state) {
				case 3: // options menu
				case 5:
				case 9:
				case 22:
				case 23:
				case 26:
					// Leaving the options screen saves the settings. The help screen (26) shows a
					// one-time popup the first time it is closed.
					if (state == 3) {
						saveGame();
					}
					if (state == 26 && firstHelp) {
						showMessage = true;
						firstHelp = false;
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
						} else if (selectHint || pauseHint) {
							showMessage = true;
							setKeys(cmdNone, cmdClose);
							break;
						}
					}

					// stateArg 1 keeps score and hits; any other value starts them from zero.
					if (stateArg != 1) {
						score = 0;
						hits = 0;
					}

					clearSelection();

					// put the player unit back to its start values
					unitX[0] = playerStartX;
					unitY[0] = playerStartY;
					unitType[0] = playerStartType;
					unitState[0] = 10;
					unitFlag[0] = 0;
					unitTimer[0] = 0;
					unitKind[playerSlot + 2] = 0;
					initSlot(playerSlot + 2);
					// With pickups[3] above zero the item screen opens and the save is left to its
					// close. A unit chosen from state 8 (returnState 8) always saves and returns
					// to 8.
					if (pickups[3] > 0 && returnState != 8) {
						changeState(-1, 25);
					} else {
						saveGame();
						this.changeState(-1, returnState);
					}
					break;

				case 8:
					selectHint = false;
					saveGame();
					changeState(-1, 6);
					break;

				case 25:
					itemCursor = 0;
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
				switch (state) {
				// Retry from the confirm screens wipes stats, units and menu and restarts at state
				// 1.
				case 4:
				case 24:
					scoreData[0] = 0;
					resetStats();
					clearUnits();
					resetMenu();
					changeState(0, 1);
					break;

				case 31:
					screenVars[4] = 26;
					this.changeState(-1, 16);
					break;

				default:
					break;
				}
			}

			if (command == cmdExit) {
				switch (state) {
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
				if (level == 0 && briefingPage == 1) {
					textLineCount = wrapText(strings[97], false, 172);
				} else if (level == 0 && briefingPage == 2) {
					textLineCount = wrapText(strings[98], false, 172);
					setKeys(cmdFinish, cmdNone);
				}
				if (level == 1 && briefingPage == 1) {
					textLineCount = wrapText(strings[99], false, 172);
					setKeys(cmdFinish, cmdNone);
				}
				if (level == 2 && briefingPage == 1) {
					textLineCount = wrapText(strings[100], false, 172);
				} else if (level == 2 && briefingPage == 2) {
					textLineCount = wrapText(strings[101], false, 172);
					setKeys(cmdFinish, cmdNone);
				}
				if (level == 3 && briefingPage == 1) {
					textLineCount = wrapText(strings[102], false, 172);
				} else if (level == 3 && briefingPage == 2) {
					textLineCount = wrapText(strings[103], false, 172);
					setKeys(cmdFinish, cmdNone);
				}
				if (level == 4 && briefingPage == 1) {
					textLineCount = wrapText(strings[104], false, 172);
					setKeys(cmdFinish, cmdNone);
				}
				if (level == 5 && briefingPage == 1) {
					textLineCount = wrapText(strings[105], false, 172);
				} else if (level == 5 && briefingPage == 2) {
					textLineCount = wrapText(strings[106], false, 172);
					setKeys(cmdFinish, cmdNone);
				} else if (level == 6 && briefingPage == 1) {
					textLineCount = wrapText(strings[71]+""+strings[83], false, 172);
					setKeys(cmdFinish, cmdNone);
				} else if (level == 7) {
					if (briefingPage == 1) {
						textLineCount = wrapText(strings[69]+""+strings[86], false, 172);
					} else if (briefingPage == 2) {
						textLineCount = wrapText(strings[72]+""+strings[87], false, 172);
					} else {
						textLineCount = wrapText(strings[69]+""+strings[88], false, 172);
						setKeys(cmdFinish, cmdNone);
					}
				} else if (level == 8) {
					if (briefingPage == 1) {
						textLineCount = wrapText(strings[73]+""+strings[90], false, 172);
					} else {
						textLineCount = wrapText(strings[69]+""+strings[91], false, 172);
						setKeys(cmdFinish, cmdNone);
					}
				}
				// The shown text is taken only after the new page has been wrapped.
				displayedText = pendingText;
			}

			if (command == cmdFinish) {
				if (level == 6 && briefingPage == 1) {
					briefingPage = 1;
				} else if (level == 7 && briefingPage == 3) {
					briefingPage = 3;
				} else if (level == 8 && briefingPage == 2) {
					briefingPage = 2;
				}

				startStage();
			}

			if (command == cmdNext) {
				if (state == 30) {
					this.changeState(-1, 31);
				} else if (state == 29 && screenVars[0] > 10) {
					if (gameMode == 20) {
						// survival: after the last level start the next round
						if ((survivalRound == 0 && level == 8)
								|| (survivalRound > 0 && level >= 8)) {
							level = 0;
							survivalRound++;
							survivalLevel = 0;
						} else {
							level++;
							survivalLevel = level;
						}

						screenVars[4] = 5;
					} else {
						if (level < 8) {
							level++;
							progress[0] = level;
						} else {
							// Finishing level 8 resets progress[0], then counts the completion in
							// progress[1], capped at 999. Level 999 marks the completed run on the
							// next screens.
							progress[0] = 0;
							saveGame();
							if (++progress[1] > 999) {
								progress[1] = 999;
							}

							level = 999;
							levelActive = false;
						}

						screenVars[4] = 26;
					}
					// Energy is topped up by 400 but never above energy[2]. For example, 300 with
					// a cap of 500 gives 700, which is cut back to 500.
					energy[1] += 400;
					if (energy[1] > energy[2]) {
						energy[1] = energy[2];
					}

					if (level == 999) {
						screenVars[6] -= 10;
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
		if (selectedUnit > -1) {
			unitState[selectedUnit] = 10;
			unitTimer[selectedUnit] = 0;
			unitFrame[selectedUnit] = 0;
			selectedUnit = -1;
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
		if (state >= 1 && (level != 8 || finalAnimTimer <= 0) && !loading && !inputBlocked) {
			int key = mapKey(keyCode);

			if (key == -6) {
				dispatchCommand(leftCommand, this);
				return;
			}
			// Soft keys are handled before the popup check, so a popup can still be closed through
			// the right soft key once setKeys binds it to cmdClose.
			if (key == -5 && key != Canvas.FIRE || key == -7) {
				dispatchCommand(rightCommand, this);
				return;
			}
			// no keys while a popup is shown
			if (showMessage) {
				return;
			}
			// State 18 sends every key to handleKeyAction, the same as state 7.
			if (state == 18) {
				handleKeyAction(key);
				return;
			}

			switch (state) {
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
					menuAnimation = 0;
					repaint();
				} else if (key == Canvas.DOWN && !menuLocked) {
					mainMenuIndex = (mainMenuIndex + 1) % 6;
					menuAnimation = 0;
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
							confirmReturnState = state;
							if (state == 3) {
								changeState(-1, 4);
							} else if (state == 23) {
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
					menuAnimation = 0;
					repaint();
				} else if (key == Canvas.DOWN && !menuLocked) {
					modeMenuIndex = (modeMenuIndex + 1) % 3;
					menuAnimation = 0;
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
				// Every key in the intro takes 20 from screenVars[1], which starts at 189 when the
				// intro is entered from the mode menu.
				screenVars[1] -= 20;
				break;

			case 16: // briefing screen
				if (key == Canvas.FIRE) {
					// Survival skips the briefing pages and starts the stage at once.
					if (gameMode == 20) {
						dispatchCommand(cmdFinish, this);
					} else if (level == 0) {
						if (briefingPage < 2) {
							dispatchCommand(cmdPress, this);
						} else {
							dispatchCommand(cmdFinish, this);
						}
					} else if (level == 1) {
						if (briefingPage < 1) {
							dispatchCommand(cmdPress, this);
						} else {
							dispatchCommand(cmdFinish, this);
						}
					} else if (level == 2) {
						if (briefingPage < 2) {
							dispatchCommand(cmdPress, this);
						} else {
							dispatchCommand(cmdFinish, this);
						}
					} else if (level == 3) {
						if (briefingPage < 2) {
							dispatchCommand(cmdPress, this);
						} else {
							dispatchCommand(cmdFinish, this);
						}
					} else if (level == 4) {
						if (briefingPage < 1) {
							dispatchCommand(cmdPress, this);
						} else {
							dispatchCommand(cmdFinish, this);
						}
					} else if (level == 5) {
						if (briefingPage < 2) {
							dispatchCommand(cmdPress, this);
						} else {
							dispatchCommand(cmdFinish, this);
						}
					} else if (level == 6) {
						if (briefingPage < 1) {
							dispatchCommand(cmdPress, this);
						} else {
							dispatchCommand(cmdFinish, this);
						}
					} else if (level == 7) {
						if (briefingPage < 3) {
							dispatchCommand(cmdPress, this);
						} else {
							dispatchCommand(cmdFinish, this);
						}
					} else if (level == 8) {
						if (briefingPage < 2) {
							dispatchCommand(cmdPress, this);
						} else {
							dispatchCommand(cmdFinish, this);
						}
					} else if (level == 999) {
						screenVars[6] -= 30;
					} else {
						dispatchCommand(cmdFinish, this);
					}
				}
				break;

			case 21: // start menu
				if (key == Canvas.UP && !menuLocked) {
					startMenuIndex = (startMenuIndex + 5 - 1) % 5;
					menuAnimation = 0;
					repaint();
				} else if (key == Canvas.DOWN && !menuLocked) {
					startMenuIndex = (startMenuIndex + 1) % 5;
					menuAnimation = 0;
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
						pauseMenuIndex--;

						if (pauseMenuIndex < 0) {
							pauseMenuIndex = 7;
						}
					} else if (key == Canvas.DOWN) {
						pauseMenuIndex++;

						if (pauseMenuIndex > 7) {
							pauseMenuIndex = 0;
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
}

/*
 * Runs the blocking input loop that hands each key press to a screen picked by a mode byte, until
 * that screen's handler reports that it is done. Each pass takes the pending key from GameCanvas
 * and clears it, so every press is handled once. With no fresh press, a held direction key is
 * re-sent once repeatDelay ms have passed since the last press, at most once per repeatInterval.
 * Modes 4 and 6 handle their keys here by editing the static state of MenuScreen (spell choice)
 * and LevelPanel (skill points) and redrawing it. In mode 3, after idleDelay ms without a press,
 * the name of the inventory item under the cursor is drawn.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class KeyRepeater {

	/**
	 * Starts at -1 so the first repeat is limited only by repeatDelay and not by repeatInterval.
	 */
	private long lastRepeatTime = -1L;
	/**
	 * Set at construction, so repeat and idle delays are first measured from then. Repeats do not
	 * update it; only fresh presses and the idle step do.
	 */
	private long lastKeyTime = System.currentTimeMillis();

	/**
	 * The loop treats -1 as "no repeat". The constructor casts its ints to short, so values above
	 * 32767 wrap.
	 */
	public short repeatDelay = 400;
	public short repeatInterval = 150;
	private short idleDelay = 1500;

	public KeyRepeater(int repeatDelay, int repeatInterval, int idleDelay) {
		this.repeatDelay = (short) repeatDelay;
		this.repeatInterval = (short) repeatInterval;
		this.idleDelay = (short) idleDelay;
	}

	/**
	 * Mode 0 goes to GameThread, 1 to ChoiceMenu, 2 to MessageBox, 3 to InventoryScreen, 4 is the
	 * spell menu and 6 the skill panel. Mode 5 only takes part in the idle check, which does
	 * nothing for it. Returns only when a handler sets exitRequested; exceptions from handlers or
	 * sleep propagate.
	 */
	public final void runLoop(byte mode) throws Exception {
		boolean exitRequested = false;

		while (!exitRequested) {
			int key;
			Object selection;
			if ((key = GameCanvas.getLastKey()) != -1) {
				GameCanvas.setLastKey(-1);
				// A fresh press restarts both the repeat delay and the idle timer.
				this.lastKeyTime = System.currentTimeMillis();
				switch (mode) {
					case 0: // '\0'
						exitRequested = GameThread.handleKey(key);
						break;
					case 1: // '\001'
						exitRequested = ChoiceMenu.handleKey(key);
						break;
					case 2: // '\002'
						exitRequested = MessageBox.handleKey(key);
						break;
					case 3: // '\003'
						exitRequested = InventoryScreen.handleKey(key);
						break;
					case 4: // '\004'
						if (GameCanvas.isDirectionKey(key)) {
							switch (key) {
								case Canvas.KEY_NUM2: // '2'
									// Keys 2 and 8 only move the description's scrollOffset; 4 and
									// 6 change the selected spell.
									MenuScreen.scrollOffset--;
									break;
								case Canvas.KEY_NUM4: // '4'
									// Wraps to the last slot, e.g. with 5 spells slot 0 becomes 4.
									// The description is then rebuilt for the new spell and
									// scrolled to its top.
									if (--MenuScreen.selectedSlot < 0) {
										MenuScreen.selectedSlot = (byte) (MenuScreen.currentGroup.size - 1);
									}
									MenuScreen.scrollOffset = 0;
									MenuScreen.description = new Message("", GameStrings.spellDescription(((Byte) MenuScreen.currentGroup
											.get(MenuScreen.selectedSlot)).byteValue()));
									break;
								case Canvas.KEY_NUM8: // '8'
									MenuScreen.scrollOffset++;
									break;
								case Canvas.KEY_NUM6: // '6'
									// Wraps past the end back to slot 0; this case then falls into
									// default, which only breaks.
									if (++MenuScreen.selectedSlot >= MenuScreen.currentGroup.size) {
										MenuScreen.selectedSlot = 0;
									}
									MenuScreen.scrollOffset = 0;
									MenuScreen.description = new Message("", GameStrings.spellDescription(((Byte) MenuScreen.currentGroup
											.get(MenuScreen.selectedSlot)).byteValue()));
								default:
									break;
							}
						} else if (key == Canvas.KEY_NUM5) {
							String[] options = new String[]{MenuScreen.title, "Exit", "Cancel"};
							String choice;
							if ((choice = ChoiceMenu.showChoice(MenuScreen.display, MenuScreen.title + "?", options)) == MenuScreen.title) {
								// The spell is chosen only if mp is at least the value
								// SpriteData.spellInfo gives for the selected spell. Otherwise
								// the menu stays open with result -1.
								if (MenuScreen.player.mp >= SpriteData.spellInfo(
										((Byte) MenuScreen.currentGroup.get(MenuScreen.selectedSlot)).byteValue(), (byte) 0)) {
									// The result is the spell id; -1 means no spell was chosen.
									// The break leaves the switch and skips both the reset to -1
									// and the redraw.
									MenuScreen.result = (Byte) MenuScreen.currentGroup.get(MenuScreen.selectedSlot);
									exitRequested = true;
									break;
								} else {
									MessageBox.open(MenuScreen.display, new Message("", new String[][] { { "", "You don't have enough Mana." } }), -1, -1);
								}
							} else if (choice == "Exit") {
								MenuScreen.result = -1;
								exitRequested = true;
								break;
							}

							// Reached after the mana message or on Cancel; the menu stays open and
							// is redrawn below.
							MenuScreen.result = -1;
						} else if (key == Canvas.KEY_POUND) {
							// # cycles forward through the groups and * backward, e.g. with 3
							// groups index 2 becomes 0. Slot 0 of the new group is read at once,
							// so each group is expected to hold at least one spell.
							if (++MenuScreen.selectedGroup > MenuScreen.spellGroups.keys.size - 1) {
								MenuScreen.selectedGroup = 0;
							}
							MenuScreen.currentGroup = (ObjectList) MenuScreen.spellGroups.get(MenuScreen.spellGroups.keyAt(MenuScreen.selectedGroup));
							MenuScreen.selectedSlot = 0;
							MenuScreen.scrollOffset = 0;
							MenuScreen.description = new Message("", GameStrings.spellDescription(((Byte) MenuScreen.currentGroup.get(MenuScreen.selectedSlot))
									.byteValue()));
						} else if (key == Canvas.KEY_STAR) {
							if (--MenuScreen.selectedGroup < 0) {
								MenuScreen.selectedGroup = (byte) (MenuScreen.spellGroups.keys.size - 1);
							}
							MenuScreen.currentGroup = (ObjectList) MenuScreen.spellGroups.get(MenuScreen.spellGroups.keyAt(MenuScreen.selectedGroup));
							MenuScreen.selectedSlot = 0;
							MenuScreen.scrollOffset = 0;
							MenuScreen.description = new Message("", GameStrings.spellDescription(((Byte) MenuScreen.currentGroup.get(MenuScreen.selectedSlot))
									.byteValue()));
						} else if (key == Canvas.KEY_NUM0) {
							MenuScreen.result = -1;
							exitRequested = true;
							break;
						}

						// Every key that does not end the menu redraws it.
						MenuScreen.drawScreen();
						break;
					case 6: // '\006'
						int cost;
						if (key == Canvas.KEY_NUM8) {
							// move down to the next entry that has a flag
							// where there is none below, the selection stays where it was
							int fromIndex = LevelPanel.selectedIndex, fromOffset = LevelPanel.scrollOffset;
							do {
								if (++LevelPanel.selectedIndex >= LevelPanel.entries.size) {
									LevelPanel.selectedIndex = LevelPanel.entries.size - 1;
								} else if (LevelPanel.selectedIndex >= 8) {
									LevelPanel.selectedIndex = 7;
									if (++LevelPanel.scrollOffset > LevelPanel.entries.size - 8) {
										LevelPanel.scrollOffset = LevelPanel.entries.size - 8;
									}
								}
							} while (LevelPanel.selectedIndex + LevelPanel.scrollOffset < LevelPanel.entries.size - 1
									&& LevelPanel.bonusFlags.get(LevelPanel.selectedIndex + LevelPanel.scrollOffset) == null);
							// The downward search stops at the last entry even if its flag is
							// null; in that case the move is undone.
							if (LevelPanel.bonusFlags.get(LevelPanel.selectedIndex + LevelPanel.scrollOffset) == null) {
								LevelPanel.selectedIndex = fromIndex;
								LevelPanel.scrollOffset = fromOffset;
							}

							LevelPanel.renderPanel();
						} else if (key == Canvas.KEY_NUM2) {
							// Moves up, scrolling once row 0 is passed. The loop stops on an entry
							// with a flag or as soon as the offset is 0, even if that entry has
							// none.
							do {
								if (--LevelPanel.selectedIndex < 0) {
									LevelPanel.selectedIndex = 0;
									if (--LevelPanel.scrollOffset < 0) {
										LevelPanel.scrollOffset = 0;
									}
								}
							} while (LevelPanel.bonusFlags.get(LevelPanel.selectedIndex + LevelPanel.scrollOffset) == null
									&& LevelPanel.scrollOffset > 0);

							// Entry 0 is never selected by this key; reaching the very top selects
							// row 1 instead.
							if (LevelPanel.selectedIndex == 0 && LevelPanel.scrollOffset == 0) {
								LevelPanel.selectedIndex = 1;
							}

							LevelPanel.renderPanel();
						} else if (key == Canvas.KEY_NUM5) {
							String[] options = new String[]{"Improve", "Undo", "Accept", "Cancel"};
							if ((selection = ChoiceMenu.showMenu((byte) 0, -1, -1, MapView.canvas, "Skill", options)) == "Improve") {
								// TRUE marks a skill improved in this panel. The cost is 1, or 2
								// when the stat is still 0, e.g. a 0 stat needs 2 points. The stat
								// must also stay within maxLevel after +1. Only the flag and the
								// points change here, not the stat.
								if (LevelPanel.bonusFlags.get(LevelPanel.selectedIndex + LevelPanel.scrollOffset) == Boolean.TRUE) {
									MessageBox.open(MapView.canvas, new Message("", new String[][] { { "",
											"This skill has already been improved. Skills can only be improved once." } }), -1, -1);
								} else {
									cost = 1;
									byte skill = ((Byte) LevelPanel.statIds.get(LevelPanel.selectedIndex + LevelPanel.scrollOffset)).byteValue();
									if (LevelPanel.stats.getStat(skill, false) == 0) {
										cost = 2;
									}

									if (cost > LevelPanel.knowledgePoints) {
										MessageBox.open(MapView.canvas, new Message("",
												new String[][] { { "", "You have no more improvement points." } }), -1, -1);
									} else {
										byte maxLevel = ((Byte) LevelPanel.maxLevels.get(LevelPanel.selectedIndex + LevelPanel.scrollOffset)).byteValue();
										// maxLevels holds the highest level allowed for this
										// entry.
										if (LevelPanel.stats.getStat(skill, false) + 1 > maxLevel) {
											MessageBox.open(MapView.canvas, new Message("",
													new String[][] { { "", "The maximum has already been reached." } }), -1, -1);
										} else {
											LevelPanel.bonusFlags.elements[LevelPanel.selectedIndex + LevelPanel.scrollOffset] = Boolean.TRUE;
											LevelPanel.knowledgePoints -= cost;
										}
									}
								}
							} else if (selection == "Undo") {
								if (LevelPanel.bonusFlags.get(LevelPanel.selectedIndex + LevelPanel.scrollOffset) == Boolean.FALSE) {
									MessageBox.open(MapView.canvas,
											new Message("", new String[][] { { "", "This skill has not yet been improved." } }), -1, -1);
								} else {
									cost = 1;
									// The refund is worked out exactly as the Improve cost, so it
									// matches the charge while the stat value is unchanged.
									byte skill = ((Byte) LevelPanel.statIds.get(LevelPanel.selectedIndex + LevelPanel.scrollOffset)).byteValue();
									if (LevelPanel.stats.getStat(skill, false) == 0) {
										cost = 2;
									}

									LevelPanel.bonusFlags.elements[LevelPanel.selectedIndex + LevelPanel.scrollOffset] = Boolean.FALSE;
									LevelPanel.knowledgePoints += cost;
								}
							} else if (selection == "Accept") {
								// Accept closes the panel only once the points are used up (0 or
								// less); otherwise a message is shown and the panel stays open.
								if (LevelPanel.knowledgePoints <= 0) {
									exitRequested = true;
									break;
								}

								MessageBox.open(MapView.canvas, new Message("",
										new String[][] { { "", "You have not yet spent all your points." } }), -1, -1);
							}

							LevelPanel.renderPanel();
						}
					default:
						break;
				}
			} else if (GameCanvas.getHeldKey() != -1 && GameCanvas.isDirectionKey(GameCanvas.getHeldKey()) && this.repeatDelay != -1
					&& System.currentTimeMillis() - this.lastKeyTime > this.repeatDelay
					&& System.currentTimeMillis() - this.lastRepeatTime > this.repeatInterval) {
				// The repeat fires only for a held direction key while repeating is enabled. Once
				// repeatDelay has passed since the press, it fires when more than repeatInterval
				// has passed since the last repeat. With an interval of 0 it fires on every pass,
				// about every 25 ms. Modes 4 and 6 get no repeats.
				this.lastRepeatTime = System.currentTimeMillis();
				switch (mode) {
					case 0: // '\0'
						exitRequested = GameThread.handleKey(GameCanvas.getHeldKey());
						break;
					case 1: // '\001'
						exitRequested = ChoiceMenu.handleKey(GameCanvas.getHeldKey());
						break;
					case 2: // '\002'
						exitRequested = MessageBox.handleKey(GameCanvas.getHeldKey());
						break;
					case 3: // '\003'
						exitRequested = InventoryScreen.handleKey(GameCanvas.getHeldKey());
					case 4: // '\004'
					default:
						break;
				}
			}

			// Only modes 3 and 5 pass this check. Resetting lastKeyTime makes it fire once per
			// idleDelay rather than on every pass.
			if (System.currentTimeMillis() - this.lastKeyTime > this.idleDelay && (mode == 3 || mode == 5)) {
				this.lastKeyTime = System.currentTimeMillis();
				switch (mode) {
					case 5: // '\005'
					case 6: // '\006'
					case 4: // '\004'
					default:
						break;
					case 3: // '\003'
						// after a pause, show the name of the item under the cursor
						if (InventoryScreen.tab == 0 && (selection = InventoryScreen.itemAt(InventoryScreen.currentPanel, InventoryScreen.cursorRow)) != null) {
							// Only on tab 0 and only when there is an item at the cursor. The
							// label is drawn into the canvas's buffer graphics.
							Graphics graphics = InventoryScreen.canvas.getBufferGraphics();
							// Slots are 35 px apart. If the label would pass the panel's right
							// edge, 176 px from its left, it is shifted left to end 2 px short of it.
							int textX = InventoryScreen.panelX + 3 + InventoryScreen.currentPanel
									* 35;
							int textY = InventoryScreen.panelY + 3 + 30
									+ 3 + InventoryScreen.cursorRow * 35;
							int textWidth = TextRenderer.width(((Weapon) selection).getName(), false, false) + 2;
							// e.g. panelX 0 and currentPanel 4 give textX 143. A 40 px label would
							// end at 183, past 176, so textX becomes 176 - 40 - 2 = 134.
							if (textX + textWidth > InventoryScreen.panelX + 176) {
								textX = InventoryScreen.panelX + 176 - textWidth - 2;
							}

							graphics.setColor(14597672);
							// The background is filled one px right of textX, matching where the
							// text is drawn.
							graphics.fillRect(textX + 1, textY, textWidth, TextRenderer.height(false, false) + 1);
							TextRenderer.draw(((Weapon) selection).getName(), false, false, (byte) 0, graphics, textX + 1, textY + 1);
							// Repaints only the label's rectangle and forces it out at once.
							InventoryScreen.canvas.repaint(textX, textY, textWidth, TextRenderer.height(false, false) + 1);
							InventoryScreen.canvas.serviceRepaints();
						}
				}
			}

			// Each pass sleeps 25 ms, so keys are polled about 40 times a second.
			Thread.sleep(25L);
		}

	}
}

package z.playw.actor;

import javax.microedition.lcdui.Graphics;

import z.playw.rpg.Constants;
import z.playw.rpg.GameScene;
import z.playw.rpg.GameScreen;
import z.playw.model.Quest;
import z.playw.model.ScriptManager;
import z.playw.util.Rect;
import z.playw.util.TextUtil;

/**
 * Kind 17 when typeId is 23, else kind 5. Animator reads depth for both kinds.
 */
public final class Monster extends EventObject implements Constants {
	public boolean invisible = false;
	/**
	 * Marks the companion (type 23, kind 17). When the hero's keepDir says the companion has
	 * joined, entering a scene makes the first such actor visible so it follows the hero.
	 */
	public boolean isCompanion;
	private static int NONE = -1;
	private GameScene world2;
	private int phase;
	private Quest[] quests;
	private int markerIndex;
	private int targetIndex;
	private long lastActed;
	private int idleDelay = 3000;
	private int walkDelay = 2000;
	private Rect wanderBox;

	/**
	 * params[0] is the phase, [1] the depth, [2] the script id, and [3] a quest id. -1 in [2] or
	 * [3] means none.
	 */
	public Monster(GameScene world, EventObject data, boolean hidden) {
		world2 = world;
		copyFrom(data);
		if (typeId == 23) {
			kind = 17;
			isCompanion = true;
		} else {
			kind = 5;
		}
		depth = params[1];
		markerIndex = NONE;
		stats[19] = 2;
		invisible = hidden;
		scriptId = params[2];
		if (params[3] != -1) {
			if (ScriptManager.getTask(params[3]) != null) {
				quests = new Quest[] { ScriptManager.getTask(params[3]) };

				markerIndex = 0;
			}
		}

		animSet = data.direction;
		setOffset(data.offsetX, data.offsetY);
		// Kind 17 keeps the copied position and always uses phase 0.
		if (kind != 17) {
			setPosition(data.stats[17], data.stats[18]);
		}
		// Wandering stays within 40 of the start: probeTerrain reports 100 outside this box. The
		// data offset applies only to the positioning above.
		wanderBox = new Rect(stats[17] - 40, stats[18] - 40, 80, 80);
		setOffset(50, 50);
		if (kind == 17) {
			phase = 0;
		} else {
			phase = params[0];
		}

	}

	public final void onReset() {
		if (!animated && !invisible) {
			switch (phase) {
			case 0:
				switch (action) {
				case 0:
					if (!visible) {
						if (GameScene.elapsedTime() - lastActed > idleDelay) {
							// Idle: after idleDelay, a roll below 70 starts walking in a random
							// direction; otherwise it stays idle facing a random direction.
							if (TextUtil.randomInt(10000) / 100 < 70) {
								setState(1, TextUtil.randomInt(4));
							} else {

								setState(0, TextUtil.randomInt(4));
							}
							lastActed = GameScene.elapsedTime();
						}

					}
					break;
				case 1:
					if (GameScene.elapsedTime() - lastActed > walkDelay) {
						if (!visible) {
							// Walking: after walkDelay, a roll below 60 stops; otherwise it turns
							// to the next direction.
							if (TextUtil.randomInt(10000) / 100 < 60) {
								setState(0, -1);
							} else {
								setState(-1, (dir + 1) % 4);
							}
							lastActed = GameScene.elapsedTime();
						}

					}

					break;
				}
				break;
			}
		}

		if (!invisible) {
			if (getSpriteRect() != null) {
				if (!visible) {
					if (getBoundsRect().intersects(
							GameScene.hero.getSpriteRect())) {
						if (scriptId != -1) {
							// Interaction needs key 512 or 8. A new script starts only when none
							// is running (scriptId -1).
							if (GameScreen.pressedKey == 512
									|| GameScreen.pressedKey == 8) {
								if (ScriptManager.scriptId == -1) {
									ScriptManager.scriptId = scriptId;
									if (!hidden) {
										ScriptManager.scriptDone[ScriptManager.scriptId] = true;
									}
								}
								ScriptManager.npc = this;
								GameScene.hero.onEntityEvent(this);
							}
						}
					}
				}
			}

			// markerIndex picks the marker image drawn above the head. Quest state 2 selects image 2
			// and stops. State 3 removes a quest, and removing the last one hides the marker.
			// Other states select image 1.
			if (markerIndex != NONE) {
				if (quests != null) {
					for (int i = 0; i < quests.length; i++) {
						if (quests[i].minLevel <= GameScene.hero.stats[4]) {
							markerIndex = 0;
							break;
						}
					}

					for (int j = 0; j < GameScene.hero.questCount; j++) {
						for (int k = 0; k < quests.length; k++) {
							if (GameScene.hero.quests[j] != null) {
								if (GameScene.hero.quests[j].id == quests[k].id) {
									quests[k].state = GameScene.hero.quests[j].state;
									if (quests[k].state == 2) {
										targetIndex = k;
										markerIndex = 2;
										return;
									} else {

										if (quests[k].state == 3) {
											if (quests.length == 1) {
												quests = new Quest[0];
												markerIndex = NONE;
											} else {
												Quest[] remaining = new Quest[quests.length - 1];
												if (targetIndex < quests.length - 1) {
													quests[targetIndex] = quests[targetIndex + 1];

												}
												System.arraycopy(quests, 0,
														remaining, 0,
														remaining.length);
												quests = remaining;
											}

										} else {
											markerIndex = 1;
										}
									}

								}
							}
						}
					}

				}
			}
		} else {
			// Hidden monsters still report contact to the hero's quests.
			if (getBoundsRect().intersects(GameScene.hero.getSpriteRect())) {
				GameScene.hero.onEntityEvent(this);
			}
		}
	}

	public final boolean isBlocking() {
		if (visible) {
			return false;
		}
		if (invisible) {
			return false;
		}
		if (GameScene.cameraMode != 0) {
			return false;
		}
		// Blocks only when feet overlap, and never for kind 17.
		if (!GameScene.hero.getFootRect().intersects(getFootRect())) {
			return false;
		} else {
			if (kind == 17) {
				return false;
			}
			return true;
		}

	}

	public final int probeTerrain() {

		// Inclusive bounds: exactly on the box edge still counts as inside.
		if (stats[17] < wanderBox.getX() || stats[18] < wanderBox.getY()
				|| stats[17] > wanderBox.getX() + wanderBox.getWidth()
				|| stats[18] > wanderBox.getY() + wanderBox.getHeight()) {
			return 100;
		}

		return super.probeTerrain();

	}

	/**
	 * Returns the state of the quest with that id, or -1 if none.
	 */
	public final int getQuestState(int taskId) {
		for (int i = 0; i < quests.length; i++) {
			if (quests[i].id == taskId) {

				return quests[i].state;
			}
		}

		return -1;
	}

	public final void drawSprite(Graphics g, int x, int y) {
		if (invisible) {
			return;
		}

		switch (phase) {
		case 0:
			// Phase 0 rounds animSet down to a multiple of 12. Example: animSet 25, set 1,
			// direction 2 gives 24+4+2 = frame 30. Phase 1 uses animSet directly.
			sprite.drawFrame(g, (animSet / 12) * 12 + poseIndex * 4 + dir,
					GameScene.elapsedTime(), x, y, transform, true);
			break;
		case 1:
			sprite.drawFrame(g, animSet, GameScene.elapsedTime(), x, y, transform, true);
			break;

		}

		if (markerIndex != NONE) {
			if (markerIndex != 3) {
				if (!visible) {
					// The marker is centred above the sprite's top offset.
					g.drawImage(world2.markerImages[markerIndex], x, y
							- sprite.animation.getHeight(0), Graphics.HCENTER
							| Graphics.BOTTOM);
				}

			}
		}

	}

}

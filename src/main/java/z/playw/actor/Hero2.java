/*
 * Boss actor run as a state machine in which onReset handles idling, walking in, dodging and the
 * vulnerable phase, and onBlocked drives the charge, the projectile volley and the overlay attack.
 * Every change of state goes through setState, which picks the animation, restarts the state timer
 * and keeps or clears the dodge streak. drawSprite advances the current animation and stores
 * frameIndex, which both update methods read as -1 to detect that a one-shot animation has ended.
 * Three finished charges lead into action 21, and states 16 and 17 raise the static finished flag.
 */
package z.playw.actor;

import javax.microedition.lcdui.Graphics;

import z.playw.engine.anim.AnimationPlayer;
import z.playw.rpg.GameScene;
import z.playw.rpg.Mid;
import z.playw.util.TextUtil;

public final class Hero2 extends MonsterSprite {

	private AnimationPlayer overlayPlayer;

	/**
	 * Static, so it is shared by every instance; the constructor clears it and setState sets it
	 * for states 16 and 17.
	 */
	public static boolean finished;

	/**
	 * False until the boss first comes into view; while false the idle state only waits for that.
	 */
	private boolean awake;
	private boolean looping = false;
	/**
	 * Set on every setState call; idling and walking measure their 500 ms and 1000 ms limits from
	 * it.
	 */
	private long stateStartTime;
	/**
	 * Start of the current timed phase: the volley loop, the overlay loop or the vulnerable phase.
	 */
	private long phaseStartTime;
	/**
	 * Finished charges since the last vulnerable phase; the third one starts action 21 and resets
	 * this to 0.
	 */
	private int cycleCount = 0;
	/**
	 * Projectiles already dropped in the current volley, reset to 0 when state 12 starts.
	 */
	private int shotCount = 0;
	/**
	 * Player position captured when a charge starts; the charge ends once this point is passed.
	 */
	private int targetX;
	private int targetY;
	/**
	 * Per-step charge movement, signed so that adding it to the position moves towards the target.
	 */
	private int stepX;
	private int stepY;
	/**
	 * Dodges in a row; any state other than 0 and 20 resets it.
	 */
	private int dodgeCount = 0;
	/**
	 * Set to 0 whenever an animation starts and to -1 by drawSprite during pose 11 of action 12;
	 * onBlocked reads -1 as the end of that overlay attack.
	 */
	private int overlayFrame = 0;
	private int nearRange;

	// Animations below 10 have one row per direction, the rest are shared
	private int animationRow() {
		if (poseIndex >= 10) {
			// For example, poseIndex 11 maps to row 41, while poseIndex 2 facing dir 3 maps to row 11.
			return 40 + poseIndex - 10;
		}
		return (poseIndex << 2) + dir;
	}

	public Hero2(EventObject source) {
		copyFrom(source);
		kind = 12;
		overlayPlayer = new AnimationPlayer(Mid.gameScreen.world.bossEffect);
		// stats[8] is the contact damage passed to takeDamage, and stats[0] is compared against
		// half of stats[1] to choose the volley.
		stats[8] = 300;
		stats[0] = 3500;
		stats[1] = 3500;
		stats[19] = 6;
		// A charge moves five times this per step, so 30 pixels on its major axis.
		speedX = 6;
		speedY = 6;
		offsetX = 50;
		offsetY = 80;
		// Walking in stops once the player is within the body's half-width on both axes.
		nearRange = offsetX;
		finished = false;
	}

	public final void onReset() {
		long elapsed = GameScene.elapsedTime() - stateStartTime;
		// stats[17] and stats[18] hold position, so dx and dy are boss minus player; dx > 0 means
		// the player is at a smaller x.
		dx = stats[17] - GameScene.hero.stats[17];
		dy = stats[18] - GameScene.hero.stats[18];
		absDx = Math.abs(dx);
		absDy = Math.abs(dy);

		switch (action) {
			case 0 :
				if (awake) {
					// After half a second of idling, about one time in ten the idle state is
					// re-entered, which restarts its timer; otherwise an attack is chosen.
					if (elapsed > 500L) {
						if (TextUtil.randomInt(10000) < 1000) {
							setAction((byte) 0);
							break;
						}
						chooseAttack();
						return;
					}
					break;
				}
				if (world.inView(this)) {
					awake = true;
					return;
				}
				break;

			case 1 :
				// For example, absDx 40 and absDy 30 are both under 50, so the boss stops and
				// idles.
				if (absDx < nearRange && absDy < nearRange) {
					setAction((byte) 0);
					return;
				}
				if (elapsed > 1000L) {
					chooseAttack();
					return;
				}
				// Turn towards the player once it is mainly on the other axis
				switch (dir) {
					case 0 :
						// Facing dir 0 (towards larger y) with dy > 0, the player lies behind; for
						// example dx 80 and dy 20 turn it to dir 2, towards smaller x.
						if (dy > 0 && absDx > absDy) {
							if (dx > 0) {
								setState(-1, 2);
							} else {
								setState(-1, 3);
							}
						}
						break;
					case 1 :
						if (dy < 0 && absDx > absDy) {
							if (dx > 0) {
								setState(-1, 2);
							} else {
								setState(-1, 3);
							}
						}
						break;
					case 2 :
						if (dx < 0 && absDy > absDx) {
							if (dy > 0) {
								setState(-1, 1);
							} else {
								setState(-1, 0);
							}
						}
						break;
					case 3 :
						if (dx > 0 && absDy > absDx) {
							if (dy > 0) {
								setState(-1, 1);
							} else {
								setState(-1, 0);
							}
						}
						break;
					default :
						break;
				}
				return;

			case 2 :
				// The charge itself is driven by onBlocked, so nothing happens here.
				return;

			case 3 :
				// frameIndex -1 means drawSprite has finished the one-shot animation.
				if (frameIndex == -1) {
					setAction((byte) 21);
					return;
				}
				break;

			case 20 :
				if (frameIndex == -1) {
					setAction((byte) 0);
					return;
				}
				break;

			// Animation 5 leads into looping 6, the only time onHitBy accepts damage. After 6 s
			// comes 7, and once that ends the action becomes 12.
			case 21 :
				if (frameIndex == -1) {
					if (poseIndex == 5) {
						playAnimation(6);
						looping = true;
					} else {
						setAction((byte) 12);
					}
				}
				if (poseIndex == 6 && GameScene.elapsedTime() - phaseStartTime > 6000L) {
					playAnimation(7);
					looping = false;
				}
				break;

			default :
				break;
		}
	}

	private void chooseAttack() {
		// Inside a 120 by 160 box, roughly diagonal offsets approach. For example, absDx 60 and
		// absDy 100 qualify because each is at least half the other. Other offsets in the box
		// charge about half the time, and outside the box it always charges.
		if (absDx <= 120 && absDy <= 160) {
			if (absDx >= absDy / 2 && absDy >= absDx / 2) {
				setAction((byte) 1);
				return;
			}
			if (TextUtil.randomInt(10000) > 5000) {
				startCharge();
				return;
			}
			setAction((byte) 1);
			return;
		}
		startCharge();
	}

	/**
	 * The target is fixed at the player's position now. The major axis moves speed * 5 (30) per
	 * step, and the minor axis spreads its delta over the same step count. For example, absDy 300
	 * gives 10 steps, so dx 90 gives stepX -9.
	 */
	public final void startCharge() {
		targetX = GameScene.hero.stats[17];
		targetY = GameScene.hero.stats[18];

		if (absDy > absDx) {
			stepY = speedY * 5;
			int steps = absDy / stepY;
			// A player closer than one step still gives one step, so the minor-axis division never
			// divides by zero.
			if (steps == 0) {
				steps = 1;
			}
			stepX = -dx / steps;
			// dy <= 0 puts the player at larger y, so the boss faces dir 0 and keeps stepY
			// positive; otherwise it faces dir 1 and the step is negated.
			if (dy <= 0) {
				setState(2, 0);
				return;
			}
			setState(2, 1);
			stepY = -stepY;
		} else {
			stepX = speedX * 5;
			int steps = absDx / stepX;
			if (steps == 0) {
				steps = 1;
			}
			stepY = -dy / steps;
			// dx < 0 puts the player at larger x, so dir 3 keeps stepX positive; otherwise dir 2
			// negates it.
			if (dx < 0) {
				setState(2, 3);
				return;
			}
			setState(2, 2);
			stepX = -stepX;
		}
	}

	public final void onBlocked() {
		// Charge sequence: pose 2 winds up, pose 3 loops while moving, pose 4 winds down.
		if (action == 2) {
			if (poseIndex == 3) {
				stats[17] += stepX;
				stats[18] += stepY;

				// Touching the player ends the charge at once and counts it towards the vulnerable
				// phase.
				if (getBodyRect().intersects(GameScene.hero.getSpriteRect())) {
					GameScene.hero.takeDamage(stats[8]);
					finishAttack();
					return;
				}

				// The charge ends once the target point has been passed
				boolean passed = false;
				switch (dir) {
					case 0 :
						if (stats[18] > targetY) {
							passed = true;
						}
						break;
					case 1 :
						if (stats[18] < targetY) {
							passed = true;
						}
						break;
					case 2 :
						if (stats[17] < targetX) {
							passed = true;
						}
						break;
					case 3 :
						if (stats[17] > targetX) {
							passed = true;
						}
						break;
					default :
						break;
				}

				if (passed) {
					playAnimation(4);
					looping = false;
					return;
				}
			} else if (frameIndex == -1) {
				if (poseIndex == 2) {
					playAnimation(3);
					looping = true;
					return;
				}
				finishAttack();
				return;
			}
		} else if (action == 8) {
			if (frameIndex == -1) {
				if (poseIndex == 10) {
					playAnimation(11);
					looping = true;
					phaseStartTime = GameScene.elapsedTime();
				} else {
					setAction((byte) 0);
				}
			}

			if (poseIndex == 11) {
				long held = GameScene.elapsedTime() - phaseStartTime;

				if (held > 6000L) {
					playAnimation(12);
					looping = false;
					dropProjectile();
				} else {
					// shotCount limits each threshold to one drop: at held 4500 with shotCount 1
					// the second projectile drops and the count becomes 2, so later calls skip
					// both branches until 6000.
					if (held <= 4000L || shotCount != 1) {
						if (held > 2000L && shotCount == 0) {
							shotCount++;
							dropProjectile();
						}
						return;
					}
					shotCount++;
					dropProjectile();
				}
			}
		} else if (action == 12) {
			if (poseIndex == 10) {
				if (frameIndex == -1) {
					playAnimation(11);
					looping = true;
					phaseStartTime = GameScene.elapsedTime();
					return;
				}
			} else {
				if (overlayFrame == -1) {
					looping = false;
					if (stats[0] <= stats[1] / 2) {
						setAction((byte) 8);
					} else {
						setAction((byte) 0);
					}
				}
				if (getBodyRect().intersects(GameScene.hero.getSpriteRect())) {
					GameScene.hero.takeDamage(stats[8]);
				}
			}
		}
	}

	private void dropProjectile() {
		// Type 2 projectile aimed at the player's current position, moving 10 per step.
		GameScene.addActor(new Projectile(1, 18, 10, world, (byte) 2, GameScene.hero.stats[17],
				GameScene.hero.stats[18]));
	}

	private void finishAttack() {
		if (++cycleCount >= 3) {
			cycleCount = 0;
			phaseStartTime = GameScene.elapsedTime();
			setAction((byte) 21);
			return;
		}
		setAction((byte) 0);
	}

	public final boolean tryFinish() {
		return false;
	}

	public final void onHitBy(Actor attacker) {
		if (action == 21 && poseIndex == 6) {
			super.receiveHit(attacker, 0);
			GameScene.hero.hitCount++;
			return;
		}

		if (action == 0 || action == 1) {
			// Dodging gets less likely with every dodge in a row
			if (TextUtil.randomInRange(dodgeCount * 1000, 10000) < 9000) {
				if (absDx > absDy) {
					if (dx > 0) {
						setState(20, 2);
						return;
					}
					setState(20, 3);
					return;
				}
				if (dy > 0) {
					setState(20, 1);
					return;
				}
				setState(20, 0);
				return;
			}
			// If the dodge roll fails the boss charges instead.
			startCharge();
		}
	}

	public final void setState(int state, int direction) {
		// The timer restarts on each call, even when state and direction are unchanged.
		stateStartTime = GameScene.elapsedTime();

		// -1 for either argument keeps the current value.
		if (direction == -1) {
			direction = dir;
		}

		if (state == -1) {
			state = action;
		}

		looping = false;

		// States 3 and 5 share animation 9, and 8 and 12 share 10; 16 and 17 play nothing but set
		// finished, and unknown states only print a stack trace.
		switch (state) {
			case 0 :
				playAnimation(0);
				break;
			case 1 :
				playAnimation(1);
				break;
			case 2 :
				playAnimation(2);
				break;
			case 3 :
			case 5 :
				playAnimation(9);
				break;
			case 6 :
				playAnimation(6);
				break;
			case 8 :
				playAnimation(10);
				break;
			case 12 :
				playAnimation(10);
				shotCount = 0;
				break;
			case 16 :
			case 17 :
				finished = true;
				break;
			case 20 :
				playAnimation(8);
				dodgeCount++;
				break;
			case 21 :
				playAnimation(5);
				break;
			default :
				try {
					throw new Exception("Unhandled status : " + state);
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
		}

		// Dirs 0 and 1 move along y and 2 and 3 along x, so stats[19] takes that axis's speed.
		if (direction < 2) {
			stats[19] = speedY;
		} else {
			stats[19] = speedX;
		}

		if (dir != direction || state != -1 && (action != state || action == state && !looping)) {
			resetAnim();
			Actor.refreshView();
		}

		action = (byte) state;

		if (keepDir || direction != dir) {
			prevDir = dir;
			dir = (byte) direction;
		}

		// Only idling and dodging keep the dodge streak, so repeated dodges from idle keep
		// counting up.
		if (state != 0 && state != 20) {
			dodgeCount = 0;
		}
	}

	private void playAnimation(int anim) {
		// Changing poseIndex also changes animationRow, so the next draw uses the new row.
		poseIndex = anim;
		sprite.reset();

		if (overlayPlayer != null) {
			// The overlay restarts with every animation, and overlayFrame 0 clears any earlier end
			// mark.
			overlayPlayer.reset();
			overlayFrame = 0;
		}
	}

	/**
	 * Drawing updates frameIndex, which the state logic polls. Action 6 draws only the float
	 * text.
	 */
	public final void drawSprite(Graphics graphics, int screenX, int screenY) {
		if (action == 12) {
			if (overlayPlayer != null) {
				if (poseIndex == 11) {
					overlayFrame = -1;
				}
				frameIndex = sprite.drawAnimation(graphics, animationRow(), GameScene.elapsedTime(), screenX, screenY,
						looping);
				if (poseIndex == 11) {
					overlayFrame = -1;
				}
			}
		} else if (action != 6) {
			frameIndex = sprite.drawAnimation(graphics, animationRow(), GameScene.elapsedTime(), screenX, screenY,
					looping);
		}

		// Float text is drawn in every action, including 6.
		drawFloatText(graphics);
	}
}

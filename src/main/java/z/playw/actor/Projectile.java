/*
 * Hazard actor, created for example by Hero2's volley, moved and checked once per update in
 * onReset and drawn according to its type. Type 2 drops from 200 pixels above a marked point and
 * is removed once past it; type 3 flies the way the player faces until out of view; the other
 * types fly until out of view or until they touch the player, then snap onto the player and play a
 * one-shot row. State 6 removes the actor from the scene.
 */
package z.playw.actor;

import javax.microedition.lcdui.Graphics;

import z.playw.engine.anim.AnimationPlayer;
import z.playw.rpg.GameScene;
import z.playw.rpg.Mid;

/**
 * Moving hazard. Type 2 falls onto a marked spot, type 3 travels until out of range, and others
 * stick to the player on contact.
 */
public final class Projectile extends Actor {

	private byte type;
	/**
	 * Target y for type 2; the projectile is removed once its y exceeds this.
	 */
	private int limitY;
	private int timer;

	public Projectile(int kind, int depth, int speed, GameScene world, byte type) {
		super(kind, depth);
		this.world = world;
		this.kind = 4;
		// stats[19] is the distance advance moves per update.
		this.stats[19] = speed;
		this.offsetX = 30;
		this.offsetY = 30;
		this.stats[8] = 20;
		this.type = type;

		// Type 2 uses the boss effect sheet for 300 damage and type 0 the arrow sheet for 50. Other
		// types keep 20 and get no sprite here.
		if (type == 2) {
			sprite = new AnimationPlayer(Mid.gameScreen.world.bossEffect);
			stats[8] = 300;
		} else if (type == 0) {
			sprite = new AnimationPlayer(Mid.gameScreen.world.arrowIcon);
			stats[8] = 50;
		}
	}

	public Projectile(int kind, int depth, int speed, GameScene world, byte type, int startX, int startY) {
		this(kind, depth, speed, world, type);
		setPosition(startX, startY);

		if (type == 2) {
			// Starts 200 above the target moving in dir 0 (increasing y); at Hero2's speed of 10
			// it reaches the target after 20 updates and is removed on the 21st, when y is 10 past
			// limitY.
			setPosition(startX, startY - 200);
			setState(1, 0);
			limitY = startY;
		} else if (type == 3) {
			// Type 3 travels the way the player faces and draws from the shared effectPlayer1.
			setState(1, GameScene.hero.dir);
			sprite = world.effectPlayer1;
		}
	}

	public final void onReset() {
		switch (action) {
			// State 6 removes the actor and falls through to the break of state 2, which waits in
			// place.
			case 6 :
				GameScene.removeActor(this);
			case 2 :
				break;

			case 1 :
				if (type == 2 || type == 3) {
					timer++;
					advance();

					if (type == 3 && !world.inView(this)) {
						setState(6, -1);
						return;
					}

					if (type == 2) {
						// Overlap is handed to onBlocked, which decides on damage.
						if (getSpriteRect().intersects(GameScene.hero.getSpriteRect())) {
							onBlocked();
						} else if (stats[18] > limitY) {
							setState(6, -1);
						}
					}
					return;
				}

				if (!world.inView(this)) {
					setState(6, -1);
					return;
				}

				if (getSpriteRect().intersects(GameScene.hero.getSpriteRect())) {
					// Snaps onto the player's position minus half its own size, then waits in
					// state 2 while the hit row plays.
					setPosition(GameScene.hero.stats[17] - offsetX / 2, GameScene.hero.stats[18] - offsetY / 2);
					setState(2, -1);
					return;
				}
				break;

			case 17 :
				// State 17 is turned into state 6, the removal state.
				setAction((byte) 6);
		}
	}

	public final void drawSprite(Graphics g, int x, int y) {
		if (type == 2) {
			sprite.drawAnimation(g, 0, GameScene.elapsedTime(), x, y, true);
			return;
		}

		if (type == 3) {
			world.effectPlayer1.drawAnimation(g, dir, GameScene.elapsedTime(), x, y, true);
			return;
		}

		if (action == 1) {
			sprite.drawAnimation(g, dir, GameScene.elapsedTime(), x, y, true);
			return;
		}

		if (action == 2) {
			// Only the stuck row stores frameIndex, drawn as a one-shot animation.
			frameIndex = sprite.drawAnimation(g, 4, GameScene.elapsedTime(), x, y, false);
		}
	}

	public final void onBlocked() {
		if (type == 2) {
			// Type 2 damages only on overlap while frameIndex is 0. Other types always damage and
			// go to state 16.
			if (frameIndex == 0 && getBodyRect().intersects(GameScene.hero.getSpriteRect())) {
				GameScene.hero.takeDamage(stats[8]);
			}
		} else {
			setState(16, -1);
			GameScene.hero.takeDamage(stats[8]);
		}
	}

	/**
	 * Dir 0 increases y, 1 decreases y, 2 decreases x and 3 increases x, each by stats[19].
	 */
	public final void advance() {
		switch (dir) {
			case 0 :
				stats[18] += stats[19];
				break;

			case 1 :
				stats[18] -= stats[19];
				break;

			case 2 :
				stats[17] -= stats[19];
				break;

			case 3 :
				stats[17] += stats[19];
				break;
		}
	}

	public final boolean tryFinish() {
		return super.tryFinish();
	}

	public final void onStep() {
		GameScene.removeActor(this);
	}
}

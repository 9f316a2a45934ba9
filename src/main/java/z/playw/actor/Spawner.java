/*
 * Places a monster body at the spawner's spot and brings it back after it dies. The constructor
 * builds the body from the event's params and adds it to the scene if it would not overlap the
 * hero. onReset later re-adds it once the respawn delay has passed. The spawner itself never
 * blocks or draws, and afterUpdate hands its sprite to the body.
 */
package z.playw.actor;

import javax.microedition.lcdui.Graphics;

import z.playw.rpg.GameScene;
import z.playw.rpg.Mid;
import z.playw.util.TextUtil;

public final class Spawner extends EventObject {
	public MonsterSprite body = null;
	long deathTime;
	int respawnDelay;
	private int type;
	int bodyDepth;
	private int bodyVariant;
	boolean ready;
	public int recordIndex;
	public int sheetVariant;

	public Spawner(EventObject event, int recordIndex, int bodyType) {
		copyFrom(event);
		this.recordIndex = recordIndex;
		kind = 10;
		// Example: params[15] of 3 gives a delay of 12000 clock units.
		respawnDelay = params[15] * 4000;
		bodyDepth = params[0];
		bodyVariant = params[1];
		type = bodyType;
		sheetVariant = params[17];
		// Body types 3, 5 and above 6 create no body, so the setup below is skipped.
		switch (bodyType) {
		case 0:
			if (bodyVariant == 2) {
				body = new MonsterSprite(2, 2, 1, params, 1);
			} else {
				body = new MonsterSprite(2, 1, 0, params, 0);
			}
			break;
		case 1:
			body = new MonsterSprite(2, 2, 1, params, 1);
			break;
		case 2:

			body = new MonsterSprite(6, 3, 0, params, 2);
			break;
		case 4:
			body = new MonsterSprite(9, 4, 0, params, 4);
			break;
		case 6:
			body = new Bow(9, 6, 0, params);

			break;
		}
		if (body != null) {
			body.setState(0, TextUtil.randomInt(4));
			body.stats[8] = params[3];
			body.setHome(params[13], params[14]);
			// isClear is true when the body's feet do not overlap the player's. Only then is the
			// body added to the scene.
			if (isClear(body)) {
				// The score comes from the second-to-last param, so params must hold at least two
				// entries.
				body.score = params[params.length - 2];
				body.bounds = bounds;
				body.setWorld(world);
				body.setDepth(bodyDepth);
				body.team = recordIndex;
				GameScene.addActor(body);
				ready = false;
			}
			// Runs only with a body, since setSolid writes body.solid too.
			setSolid(solid);

		}

	}

	public final void afterUpdate() {

		body.sprite = sprite;

	}

	public final void update() {

	}

	public final void onReset() {
		if (Mid.gameScreen == null) {
			return;
		}
		// Respawn waits while the world is setting up or the scene is not in mode 0.
		if (Mid.gameScreen.world.settingUp
				|| GameScene.mode != 0) {

			return;
		}
		if (!solid) {
			if (GameScene.elapsedTime() - deathTime > respawnDelay) {
				if (ready) {
					if (isClear(body)) {
						body.solid = false;
						// The dead body was taken out of the actor list; it goes back in.
						body.removed = false;
						GameScene.addActor(body);
						body.stats[0] = body.stats[1];

						body.setState(0, TextUtil.randomInt(4));

						ready = false;
					}
				}
			}
		}

	}

	public final boolean isBlocking() {
		return false;
	}

	public final void setSolid(boolean set) {
		solid = set;
		body.solid = set;
	}

	/**
	 * Moves the body onto the spawner's position as a side effect, whether or not it is clear.
	 */
	private boolean isClear(MonsterSprite npc) {
		npc.stats[17] = stats[17];
		npc.stats[18] = stats[18];

		if (!npc.getFootRect().intersects(GameScene.hero.getFootRect())) {
			return true;
		}
		return false;
	}

	public final void drawSprite(Graphics g, int x, int y) {
	}
}

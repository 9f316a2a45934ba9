package z.playw.actor;

import javax.microedition.lcdui.Graphics;

import z.playw.rpg.GameScene;

/**
 * Object that locks the player into action 19 on contact and then follows the player's movement.
 */
public final class Trigger2 extends EventObject {

	public Trigger2(EventObject obj) {
		this.copyFrom(obj);
		this.kind = 11;
	}

	public final boolean isBlocking() {
		// When the foot rects overlap, the player is aligned on the axis across its facing and
		// this block's depth is recorded (its slot changes as the actors are re-sorted by y).
		if (GameScene.hero.action != 19 && GameScene.hero.getFootRect().intersects(getFootRect())) {
			GameScene.hero.pendingDepth = depth;
			switch (GameScene.hero.dir) {
				case 0 :
				case 1 :
					GameScene.hero.setPosition(stats[17], -1);
					break;
				case 3 :
				case 2 :
					GameScene.hero.setPosition(-1, stats[18]);
					break;
				default :
					break;
			}

			GameScene.hero.setState(19, -1);
			return true;
		} else {
			return false;
		}
	}

	public final boolean touchesPlayer(boolean flag) {
		for (int i = 0; i < GameScene.actorCount; i++) {
			// Skips its own slot and checks only actors of kind 11.
			if (i != slot && GameScene.actors[i].kind == 11 && getFootRect().intersects(GameScene.actors[i].getFootRect())) {
				return true;
			}
		}

		return false;
	}

	public final void onReset() {
		// Only the block whose depth was recorded copies the player's speed and direction, and
		// hands the player its current slot.
		if (GameScene.hero.pendingDepth == depth) {
			if (GameScene.hero.action == 19 && action == 0) {
				stats[19] = GameScene.hero.stats[19];
				setState(1, GameScene.hero.dir);
			}
			GameScene.hero.activeSlot = slot;
		} else {
			setState(0, GameScene.hero.dir);
		}
	}

	public final void drawSprite(Graphics graphics, int screenX, int screenY) {
		super.drawSprite(graphics, screenX, screenY);
	}
}

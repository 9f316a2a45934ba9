package z.playw.actor;

import javax.microedition.lcdui.Graphics;

import z.playw.rpg.GameScene;
import z.playw.util.Rect;

/**
 * MonsterSprite variant whose action maps to one of six animation sets. animLoopFlags is indexed by
 * that set.
 */
public final class Bow extends MonsterSprite {
	private static boolean[] animLoopFlags = { true, true, false, false, false, false };

	public final void setState(int newAction, int newDir) {
		// -1 keeps the current direction or action.
		if (newDir == -1) {
			newDir = dir;
		}
		if (newAction == -1) {
			newAction = action;
		}
		switch (newAction) {
		case 0:
			poseIndex = 0;
			break;
		case 2:
			poseIndex = 2;
			break;
		case 3:
			poseIndex = 3;
			break;
		case 16:
			poseIndex = 4;
			break;
		case 17:
			poseIndex = 5;
			break;
		case 1:
		case 7:
			poseIndex = 1;
			break;
		default:
			poseIndex = 0;

			break;
		}

		// Directions 0 and 1 use speedY, others speedX.
		if (newDir < 2) {
			stats[19] = speedY;
		} else {
			stats[19] = speedX;
		}

		// Restarts the animation on any change. Repeating the same action restarts only for sets
		// 2-5, so sets 0 and 1 play on.
		if (dir != newDir || action != newAction
				|| action == newAction && !animLoopFlags[poseIndex]) {
			resetAnim();
			Actor.refreshView();

		}

		// Continued walking (action 1 to 1) keeps the original move time.
		if (action != 1 || newAction != 1) {
			lastMoveTime = GameScene.elapsedTime();
		}
		action = (byte) newAction;
		if (keepDir || newDir != dir) {
			prevDir = dir;
			dir = (byte) newDir;
		}
	}

	public Bow(int type, int depth, int animSet, short[] params) {
		// Ignores its first three arguments and always uses type 9, depth 6, animSet 0 and level 5.
		super(9, 6, 0, params, 5);

	}

	public final void drawSprite(Graphics g, int x, int y) {
		sprite.animation.setVariant(score);

		if (action != 6) {
			// Frame index is set*4+dir. Example: set 2, direction 3 gives frame 11. Action 6 draws
			// nothing.
			frameIndex = sprite.drawAnimation(g, poseIndex * 4 + dir,
					GameScene.elapsedTime(), x, y, animLoopFlags[poseIndex]);
		} else {
			// As in MonsterSprite: the dead body reports -1, which lets onStep remove it.
			drawResult = -1;
		}

	}
	public final void onStep() {
		// Puts the player into action 16 when the player touches a 50x50 square centred on this
		// sprite.
		if (drawResult == -1) {
			if (GameScene.hero.getSpriteRect().intersects(
					new Rect(stats[17] - 25, stats[18] - 25, 50, 50))) {
				GameScene.hero.setAction((byte) 16);
			}
		}
		super.onStep();
	}
}

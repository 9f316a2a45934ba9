/*
 * Plays a keyframed animation. update advances each segment through its keyframes against the
 * scene clock and builds a point path between the current and next keyframe. render then draws
 * every non-camera segment at its current path point, so update must run first. Time is counted in
 * ticks of 130 clock units from the first update, shifted by timeOffset. Keyframes also publish
 * values into messageIndex, textIndex, portrait and speaker, and camera segments move TileMap's
 * camera.
 */
package z.playw.actor;

import javax.microedition.lcdui.Graphics;

import z.playw.rpg.Constants;
import z.playw.rpg.GameScene;
import z.playw.rpg.GameScreen;
import z.playw.model.ScriptManager;

/**
 * Plays a keyframed animation made of several segments. Each segment moves along a line between
 * successive keyframes. A segment whose actor has typeId 7 drives the camera instead of drawing.
 */
public final class Animator implements Constants {
	private GameScreen owner;
	public long pauseTime;
	private int elapsed;
	private long startTime;
	public long timeOffset;
	private int duration;
	public boolean paused;
	private int[] stepSize;
	/**
	 * Per segment, the points between the current and next keyframe as built by plotPath, or a
	 * single point once the last keyframe is reached.
	 */
	private short[][][] paths;
	/**
	 * Per segment, the keyframe last reached, or -1 before the first one's time; render and the
	 * position step skip segments still at -1.
	 */
	private byte[] segIndex;
	private short[] pathIndex;
	private int[] segDuration;
	private AnimData data;
	public int messageIndex = -1;
	public int textIndex = -1;
	public int portrait = -1;
	public int speaker = -1;
	public int originX;
	public int originY;

	public Animator(AnimData animData, GameScreen owner) {
		this.owner = owner;
		this.data = animData;
		startTime = -1;
		duration = animData.duration;
		elapsed = -1;
		stepSize = new int[animData.segments.length];
		paths = new short[data.segments.length][][];
		segIndex = new byte[data.segments.length];
		pathIndex = new short[data.segments.length];
		segDuration = new int[data.segments.length];
		for (int i = 0; i < segIndex.length; i++) {
			segIndex[i] = -1;
		}
		timeOffset = 0;
		originX = TileMap.cameraX;
		originY = TileMap.cameraY;

	}

	/**
	 * Returns true while the animation should keep running and false once elapsed reaches
	 * duration; while paused it returns true without moving anything.
	 */
	public final boolean update() {
		if (paused) {
			return true;
		}
		if (startTime == -1) {
			// The clock is latched on the first call, so an animator built early does not lose any
			// of its time.
			startTime = GameScene.elapsedTime();
		}

		// Example: 650 clock units past start plus offset gives tick 5; a larger timeOffset delays
		// every segment equally.
		elapsed = (int) ((GameScene.elapsedTime() - (startTime + timeOffset)) / 130);
		for (int i = 0; i < data.segments.length; i++) {
			if (segIndex[i] < data.segments[i].keyframes.length - 1) {
				// At most one keyframe is passed per segment per call; at -1 this compares against
				// the first keyframe's time.
				if (elapsed >= data.segments[i].keyframes[segIndex[i] + 1]
						.getTime()) {
					segIndex[i]++;

					// Sprites of kind 5 or 17 are the kinds Monster sets, so the cast reads their
					// depth. For other sprites the speaker changes only for typeId 1, the hero.
					if (((EventObject) SceneLoader.sprites
							.elementAt(data.segments[i].spriteIndex)).kind != 5
							&& ((EventObject) SceneLoader.sprites
									.elementAt(data.segments[i].spriteIndex)).kind != 17) {
						if (data.segments[i].typeId == 1) {
							speaker = ScriptManager.nameIndex;
						}
					} else {
						speaker = ((Monster) SceneLoader.sprites
								.elementAt(data.segments[i].spriteIndex)).depth;
					}

					// A camera segment carries the blank flag and the battle-end flag. Other
					// segments report target and value through textIndex and portrait.
					if (data.segments[i].typeId == 7) {
						messageIndex = data.segments[i].keyframes[segIndex[i]]
								.getTarget();
						TileMap.blank = data.segments[i].keyframes[segIndex[i]]
								.isBlank();
						if (data.segments[i].keyframes[segIndex[i]].endsBattle()) {
							owner.world.returnToTitle = true;
						}
					} else {
						textIndex = data.segments[i].keyframes[segIndex[i]]
								.getTarget();
						portrait = data.segments[i].keyframes[segIndex[i]].getValueB();
					}

					// new path
					if (segIndex[i] < data.segments[i].keyframes.length - 1) {
						paths[i] = plotPath(
								data.segments[i].keyframes[segIndex[i]].getX(),
								data.segments[i].keyframes[segIndex[i]].getY(),
								data.segments[i].keyframes[segIndex[i] + 1].getX(),
								data.segments[i].keyframes[segIndex[i] + 1].getY());
						// segDuration is the tick gap between the two keyframes and drives the
						// interpolation below.
						segDuration[i] = data.segments[i].keyframes[segIndex[i] + 1]
								.getTime()
								- data.segments[i].keyframes[segIndex[i]].getTime();
						// Integer division: 21 points over 4 ticks gives 5.
						stepSize[i] = paths[i].length
								/ (data.segments[i].keyframes[segIndex[i] + 1]
										.getTime() - data.segments[i].keyframes[segIndex[i]]
										.getTime());
						pathIndex[i] = 0;
					} else {
						// The final keyframe gets a one-point path so the segment stays at its
						// last position.
						paths[i] = new short[1][2];
						paths[i][0][0] = (short) data.segments[i].keyframes[segIndex[i]]
								.getX();
						paths[i][0][1] = (short) data.segments[i].keyframes[segIndex[i]]
								.getY();
						stepSize[i] = 0;
						pathIndex[i] = 0;
					}
				}
			}

			if (segIndex[i] != -1) {
				if (segIndex[i] == data.segments[i].keyframes.length - 1) {
					pathIndex[i] = 0;
				} else {
					// Interpolates along the path. Example: 21 points over 4 ticks, 2 ticks in,
					// gives 2*20/4 = point 10. After a time jump past the next keyframe it holds
					// the path's last point until the next call catches up.
					pathIndex[i] = (short) Math.min((elapsed - data.segments[i].keyframes[segIndex[i]]
							.getTime())
							* (paths[i].length - 1) / segDuration[i], paths[i].length - 1);

				}
				if (data.segments[i].typeId == 7) {
					// The path point minus fixed offsets of 120 and 160 becomes the camera origin,
					// and redraw asks the map to repaint.
					TileMap.cameraX = paths[i][pathIndex[i]][0] - 120;
					TileMap.cameraY = paths[i][pathIndex[i]][1] - 160;
					TileMap.redraw = true;
				}

			}

		}

		if (elapsed >= duration) {
			return false;
		} else {
			return true;
		}

	}

	// Bresenham line between two points; the returned points run from the
	// first point to the second.
	private static short[][] plotPath(int x0, int y0, int x1, int y1) {
		// reversed marks swapped endpoints so the walk always advances; points are then written
		// from the array's end so the result still starts at the caller's first point.
		boolean reversed = false;
		int dx = x1 - x0;
		int dy = y1 - y0;
		short[][] points;
		// Shallow lines step once per x and steep ones once per y. Example: (0,0) to (4,2) gives
		// (0,0),(1,0),(2,1),(3,1),(4,2).
		if (Math.abs(dy) < Math.abs(dx)) {
			if (dx < 0) {
				reversed = true;
				int swap = x0;
				x0 = x1;
				x1 = swap;
				swap = y0;
				y0 = y1;
				y1 = swap;
				dx = -dx;
				dy = -dy;
			}
			int yStep;
			if (dy < 0) {
				yStep = -1;
			} else {
				yStep = 1;
			}
			int absDy = Math.abs(dy);
			int half = dx >> 1;
			int error = 0;
			int x = x0;
			int y = y0;
			points = new short[dx + 1][2];
			for (int step = 0; step < dx; step++) {
				if (reversed) {
					points[dx - step][0] = (short) x;
					points[dx - step][1] = (short) y;
				} else {
					points[step][0] = (short) x;
					points[step][1] = (short) y;
				}
				x++;
				if ((error += absDy) > half) {
					error -= dx;
					y += yStep;
				}
			}
		} else {
			if (dy < 0) {
				reversed = true;
				int swap = x0;
				x0 = x1;
				x1 = swap;
				swap = y0;
				y0 = y1;
				y1 = swap;
				dx = -dx;
				dy = -dy;
			}
			int xStep;
			if (dx < 0) {
				xStep = -1;
			} else {
				xStep = 1;
			}
			int absDx = Math.abs(dx);
			int half = dy >> 1;
			int error = 0;
			int x = x0;
			int y = y0;
			points = new short[dy + 1][2];
			for (int step = 0; step < dy; step++) {
				if (reversed) {
					points[dy - step][0] = (short) x;
					points[dy - step][1] = (short) y;
				} else {
					points[step][0] = (short) x;
					points[step][1] = (short) y;
				}
				y++;
				if ((error += absDx) > half) {
					error -= dy;
					x += xStep;
				}
			}
		}
		// After a swap, x1,y1 holds the caller's first point, which belongs in slot 0. Equal
		// endpoints take the steep branch with dy 0 and return a single point.
		if (reversed) {
			points[0][0] = (short) x1;
			points[0][1] = (short) y1;
		} else {
			points[points.length - 1][0] = (short) x1;
			points[points.length - 1][1] = (short) y1;
		}
		return points;
	}

	public final void render(Graphics g) {
		// A camera keyframe flagged blank hides every segment.
		if (TileMap.blank) {
			return;
		}
		// draw sprites
		for (int i = 0; i < data.segments.length; i++) {
			if (data.segments[i].typeId == 7) {
				continue;
			}
			if (segIndex[i] <= -1) {
				continue;
			}
			if (data.players[i] != null) {
				// Draws at the path point relative to the camera; a flipped keyframe passes
				// transform 2, otherwise 0.
				data.players[i].drawFrame(g,
						data.segments[i].keyframes[segIndex[i]].getFrameIndex(),
						GameScene.elapsedTime(),
						paths[i][pathIndex[i]][0] - TileMap.cameraX,
						paths[i][pathIndex[i]][1] - TileMap.cameraY,
						data.segments[i].keyframes[segIndex[i]].isFlipped() ? 2
								: 0, true);

			}

		}

	}

	public final void pause() {
		// pauseTime records when pausing happened; nothing here clears paused or adjusts
		// timeOffset.
		pauseTime = GameScene.elapsedTime();
		paused = true;

	}
}

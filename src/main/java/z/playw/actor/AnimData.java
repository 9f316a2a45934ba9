package z.playw.actor;

import z.playw.engine.anim.AnimationPlayer;

/**
 * segments and players are parallel. A null player leaves its segment undrawn. duration is in
 * 130-unit ticks.
 */
public final class AnimData {
	public FrameData[] segments;
	public short duration;
	public AnimationPlayer[] players;

}

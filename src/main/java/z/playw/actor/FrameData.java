/*
 * Plain data holder pairing a type id and sprite index with keyframe states.
 */
package z.playw.actor;

public final class FrameData {

	public int typeId;
	public int spriteIndex;
	public ActorState[] keyframes;
}

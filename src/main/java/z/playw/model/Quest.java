/*
 * Counts quest progress: triggerIds, targets and progress are parallel arrays, and updateProgress
 * raises matching counters up to their targets while state is 1, then sets state to 2 once all of
 * them reach their targets.
 */
package z.playw.model;

import z.playw.actor.Equipment;

public final class Quest extends Entity {

    public byte state;
    public byte kind;
    public String title;
    public String description;
    public int[] triggerIds;
    public int[] targets;
    public int[] progress;
    public int minLevel;
    public Equipment[] rewards;
    public int rewardExp;
    public int rewardGold;

    public final void updateProgress(int triggeredObjectId) {
        // progress is only counted in state 1
        if (state != 1) {
            return;
        }
        boolean allDone = true;
        // Duplicate IDs advance every matching entry; an empty triggerIds leaves allDone true, so
        // state becomes 2 at once.
        for (int i = 0; i < triggerIds.length; i++) {
            if (triggerIds[i] == triggeredObjectId) {
                if (progress[i] < targets[i]) {
                    progress[i]++;
                }
            }
            if (progress[i] < targets[i]) {
                allDone = false;
            }
        }
        // every target reached: move on to state 2
        if (allDone) {
            this.state = 2;
        }
    }

}

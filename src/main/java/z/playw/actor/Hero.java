/*
 * The player-controlled hero. Its stats array plus equipment bonuses give HP, attack, defense,
 * speed, power and magic, and its bag, per-slot item lists and material slots hold collected
 * items, with every store also advancing matching quests. onReset checks timers against elapsed
 * time to close the combo, HUD and invincibility windows, regenerates HP and MP on every 50th loop
 * count, and turns the pressed key into movement, a three-step combo, quick-slot item use or a
 * skill. While an attack or skill plays, checkAttackHits tests getAttackRect and the summon
 * projectile against hittable actors, and takeDamage applies incoming hits after defense. Skill
 * tables are indexed by variant, which is the quick-slot value minus 3.
 */
package z.playw.actor;

import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;

import z.playw.model.Quest;
import z.playw.model.ScriptManager;
import z.playw.rpg.Constants;
import z.playw.rpg.GameScene;
import z.playw.rpg.GameScreen;
import z.playw.rpg.Mid;
import z.playw.util.OutlinedText;
import z.playw.util.Rect;

public final class Hero extends Actor implements Constants {
    /**
     * Timestamps, where 0 means inactive: 0 is the combo window, 1 and 2 are the skill keys, 3 is
     * the world's hudShown window, 4 is invincibility, 5 runs for skillCooldowns[7]*700 ms.
     */
    public long[] timers;
    /**
     * Index 0 belongs to skill key 2048 (quick slot 2) and index 1 to key 8192 (quick slot 3).
     */
    public boolean[] coolingDown;
    /**
     * The six bonus fields are running sums of the equipped items' baseStats, kept by
     * applyItemStats. The get methods add them onto the matching stats entries.
     */
    public int hpBonus;
    private int defenseBonus;
    private int attackBonus;
    private int speedBonus;
    public int powerBonus;
    public int magicBonus;

    public Hashtable triggerTable;
    public Hashtable scriptTable;
    public Hashtable flagTable;

    /**
     * Holds rarity 3 and above items. Only the first bagCount entries are filled, and consumeItem
     * shifts entries left so no gaps appear.
     */
    public Equipment[] bag;
    public Quest[] quests;
    public int questCount;
    /**
     * One slot per material itemId from 13 to 20, at index itemId minus 13.
     */
    public Equipment[] materials;

    /**
     * The equipped item for each gearSlot, 0 to 5, or null.
     */
    public Equipment[] slots;
    /**
     * Rarity 0 to 2 items grouped by gearSlot, up to 12 per slot. slotCounts[s] is the next free
     * index in row s.
     */
    public Equipment[][] slotItems;
    public int[] slotCounts;
    public int bagCount;

    /**
     * Cleared to -1 on key release and in dispose. When it is not -1 at key release, the hero
     * first takes one extra step of stats[19].
     */
    public int pendingDepth;
    public int activeSlot;
    /**
     * Hurt state duration in milliseconds, measured from hurtTime in onReset.
     */
    private int stunTime;

    /**
     * Cycles 1, 2, 3 while the attack key is pressed within the combo window, and is 0 after
     * resetCombo.
     */
    public int comboStep;
    public int comboHits;
    private long hurtTime;
    public boolean invincible;

    /**
     * The last three positions recorded by advance, oldest at index 0.
     */
    public int[] followX;
    public int[] followY;
    public int skillPoints;
    public int lastRecipe;

    private Projectile summonEffect;
    private Rect attackRect;
    private String floatText;
    private long floatTextTime;

    public final byte[][][] recipes;
    public final String[][] nameTable;
    public final int[] skillIcons;
    public final String[][] labelTable;

    /**
     * Three allocated points. init derives HP, defense, attack and speed from indexes 0 and 1,
     * index 2 sets regeneration in onReset, and calcSkillLevel falls back to all three.
     */
    public byte[] baseStats;
    /**
     * Nine skill levels. getSkillPower reads indexes 0, 1, 5 and 6.
     */
    public byte[] levels;
    private int[] skillCosts;
    public final boolean[] passive;

    public boolean[] learned;
    public boolean[] raised;
    /**
     * Maps a skill variant to the poseIndex set while the skill plays. Only variant 0 maps to pose
     * 8, which spawns the summon projectile.
     */
    public final int[] skillMap;
    public int[] skillCooldowns;

    public Hero(GameScene world, int sx, int sy) {
        super(1, 1);
        this.timers = new long[]{0L, 0L, 0L, 0L, 0L, 0L};
        this.coolingDown = new boolean[]{false, false};
        this.pendingDepth = -1;
        this.activeSlot = -1;
        this.stunTime = 300;
        this.floatText = "";
        this.followX = new int[]{0, 0, 0};
        this.followY = new int[]{0, 0, 0};
        this.skillPoints = 1;

        this.recipes = new byte[][][]{
                {{0, 1, 2}},
                {{2, 0, 1}},
                {{0, 1, 0}},
                {{1, 2, 2}},
                {{2, 1, 2}},
                {{1, 0, 0}},
                {{0, 0, 1}},
                {{2, 2, 0}}
        };

        this.nameTable = new String[][]{
                {GameScreen.uiLabels[53], GameScreen.uiLabels[54], GameScreen.uiLabels[55]},
                {GameScreen.uiLabels[56], GameScreen.uiLabels[57], GameScreen.uiLabels[58], GameScreen.uiLabels[59], GameScreen.uiLabels[60], GameScreen.uiLabels[61], GameScreen.uiLabels[62], GameScreen.uiLabels[63], "???"}
        };
        this.skillIcons = new int[]{12, 9, 8, 11, 17, 13, 14, 10, 16, 19, 18};
        this.labelTable = new String[][]{
                {GameScreen.uiLabels[64], GameScreen.uiLabels[65], GameScreen.uiLabels[66]},
                {GameScreen.uiLabels[67], GameScreen.uiLabels[68], GameScreen.uiLabels[69], GameScreen.uiLabels[70], GameScreen.uiLabels[71], GameScreen.uiLabels[72], GameScreen.uiLabels[73], GameScreen.uiLabels[74], "??????"}
        };

        this.baseStats = new byte[]{0, 0, 0};
        this.levels = new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 0};
        // Indexed by skill variant, which is the hotkey value minus 3, so it is valid for 0..7.
        // Compared against stats[2] before a skill key fires.
        this.skillCosts = new int[]{25, 35, 0, 40, 0, 55, 65, 0};
        this.passive = new boolean[]{false, false, true, false, true, false, false, true, true};
        this.learned = new boolean[]{false, false, false, false, false, false, false, false};
        this.raised = new boolean[]{false, false, false, false, false, false, false, false, false};
        this.skillMap = new int[]{8, 12, 0, 0, 0, 7, 13, 0};
        // skillCooldowns[7] is computed once here from levels[5], which is 0 at this point, giving 10*30 =
        // 300.
        this.skillCooldowns = new int[]{15, 25, 0, 10, 0, 30, 40, 10 * (30 - 2 * this.levels[5]), 0};
        this.triggerTable = new Hashtable();
        this.scriptTable = new Hashtable();
        this.flagTable = new Hashtable();

        // Constructor defaults follow. stats[0] is current HP, since takeDamage lowers it, and
        // stats[2] is what skill costs are compared against.
        this.animsPerSet = 36;
        this.world = world;
        this.bag = new Equipment[20];
        this.quests = new Quest[22];
        this.slots = new Equipment[6];
        this.slotItems = new Equipment[6][12];
        this.slotCounts = new int[6];
        this.materials = new Equipment[8];
        // The super call passes 1 as kind, and this line replaces it with 0.
        this.kind = 0;
        // stats[19] is the step size used by advance and by the extra step on key release.
        this.stats[19] = 10;
        this.stats[1] = 100;
        this.stats[0] = 100;
        this.stats[3] = 100;
        this.stats[2] = 100;
        this.stats[5] = 0;
        this.stats[4] = 1;
        this.stats[6] = GameScene.expForLevel(1);
        this.stats[7] = 100;
        this.stats[9] = 40;
        this.offsetX = 15;
        this.offsetY = 15;
        this.attackTimer = 3000L;
        // Derives stats[8], [10], [11] and [15] from baseStats, which are all 0 here.
        this.init();
    }

    public final void init() {
        // Example: baseStats {3, 2, x} gives stats[8] 16, stats[10] 3, stats[11] 4 and stats[15]
        // 2. Equipment bonuses stay separate and are added by the getters.
        this.stats[8] = 10 + (this.baseStats[0] << 1);
        this.stats[10] = this.baseStats[0];
        this.stats[11] = this.baseStats[1] << 1;
        this.stats[15] = this.baseStats[1];
    }

    public final int getHpMax() {
        return this.stats[8] + this.hpBonus;
    }

    public final int getDefense() {
        return this.stats[10] + this.defenseBonus;
    }

    public final int getAttack() {
        return this.stats[11] + this.attackBonus;
    }

    public final int getSpeed() {
        return this.stats[15] + this.speedBonus;
    }

    public final int getPower() {
        return this.stats[1] + this.powerBonus;
    }

    public final int getMagic() {
        return this.stats[3] + this.magicBonus;
    }

    /**
     * Percent of monster contacts the hero shrugs off: a monster deals contact damage only when
     * its waitTime (0..99) is at least this value. Defense 12 avoids 12 of 100 contacts.
     */
    public final int getWaitLimit() {
        return this.getDefense();
    }

    /**
     * Percent chance of a critical hit, rolled as randomInt(100) < chance. Speed 8 gives 8 of
     * 100 rolls.
     */
    public final int getCritChance() {
        return this.getSpeed();
    }

    /**
     * The old item's bonuses are removed before the new item's are added, so bonuses do not stack
     * on a swap. Replacing an attack 5 weapon with an attack 8 one leaves attackBonus 3 higher.
     */
    public final void equipItem(Equipment item) {
        if (this.slots[item.gearSlot] != null) {
            this.applyItemStats(this.slots[item.gearSlot], false);
            this.slots[item.gearSlot] = null;
        }
        this.slots[item.gearSlot] = item;
        this.applyItemStats(item, true);
    }

    /**
     * baseStats index to bonus: 0 HP, 1 attack, 2 defense, 3 power, 4 speed, 5 magic. With equip
     * false each value is subtracted, undoing an earlier equip.
     */
    private void applyItemStats(Equipment item, boolean equip) {
        int effect = 0;
        for (int i = 0; i < 6; i++) {
            if (item.baseStats[i] != 0) {
                effect = equip ? item.baseStats[i] : -item.baseStats[i];
                switch (i) {
                    case 0:
                        this.hpBonus += effect;
                        break;
                    case 1:
                        this.attackBonus += effect;
                        break;
                    case 2:
                        this.defenseBonus += effect;
                        break;
                    case 3:
                        this.powerBonus += effect;
                        break;
                    case 4:
                        this.speedBonus += effect;
                        break;
                    case 5:
                        this.magicBonus += effect;
                }
            }
        }
    }

    /**
     * Callers check the MP cost against stats[2] before calling. Variant 3 leaves action and
     * poseIndex as they were, so the summon check below sees the current poseIndex.
     */
    private void useQuickSlot(int hotkey) {
        // A negative quick-slot value means the slot is empty, and nothing happens.
        if (this.world.quickSlots[hotkey] >= 0) {
            this.variant = this.world.quickSlots[hotkey] - 3;
            GameScene.trySpendMp(this.skillCosts[this.variant]);
            if (this.variant != 3) {
                this.setAction((byte) 8);
                this.poseIndex = this.skillMap[this.variant];
            }
            if (this.poseIndex == 8) {
                this.summonEffect = new Projectile(
                        3, 17, 8, this.world, (byte) 3, GameScene.hero.stats[17], GameScene.hero.stats[18]);
                GameScene.addActor(this.summonEffect);
            }
            if (this.variant == 3) {
                // Variant 3 heals by getSkillPower(3), which is 30 + 10*levels[1], and shows it as
                // float text for 400 ms.
                this.floatText = this.world.labels[3] + this.getSkillPower(3);
                this.floatTextTime = GameScene.elapsedTime();
                GameScene.addHp(this.getSkillPower(3));
            }
        }
    }

    /**
     * No break: an id listed twice in triggerIds advances that quest twice.
     */
    public final void refreshQuests(Equipment item) {
        // Only the first questCount quests are checked.
        for (int i = 0; i < this.questCount; i++) {
            for (int j = 0; j < this.quests[i].triggerIds.length; j++) {
                if (item.itemId == this.quests[i].triggerIds[j]) {
                    this.quests[i].updateProgress(item.itemId);
                }
            }
        }
    }

    /**
     * Matches on the actor's depth. A hidden Monster seen while the quest is in state 1 moves the
     * quest to state 3 before progress updates.
     */
    public final void onEntityEvent(Actor item) {
        for (int i = 0; i < this.questCount; i++) {
            for (int j = 0; j < this.quests[i].triggerIds.length; j++) {
                if (item.depth == this.quests[i].triggerIds[j]) {
                    if (item instanceof Monster && this.quests[i].state == 1
                            && ((Monster) item).invisible) {
                        this.quests[i].state = 3;
                    }
                    this.quests[i].updateProgress(item.depth);
                }
            }
        }
    }

    public final void storeItem(Equipment item) {
        boolean contains = false;
        // Rarity 3 and above goes to the bag. Rarity 5 with itemId 13..20 replaces
        // materials[itemId-13] and is never counted in the bag.
        if (item.rarity > 2) {
            if (item.rarity == 5) {
                for (int i = 0; i < 8; i++) {
                    if (item.itemId - 13 == i) {
                        this.materials[i] = item;
                        this.refreshQuests(item);
                        return;
                    }
                }
            }
            // Adds one to the first matching stack below 99. If every matching stack is full, the
            // loop falls through with contains set.
            for (int i = 0; i < this.bagCount; i++) {
                if (this.bag[i].itemId == item.itemId) {
                    contains = true;
                    if (this.bag[i].quantity + 1 <= 99) {
                        this.bag[i].quantity++;
                        this.refreshQuests(item);
                        return;
                    }
                }
            }
            // A new stack is a one-item copy when the id is already held, and the item itself
            // otherwise. Example: a stack of id 7 at 99 plus another id 7 adds a separate stack of
            // 1.
            if (contains) {
                this.bag[this.bagCount] = new Equipment(item, 1);
            } else {
                this.bag[this.bagCount] = item;
            }
            this.bagCount++;
            this.refreshQuests(item);
        } else {
            // Low-rarity items stack by itemId in their gear slot's row, with no 99 cap.
            for (int i = 0; i < this.slotItems[item.gearSlot].length; i++) {
                if (this.slotItems[item.gearSlot][i] != null
                        && this.slotItems[item.gearSlot][i].itemId == item.itemId) {
                    this.slotItems[item.gearSlot][i].quantity++;
                    this.refreshQuests(item);
                    return;
                }
            }
            // A new id goes into the next free index of its gear slot row.
            this.slotItems[item.gearSlot][this.slotCounts[item.gearSlot]] = item;
            this.slotCounts[item.gearSlot]++;
            this.refreshQuests(item);
        }
    }

    /**
     * Only the first stack with the id is changed. It returns that stack's index if items remain,
     * and -1 if the stack emptied and was removed or the id is absent. Example: bag [A x3, B x1]:
     * consumeItem(B, 1) removes B, sets bagCount to 1 and returns -1, while consumeItem(A, 1)
     * returns 0.
     */
    public final int consumeItem(int itemId, int qty) {
        int idx = -1;
        boolean consumed = false;
        for (int i = 0; i < this.bagCount; i++) {
            if (this.bag[i].itemId == itemId) {
                this.bag[i].quantity -= qty;
                if (this.bag[i].quantity <= 0) {
                    // Shifting left keeps the bag packed, and the freed last entry is set to null.
                    for (int j = i; j < this.bagCount - 1; j++) {
                        this.bag[j] = this.bag[j + 1];
                    }
                    consumed = true;
                    this.bag[this.bagCount - 1] = null;
                    this.bagCount--;
                } else {
                    idx = i;
                }
                break;
            }
        }
        return consumed ? -1 : idx;
    }

    /**
     * Returns the index of the first stack with the id, or -1.
     */
    public final int findItem(int itemId) {
        int idx = -1;
        for (int i = 0; i < this.bagCount; i++) {
            if (this.bag[i].itemId == itemId) {
                idx = i;
                break;
            }
        }
        return idx;
    }

    /**
     * Outside camera mode 0, -1 for action or dir keeps the current value, and actions 6, 9 and 16
     * pick their own poses. Camera mode 0 uses Actor.setState instead.
     */
    public final void setState(int action, int dir) {
        if (GameScene.cameraMode != 0) {
            int dir1 = dir;
            if (dir == -1) {
                dir1 = this.dir;
            }
            if (action == -1) {
                action = this.action;
            }
            switch (action) {
                case 6:
                    if (this.kind == 3) {
                        this.poseIndex = 3;
                    }
                    break;
                case 9:
                    this.poseIndex = 5;
                    this.shotPhase = 0;
                    break;
                case 16:
                    this.poseIndex = 9;
            }

            // As in Actor.setState, the same state restarts the animation only when its pose is
            // not interruptible.
            if (this.dir != dir1 || this.action != action || (this.action == action && !interruptible[this.poseIndex])) {
                this.resetAnim();
            }

            this.action = (byte) action;
            // Facing only changes when keepDir is set or the direction actually differs. The old
            // facing is kept in prevDir.
            if (this.keepDir || dir1 != this.dir) {
                this.prevDir = this.dir;
                this.dir = (byte) dir1;
            }
        } else {
            super.setState(action, dir);
        }
    }

    /**
     * The hero sprite is not drawn in action 6. The level-up effect plays 30 px above the hero
     * until it returns -1, which clears levelUp and refreshes the view.
     */
    public final void drawSprite(Graphics graphics, int dx, int dy) {
        long now = GameScene.elapsedTime();
        if (this.action != 6) {
            this.frameIndex = this.sprite.drawAnimation(graphics, GameScene.actorKey(this), now, dx, dy, interruptibleAlt[this.poseIndex]);
        }
        if (GameScene.levelUp) {
            if (Mid.gameScreen.world.effectPlayer2.drawAnimation(graphics, 2, now, dx, dy - 30, false) == -1) {
                GameScene.levelUp = false;
                Actor.refreshView();
            }
        }
        // The float text stays for 400 ms after floatTextTime, then both fields are cleared.
        if (this.floatTextTime != 0L) {
            if (Math.abs(GameScene.elapsedTime() - this.floatTextTime) <= 400L) {
                OutlinedText.drawOutlinedText(graphics, -1, -1, -2, this.floatText, this.stats[17] - TileMap.cameraX, this.stats[18] - TileMap.cameraY - this.offsetY - 5, 0);
            } else {
                this.floatTextTime = 0L;
                this.floatText = "";
            }
        }
    }

    public final void onReset() {
        long now = GameScene.elapsedTime();
        // Combo window: no attack press for over 1000 ms resets the combo.
        if (this.timers[0] != 0L && now - this.timers[0] > 1000L) {
            this.resetCombo();
        }

        if (this.timers[3] != 0L && now - this.timers[3] > 10000L) {
            this.timers[3] = 0L;
            this.world.hudShown = false;
        }

        if (this.timers[4] != 0L && now - this.timers[4] > 5000L) {
            this.timers[4] = 0L;
            this.invincible = false;
        }

        // With skillCooldowns[7] at 300, this timer runs for 210000 ms.
        if (this.timers[5] != 0L && now - this.timers[5] > this.skillCooldowns[7] * 700) {
            this.timers[5] = 0L;
        }

        // Regeneration on every 50th loop count: baseStats[2] of 3 gives 6 HP and 3 MP.
        if (GameScreen.loopCounter % 50 == 0) {
            GameScene.addHp(this.baseStats[2] << 1);
            GameScene.addMp(this.baseStats[2]);
        }

        // The hurt state ends when its animation finishes or after stunTime ms, whichever comes
        // first.
        if (this.action == 3) {
            if (this.frameIndex == -1 || GameScene.elapsedTime() - this.hurtTime >= this.stunTime) {
                this.setState(0, -1);
            }
        }

        // Input is read only for a player-controlled hero outside actions 3 and 13 to 17. Attack
        // and skill actions (2, 8, 10, 11, 12) take input only once their animation has ended,
        // with frameIndex -1.
        if (this.playerControlled
                && this.action != 16 && this.action != 17 && this.action != 3 && this.action != 13
                && this.action != 15 && this.action != 14
                && (this.action != 12 && this.action != 2 && this.action != 8 && this.action != 10 && this.action != 11 || this.frameIndex == -1)) {
            // A hero with no HP ignores all input.
            if (this.stats[0] <= 0) {
                return;
            }

            // Each direction has two key codes. Camera mode 2 blocks dirs 1 and 0 (vertical in
            // getAttackRect) and mode 1 blocks dirs 2 and 3 (horizontal).
            switch (GameScreen.pressedKey) {
                // No key pressed: the hero drops any pushed-block link and returns to idle unless
                // it is in action 8 or 6.
                case -1:
                    if (this.action != 3) {
                        if (this.pendingDepth != -1) {
                            this.moveBy(this.stats[19], true);
                        }
                        this.pendingDepth = -1;
                        this.activeSlot = -1;
                        if (this.action != 8 && this.action != 6) {
                            this.setState(0, -1);
                        }
                    }
                    break;
                case 1:
                case 64:
                    if (GameScene.cameraMode != 2 && this.action != 19) {
                        this.setState(1, 1);
                    }
                    break;
                case 2:
                case 4096:
                    if (GameScene.cameraMode != 2 && this.action != 19) {
                        this.setState(1, 0);
                    }
                    break;
                case 3:
                case 256:
                    if (GameScene.cameraMode != 1 && this.action != 19) {
                        this.setState(1, 2);
                    }
                    break;
                case 4:
                case 1024:
                    if (GameScene.cameraMode != 1 && this.action != 19) {
                        this.setState(1, 3);
                    }
                    break;
                case 8:
                case 512:
                    // A pickup or a resumed script takes the press first, and then no attack
                    // happens. Each attack restarts the combo and HUD timers, so a fourth press
                    // within 1000 ms wraps comboStep from 4 back to 1.
                    if (GameScene.cameraMode != 2 && !this.world.collectPickup() && !ScriptManager.resumeScript()) {
                        this.timers[0] = now;
                        this.timers[3] = now;
                        this.world.hudShown = true;
                        ++this.comboStep;
                        if (this.comboStep > 3) {
                            this.comboStep = 1;
                        }
                        switch (this.comboStep) {
                            case 1:
                                this.setState(2, -1);
                                break;
                            case 2:
                                this.setState(10, -1);
                                break;
                            case 3:
                                this.setState(11, -1);
                                break;
                            default:
                                this.setState(2, -1);
                        }
                    }

                    // Consuming the key makes one press give one combo step, even if no attack was
                    // made.
                    GameScreen.pressedKey = -1;
                    return;
                case 32:
                    // Item keys use the bag entry at the index stored in quick slot 0 or 1.
                    // Setting pressedKey to 0 rather than -1 matches no case on the next pass, so
                    // the idle branch does not run for it.
                    if (GameScene.cameraMode == 0 && this.world.quickSlots[0] != -1) {
                        if (this.world.useBagItem(0, bag[this.world.quickSlots[0]]) != -1) {
                            this.timers[3] = now;
                            this.world.hudShown = true;
                        }
                        GameScreen.pressedKey = 0;
                        return;
                    }
                    break;
                case 128:
                    if (GameScene.cameraMode == 0 && this.world.quickSlots[1] != -1) {
                        if (this.world.useBagItem(1, bag[this.world.quickSlots[1]]) != -1) {
                            this.timers[3] = now;
                            this.world.hudShown = true;
                        }
                        GameScreen.pressedKey = 0;
                        return;
                    }
                    break;
                case 2048:
                    // Once coolingDown[0] is set, this key is ignored until the flag is cleared.
                    // quickSlots[2]-3 must index skillCosts.
                    if (GameScene.cameraMode == 0 && this.world.quickSlots[2] != -1 && !this.coolingDown[0] && this.skillCosts[this.world.quickSlots[2] - 3] <= this.stats[2]) {
                        this.coolingDown[0] = true;
                        this.useQuickSlot(2);
                        this.timers[1] = now;
                        this.timers[3] = now;
                        this.world.hudShown = true;
                        return;
                    }
                    break;
                case 8192:
                    // Same as key 2048, using quick slot 3, coolingDown[1] and timers[2].
                    if (GameScene.cameraMode == 0 && this.world.quickSlots[3] != -1 && !this.coolingDown[1] && this.skillCosts[this.world.quickSlots[3] - 3] <= this.stats[2]) {
                        this.coolingDown[1] = true;
                        this.useQuickSlot(3);
                        this.timers[2] = now;
                        this.timers[3] = now;
                        this.world.hudShown = true;
                    }
            }

        }
    }

    /**
     * Actor.update calls this on every update of an attack (2, 10, 11) or skill (8) until its
     * animation ends, so the attack strikes for as long as its frames play.
     */
    public final void onBlocked() {
        this.checkAttackHits();
    }

    // Applies the current attack or skill to every hittable actor it reaches.
    public final void checkAttackHits() {
        for (int i = 0; i < GameScene.actorCount; i++) {
            int targetKind;
            // Targets are actors of kind 1, 16, 3 or 12, other than the hero's own slot, that are
            // not in action 6, not solid and not removed.
            if (GameScene.actors[i] != null && i != this.slot
                    && ((targetKind = GameScene.actors[i].kind) == 1 || targetKind == 16 || targetKind == 3 || targetKind == 12)
                    && GameScene.actors[i].action != 6 && !GameScene.actors[i].solid && !GameScene.actors[i].removed) {
                // Kind 3 actors and actors in action 3 are never hit by the swing itself. Kind 3
                // can still be hit by the summon below, which does not check inView.
                if (this.world.inView(GameScene.actors[i]) && this.getAttackRect().intersects(GameScene.actors[i].getBodyRect())
                        && targetKind != 3 && GameScene.actors[i].action != 3) {
                    // Skills deal getSkillPower(variant). A normal attack on the bosses (kinds 16
                    // and 12) calls onHitBy, which lets it hurt them only while they are open.
                    if (this.action == 8) {
                        // A normal attack on kind 1 passes 0 as damage and adds a combo hit.
                        GameScene.actors[i].receiveHit(this, this.getSkillPower(this.variant));
                    } else if (targetKind == 1) {
                        GameScene.actors[i].receiveHit(this, 0);
                        this.comboHits++;
                    } else {
                        GameScene.actors[i].onHitBy(this);
                    }
                }
                // The summon projectile deals getSkillPower(0) to every eligible actor it
                // overlaps, in addition to the swing.
                if (this.action == 8 && this.poseIndex == 8 && this.summonEffect != null && GameScene.actors[i].action != 3
                        && this.summonEffect.getBodyRect().intersects(GameScene.actors[i].getBodyRect())) {
                    this.comboHits++;
                    GameScene.actors[i].receiveHit(this, this.getSkillPower(0));
                }
            }
        }
        // In camera mode 0, each call during a normal attack moves the hero forward 1 unit. Skills
        // do not move it.
        GameScreen.pressedKey = -1;
        if (GameScene.cameraMode == 0 && this.action != 8) {
            this.moveBy(1, true);
        }
    }

    /**
     * The current frame's drawn bounds moved forward by half their size in the facing direction,
     * so the swing reaches a foe the hero's feet are blocked against. A frame drawn at (80,150)
     * 40x50 with the hero facing right gives (100,150) 40x50. The Rect is reused.
     */
    public final Rect getAttackRect() {
        Rect frame = this.getSpriteRect();
        int x = frame.getX();
        int y = frame.getY();
        int w = frame.getWidth();
        int h = frame.getHeight();
        switch (this.dir) {
            case 0:
                y += h / 2;
                break;
            case 1:
                y -= h / 2;
                break;
            case 2:
                x -= w / 2;
                break;
            case 3:
                x += w / 2;
                break;
        }
        if (this.attackRect == null) {
            this.attackRect = new Rect(x, y, w, h);
        } else {
            this.attackRect.setBounds(x, y, w, h);
        }
        return this.attackRect;
    }

    /**
     * Hits are ignored during actions 16, 17 and 6 and while invincible. Any hit that lands resets
     * the combo.
     */
    public final void takeDamage(int damage) {
        if (this.action != 16 && this.action != 17 && this.action != 6 && !this.invincible) {
            // Defense is subtracted here, with a minimum of 1. Damage 12 against defense 8 costs
            // 4 HP, and damage 5 costs 1.
            if (damage - this.getDefense() > 0) {
                this.stats[0] -= damage - this.getDefense();
            } else {
                this.stats[0] -= 1;
            }

            this.resetCombo();
            if (this.stats[0] <= 0) {
                // At 0 HP or below, the death time is recorded and the hero enters action 16.
                this.lastHitTime = GameScene.elapsedTime();
                this.setState(16, -1);
            } else {
                // A surviving hero only enters the hurt state in camera mode 0. hurtTime starts
                // the stun period checked in onReset.
                if (GameScene.cameraMode == 0) {
                    this.setState(3, -1);
                }
                this.hurtTime = GameScene.elapsedTime();
                this.timers[3] = GameScene.elapsedTime();
                this.world.hudShown = true;
            }
        }
    }

    public final int probeTerrain() {
        // During actions 13 to 15 terrain is not probed and 0 is returned.
        if (this.action != 13 && this.action != 14 && this.action != 15) {
            return super.probeTerrain();
        }
        return 0;
    }

    public final void onStep() {
        this.world.onHeroDeath();
    }

    /**
     * Moves one step of stats[19], then records the new position in the follow trails.
     */
    public final void advance() {
        this.moveBy(this.stats[19], true);
        pushHistory(this.followX, this.stats[17]);
        pushHistory(this.followY, this.stats[18]);
    }

    /**
     * Drops the oldest entry: trail [a, b, c] with value d becomes [b, c, d].
     */
    private static void pushHistory(int[] trail, int value) {
        for (int i = 0; i < 2; i++) {
            trail[i] = trail[i + 1];
        }
        trail[2] = value;
    }

    public final void resetCombo() {
        this.timers[0] = 0L;
        this.comboStep = 0;
        this.comboHits = 0;
    }

    /**
     * Called when the scene is left. Drops what points into the old scene's actors: the summon
     * projectile and the slots of the pushed block, which go back to -1 (none).
     */
    public final void dispose() {
        this.summonEffect = null;
        this.pendingDepth = -1;
        this.activeSlot = -1;
    }

    /**
     * Example: levels[0] of 2 gives skill 0 power 30. Skills 1 and 3 share one formula, and 2, 4,
     * 7 and unknown indexes give 0.
     */
    public final int getSkillPower(int skillIndex) {
        switch (skillIndex) {
            case 0:
                return 10 + this.levels[0] * 10;
            case 1:
                return 30 + this.levels[1] * 10;
            case 2:
            case 4:
            case 7:
            default:
                return 0;
            case 3:
                return 30 + this.levels[1] * 10;
            case 5:
                return 50 + this.levels[5] * 10;
            case 6:
                return 50 + this.levels[6] * 20;
        }
    }

    /**
     * A choice of -1 falls back to the matching baseStats point, and the division rounds down.
     * Example: type 5 with c1 4 and c3 2 gives 1 + (4+4+2)/3 = 4. Unknown types give 1.
     */
    public final int calcSkillLevel(int type, int choice1, int choice2, int choice3) {
        int c1 = choice1;
        int c2 = choice2;
        int c3 = choice3;
        if (choice1 == -1) {
            c1 = this.baseStats[0];
        }
        if (c2 == -1) {
            c2 = this.baseStats[1];
        }
        if (c3 == -1) {
            c3 = this.baseStats[2];
        }
        switch (type) {
            case 0:
                return 1 + (c1 + c3) / 2;
            case 1:
                return 1 + (c1 + c2) / 2;
            case 2:
            case 3:
            case 4:
            case 7:
                return 1 + (c1 + c2 + c3) / 3;
            case 5:
                return 1 + (c1 + c1 + c3) / 3;
            case 6:
                return 1 + (c2 + c2 + c3) / 3;
            default:
                return 1;
        }
    }
}

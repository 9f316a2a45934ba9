/*
 * Loads the game's dialog, item, quest, shop and script tables from binary resources into static
 * hashtables keyed by id strings, and runs scripts one step at a time. resumeScript picks the
 * current script's segments, enterScript chooses the starting step of a segment, and runStep
 * carries out steps until one pauses for a dialog, a choice, a stage change or a battle, or the
 * script ends. While a choice is up, handleInput moves the cursor or jumps to the chosen segment
 * and drawOptions renders the list. All position state (scriptId, branchIndex, stepIndex,
 * branches, steps) is shared static state that endScript resets. A small tag table also drives
 * colour changes while tagged text is drawn.
 */
package z.playw.model;

import java.io.DataInputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;

import z.playw.actor.Animator;
import z.playw.actor.Equipment;
import z.playw.actor.Monster;
import z.playw.actor.TileMap;
import z.playw.engine.core.ResourceLoader;
import z.playw.rpg.Chunk;
import z.playw.rpg.Constants;
import z.playw.rpg.GameScene;
import z.playw.rpg.GameScreen;
import z.playw.rpg.Mid;
import z.playw.util.TextUtil;

public final class ScriptManager implements Constants {
    /**
     * applyTag matches a tag by prefix against the entries at indices 0, 1, 4, 7 and 8.
     */
    public static final String[] TAGS = new String[]{"head=", "c=", "f=", "e=", "/c", "/f", "/e", "url", "/url"};

    /**
     * Interned tag strings; applyTag receives an index into this table, not the tag itself.
     */
    private static String[] tagTable = new String[25];

    public static Hashtable dialogs;

    private static Hashtable scripts;
    private static Hashtable items;
    private static Hashtable tasks;
    private static Hashtable shops;

    /**
     * One flag per script, indexed by scriptId; endScript checks it to decide whether a finished
     * script is recorded and dropped.
     */
    public static boolean[] scriptDone;

    /**
     * Index into branches of the segment being run; -1 means no segment is active.
     */
    public static int branchIndex = -1;
    public static int stepIndex = 0;

    /**
     * Segments of the current script and the steps of the current segment, set by resumeScript and
     * enterScript.
     */
    private static Entity[] branches;
    private static Entity[] steps;

    public static int scriptId = -1;
    public static int dialogId = -1;

    public static int nameIndex;

    /**
     * Non-null only while a choice is shown, which is the condition drawOptions checks before
     * drawing.
     */
    public static String text = null;
    private static Option[] options = null;
    private static int cursor;
    public static int optionIndex = -1;

    public static Monster npc;

    /**
     * Colour in effect before a "c=" or "url" tag; "/c" and "/url" restore it.
     */
    public static int savedColor;

    public static String[] speakerNames;

    //在标签表中插入新标签
    public static int internTag(String tag) {
        // Linear scan that stops at the first empty slot, storing the tag there, or at the first
        // equal tag. On an empty table, "c=0xffdb00" returns 0, the same tag again returns 0, and
        // "/c" then returns 1. When all 25 slots hold other tags, the loop runs out and returns
        // 25.
        int i = 0;
        for (; i < tagTable.length; ++i) {
            if (tagTable[i] == null) {//标签表中没有给出的标签
                tagTable[i] = new String(tag);
                break;
            }
            if (tagTable[i].equals(tag)) {//标签表中已有次标签
                break;
            }
        }
        return i;
    }

    //输出16的a次方
    private static int pow16(int x, int a) {
        // The x argument is not read; the result is built from a alone. For a = 2, result starts
        // at 16 and the loop shifts it once by 4 bits, giving 256.
        if (a == 0) {
            return 1;
        }
        int result = 16;
        for (int i = 0; i < a - 1; ++i) {
            result <<= 4;
        }
        return result;
    }

    //修改颜色
    public static void applyTag(int index, Graphics g) {
        // A negative index means no tag applies, so the colour is left unchanged.
        if (index < 0) {
            return;
        }
        int flag;
        int i, k;
        String st;
        String tag = tagTable[index];
        if (tag.startsWith(TAGS[1])) { // "c="
            savedColor = g.getColor();
            // Skips "c=" plus two more characters, so the tag "c=0xffdb00" leaves the digits
            // "ffdb00".
            st = tag.substring(TAGS[1].length() + 2, tag.length());//获取实际颜色编码(此时为十六进制)
            i = 0;
            // Walks from the last digit, weighting each by 16 to its distance from the end. For
            // "ffdb00" that gives 15·16^5 + 15·16^4 + 13·16^3 + 11·16^2 = 0xffdb00. Lowercase a to
            // f count as 10 to 15, and any other character is taken as its offset from '0'.
            for (k = st.length() - 1; k >= 0; --k) {//分段输入颜色值
                switch (st.charAt(k)) {
                    case 'a':
                        i += 10 * pow16(16, st.length() - k - 1);
                        break;
                    case 'b':
                        i += 11 * pow16(16, st.length() - k - 1);
                        break;
                    case 'c':
                        i += 12 * pow16(16, st.length() - k - 1);
                        break;
                    case 'd':
                        i += 13 * pow16(16, st.length() - k - 1);
                        break;
                    case 'e':
                        i += 14 * pow16(16, st.length() - k - 1);
                        break;
                    case 'f':
                        i += 15 * pow16(16, st.length() - k - 1);
                        break;
                    default:
                        i += ((st.charAt(k) - '0') * pow16(16, st.length() - k - 1));
                }
            }
            g.setColor(i);
        } else if (tag.startsWith(TAGS[4])) { // "/c"
            g.setColor(savedColor);
        } else if (tag.startsWith(TAGS[0])) { // "head="
            flag = Integer.parseInt(tag.substring(TAGS[0].length()));
        } else if (tag.startsWith(TAGS[7])) { // "url"
            // A nonzero number after "url" draws the link in red and zero in green, after saving
            // the current colour for "/url".
            flag = Integer.parseInt(tag.substring(TAGS[7].length()));
            savedColor = g.getColor();
            if (flag != 0) {
                g.setColor(0xFF0000);
            } else {
                g.setColor(0x00FF00);
            }
        } else if (tag.startsWith(TAGS[8])) { // "/url"
            g.setColor(savedColor);
        }
    }

    public static void loadScripts() {
        // Any failure while reading is caught at the end and ignored, so each table keeps whatever
        // entries were added before it.
        try {
            // speakerNames doubles as a loaded marker, so the dialog, item, quest and shop files
            // are read only on the first call, while scripts below are read on every call.
            if (speakerNames == null) {
                int i;
                DataInputStream dis = TextUtil.openDataStream(ResourceLoader.getInstance().readBytes("dialog.js"));
                short count = dis.readByte();
                speakerNames = new String[count];
                for (i = 0; i < count; i++) {
                    speakerNames[i] = dis.readUTF();
                    // A speaker whose name equals one of two UI labels is replaced by the hero's
                    // name or title; nameIndex keeps the position of the name entry.
                    if (speakerNames[i].equals(GameScreen.uiLabels[26])) {
                        nameIndex = i;
                        speakerNames[i] = Mid.gameScreen.heroName;
                    }
                    if (speakerNames[i].equals(GameScreen.uiLabels[27])) {
                        speakerNames[i] = Mid.gameScreen.heroTitle;
                    }
                }
                dialogs = new Hashtable();
                count = dis.readShort();
                DialogNode dialog = null;
                for (int j = 0; j < count; j++) {
                    dialog = new DialogNode(dis.readShort());
                    // Each dialog entry holds a type byte, a short index and a UTF text, read in
                    // that order.
                    short info = dis.readByte();
                    dialog.children = new DialogNode[info];
                    for (i = 0; i < info; i++) {
                        byte infotype = dis.readByte();
                        int infoindex = dis.readShort();
                        String infotext = dis.readUTF();
                        // The same two labels are substituted in the entry text before it is
                        // wrapped at width 220 with the default font.
                        infotext = TextUtil.replace(infotext, GameScreen.uiLabels[26], Mid.gameScreen.heroName);
                        infotext = TextUtil.replace(infotext, GameScreen.uiLabels[27], Mid.gameScreen.heroTitle);
                        TaggedText taggedTxt = new TaggedText(infotext);//标签文本类
                        TaggedText[] linesofText = TextUtil.splitLinesArray(taggedTxt, Constants.defaultFont, 220, 0);
                        dialog.children[i] = new DialogNode(infotype, infoindex, linesofText);
                    }
                    // Dialogs are keyed by the decimal string of their id, as every other table
                    // here is.
                    dialogs.put(dialog.id + "", dialog);
                }

                dis.close();
                Equipment ic;
                dis = TextUtil.openDataStream(ResourceLoader.getInstance().readBytes("item.js"));
                count = dis.readShort();
                for (i = 0; i < count; i++) {//读取装备
                    ic = new Equipment(dis.readShort());
                    ic.rarity = dis.readByte();
                    ic.gearSlot = dis.readByte();
                    // The stream order here is fixed: this byte sits between the gear slot and the
                    // price.
                    byte skill = dis.readByte();
                    ic.price = dis.readInt();
                    // Rarity 3 items carry a second set of six stats, read interleaved with the
                    // base stats as base, bonus, base, bonus and so on.
                    if (ic.rarity == 3) {
                        ic.bonusStats = new short[6];
                    }
                    for (byte j = 0; j < 6; j++) {
                        ic.baseStats[j] = dis.readShort();
                        if (ic.rarity == 3) {
                            ic.bonusStats[j] = dis.readShort();
                        }
                    }
                    ic.text = dis.readUTF();
                    ic.subtitle = dis.readUTF();
                    try {
                        if (items == null) {
                            items = new Hashtable();
                        }
                        items.put(ic.itemId + "", ic);
                    } catch (Exception e) {
                        Mid.log("add item config error:" + e.toString());
                    }
                }
                dis.close();
                dis = TextUtil.openDataStream(ResourceLoader.getInstance().readBytes("task.js"));
                count = dis.readShort();
                for (i = 0; i < count; i++) {
                    Quest t = new Quest();
                    t.id = dis.readShort();
                    t.kind = dis.readByte();
                    t.title = dis.readUTF();
                    t.description = dis.readUTF();
                    t.minLevel = dis.readByte();
                    // Each quest record holds exactly one trigger id and one target, each wrapped
                    // in a one-element array.
                    t.triggerIds = new int[] {dis.readShort()};
                    t.targets = new int[] {dis.readShort()};
                    t.progress = new int[t.targets.length];
                    // Step type 8 pays rewardExp out as experience and rewardGold into stats[7].
                    t.rewardExp = dis.readShort();
                    t.rewardGold = dis.readShort();

                    byte taskrewardLength = dis.readByte();
                    t.rewards = new Equipment[taskrewardLength];
                    for (int j = 0; j < taskrewardLength; j++) {
                        short equipId = dis.readShort();
                        byte equipAmount = dis.readByte();
                        Equipment oItem = null;
                        // Each pass looks up the same key; when items is empty the loop does not
                        // run, and when the id is absent no copy is made. In both cases the
                        // fallback below builds a plain reward from id and amount.
                        for (int k = 0; k < items.size(); k++) {
                            Equipment item1 = (Equipment) items.get(equipId + "");
                            if (item1 != null) {
                                oItem = new Equipment(item1, equipAmount);
                                break;
                            }
                        }
                        if (oItem == null) {
                            oItem = new Equipment(equipId, equipAmount);
                        }

                        t.rewards[j] = oItem;
                    }
                    try {
                        if (tasks == null) {
                            tasks = new Hashtable();
                        }
                        tasks.put(t.id + "", t);
                    } catch (Exception e) {
                        Mid.log("add Task Config error:" + e.toString());
                    }
                }

                dis.close();
                dis = TextUtil.openDataStream(ResourceLoader.getInstance().readBytes("shop.js"));
                count = dis.readShort();
                for (i = 0; i < count; i++) {
                    // Shops are keyed by the id byte read here.
                    Chunk chunk = new Chunk(dis.readByte());
                    String shopName = dis.readUTF();
                    short itemCount = dis.readByte();
                    chunk.items = new short[itemCount];
                    for (int j = 0; j < itemCount; j++) {
                        chunk.items[j] = dis.readShort();
                    }
                    try {
                        if (shops == null) {
                            shops = new Hashtable();
                        }
                        shops.put(chunk.id + "", chunk);
                    } catch (Exception e) {
                        Mid.log("add Shop Config error:" + e.toString());
                    }
                }
                dis.close();
            }

            // Re-reading replaces the scripts table and allocates a new scriptDone array, so
            // scripts removed by endScript come back on the next call.
            DataInputStream dis = TextUtil.openDataStream(ResourceLoader.getInstance().readBytes("script.js"));
            scripts = new Hashtable();
            Entity scriptFile = null;
            short count = dis.readShort();
            // Holds 125 flags whatever the count read above.
            scriptDone = new boolean[125];
            for (int i = 0; i < count; i++) {
                scriptDone[i] = false;
                String scriptText = null;
                int id = dis.readShort();
                scriptFile = new Entity(id, (byte) 0);
                short scriptLength = dis.readShort();
                scriptFile.branches = new Entity[scriptLength];
                for (int segIndex = 0; segIndex < scriptLength; segIndex++) {
                    // Each segment is an Entity with its own id, a text string, a list of steps
                    // and, optionally, a choice.
                    Entity seg = new Entity(dis.readShort(), (byte) 1);
                    scriptText = dis.readUTF();
                    byte segLength = dis.readByte();
                    seg.steps = new Entity[segLength];
                    for (int j = 0; j < segLength; j++) {
                        byte type = dis.readByte();
                        short index = dis.readShort();
                        Entity beat = new Entity(0, type);
                        beat.value = index;
                        // Type 10 steps carry an extra action byte for runAction, and type 3 steps
                        // carry the spawn position for a stage change; other types hold only the
                        // short value.
                        if (type == 10) {
                            beat.action = dis.readByte();
                        }
                        if (type == 3) {
                            beat.spawnX = dis.readShort();
                            beat.spawnY = dis.readShort();
                        }
                        seg.steps[j] = beat;
                    }
                    // A segment with at least one option gets a choice key, a visited flag, a
                    // prompt and its options; with zero options these fields stay unset, and
                    // enterScript treats it as a plain segment.
                    byte branchingLength = dis.readByte();
                    if (branchingLength > 0) {
                        // This key, "scriptId-segmentId", is what handleInput writes into
                        // scriptTable once a choice is shown.
                        seg.choiceKey = id + "-" + seg.id;
                        seg.visited = dis.readBoolean();
                        seg.prompt = dis.readUTF();
                        seg.options = new Option[branchingLength];
                        // Each option is a text plus a byte; confirming it in handleInput moves to
                        // the segment given by that option's branch value.
                        for (byte j = 0; j < branchingLength; j++) {
                            String opt = dis.readUTF();
                            byte p = dis.readByte();
                            seg.options[j] = new Option(opt, p);
                        }
                    }
                    scriptFile.branches[segIndex] = seg;
                }
                try {
                    if (scripts == null) {
                        scripts = new Hashtable();
                    }
                    scripts.put(scriptFile.id + "", scriptFile);
                } catch (Exception e) {
                    Mid.log("addJscriptsErr:" + e.toString());
                }
            }
            dis.close();
        } catch (Exception e) {
        }
    }

    /**
     * Returns null when the id is absent or when the table was never created, because the
     * exception from a null table is caught.
     */
    public static Chunk getShop(int id) {
        try {
            return (Chunk) shops.get(id + "");
        } catch (Exception e) {
            return null;
        }
    }

    public static Quest getTask(int id) {
        try {
            return (Quest) tasks.get(id + "");
        } catch (Exception e) {
            return null;
        }
    }

    public static Equipment getItem(int id) {
        try {
            return (Equipment) items.get(id + "");
        } catch (Exception e) {
            return null;
        }
    }

    //运行剧本
    private static void enterScript() {
        // Starts from the first step unless the hero's scriptTable shows this part was already
        // seen.
        stepIndex = 0;
        steps = branches[branchIndex].steps;
        // For a segment with a choice and its visited flag set, once handleInput has recorded its
        // key, play resumes just after the first type 2 step, so the choice is not offered again.
        if (branches[branchIndex].choiceKey != null && branches[branchIndex].visited) {

            if (GameScene.hero.scriptTable.containsKey(branches[branchIndex].choiceKey)) {
                //已选择过分支时，从选项步骤之后继续
                for (int i = 0; i < steps.length; ++i) {
                    if (steps[i].type == 2) {
                        stepIndex = i + 1;
                        break;
                    }
                }
            }
        } else if (GameScene.hero.scriptTable.containsKey(scriptId + "")) {
            stepIndex = steps.length;
        }
        runStep();
    }

    //执行当前位置的剧本段落，其中的参数由当前位置给出
    public static void runStep() {
        // Running off the end of a segment's steps ends the whole script.
        if (stepIndex >= steps.length) {
            endScript();
            return;
        }
        Equipment reward;
        Quest t;
        switch (steps[stepIndex].type) {
            case 0:
                // Quest state of the hero's quest whose id is this step's value, or 0 when the
                // hero has no such quest.
                byte questState = 0;
                for (int i = 0; i < GameScene.hero.questCount; i++) {
                    if (GameScene.hero.quests[i] != null && GameScene.hero.quests[i].id == steps[stepIndex].value) {
                        questState = GameScene.hero.quests[i].state;
                        break;
                    }
                }
                // check item
                try {
                    // For a kind 0 quest, if the bag holds the trigger item, the target amount of
                    // it is consumed and the quick slots are refreshed.
                    for (int i = 0; i < GameScene.hero.questCount; i++) {
                        if (GameScene.hero.quests[i].id == steps[stepIndex].value) {
                            Quest quest = GameScene.hero.quests[i];
                            if (quest.kind == 0) {
                                for (int z = 0; z < GameScene.hero.bagCount; z++) {
                                    if (GameScene.hero.bag[z].itemId == quest.triggerIds[0]) {
                                        GameScene.hero.consumeItem(quest.triggerIds[0], quest.targets[0]);
                                        if (quest.triggerIds[0] == 22) {
                                            GameScene.hero.consumeItem(72, 1);
                                        }
                                        Mid.gameScreen.world.refreshQuickSlots();
                                        break;
                                    }
                                }
                            }
                            break;
                        }
                    }
                    // check item end
                    if (questState == 2) {
                        int questIndex = -1;
                        for (int i = 0; i < GameScene.hero.questCount; i++) {
                            if (GameScene.hero.quests[i].id == steps[stepIndex].value) {
                                questIndex = i;
                                break;
                            }
                        }
                        GameScene.hero.quests[questIndex].state = 3;
                    }
                } catch (Exception e) {
                }
                // Moves forward by the quest state plus one. From segment 0, a hero without the
                // quest goes to segment 1, and one in state 2 goes to segment 3.
                branchIndex = branchIndex + questState + 1;
                // Only when the sum comes to -1 and an NPC is set does the NPC's own quest state
                // choose the segment.
                if (branchIndex == -1 && npc != null) {
                    branchIndex = npc.getQuestState(steps[stepIndex].value);
                }
                if (branchIndex != -1) {
                    enterScript();
                    return;
                }
                break;
            case 6:
                endScript();
                return;
            // Stores the id of the dialog to show and returns without advancing, leaving this script
            // paused.
            case 1:
                dialogId = steps[stepIndex].value;
                return;
            // Shows the segment's prompt and options with the cursor on the first one, then waits
            // for handleInput.
            case 2:
                cursor = 0;
                text = branches[branchIndex].prompt;
                options = branches[branchIndex].options;
                return;
            // Sets the stage to load and where to place the hero, then returns without advancing,
            // leaving the script at this step.
            case 3:
                GameScene.stageId = steps[stepIndex].value;
                GameScene.spawnX = steps[stepIndex].spawnX;
                GameScene.spawnY = steps[stepIndex].spawnY;
                return;
            // After opening the shop, control continues into the default case, so the script ends.
            case 4:
                Mid.gameScreen.world.openShop(steps[stepIndex].value);
            default:
                endScript();
                break;
            // Sets the battle index, builds an Animator from that stage's data and updates it
            // once; the step index is left unchanged.
            case 7:// battle
                Mid.gameScreen.world.battleIndex = steps[stepIndex].value;
                Mid.gameScreen.world.encounter = new Animator(GameScene.stages[Mid.gameScreen.world.battleIndex], Mid.gameScreen.world.owner);
                Mid.gameScreen.world.encounter.update();
                break;
            case 8:// give item
                // Copies the configured item with amount 1 and announces it before any quest
                // rewards.
                reward = new Equipment(getItem(steps[stepIndex].value), 1);
                GameScene.addMessage(GameScreen.uiLabels[75] + " " + reward.text, 0);
                // When the active NPC names a quest in params[3], that quest's experience and gold
                // rewards are paid here too, each only when positive.
                if (npc != null && npc.params[3] != -1) {
                    t = getTask(npc.params[3]);
                    if (t.rewardExp > 0) {
                        GameScene.addMessage(GameScreen.uiLabels[75] + " " + getTask(npc.params[3]).rewardExp + GameScreen.uiLabels[19], 0);
                        GameScene.gainExp(t.rewardExp);
                    }
                    if (t.rewardGold > 0) {
                        GameScene.addMessage(GameScreen.uiLabels[75] + " " + getTask(npc.params[3]).rewardGold + GameScreen.uiLabels[16], 0);
                        GameScene.hero.stats[7] += t.rewardGold;
                    }
                }
                GameScene.hero.storeItem(reward);
                break;
            // Activates the quest, appends it at questCount and announces it with a colour tag
            // that applyTag renders.
            case 9:// receive quest
                t = getTask(steps[stepIndex].value);
                t.state = 1;//激活任务
                //储存任务
                GameScene.hero.quests[GameScene.hero.questCount] = t;
                GameScene.hero.questCount++;
                GameScene.addMessage("[c=0xffdb00]" + t.title + "[/c]:" + t.description, 0);
                // Each bag item is passed to refreshQuests, so items held before the quest was
                // taken are counted.
                for (int j = 0; j < GameScene.hero.bagCount; j++) {//refresh quests
                    GameScene.hero.refreshQuests(GameScene.hero.bag[j]);
                }
                //直接执行下一步
                stepIndex++;
                runStep();
                break;
            // runAction advances and continues by itself, so this case returns right away.
            case 10:// custom event
                runAction(steps[stepIndex]);
                return;
            // A no-op step that only moves on to the next one.
            case 11://去下一个指令
                stepIndex++;
                runStep();
                break;
        }
    }

    private static void runAction(Entity e) {
        switch (e.action) {
            case 0:// save event flag
                // Stores the step value as a key in the hero's flag table, then lets the scene
                // refresh from the flags.
                GameScene.hero.flagTable.put("" + e.value, "");
                GameScene.refreshFlags();
                break;
            case 1:// lock camera
                TileMap.setLocked(true);
                break;
            case 2:
                // Shows the first actor of kind 17 whose depth equals the step value, and sets the
                // hero's keepDir; action 3 below hides it and clears keepDir.
                for (int i = 0; i < GameScene.actorCount; i++) {
                    if (GameScene.actors[i] != null && GameScene.actors[i].kind == 17
                            && GameScene.actors[i].depth == e.value) {
                        GameScene.actors[i].visible = true;
                        break;
                    }
                }
                GameScene.hero.keepDir = true;
                break;
            case 3:
                for (int i = 0; i < GameScene.actorCount; i++) {
                    if (GameScene.actors[i] != null && GameScene.actors[i].kind == 17
                            && GameScene.actors[i].depth == e.value) {
                        GameScene.actors[i].visible = false;
                        break;
                    }
                }
                GameScene.hero.keepDir = false;
                break;
            default:
                break;
        }
        // Every action, including unknown ones, moves on to the next step.
        stepIndex++;
        runStep();
    }

    public static void handleInput() {
        // Records the current segment's choice key on every call, so enterScript later skips this
        // choice when the segment's visited flag is set.
        GameScene.hero.scriptTable.put(branches[branchIndex].choiceKey, "");
        switch (GameScreen.pressedKey) {
            case 1:// 上移
            case 64:
                // The cursor stays within 0 and the last option; moving past either end does
                // nothing.
                if (cursor > 0) {
                    cursor--;
                }
                break;
            case 2:// 下移
            case 4096:
                if (cursor < options.length - 1) {
                    cursor++;
                }
                break;
            case 8:// 确认
            case 512:
                // Confirming jumps to the chosen option's segment and starts it from the step
                // enterScript chooses.
                branchIndex = options[cursor].branch;
                // The shown options are cleared before the next branch is entered, so options that
                // branch shows stay up.
                text = null;
                options = null;
                enterScript();
                break;
        }
        // Clears the key so the same press is not handled again on the next call.
        GameScreen.pressedKey = -1;
    }

    public static void endScript() {
        // A finished script whose done flag is set is recorded in the hero's scriptTable and
        // removed from scripts, so a later resumeScript for it finds no segments.
        if (scriptId >= 0 && scriptDone[scriptId]) {
            GameScene.hero.scriptTable.put(scriptId + "", "");
            scripts.remove(scriptId + "");
        }
        // Clears the position, NPC and choice text; steps and branches keep their old arrays until
        // the next resumeScript.
        scriptId = -1;
        branchIndex = -1;
        npc = null;
        text = null;
    }

    public static boolean resumeScript() {
        // Returns false only when no script is set; a set id whose script is missing returns true
        // but clears scriptId.
        if (scriptId == -1) {
            return false;
        }
        branchIndex = -1;
        int id = scriptId;
        if (branchIndex == -1) {
            // Always starts at segment 0; enterScript then applies the saved choice and done
            // markers.
            branchIndex = 0;
            Entity s = null;
            if (scripts.containsKey(id + "")) {
                s = (Entity) scripts.get(id + "");
            }
            branches = s != null ? s.branches : null;
            if (branches == null) {
                branchIndex = -1;
                scriptId = -1;
            } else {
                enterScript();
            }
        }
        return true;
    }

    public static void drawOptions(Graphics g) {
        if (text != null) {
            // The panel is 20 pixels high per option; each option is drawn as its 1-based number
            // and text, with the one under the cursor in yellow.
            Mid.gameScreen.world.drawPanel(g, 40, 57, 160, options.length * 20, false, false);
            g.setColor(0xffffff);
            for (int i = 0; i < options.length; i++) {
                if (i == cursor) {
                    g.setColor(0xffff00);
                } else {
                    g.setColor(0xffffff);
                }
                g.drawString((i + 1) + ":" + options[i].text, 50, 57 + i * 20, 0);
            }
        }
    }
}

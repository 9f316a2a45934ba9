/*
 * Builds a level from the LEVEL_<levelNo>.scene resource by reading a header, one record per
 * actor, then the stage (animation) data, and finally creating the tile map. Each record is
 * wrapped in an actor class chosen by its typeId. It gets an AnimationPlayer over a sheet cached
 * per type in a static array, is registered with GameScene and is appended to the static sprites
 * list. Stage segments refer back to actors by their position in sprites, so every record must be
 * read before the stages. release() clears the per-scene state but keeps sheet slots 1 and 2 for
 * the next load.
 */
package z.playw.actor;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Vector;

import z.playw.engine.core.ResourceLoader;
import z.playw.engine.core.SpriteSheet;
import z.playw.engine.anim.AnimationPlayer;
import z.playw.model.ScriptManager;
import z.playw.rpg.Constants;
import z.playw.rpg.GameScene;
import z.playw.rpg.GameScreen;
import z.playw.rpg.Mid;

/**
 * 关卡场景加载器
 * 负责加载场景文件、初始化角色、资源和对象数据
 */
public final class SceneLoader implements Constants {
    /**
     * Id of the level<id>.map file the scene's tile map is read from.
     */
    private int mapId;

    /**
     * 精灵对象列表
     */
    public static Vector sprites;

    /**
     * 动画资源数组
     */
    private static SpriteSheet[] animations;
    /**
     * 语言文本数组
     */
    public static String[] texts;

    /**
     * 游戏场景
     */
    private GameScene game;

    /**
     * 关卡编号
     */
    public int levelNo;

    /**
     * The scene's spawners, in file order.
     */
    private Vector spawners;

    /**
     * 位值到布尔值的对照表
     */
    private boolean[] flags = {false, true};

    /**
     * Sheet name per typeId.
     */
    public static final String[] animNames = { "warp", "hero", "monster", "monster3", "boss1", "monster5", "chest", "TrailerCamera", "obj08", "obj09", "obj10", "obj11", "obj12", "obj13", "npc14", "npc15", "npc16", "npc17", "npc18", "npc19", "npc20", "npc21", "npc22", "npc23", "npc24", "npc25", "npc26", "npc27", "npc28", "npc29", "npc30", "npc31", "npc32", "npc33", "npc34", "npc35", "npc36", "trigger", "lock", "boss2", "block", "bow", "save" };

    /**
     * 构造函数
     * @param gameScene 游戏场景实例
     * @param levelId 关卡ID
     */
    public SceneLoader(GameScene gameScene, int levelId) {
        // Loading runs inside the constructor, so game and levelNo must be assigned first because
        // loadScene reads both.
        game = gameScene;
        levelNo = levelId;
        loadScene();
    }

    /**
     * 释放资源
     */
    public final void release() {
        // The map is released before its reference is dropped. A second release() call would fail
        // here, since tileMap is then null.
        game.tileMap.release();
        game.tileMap = null;
        texts = null;

        // Emptying the shared Vector before dropping it also clears it for any other code still
        // holding the same Vector.
        sprites.removeAllElements();
        sprites = null;

        // 类型1和类型2的动画保留
        for (int i = 0; i < animations.length; i++) {
            // The static array itself survives, so on the next load loadScene finds slots 1 and 2
            // filled and reuses them instead of reloading.
            if (i != 1 && i != 2) {
                animations[i] = null;
            }
        }

        spawners.removeAllElements();
        spawners = null;
        // Only a hint to the VM, after the large references above have been cut.
        System.gc();
    }

    /**
     * 加载场景和相关资源
     */
    private void loadScene() {
        // Any exception, such as a missing scene file (readBytes returns null, which fails in the
        // stream constructor) or an out-of-range typeId, skips every later step, including the
        // tile map.
        try {
            int i;
            short actorCount;
            boolean hasSpawner = false;
            boolean hasType2Spawner = false;

            // 初始化脚本管理器
            ScriptManager.loadScripts();
            // 更新加载进度
            game.owner.setLoadProgress(6);

            // 初始化特殊精灵列表和精灵列表
            spawners = new Vector();
            // sprites is static and replaced on each load, so its index order always matches the
            // current scene's record order.
            sprites = new Vector();

            // 加载场景文件
            String sceneFile = "LEVEL_" + levelNo + ".scene";
            // The whole scene file is read into memory and parsed from a byte array.
            DataInputStream dataIn = new DataInputStream(new ByteArrayInputStream(ResourceLoader.getInstance().readBytes(sceneFile)));

            // 跳过场景文件头 获取场景类型和演员数量
            dataIn.readInt();
            // The header is an int that is skipped, a byte map id used at the end for the TileMap,
            // then a short record count; a count of zero or less reads no records.
            mapId = dataIn.readByte();
            actorCount = dataIn.readShort();

            // 更新加载进度
            game.owner.setLoadProgress(7);

            // 加载场景中的所有演员和动画
            for (i = 0; i < actorCount; i++) {
                // Reads one record; the stream is then positioned at the next record.
                EventObject obj = EventObject.readFrom(dataIn);

                // Types with no case below, such as 1 and 8 to 13, are added as the plain record
                // itself.
                Actor actor = obj;

                obj.updateFlags();

                obj.world = game;

                short typeId = obj.typeId;

                // These values are set on the record before any wrapper below is built from it.
                obj.offsetX = 20;
                obj.offsetY = 20;

                // variant stays 0 except for type 4 and the spawner types, which take it from the
                // new actor.
                int variant = 0;

                // 根据演员类型创建对应的实例
                if (obj.typeId >= 14 && obj.typeId <= 36) {
                    // Every type from 14 to 36 becomes a Monster; the last argument is true only
                    // for type 15.
                    actor = new Monster(game, obj, (obj.typeId == 15));
                } else {
                    switch (obj.typeId) {
                        case 4:
                            actor = new Monster2(obj);
                            variant = ((Monster2) actor).sheetVariant;
                            break;
                        case 0:
                            actor = new WarpTrigger(obj);
                            break;
                        case 39:
                            actor = new Hero2(obj);
                            break;
                        case 2:
                            // The third Spawner argument depends on the type: 2 gives 0, 3 gives
                            // 2, 5 gives 4 and 41 gives 6.
                            actor = new Spawner(obj, i, 0);
                            variant = ((Spawner) actor).sheetVariant;
                            hasType2Spawner = true;

                            hasSpawner = true;
                            break;
                        case 3:
                            actor = new Spawner(obj, i, 2);
                            hasSpawner = true;
                            variant = ((Spawner) actor).sheetVariant;
                            break;
                        case 5:
                            actor = new Spawner(obj, i, 4);
                            hasSpawner = true;
                            variant = ((Spawner) actor).sheetVariant;
                            break;
                        case 7:
                            // The string key joins level and record index; for example, record 5
                            // in level 3 gives "3-5". Type 38 gets no key.
                            actor = new Trigger(obj, 3, levelNo + "-" + i);
                            break;
                        case 37:
                            actor = new Trigger(obj, 0, levelNo + "-" + i);
                            break;
                        case 38:
                            actor = new Trigger(obj, 5, null);
                            break;
                        case 42:
                            actor = new Trigger(obj, 10, levelNo + "-" + i);
                            break;
                        case 6:
                            actor = new FloatText(obj, levelNo + "-" + i);
                            break;
                        case 40:
                            actor = new Trigger2(obj);
                            break;
                        case 41:
                            actor = new Spawner(obj, i, 6);
                            hasSpawner = true;
                            variant = ((Spawner) actor).sheetVariant;
                            break;
                    }
                }

                // 初始化动画数组
                if (animations == null) {
                    // This is allocated once for the whole run with a slot per animNames entry (43), so
                    // a typeId above 42 throws and ends loading.
                    animations = new SpriteSheet[animNames.length];
                }

                // The first actor of each type loads the shared sheet with its own variant. For
                // example, if two type 4 actors have variants 1 and 3, both use the variant 1 sheet.
                // Types 37 and 38 are never loaded here.
                if (animations[typeId] == null && animNames[typeId] != "TrailerCamera"
                        && typeId != 37
                        && typeId != 38) {
                    animations[typeId] = GameScreen.loadAnimation(animNames[typeId], variant);
                }

                // Types without a sheet (37, 38, TrailerCamera, or a failed load) keep no sprite,
                // and afterUpdate is not called for them.
                if (animations[typeId] != null) {
                    actor.sprite = new AnimationPlayer(animations[typeId]);
                    actor.afterUpdate();
                }

                // A type 1 record also hands its sheet to the shared GameScene.hero actor and
                // sets its speed to 5. The record itself is still added below.
                if (obj.typeId == 1) {
                    if (animations[typeId] != null) {
                        // 初始化主角动画
                        Actor hero = GameScene.hero;
                        hero.sprite = new AnimationPlayer(animations[typeId]);
                        // hero is a static field on GameScene, so this sets the shared hero, not
                        // the actor just created.
                        hero.moveSpeed = 5;
                    }
                }

                // 将特殊角色添加到列表
                if (actor instanceof Spawner) {
                    spawners.addElement(actor);
                }

                // 将演员添加到游戏场景和精灵列表中
                GameScene.addActor(actor);
                // Each record adds exactly one entry here, so sprites index i is record i, which
                // the stage segments below depend on.
                sprites.addElement(actor);
            }

            // 没有类型2的生成器时释放其动画
            if (!hasType2Spawner) {
                // Only type 2 sets hasType2Spawner, so types 3 and 5 do not keep slot 2 alive.
                animations[2] = null;
            }

            // 更新加载进度
            game.owner.setLoadProgress(8);

            // 加载动画阶段数据
            GameScene.stages = new AnimData[dataIn.readByte()];
            // A second header byte follows the stage count and is skipped.
            dataIn.readByte();
            // lang.dat is loaded and the stream closed only when at least one stage exists.
            if (GameScene.stages.length > 0) {
                for (i = 0; i < GameScene.stages.length; i++) {
                    GameScene.stages[i] = new AnimData();
                    // Each stage is a short duration, a byte segment count, then the segments.
                    GameScene.stages[i].duration = dataIn.readShort();
                    byte segmentLength = dataIn.readByte();

                    // A segment count of zero or less leaves both segments and players null for
                    // this stage.
                    if (segmentLength > 0) {
                        GameScene.stages[i].segments = new FrameData[segmentLength];
                        GameScene.stages[i].players = new AnimationPlayer[segmentLength];
                        for (int j = 0; j < segmentLength; j++) {
                            GameScene.stages[i].segments[j] = new FrameData();
                            // spriteIndex selects the record; typeId becomes that actor's typeId.
                            // For example, spriteIndex 3 selects the fourth record; if its type is
                            // 7, this frame plays animations[7].
                            GameScene.stages[i].segments[j].spriteIndex = dataIn.readShort();
                            GameScene.stages[i].segments[j].typeId = ((EventObject) sprites.elementAt(GameScene.stages[i].segments[j].spriteIndex)).typeId;
                            if (animations[GameScene.stages[i].segments[j].typeId] != null) {
                                // A players entry stays null when that type has no sheet, so
                                // callers must allow null players.
                                GameScene.stages[i].players[j] = new AnimationPlayer(animations[GameScene.stages[i].segments[j].typeId]);
                            }
                            byte frameLength = dataIn.readByte();

                            if (frameLength > 0) {
                                // Each keyframe takes 12 bytes: time short, frame byte, target
                                // short, x short, y short, flag byte and valueB short.
                                GameScene.stages[i].segments[j].keyframes = new ActorState[frameLength];
                                for (int k = 0; k < frameLength; k++) {
                                    GameScene.stages[i].segments[j].keyframes[k] = new ActorState();

                                    GameScene.stages[i].segments[j].keyframes[k].setTime(dataIn.readShort());
                                    GameScene.stages[i].segments[j].keyframes[k].setFrameIndex(dataIn.readByte());
                                    GameScene.stages[i].segments[j].keyframes[k].setTarget(dataIn.readShort());
                                    GameScene.stages[i].segments[j].keyframes[k].setX(dataIn.readShort());
                                    GameScene.stages[i].segments[j].keyframes[k].setY(dataIn.readShort());

                                    // Bit 0 sets flipped, bit 1 blank and bit 3 endsBattle; bit 2 is
                                    // ignored. For example, 9 (binary 1001) gives true, false,
                                    // true. Masking with 1 keeps the index at 0 or 1 even for
                                    // negative bytes.
                                    byte flagBits = dataIn.readByte();
                                    GameScene.stages[i].segments[j].keyframes[k].setFlipped(flags[flagBits & 1]);
                                    GameScene.stages[i].segments[j].keyframes[k].setBlank(flags[flagBits >> 1 & 1]);
                                    GameScene.stages[i].segments[j].keyframes[k].setEndsBattle(flags[flagBits >> 3 & 1]);
                                    GameScene.stages[i].segments[j].keyframes[k].setValueB(dataIn.readShort());
                                }
                            }
                        }
                    }
                }
                dataIn.close();
                texts = GameScreen.loadTextLines("lang.dat");

            }
            // Progress steps 6 to 10 are reported in order as loading advances.
            game.owner.setLoadProgress(9);

            // 清理内存
            System.gc();

            game.owner.setLoadProgress(10);

            // 创建场景
            game.tileMap = new TileMap(game, mapId);

            // 设置层级
            game.spawners = null;
            // spawners stays null unless a spawner was seen; otherwise spawners appear in file
            // order.
            if (hasSpawner) {
                // The array is sized by the number of spawners collected, which is at least one
                // whenever hasSpawner is true.
                game.spawners = new Spawner[spawners.size()];
                for (i = 0; i < spawners.size(); i++) {
                    game.spawners[i] = (Spawner) spawners.elementAt(i);
                }
            }

            System.gc();

        } catch (Exception e) {
            // On failure the scene is left as far as it got, and tileMap may still be null.
            Mid.printError(e);
        }
    }
}

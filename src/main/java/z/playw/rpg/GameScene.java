/*
 * Runs one playable scene: enter builds it for stageId, update advances it each tick according to
 * mode, and paint draws the matching screen, which is the world, an encounter, the shop or the
 * tabbed menu. Most of the shared state is static: hero, the actors array with actorCount, mode,
 * stageId and the baseTime game clock, so actors and scripts elsewhere can reach it directly.
 * Input reaches the class through GameScreen.pressedKey; each handler consumes the key by
 * resetting it. loadGame only fills the saved* fields, and the next enter turns them back into
 * hero state. The draw* methods and updateMenu share the cursor and animation fields, so a state
 * change made in one shows up in the other on the next frame.
 */
package z.playw.rpg;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import z.playw.actor.Actor;
import z.playw.actor.AnimData;
import z.playw.actor.Animator;
import z.playw.actor.Equipment;
import z.playw.actor.EventObject;
import z.playw.actor.FloatText;
import z.playw.actor.Hero;
import z.playw.actor.Hero2;
import z.playw.actor.Monster;
import z.playw.actor.MonsterSprite;
import z.playw.actor.SceneLoader;
import z.playw.actor.Spawner;
import z.playw.actor.TileMap;
import z.playw.actor.Trigger;
import z.playw.actor.Trigger2;
import z.playw.model.DialogNode;
import z.playw.model.Quest;
import z.playw.model.ScriptManager;
import z.playw.model.TaggedText;
import z.playw.engine.anim.AnimationPlayer;
import z.playw.engine.core.SpriteSheet;
import z.playw.util.OutlinedText;
import z.playw.util.Rect;
import z.playw.util.TextUtil;

/**
 * Final and implementing Constants; the code reaches spawnPoints and defaultFont through the
 * Constants name.
 */
public final class GameScene implements Constants {
   /**
    * Stage for the next enter. While a scene runs it is -1; any value above -1 seen during an
    * update means a scene change was requested and triggers startSceneChange.
    */
   public static int stageId = 32;
   /**
    * The dialog on screen. Each child is one speaker's text, already split into lines. Null means
    * no dialog, and updateDialog then polls ScriptManager.dialogId for a new one.
    */
   private DialogNode dialog;
   /**
    * Encounter data indexed by battleIndex. The encounter Animator is built from
    * stages[battleIndex], exitBattle nulls that entry, and exit nulls the whole array.
    */
   public static AnimData[] stages;
   /**
    * Index of the dialog child being shown. drawDialog draws nothing while it is below 0.
    */
   private int dialogLine = -1;
   /**
    * Queue of TaggedText[] messages waiting to be shown. loadImages creates a new Vector on every
    * enter, so messages still queued across a scene change are dropped, and addMessage needs
    * loadImages to have run at least once.
    */
   private static Vector messageQueue;
   /**
    * The message on screen, taken from messageQueue by update. While it is set, update handles
    * only its dismissal, except for a non-blocking message over the menu.
    */
   private TaggedText[] pendingText;
   /**
    * Page within the current dialog child. A page is three lines, so the count is (lines - 1) / 3
    * + 1, which gives 3 pages for 7 lines and 1 page for 3 lines.
    */
   private int dialogPage;
   private int dialogPageCount;
   /**
    * True while the current page is still being typed out. typeLine (0 to 2) is the line being
    * typed and typeIndex is the number of its characters shown.
    */
   private boolean dialogTyping;
   private int typeIndex;
   private int typeLine;
   /**
    * The single hero shared by every scene. enter creates it only once and exit disposes only its
    * scene data, so stats, bag and tables carry over between stages.
    */
   public static Hero hero;
   public int difficulty = 1;
   /**
    * Multipliers applied in spawnDrops: goldScale to the coin value and dropScale to the percent
    * chance of an item drop.
    */
   private int goldScale = 1;
   private int dropScale = 1;
   public Spawner[] spawners;
   public SceneLoader sceneLoader;
   public TileMap tileMap;
   /**
    * Fixed table of 80 entries. It may hold null holes left by removeActor until update compacts
    * it, and update replaces the array itself during compaction.
    */
   public static Actor[] actors;
   /**
    * Scratch array that update fills with the non-null actors and then swaps in as actors.
    */
   private static Actor[] pendingActors;
   /**
    * Set by gainExp on every level gained and left for other code to read and clear.
    */
   public static boolean levelUp;
   /**
    * Result of the last recipe lookup in the combine tab: a recipe index when it can be learned,
    * -2 when it is already learned, and -1 when nothing matched.
    */
   private int comboIndex;
   public Image[] markerImages;
   private static Equipment[] itemList;
   /**
    * Number of slots in use at the front of actors, holes included. It only shrinks in the
    * compaction pass of update.
    */
   public static int actorCount;
   public SpriteSheet bagIcon;
   private SpriteSheet effectSheet1;
   private SpriteSheet effectSheet2;
   private SpriteSheet numberSheet;
   private SpriteSheet uiSheet;
   private SpriteSheet weaponIcons;
   public SpriteSheet arrowIcon;
   public SpriteSheet bossEffect;
   /**
    * The uiPlayer frames used below include 0 (side panel), 1 (hotkey bar), 3 (empty cell), 4
    * (cursor), 6 (selected tab), 9 and 10 (scroll arrows), 12 to 15 (panel corners), 17 (encounter
    * bars), 19 and 20 (down and up arrows), and 23 and 24 (soft-key buttons). effectPlayer2
    * animation 1 is the sparkle that ends when drawAnimation returns -1.
    */
   public AnimationPlayer effectPlayer1;
   private AnimationPlayer numberPlayer;
   private AnimationPlayer uiPlayer;
   private AnimationPlayer heroPlayer;
   public AnimationPlayer effectPlayer2;
   /**
    * 0 is world or encounter, 1 the shop, 2 the menu. 6 draws nothing and becomes 0 on the next
    * update. -1 ignores update.
    */
   public static int mode;
   /**
    * In mode 0 the camera follows the hero. Modes 1 and 2 scroll it automatically in update and
    * keep the side panel open.
    */
   public static int cameraMode;
   /**
    * Cleared by drawWorld on every frame. Other code sets it again; collectPickup does nothing
    * while it is false.
    */
   public boolean pickupNearby;
   /**
    * Shows the scene name banner. onResume sets it with titleStart, and drawWorld shows the banner
    * from 300 ms after titleStart and clears the flag after 1500 ms.
    */
   private boolean showTitle;
   /**
    * Menu tab in mode 2: 0 status, 1 bag, 2 gear, 3 skills, 4 combine, 5 quests, 6 options.
    * openShop sets 8, which no tab draws.
    */
   private byte menuState;
   /**
    * 0 means the quest list is not entered; from 1 to questCount it selects a row.
    */
   private byte questCursor = 0;
   /**
    * Selection in the bag grid or in the shop list; -1 means nothing selected. closeMenu resets it
    * to -1 and openShop to 0.
    */
   private byte itemCursor = -1;
   /**
    * Hotkey that a held item or skill will go into: 0 or 1 in the bag tab, 2 or 3 in the skills
    * tab. finishMove and the draw methods read it as the index into quickSlots.
    */
   private byte equipPos;
   /**
    * Gear slot 0 to 4 under the cursor, -1 before the gear tab is entered. It also selects the row
    * of hero.slotItems listed on the right.
    */
   private byte equipSlot = -1;
   /**
    * Index into hero.slotItems[equipSlot] for the candidate item being compared or equipped.
    */
   private byte itemSlot;
   /**
    * Cell 0 to 7 of the combine material grid, -1 while the cursor is outside the grid.
    */
   private byte slotCursor = -1;
   /**
    * Combine slot 0 to 2 under the cursor, -1 when the cursor is on none of them.
    */
   private byte comboCursor = -1;
   /**
    * Multiplies the item price in the shop's price line and in the purchase message.
    */
   private byte quantity = 1;
   /**
    * Skills tab cell: 0 to 2 are the attributes, 3 to 10 the skills, and -1 means the tab is not
    * entered.
    */
   private byte charCursor = -1;
   private byte attributeCursor;
   /**
    * Options row under the cursor, -1 before the options tab is entered.
    */
   public byte choiceIndex = -1;
   /**
    * True once the down key has entered the current tab. Until then left and right switch tabs.
    */
   private boolean tabEntered;
   /**
    * True while an item or skill is picked up and the player is choosing which hotkey receives it.
    */
   private boolean itemHeld;
   /**
    * True when the gear tab cursor has moved from the gear slots into the candidate list.
    */
   private boolean slotFocus;
   private boolean gridMode;
   /**
    * True while the combine tab cursor is on the attribute row instead of the combine slots.
    */
   private boolean pickingAttribute;
   /**
    * True while the combine preview of a matched recipe waits for the second 0x8000 key, which
    * consumes item 67.
    */
   private boolean usingItem;
   /**
    * True while a matched, unlearned recipe waits for the 0x8000 key that starts the preview.
    */
   private boolean confirming;
   private boolean resultShown;
   /**
    * True while the learn animation plays in drawCombine. Its end announces the skill and clears
    * the combine slots.
    */
   private boolean animating;
   private boolean closing;
   /**
    * Makes a message modal inside the menu: update then handles only its dismissal, and paint
    * draws it over the tab.
    */
   private boolean blocking;
   /**
    * True while effectPlayer2's sparkle plays. Menu input in the gear and skills tabs waits until
    * it ends.
    */
   public boolean effectActive;
   /**
    * Slides the side panel and hotkey bar in when true and out when false. paint forces it on in
    * the automatic camera modes.
    */
   public boolean hudShown;
   /**
    * In the skills tab, makes the sparkle play at the hotkey target instead of at each raised
    * skill cell.
    */
   private boolean useEffect;
   /**
    * Makes drawCombine show the already-learned text after a lookup returned -2.
    */
   private boolean alreadyLearned;
   /**
    * Hotkey table. Entries 0 and 1 hold bag indices of items; entries 2 and 3 hold skill indices.
    * Entries 4 and 5 hold the item ids for entries 0 and 1, so refreshQuickSlots can find those items
    * again after the bag shifts. -1 means empty.
    */
   public byte[] quickSlots = new byte[]{-1, -1, -1, -1, -1, -1};
   /**
    * Attribute index (0 to 2) chosen for each of the three combine slots, -1 for an empty slot.
    * These three values are matched against hero.recipes.
    */
   private byte[] comboSlots = new byte[]{-1, -1, -1};
   /**
    * Scratch position written by the draw loops. It is also the start point that moveIcon flies an
    * icon from, so it must hold the selected cell when moving begins.
    */
   private int iconX;
   private int iconY;
   /**
    * X of the side panel. It slides 12 px per frame between -125 (hidden) and 0.
    */
   private int panelX = -125;
   /**
    * Despite its name, this is the x position of the hotkey bar. It slides between 240 (off
    * screen) and 80, and the hotkey icons are drawn at hotkeyBarX plus slotOffsets.
    */
   private int hotkeyBarX = 240;
   /**
    * X offsets of the four hotkey icons from hotkeyBarX.
    */
   private int[] slotOffsets = new int[]{60, 86, 111, 137};
   /**
    * Five (x, y) pairs, one per gear slot, drawn offset by (20, 57): slot 0 at (77, 112) and slot
    * 4 at (77, 175).
    */
   private int[] slotPositions = new int[]{57, 55, 87, 84, 57, 86, 25, 86, 57, 118};
   /**
    * (x, y) pairs for the three combine slots plus one more pair, drawn offset by (20, 57).
    */
   private int[] comboPositions;
   /**
    * Eleven (x, y) pairs for the skills tab cells, drawn offset by (20, 57). Cell 3 is at (130,
    * 143).
    */
   private int[] gridPositions;
   private String[] menuTitles;
   private String[] listLabels;
   private String[] statNames;
   private String[] valueLabels;
   public final String[] labels;
   private String[] optionNames;
   /**
    * Rectangle reused by inView on every call, so no new object is made per actor per frame.
    */
   private Rect viewRect;
   public GameScreen owner;
   /**
    * Spawn position for the next enter. Values of 0 or less fall back to the level default, and
    * placeHero resets both to -1 after use.
    */
   public static int spawnX = -1;
   public static int spawnY = -1;
   /**
    * Direction applied to the hero by placeHero; -1 keeps the current direction. placeHero does
    * not reset it.
    */
   public static int spawnDir = -1;
   /**
    * Stage now being played, copied from stageId by setMode(0). drawWorld uses it to pick the name
    * banner at uiLabels[currentSceneId + 77].
    */
   public static int currentSceneId;
   private int titleTimer;
   /**
    * Index into stages of the running encounter, -1 when there is none. Trigger kind 3 sets it and
    * update builds the encounter on the next tick.
    */
   public int battleIndex;
   public Animator encounter;
   /**
    * Game-clock time at which the current narration page started, which drives its 4-second fade.
    */
   private long pageStart;
   private long titleStart;
   /**
    * Everything from here down to savedSkillPoints is filled by loadGame and consumed by the next
    * enter, which nulls or resets most of it so a later scene change does not restore it again.
    */
   private int[] savedStats;
   private byte[] lootIds;
   private byte[] lootCounts;
   private byte[][] equipIds;
   private byte[] equipIndices;
   private byte[] savedLevels;
   private byte[] savedItems;
   private boolean[] savedFlags;
   private String[] savedMap;
   private String[] savedKeys;
   private String[] savedTriggers;
   private byte[] savedQuests;
   /**
    * Saved keepDir: -1 none, 0 false, 1 true. Only 1 has an effect, setting hero.keepDir in enter.
    */
   private byte restoreFlag;
   /**
    * Saved skill points, -1 when no load is pending.
    */
   private byte savedSkillPoints;
   /**
    * Colour and pages of the full-screen narration shown during an encounter. textLines holds one
    * wrapped page per '@'-separated piece.
    */
   private int textColor;
   private String[][] textLines;
   private int textPage;
   /**
    * State of the flying-icon animation in moveIcon. movingX and movingY are 0 when no flight has
    * started, and moveSteps becomes 1 on the first frame and 2 on arrival.
    */
   private int movingX;
   private int movingY;
   private int moveSteps;
   private int targetX;
   private int targetY;
   private boolean moving;
   /**
    * Kind 5 trigger that locked the room. When its spawners are all gone, update opens the trigger
    * whose key equals this trigger's label.
    */
   private Trigger pendingTrigger;
   /**
    * Game-clock time of the last typing step. drawWorld also writes it on every frame, so
    * advanceTyping measures its 10 ms gap from the later of the two.
    */
   private long lastTick;
   private long nowTick;
   /**
    * Set by other code when an encounter should end in a reset; exitBattle then shows the help
    * list and may reset the game.
    */
   public boolean returnToTitle;
   /** True while enter() sets the scene up; spawners do not respawn then. */
   public boolean settingUp;
   /**
    * Temporary holder for the swap in sortActors.
    */
   private Actor swapActor;
   /**
    * Origin of the game clock. elapsedTime is measured from it. closeMenu moves it forward by the
    * length of a pause during an encounter, so encounter timing skips the pause.
    */
   private static long baseTime;
   /**
    * Total menu pause, in ms, subtracted from the clock of hotkey 2 (A) or hotkey 3 (B) while
    * their skill cools down. Both are cleared when the cooldown ends.
    */
   private static long pausedTimeA;
   private static long pausedTimeB;
   /**
    * Wall-clock times, not game-clock, of when the current pause began: pauseStart for baseTime,
    * and pauseStartA and pauseStartB for the two cooldown clocks.
    */
   private long pauseStart;
   private long pauseStartA;
   private long pauseStartB;
   /**
    * True while the menu is open or the app is paused. update then skips mode 0 but still runs the
    * menu.
    */
   public boolean paused;
   /**
    * Set by onShow. While true, left and right cannot switch menu tabs; closing the menu clears
    * it.
    */
   private boolean resuming;

   /**
    * Copies label groups out of GameScreen.uiLabels, so that table must be loaded before a scene
    * is constructed. Images and animations are loaded later, by loadImages on each enter.
    */
   public GameScene(GameScreen owner) {
      this.comboPositions = new int[]{30, 66, 63, 66, 96, 66, 60, 99};
      this.gridPositions = new int[]{41, 48, 92, 48, 143, 48, 110, 86, 135, 86, 160, 86, 110, 113, 135, 113, 160, 113, 110, 140, 135, 140, 160, 140};
      this.menuTitles = new String[]{GameScreen.uiLabels[0], GameScreen.uiLabels[1], GameScreen.uiLabels[2], GameScreen.uiLabels[3], GameScreen.uiLabels[4], GameScreen.uiLabels[5], GameScreen.uiLabels[6]};
      this.listLabels = new String[]{GameScreen.uiLabels[4], GameScreen.uiLabels[10], GameScreen.uiLabels[40]};
      this.statNames = new String[]{GameScreen.uiLabels[11], GameScreen.uiLabels[12], GameScreen.uiLabels[13], GameScreen.uiLabels[14]};
      this.valueLabels = new String[]{GameScreen.uiLabels[15], GameScreen.uiLabels[16], GameScreen.uiLabels[17], GameScreen.uiLabels[18], GameScreen.uiLabels[19]};
      this.labels = new String[]{GameScreen.uiLabels[29], GameScreen.uiLabels[30], GameScreen.uiLabels[31], GameScreen.uiLabels[32], GameScreen.uiLabels[33], GameScreen.uiLabels[34]};
      this.optionNames = new String[]{GameScreen.uiLabels[20], GameScreen.uiLabels[23], GameScreen.uiLabels[24], GameScreen.uiLabels[25]};
      this.viewRect = new Rect(100, 100, 10, 10);
      this.battleIndex = -1;
      this.equipIds = new byte[5][];
      this.savedLevels = new byte[3];
      this.savedItems = new byte[8];
      this.savedFlags = new boolean[8];
      this.restoreFlag = -1;
      this.savedSkillPoints = -1;
      this.owner = owner;
   }

   /**
    * Loads each sheet and animation player only while its field is still null, so a later enter
    * reuses them. The message queue is recreated on every call. The progress steps 14 to 17
    * continue the loading bar that enter drives.
    */
   private void loadImages() {
      messageQueue = new Vector();
      if(this.markerImages == null) {
         this.markerImages = new Image[3];

         for(int i = 0; i < this.markerImages.length; ++i) {
            this.markerImages[i] = GameScreen.loadImage("n" + (i + 1) + ".png");
         }
      }

      this.owner.setLoadProgress(14);
      if(this.effectSheet1 == null) {
         this.effectSheet1 = GameScreen.loadAnimation("effect01");
      }

      if(this.effectSheet2 == null) {
         this.effectSheet2 = GameScreen.loadAnimation("effect02");
      }

      if(this.numberSheet == null) {
         this.numberSheet = GameScreen.loadAnimation("number2");
      }

      if(this.uiSheet == null) {
         this.uiSheet = GameScreen.loadAnimation("ui");
      }

      this.owner.setLoadProgress(15);
      if(this.bagIcon == null) {
         this.bagIcon = GameScreen.loadAnimation("bag");
      }

      if(this.arrowIcon == null) {
         this.arrowIcon = GameScreen.loadAnimation("arrow");
      }

      if(this.numberPlayer == null) {
         this.numberPlayer = new AnimationPlayer(this.numberSheet);
      }

      if(this.effectPlayer2 == null) {
         this.effectPlayer2 = new AnimationPlayer(this.effectSheet2);
      }

      if(this.effectPlayer1 == null) {
         this.effectPlayer1 = new AnimationPlayer(this.effectSheet1);
      }

      if(this.uiPlayer == null) {
         this.uiPlayer = new AnimationPlayer(this.uiSheet);
      }

      if(this.weaponIcons == null) {
         this.weaponIcons = GameScreen.loadAnimation("weapon_icon");
      }

      this.owner.setLoadProgress(16);
      this.owner.setLoadProgress(17);
   }

   /**
    * Checks triggers straight away so one the hero stands on reacts without waiting for an update.
    * Outside an encounter it restarts the name banner from the current game-clock time.
    */
   public final void onResume() {
      this.updateTriggers();
      if(this.battleIndex < 0) {
         this.showTitle = true;
         this.titleStart = System.currentTimeMillis() - baseTime;
      }

   }

   /**
    * Builds the scene for stageId, and the order matters. exit releases the previous scene first.
    * The hero is added before SceneLoader, so it holds slot 0. placeHero needs
    * this.sceneLoader.levelNo. restoreTexts must fill triggerTable before refreshDoors reads it.
    */
   public final void enter() {
      // While settingUp is true, spawners do not respawn, so actors created during loading are not
      // doubled.
      this.settingUp = true;
      this.exit();
      cameraMode = 0;
      this.owner.setLoadProgress(2);
      // A fresh 80-slot table. addActor fills it from slot 0, so the hero added below is slot 0.
      actors = new Actor[80];
      actorCount = 0;
      this.owner.setLoadProgress(3);
      if(hero == null) {
         hero = new Hero(this, 1, 1);
      }

      this.owner.setLoadProgress(4);
      hero.playerControlled = true;
      // Stats read by loadGame replace the hero's stats once; the copy is dropped after
      // placeHero has kept the saved position.
      if(this.savedStats != null) {
         // hero.stats and savedStats are copied index by index, so hero.stats must have at least
         // as many entries as the 20 loadGame reads.
         for(int i = 0; i < this.savedStats.length; ++i) {
            hero.stats[i] = this.savedStats[i];
         }
      }

      hero.setState(1, -1);
      addActor(hero);
      this.owner.setLoadProgress(4);
      // Saved trigger keys go back into flagTable with empty values; only the keys are used.
      if(this.savedTriggers != null) {
         for(int i = 0; i < this.savedTriggers.length; ++i) {
            hero.flagTable.put(this.savedTriggers[i], "");
         }
      }

      this.owner.setLoadProgress(5);
      // The boss effect sheet is loaded only for stage 19, before the scene's actors, because the
      // final boss (Hero2) takes its slam overlay from it. Once loaded, it is kept for later
      // stages.
      if(stageId == 19) {
         // The effect sheet is loaded here and never released by exit, so it stays in memory once
         // stage 19 has been entered.
         this.bossEffect = GameScreen.loadAnimation("effect_bos");
      }

      // The scene data is loaded only after exit and the hero's re-add, so the scene's actors take
      // the slots after the hero.
      this.sceneLoader = new SceneLoader(this, stageId);
      System.gc();
      // Clears any script option choice left over from the previous scene.
      ScriptManager.optionIndex = -1;
      this.owner.setLoadProgress(13);
      this.loadImages();
      // The saved attribute levels go into baseStats before the skill levels are recomputed below,
      // so the recomputation uses the loaded attributes.
      if(this.savedLevels != null && hero.baseStats != null) {
         System.arraycopy(this.savedLevels, 0, hero.baseStats, 0, 3);
      }

      if(this.savedSkillPoints != -1) {
         hero.skillPoints = this.savedSkillPoints;
         this.savedSkillPoints = -1;
      }

      this.owner.setLoadProgress(18);
      // Only a saved keepDir of true is applied. placeHero reads keepDir below to show the
      // companion.
      if(this.restoreFlag == 1) {
         hero.keepDir = true;
         this.restoreFlag = -1;
      }

      // Skill levels are not saved; they are recomputed from the attributes with calcSkillLevel.
      for(int i = 0; i < hero.levels.length; ++i) {
         hero.levels[i] = (byte)hero.calcSkillLevel(i, -1, -1, -1);
      }

      // Learned flags come from the save. Skill 4's bonus is reapplied here as 10 HP and 10 MP per
      // level, matching what learning it (drawCombine) and raising it (updateMenu) add in the menu.
      if(this.savedFlags != null) {
         System.arraycopy(this.savedFlags, 0, hero.learned, 0, 8);
         if(hero.levels[4] > 0 && hero.learned[4]) {
            hero.hpBonus += hero.levels[4] * 10;
            hero.magicBonus += hero.levels[4] * 10;
         }
      }

      // Dropping the copies means a later enter that is not preceded by loadGame keeps the hero's
      // current attributes and learned flags.
      this.savedFlags = null;
      this.savedLevels = null;
      this.owner.setLoadProgress(19);
      this.placeHero();
      // Nulled only after placeHero, which uses the presence of saved stats to keep the saved
      // position instead of a spawn point.
      this.savedStats = null;
      // Forced, so the camera is placed even though the hero is not moving yet.
      this.focusCamera(hero, true);
      this.restoreLoot();
      this.restoreTexts();
      this.restoreQuests();
      this.refreshDoors();
      // The scene ends in mode 6, which the next update turns into mode 0.
      this.setMode(6);
      this.owner.setLoadProgress(GameScreen.loadTotal);
      this.settingUp = false;
      Mid.log("currentSceneId =" + currentSceneId);
      // Tells TileMap that the next render is the first one of this scene.
      TileMap.firstDraw = true;
      System.gc();
   }

   /**
    * Tears down the current scene. It ends scripts and any encounter, disposes the hero's scene
    * data, and nulls stages, actors and spawners so the memory can be reclaimed before the next
    * load. The hero object itself is kept.
    */
   public final void exit() {
      ScriptManager.endScript();
      // Clears the owner's save slot; startSceneChange and exitBattle do the same when they leave.
      this.owner.saveSlot = -1;
      // The encounter ends before stages is cleared, because exitBattle reads and nulls
      // stages[battleIndex].
      if(this.battleIndex >= 0) {
         this.exitBattle();
      }

      // Clears the blank-screen flag and the pending dialog, so the next scene starts without
      // them.
      TileMap.blank = false;
      ScriptManager.dialogId = -1;
      if(this.sceneLoader != null) {
         this.sceneLoader.release();
      }

      this.sceneLoader = null;
      if(hero != null) {
         hero.dispose();
      }

      if(stages != null) {
         for(int i = 0; i < stages.length; ++i) {
            stages[i] = null;
         }

         stages = null;
      }

      if(actors != null) {
         for(int i = 0; i < actors.length; ++i) {
            actors[i] = null;
         }

         actors = null;
      }

      if(this.spawners != null) {
         for(int i = 0; i < this.spawners.length; ++i) {
            // Drops each spawner's body reference as well as the spawner, so neither is kept
            // alive.
            this.spawners[i].body = null;
            this.spawners[i] = null;
         }

         this.spawners = null;
      }

      System.gc();
   }

   /**
    * Rebuilds the bag from the loaded record, in the order that saveGame wrote it: plain bag
    * items, then each gear slot's items, then the equipped choice, then the materials. Items are
    * stored one at a time, so an id saved with a count of 3 produces three storeItem calls.
    */
   private void restoreLoot() {
      if(this.lootIds != null) {
         for(int i = 0; i < this.lootIds.length; ++i) {
            for(int n = 0; n < this.lootCounts[i]; ++n) {
               hero.storeItem(new Equipment(ScriptManager.getItem(this.lootIds[i]), 1));
            }
         }
      }

      if(this.equipIds != null) {
         for(int slot = 0; slot < 5; ++slot) {
            if(this.equipIds[slot] != null) {
               for(int n = 0; n < this.equipIds[slot].length; ++n) {
                  hero.storeItem(new Equipment(ScriptManager.getItem(this.equipIds[slot][n]), 1));
               }
            }
         }
      }

      // equipIndices[slot] is a position in hero.slotItems[slot] after the items above were
      // stored; -1 means nothing was equipped in that slot.
      if(this.equipIds != null) {
         for(int slot = 0; slot < 5; ++slot) {
            if(hero.slotItems[slot] != null && this.equipIndices != null && this.equipIndices[slot] != -1 && hero.slotItems[slot][this.equipIndices[slot]] != null) {
               hero.equipItem(hero.slotItems[slot][this.equipIndices[slot]]);
            }
         }
      }

      // A material id of 0 is how saveGame writes an empty material cell, so those entries are
      // skipped.
      if(this.savedItems != null) {
         for(int i = 0; i < 8; ++i) {
            if(this.savedItems[i] != 0) {
               hero.storeItem(new Equipment(ScriptManager.getItem(this.savedItems[i]), 1));
            }
         }
      }

      // Cleared so a later enter does not add the same items again.
      this.lootIds = null;
      this.lootCounts = null;
      this.equipIds = null;
      this.equipIndices = null;
      this.savedItems = null;
   }

   /**
    * Replays the triggerKind 7 and 8 triggers whose key is already recorded in triggerTable. They run
    * forced, so the once check is skipped and the targets' solid state matches the recorded state.
    * triggerTable must be restored before this runs.
    */
   private void refreshDoors() {
      for(int i = 0; i < actors.length; ++i) {
         if(actors[i] != null && actors[i].kind == 8 && (((Trigger)actors[i]).triggerKind == 7 || ((Trigger)actors[i]).triggerKind == 8) && hero.triggerTable.containsKey(((Trigger)actors[i]).key)) {
            this.runTrigger((Trigger)actors[i], hero, true);
         }
      }

   }

   /**
    * savedMap holds keys in its first half and the matching values in the second half; a length of
    * 6 gives the pairs (0,3), (1,4) and (2,5). scriptTable only keeps keys.
    */
   private void restoreTexts() {
      if(this.savedMap != null) {
         int half = this.savedMap.length / 2;

         for(int i = 0; i < half; ++i) {
            hero.triggerTable.put(this.savedMap[i], this.savedMap[i + half]);
         }
      }

      if(this.savedKeys != null) {
         for(int i = 0; i < this.savedKeys.length; ++i) {
            hero.scriptTable.put(this.savedKeys[i], "");
         }
      }

   }

   private void restoreQuests() {
      // Saved quests are stored as (id, state) byte pairs.
      if(this.savedQuests != null) {
         // Each quest takes two bytes, so a 6-byte record gives questCount 3 and fills quests 0 to
         // 2.
         hero.questCount = this.savedQuests.length / 2;

         for(int i = 0; i < this.savedQuests.length - 1; i += 2) {
            hero.quests[i / 2] = ScriptManager.getTask(this.savedQuests[i]);
            Quest quest = hero.quests[i / 2];
            quest.state = this.savedQuests[i + 1];
         }
      }

      this.savedQuests = null;
   }

   /**
    * Places the hero for the new scene. With no loaded stats it uses spawnX and spawnY when both
    * are positive and otherwise the level default from Constants.spawnPoints. In cameraMode 2 it
    * always uses the default and puts the camera 200 px above the hero.
    */
   private void placeHero() {
      if(this.savedStats == null) {
         if(cameraMode == 2) {
            hero.stats[17] = Constants.spawnPoints[this.sceneLoader.levelNo][0];
            hero.stats[18] = Constants.spawnPoints[this.sceneLoader.levelNo][1];
            TileMap.cameraY = hero.stats[18] - 200;
         } else {
            if(spawnX <= 0) {
               hero.stats[17] = Constants.spawnPoints[this.sceneLoader.levelNo][0];
            } else {
               hero.stats[17] = spawnX;
            }

            if(spawnY <= 0) {
               hero.stats[18] = Constants.spawnPoints[this.sceneLoader.levelNo][1];
            } else {
               hero.stats[18] = spawnY;
            }
         }

         // Reset so the next scene change without an explicit spawn falls back to the level
         // default.
         spawnY = -1;
         spawnX = -1;
      }

      if(hero.keepDir) {
         // With keepDir set, the first companion monster (kind 17) found among the actors is made
         // visible; only that one.
         for(int i = 0; i < actorCount; ++i) {
            if(actors[i].kind == 17 && ((Monster)actors[i]).isCompanion) {
               actors[i].visible = true;
               break;
            }
         }
      }

      if(spawnDir != -1) {
         hero.setState(-1, spawnDir);
      }

   }

   /**
    * Mode 0 copies the requested stage into currentSceneId and sets stageId to -1, so update does
    * not see a scene change request until something sets stageId again.
    */
   public final void setMode(int newMode) {
      mode = newMode;
      switch(newMode) {
      case 0:
         currentSceneId = stageId;
         stageId = -1;
         break;
      case 6:
         this.titleTimer = TextUtil.randomInt(5);
         return;
      default:
         break;
      }

   }

   /**
    * Draws the screen for the current mode. In mode 0 an encounter takes over the whole screen;
    * otherwise the world, side panel, hotkeys and dialog are drawn. Mode 1 adds the shop and mode
    * 2 a menu tab. A pending message goes on top, but in mode 2 only when it is blocking.
    */
   public final void paint(Graphics g) {
      switch(mode) {
      case 0:
         if(this.battleIndex >= 0) {
            this.drawWorld(g, true);
            if(this.encounter != null) {
               // Encounter speech. On the first frame the encounter is paused and a one-child
               // dialog is built. uiLabels[26] and [27] in the text are replaced with the hero's
               // name and title, and the text is wrapped to 220 px. updateDialog later clears
               // textIndex, which resumes the encounter.
               if(this.encounter.textIndex >= 0) {
                  if(!this.encounter.paused) {
                     this.encounter.pause();
                     this.dialog = new DialogNode((short)0);
                     this.dialog.children = new DialogNode[1];
                     int portrait = this.encounter.portrait;
                     String named = TextUtil.replace(SceneLoader.texts[this.encounter.textIndex], GameScreen.uiLabels[26], Mid.gameScreen.heroName);
                     String text = TextUtil.replace(named, GameScreen.uiLabels[27], Mid.gameScreen.heroTitle);
                     TaggedText[] lines = TextUtil.splitLinesArray(new TaggedText(text), Constants.defaultFont, 220, 0);
                     this.dialog.children[0] = new DialogNode(this.encounter.speaker, portrait, lines);
                     this.dialogLine = 0;
                     this.dialogPage = 0;
                     this.dialogPageCount = (this.dialog.children[this.dialogLine].lines.length - 1) / 3 + 1;
                     this.restartTyping();
                  }

                  this.encounter.render(g);
                  if(!TileMap.blank) {
                     // Frame 17 is drawn at y -4 and at y 300, above and below the picture. While
                     // a dialog is showing it covers the lower bar.
                     this.uiPlayer.drawAnimation(g, 17, 0L, 0, -4, false);
                  }

                  g.setColor(-1);
                  if(this.dialog != null && this.dialogLine < this.dialog.children.length) {
                     this.drawDialog(g);
                  } else if(!TileMap.blank) {
                     this.uiPlayer.drawAnimation(g, 17, 0L, 0, 300, false);
                  }
               } else if(this.encounter.messageIndex >= 0) {
                  if(!this.encounter.paused) {
                     this.pageStart = System.currentTimeMillis() - baseTime;
                     this.textColor = 2236962;
                     this.encounter.pause();
                     String[] pages = TextUtil.splitAtSign(SceneLoader.texts[this.encounter.messageIndex], '@');
                     this.textLines = new String[pages.length][];

                     for(int i = 0; i < pages.length; ++i) {
                        this.textLines[i] = TextUtil.wrapText(pages[i], Constants.defaultFont, 190);
                     }

                     this.textPage = 0;
                     g.setFont(Constants.defaultFont);
                  }

                  g.setColor(0);
                  g.fillRect(0, 0, 240, 320);
                  g.setColor(this.textColor);

                  for(int i = 0; i < this.textLines[this.textPage].length; ++i) {
                     g.drawString(this.textLines[this.textPage][i], 120, 80 + i * 22, Graphics.TOP | Graphics.HCENTER);
                  }

                  // Each page fades in for 2s, fades out for 2s, then advances.
                  int elapsed = (int)(System.currentTimeMillis() - baseTime - this.pageStart);
                  if(elapsed > 4000) {
                     if(this.textPage < this.textLines.length - 1) {
                        for(int i = 0; i < this.textLines[this.textPage].length; ++i) {
                           this.textLines[this.textPage][i] = null;
                        }

                        ++this.textPage;
                        this.pageStart = System.currentTimeMillis() - baseTime;
                        this.textColor = 2236962;
                     } else {
                        this.encounter.messageIndex = -1;
                     }
                  } else if(elapsed < 2000) {
                     // Fade in from grey 34 to 255 per channel. At 1000 ms, step is 5000 and each
                     // channel is 34 + 5000 * 221 / 10000 = 144.
                     int step = elapsed * 10000 / 2000;
                     this.textColor = 34 + step * 221 / 10000 << 16 | 34 + step * 221 / 10000 << 8 | 34 + step * 221 / 10000;
                  } else {
                     // Fade out from 255 back to 34. At 3000 ms, step is 5000 and each channel is
                     // 255 - 110 = 145.
                     int step = 10000 * (elapsed - 2000) / 2000;
                     this.textColor = 255 + step * -221 / 10000 << 16 | 255 + step * -221 / 10000 << 8 | 255 + step * -221 / 10000;
                  }
               } else {
                  // Resumes the encounter once no text is pending and the menu is closed. The time
                  // spent paused is added to timeOffset so the encounter's animation does not jump
                  // forward.
                  if(this.encounter.paused && this.menuState == 0 && !this.paused) {
                     this.encounter.timeOffset += System.currentTimeMillis() - baseTime - this.encounter.pauseTime;
                     this.encounter.paused = false;
                  }

                  this.encounter.render(g);
                  if(!TileMap.blank) {
                     GameScreen.drawDownArrow(g, 232, 296, 5, false, 255);
                     this.uiPlayer.drawAnimation(g, 17, 0L, 0, 300, false);
                     this.uiPlayer.drawAnimation(g, 17, 0L, 0, -4, false);
                  }

                  g.setColor(-1);
               }
            }
         } else {
            this.drawWorld(g, false);
            if(cameraMode != 0) {
               this.hudShown = true;
            }

            if(this.hudShown) {
               // The panel moves 12 px per frame and is clamped: from -125 it takes 11 frames,
               // since -125 + 132 = 7 is clamped to 0.
               if(this.panelX != 0) {
                  this.panelX += 12;
               }

               if(this.panelX > 0) {
                  this.panelX = 0;
               }

               // The hotkey bar moves 16 px per frame: from 240 it reaches 80 in exactly 10
               // frames.
               if(this.hotkeyBarX != 80) {
                  this.hotkeyBarX -= 16;
               }

               if(this.hotkeyBarX < 80) {
                  this.hotkeyBarX = 80;
               }
            } else {
               if(this.panelX != -125) {
                  this.panelX -= 12;
               }

               if(this.panelX < -125) {
                  this.panelX = -125;
               }

               if(this.hotkeyBarX != 240) {
                  this.hotkeyBarX += 16;
               }

               if(this.hotkeyBarX > 240) {
                  this.hotkeyBarX = 240;
               }
            }

            this.uiPlayer.drawAnimation(g, 0, 0L, this.panelX, 0, false);
            // HP (stats[0]) and MP (stats[2]) are clamped to their current maxima before drawing,
            // so the bars never run past their full width.
            if(hero.stats[0] > hero.getPower()) {
               hero.stats[0] = hero.getPower();
            }

            if(hero.stats[2] > hero.getMagic()) {
               hero.stats[2] = hero.getMagic();
            }

            if(cameraMode == 0) {
               this.uiPlayer.drawAnimation(g, 1, 0L, this.hotkeyBarX, 320, false);
            }

            // Level (stats[4]) is drawn as two digits, tens then units, from the number sheet.
            this.numberPlayer.drawAnimation(g, hero.stats[4] / 10, 0L, this.panelX + 39, 35, false);
            this.numberPlayer.drawAnimation(g, hero.stats[4] % 10, 0L, this.panelX + 48, 35, false);
            g.setColor(65535);
            // Experience bar: stats[5] of stats[6] over 102 px, so 50 of 200 gives 25 px. The HP
            // and MP bars use 42 px the same way.
            g.fillRect(this.hotkeyBarX + 52, 314, hero.stats[5] * 102 / hero.stats[6], 3);
            g.setColor(16711680);
            g.fillRect(this.panelX + 33, 14, hero.stats[0] * 42 / hero.getPower(), 3);
            g.setColor(16776960);
            g.fillRect(this.panelX + 33, 19, hero.stats[2] * 42 / hero.getMagic(), 3);
            this.uiPlayer.drawAnimation(g, 27, System.currentTimeMillis() - baseTime, 10, 310, true);
            if(cameraMode == 0) {
               // Hotkey slots 2 and 3 blink while their skill is cooling down.
               for(int slot = 3; slot >= 0; --slot) {
                  if(this.quickSlots[slot] != -1) {
                     if(slot > 1) {
                        // Hotkey 2 uses timer 0 (pausedTimeA) and timers[1]; hotkey 3 uses timer 1
                        // (pausedTimeB) and timers[2]. The cooldown lasts skillCooldowns[skill - 3] * 700
                        // ms, so a limit of 3 gives 2100 ms. Skills in these hotkeys must
                        // therefore have index 3 or more. While the cooldown runs, the icon shows
                        // on 5 of every 10 loop counts.
                        long cooldown = elapsedSince(slot - 2) - hero.timers[slot - 1];
                        if(!hero.coolingDown[slot - 2]) {
                           this.weaponIcons.drawAnimation(g, hero.skillIcons[this.quickSlots[slot]], 0L, this.hotkeyBarX + this.slotOffsets[slot], 290, 0, false);
                        } else if(cooldown < hero.skillCooldowns[this.quickSlots[slot] - 3] * 700 && GameScreen.loopCounter % 10 < 5) {
                           this.weaponIcons.drawAnimation(g, hero.skillIcons[this.quickSlots[slot]], 0L, this.hotkeyBarX + this.slotOffsets[slot], 290, 0, false);
                        }
                     } else {
                        // Hotkeys 0 and 1 hold bag indices, so they draw the bag item's icon.
                        this.weaponIcons.drawAnimation(g, hero.bag[this.quickSlots[slot]].iconId, 0L, this.hotkeyBarX + this.slotOffsets[slot], 290, 0, false);
                     }

                     // When the cooldown has run out, the hotkey's timer and flag are cleared
                     // together with its pause accumulator, so the next cooldown starts with no
                     // old pause time.
                     if(slot > 1 && hero.coolingDown[slot - 2] && elapsedSince(slot - 2) - hero.timers[slot - 1] >= hero.skillCooldowns[this.quickSlots[slot] - 3] * 700) {
                        hero.coolingDown[slot - 2] = false;
                        hero.timers[slot - 1] = 0L;
                        if(slot == 2) {
                           pausedTimeA = 0L;
                           this.pauseStartA = 0L;
                        }

                        if(slot == 3) {
                           pausedTimeB = 0L;
                           this.pauseStartB = 0L;
                        }
                     }
                  }
               }
            }

            // Drawn on every world frame; drawDialog itself returns when no dialog is active, so
            // only script options may appear.
            this.drawDialog(g);
            ScriptManager.drawOptions(g);
         }

         if(this.pendingText != null) {
            this.drawMessage(g);
            return;
         }
         break;
      case 1:
         this.drawWorld(g, false);
         this.drawShop(g);
         if(this.pendingText != null) {
            this.drawMessage(g);
         }
         break;
      case 2:
         if(this.encounter == null) {
            this.drawWorld(g, false);
         } else {
            this.drawWorld(g, true);
         }

         // A non-blocking message is drawn under the tab; a blocking one is drawn after the tab,
         // at the end, so it sits on top.
         if(this.pendingText != null && !this.blocking) {
            this.drawMessage(g);
         }

         g.setFont(Constants.defaultFont);
         switch(this.menuState) {
         case 0:
            // Status tab: name, level, HP and MP bars over 80 px, experience over 101 px, the four
            // derived stats and the gold in stats[7].
            this.drawPanel(g, 30, 71, 176, 190, false, true);
            this.uiPlayer.drawAnimation(g, 7, 0L, 25, 57, false);
            this.drawTabs(g, 0);
            if(hero.stats[0] > hero.getPower()) {
               hero.stats[0] = hero.getPower();
            }

            if(hero.stats[2] > hero.getMagic()) {
               hero.stats[2] = hero.getMagic();
            }

            this.uiPlayer.drawAnimation(g, 2, 0L, 6, 75, false);
            this.uiPlayer.drawAnimation(g, 11, 0L, 54, 227, false);
            g.setColor(14404241);
            g.drawLine(40, 177, 200, 177);
            g.setColor(16777215);
            g.drawString(this.statNames[0] + hero.getHpMax(), 55, 180, 0);
            g.drawString(this.statNames[1] + hero.getAttack(), 125, 180, 0);
            g.drawString(this.statNames[2] + hero.getDefense(), 55, 204, 0);
            g.drawString(this.statNames[3] + hero.getSpeed(), 125, 204, 0);
            g.drawString(Mid.gameScreen.heroName, 65, 76, 0);
            g.drawString(this.valueLabels[0] + hero.stats[4], 130, 76, 0);
            g.drawString("" + hero.stats[7], 70, 227, 0);
            g.drawString(this.valueLabels[2] + hero.stats[0] + "/" + hero.getPower(), 100, 100, 0);
            g.drawString(this.valueLabels[3] + hero.stats[2] + "/" + hero.getMagic(), 100, 122, 0);
            g.setColor(65535);
            g.fillRect(78, 165, hero.stats[5] * 101 / hero.stats[6], 3);
            g.setColor(16711680);
            g.fillRect(99, 118, hero.stats[0] * 80 / hero.getPower(), 3);
            g.setColor(16776960);
            g.fillRect(99, 140, hero.stats[2] * 80 / hero.getMagic(), 3);
            g.setColor(-1);
            g.drawRect(98, 117, 80, 4);
            g.drawRect(98, 139, 80, 4);
            break;
         case 1:
            this.drawBag(g);
            break;
         case 2:
            this.drawGear(g);
            break;
         case 3:
            this.drawSkills(g);
            break;
         case 4:
            this.drawCombine(g);
            break;
         case 5:
            this.drawQuests(g);
            break;
         case 6:
            this.drawOptions(g);
            break;
         default:
            break;
         }

         if(this.blocking) {
            this.drawMessage(g);
            return;
         }
         break;
      case 6:
         return;
      default:
         break;
      }

   }

   /**
    * Wraps the text to 160 px and queues it; update shows queued messages one at a time.
    */
   public static void addMessage(String text, int kind) {
      TaggedText[] lines = TextUtil.splitLinesArray(new TaggedText(text), Constants.defaultFont, 160, 0);
      // The kind is stored on the first line only. drawMessage reads it there, and kind 1 adds the
      // two button frames under the message.
      lines[0].mode = kind;
      messageQueue.addElement(lines);
   }

   /**
    * The panel is sized to the text: n lines make a panel (n + 2) * 20 px high from y 57, so two
    * lines give 80 px with the lines at y 77 and 97.
    */
   private void drawMessage(Graphics g) {
      if(this.pendingText == null) {
         return;
      }

      this.drawPanel(g, 0, 57, 240, (this.pendingText.length + 2) * 20, false, false);
      g.setColor(-1);
      g.setFont(Constants.defaultFont);

      for(int i = 0; i < this.pendingText.length; ++i) {
         this.pendingText[i].drawText(g, 21, 57 + (i + 1) * 20, 0);
      }

      if(this.pendingText[0].mode == 1 && this.uiPlayer != null) {
         this.uiPlayer.drawAnimation(g, 5, 0L, 31, 57 + (this.pendingText.length + 2) * 20, false);
         this.uiPlayer.drawAnimation(g, 23, 0L, 32, 57 + (this.pendingText.length + 2) * 20 + 3, false);
         this.uiPlayer.drawAnimation(g, 5, 0L, 186, 57 + (this.pendingText.length + 2) * 20, false);
         this.uiPlayer.drawAnimation(g, 24, 0L, 187, 57 + (this.pendingText.length + 2) * 20 + 3, false);
      }

   }

   /**
    * Draws text wrapped at maxWidth and at newlines. Each pass finds the cut, draws up to it with
    * a newline dropped, and continues from the cut lineHeight lower. When the rest fits it is
    * drawn whole and the method returns.
    */
   public static void drawWrapped(Graphics g, String text, int maxWidth, int x, int y, int lineHeight) {
      g.setFont(Constants.defaultFont);

      while(true) {
         Font font = g.getFont();
         int width = 0;
         int cut;
         int i = 0;

         // Find where the current line ends: at a newline or where it gets too wide.
         while(true) {
            if(i >= text.length()) {
               cut = 0;
               break;
            }

            char ch = text.charAt(i);
            if(ch == '\n') {
               cut = i + 1;
               break;
            }

            if((width += font.charWidth(ch)) > maxWidth) {
               cut = i;
               break;
            }

            ++i;
         }

         if(cut == 0) {
            g.drawString(text, x, y, 0);
            return;
         }

         String line;
         if(text.charAt(cut - 1) == '\n') {
            line = text.substring(0, cut - 1);
         } else {
            line = text.substring(0, cut);
         }

         g.setFont(Constants.defaultFont);
         g.drawString(line, x, y, 0);
         text = text.substring(cut, text.length());
         y += lineHeight;
      }
   }

   /**
    * Draws lines from start for at most count entries, clamped to the array. A null line draws
    * nothing but still takes its row, so the rows stay aligned; the step is lineHeight + 2.
    */
   public static void drawLines(Graphics g, String[] lines, int x, int y, int lineHeight, int start, int count) {
      int end;
      if((end = start + count) > lines.length) {
         end = lines.length;
      }

      for(int i = start; i < end; ++i) {
         if(lines[i] != null) {
            g.drawString(lines[i], x, y, 0);
         }

         y = y + lineHeight + 2;
      }

   }

   /**
    * Lists quests three rows at a time, newest first. While questCursor is at most 3, row r shows
    * quests[questCount - r] and row questCursor is highlighted. Past 3 the list scrolls and the
    * bottom row is the selection: with 5 quests and questCursor 5, the rows show entries 2, 1 and
    * 0. Drawing stops at the first row beyond questCount.
    */
   private void drawQuests(Graphics g) {
      this.drawPanel(g, 30, 71, 176, 190, false, true);
      this.uiPlayer.drawAnimation(g, 7, 0L, 25, 57, false);
      this.drawTabs(g, 5);
      g.setColor(14404241);
      g.drawLine(40, 217, 200, 217);
      g.setColor(16777215);
      g.drawString(this.listLabels[0] + hero.questCount + GameScreen.uiLabels[28], 40, 87, 0);
      // The down arrow blinks on 2 of every 5 frames while rows remain below the selection; the up
      // arrow blinks the same way once the list has scrolled.
      if(hero.questCount > 3 && this.questCursor != hero.questCount && GameScreen.loopCounter % 5 > 2) {
         this.uiPlayer.drawAnimation(g, 10, 0L, 120, 212, false);
      }

      if(hero.questCount > 3 && this.questCursor > 3 && GameScreen.loopCounter % 5 > 2) {
         this.uiPlayer.drawAnimation(g, 9, 0L, 120, 107, false);
      }

      for(int row = 1; row < 4; ++row) {
         this.iconX = 65;
         this.iconY = 92 + row * 30;
         // With fewer than four quests the empty rows are not drawn at all.
         if(hero.questCount < 4 && row > hero.questCount) {
            return;
         }

         if(hero.questCount != 0 && hero.quests[hero.questCount - row] != null) {
            if(this.questCursor < 4) {
               Quest quest = hero.quests[hero.questCount - row];
               if(this.questCursor == row) {
                  g.setColor(16777215);
               } else {
                  g.setColor(131, 156, 164);
               }

               String suffix;
               // State 3 shows the listLabels[1] suffix. Otherwise, a kind 1 quest shows its first
               // target's progress, for example "(2/5)".
               if(quest.state == 3) {
                  suffix = this.listLabels[1];
               } else {
                  suffix = "";
                  if(quest.kind == 1) {
                     suffix = "(" + quest.progress[0] + "/" + quest.targets[0] + ")";
                  }
               }

               g.drawString(quest.title + suffix, this.iconX, this.iconY + 3, 0);
               if(this.questCursor == row) {
                  drawWrapped(g, quest.description, 165, 37, 222, 15);
               }
            } else {
               Quest quest = hero.quests[hero.questCount - this.questCursor + 3 - row];
               if(row == 3) {
                  g.setColor(16777215);
               } else {
                  g.setColor(131, 156, 164);
               }

               String suffix;
               if(quest.state == 3) {
                  suffix = this.listLabels[1];
               } else {
                  suffix = "";
                  if(quest.kind == 1) {
                     suffix = "(" + quest.progress[0] + "/" + quest.targets[0] + ")";
                  }
               }

               g.drawString(quest.title + suffix, this.iconX, this.iconY + 3, 0);
               if(row == 3) {
                  drawWrapped(g, quest.description, 165, 37, 222, 15);
               }
            }
         } else {
            // An empty entry shows the listLabels[2] text instead of a quest.
            if(this.questCursor == row && this.tabEntered) {
               g.setColor(16777215);
            } else {
               g.setColor(131, 156, 164);
            }

            g.drawString(this.listLabels[2], this.iconX, this.iconY + 3, 0);
         }
      }

   }

   /**
    * Four option rows 24 px apart from y 114. The selected row is drawn in cyan inside corner
    * frames.
    */
   private void drawOptions(Graphics g) {
      this.drawPanel(g, 30, 71, 176, 190, true, true);
      this.uiPlayer.drawAnimation(g, 7, 0L, 25, 57, false);
      this.drawTabs(g, 6);

      for(int i = 0; i < this.optionNames.length; ++i) {
         if(this.choiceIndex == i) {
            g.setColor(79, 198, 196);
         } else {
            g.setColor(16777215);
         }

         g.drawString(this.optionNames[i], 88, 114 + i * 24, 0);
         if(this.choiceIndex == i) {
            this.drawCorners(g, 58, 111 + i * 24, 129, 24);
         }
      }

   }

   /**
    * Cells 0-2 show the three attributes with their levels. Cells 3-10 show skills, drawn only
    * once learned and otherwise as '?'. Skill cell i maps to index i - 3 in learned, passive,
    * levels and the name tables. Hotkeys 2 and 3 sit at (46, 152) and (46, 190).
    */
   private void drawSkills(Graphics g) {
      this.drawPanel(g, 30, 71, 176, 190, false, true);
      this.uiPlayer.drawAnimation(g, 7, 0L, 25, 57, false);
      this.drawTabs(g, 3);
      this.uiPlayer.drawAnimation(g, 3, 0L, 44, 188, false);
      this.uiPlayer.drawAnimation(g, 3, 0L, 44, 150, false);
      g.setColor(14404241);
      g.drawLine(40, 137, 200, 137);
      g.drawLine(95, 142, 95, 222);
      g.setColor(-1);
      g.drawString(GameScreen.uiLabels[37] + hero.skillPoints, 150, 82, 0);
      // The cursor frame sits on the selected cell, which uses the same gridPositions pairs as the
      // skill cells.
      if(this.charCursor != -1) {
         this.uiPlayer.drawAnimation(g, 4, 0L, 20 + this.gridPositions[this.charCursor << 1], 57 + this.gridPositions[(this.charCursor << 1) + 1], false);
      }

      // While a skill is held, the cursor frame also marks the hotkey (2 or 3) chosen as its
      // destination.
      if(this.itemHeld) {
         if(this.equipPos == 2) {
            this.uiPlayer.drawAnimation(g, 4, 0L, 44, 150, false);
         }

         if(this.equipPos == 3) {
            this.uiPlayer.drawAnimation(g, 4, 0L, 44, 188, false);
         }
      }

      // The attribute cells sit 51 px apart from x 61. The selected one shows its name, level and
      // description.
      for(int i = 0; i < 3; ++i) {
         if(this.charCursor != i) {
            this.uiPlayer.drawAnimation(g, 3, 0L, 61 + i * 51, 105, false);
         }

         this.weaponIcons.drawAnimation(g, hero.skillIcons[i], 0L, 64 + i * 51, 108, 0, false);
         if(this.charCursor == i) {
            g.drawString(hero.nameTable[0][this.charCursor] + " " + this.valueLabels[0] + hero.baseStats[this.charCursor], 31, 82, 0);
            drawWrapped(g, hero.labelTable[0][this.charCursor], 165, 37, 222, 15);
         }
      }

      for(int i = 3; i < 11; ++i) {
         if(this.charCursor != i) {
            this.uiPlayer.drawAnimation(g, 3, 0L, 20 + this.gridPositions[i << 1], 57 + this.gridPositions[(i << 1) + 1], false);
         }

         if(hero.learned[i - 3]) {
            if(i == 9) {
               // Cell 9's icon is drawn 2 px lower instead of 4, unlike the other skill cells.
               this.weaponIcons.drawAnimation(g, hero.skillIcons[i], 0L, 20 + this.gridPositions[i << 1] + 3, 57 + this.gridPositions[(i << 1) + 1] + 2, 0, false);
            } else {
               this.weaponIcons.drawAnimation(g, hero.skillIcons[i], 0L, 20 + this.gridPositions[i << 1] + 3, 57 + this.gridPositions[(i << 1) + 1] + 4, 0, false);
            }
         } else {
            g.drawString("?", 20 + this.gridPositions[i << 1] + 3, 57 + this.gridPositions[(i << 1) + 1] + 4, 0);
         }

         if(this.charCursor == i && hero.learned[i - 3]) {
            // The selected learned skill's cell becomes the start point for the flight to a
            // hotkey.
            this.iconX = 20 + this.gridPositions[i << 1] + 4;
            this.iconY = 57 + this.gridPositions[(i << 1) + 1] + 4;
            // A passive skill shows only its description. An active one adds its power, labelled
            // with uiLabels[17] for cell 6 and uiLabels[11] for the others.
            if(hero.passive[this.charCursor - 3]) {
               g.drawString(hero.nameTable[1][this.charCursor - 3] + " " + this.valueLabels[0] + hero.levels[this.charCursor - 3], 37, 82, 0);
               drawWrapped(g, hero.labelTable[1][this.charCursor - 3], 165, 37, 222, 15);
            } else {
               g.drawString(hero.nameTable[1][this.charCursor - 3] + " " + this.valueLabels[0] + hero.levels[this.charCursor - 3], 37, 82, 0);
               if(this.charCursor == 6) {
                  drawWrapped(g, hero.labelTable[1][this.charCursor - 3] + " " + GameScreen.uiLabels[17] + hero.getSkillPower(this.charCursor - 3), 165, 37, 222, 15);
               } else {
                  drawWrapped(g, hero.labelTable[1][this.charCursor - 3] + " " + GameScreen.uiLabels[11] + hero.getSkillPower(this.charCursor - 3), 165, 37, 222, 15);
               }
            }
         }
      }

      if(this.itemHeld && this.equipPos == 2) {
         g.setColor(79, 198, 196);
         // The highlighted hotkey becomes the flight target that moveIcon steers toward.
         this.targetX = 46;
         this.targetY = 152;
      } else {
         g.setColor(16777215);
      }

      if(this.quickSlots[2] != -1) {
         this.weaponIcons.drawAnimation(g, hero.skillIcons[this.quickSlots[2]], 0L, 46, 152, 0, false);
      }

      g.drawString("7" + GameScreen.uiLabels[39], 68, 151, 0);
      if(this.itemHeld && this.equipPos == 3) {
         g.setColor(79, 198, 196);
         this.targetX = 46;
         this.targetY = 190;
      } else {
         g.setColor(16777215);
      }

      if(this.quickSlots[3] != -1) {
         this.weaponIcons.drawAnimation(g, hero.skillIcons[this.quickSlots[3]], 0L, 46, 190, 0, false);
      }

      g.drawString("9" + GameScreen.uiLabels[39], 68, 189, 0);
      // While moving, the held skill's icon flies from its cell to the hotkey. finishMove then
      // drops the held state and starts the sparkle at the hotkey.
      if(this.moving) {
         if(this.equipPos == 3) {
            this.uiPlayer.drawAnimation(g, 4, 0L, 44, 188, false);
         }

         if(this.equipPos == 2) {
            this.uiPlayer.drawAnimation(g, 4, 0L, 44, 150, false);
         }

         this.moveIcon(this.iconX, this.iconY);
         if(this.movingX != 0) {
            this.weaponIcons.drawAnimation(g, hero.skillIcons[this.quickSlots[this.equipPos]], 0L, this.movingX, this.movingY, 0, false);
         }
      }

      if(this.effectActive) {
         long time = System.currentTimeMillis() - baseTime;
         if(this.useEffect) {
            int x = this.targetX + 15;
            int y = this.targetY + 3;
            if(this.effectPlayer2.drawAnimation(g, 1, time, x, y, false) == -1) {
               this.effectActive = false;
               this.useEffect = false;
               return;
            }
         } else {
            // Without useEffect the sparkle plays on every skill cell flagged raised by the last
            // attribute point, and each flag is cleared when its animation ends.
            for(int i = 0; i < hero.raised.length; ++i) {
               if(hero.raised[i]) {
                  int x = 20 + this.gridPositions[i + 3 << 1] + 4;
                  int y = 57 + this.gridPositions[(i + 3 << 1) + 1] + 4;
                  if(this.effectPlayer2.drawAnimation(g, 1, time, x, y, false) == -1) {
                     this.effectActive = false;
                     hero.raised[i] = false;
                  }
               }
            }
         }
      }

   }

   /**
    * Top: the three combine slots. Right: a 2x4 material grid indexed row * 2 + col. Bottom: the
    * three attributes picked in pickingAttribute mode. The learn animation at (40, 72) ends by announcing the
    * skill in hero.lastRecipe.
    */
   private void drawCombine(Graphics g) {
      this.drawPanel(g, 30, 71, 176, 190, false, true);
      this.uiPlayer.drawAnimation(g, 7, 0L, 25, 57, false);
      this.drawTabs(g, 4);
      g.setColor(14404241);
      g.drawLine(40, 168, 150, 168);
      g.drawLine(150, 88, 150, 207);
      g.drawLine(40, 118, 150, 118);
      g.drawString("+", 75, 127, 0);
      g.drawString("+", 108, 127, 0);

      // Material cell index is row * 2 + col: row 2, col 1 is cell 5, drawn at (179, 158). The
      // selected cell's name and description go at the top and bottom of the panel.
      for(int row = 0; row < 4; ++row) {
         for(int col = 0; col < 2; ++col) {
            this.iconX = 154 + col * 25;
            this.iconY = 102 + row * 28;
            this.uiPlayer.drawAnimation(g, 3, 0L, this.iconX, this.iconY, false);
            if(this.gridMode && this.slotCursor == (row << 1) + col && hero.materials[this.slotCursor] != null) {
               g.setColor(-1);
               g.drawString(hero.materials[this.slotCursor].text, 38, 84, 0);
               drawWrapped(g, hero.materials[this.slotCursor].subtitle, 165, 37, 222, 15);
            }

            if(this.slotCursor == (row << 1) + col) {
               this.uiPlayer.drawAnimation(g, 4, 0L, this.iconX, this.iconY, false);
            }

            if(hero.materials[(row << 1) + col] != null) {
               this.weaponIcons.drawAnimation(g, hero.materials[(row << 1) + col].iconId, 0L, this.iconX + 3, this.iconY + 3, 0, false);
            }
         }
      }

      if(this.comboCursor != -1) {
         if(!this.usingItem) {
            g.setColor(-1);
            // The confirm prompt blinks, shown on 4 of every 5 frames.
            if(this.confirming && GameScreen.loopCounter % 5 < 4) {
               g.drawString(GameScreen.uiLabels[44] + GameScreen.uiLabels[1], 45, 87, 0);
               g.drawString(GameScreen.uiLabels[45] + GameScreen.uiLabels[47], 40, 227, 0);
            } else if(!this.confirming && this.comboSlots[0] != -1 && !this.pickingAttribute && this.alreadyLearned) {
               g.drawString(GameScreen.uiLabels[1] + GameScreen.uiLabels[43], 65, 87, 0);
            }

            // While no learn animation runs, the target is the selected combine slot, so a picked
            // attribute flies into it.
            if(!this.animating) {
               if(!this.pickingAttribute) {
                  this.targetX = 20 + this.comboPositions[this.comboCursor << 1];
                  this.targetY = 57 + this.comboPositions[(this.comboCursor << 1) + 1];
               }
            } else if(this.effectPlayer2.drawAnimation(g, 1, System.currentTimeMillis() - baseTime, 40, 72, false) == -1) {
               this.animating = false;
               this.effectPlayer2.reset();
               this.resultShown = true;
               this.confirming = false;
               this.blocking = true;
               addMessage(GameScreen.uiLabels[43] + "[c=0xff0000]" + hero.nameTable[1][hero.lastRecipe] + "[/c] ", 0);
               this.alreadyLearned = false;

               for(int i = 0; i < 3; ++i) {
                  this.comboSlots[i] = -1;
               }

               if(hero.lastRecipe == 4) {
                  hero.hpBonus += hero.levels[4] * 10;
                  hero.magicBonus += hero.levels[4] * 10;
               }
            }

            for(int i = 0; i < 3; ++i) {
               if(this.comboCursor != i) {
                  this.uiPlayer.drawAnimation(g, 3, 0L, 20 + this.comboPositions[i << 1], 57 + this.comboPositions[(i << 1) + 1], false);
               } else {
                  this.uiPlayer.drawAnimation(g, 4, 0L, 20 + this.comboPositions[i << 1], 57 + this.comboPositions[(i << 1) + 1], false);
               }

               if(this.comboCursor != -1 && this.comboSlots[i] != -1) {
                  this.weaponIcons.drawAnimation(g, hero.skillIcons[this.comboSlots[i]], 0L, 20 + this.comboPositions[i << 1] + 3, 57 + this.comboPositions[(i << 1) + 1] + 3, 0, false);
               }
            }
         } else {
            // Preview after the first confirm: the hero sprite plays the recipe's skill animation,
            // clipped to the panel, with its name and description below.
            if(this.heroPlayer != null) {
               this.drawPanel(g, 30, 71, 176, 190, false, false);
               if(!hero.passive[hero.lastRecipe]) {
                  g.setClip(30, 71, 176, 190);
                  // Active skills preview animation skillMap[slot] * 4; passive skills use
                  // animation 0.
                  this.heroPlayer.drawAnimation(g, hero.skillMap[hero.lastRecipe] << 2, System.currentTimeMillis() - baseTime, 120, 159, true);
               } else {
                  this.heroPlayer.drawAnimation(g, 0, System.currentTimeMillis() - baseTime, 120, 159, true);
               }
            }

            g.setColor(-1);
            if(GameScreen.loopCounter % 5 < 4) {
               g.drawString(GameScreen.uiLabels[45] + GameScreen.uiLabels[5], 37, 79, 0);
            }

            g.drawString(hero.nameTable[1][hero.lastRecipe], 37, 187, 0);
            drawWrapped(g, hero.labelTable[1][hero.lastRecipe], 165, 37, 210, 15);
            this.uiPlayer.drawAnimation(g, 24, 0L, 180, 245, false);
         }
      } else {
         for(int i = 0; i < 3; ++i) {
            this.uiPlayer.drawAnimation(g, 3, 0L, 20 + this.comboPositions[i << 1], 57 + this.comboPositions[(i << 1) + 1], false);
         }

         if(this.resultShown) {
            this.weaponIcons.drawAnimation(g, hero.skillIcons[this.comboSlots[11]], 0L, 110, 137, 0, false);
         }

         if(!this.gridMode) {
            g.setColor(-1);
            g.drawString(GameScreen.uiLabels[48] + GameScreen.uiLabels[1], 37, 88, 0);
            drawWrapped(g, GameScreen.uiLabels[49], 165, 37, 217, 15);
         }
      }

      // Attribute row at y 182. Its icons appear only while attributes are being picked, and the
      // selected one is named at the bottom.
      if(!this.usingItem) {
         for(int i = 0; i < 3; ++i) {
            this.uiPlayer.drawAnimation(g, 3, 0L, 20 + this.comboPositions[i << 1], 182, false);
            if(this.attributeCursor == i && this.pickingAttribute) {
               this.uiPlayer.drawAnimation(g, 4, 0L, 20 + this.comboPositions[i << 1], 182, false);
               g.drawString(hero.nameTable[0][i], 37, 229, 0);
            }

            if(this.pickingAttribute) {
               this.weaponIcons.drawAnimation(g, hero.skillIcons[i], 0L, 20 + this.comboPositions[i << 1] + 3, 185, 0, false);
            }
         }
      }

      // The flight of a picked attribute starts from its cell in the attribute row.
      this.iconX = 20 + this.comboPositions[this.attributeCursor << 1];
      this.iconY = 197;
      if(this.moving) {
         this.moveIcon(this.iconX, this.iconY);
         if(this.movingY != 0) {
            this.weaponIcons.drawAnimation(g, hero.skillIcons[this.attributeCursor], 0L, this.movingX, this.movingY, 0, false);
         }
      }

   }

   /**
    * Bag tab: a 4x4 grid from (98, 105) with 25 px columns and 28 px rows, with cell index (row -
    * 1) * 4 + col - 1, plus hotkeys 0 and 1 on the left. The selected cell's position becomes the
    * flight start for assigning a hotkey.
    */
   private void drawBag(Graphics g) {
      this.drawPanel(g, 30, 71, 176, 190, false, true);
      this.uiPlayer.drawAnimation(g, 7, 0L, 25, 57, false);
      this.drawTabs(g, 1);
      this.uiPlayer.drawAnimation(g, 3, 0L, 42, 123, false);
      this.uiPlayer.drawAnimation(g, 3, 0L, 42, 177, false);
      g.setColor(14404241);
      // The down arrow needs more than 16 items and a cursor above the last full row; the up arrow
      // shows once the cursor is past the first page.
      if(hero.bagCount > 16 && this.itemCursor < hero.bagCount - 4 - hero.bagCount % 4 && GameScreen.loopCounter % 5 > 2) {
         this.uiPlayer.drawAnimation(g, 10, 0L, 143, 217, false);
      }

      if(hero.bagCount > 16 && this.itemCursor > 15 && GameScreen.loopCounter % 5 > 2) {
         this.uiPlayer.drawAnimation(g, 9, 0L, 143, 95, false);
      }

      for(int row = 1; row < 5; ++row) {
         for(int col = 1; col < 5; ++col) {
            int x = 98 + (col - 1) * 25;
            int y = 105 + (row - 1) * 28;
            this.uiPlayer.drawAnimation(g, 3, 0L, x - 3, y - 2, false);
            if(hero.bagCount != 0 && hero.bag[(row - 1 << 2) + col - 1] != null) {
               if(this.itemCursor < 16) {
                  if(this.itemCursor == (row - 1 << 2) + col - 1 && this.tabEntered && !this.itemHeld) {
                     this.iconX = x;
                     this.iconY = y;
                     this.uiPlayer.drawAnimation(g, 4, 0L, x - 3, y - 3, false);
                  }

                  this.weaponIcons.drawAnimation(g, hero.bag[(row - 1 << 2) + col - 1].iconId, 0L, x, y, 0, false);
                  g.setColor(16777215);
                  g.drawString("x" + hero.bag[(row - 1 << 2) + col - 1].quantity, x, y + 11, 0);
               } else {
                  // Past the first page the grid scrolls one row at a time.
                  int index = (this.itemCursor / 4 - 3 << 2) + (row - 1 << 2) + col - 1;
                  if(this.itemCursor == index && this.tabEntered && !this.itemHeld) {
                     this.iconX = x;
                     this.iconY = y;
                     this.uiPlayer.drawAnimation(g, 4, 0L, x - 3, y - 3, false);
                  }

                  if(hero.bag[index] != null) {
                     this.weaponIcons.drawAnimation(g, hero.bag[index].iconId, 0L, x, y, 0, false);
                     g.setColor(16777215);
                     g.drawString("x" + hero.bag[index].quantity, x + 10, y + 10, 0);
                  }
               }
            }
         }
      }

      // The selected item's name and description show only once the tab is entered and the cursor
      // is inside the bag.
      if(this.tabEntered && this.itemCursor < hero.bagCount) {
         g.setColor(16777215);
         g.drawString(hero.bag[this.itemCursor].text, 88, 82, 0);
         if(hero.bag[this.itemCursor].subtitle != null) {
            drawWrapped(g, hero.bag[this.itemCursor].subtitle, 165, 36, 221, 15);
         }
      }

      // The highlighted hotkey slot is the flight target and the place where the sparkle plays
      // afterwards.
      if(this.itemHeld && this.equipPos == 0) {
         this.targetX = 43;
         this.targetY = 123;
         g.setColor(79, 198, 196);
         this.uiPlayer.drawAnimation(g, 4, 0L, this.targetX - 1, this.targetY, false);
      } else {
         g.setColor(16777215);
      }

      if(this.quickSlots[0] != -1) {
         this.weaponIcons.drawAnimation(g, hero.bag[this.quickSlots[0]].iconId, 0L, 45, 126, 0, false);
         g.drawString(hero.bag[this.quickSlots[0]].text, 38, 147, 0);
      }

      g.drawString("1" + GameScreen.uiLabels[39], 40, 105, 0);
      if(this.itemHeld && this.equipPos == 1) {
         this.targetX = 43;
         this.targetY = 177;
         g.setColor(79, 198, 196);
         this.uiPlayer.drawAnimation(g, 4, 0L, this.targetX - 1, this.targetY, false);
      } else {
         g.setColor(16777215);
      }

      if(this.quickSlots[1] != -1) {
         this.weaponIcons.drawAnimation(g, hero.bag[this.quickSlots[1]].iconId, 0L, 45, 180, 0, false);
         g.drawString(hero.bag[this.quickSlots[1]].text, 38, 201, 0);
      }

      g.drawString("3" + GameScreen.uiLabels[39], 40, 162, 0);
      // While moving, the item's icon flies from its bag cell to the hotkey slot; finishMove ends
      // the hold.
      if(this.moving) {
         if(this.equipPos == 1) {
            this.uiPlayer.drawAnimation(g, 4, 0L, 42, 176, false);
         }

         if(this.equipPos == 0) {
            this.uiPlayer.drawAnimation(g, 4, 0L, 42, 122, false);
         }

         this.moveIcon(this.iconX + 1, this.iconY + 1);
         if(this.movingX != 0) {
            this.weaponIcons.drawAnimation(g, hero.bag[this.quickSlots[this.equipPos]].iconId, 0L, this.movingX, this.movingY, 0, false);
         }
      }

      if(this.effectActive && this.effectPlayer2.drawAnimation(g, 1, System.currentTimeMillis() - baseTime, this.targetX + 15, this.targetY + 3, false) == -1) {
         this.effectActive = false;
      }

   }

   /**
    * Gear tab: the five equipped slots on the left, and on the right a 2x4 grid of the items that
    * fit the selected slot. For a focused candidate, each of the six stats that either item has
    * shows an arrow and the absolute difference.
    */
   private void drawGear(Graphics g) {
      this.drawPanel(g, 30, 71, 176, 190, false, true);
      this.uiPlayer.drawAnimation(g, 7, 0L, 25, 57, false);
      this.uiPlayer.drawAnimation(g, 18, 0L, 20, 57, false);
      this.drawTabs(g, 2);
      g.setColor(14404241);
      g.drawLine(145, 82, 145, 212);
      g.drawLine(40, 212, 200, 212);

      for(int slot = 0; slot < 5; ++slot) {
         this.iconX = 20 + this.slotPositions[slot << 1];
         this.iconY = 57 + this.slotPositions[(slot << 1) + 1];
         if(!this.slotFocus && this.equipSlot == slot) {
            g.setColor(16777215);
            this.targetX = this.iconX + 1;
            this.targetY = this.iconY + 1;
            if(this.tabEntered) {
               this.uiPlayer.drawAnimation(g, 4, 0L, this.iconX, this.iconY, false);
            }

            if(hero.slots[slot] != null) {
               g.drawString(hero.slots[slot].text, 148, 82, 0);
               drawWrapped(g, hero.slots[slot].subtitle, 165, 37, 213, 15);
            }
         }

         if(hero.slots[slot] != null) {
            this.weaponIcons.drawAnimation(g, hero.slots[slot].iconId, 0L, this.iconX + 3, this.iconY + 3, 0, false);
         } else if(hero.slotCounts[slot] == 0) {
            g.drawString(GameScreen.uiLabels[40], this.iconX + 2, this.iconY + 3, 0);
         }
      }

      for(int row = 0; row < 4; ++row) {
         for(int col = 0; col < 2; ++col) {
            this.iconX = 154 + col * 25;
            this.iconY = 102 + row * 28;
            this.uiPlayer.drawAnimation(g, 3, 0L, this.iconX, this.iconY, false);
            if(this.equipSlot != -1) {
               if(this.itemSlot < 8) {
                  if(this.itemSlot == (row << 1) + col) {
                     if(this.slotFocus) {
                        this.uiPlayer.drawAnimation(g, 4, 0L, this.iconX, this.iconY, false);
                        Equipment candidate = hero.slotItems[this.equipSlot][(row << 1) + col];
                        Equipment current = hero.slots[this.equipSlot];

                        // Show an up/down arrow and the difference for every stat either item has.
                        for(int stat = 0; stat < 6; ++stat) {
                           short oldValue;
                           if(current != null && current.baseStats[stat] != 0) {
                              oldValue = current.baseStats[stat];
                           } else {
                              oldValue = 0;
                           }

                           short newValue;
                           if(candidate.baseStats[stat] != 0) {
                              newValue = candidate.baseStats[stat];
                           } else {
                              newValue = 0;
                           }

                           if(candidate.baseStats[stat] != 0 || current != null && current.baseStats[stat] != 0) {
                              int x;
                              int y;
                              switch(stat) {
                              case 0:
                                 x = 43;
                                 y = 194;
                                 break;
                              case 1:
                                 x = 58;
                                 y = 210;
                                 break;
                              case 2:
                                 x = 113;
                                 y = 194;
                                 break;
                              case 3:
                                 x = 38;
                                 y = 120;
                                 break;
                              case 4:
                                 x = 125;
                                 y = 210;
                                 break;
                              case 5:
                                 x = 113;
                                 y = 120;
                                 break;
                              default:
                                 x = 0;
                                 y = 0;
                                 break;
                              }

                              // Frame 20 marks a gain and 19 a loss. The difference is drawn in up
                              // to three digits: going from 12 to 30 draws an up arrow and "18".
                              if(newValue > oldValue) {
                                 this.uiPlayer.drawAnimation(g, 20, 0L, x, y, false);
                              } else if(newValue < oldValue) {
                                 this.uiPlayer.drawAnimation(g, 19, 0L, x, y, false);
                              }

                              if(Math.abs(newValue - oldValue) >= 100) {
                                 this.numberPlayer.drawAnimation(g, Math.abs(newValue - oldValue) / 100, 0L, x + 8, y, false);
                                 this.numberPlayer.drawAnimation(g, Math.abs(newValue - oldValue) / 10 % 10, 0L, x + 16, y, false);
                                 this.numberPlayer.drawAnimation(g, Math.abs(newValue - oldValue) % 10, 0L, x + 24, y, false);
                              } else if(Math.abs(newValue - oldValue) >= 10) {
                                 this.numberPlayer.drawAnimation(g, Math.abs(newValue - oldValue) / 10, 0L, x + 8, y, false);
                                 this.numberPlayer.drawAnimation(g, Math.abs(newValue - oldValue) % 10, 0L, x + 16, y, false);
                              } else {
                                 this.numberPlayer.drawAnimation(g, Math.abs(newValue - oldValue) % 10, 0L, x + 8, y, false);
                              }
                           }
                        }
                     }

                     // Confirming in the list flies the candidate's icon to the gear slot, and
                     // finishMove then equips it.
                     if(this.moving) {
                        this.moveIcon(this.iconX + 1, this.iconY + 1);
                        if(this.movingX != 0 && hero.slotItems[this.equipSlot][(row << 1) + col] != null) {
                           this.weaponIcons.drawAnimation(g, hero.slotItems[this.equipSlot][(row << 1) + col].iconId, 0L, this.movingX, this.movingY, 0, false);
                        }
                     }
                  } else {
                     g.setColor(16777215);
                  }

                  if(hero.slotItems[this.equipSlot][(row << 1) + col] != null) {
                     this.weaponIcons.drawAnimation(g, hero.slotItems[this.equipSlot][(row << 1) + col].iconId, 0L, this.iconX + 3, this.iconY + 3, 0, false);
                  }
               } else {
                  if(this.itemSlot == (this.itemSlot / 2 - 1 << 1) + (row - 1 << 1) + col - 1 && hero.slotItems[this.equipSlot][this.itemSlot] != null) {
                     if(this.slotFocus) {
                        this.uiPlayer.drawAnimation(g, 4, 0L, this.iconX, this.iconY, false);
                     }

                     if(this.moving) {
                        this.moveIcon(this.iconX + 1, this.iconY + 1);
                        if(this.movingX != 0 && hero.slotItems[this.equipSlot][(this.itemSlot / 2 - 1 << 1) + (row << 1) + col] != null) {
                           this.weaponIcons.drawAnimation(g, hero.slotItems[this.equipSlot][(this.itemSlot / 2 - 1 << 1) + (row - 1 << 1) + col - 1].iconId, 0L, this.movingX, this.movingY, 0, false);
                        }
                     }
                  } else {
                     g.setColor(16777215);
                  }

                  if(hero.slotItems[this.equipSlot][(this.itemSlot / 2 - 1 << 1) + (row - 1 << 1) + col - 1] != null) {
                     this.weaponIcons.drawAnimation(g, hero.slotItems[this.equipSlot][(this.itemSlot / 2 - 1 << 1) + (row - 1 << 1) + col - 1].iconId, 0L, this.iconX + 3, this.iconY + 3, 0, false);
                  }
               }
            }
         }

         if(this.slotFocus) {
            g.drawString(hero.slotItems[this.equipSlot][this.itemSlot].text, 148, 82, 0);
            if(hero.slotItems[this.equipSlot][this.itemSlot].subtitle != null) {
               drawWrapped(g, hero.slotItems[this.equipSlot][this.itemSlot].subtitle, 165, 37, 213, 15);
            }
         }

         if(this.effectActive && this.effectPlayer2.drawAnimation(g, 1, System.currentTimeMillis() - baseTime, this.targetX + 15, this.targetY + 3, false) == -1) {
            this.effectActive = false;
         }
      }

   }

   /**
    * Highlights the selected tab among seven spaced 25 px apart from x 30, then draws frame 22
    * over the tab row.
    */
   private void drawTabs(Graphics g, int selected) {
      for(int i = 0; i < this.menuTitles.length; ++i) {
         if(i == selected) {
            this.uiPlayer.drawAnimation(g, 6, 0L, 30 + i * 25, 57, false);
         }
      }

      this.uiPlayer.drawAnimation(g, 22, 0L, 25, 57, false);
   }

   /**
    * Draws an outlined panel with a top-to-bottom gradient. Colour steps are kept in thousandths
    * so integer maths can spread them over height - 2 rows, which means height must be greater
    * than 2. For height 190 the red step is 17000 / 188 = 90, so the last row is 20 - 16920 / 1000
    * = 4.
    */
   public final void drawPanel(Graphics g, int x, int y, int width, int height, boolean leftButton, boolean rightButton) {
      g.setColor(14404241);
      g.drawRect(x, y, width - 2, height - 2);
      // Vertical gradient from (20, 109, 184) down to (3, 16, 73).
      int redStep = 17000 / (height - 2);
      int greenStep = 93000 / (height - 2);
      int blueStep = 111000 / (height - 2);

      for(int i = 0; i < height - 1; ++i) {
         g.setColor(20 - redStep * i / 1000, 109 - greenStep * i / 1000, 184 - blueStep * i / 1000);
         g.drawLine(x, y + 1 + i, x + width, y + 1 + i);
      }

      this.drawCorners(g, x, y, width, height);
      if(leftButton) {
         this.uiPlayer.drawAnimation(g, 23, 0L, x + 5, y + height - 20, false);
      }

      if(rightButton) {
         this.uiPlayer.drawAnimation(g, 24, 0L, x + width - 30, y + height - 20, false);
      }

   }

   /**
    * Corner frames 12 to 15: top-left, bottom-left, top-right and bottom-right.
    */
   private void drawCorners(Graphics g, int x, int y, int width, int height) {
      this.uiPlayer.drawAnimation(g, 12, 0L, x, y, false);
      this.uiPlayer.drawAnimation(g, 13, 0L, x, y + height, false);
      this.uiPlayer.drawAnimation(g, 14, 0L, x + width, y, false);
      this.uiPlayer.drawAnimation(g, 15, 0L, x + width, y + height, false);
   }

   /**
    * Moves the flying icon one frame toward targetX and targetY, a fifth of the distance from the
    * start each time, and snaps to the target within 6 px. From (100, 120) to (46, 152) the steps
    * are 10 and -6, and both axes arrive on the fifth call: x 90, 80, 70, 60, 50 snaps to 46, and
    * y 150 snaps to 152. finishMove then runs on that same call.
    */
   private void moveIcon(int startX, int startY) {
      int stepX = (startX - this.targetX) / 5;
      int stepY = (startY - this.targetY) / 5;
      if(this.movingX == 0) {
         this.movingX = startX;
      }

      if(this.movingY == 0) {
         this.movingY = startY;
      }

      if(this.moveSteps == 0) {
         this.moveSteps = 1;
      }

      if(this.movingX != this.targetX) {
         this.movingX -= stepX;
      }

      if(Math.abs(this.movingX - this.targetX) <= 6) {
         this.movingX = this.targetX;
      }

      if(this.movingY != this.targetY) {
         this.movingY -= stepY;
      }

      if(Math.abs(this.movingY - this.targetY) <= 6) {
         this.movingY = this.targetY;
      }

      // A flight more than 320 px off vertically is snapped straight to the target.
      if(Math.abs(this.movingY - this.targetY) > 320) {
         this.movingY = this.targetY;
      }

      if(this.movingX == this.targetX && this.movingY == this.targetY) {
         ++this.moveSteps;
      }

      if(this.moveSteps > 1) {
         this.finishMove();
      }

   }

   /**
    * Completes the flight for the current tab. Gear equips the candidate and leaves the list, bag
    * and skills drop the held item and start the sparkle, and combine leaves attribute picking.
    * The flight state and effectPlayer2 are then reset so the next sparkle starts from its first
    * frame.
    */
   private void finishMove() {
      if(this.menuState == 2) {
         this.slotFocus = false;
         hero.equipItem(hero.slotItems[this.equipSlot][this.itemSlot]);
         this.itemSlot = 0;
         this.effectActive = true;
      } else if(this.menuState != 1 && this.menuState != 3) {
         if(this.menuState == 4) {
            this.pickingAttribute = false;
            this.attributeCursor = 0;
         }
      } else {
         this.itemHeld = false;
         this.effectActive = true;
      }

      this.moveSteps = 0;
      this.moving = false;
      this.movingX = 0;
      this.movingY = 0;
      this.effectPlayer2.reset();
   }

   /**
    * The shop grid uses the same 16-cell scrolling window as the bag. The price shown is price *
    * quantity, drawn in red when it exceeds the gold in stats[7].
    */
   private void drawShop(Graphics g) {
      this.drawPanel(g, 30, 57, 176, 210, false, true);
      g.setColor(-1);
      this.uiPlayer.drawAnimation(g, 11, 0L, 120, 185, false);
      g.drawString("" + hero.stats[7], 140, 187, 0);
      g.drawString(GameScreen.uiLabels[38], 35, 77, 0);
      g.drawString(GameScreen.uiLabels[112], 35, 137, 0);
      // The down arrow shows while a lower row exists past the cursor; the up arrow shows once the
      // list has scrolled.
      if(itemList.length > 16 && this.itemCursor < itemList.length - itemList.length % 4 && GameScreen.loopCounter % 5 > 2 && (itemList.length % 4 != 0 || this.itemCursor < itemList.length - 4)) {
         this.uiPlayer.drawAnimation(g, 10, 0L, 200, 167, false);
      }

      if(itemList.length > 16 && this.itemCursor > 15 && GameScreen.loopCounter % 5 > 2) {
         this.uiPlayer.drawAnimation(g, 9, 0L, 200, 85, false);
      }

      g.setColor(14404241);
      g.drawLine(85, 62, 85, 202);

      for(int row = 1; row < 5; ++row) {
         for(int col = 1; col < 5; ++col) {
            this.iconX = 95 + (col - 1) * 25;
            this.iconY = 72 + (row - 1) * 28;
            this.uiPlayer.drawAnimation(g, 3, 0L, this.iconX, this.iconY, false);
            if(itemList.length > (row - 1 << 2) + col - 1 && itemList[(row - 1 << 2) + col - 1] != null) {
               if(this.itemCursor < 16) {
                  if(this.itemCursor == (row - 1 << 2) + col - 1) {
                     this.uiPlayer.drawAnimation(g, 4, 0L, this.iconX, this.iconY, false);
                  }

                  this.weaponIcons.drawAnimation(g, itemList[(row - 1 << 2) + col - 1].iconId, 0L, this.iconX + 3, this.iconY + 3, 0, false);
               } else {
                  // Same scrolling window as the bag. Cells past the end of the stock end the row
                  // early.
                  int index = (this.itemCursor / 4 - 3 << 2) + (row - 1 << 2) + col - 1;
                  if(index >= itemList.length) {
                     break;
                  }

                  if(this.itemCursor == index) {
                     this.uiPlayer.drawAnimation(g, 4, 0L, this.iconX, this.iconY, false);
                  }

                  if(itemList[index] != null) {
                     this.weaponIcons.drawAnimation(g, itemList[index].iconId, 0L, this.iconX + 3, this.iconY + 3, 0, false);
                  }
               }
            }
         }
      }

      if(this.itemCursor < itemList.length && this.itemCursor != -1) {
         g.setColor(16777215);
         g.setFont(Constants.defaultFont);
         g.drawString(itemList[this.itemCursor].text, 36, 207, 0);
         if(itemList[this.itemCursor].subtitle != null) {
            drawWrapped(g, itemList[this.itemCursor].subtitle, 165, 35, 222, 15);
         }
      }

      g.setColor(16777215);
      g.drawString("" + this.quantity, 45, 102, 0);
      if(this.itemCursor != -1) {
         // The price is drawn in red when price * quantity exceeds the gold in stats[7].
         if(itemList[this.itemCursor].price * this.quantity > hero.stats[7]) {
            g.setColor(16711680);
         }

         g.drawString("" + itemList[this.itemCursor].price * this.quantity, 35, 157, 0);
      }

   }

   /**
    * Three lines per page, 18 px apart from y 263. While typing, lines above typeLine are drawn
    * whole and typeLine is drawn up to typeIndex characters. A speaker other than -1 adds a
    * label from ScriptManager.speakerNames.
    */
   private void drawDialog(Graphics g) {
      // A dialog is drawn only while one is loaded and dialogLine is valid, in a 60 px panel at
      // the bottom of the screen.
      if(this.dialog != null && this.dialogLine >= 0) {
         g.setFont(Constants.defaultFont);
         this.drawPanel(g, 0, 260, 240, 60, false, false);
         g.setColor(-1);
         if(!this.dialogTyping) {
            for(int i = 0; i < 3; ++i) {
               int index;
               if((index = this.dialogPage * 3 + i) < this.dialog.children[this.dialogLine].lines.length && this.dialogLine < this.dialog.children.length) {
                  this.dialog.children[this.dialogLine].lines[index].drawText(g, 5, 263 + i * 18, 0);
               }
            }
         } else {
            // While typing, the current line is shown only up to the typed character.
            for(int i = 0; i < this.typeLine + 1; ++i) {
               int index;
               if((index = this.dialogPage * 3 + i) < this.dialog.children[this.dialogLine].lines.length && this.dialogLine < this.dialog.children.length) {
                  if(i == this.typeLine) {
                     TaggedText line = this.dialog.children[this.dialogLine].lines[index];
                     line.drawText(g, line.text.substring(0, this.typeIndex), 0, 5, 263 + i * 18, 0);
                  } else {
                     this.dialog.children[this.dialogLine].lines[index].drawText(g, 5, 263 + i * 18, 0);
                  }
               }
            }
         }

         if(this.dialog.children[this.dialogLine].speaker != -1) {
            OutlinedText.drawOutlinedText(g, -1, 0, 0, ScriptManager.speakerNames[this.dialog.children[this.dialogLine].speaker], 7, 240, 0);
         }

      }
   }

   /**
    * Clears to black, renders the tile map and resets the clip to the full screen. Outside
    * encounters and mode 6 it also draws actor overlays, for non-solid actors in view and for kind
    * 12 actors wherever they are. An exception from one actor is logged and the remaining actors
    * are still drawn.
    */
   private void drawWorld(Graphics g, boolean battle) {
      this.lastTick = System.currentTimeMillis() - baseTime;
      g.setColor(0);
      g.fillRect(0, 0, 240, 320);
      this.tileMap.render(g, battle);
      g.setClip(0, 0, 240, 320);
      if(this.encounter == null && mode != 6) {
         this.lastTick = System.currentTimeMillis() - baseTime;
         this.pickupNearby = false;

         for(int i = 0; i < actorCount; ++i) {
            try {
               if(actors[i] != null && (!actors[i].solid && this.inView(actors[i]) || actors[i].kind == 12)) {
                  int x = actors[i].stats[17] - TileMap.cameraX;
                  int y = actors[i].stats[18] - TileMap.cameraY;
                  actors[i].drawOverlay(g, x, y);
               }
            } catch (Exception e) {
               Mid.printError(e);
            }
         }

         if(this.showTitle) {
            if(System.currentTimeMillis() - baseTime - this.titleStart >= 300L) {
               if(currentSceneId != -1 && GameScreen.uiLabels[currentSceneId + 77] != null) {
                  this.drawPanel(g, 60, 77, 120, 40, false, false);
                  OutlinedText.drawOutlinedText(g, 6571337, 16777215, 16777215, GameScreen.uiLabels[currentSceneId + 77], 120, 87, Graphics.TOP | Graphics.HCENTER);
               }

               if(System.currentTimeMillis() - baseTime - this.titleStart > 1500L) {
                  this.showTitle = false;
               }
            }
         }
      }

   }

   /**
    * Experience needed to pass a level: 3L^3 + 36L^2 + 63L + 30. Level 1 needs 132 and level 2
    * needs 324.
    */
   public static int expForLevel(int level) {
      return level * level * level * 3 + level * level * 36 + level * 63 + 30;
   }

   /**
    * Typing restarts from the first line of the current page with no characters shown.
    */
   private void restartTyping() {
      this.dialogTyping = true;
      this.typeLine = 0;
      this.typeIndex = 0;
   }

   /**
    * A trigger fires when the hero, or the block at hero.activeSlot, overlaps it, and it stays
    * used until the actor that fired it no longer overlaps. Keys "98" and "97" also fire once
    * Hero2.finished is set; "97" fires forced.
    */
   private void updateTriggers() {
      if(actors != null) {
         for(int i = 0; i < actors.length; ++i) {
            if(actors[i] != null && actors[i].kind == 8) {
               if(!((Trigger)actors[i]).used) {
                  if(hero.getFootRect().intersects(actors[i].getBoundsRect())) {
                     this.runTrigger((Trigger)actors[i], hero, false);
                  }

                  // The block at hero.activeSlot is treated as a Trigger2; it fires triggers only
                  // while pendingDepth is 0 or more.
                  if(hero.activeSlot >= 0 && hero.pendingDepth >= 0 && ((Trigger2)actors[hero.activeSlot]).getFootRect().intersects(actors[i].getBoundsRect())) {
                     this.runTrigger((Trigger)actors[i], (Trigger2)actors[hero.activeSlot], false);
                  }

                  if(((Trigger)actors[i]).key.compareTo("98") == 0 && Hero2.finished) {
                     this.runTrigger((Trigger)actors[i], hero, false);
                  }

                  if(((Trigger)actors[i]).key.compareTo("97") == 0 && Hero2.finished) {
                     this.runTrigger((Trigger)actors[i], hero, true);
                  }
               } else {
                  if(!hero.getFootRect().intersects(actors[i].getBoundsRect())) {
                     releaseTrigger((Trigger)actors[i], hero);
                  }

                  if(hero.activeSlot >= 0 && hero.pendingDepth >= 0 && !((Trigger2)actors[hero.activeSlot]).getFootRect().intersects(actors[i].getBoundsRect())) {
                     releaseTrigger((Trigger)actors[i], actors[hero.activeSlot]);
                  }
               }
            }
         }
      }

   }

   /**
    * Makes every trigger whose key is in flagTable non-solid, so runTrigger no longer skips it.
    */
   public static void refreshFlags() {
      for(int i = 0; i < actorCount; ++i) {
         if(actors[i] != null && actors[i].kind == 8 && hero.flagTable.containsKey("" + ((Trigger)actors[i]).key)) {
            actors[i].solid = false;
         }
      }

   }

   /**
    * Only the actor recorded in usedBy can free the trigger, so the hero leaving does not reset a
    * trigger held by the block.
    */
   private static void releaseTrigger(Trigger trigger, Actor actor) {
      if(trigger.usedBy.equals(actor)) {
         trigger.used = false;
      }

   }

   /**
    * Solid triggers are ignored unless forced. A once trigger runs once per key: after it runs,
    * its key is stored in triggerTable with triggerKind as the value, and later unforced runs skip it.
    * Forced runs always act but record nothing. Every run ends with the trigger marked used by
    * actor, except triggerKind 10, which returns early and is therefore checked again on every update.
    */
   private void runTrigger(Trigger trigger, Actor actor, boolean force) {
      if(trigger.solid && !force) {
         return;
      }

      if(!trigger.once || !hero.triggerTable.containsKey(trigger.key) || force) {
         switch(trigger.triggerKind) {
         case 2:
            ((EventObject)SceneLoader.sprites.elementAt(trigger.targetIds[0])).direction = 0;
            break;
         case 3:
            // Kind 3 starts an encounter: update sees battleIndex on the next tick and builds the
            // Animator.
            this.battleIndex = trigger.value;
            break;
         case 4:
            // Kind 4 runs the script with the trigger's value.
            ScriptManager.scriptId = trigger.value;
            ScriptManager.resumeScript();
            break;
         case 5:
            // Trigger kind 5 locks the camera and records each target spawner's recordIndex in
            // tileMap.pendingSpawners. Once that set is empty, update unlocks the camera and opens
            // the trigger whose key equals pendingTrigger.label.
            this.tileMap.pendingSpawners = new Hashtable();

            for(int i = 0; i < trigger.targetIds.length; ++i) {
               ((Spawner)SceneLoader.sprites.elementAt(trigger.targetIds[i])).setSolid(false);
               this.tileMap.pendingSpawners.put("" + ((Spawner)SceneLoader.sprites.elementAt(trigger.targetIds[i])).recordIndex, "");
            }

            TileMap.setLocked(true);
            this.pendingTrigger = trigger;
            break;
         case 7:
            // Kinds 7 and 8 make their target sprites solid or not solid; negative target ids are
            // skipped. refreshDoors replays them on enter.
            for(int i = 0; i < trigger.targetIds.length; ++i) {
               if(trigger.targetIds[i] >= 0) {
                  ((EventObject)SceneLoader.sprites.elementAt(trigger.targetIds[i])).setSolid(true);
               }
            }
            break;
         case 8:
            for(int i = 0; i < trigger.targetIds.length; ++i) {
               if(trigger.targetIds[i] >= 0) {
                  ((EventObject)SceneLoader.sprites.elementAt(trigger.targetIds[i])).setSolid(false);
               }
            }
            break;
         case 10:
            // Save point: restores HP/MP and writes the save on confirm.
            if(GameScreen.pressedKey == 8 || GameScreen.pressedKey == 512) {
               GameScreen.pressedKey = -1;
               hero.stats[0] = hero.getPower();
               hero.stats[2] = hero.getMagic();
               if(this.saveGame(0)) {
                  addMessage(GameScreen.uiLabels[21] + GameScreen.uiLabels[113], 0);
                  return;
               }

               addMessage(GameScreen.uiLabels[21] + GameScreen.uiLabels[114], 0);
            }

            // Every kind 10 path returns here, so a save point is never recorded in triggerTable
            // and never marked used.
            return;
         default:
            break;
         }

         if(trigger.once && !force) {
            hero.triggerTable.put(trigger.key, "" + trigger.triggerKind);
         }
      }

      trigger.used = true;
      trigger.usedBy = actor;
   }

   /**
    * Returns false when no dialog is active, letting update go on to movement and menu input. A
    * new dialog is loaded from ScriptManager.dialogs when dialogId is set. With a dialog active,
    * confirm finishes the typing, then moves to the next page, then to the next child. After the
    * last one it ends the dialog.
    */
   private boolean updateDialog() {
      this.updateTriggers();
      if(this.dialog == null) {
         if(ScriptManager.dialogId != -1) {
            this.dialog = (DialogNode)ScriptManager.dialogs.get(String.valueOf(ScriptManager.dialogId));
            this.dialogLine = 0;
            this.dialogPage = 0;
            this.dialogPageCount = (this.dialog.children[this.dialogLine].lines.length - 1) / 3 + 1;
            this.restartTyping();
            // The key that opened the dialog is consumed so it does not also skip the first page.
            GameScreen.pressedKey = -1;
         }

         return false;
      }

      if(GameScreen.pressedKey == 8 || GameScreen.pressedKey == 0x200) {
         if(this.dialogTyping) {
            this.dialogTyping = false;
         } else if(this.dialogPage < this.dialogPageCount - 1) {
            ++this.dialogPage;
            this.restartTyping();
         } else if(this.dialogLine < this.dialog.children.length - 1) {
            ++this.dialogLine;
            this.dialogPage = 0;
            this.dialogPageCount = (this.dialog.children[this.dialogLine].lines.length - 1) / 3 + 1;
            this.restartTyping();
         } else if(this.encounter != null) {
            this.dialog = null;
            this.encounter.textIndex = -1;
         } else {
            this.dialog = null;
            ScriptManager.dialogId = -1;
            ++ScriptManager.stepIndex;
            ScriptManager.runStep();
         }

         GameScreen.pressedKey = -1;
      }

      return true;
   }

   /**
    * Reveals one more character when more than 10 ms of game time has passed. At the end of a line
    * it moves to the next line on the page, up to three lines. After the last line of the page, or
    * of the child, typing stops. Errors are logged and leave the state as it was.
    */
   private void advanceTyping() {
      try {
         this.nowTick = System.currentTimeMillis() - baseTime;
         if(this.nowTick - this.lastTick > 10L) {
            ++this.typeIndex;
            TaggedText line = this.dialog.children[this.dialogLine].lines[this.dialogPage * 3 + this.typeLine];
            if(this.typeIndex == line.text.length()) {
               if(this.typeLine < 2 && this.dialogPage * 3 + this.typeLine + 1 < this.dialog.children[this.dialogLine].lines.length) {
                  ++this.typeLine;
               } else {
                  this.dialogTyping = false;
               }

               this.typeIndex = 0;
            }

            this.lastTick = this.nowTick;
         }
      } catch (Exception e) {
         Mid.printError(e);
      }

   }

   /**
    * Unforced, so the camera follows only a player-controlled actor that is moving in cameraMode
    * 0.
    */
   public final void focusOn(Actor actor) {
      this.focusCamera(actor, false);
   }

   /**
    * Centres the 240x320 view on the actor and clamps it to the map. It does nothing while the
    * camera is locked. Unless forced, it moves only in cameraMode 0 while the actor is
    * playerControlled with steps left. The upper clamps are applied last, so a map smaller than the screen ends with a
    * negative camera position.
    */
   private void focusCamera(Actor actor, boolean force) {
      if(TileMap.locked) {
         return;
      }

      if(force || cameraMode == 0 && actor.playerControlled && actor.moveSteps > 0) {
         // The actor goes to the screen centre, then the view is clamped. An actor at (100, 500)
         // on a 640x960 map gives camera (0, 340), because x -20 is clamped to 0.
         TileMap.cameraX = actor.stats[17] - 120;
         TileMap.cameraY = actor.stats[18] - 160;
         if(TileMap.cameraX < 0) {
            TileMap.cameraX = 0;
         }

         if(TileMap.cameraY < 0) {
            TileMap.cameraY = 0;
         }

         if(TileMap.cameraX > this.tileMap.pixelWidth - 240) {
            TileMap.cameraX = this.tileMap.pixelWidth - 240;
         }

         if(TileMap.cameraY > this.tileMap.pixelHeight - 320) {
            TileMap.cameraY = this.tileMap.pixelHeight - 320;
         }

         TileMap.redraw = true;
      }

   }

   /**
    * If skill 7 is learned and its timer is idle, it starts: the hero becomes invincible, timers 4
    * and 5 are set to now, and HP and MP are refilled. Otherwise a list is shown, and any answer
    * other than -1 resets the game: sceneState 6 makes the main loop do it after this tick, since
    * the walk or update that called this still runs on the current scene.
    */
   public final void onHeroDeath() {
      if(hero.learned[7] && hero.timers[5] == 0L) {
         hero.setAction((byte)0);
         hero.invincible = true;
         hero.timers[4] = System.currentTimeMillis() - baseTime;
         hero.timers[5] = hero.timers[4];
         hero.stats[0] = hero.getPower();
         hero.stats[2] = hero.getMagic();
         return;
      }

      if(ScrollList.showList(0, 0, null, GameScreen.uiLabels[117], Constants.defaultFont, this.owner, 4) != -1) {
         this.owner.setSceneState((byte)6, GameScreen.gameClock);
      }

   }

   /**
    * Handles one tick. Mode 6 turns into 0 and mode -1 does nothing. Next comes the message queue:
    * a shown message takes all input except in the non-blocking menu. Only after that does the
    * mode's own logic run. A scene change requested through stageId starts only at the end of mode
    * 0 handling.
    */
   public final void update() {
      // The pause stops only mode 0, so the menu opened over the paused world still takes input.
      if(this.paused && mode == 0) {
         return;
      }

      if(mode == 6) {
         this.setMode(0);
         return;
      }

      if(mode == -1) {
         return;
      }

      // One queued message is taken at a time, and only when none is showing.
      if(this.pendingText == null && messageQueue.size() > 0) {
         this.pendingText = (TaggedText[])messageQueue.elementAt(0);
         messageQueue.removeElementAt(0);
      }

      if(this.pendingText != null) {
         if(mode == 2 && !this.blocking) {
            this.updateMenu();
            return;
         }

         // Keys 8, 512 and 32768 dismiss a message, but not while a dialog is open. With the queue
         // empty and a script branch active, the dismissal also advances the script.
         if(GameScreen.pressedKey == 8 || GameScreen.pressedKey == 512 || GameScreen.pressedKey == 32768) {
            if(this.dialog != null) {
               return;
            }

            this.blocking = false;
            this.pendingText = null;
            if(messageQueue.size() == 0 && ScriptManager.branchIndex != -1) {
               ++ScriptManager.stepIndex;
               ScriptManager.runStep();
            }

            GameScreen.pressedKey = -1;
         }

         return;
      }

      // Key 16384 leaves the shop and drops its stock list.
      if(GameScreen.pressedKey == 16384 && mode == 1) {
         this.setMode(0);
         itemList = null;
         this.closeMenu(false);
         GameScreen.pressedKey = -1;
         return;
      }

      switch(mode) {
      case 0:
         // Keys 65536 and 131072 are consumed in mode 0 and do nothing else this tick.
         if(GameScreen.pressedKey == 65536) {
            GameScreen.pressedKey = -1;
            break;
         }

         if(GameScreen.pressedKey == 131072) {
            GameScreen.pressedKey = -1;
            break;
         }

         // All spawners of a locked room are gone: open its door and release the camera.
         if(TileMap.locked && this.tileMap.pendingSpawners.isEmpty()) {
            for(int i = 0; i < actorCount; ++i) {
               Actor actor;
               String key;
               if((actor = actors[i]) != null && actor.kind == 8 && (key = ((Trigger)actor).key) != null && key.equals(this.pendingTrigger.label)) {
                  actor.solid = false;
                  break;
               }
            }

            TileMap.setLocked(false);
            this.focusCamera(hero, true);
         }

         // While a script text is showing, it takes all the input and the world does not update.
         if(ScriptManager.text != null) {
            ScriptManager.handleInput();
            break;
         }

         // During an encounter the hero's combo state and timer 0 are cleared each tick. The
         // Animator is built on the first tick from stages[battleIndex]. The encounter ends when
         // key 16384 is pressed or when its update returns false.
         if(this.battleIndex >= 0) {
            hero.timers[0] = 0L;
            hero.comboStep = 0;
            hero.comboHits = 0;
            if(this.encounter == null) {
               this.encounter = new Animator(stages[this.battleIndex], this.owner);
            }

            if(GameScreen.pressedKey == 16384) {
               this.exitBattle();
               GameScreen.pressedKey = -1;
            } else if(!this.encounter.update()) {
               this.exitBattle();
               System.gc();
            }

            if(this.dialogTyping) {
               this.advanceTyping();
            }

            this.updateDialog();
            if(stageId > -1) {
               this.startSceneChange();
            }
            break;
         }

         // Automatic camera modes. Mode 1 scrolls right by tileMap.scrollStep and carries the hero
         // along. Mode 2 scrolls up, clamped at 0, moving the hero with direction 1 and then
         // restoring its direction.
         if(cameraMode == 1) {
            TileMap.redraw = true;
            TileMap.cameraX += this.tileMap.scrollStep;
            hero.stats[17] += this.tileMap.scrollStep;
         } else if(cameraMode == 2) {
            TileMap.redraw = true;
            if((TileMap.cameraY -= this.tileMap.scrollStep) < 0) {
               TileMap.cameraY = 0;
            }

            byte savedDir = hero.dir;
            hero.dir = 1;
            hero.moveBy(0, false);
            if(hero == null) {
               return;
            }

            hero.dir = savedDir;
            if(TileMap.cameraY < 0) {
               TileMap.cameraY = 850;
               hero.stats[18] = TileMap.cameraY + 250;
            }
         }

         if(this.dialogTyping) {
            this.advanceTyping();
         }

         if(!this.updateDialog()) {
            if(GameScreen.pressedKey == 16384) {
               GameScreen.pressedKey = -1;
               break;
            }

            // Key 32768 opens the menu. The pause start times are recorded so closing the menu can
            // remove the pause from the game clock and from the cooldowns that are running.
            if(GameScreen.pressedKey == 32768) {
               this.setMode(2);
               this.menuState = 0;
               GameScreen.pressedKey = -1;
               if(hero.coolingDown[0]) {
                  this.pauseStartA = System.currentTimeMillis();
               }

               if(hero.coolingDown[1]) {
                  this.pauseStartB = System.currentTimeMillis();
               }

               this.paused = true;
               this.pauseStart = System.currentTimeMillis();
               break;
            }

            // Compact the actor list, then sort it by depth.
            pendingActors = new Actor[actors.length];
            int count = 0;

            for(int i = 0; i < actorCount; ++i) {
               if(actors[i] != null) {
                  pendingActors[count] = actors[i];
                  pendingActors[count].slot = count;
                  ++count;
               }
            }

            actors = null;
            actors = pendingActors;
            actorCount = count;
            // Sorting by y means actors higher on the map come first in the array, so drawWorld
            // draws them before the ones below.
            this.sortActors(actorCount);
            MonsterSprite.resetQueues();

            // Only non-solid actors other than kind 0 update. A visible companion (kind 17) is first
            // moved to the hero's first follow point and given the hero's walk state; a visible
            // trigger (a save point) is only drawn.
            for(int i = 0; i < actorCount; ++i) {
               if(!actors[i].solid && actors[i].kind != 0) {
                  actors[i].onReset();
                  if(actors[i].visible && actors[i].kind == 17 && hero != null) {
                     Actor follower = actors[i];
                     if(follower != null) {
                        if(hero.followX[0] != 0 && hero.followY[0] != 0) {
                           follower.setPosition(hero.followX[0], hero.followY[0]);
                        }

                        if(hero.action == 0) {
                           follower.setState(0, hero.prevDir);
                        } else {
                           follower.setState(1, hero.prevDir);
                        }
                     }
                  }

                  if(actors[i] != null) {
                     actors[i].update();
                  }
               }
            }

            // The hero is updated after all other actors on each tick.
            if(hero != null) {
               hero.onReset();
               hero.update();
            }

            if(stageId > -1) {
               this.startSceneChange();
            }
         }

         return;
      case 1:
         // Each direction accepts two key codes. Key 2 or 0x1000 moves four items forward, or onto
         // the last partial row; from -1 it selects item 0.
         if(GameScreen.pressedKey != 2 && GameScreen.pressedKey != 0x1000) {
            if(GameScreen.pressedKey != 1 && GameScreen.pressedKey != 0x40) {
               if(GameScreen.pressedKey != 3 && GameScreen.pressedKey != 0x100) {
                  if(GameScreen.pressedKey != 4 && GameScreen.pressedKey != 0x400) {
                     // Keys 8 and 512 buy the selected item when the gold allows. One unit's price
                     // is taken and one item is stored, while the message shows price * quantity.
                     if(GameScreen.pressedKey != 0x20 && GameScreen.pressedKey != 0x80 && (GameScreen.pressedKey == 8 || GameScreen.pressedKey == 0x200)) {
                        if(this.pendingText != null) {
                           this.pendingText = null;
                        } else if(itemList[this.itemCursor].price <= hero.stats[7]) {
                           hero.stats[7] -= itemList[this.itemCursor].price;
                           hero.storeItem(new Equipment(itemList[this.itemCursor], 1));
                           addMessage(GameScreen.uiLabels[76] + "[c=0xff0000]" + itemList[this.itemCursor].price * this.quantity + "[/c]", 0);
                        }
                     }
                  } else if(this.itemCursor < itemList.length - 1) {
                     ++this.itemCursor;
                  }
               } else if(this.itemCursor > 0) {
                  --this.itemCursor;
               }
            } else if(this.itemCursor > 3) {
               this.itemCursor -= 4;
            }
         } else if(this.itemCursor != -1) {
            // On the last partial row the cursor moves by the number of items in that row, which
            // is length % 4. With 10 items, cursor 7 moves to 9.
            if(this.itemCursor < itemList.length - 4) {
               this.itemCursor += 4;
            } else if(this.itemCursor + itemList.length % 4 < itemList.length) {
               this.itemCursor += itemList.length % 4;
            }
         } else {
            ++this.itemCursor;
         }

         GameScreen.pressedKey = 0;
         break;
      case 2:
         this.updateMenu();
         return;
      default:
         break;
      }

   }

   public final void onBack() {
      this.closeMenu(false);
   }

   /**
    * Resets every menu field, as well as any flight in progress, and returns to mode 0. Unless
    * keepTime is set, the pause length is added to baseTime while an encounter exists, so
    * elapsedTime resumes where it stopped: a 3000 ms pause moves baseTime forward by 3000.
    */
   private void closeMenu(boolean keepTime) {
      if(this.moveSteps != 0) {
         this.finishMove();
      }

      this.menuState = 0;
      this.questCursor = 0;
      this.equipSlot = -1;
      this.itemSlot = 0;
      this.slotCursor = -1;
      this.comboCursor = -1;
      this.quantity = 1;
      this.charCursor = -1;
      this.attributeCursor = 0;
      this.choiceIndex = -1;
      this.itemHeld = false;
      this.slotFocus = false;
      this.gridMode = false;
      this.pickingAttribute = false;
      this.usingItem = false;
      this.blocking = false;
      this.confirming = false;
      this.resultShown = false;
      this.animating = false;
      this.closing = false;
      this.effectActive = false;
      this.effectPlayer2.reset();
      this.useEffect = false;
      this.alreadyLearned = false;
      this.tabEntered = false;
      this.closing = false;
      this.comboCursor = -1;
      this.comboSlots[0] = -1;
      this.comboSlots[1] = -1;
      this.comboSlots[2] = -1;
      this.itemCursor = -1;
      this.setMode(0);
      if(this.encounter != null && !keepTime) {
         baseTime += System.currentTimeMillis() - this.pauseStart;
      }

      System.gc();
   }

   /**
    * Handles menu input. Key 16384 closes the menu and adds the pause to the cooldowns that are
    * running. Before a tab is entered, keys 3 and 4 cycle through tabs 0 to 6 with wrap-around.
    * The down key enters a tab, except the status tab, an empty quest list and an empty bag.
    * pressedKey is cleared at the end of every call.
    */
   private void updateMenu() {
      if(GameScreen.pressedKey == 16384) {
         this.closeMenu(false);
         if(hero.coolingDown[0]) {
            pausedTimeA += System.currentTimeMillis() - this.pauseStartA;
         }

         if(hero.coolingDown[1]) {
            pausedTimeB += System.currentTimeMillis() - this.pauseStartB;
         }

         this.paused = false;
         this.resuming = false;
         GameScreen.pressedKey = -1;
         return;
      }

      // Left/right switch tabs until a tab is entered with the down key.
      if(!this.tabEntered) {
         if(GameScreen.pressedKey != 3 && GameScreen.pressedKey != 0x100) {
            if(GameScreen.pressedKey != 4 && GameScreen.pressedKey != 0x400) {
               if(GameScreen.pressedKey == 2 || GameScreen.pressedKey == 0x1000) {
                  if(this.menuState == 5 && hero.questCount == 0 || this.menuState == 0 || this.menuState == 1 && hero.bagCount == 0) {
                     return;
                  }

                  this.tabEntered = true;
                  if(this.menuState == 1 && this.itemCursor != -1) {
                     this.itemCursor = -1;
                  }
               }
            } else if(!this.resuming) {
               if(this.menuState < 6) {
                  ++this.menuState;
               } else {
                  this.menuState = 0;
               }
            }
         } else if(!this.resuming) {
            if(this.menuState > 0) {
               --this.menuState;
            } else {
               this.menuState = 6;
            }
         }
      }

      if(this.tabEntered) {
         switch(this.menuState) {
         case 1:
            // Bag tab: up and down move by 4, keys 3 and 4 by 1. While an item is held, up and
            // down choose hotkey 0 or 1 instead. Up from the first row leaves the tab.
            if(GameScreen.pressedKey != 2 && GameScreen.pressedKey != 0x1000) {
               if(GameScreen.pressedKey != 1 && GameScreen.pressedKey != 0x40) {
                  if(GameScreen.pressedKey != 3 && GameScreen.pressedKey != 0x100) {
                     if(GameScreen.pressedKey != 4 && GameScreen.pressedKey != 0x400) {
                        if(GameScreen.pressedKey != 0x20 && GameScreen.pressedKey != 0x80 && (GameScreen.pressedKey == 8 || GameScreen.pressedKey == 0x200)) {
                           // A held item is assigned to hotkey equipPos together with its item id
                           // for refreshQuickSlots. Only rarity 3 items can be held.
                           if(this.itemHeld) {
                              this.quickSlots[this.equipPos] = this.itemCursor;
                              this.quickSlots[this.equipPos + 4] = (byte)hero.bag[this.itemCursor].itemId;
                              this.moving = true;
                              break;
                           }

                           if(hero.bag[this.itemCursor].rarity == 3) {
                              this.itemHeld = true;
                              this.equipPos = 0;
                           }
                        }
                        break;
                     }

                     if(this.itemHeld) {
                        return;
                     }

                     if(this.itemCursor < hero.bagCount - 1) {
                        ++this.itemCursor;
                     }
                     break;
                  }

                  if(this.itemHeld) {
                     return;
                  }

                  if(this.itemCursor > 0) {
                     --this.itemCursor;
                  }
                  break;
               }

               if(this.itemHeld) {
                  this.equipPos = 0;
                  break;
               }

               if(this.itemCursor > 3) {
                  this.itemCursor -= 4;
                  break;
               }

               this.tabEntered = false;
               this.itemCursor = -1;
               break;
            }

            if(this.itemHeld) {
               this.equipPos = 1;
               break;
            }

            if(this.itemCursor != -1) {
               if(this.itemCursor < hero.bagCount - 4) {
                  this.itemCursor += 4;
               }
               break;
            }

            ++this.itemCursor;
            break;
         case 2:
            // Gear tab. Input waits while an icon flies or the sparkle plays. The first confirm
            // focuses the candidate list and the second flies the candidate in. Without focus the
            // cursor moves between the five slots: down goes 0 to 2 to 4, and up from 0 leaves the
            // tab. With focus, the keys move itemSlot by 1 or 2 inside the candidate count.
            if(!this.moving && !this.effectActive) {
               if(GameScreen.pressedKey != 2 && GameScreen.pressedKey != 0x1000) {
                  if(GameScreen.pressedKey != 1 && GameScreen.pressedKey != 0x40) {
                     if(GameScreen.pressedKey != 3 && GameScreen.pressedKey != 0x100) {
                        if(GameScreen.pressedKey != 4 && GameScreen.pressedKey != 0x400) {
                           if(GameScreen.pressedKey != 8 && GameScreen.pressedKey != 0x200) {
                              break;
                           }

                           if(hero.slotCounts[this.equipSlot] != 0 && !this.slotFocus) {
                              this.slotFocus = true;
                              break;
                           }

                           if(hero.slotCounts[this.equipSlot] != 0 && this.slotFocus) {
                              this.moving = true;
                           }
                           break;
                        }

                        if(!this.slotFocus) {
                           if(this.equipSlot != 0 && this.equipSlot != 4) {
                              --this.equipSlot;
                              break;
                           }

                           this.equipSlot = 1;
                           break;
                        }

                        if(this.itemSlot < hero.slotCounts[this.equipSlot] - 1) {
                           ++this.itemSlot;
                        }
                        break;
                     }

                     if(!this.slotFocus) {
                        if(this.equipSlot != 0 && this.equipSlot != 4) {
                           ++this.equipSlot;
                           break;
                        }

                        this.equipSlot = 3;
                        break;
                     }

                     if(this.itemSlot > 0) {
                        --this.itemSlot;
                     }
                     break;
                  }

                  if(!this.slotFocus) {
                     if(this.equipSlot != 4 && this.equipSlot != 2) {
                        if(this.equipSlot != 1 && this.equipSlot != 3) {
                           this.tabEntered = false;
                           this.equipSlot = -1;
                           break;
                        }

                        this.equipSlot = 0;
                        break;
                     }

                     this.equipSlot -= 2;
                     break;
                  }

                  if(this.itemSlot > 1) {
                     this.itemSlot -= 2;
                  }
                  break;
               }

               if(!this.slotFocus) {
                  if(this.equipSlot != -1) {
                     if(this.equipSlot != 0 && this.equipSlot != 2) {
                        break;
                     }

                     this.equipSlot += 2;
                     break;
                  }

                  if(this.equipSlot != 1 && this.equipSlot != 3) {
                     this.equipSlot = 0;
                     break;
                  }

                  this.equipSlot = 4;
                  break;
               }

               if(this.itemSlot < hero.slotCounts[this.equipSlot] - 2) {
                  this.itemSlot += 2;
               }
               break;
            }

            return;
         case 3:
            if(!this.moving && !this.effectActive) {
               if(GameScreen.pressedKey != 2 && GameScreen.pressedKey != 0x1000) {
                  if(GameScreen.pressedKey != 1 && GameScreen.pressedKey != 0x40) {
                     if(GameScreen.pressedKey != 3 && GameScreen.pressedKey != 0x100) {
                        if(GameScreen.pressedKey != 4 && GameScreen.pressedKey != 0x400) {
                           if(GameScreen.pressedKey != 8 && GameScreen.pressedKey != 0x200) {
                              break;
                           }

                           // A held skill cannot go into one hotkey while the other hotkey already
                           // holds it.
                           if(this.itemHeld) {
                              if(this.equipPos == 2 && this.quickSlots[3] == this.charCursor) {
                                 return;
                              }

                              if(this.equipPos == 3 && this.quickSlots[2] == this.charCursor) {
                                 return;
                              }

                              this.quickSlots[this.equipPos] = this.charCursor;
                              this.moving = true;
                              this.useEffect = true;
                              break;
                           }

                           if(this.charCursor < 3) {
                              // Spend a point on an attribute and flag every skill whose level rose.
                              if(hero.skillPoints - 1 >= 0) {
                                 --hero.skillPoints;
                                 if(hero.baseStats[this.charCursor] < 30) {
                                    ++hero.baseStats[this.charCursor];
                                    hero.init();
                                    byte attr = this.charCursor;
                                    switch(attr) {
                                    case 0:
                                       for(int i = 0; i < hero.raised.length; ++i) {
                                          if(hero.calcSkillLevel(i, hero.baseStats[attr] - 1, -1, -1) < hero.calcSkillLevel(i, -1, -1, -1)) {
                                             hero.raised[i] = true;
                                          }
                                       }
                                       break;
                                    case 1:
                                       for(int i = 0; i < hero.raised.length; ++i) {
                                          if(hero.calcSkillLevel(i, -1, hero.baseStats[attr] - 1, -1) < hero.calcSkillLevel(i, -1, -1, -1)) {
                                             hero.raised[i] = true;
                                          }
                                       }
                                       break;
                                    case 2:
                                       for(int i = 0; i < hero.raised.length; ++i) {
                                          if(hero.calcSkillLevel(i, -1, -1, hero.baseStats[attr] - 1) < hero.calcSkillLevel(i, -1, -1, -1)) {
                                             hero.raised[i] = true;
                                          }
                                       }
                                       break;
                                    default:
                                       break;
                                    }

                                    for(int i = 0; i < hero.raised.length; ++i) {
                                       if(hero.raised[i]) {
                                          ++hero.levels[i];
                                          this.effectActive = true;
                                          this.effectPlayer2.reset();
                                          if(i == 4 && hero.learned[4]) {
                                             hero.hpBonus += 10;
                                             hero.magicBonus += 10;
                                          }
                                       }
                                    }
                                 }
                              }
                              break;
                           }

                           // Only learned, active skills can be picked up for a hotkey.
                           if(!hero.passive[this.charCursor - 3] && hero.learned[this.charCursor - 3]) {
                              this.itemHeld = true;
                              this.equipPos = 2;
                           }
                           break;
                        }

                        if(this.itemHeld) {
                           return;
                        }

                        if(this.charCursor < 10) {
                           ++this.charCursor;
                        }
                        break;
                     }

                     if(this.itemHeld) {
                        return;
                     }

                     if(this.charCursor > 0) {
                        --this.charCursor;
                     }
                     break;
                  }

                  if(this.itemHeld) {
                     this.equipPos = 2;
                     break;
                  }

                  if(this.charCursor > 2) {
                     this.charCursor -= 3;
                     break;
                  }

                  this.tabEntered = false;
                  this.charCursor = -1;
                  break;
               }

               if(this.itemHeld) {
                  this.equipPos = 3;
                  break;
               }

               // From the attribute row, down goes to cell 3; after that, down adds 3 up to cell
               // 10.
               if(this.charCursor != -1) {
                  if(this.charCursor < 3) {
                     this.charCursor = 3;
                     break;
                  }

                  if(this.charCursor < 8) {
                     this.charCursor += 3;
                  }
                  break;
               }

               ++this.charCursor;
               break;
            }

            return;
         case 4:
            // Combine tab. Confirm on a combine slot switches to picking attributes; a second
            // confirm drops the chosen attribute into the slot. Every confirm then looks up the
            // recipe. The 0x8000 key steps through confirm, preview and learning, which needs item
            // 67. Without it, a blocking message is shown.
            if(GameScreen.pressedKey != 1 && GameScreen.pressedKey != 0x40) {
               if(GameScreen.pressedKey != 2 && GameScreen.pressedKey != 0x1000) {
                  if(GameScreen.pressedKey != 3 && GameScreen.pressedKey != 0x100) {
                     if(GameScreen.pressedKey != 4 && GameScreen.pressedKey != 0x400) {
                        if(GameScreen.pressedKey != 0x20 && GameScreen.pressedKey != 0x80) {
                           if(GameScreen.pressedKey != 8 && GameScreen.pressedKey != 0x200) {
                              if(GameScreen.pressedKey == 0x8000) {
                                 if(this.confirming && !this.usingItem) {
                                    // hero.findItem returns -1 when item 67 is not in the bag.
                                    if(hero.findItem(67) != -1) {
                                       this.usingItem = true;
                                       this.heroPlayer = hero.sprite;
                                       break;
                                    }

                                    this.blocking = true;
                                    addMessage(GameScreen.uiLabels[115], 0);
                                    break;
                                 }

                                 if(this.usingItem) {
                                    hero.consumeItem(67, 1);
                                    this.refreshQuickSlots();
                                    this.heroPlayer = null;
                                    this.usingItem = false;
                                    this.animating = true;
                                    // The recipe is marked learned straight away, but the
                                    // announcement comes when the animation in drawCombine ends.
                                    hero.learned[this.comboIndex] = true;
                                    this.comboIndex = -1;
                                 }
                              }
                              break;
                           }

                           if(!this.gridMode && this.comboCursor != -1 && !this.confirming && !this.usingItem) {
                              if(!this.pickingAttribute && this.comboCursor < 3 && !this.animating && !this.usingItem) {
                                 this.pickingAttribute = true;
                                 this.comboSlots[this.comboCursor] = -1;
                              } else if(this.pickingAttribute && this.comboCursor < 3 && !this.animating && !this.usingItem) {
                                 this.comboSlots[this.comboCursor] = this.attributeCursor;
                                 this.alreadyLearned = false;
                                 this.moving = true;
                              }

                              // Look the three chosen slots up in the recipe table.
                              byte first = this.comboSlots[0];
                              byte second = this.comboSlots[1];
                              byte third = this.comboSlots[2];
                              int match;
                              findRecipe: {
                                 // A recipe is looked up only when at least two of the three slots
                                 // are filled. The result -2 marks a recipe that is already
                                 // learned, and -1 means no match. lastRecipe is set in both
                                 // matching cases.
                                 if((first != -1 || second != -1) && (first != -1 || third != -1) && (second != -1 || third != -1)) {
                                    for(int recipe = 0; recipe < hero.recipes.length; ++recipe) {
                                       for(int variant = 0; variant < hero.recipes[recipe].length; ++variant) {
                                          // For example, slots (0, 1, -1) have two filled and are
                                          // looked up, while (0, -1, -1) is never looked up.
                                          if(first == hero.recipes[recipe][variant][0] && second == hero.recipes[recipe][variant][1] && third == hero.recipes[recipe][variant][2]) {
                                             hero.lastRecipe = recipe;
                                             match = hero.learned[recipe] ? -2 : recipe;
                                             break findRecipe;
                                          }
                                       }
                                    }

                                    match = -1;
                                 } else {
                                    match = -1;
                                 }
                              }

                              this.comboIndex = match;
                              if(this.comboIndex > -1) {
                                 this.confirming = true;
                                 break;
                              }

                              this.confirming = false;
                              if(this.comboIndex == -2) {
                                 this.alreadyLearned = true;
                              }
                              break;
                           }

                           return;
                        }
                        break;
                     }

                     if(!this.itemHeld && !this.moving && !this.usingItem) {
                        if(!this.pickingAttribute) {
                           if(this.gridMode) {
                              if(this.slotCursor < 7) {
                                 ++this.slotCursor;
                              }
                              break;
                           }

                           if(this.comboCursor < 2) {
                              ++this.comboCursor;
                              break;
                           }

                           this.comboCursor = 0;
                           break;
                        }

                        if(this.attributeCursor < 2) {
                           ++this.attributeCursor;
                           break;
                        }

                        this.attributeCursor = 0;
                        break;
                     }

                     return;
                  }

                  if(!this.itemHeld && !this.moving && !this.usingItem) {
                     if(!this.pickingAttribute) {
                        if(this.gridMode) {
                           if(this.slotCursor > 0) {
                              --this.slotCursor;
                              break;
                           }

                           this.gridMode = false;
                           this.slotCursor = -1;
                           if(this.comboCursor == -1) {
                              this.comboCursor = 0;
                           }
                           break;
                        }

                        if(this.comboCursor > 0) {
                           --this.comboCursor;
                           break;
                        }

                        this.comboCursor = 2;
                        break;
                     }

                     if(this.attributeCursor > 0) {
                        --this.attributeCursor;
                        break;
                     }

                     this.attributeCursor = 2;
                     break;
                  }

                  return;
               }

               // The down key in the grid moves 2 cells, up to cell 6 or 7. From outside the slots
               // it enters the grid at cell 0.
               if(!this.pickingAttribute && !this.moving && !this.usingItem) {
                  if(this.gridMode) {
                     if(this.slotCursor < 6) {
                        this.slotCursor += 2;
                     }
                     break;
                  }

                  if(this.comboCursor == -1) {
                     this.gridMode = true;
                     this.slotCursor = 0;
                  }
                  break;
               }

               return;
            }

            // Up leaves the grid from its top row. From the combine slots, the first press moves
            // to slot 1 and the next one leaves the tab and clears the slots.
            if(!this.pickingAttribute && !this.moving && !this.usingItem) {
               if(this.gridMode) {
                  if(this.slotCursor > 1) {
                     this.slotCursor -= 2;
                     break;
                  }

                  this.gridMode = false;
                  this.tabEntered = true;
                  this.slotCursor = -1;
                  break;
               }

               if(this.comboCursor != 1 && !this.resultShown) {
                  this.comboCursor = 1;
                  break;
               }

               this.tabEntered = false;
               this.comboCursor = -1;
               this.resultShown = false;
               this.confirming = false;
               this.comboSlots[0] = -1;
               this.comboSlots[1] = -1;
               this.comboSlots[2] = -1;
               break;
            }

            return;
         case 5:
            if(GameScreen.pressedKey != 2 && GameScreen.pressedKey != 0x1000) {
               if(GameScreen.pressedKey != 1 && GameScreen.pressedKey != 0x40) {
                  break;
               }

               if(this.questCursor > 0) {
                  --this.questCursor;
               }

               if(this.questCursor == 0) {
                  this.tabEntered = false;
               }
               break;
            }

            // questCursor runs from 0 (list not entered) up to questCount.
            if(this.questCursor < hero.questCount) {
               ++this.questCursor;
            }
            break;
         case 6:
            if(GameScreen.pressedKey != 2 && GameScreen.pressedKey != 0x1000) {
               if(GameScreen.pressedKey != 1 && GameScreen.pressedKey != 0x40) {
                  if(GameScreen.pressedKey != 8 && GameScreen.pressedKey != 0x200 && GameScreen.pressedKey != 0x8000) {
                     break;
                  }

                  // Option 0 resumes play, 1 shows the about text, 2 resets the game and 3 quits;
                  // 2 and 3 act only when the confirmation list returns 1.
                  switch(this.choiceIndex) {
                  case 0:
                     this.closeMenu(false);
                     if(hero.coolingDown[0]) {
                        pausedTimeA += System.currentTimeMillis() - this.pauseStartA;
                     }

                     if(hero.coolingDown[1]) {
                        pausedTimeB += System.currentTimeMillis() - this.pauseStartB;
                     }

                     this.paused = false;
                     this.resuming = false;
                     break;
                  case 1:
                     ScrollList.showList(0, 0, this.owner.aboutText, null, Constants.defaultFont, this.owner, 4);
                     break;
                  case 2:
                     if(ScrollList.showList(1, 0, null, this.owner.menuLabels[11], Constants.defaultFont, this.owner, 5) == 1) {
                        this.closeMenu(false);
                        this.owner.resetGame(true);
                     }
                     break;
                  case 3:
                     if(ScrollList.showList(1, 0, null, this.owner.menuLabels[11], Constants.defaultFont, this.owner, 5) == 1) {
                        GameScreen.running = false;
                        this.owner.goBack();
                     }
                     break;
                  default:
                     break;
                  }
                  break;
               }

               if(this.choiceIndex > 0) {
                  --this.choiceIndex;
                  break;
               }

               this.tabEntered = false;
               this.choiceIndex = -1;
               break;
            }

            if(this.choiceIndex < this.optionNames.length - 1) {
               ++this.choiceIndex;
            }
            break;
         default:
            break;
         }
      }

      GameScreen.pressedKey = -1;
      ScrollList.lastResult = 0;
   }

   /**
    * Uses a rarity 3 item from hotkey slot 0 or 1. A base stat at index 3 heals HP and one at
    * index 5 restores MP, unless the matching bonus stat is set. It returns -1 when the hero is
    * already full, and otherwise the last stat index the item carries. A consumed item updates the
    * hotkey to its new bag index, or clears it when none are left.
    */
   public final int useBagItem(int slot, Equipment item) {
      if(item.rarity != 3) {
         return -1;
      }

      int lastStat = -1;
      boolean consumed = false;

      for(int stat = 0; stat < 6; ++stat) {
         if(item.baseStats[stat] != 0) {
            lastStat = stat;
            if(stat == 3) {
               if(item.bonusStats[stat] == 0) {
                  if(hero.stats[0] == hero.getPower()) {
                     return -1;
                  }

                  addHp(item.baseStats[stat]);
                  consumed = true;
               }
            } else if(stat == 5 && item.bonusStats[stat] == 0) {
               if(hero.stats[2] == hero.getMagic()) {
                  return -1;
               }

               addMp(item.baseStats[stat]);
               consumed = true;
            }
         }
      }

      if(consumed) {
         int index = hero.consumeItem(item.itemId, 1);
         this.quickSlots[slot] = (byte)index;
         if(index != -1) {
            this.quickSlots[slot + 4] = (byte)hero.bag[index].itemId;
         } else {
            this.quickSlots[slot + 4] = -1;
            this.refreshQuickSlots();
         }
      }

      return lastStat;
   }

   /**
    * Bag indices shift when items are added or removed, so the two item hotkeys are looked up
    * again by their stored ids, and cleared when the item is gone.
    */
   public final void refreshQuickSlots() {
      if(this.quickSlots[0] != -1) {
         this.quickSlots[0] = (byte)hero.findItem(this.quickSlots[4]);
         if(this.quickSlots[0] == -1) {
            this.quickSlots[4] = -1;
         }
      }

      if(this.quickSlots[1] != -1) {
         this.quickSlots[1] = (byte)hero.findItem(this.quickSlots[5]);
         if(this.quickSlots[1] == -1) {
            this.quickSlots[5] = -1;
         }
      }

   }

   /**
    * Heals up to the maximum: HP 80 of 100 plus 30 ends at 100. An amount of 0 returns at once.
    */
   public static void addHp(int amount) {
      if(amount == 0) {
         return;
      }

      if(hero.stats[0] + amount < hero.getPower()) {
         hero.stats[0] += amount;
         return;
      }

      hero.stats[0] = hero.getPower();
   }

   public static void addMp(int amount) {
      if(amount == 0) {
         return;
      }

      if(hero.stats[2] + amount < hero.getMagic()) {
         hero.stats[2] += amount;
         return;
      }

      hero.stats[2] = hero.getMagic();
   }

   /**
    * Spends MP only when enough remains. Otherwise MP is unchanged and false is returned.
    */
   public static boolean trySpendMp(int amount) {
      if(hero.stats[2] - amount >= 0) {
         hero.stats[2] -= amount;
         return true;
      }

      return false;
   }

   /**
    * Ends the encounter. It puts the camera back at the encounter's origin, clears the dialog and
    * narration, and releases that stage's data. With returnToTitle set, it shows the help list and
    * may reset the game. When a script or branch was running, the script advances one step.
    */
   private void exitBattle() {
      TileMap.cameraX = this.encounter.originX;
      TileMap.cameraY = this.encounter.originY;
      this.dialogTyping = false;
      this.dialog = null;
      this.encounter.messageIndex = -1;
      this.encounter = null;
      TileMap.firstDraw = true;
      if(this.textLines != null) {
         for(int i = 0; i < this.textLines.length; ++i) {
            for(int j = 0; j < this.textLines[i].length; ++j) {
               this.textLines[i][j] = null;
            }

            this.textLines[i] = null;
         }

         this.textLines = null;
      }

      if(stages[this.battleIndex] != null) {
         stages[this.battleIndex] = null;
      }

      this.battleIndex = -1;
      if(this.returnToTitle && ScrollList.showList(0, 0, this.owner.helpLines, null, Constants.defaultFont, this.owner, 4) != -1) {
         ScriptManager.endScript();
         this.owner.saveSlot = -1;
         this.owner.resetGame(true);
      }

      if(ScriptManager.scriptId != -1 || ScriptManager.branchIndex != -1 || this.returnToTitle) {
         this.dialog = null;
         ScriptManager.dialogId = -1;
         ++ScriptManager.stepIndex;
         ScriptManager.runStep();
         TileMap.blank = false;
      }

      if(!this.returnToTitle) {
         hero.setAction((byte)0);
         return;
      }

      this.returnToTitle = true;
   }

   /**
    * Appends to the next free slot and records the slot on the actor. Kind 6 items get a 20 px
    * draw offset. Once 79 slots are used, further actors are dropped without notice.
    */
   public static void addActor(Actor actor) {
      try {
         if(actorCount < 79) {
            if(actor.kind == 6) {
               actor.offsetX = 20;
               actor.offsetY = 20;
            }

            actors[actorCount] = actor;
            actor.slot = actorCount;
            ++actorCount;
         }
      } catch (Exception e) {
         Mid.log("add Actor error:" + e.toString());
      }

   }

   /**
    * Only nulls the entry. actorCount stays unchanged until the compaction pass in update closes
    * the gap and renumbers the slots.
    */
   public static void removeActor(Actor actor) {
      actor.removed = true;
      actors[actor.slot] = null;
   }

   /**
    * Recursive bubble sort on y, one pass per call. Each pass pushes the lowest actor of the first
    * count entries to position count - 1, so the recursion depth equals the number of actors.
    * Slots are rewritten on every swap.
    */
   private void sortActors(int count) {
      if(count == 1) {
         return;
      }

      // One bubble pass by y position, then recurse on the rest.
      if(actorCount > 1) {
         for(int i = 0; i < count - 1; ++i) {
            if(actors[i].stats[18] > actors[i + 1].stats[18]) {
               this.swapActor = actors[i];
               actors[i] = actors[i + 1];
               actors[i].slot = i;
               actors[i + 1] = this.swapActor;
               actors[i + 1].slot = i + 1;
            }
         }

         this.sortActors(count - 1);
      }

   }

   /**
    * animSet * animsPerSet + poseIndex * 4 + dir: animSet 2, animsPerSet 16, poseIndex 1 and dir 3
    * give 32 + 4 + 3 = 39.
    */
   public static int actorKey(Actor actor) {
      return actor.animSet * actor.animsPerSet + (actor.poseIndex << 2) + actor.dir;
   }

   /**
    * Writes the record that loadGame reads back, so both must keep the same field order. The order
    * is: level, camera x and y, every stat as an int, title, subtitle, bag ids then bag
    * quantities, each gear slot's count and item ids, the equipped index per gear slot (-1 for
    * none), three attribute levels, skill points, eight material ids (0 for empty), learned flags,
    * the six hotkey bytes, triggerTable pairs, scriptTable keys, flagTable keys, quests as (id, state),
    * and keepDir. Any failure is logged and returns false.
    */
   private boolean saveGame(int slot) {
      try {
         ByteArrayOutputStream bytes = new ByteArrayOutputStream();
         DataOutputStream out = new DataOutputStream(bytes);
         // The level, then the camera position as shorts and each stat as an int. loadGame reads
         // exactly 20 stat ints, so the record lines up only while hero.stats has 20 entries.
         out.writeByte(this.sceneLoader.levelNo);
         out.writeShort(TileMap.cameraX);
         out.writeShort(TileMap.cameraY);

         for(int i = 0; i < hero.stats.length; ++i) {
            out.writeInt(hero.stats[i]);
         }

         out.writeUTF(Mid.gameScreen.heroName);
         out.writeUTF(Mid.gameScreen.heroTitle);
         out.writeByte(hero.bagCount);
         if(hero.bagCount != 0) {
            for(int i = 0; i < hero.bagCount; ++i) {
               out.writeByte(hero.bag[i].itemId);
            }

            for(int i = 0; i < hero.bagCount; ++i) {
               out.writeByte(hero.bag[i].quantity);
            }
         }

         for(int i = 0; i < 5; ++i) {
            out.writeByte(hero.slotCounts[i]);
            if(hero.slotCounts[i] != 0) {
               for(int j = 0; j < hero.slotCounts[i]; ++j) {
                  out.writeByte(hero.slotItems[i][j].itemId);
               }
            }
         }

         // The equipped item is found by matching item ids within its slot's list, and the first
         // match's index is written.
         for(int i = 0; i < 5; ++i) {
            if(hero.slots[i] != null) {
               for(int j = 0; j < hero.slotItems[i].length; ++j) {
                  if(hero.slotItems[i][j].itemId == hero.slots[i].itemId) {
                     out.writeByte(j);
                     break;
                  }
               }
            } else {
               out.writeByte(-1);
            }
         }

         for(int i = 0; i < 3; ++i) {
            out.writeByte(hero.baseStats[i]);
         }

         out.writeByte(hero.skillPoints);

         for(int i = 0; i < 8; ++i) {
            if(hero.materials[i] != null) {
               out.writeByte(hero.materials[i].itemId);
            } else {
               out.writeByte(0);
            }
         }

         for(int i = 0; i < hero.learned.length; ++i) {
            out.writeBoolean(hero.learned[i]);
         }

         for(int i = 0; i < this.quickSlots.length; ++i) {
            out.writeByte(this.quickSlots[i]);
         }

         out.writeByte(hero.triggerTable.size());
         Enumeration items = hero.triggerTable.keys();

         while(items.hasMoreElements()) {
            String key = (String)items.nextElement();
            out.writeUTF(key);
            out.writeUTF((String)hero.triggerTable.get(key));
         }

         out.writeByte(hero.scriptTable.size());
         Enumeration skills = hero.scriptTable.keys();

         while(skills.hasMoreElements()) {
            out.writeUTF((String)skills.nextElement());
         }

         out.writeByte(hero.flagTable.size());
         Enumeration maps = hero.flagTable.keys();

         while(maps.hasMoreElements()) {
            out.writeUTF((String)maps.nextElement());
         }

         out.writeByte(hero.questCount);

         for(int i = 0; i < hero.questCount; ++i) {
            out.writeByte(hero.quests[i].id);
            out.writeByte(hero.quests[i].state);
         }

         out.writeBoolean(hero.keepDir);
         // The record is always written under the "gam0" store, whatever slot is passed.
         Mid.saveStore("gam0", bytes);
         out.close();
         bytes.close();
         return true;
      } catch (Exception e) {
         Mid.printError(e);
         return false;
      }
   }

   /**
    * Reads the record saved under "gam" + slot into the saved* fields and sets stageId to the
    * saved level. The next enter therefore loads that stage and applies the saved state.
    * quickSlots are overwritten at once rather than at enter. A missing store leaves everything
    * unchanged, and a read error is logged and may leave part of the record loaded.
    */
   public final void loadGame(int slot) {
      try {
         DataInputStream in;
         if((in = Mid.loadStream("gam" + slot)) == null) {
            return;
         }

         stageId = in.readByte();
         TileMap.cameraX = in.readShort();
         TileMap.cameraY = in.readShort();
         this.savedStats = new int[20];

         for(int i = 0; i < 20; ++i) {
            this.savedStats[i] = in.readInt();
         }

         Mid.gameScreen.heroName = in.readUTF();
         Mid.gameScreen.heroTitle = in.readUTF();
         byte lootCount;
         if((lootCount = in.readByte()) != 0) {
            this.lootIds = new byte[lootCount];
            this.lootCounts = new byte[lootCount];

            for(int i = 0; i < this.lootIds.length; ++i) {
               this.lootIds[i] = in.readByte();
            }

            for(int i = 0; i < this.lootCounts.length; ++i) {
               this.lootCounts[i] = in.readByte();
            }
         }

         for(int i = 0; i < 5; ++i) {
            byte count;
            if((count = in.readByte()) != 0) {
               this.equipIds[i] = new byte[count];

               for(int j = 0; j < this.equipIds[i].length; ++j) {
                  this.equipIds[i][j] = in.readByte();
               }
            }
         }

         this.equipIndices = new byte[5];

         for(int i = 0; i < 5; ++i) {
            this.equipIndices[i] = in.readByte();
         }

         for(int i = 0; i < 3; ++i) {
            this.savedLevels[i] = in.readByte();
         }

         this.savedSkillPoints = in.readByte();

         for(int i = 0; i < 8; ++i) {
            this.savedItems[i] = in.readByte();
         }

         for(int i = 0; i < this.savedFlags.length; ++i) {
            this.savedFlags[i] = in.readBoolean();
         }

         for(int i = 0; i < this.quickSlots.length; ++i) {
            this.quickSlots[i] = in.readByte();
         }

         // Keys go into the first half of savedMap, values into the second.
         byte mapCount = in.readByte();
         this.savedMap = new String[mapCount << 1];

         for(int i = 0; i < mapCount; ++i) {
            this.savedMap[i] = in.readUTF();
            this.savedMap[i + mapCount] = in.readUTF();
         }

         this.savedKeys = new String[in.readByte()];

         for(int i = 0; i < this.savedKeys.length; ++i) {
            this.savedKeys[i] = in.readUTF();
         }

         this.savedTriggers = new String[in.readByte()];

         for(int i = 0; i < this.savedTriggers.length; ++i) {
            this.savedTriggers[i] = in.readUTF();
         }

         // Two bytes per quest, (id, state), unpacked by restoreQuests.
         this.savedQuests = new byte[in.readByte() << 1];
         // Reads the (id, state) pairs in one call into an array sized for questCount pairs.
         in.read(this.savedQuests);
         if(!in.readBoolean()) {
            this.restoreFlag = 0;
            return;
         }

         this.restoreFlag = 1;
      } catch (Exception e) {
         Mid.printError(e);
      }

   }

   /**
    * Coins are worth gold * goldScale. The item homeX drops when
    * TextUtil.randomInRange(0, 100) is below homeY * dropScale, so homeY acts as a percent chance.
    * When both drops are possible, roll 0 gives coins and any other roll tries for the item.
    */
   public final void spawnDrops(MonsterSprite monster) {
      // Worked case: with gold 5 and an item whose homeY is 30 at dropScale 1, the roll chooses
      // coins worth 5 * goldScale on 0, and otherwise a 30 percent item drop.
      int roll = -1;
      if(monster.homeX != -1 && monster.gold > 0) {
         roll = TextUtil.randomInt(2);
      }

      // With both gold and an item possible, only one of them drops.
      if(roll == -1) {
         if(monster.gold > 0) {
            FloatText coins = new FloatText(monster.stats[17], monster.stats[18], -1, this);
            coins.gold = monster.gold * this.goldScale;
            addActor(coins);
         }

         if(monster.homeX != -1 && TextUtil.randomInRange(0, 100) < monster.homeY * this.dropScale) {
            addActor(new FloatText(monster.stats[17], monster.stats[18], monster.homeX, this));
            return;
         }
      } else if(roll == 0) {
         if(monster.gold > 0) {
            FloatText coins = new FloatText(monster.stats[17], monster.stats[18], -1, this);
            coins.gold = monster.gold * this.goldScale;
            addActor(coins);
            return;
         }
      } else if(monster.homeX != -1 && TextUtil.randomInRange(0, 100) < monster.homeY * this.dropScale) {
         addActor(new FloatText(monster.stats[17], monster.stats[18], monster.homeX, this));
      }

   }

   /**
    * Adds experience, and below level 100 it loops over level-ups. Each level gives one skill
    * point, 20 to stats[1] and 10 to stats[3], refills HP and MP, and sets the next requirement
    * with expForLevel. At level 1 with 100 of 132, gaining 50 gives level 2 with 18 of 324.
    */
   public static void gainExp(int exp) {
      if(hero.stats[4] < 100) {
         hero.stats[5] += exp;

         while(hero.stats[5] >= hero.stats[6]) {
            if(hero.stats[4] < 100) {
               ++hero.stats[4];
               ++hero.skillPoints;
               hero.stats[5] = hero.stats[5] - hero.stats[6];
               hero.stats[6] = expForLevel(hero.stats[4]);
               hero.stats[1] += 20;
               hero.stats[3] += 10;
               hero.stats[0] = hero.getPower();
               hero.stats[2] = hero.getMagic();
               levelUp = true;
               Actor.refreshView();
            }
         }
      }
   }

   /**
    * Runs only while pickupNearby is set, which drawWorld clears each frame, and collects at most
    * one thing per call. Kind 6 items go to the bag, except rarity 6, which adds its quantity as
    * gold. A kind 14 chest opens once: it is marked shown, gives its item and gold, and its key is
    * recorded in flagTable, which saveGame writes.
    */
   public final boolean collectPickup() {
      if(this.pickupNearby) {
         for(int i = 0; i < actorCount; ++i) {
            if(actors[i] != null) {
               if(actors[i].kind == 6) {
                  // Items use the sprite rectangle for the overlap test, chests the bounds
                  // rectangle.
                  if(hero.getFootRect().intersects(actors[i].getSpriteRect())) {
                     if(((Equipment)actors[i]).rarity != 6) {
                        hero.storeItem((Equipment)actors[i]);
                     } else {
                        hero.stats[7] += ((Equipment)actors[i]).quantity;
                     }

                     removeActor(actors[i]);
                     GameScreen.pressedKey = -1;
                     return true;
                  }
               } else if(actors[i].kind == 14 && !((FloatText)actors[i]).collected && hero.getFootRect().intersects(actors[i].getBoundsRect())) {
                  FloatText chest = (FloatText)actors[i];
                  chest.collected = true;
                  if(chest.itemId >= 0) {
                     Equipment item = new Equipment(ScriptManager.getItem(chest.itemId), 1);
                     hero.storeItem(item);
                     addMessage(GameScreen.uiLabels[75] + "[c=0x00ff00]" + item.text + "[/c]", 0);
                  }

                  if(chest.gold > 0) {
                     hero.stats[7] += chest.gold;
                     addMessage(GameScreen.uiLabels[75] + GameScreen.uiLabels[16] + chest.gold, 0);
                  }

                  hero.flagTable.put(chest.key, "");
                  return true;
               }
            }
         }
      }

      return false;
   }

   /**
    * An actor is in view when it overlaps a 270x320 area that starts 20 px left of the camera. Any
    * exception counts as not in view.
    */
   public final boolean inView(Actor actor) {
      try {
         Rect bounds = actor.getBoundsRect();
         this.viewRect.setBounds(TileMap.cameraX - 20, TileMap.cameraY, 270, 320);
         if(!bounds.intersects(this.viewRect)) {
            return false;
         }

         return true;
      } catch (Exception e) {
         return false;
      }
   }

   /**
    * Opens only from mode 0. It clears the dialog and copies the shop's item ids into full item
    * records, with the cursor on the first item. menuState 8 keeps the menu tabs from drawing.
    */
   public final void openShop(int shopId) {
      if(mode == 0) {
         this.dialog = null;
         mode = 1;
         this.menuState = 8;
         this.itemCursor = 0;
         itemList = null;
         itemList = new Equipment[ScriptManager.getShop(shopId).items.length];

         for(int i = 0; i < itemList.length; ++i) {
            itemList[i] = ScriptManager.getItem(ScriptManager.getShop(shopId).items[i]);
         }
      }

   }

   /**
    * Clears the hero's follow points so a companion does not start the new scene at the old
    * positions. It also ends the script and asks the owner for scene state 1, which leads to the
    * next enter.
    */
   private void startSceneChange() {
      for(int i = 0; i < hero.followX.length; ++i) {
         hero.followX[i] = 0;
         hero.followY[i] = 0;
      }

      ScriptManager.endScript();
      this.owner.saveSlot = -1;
      this.owner.setSceneState((byte)1, GameScreen.gameClock);
   }

   /**
    * The game clock: wall time minus baseTime, which closeMenu moves forward to skip pauses.
    */
   public static long elapsedTime() {
      return System.currentTimeMillis() - baseTime;
   }

   /**
    * Game time for hotkey cooldowns. Timer 0 also subtracts pausedTimeA and any other timer
    * subtracts pausedTimeB, so menu pauses do not count toward a cooldown.
    */
   private static long elapsedSince(int timer) {
      if(timer == 0) {
         return System.currentTimeMillis() - baseTime - pausedTimeA;
      }

      return System.currentTimeMillis() - baseTime - pausedTimeB;
   }

   /**
    * Records when the pause began, for baseTime and for each cooldown that is running. The
    * encounter is paused here only when it is not showing speech or narration, since those have
    * already paused it.
    */
   public final void onPause() {
      this.paused = true;
      this.pauseStart = System.currentTimeMillis();
      if(this.encounter != null && this.encounter.textIndex < 0 && this.encounter.messageIndex < 0) {
         this.encounter.pause();
      }

      if(hero.coolingDown[0]) {
         this.pauseStartA = System.currentTimeMillis();
      }

      if(hero.coolingDown[1]) {
         this.pauseStartB = System.currentTimeMillis();
      }

   }

   /**
    * Reopens play at the options tab. keepTime is true, so the pause is not removed from baseTime
    * here; closing the menu later does that with the pauseStart that onPause recorded. resuming
    * keeps the tabs from switching until the menu closes.
    */
   public final void onShow() {
      this.paused = false;
      this.resuming = true;
      this.blocking = false;
      this.closeMenu(true);
      this.setMode(2);
      this.menuState = 6;
   }
}

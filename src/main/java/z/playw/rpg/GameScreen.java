/*
 * Runs the game on a full-screen 240x320 canvas, moving from intro logos through a loading bar and
 * a text or animated main menu into the GameScene world. runLoop drives everything on its own
 * thread: each pass of about 80 ms advances gameClock, drains the shared keypad buffer into menu
 * actions or pressedKey bit values, steps the state machine chosen by screenState and sceneState,
 * then asks for a repaint. paint reads the same static state to choose what to draw, so both
 * methods must agree on the meaning of each state number. Blocking loads report through
 * loadProgress and loadTotal, and refreshLoading forces a synchronous repaint so the bar moves
 * while runLoop is busy. Text resources come from loadTextLines, which yields one string per line.
 */
package z.playw.rpg;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import z.playw.engine.core.KeyBuffer;
import z.playw.engine.core.ResourceLoader;
import z.playw.engine.core.SpriteSheet;
import z.playw.engine.anim.AnimationPlayer;
import z.playw.model.ScriptManager;
import z.playw.util.OutlinedText;

public final class GameScreen extends Canvas implements Constants   {
  /**
   * When non-null, paint draws only this list and skips the menu, intro and game drawing.
   */
  public ScrollList subScreen = null;
  /**
   * Chooses both the paint branch and the runLoop update: 0 intro logos, 1 splash animation, 2
   * menu, 3 game, 6 splash image only.
   */
  private static byte screenState = 0;
  /**
   * Row of menuItems for the current menu; 0 is the main menu, which is drawn as animation frames
   * rather than text.
   */
  private static byte menuId = 0;
  //按键
  public static int pressedKey = -1;
  /**
   * Game sub-state read by runLoop and paint: 1 load the world, 2 running, 4 paused, 5 new game
   * pending, 6 return to the menu.
   */
  public static byte sceneState;
  //各菜单包含的文字索引
  private static short[][] menuItems = {
      {0, 6, 7, 5}, {3, 4},
      {2},

      {9, 10}};

  /**
   * Wraps at both ends in moveCursor and is reset to 0 on every changeMenu.
   */
  private int cursor;//当前菜单光标索引

  /**
   * Y of the first text item; later items sit 20 px lower each.
   */
  private int menuY;

  private Image splashImage;
  private Image bgImage;

  //开场动画
  private SpriteSheet splashAnim;
  /**
   * Player for splashAnim; both are rebuilt by loadResources and dropped by unloadResources.
   */
  private AnimationPlayer splashSprite;
  /**
   * Counts frames painted in screenState 1.
   */
  private int frameCount;

  //开场图片
  private Image zedImage;
  private Image boxImage;
  private Image moImage;
  //进度条

  private int barHeight;
  private int barWidth;
  private int barX;
  private int barY;

  //标志图位置与尺寸
  private static int logoX;
  /**
   * With logoWidth 85 and logoHeight 75 set in intro step 0, this becomes 160 - 37 = 123, and
   * logoX becomes 120 - 42 = 78.
   */
  private static int logoY;
  private static int logoHeight;
  private static int logoWidth = 85;
  //开场计数
  private static int scrollOffset;
  //场景变量
  private static long sceneStartTime;
  private static int introStep = 0;
  public String[] menuLabels;//文本mainlang.dat
  public String[] aboutText;
  public String[] helpLines;
  private String[] inputLabels;
  public static String[] uiLabels;
  /**
   * Shared by every instance; key callbacks fill it and runLoop drains it through hasPending, read
   * and type.
   */
  public static KeyBuffer keypad = new KeyBuffer("0^1^ABC2^DEF3^GHI4^JKL5^MNO\u00d16^PQRS7^TUV8^WXYZ9^*^#");
  private Image menuBackground;
  public GameScene world;
  /**
   * The bar fills loadProgress/loadTotal of its width, so loadTotal must be non-zero whenever
   * loading is drawn.
   */
  private static int loadProgress = 0;//进度条参数
  public static int loadTotal = 0;
  /**
   * While true, paint shows only the progress bar, key callbacks are ignored and gameClock does
   * not advance.
   */
  public boolean loading = false;
  private boolean needsInit = false;
  //当前菜单的软键标志
  private static byte menuFlags = 0;
  private short[] currentItems;//当前菜单中包含菜单项的短数组
  /**
   * Holds 10 records of 10 bytes each: menuId, menuFlags, four unused bytes, then savedValue
   * big-endian. That is why historyTop stops at 9.
   */
  private byte[] menuHistory = new byte[100];//返回菜单的数组

  /**
   * -1 means the history is empty; changeMenu to menu 0 also resets it to -1.
   */
  private static int historyTop = -1;//当前返回菜单列表的顶部索引

  private boolean resourcesLoaded = false;//资源状态

  private Graphics screenGraphics;
  /**
   * runLoop does no update or repaint on a tick that starts while this is false; paint clears it
   * around world.paint.
   */
  private boolean active = true;
  private boolean reserved = false;
  /**
   * -1 starts a fresh game; any other value is passed to world.loadGame when the scene loads.
   */
  public int saveSlot = -1;
  /**
   * When not -1, each menu tick past 400 ms of gameClock passes it to moveCursor.
   */
  private int pendingIndex = -1;
  private int savedValue = -1;
  /**
   * Game time: advances 80 per active, non-loading tick, not wall-clock time.
   */
  public static long gameClock = 0L;
  public String heroName = "";
  public String heroTitle = "";

  /**
   * paint draws nothing until runLoop sets this; setting it false ends the loop after the current
   * tick.
   */
  public static boolean running = false;
  public static long lastPaintTime;
  /**
   * paint adds each clamped frame delta and runLoop subtracts 80 per tick.
   */
  public static int frameLag;
  /**
   * Wraps back to 0 after passing 10000.
   */
  public static int loopCounter;

  private long loopStart;
  private long loopEnd;
  private boolean suspended = false;

  public GameScreen() {
    // Fixes the bar to x 30, y 290, 5 px high and 180 px wide. The state fields are static and
    // shared, so they are reset here as well.
    super.setFullScreenMode(true);
    this.barX = 30;
    this.barY = 290;
    this.barHeight = 5;
    this.barWidth = 240 - (this.barX << 1);// 等于(240-this.barX-this.barX)
    //设置场景状态变量
    introStep = 0;
    //当前画面状态
    screenState = 0;
    //菜单栏
    menuId = 0;
  }

  //加载画面数据
  private void refreshLoading() {
    // Only while loading. updateFrameDelta keeps lastPaintTime current, and serviceRepaints makes
    // paint run before this returns, so the bar shows progress during a blocking load.
    if (this.loading) {
      updateFrameDelta();
      super.repaint();
      super.serviceRepaints();
    }
  }

  //动画资源得到SpriteSheet对象
  public static SpriteSheet loadAnimation(String name) {
    return loadAnimation(name, 0);
  }

  //读取动画资源得到SpriteSheet对象
  public static SpriteSheet loadAnimation(String name, int index) {
    byte[] bytes = ResourceLoader.getInstance()
        .readBytes(name + ".ajo");
    SpriteSheet sprite;
    try {
      if (bytes != null) {
        sprite = new SpriteSheet(bytes, index, true);
      } else {
        bytes = ResourceLoader.getInstance().readBytes(
            name + ".zif");
        if (bytes != null) {
          sprite = new SpriteSheet(bytes, 0, -1, true);
        } else {
          Mid
              .log(name + ":not found");
          sprite = null;
        }
      }
    } catch (Exception exception) {
      Mid.log(name + ":creat error  "
          + exception.toString());
      sprite = null;
    }
    return sprite;
  }

  /**
   * Drops the help and UI text so it can be collected; later code reading these fields must allow
   * for null.
   */
  public final void releaseLabels() {
    this.helpLines = null;
    uiLabels = null;
    System.gc();
  }

  //加载要显示的资源
  private void loadResources() {
    // Runs at most once between calls to unloadResources.
    if (this.resourcesLoaded) {
      return;
    }
    this.loading = true;
    // The bar steps through 0, 3, 5, 7, 9 and 15 of 15. Progress 7, for example, shows 7*100/15 =
    // 46%.
    loadTotal = 15;//要加载的总和
    loadProgress = 0;//当前数量
    refreshLoading();

    //初始化背景图片
    this.splashImage = ResourceLoader.loadImage("splash0.png");

    //开始动画
    this.splashAnim = loadAnimation("splash01", 0);
    this.splashSprite = new AnimationPlayer(this.splashAnim);
    loadProgress = 3;
    refreshLoading();
    loadProgress = 5;
    refreshLoading();

    // The menu background is the same image as the splash.
    this.menuBackground = this.splashImage;

    //加载文档中文章
    if (this.menuLabels == null) {
      this.menuLabels = loadTextLines("mainlang.dat");
    }
    loadProgress = 7;
    //输入界面文字
    this.inputLabels = loadTextLines("lang_input.dat");
    refreshLoading();
    loadProgress = 9;
    //关于说明
    this.aboutText = loadTextLines("lang_about.dat");
    refreshLoading();

    loadProgress = loadTotal;
    refreshLoading();

    this.resourcesLoaded = true;
    this.loading = false;
  }

  //卸载资源
  public final void unloadResources() {

    this.inputLabels = null;
    this.menuBackground = null;
    this.splashImage = null;
    this.bgImage = null;
    this.splashAnim = null;
    this.splashSprite = null;
    System.gc();
    this.resourcesLoaded = false;
  }

  /**
   * Reads the whole file, skips a leading UTF-8 byte-order mark, splits on '\n', strips a trailing
   * '\r' and turns each '^' into a newline. Any exception gives null instead of a partial array.
   */
  public static String[] loadTextLines(String fileName) {
    String[] parsedStrings = null;
    try {
      byte[] fileData = ResourceLoader.getInstance().readBytes(fileName);
      Vector lineList = new Vector();
      ByteArrayInputStream input = new ByteArrayInputStream(fileData);
      ByteArrayOutputStream buffer = new ByteArrayOutputStream();

      int byteValue;
      // 239, 187 and 191 are the bytes EF BB BF of the UTF-8 byte-order mark; each is consumed
      // only if the one before it matched.
      if ((byteValue = input.read()) == 239) {
        //说明 0xEF 开头,有标签
        if ((byteValue = input.read()) == 187) {
          byteValue = input.read();
        }
        if (byteValue == 191) {
          byteValue = input.read();
        }
      }

      // A line is stored when its '\n' is read; text after the last newline is the last line.
      while (byteValue != -1) {
        if (byteValue != '\n') {
          buffer.write(byteValue);
        }
        if (byteValue == '\n') {
          lineList.addElement(new String(buffer.toByteArray(), "UTF-8"));
          buffer.reset();
        }
        byteValue = input.read();
      }
      // Keeps a final line that has no newline after it; an empty last piece adds nothing.
      if (buffer.size() > 0) {
        lineList.addElement(new String(buffer.toByteArray(), "UTF-8"));
      }

      input.close();
      buffer.close();
      String[] stringArray = new String[lineList.size()];
      for (int i = 0; i < lineList.size(); i++) {
        stringArray[i] = (String) lineList.elementAt(i);
        // A '^' inside a line becomes a newline, so one entry can hold several display lines.
        stringArray[i] = replaceAll(stringArray[i], "^", "\n");
        // CRLF files leave '\r' before each '\n' split; it is removed here.
        if (stringArray[i].endsWith("\r")) {
          stringArray[i] = stringArray[i].substring(0, stringArray[i].length() - 1);
        }
      }
      parsedStrings = stringArray;
    } catch (Exception exception) {
      parsedStrings = null;
    }
    return parsedStrings;
  }

  public final void paint(Graphics graphics) {
    this.screenGraphics = graphics;
    this.screenGraphics.setClip(0, 0, 240, 320);
    //累计帧时间差
    frameLag += updateFrameDelta();
    // Nothing is drawn until runLoop has set running.
    if (!running) {
      return;
    }
    if (this.loading) {
      Graphics g = this.screenGraphics;
      g.setColor(0xFF000000);

      g.fillRect(0, 0, 240, 320);
      //绘制进度条
      g.setColor(0x61CF00);
      // Width is progress * 180 / total; 7 of 15 gives 84 px and the label "46%".
      g.fillRect(this.barX, this.barY, loadProgress * this.barWidth / loadTotal,
          this.barHeight);
      //显示进度显示文字
      g.setColor(0xFFFFFFFF);
      g.drawString(loadProgress * 100 / loadTotal + "%",
          120,
          this.barY - 25, Graphics.HCENTER | Graphics.TOP);
      return;
    }
    if (this.subScreen != null) {
      this.subScreen.paint(this.screenGraphics);
      return;
    }
    // State numbers match those stepped by runLoop.
    switch (screenState) {
      case 2:
        Graphics g = this.screenGraphics;
        try {
          //背景绘制
          drawBackground(g);
          g.setColor(0xFFFFFFFF);

          g.setClip(0, 0, 240, 320);
          //菜单3时绘制提示文字
          if (menuId == 3 && this.menuLabels != null && this.menuLabels[12] != null) {
            OutlinedText.drawOutlinedText(g, -1, 0, 0,
                this.menuLabels[12],
                240 >> 1, 160,
                Graphics.HCENTER | Graphics.TOP);
          }
          drawMenu(g);
          // The main menu always shows soft key flag 1, only the left label; other menus use
          // menuFlags.
          if (menuId != 0) {
            drawSoftKeys(g, menuFlags);
          } else {
            drawSoftKeys(g, 1);
          }
        } catch (Exception e) {
        }
        break;
      case 0:
        g = this.screenGraphics;
        try {
          // Intro timeline from sceneStartTime: 0–2 s moImage on white, 2–4 s boxImage on white,
          // then zedImage on black. After 6 s introStep 7 is set, and runLoop turns it into the
          // main menu.
          if (gameClock - sceneStartTime < 2000L) {
            g.setColor(0xFFFFFFFF);

            g.fillRect(0, 0, 240, 320);
            if (this.moImage != null) {
              // Subtraction binds before the shift, so this is (240 - width) / 2, which centres
              // the image.
              g.drawImage(this.moImage,
                  240 - this.moImage.getWidth() >>
                  1, 320 -
                  this.moImage.getHeight() >>
                  1, Graphics.TOP | Graphics.LEFT);
            }
          } else if (gameClock - sceneStartTime < 4000L) {
            g.setColor(0xFFFFFFFF);

            g.fillRect(0, 0, 240, 320);

            if (this.boxImage != null) {
              g.drawImage(this.boxImage,
                  240 - this.boxImage.getWidth() >>
                  1, 320 -
                  this.boxImage.getHeight() >>
                  1, Graphics.TOP | Graphics.LEFT);
            }
          } else {
            g.setColor(0);
            g.fillRect(0, 0, 240, 320);
            if (this.zedImage != null) {
              g.drawImage(this.zedImage,
                  logoX,
                  logoY, Graphics.TOP | Graphics.LEFT);
            }

            if (gameClock - sceneStartTime > 6000L) {
              introStep = 7;
            }
          }
        } catch (Exception e) {
        }
        break;
      case 1:
        g = this.screenGraphics;
        // Animation 5 plays at (120, 290). drawAnimation returning -1 means it finished, so the
        // menu opens on its own; any key press in runLoop does the same earlier.
        this.bgImage = null;
        if (this.splashImage != null) {
          g.drawImage(this.splashImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        }

        g.setColor(0xFFFFFF);
        if (this.splashSprite.drawAnimation(g, 5, GameScene.elapsedTime(),
            240 >> 1, 290, false) == -1) {
          // Flags 3 set bits 0x1 and 0x2, the left label 13 and the right label 14.
          changeMenu((byte) 0, (byte) 3);
          screenState = 2;
        }

        this.frameCount += 1;
        break;
      case 3:
        // The world is painted only while running (sceneState 2); loading, paused and pending
        // states draw nothing here.
        switch (sceneState) {
          case 2:
            this.active = false;

            try {
              this.world.paint(this.screenGraphics);
            }
            catch (Exception localException) {
            }

            this.active = true;
        }

        break;
      case 6:
        drawSplash(this.screenGraphics);
    }
  }

  private void drawSplash(Graphics g) {
    if (this.splashImage != null) {
      g.drawImage(this.splashImage, 0, 0, Graphics.TOP | Graphics.LEFT);
    }
  }

  //绘制背景
  public final void drawBackground(Graphics graphics) {
    // Menu 0 shows the splash, and menus 2, 3 and 4 show plain black. Others show menuBackground
    // only when the history is not empty, otherwise black.
    if (menuId == 0) {
      drawSplash(graphics);
      return;
    }
    if ((menuId == 4) || (menuId == 2) || (menuId == 3)) {
      graphics.setColor(0);
      graphics.fillRect(0, 0, 240, 320);
      return;
    }
    if ((historyTop >= 0) || (menuId == 0)) {
      if (this.menuBackground != null) {
        graphics.drawImage(this.menuBackground, 0, 0, Graphics.TOP | Graphics.LEFT);
        return;
      }
    }
    graphics.setColor(0);
    graphics.fillRect(0, 0, 240, 320);
  }

  //绘制底部左右的两个软键
  public final void drawSoftKeys(Graphics g, int flags) {
    g.setColor(0xFFFFFFFF);
    if ((flags & 0x1) == 1) {
      OutlinedText.drawOutlinedText(g, -1, 0, 0,
          this.menuLabels[13],
          5,
          320 - 1,
          Graphics.BOTTOM | Graphics.LEFT);
    } else if ((flags & 0x10) == 16) {
      g.drawString(this.menuLabels[9], 5, 320 - 1,
          Graphics.BOTTOM | Graphics.LEFT);
    }
    if ((flags & 0x2) == 2) {
      g.drawString(this.menuLabels[14], 240 - 3,
          320 - 1,
          Graphics.BOTTOM | Graphics.RIGHT);
    } else if ((flags & 0x4) == 4) {
      if (this.menuLabels != null) {
        g.drawString(this.menuLabels[15], 240 - 3,
            320 - 1,
            Graphics.BOTTOM | Graphics.RIGHT);
      } else {
        drawDownArrow(g, 232,
            320 - 1 - 5
                - 3, 5, false,
            0xFFFFFF);
      }
    } else if ((flags & 0x8) == 8) {
      g.drawString(this.menuLabels[16], 240 - 3,
          320 - 1,
          Graphics.BOTTOM | Graphics.RIGHT);
    } else if ((flags & 0x20) == 32) {
      g.drawString(this.menuLabels[10], 240 - 3,
          320 - 1,
          Graphics.BOTTOM | Graphics.RIGHT);
    }
  }

  //移动菜单光标
  private void moveCursor(int m) {
    // 1 moves up, any other value moves down, both wrapping. With 4 items, up from 0 gives 3 and
    // down from 3 gives 0.
    if (m == 1) {
      this.cursor -= 1;
      if (this.cursor < 0) {
        this.cursor = (this.currentItems.length - 1);
      }
    } else {//向下
      this.cursor += 1;
      if (this.cursor == this.currentItems.length) {
        this.cursor = 0;
      }
    }
  }

  private void drawMenu(Graphics g) {
    if (menuId == 0) {
      // The main menu's items are frames of the splash animation, frame 6 + cursor, not text.
      splashSprite.drawAnimation(g, 6 + cursor, GameScene.elapsedTime(), 240 >> 1, 290, true);
      return;
    }

    int y = this.menuY;
    if (this.currentItems != null) {
      for (int i = 0; i < this.currentItems.length; i++) {
        // The selected row is red and the rest are white.
        if (i == this.cursor) {
          g.setColor(0xFF0000);
        } else {
          g.setColor(0xFFFFFFFF);
        }
        g.drawString(this.menuLabels[this.currentItems[i]], 240 >> 1,
            y + i * 20, Graphics.TOP | Graphics.HCENTER);
      }
    }
  }

  public static void drawDownArrow(Graphics g, int x, int y, int radius, boolean filled, int color) {
    g.setColor(color);
    // Five rows shrink from 228..236 at i = 0 to the single pixel 232 at i = 4, forming a downward
    // triangle centred at x 232.
    for (int i = 0; i < 5; i++) {
      g.drawLine(232 - (4 - i), y + i, 232
          + (4 - i), y + i);
    }
  }

  /**
   * 场景自增完成
   */
  private static void advanceIntro(int steps) {
    // Restarts the intro timer so the next step measures from now.
    sceneStartTime = gameClock;
    introStep += steps;
  }

  public final void setSceneState(byte state, long time) {
    sceneState = state;
  }

  //描述当前状态修改，并把上一次菜单数值修改到指定数组中
  private void changeMenu(byte nextMenu, byte nextFlags) {
    // Going to the main menu drops all history.
    if (nextMenu == 0) {
      historyTop = -1;
    }
    // A record is pushed only when the menu actually changes and the new flags include 0x4. After
    // 10 records the switch still happens but nothing is saved. Example: from menu 0 with flags 1,
    // changeMenu(1, 5) sets historyTop to 0 and stores 0 and 1 in bytes 0 and 1.
    if ((nextMenu != menuId) && ((nextFlags & 0x4) == 4)) {
      if (historyTop < 9) {
        historyTop += 1;

        int histIndex = historyTop * 10;
        this.menuHistory[(histIndex++)] = menuId;
        this.menuHistory[(histIndex++)] = menuFlags;
        histIndex += 4;

        this.menuHistory[(histIndex++)] = (byte) (this.savedValue >> 24);
        this.menuHistory[(histIndex++)] = (byte) (this.savedValue >> 16 & 0xFF);
        this.menuHistory[(histIndex++)] = (byte) (this.savedValue >> 8 & 0xFF);
        this.menuHistory[(histIndex++)] = (byte) (this.savedValue & 0xFF);
      }
    }
    menuId = nextMenu;
    menuFlags = nextFlags;
    loadMenuItems();
    this.cursor = 0;
  }

  /**
   * 初始化当前菜单项与y坐标
   */
  private void loadMenuItems() {
    // Exceptions are caught and printed, leaving currentItems and menuY as they were.
    try {
      if (menuId == 3) {
        this.currentItems = null;
      } else {
        this.currentItems = menuItems[menuId];
      }

      switch (menuId) {
        case 0:
          this.menuY = 150;
          break;
        default:
          // 250 for every menu except the main one, which uses 150.
          this.menuY = (320 - 70);
      }
    } catch (Exception exception) {
      exception.printStackTrace();
    }
  }

  //开始游戏处理
  private void startGame(boolean newGame) {
    screenState = 3;
    // A new game deletes the "gam0" store and leaves saveSlot at -1. Continue loads entry 0.
    // Either way the menu assets are freed before the scene loads.
    if (newGame) {
      // The hero strings come from inputLabels, so they must be read before unloadResources below
      // clears that array.
      this.heroName = this.inputLabels[3];
      this.heroTitle = this.inputLabels[4];
      // State 5 becomes 1 on the next tick, and state 1 builds the world, so a new game goes
      // through the same load path as continuing.
      sceneState = 5;

      this.saveSlot = -1;
      if (Mid.hasStore("gam0")) {
        Mid.deleteStore("gam0");
      }
    } else {
      sceneState = 1;

      this.saveSlot = 0;
    }
    unloadResources();
  }

  /**
   * 分析系统按钮
   */
  public final void keyPressed(int keyCode) {
    // Keys are queued only when not loading; runLoop drains the queue.
    if (!this.loading) {
      keypad.keyPressed(keyCode);
    }
  }

  public final void keyReleased(int keyCode) {
    // Any release clears the in-game key, even while loading.
    pressedKey = -1;
    if (!this.loading) {
      keypad.keyReleased(keyCode);
    }
  }

  //返回主菜单
  public final void resetGame(boolean success) {
    // After this, a fresh GameScene is built the next time the game starts, and stageId -1 makes
    // it begin at stage 32.
    this.world.exit();
    GameScene.hero = null;
    this.world = null;

    GameScene.stageId = -1;
    GameScene.currentSceneId = -1;
    // The quests, items, shops and dialogs are read again, so a new game gets fresh quests.
    ScriptManager.speakerNames = null;
    loadResources();
    changeMenu((byte) 0, (byte) 1);
    screenState = 2;
    System.gc();
  }

  /**
   * 主要的逻辑执行
   */
  public final void runLoop() {
    // Clears keys buffered before the loop starts.
    keypad.reset();

    lastPaintTime = System.currentTimeMillis();
    frameLag = 0;
    running = true;
    while (running) {
      if (++loopCounter > 10000) {
        loopCounter = 0;
      }

      this.loopStart = System.currentTimeMillis();
      //是否暂停
      if (this.active) {
        if (!this.loading) {
          gameClock += 80L;
          if ((keypad != null) && (!this.loading)) {
            //分析事件队列
            while (keypad.hasPending) {
              char key = keypad.read();
              switch (keypad.type) {
                case 0:
                  switch (screenState) {
                    // Any key during the splash animation skips straight to the main menu.
                    case 1:
                      this.bgImage = null;
                      screenState = 2;
                      changeMenu((byte) 0, (byte) 0x1);
                      break;
                    case 2:
                      this.pendingIndex = -1;
                      short label;
                      // 0, 2 and '5' select; 1 goes back; 3, 5, '4' and '2' move up; 4, 6, '6' and
                      // '8' move down.
                      switch (key) {
                        case 0:
                        case 2:
                        case '5':
                          label = this.currentItems[this.cursor];
                          // Actions by label index: 0 starts a game, or opens menu 1 (labels 3 and
                          // 4) when "gam0" exists. 3 continues from slot 0, and 4 starts over
                          // after a yes/no list. 5 quits after confirmation, and 6 and 7 show help
                          // and about text.
                          switch (label) {
                            case 0:
                              if (Mid.hasStore("gam0")) {
                                changeMenu((byte) 1, (byte) 0x5);
                              } else {
                                startGame(true);
                              }
                              break;
                            case 1:
                              changeMenu((byte) 2, (byte) 0x5);
                              break;
                            case 3:
                              startGame(false);
                              break;
                            case 4:
                              int n = ScrollList.showList(1, 0, null, this.menuLabels[8],
                                  defaultFont, this, 5);

                              if (n == 1) {
                                startGame(true);
                              }
                              break;
                            case 5:
                              n = ScrollList.showList(1, 0, null, this.menuLabels[11],
                                  defaultFont, this, 5);
                              if (n == 1) {
                                // The loop stops after this tick; goBack then returns to the main
                                // menu, or lets the world handle it.
                                running = false;
                                goBack();
                              }
                              break;
                            case 6:
                              ScrollList.showList(0, 0, this.helpLines, null,
                                  defaultFont, this, 4);
                              break;
                            case 7:
                              ScrollList.showList(0, 0, this.aboutText, null,
                                  defaultFont, this, 4);
                          }
                          break;
                        case 1:
                          switch (screenState) {
                            case 2:
                              // Pops the newest record, restoring menuId, menuFlags and savedValue
                              // from the same offsets changeMenu wrote.
                              if (historyTop >= 0) {

                                int histIndex = historyTop * 10;
                                menuId = this.menuHistory[(histIndex++)];
                                menuFlags = this.menuHistory[(histIndex++)];
                                histIndex += 4;

                                // Masking each byte with 0xFF keeps sign extension from corrupting
                                // the rebuilt int.
                                this.savedValue = ((this.menuHistory[(histIndex++)] & 0xFF) << 24 | (this.menuHistory[(histIndex++)] & 0xFF) << 16 | (this.menuHistory[(histIndex++)] & 0xFF) << 8 | this.menuHistory[histIndex] & 0xFF);

                                historyTop -= 1;

                                loadMenuItems();
                              }
                              break;
                          }
                          break;
                        case 3:
                        case '4':
                          moveCursor(1);
                          break;
                        case 4:
                        case '6':
                          moveCursor(0);
                          break;
                        case 5:
                        case '2':
                          moveCursor(1);
                          break;
                        case 6:
                        case '8':
                          moveCursor(0);
                      }

                      break;
                    case 3:
                      // Digits map to 16 shifted by the digit ('0' 16, '9' 8192). '*' and '#' get
                      // 65536 and 131072, and key codes 0 to 6 get their own bits or small values.
                      switch (key) {
                        case 0:
                          pressedKey = 32768;
                          break;
                        case 1:
                          pressedKey = 16384;
                          break;
                        case 5:
                          pressedKey = 1;
                          break;
                        case 2:
                          pressedKey = 8;
                          break;
                        case 6:
                          pressedKey = 2;
                          break;
                        case '#':
                          pressedKey = 131072;
                          break;
                        case '*':
                          pressedKey = 65536;
                          break;
                        case '0':
                          pressedKey = 16;
                          break;
                        case '1':
                          pressedKey = 32;
                          break;
                        case '2':
                          pressedKey = 64;
                          break;
                        case '3':
                          pressedKey = 128;
                          break;
                        case '4':
                          pressedKey = 256;
                          break;
                        case '5':
                          pressedKey = 512;
                          break;
                        case '6':
                          pressedKey = 1024;
                          break;
                        case '7':
                          pressedKey = 2048;
                          break;
                        case '8':
                          pressedKey = 4096;
                          break;
                        case '9':
                          pressedKey = 8192;
                          break;
                        case 3:

                          pressedKey = 3;
                          break;
                        case 4:

                          pressedKey = 4;
                          break;
                        default:
                          pressedKey = -1;
                      }

                      break;
                  }

                  keypad.type = -100;
                  break;
                case 1:
                  // A release in game clears pressedKey; in the menu it clears pendingIndex.
                  switch (screenState) {
                    case 2:
                      this.pendingIndex = -1;
                      break;
                    case 3:
                      pressedKey = -1;
                      break;
                  }

                  keypad.type = -100;
              }

            }

          }

          switch (screenState) {
            case 0:

              // Step 0 loads the intro images and text, then moves to 1. No case handles 1, so the
              // intro stays there until paint sets 7 after 6 s.
              switch (introStep) {
                case 7:
                  this.zedImage = null;
                  this.boxImage = null;
                  this.moImage = null;
                  System.gc();
                  loadResources();
                  changeMenu((byte) 0, (byte) 1);
                  screenState = 2;
                  break;

                case 2:
                  // Runs until the offset passes both logo coordinates. Past 123 needs 26 ticks:
                  // 26 * 4914 = 127764, and 127764 >> 10 = 124.
                  if (((scrollOffset += 4914) >> 10 > logoX) &&
                      (scrollOffset >> 10 > logoY)) {
                    advanceIntro(1);
                    scrollOffset = 0;
                  }
                  break;
                case 0:
                  this.loading = true;
                  loadTotal = 2;
                  loadProgress = 0;
                  this.zedImage = ResourceLoader.loadImage("zed.png");
                  this.boxImage = ResourceLoader.loadImage("box.png");
                  this.moImage = ResourceLoader.loadImage("mo.png");
                  refreshLoading();
                  this.helpLines = loadTextLines("lang_help.dat");
                  uiLabels = loadTextLines("lang_ui.dat");

                  //  预计算居中位置
                  logoHeight = 75;
                  logoX = (240 >> 1) - (logoWidth >> 1);
                  logoY = (320 >> 1) - (logoHeight >> 1);
                  refreshLoading();
                  this.loading = false;
                  advanceIntro(1);
                  break;
                case 3:
                  // Moves on once scrollOffset is at least 8 and a second of gameClock has passed.
                  if (((scrollOffset >= 8))
                      && (gameClock - sceneStartTime > 1000L)) {
                    advanceIntro(1);
                  }
              }
              break;
            case 2:

              if ((this.pendingIndex != -1) &&
                  (GameScreen.gameClock > 400L)) {
                moveCursor(this.pendingIndex);
              }
              break;
            case 3:
              switch (sceneState) {
                case 2:
                  if (this.world != null) {
                    this.world.update();
                  }
                  break;
                case 6:
                  resetGame(true);
                  break;
                case 5:
                  sceneState = 1;
                  System.gc();
                  break;
                case 1:
                  // loadTotal 20 sets the scale for the whole world load; progress starts at 0 and
                  // 1 here.
                  this.loading = true;
                  loadTotal = 20;
                  setLoadProgress(0);
                  if (this.world == null) {
                    this.world = new GameScene(this);
                  }
                  setLoadProgress(1);
                  if (this.saveSlot != -1) {
                    this.world.loadGame(this.saveSlot);
                  }
                  // With no stage restored from a save, the game starts at stage 32.
                  if (GameScene.stageId == -1) {
                    GameScene.stageId = 32;
                    this.needsInit = true;
                  }
                  this.world.enter();
                  this.loading = false;
                  if (this.needsInit) {
                    this.needsInit = false;
                  }
                  this.world.onResume();
                  // From the next tick the world is updated here and drawn by paint.
                  sceneState = 2;
                  this.world.setMode(0);
              }
          }
        }

        super.repaint();
      }
      //状态更新结束

      frameLag -= 80;
      try {
        this.loopEnd = System.currentTimeMillis();
        // Sleeps the rest of the 80 ms budget; a tick that overruns is not made up.
        if (this.loopEnd - this.loopStart < 80L) {
          Thread.sleep(80L -
              (this.loopEnd - this.loopStart));
        }
      } catch (InterruptedException e) {
      }
    }

    // Drops keys left over once the loop has ended.
    keypad.reset();
  }

  /**
   * Returns the ms since the previous call, capped at 160, and always moves lastPaintTime to now.
   * A 250 ms gap, for example, returns 160.
   */
  public final long updateFrameDelta() {
    long now = System.currentTimeMillis();
    long frameDelta = now - lastPaintTime;
    lastPaintTime = now;
    // A gap over 3.5 s between frames, outside loading, is treated as a suspend. The game is
    // paused and resumed so the world goes through onPause and onShow.
    if ((frameDelta > 3500L) && (!this.loading)) {
      hideNotify();
      showNotify();
    }
    return frameDelta < 160L ? frameDelta : 160L;

  }

  //字符串替换
  private static String replaceAll(String source, String search, String replace) {
    // An empty source or search string is returned unchanged.
    if (source.length() == 0) {
      return source;
    }

    int searchLen = search.length();
    if (searchLen == 0) {
      return source;
    }

    StringBuffer result = new StringBuffer();

    for (int pos = source.indexOf(search); pos != -1;
        pos = source.indexOf(search)) {
      if (pos != 0) {
        // Example: "a^b" gives "a" + "\n" + "b".
        result.append(source.substring(0, pos)).append(replace);
      } else {
        result.append(replace);
      }
      // Cuts the consumed part off the source, so each search starts just past the last match.
      source = source.substring(pos + searchLen);
    }
    result.append(source);
    return result.toString();
  }

  /**
   * Splits on '^', turning each empty piece into null. "a^^b" gives {"a", null, "b"}, and "" gives
   * {null}.
   */
  public static String[] splitLines(String lines, char c) {
    Vector resultList = new Vector();
    int startPos = 0;

    int endPos;
    for (endPos = lines.indexOf('^');
        endPos >= 0;
        endPos = lines.indexOf('^', startPos)) {
      String line;
      if ((line = lines.substring(startPos, endPos)).equals("")) {
        line = null;
      }

      resultList.addElement(line);

      startPos = endPos + 1;
    }

    String line;
    if ((line = lines.substring(startPos, lines.length())).equals("")) {
      line = null;
    }

    resultList.addElement(line);

    String[] resultArray = new String[resultList.size()];
    for (int i = 0; i < resultArray.length; i++) {
      resultArray[i] = (String) resultList.elementAt(i);
    }

    return resultArray;
  }

  //返回上一步
  public final void goBack() {
    // In game with choiceIndex 4 the world handles back itself; otherwise the main menu is shown.
    if ((this.world != null) && (this.world.choiceIndex == 4)) {
      this.world.onBack();
      return;
    }
    changeMenu((byte) 0, (byte) 1);
  }

  public final void showNotify() {
    // Resumes only a game paused by hideNotify (sceneState 4).
    if ((screenState == 3) && (sceneState == 4)) {
      sceneState = 2;
      if (this.world != null) {
        this.world.onShow();
      }
    }
  }

  public final void hideNotify() {
    // Buffered keys are dropped so nothing fires after resume. Only a running game (sceneState 2)
    // is paused.
    keypad.reset();
    if ((screenState == 3) && (sceneState == 2)) {
      sceneState = 4;
      this.world.onPause();
    }
  }

  public static Image loadImage(String fileName) {
    // Logs and returns null when loading throws, so callers must allow for a null image.
    try {
      return ResourceLoader.loadImage(fileName);
    }
    catch (Exception exception) {
      Mid.log("pictrue:" + fileName + ":not found");
    }
    return null;
  }

  public final void setLoadProgress(int value) {
    // Stores the value and, while loading, repaints the bar at once.
    loadProgress = value;
    refreshLoading();
  }
}

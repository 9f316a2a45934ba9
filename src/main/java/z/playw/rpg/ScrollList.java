/*
 * Shows a modal, optionally scrolling panel of text lines over a 240x320 screen and returns which
 * key closed it. showList builds the panel, stores it in host.subScreen and runs its own loop
 * until the panel closes or the game stops. The loop adds elapsed time to GameScreen.frameLag,
 * applies one held scroll step per 80 ms of lag, repaints the host, sleeps 5 ms and drains the
 * keypad. Paint draws the title, the visible slice of lines set by scrollOffset, arrow marks when
 * the lines overflow, and the host's soft keys.
 */
package z.playw.rpg;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import z.playw.util.OutlinedText;

public final class ScrollList implements Constants {
    private int result = 0;
    private GameScreen host;
    private int mode = 0;
    private int type = 0;
    private Font font;
    private String[] items;
    private int itemCount;
    private char[] titleChars = new char[0];
    private String[] titleText = new String[1];

    private int originX = 0;
    private int originY = 0;
    private int panelWidth = 0;
    private int panelHeight = 0;
    private int topY = 0;
    private int bottomY = 0;
    private int barWidth = 0;
    private int barCount = 0;
    private int contentX = 0;
    private int contentY = 0;
    private int contentWidth = 0;
    private int contentHeight = 0;
    private int pendingScroll = -1;
    private boolean scrollable = false;
    private int scrollOffset = 0;
    private int visibleCount = 0;
    public static int lastResult;

    private int flags;

    private boolean running;

    private ScrollList(int mode, int type, String[] items, String title, Font font, GameScreen host, int flags) {
        this.mode = mode;
        this.type = type;
        this.items = items;
        // With items present, the title is drawn wrapped at the top. Without items, it becomes a
        // single line drawn centred at y 140.
        if (title != null) {
            if (items != null) {
                this.titleChars = title.toCharArray();
            } else {
                this.titleText[0] = title;
            }
        }
        // Only the low 8 bits of flags are kept.
        this.flags = (byte) flags;
        this.font = font;
        this.host = host;
        if (items != null) {
            itemCount = items.length;
        } else {
            itemCount = 0;
        }
        // For type 0 the layout is originX 5 and originY 0: a 230x310 panel with content at (9,
        // 13), 222 wide and 284 high. Types 1 and 2 give a full-width panel from y 100 with
        // content 184 high. Any other type keeps both origins at 0.
        switch (type) {
            case 0:
                originX = 5;
                originY = 0;
                break;
            case 1:
                originX = 0;
                originY = 100;
                break;
            case 2:
                originX = 0;
                originY = 100;
        }
        panelWidth = (240 - (originX << 1));
        panelHeight = (320 - originY - 10);
        topY = (originY + 4);
        bottomY = (originY + panelHeight - 4);
        barCount = 5;
        barWidth = (barCount << 1);

        contentX = (originX + 4);
        contentY = (topY + barCount + 4);
        contentWidth = (panelWidth - 8);
        contentHeight = (panelHeight - 8 - (barCount << 1) - 8);
        if (items != null) {
            itemCount = items.length;
        } else {
            itemCount = 0;
        }
        // n is the pixel height of all lines, using rows of font height plus a 2 px gap and no gap
        // after the last row. With font height 14 and 10 items, n is 10*16-2 = 158.
        int n = itemCount * (this.font.getHeight() + 2) - 2;
        pendingScroll = -1;
        if (n > contentHeight) {
            scrollable = true;
        }
        // The count of whole rows that fit. For example, 284 / 16 gives 17.
        visibleCount = (contentHeight / (this.font.getHeight() + 2));

        switch (type) {
            case 2:
                // Subtraction binds tighter than the shift, so this is (contentHeight - n - 24) /
                // 2, which vertically centres short lists and moves the content up when n is
                // large. With 184 and 158, contentY moves down by 1.
                contentY += (contentHeight - n - 16 - 8 >> 1);
                break;
        }
    }


    public final void paint(Graphics graphics) {
        graphics.setClip(0, 0, 240, 320);
        if (type == 0) {
            graphics.setColor(0x000000);
            graphics.fillRect(0, 0, 240, 320);
        } else {
            host.drawBackground(graphics);
        }
        if ((titleChars != null) && (titleChars.length > 0)) {
            GameScene.drawWrapped(graphics, new String(titleChars), 50, 0, contentWidth, 12);
        }
        if ((items == null) && (titleText[0] != null)) {
            OutlinedText.drawOutlinedText(graphics, -1, 0, 0, titleText[0], 120, 140, Graphics.TOP | Graphics.HCENTER);
        }
        graphics.setClip(contentX - 5, contentY, contentWidth + 10, contentHeight);
        switch (mode) {
            case 0:
            case 1:
            case 2:
                if (scrollable) {
                    graphics.setColor(16777215);
                    if (items != null) {
                        GameScene.drawLines(graphics, items, contentX, contentY - scrollOffset % (font.getHeight() + 2), font.getHeight(), scrollOffset / (font.getHeight() + 2), visibleCount + 1);
                    }
                    break;
                }
                graphics.setColor(16777215);
                if (items != null) {
                    GameScene.drawLines(graphics, items, contentX, contentY, font.getHeight(), scrollOffset / (font.getHeight() + 2), visibleCount + 1);
                }
                break;
        }
        graphics.setClip(0, 0, 240, 320);
        if (scrollable) {
            graphics.setColor(16777215);
            for (int i = 0; i < barCount; i++) {
                // j shrinks from 10 to 2, and each row is centred at (240 - j) / 2. The top rows
                // narrow upward to form an up arrow, and the bottom rows narrow downward to form a
                // down arrow.
                int j = barWidth - (i << 1);
                int k = 240 - j >> 1;
                graphics.drawLine(k, topY + barCount - i - 1, k + j - 1, topY + barCount - i - 1);
                graphics.drawLine(k, bottomY - barCount + i, k + j - 1, bottomY - barCount + i);
            }
        }
        // Mode 2 draws no soft keys, and its keys never close the panel.
        if (mode != 2) {
            host.drawSoftKeys(graphics, flags);
        }
    }

    public static int showList(int mode, int type, String[] items, String title, Font font, GameScreen host, int flags) {
        host.subScreen = new ScrollList(mode,type, items, title, font, host, flags);
        ScrollList list = host.subScreen;
        // The keypad is cleared and the clock restarted, so keys and time from before the list are
        // not replayed into it.
        GameScreen.keypad.reset();
        GameScreen.lastPaintTime = System.currentTimeMillis();
        GameScreen.frameLag = 0;
        list.running = true;
        while ((list.running) && (GameScreen.running)) {
            if (Mid.gameScreen != null) {
                GameScreen.frameLag = (int) (GameScreen.frameLag + Mid.gameScreen.updateFrameDelta());
            }
            // Lag is used up in 80 ms steps. Each step moves a held scroll by 2 px, which makes a
            // held 8 or 2 key repeat.
            while ((GameScreen.frameLag > 80) && (list.running)) {
                if (list.scrollable){
                    if (list.pendingScroll == 1) {
                        list.scrollUp();
                        } else if (list.pendingScroll == 2) {
                        list.scrollDown();
                    }
                }
                GameScreen.frameLag -= 80;
            }
            list.host.repaint();
            list.host.serviceRepaints();
            try {
                Thread.sleep(5L);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            if (GameScreen.keypad != null) {
                while (GameScreen.keypad.hasPending) {
                    // Every key event first cancels any held scroll. Only the 8, '\006', 2 and
                    // '\005' cases set it again.
                    list.pendingScroll = -1;
                    char c = GameScreen.keypad.read();
                    switch (GameScreen.keypad.type) {
                        case 0:
                            switch (c) {
                                case '5':
                                case '\000':
                                case '\002':
                                    switch (list.mode) {
                                        case 0:
                                            // In mode 0, the confirm keys close the panel only
                                            // when flags bit 0 is set, and result stays 0. '\001'
                                            // closes it only when bit 2 is set, with result 1.
                                            // Mode 1 always closes, returning 1 for confirm and 2
                                            // for '\001'.
                                            if ( (list.flags & 0x1) == 1) {
                                                list.running = false;
                                            }
                                            break;
                                        case 1:
                                            list.result = 1;
                                            list.running = false;
                                    }
                                    break;
                                case '\001':
                                    switch (list.mode) {
                                        case 0:
                                            if ( (list.flags & 0x4) == 4) {
                                                list.running = false;
                                                list.result = 1;
                                            }
                                            break;
                                        case 1:
                                            list.result = 2;
                                            list.running = false;
                                    }
                                    break;
                                case '8':
                                case '\006':
                                    if (list.scrollable) {
                                        list.pendingScroll = 2;
                                        list.scrollDown();
                                    }
                                    break;
                                case '2':
                                case '\005':
                                    if (list.scrollable) {
                                        list.pendingScroll = 1;
                                        list.scrollUp();
                                    }
                                    break;
                            }
                            break;
                        case 1:
                            list.pendingScroll = -1;
                    }
                }
                // Marks the drained events as handled, so no key type carries over into the next
                // pass.
                GameScreen.keypad.type = -100;
            }
        }
        GameScreen.keypad.reset();
        // If the game stopped first, this is whatever result was set, 0 by default.
        int i = host.subScreen.result;
        host.subScreen = null;
        System.gc();
        return i;
    }

    private void scrollDown() {
        scrollOffset += 2;
        // The largest offset shows the last visibleCount lines. It is positive whenever
        // scrollable, for example (20 - 17) * 16 = 48.
        if (scrollOffset >= (itemCount - visibleCount) * (font.getHeight() + 2)) {
            scrollOffset = ((itemCount - visibleCount) * (font.getHeight() + 2));
        }
    }

    private void scrollUp() {
        scrollOffset-=2;
        if (scrollOffset < 0) {
            scrollOffset = 0;
        }
    }
}

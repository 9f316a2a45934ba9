/*
 * Turns key press and release codes into characters and queues each one with its event type in a
 * 60-slot circular buffer, which read() drains one entry at a time. Number keys, * and # map
 * through a fixed table, and other keys go through Mid.keyToChar. Those keys are dropped when it
 * returns 8, the same value read() gives for an empty queue. The key handlers, read() and reset()
 * all synchronize on the instance, and enqueue is only called from inside them. The constructor
 * also splits the given text on '^' into ten character arrays.
 */
package z.playw.engine.core;

import javax.microedition.lcdui.Canvas;

import z.playw.rpg.GameScreen;
import z.playw.rpg.Mid;

/**
 * 键盘输入缓冲类
 * 用于管理键盘输入事件 记录了按键的类型和字符
 */
public final class KeyBuffer {

    /**
     * 上一次按下的键值
     */
    private int lastKey = -1;

    /**
     * 按键按下事件是否启用
     */
    private boolean pressEnabled = true;

    /**
     * 按键释放事件是否启用
     */
    private boolean releaseEnabled = true;

    /**
     * 是否有未处理的输入事件
     */
    public boolean hasPending = false;

    /**
     * 文本缓冲区
     */
    private StringBuffer text;

    /**
     * 按'^'拆分后的文本行
     * 每行存储为一个字符数组
     */
    private char[][] lines;

    /**
     * 输入缓冲区读取指针
     * 循环缓冲区中下一个要读取的位置
     */
    private short readPos;

    /**
     * 输入缓冲区写入指针
     * 循环缓冲区中下一个要写入的位置
     */
    private short writePos;

    /**
     * 输入事件类型缓冲区
     * 0表示按下 1表示释放
     */
    private byte[] types;

    /**
     * 字符缓冲区
     * 存储具体的字符输入内容
     */
    private char[] chars;

    private boolean hasData = false;

    /**
     * 通过读取指针获得当前读取的事件类型
     */
    public byte type;

    /**
     * 缓存的字符
     */
    private char ch;

    /**
     * 当前行索引
     */
    private int lineIndex = 0;

    /**
     * 当前字符索引
     */
    private int charIndex = 0;

    /**
     * 键盘缓存
     * 用于存储键盘输入的字符
     * @param content 文本内容
     */
    public KeyBuffer(String content) {
        setText(content);
    }

    /**
     * 设置文本内容
     *
     * @param content 文本内容
     */
    private void setText(String content) {
        int i, j;
        // Exactly ten lines are kept, so parts must hold at least ten entries or indexing throws.
        // Lines past the tenth are ignored.
        char[][] lineChars = new char[10][];
        String[] parts = GameScreen.splitLines(content, '^');
        for (i = 0; i < lineChars.length; i++) {
            String line = parts[i];
            if (line != null) {
                lineChars[i] = new char[line.length()];
                for (j = 0; j < line.length(); j++) {
                    lineChars[i][j] = line.charAt(j);
                }
            } else {
                // A missing line becomes an empty array, so every slot of lines is non-null.
                lineChars[i] = new char[0];
            }
        }
        this.lines = lineChars;
        writePos = 0;
        readPos = 0;
        // Both arrays share the 60-slot size, and both positions wrap at chars.length.
        types = new byte[60];
        this.chars = new char[60];
        hasPending = false;
        hasData = false;
        charIndex = 0;
        text = null;
    }

    /**
     * 重置读取位置同步到与写入位置一致
     */
    public final synchronized void reset() {
        // Discards every unread event by moving the read position up to the write position.
        readPos = writePos;
        hasPending = false;
    }

    /**
     * 读取下一个输入的字符
     *
     * @return 读取的字符 如果没有新输入返回8
     */
    public final synchronized char read() {
        if (!hasPending) {
            // 8 is never queued, because the key handlers filter it out, so it always means
            // nothing is pending.
            return 8;
        }
        // The event type is left in the public type field for the caller to inspect after this
        // call.
        type = types[readPos];
        char c = ch = chars[readPos];
        readPos++;
        if (readPos == chars.length) {
            readPos = 0;
        }
        // The queue is empty once the positions meet; for example, reading slot 59 wraps readPos
        // to 0, and if writePos is 0, hasPending becomes false.
        hasPending = readPos != writePos;
        return c;
    }

    /**
     * 处理按键按下事件
     *
     * @param key 按下的键的键码
     */
    public final synchronized void keyPressed(int key) {
        if (!pressEnabled) {
            return;
        }
        int index = keyToDigit(key);
        if (index != -1) {
            // The index picks from the table: 0 to 9 give the digits, 10 gives '*' and 11 gives
            // '#'.
            enqueue((byte) 0, "0123456789*#".charAt(index));
        } else {
            char ch = Mid.keyToChar(key);
            // Keys that keyToChar maps to 8 produce no event.
            if (ch != 8) {
                enqueue((byte) 0, ch);
            }
        }
    }

    /**
     * 处理按键释放事件
     *
     * @param key 释放的键的键码
     */
    public final synchronized void keyReleased(int key) {
        if (!releaseEnabled) {
            return;
        }
        int index = keyToDigit(key);
        if (index != -1) {
            enqueue((byte) 1, "0123456789*#".charAt(index));
        } else {
            char ch = Mid.keyToChar(key);
            if (ch != 8) {
                enqueue((byte) 1, ch);
            }
        }
    }

    /**
     * 将数字键及*、#键的键码转换为索引值
     *
     * @param key 按键的键码
     * @return 对应的索引值 如果不是这些键返回-1
     */
    private static int keyToDigit(int key) {
        // Any key not listed below leaves the result at -1.
        int index = -1;
        switch (key) {
            case Canvas.KEY_NUM0: {
                index = 0;
                break;
            }
            case Canvas.KEY_NUM1: {
                index = 1;
                break;
            }
            case Canvas.KEY_NUM2: {
                index = 2;
                break;
            }
            case Canvas.KEY_NUM3: {
                index = 3;
                break;
            }
            case Canvas.KEY_NUM4: {
                index = 4;
                break;
            }
            case Canvas.KEY_NUM5: {
                index = 5;
                break;
            }
            case Canvas.KEY_NUM6: {
                index = 6;
                break;
            }
            case Canvas.KEY_NUM7: {
                index = 7;
                break;
            }
            case Canvas.KEY_NUM8: {
                index = 8;
                break;
            }
            case Canvas.KEY_NUM9: {
                index = 9;
                break;
            }
            case Canvas.KEY_STAR: {
                index = 10;
                break;
            }
            case Canvas.KEY_POUND: {
                index = 11;
                break;
            }
        }
        return index;
    }

    /**
     * 将输入事件添加到缓冲区
     *
     * @param type 事件类型
     * @param ch   输入的字符
     */
    private void enqueue(byte type, char ch) {
        // With no reads in between, the 61st event overwrites the slot of the first.
        types[writePos] = type;
        chars[writePos] = ch;
        writePos++;
        if (writePos == chars.length) {
            writePos = 0;
        }
        // Set on every write, so read() sees the new entry even after it had emptied the queue.
        hasPending = true;
    }

}

/*
 * Provides static text helpers: substring replacement, wrapping plain or tagged text into lines by
 * font width, splitting at '@', random integers from one shared Random, and wrapping a byte array
 * in a DataInputStream. splitLinesArray calls splitLines, which cuts a TaggedText at word
 * boundaries and copies each line's per-character tags from the source.
 */
package z.playw.util;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;

import z.playw.model.TaggedText;

public final class TextUtil {

    private static Random random = new Random();

    public static String replace(String source, String find, String replace) {
        int index = 0;
        while ((index = source.indexOf(find, index)) != -1) {
            source = source.substring(0, index) + replace
                    + source.substring(index + find.length());
            // Searching resumes after the inserted text, so a replacement that contains find is
            // not matched again: replace("aa", "a", "ab") gives "aba", then "abab".
            index += replace.length();
        }
        return source;
    }

    public static String[] wrapText(String source, Font f, int maxW) {
        // the line width is fixed, whatever maxW is passed
        maxW = 190;
        Vector v = new Vector(0, 1);
        String text = source;
        int lineW = 0;
        int startIndex = 0;
        // Greedy per character: the character that would overflow starts the next line, with no
        // regard to words. The last line is always added, so an empty source yields one empty
        // string.
        for (int i = 0; i < text.length(); i++) {
            if (lineW + f.stringWidth(text.substring(i, i + 1)) > maxW) {
                v.addElement(text.substring(startIndex, i));
                lineW = f.stringWidth(text.substring(i, i + 1));
                startIndex = i;
            } else {
                lineW += f.stringWidth(text.substring(i, i + 1));
            }
        }
        v.addElement(text.substring(startIndex, text.length()));
        String[] output = new String[v.size()];
        for (int i = 0; i < v.size(); i++) {
            output[i] = (String) v.elementAt(i);
        }
        return output;
    }

    /**
     * Only ASCII letters count; digits and accented letters end a word.
     */
    private static boolean isLetter(char c) {
        return ((c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z'));
    }

    /**
     * Splits at word boundaries and keeps each character's tag from source.charTags. Any exception,
     * such as charTags being shorter than text, is caught and null is returned.
     */
    private static Vector splitLines(TaggedText source, Font f, int maxW,
            int defColor) {
        try {
            int lineW = 0;
            int startIndex = 0;
            Vector v = new Vector(0, 1);

            boolean inWord = false;
            int wordStart = 0;

            String text = source.text;
            for (int i = 0; i < text.length(); i++) {

                // The last character has no next one, so word tracking stops there.
                if (i < text.length() - 1) {
                    char c = text.charAt(i);
                    char nextC = text.charAt(i + 1);

                    if (inWord && isLetter(text.charAt(i - 1))) {

                        if (!isLetter(c) && c != '-' && c != '\'') {

                            inWord = false;
                        }
                    }

                    // A word starts at the non-letter just before a letter, so in "go home"
                    // wordStart is 2, the space, and a break there carries the space onto the next
                    // line.
                    if (!inWord) {
                        if (!isLetter(c) && c != '-' && c != '\'') {
                            if (isLetter(nextC)) {
                                wordStart = i;
                                inWord = true;
                            }
                        }
                    }
                }

                // Inside a word the line ends at wordStart, so the unfinished word moves down
                // whole.
                if (lineW + f.stringWidth(text.substring(i, i + 1)) > maxW) {
                    int endIndex = i;
                    if (inWord) {
                        endIndex = wordStart;
                    }

                    TaggedText newLine = new TaggedText(text.substring(
                            startIndex, endIndex), defColor);
                    newLine.charTags = new int[endIndex - startIndex + 1];

                    System.arraycopy(source.charTags, startIndex, newLine.charTags,
                            0, endIndex - startIndex + 1);

                    v.addElement(newLine);

                    // lineW restarts with the width of the character at endIndex, which opens the
                    // new line; setting i to endIndex lets the loop's i++ continue from the
                    // character after it.
                    lineW = f.stringWidth(text.substring(endIndex, endIndex + 1));
                    startIndex = endIndex;
                    i = endIndex;

                    inWord = false;

                } else {
                    lineW += f.stringWidth(text.substring(i, i + 1));
                }

            }

            // The text after the last break becomes the final line, built with default color 0,
            // not defColor.
            TaggedText newLine = new TaggedText(text.substring(startIndex,
                    text.length()));
            newLine.charTags = new int[text.length() - startIndex];

            System.arraycopy(source.charTags, startIndex, newLine.charTags, 0,
                    text.length() - startIndex);

            v.addElement(newLine);
            return v;
        } catch (Exception e) {
            System.out.println("trimErr:" + e.toString());
            return null;
        }
    }

    public static TaggedText[] splitLinesArray(TaggedText source, Font f,
            int maxW, int defColor) {
        Vector v;
        // A null from splitLines, meaning it caught an exception, is passed on as null.
        if ((v = splitLines(source, f, maxW, defColor)) != null) {
            TaggedText[] output = new TaggedText[v.size()];
            for (int i = 0; i < v.size(); i++) {
                output[i] = (TaggedText) v.elementAt(i);
            }
            return output;
        } else
            return null;
    }

    public static String[] splitAtSign(String source, char c) {
        Vector v = new Vector();
        String text = source;
        int startIndex = 0;
        int endIndex = 0;
        while (true) {
            // always splits at '@', the separator argument is not used
            endIndex = text.indexOf('@', startIndex);
            if (endIndex != -1) {
                String sub = text.substring(startIndex, endIndex);
                v.addElement(sub);
                startIndex = endIndex + 1;

            } else
                break;
        }
        String sub = text.substring(startIndex);
        v.addElement(sub);
        String[] output = new String[v.size()];
        for (int i = 0; i < v.size(); i++) {
            output[i] = (String) v.elementAt(i);
        }
        return output;
    }

    public static int randomInt(int max) {
        // The unsigned shift clears the sign bit, so for a positive max the result is in 0 to
        // max-1; a max of zero throws ArithmeticException.
        return (random.nextInt() >>> 1) % max;
    }

    public static int randomInRange(int min, int max) {
        // Both ends are included: randomInRange(3, 5) uses range 3 and returns 3, 4 or 5.
        int range = max - min + 1;
        return randomInt(range) + min;
    }

    private static InputStream openStream(byte[] data) {
        try {
            return new ByteArrayInputStream(data);
        } catch (Exception ex) {
            return null;
        }
    }

    public static DataInputStream openDataStream(byte[] data) {
        // Reads big-endian primitives directly from the given byte array.
        return new DataInputStream(openStream(data));
    }
}

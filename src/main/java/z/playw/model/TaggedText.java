package z.playw.model;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import z.playw.rpg.Constants;

public final class TaggedText implements Constants {

    public String text;
    public int[] charTags;
    public int defaultColor;
    /** 1 draws the message box's two buttons (GameScene.drawMessage); set from addMessage's kind. */
    public int mode;
    private String[] tagValues;
    private int tagCounter;

    /**
     * Strips [tag] markers from s into text. For each visible character, charTags holds the index of
     * the last tag before it, or -1 before any tag.
     */
    public TaggedText(String s, int defColor) {
        text = "";

        int[] tags = new int[s.length()];
        int tagIndex = -1;

        int index = 0;
        int startIndex = 0;
        int endIndex = 0;
        // next free position in tags
        int charIndex = 0;

        int groupIndex = -1;
        Vector groupValues = new Vector();

        tagCounter = 0;

        while (index < s.length()) {
            startIndex = s.indexOf("[", index);
            endIndex = s.indexOf("]", startIndex);

            if (startIndex == -1 || endIndex == -1) {
                text += s.substring(index, s.length());

                for (int i = 0; i < s.length() - index; i++) {
                    tags[charIndex] = tagIndex;
                    charIndex++;
                }
                break;
            } else {
                String tagToken = s.substring(startIndex + 1, endIndex);
                int tagIdx = lookupTag(tagToken);

                if (tagIdx != -1) {
                    text += s.substring(index, startIndex);

                    for (int i = 0; i < startIndex - index; i++) {
                        tags[charIndex] = tagIndex;
                        charIndex++;
                    }

                    // tag 7 opens a group, tag 8 closes it
                    if (tagIdx == 7) {
                        groupIndex = endIndex + 1;
                    }

                    // Text between tag 7 and a directly following tag 8 stays in text and is also
                    // saved to tagValues. tagValues stays null if no group closes.
                    if (tagIdx == 8 && tagIndex == 7) {
                        groupValues.addElement(s.substring(groupIndex, startIndex));
                    }

                    tagIndex = tagIdx;

                    index = endIndex + 1;

                } else {
                    // An unknown [word] stays in the text as it is.
                    text += s.substring(index, endIndex + 1);
                    while (charIndex < text.length()) {
                        tags[charIndex++] = tagIndex;
                    }
                    index = endIndex + 1;
                }
            }
        }

        if (groupValues.size() > 0) {
            tagValues = new String[groupValues.size()];
            for (int i = 0; i < groupValues.size(); i++) {
                tagValues[i] = (String) groupValues.elementAt(i);
            }
        }

        // tags was sized to s, which bounds the visible text, and charTags is trimmed to text's
        // length.
        charTags = new int[text.length()];
        System.arraycopy(tags, 0, charTags, 0, text.length());

        tagCounter = 0;
        defaultColor = defColor;
    }

    public TaggedText(String s) {
        this(s, 0);
    }

    /**
     * The first TAGS entry contained in the token wins, so TAGS order matters. Group numbering
     * restarts at 0 for each TaggedText.
     */
    private int lookupTag(String s) {
        for (int i = 0; i < ScriptManager.TAGS.length; i++) {
            if (s.indexOf(ScriptManager.TAGS[i]) != -1) {

                // group tags get a running number appended
                if (i == 7) {
                    s += tagCounter;
                    tagCounter++;
                }

                return ScriptManager.internTag(s);
            }
        }
        return -1;
    }

    /**
     * s must be the part of text that starts at startIndex, because charTags is indexed by i +
     * startIndex. The tag is reapplied only where it differs from the previous character.
     */
    public final void drawText(Graphics g, String s, int startIndex, int x,
            int y, int anchor) {
        int currentX = 0;
        switch (anchor) {
            case 0:
            case (Graphics.TOP | Graphics.LEFT):
                currentX = x;
                break;
            case (Graphics.TOP | Graphics.HCENTER):
            case (Graphics.TOP | Graphics.VCENTER):
                currentX = x - g.getFont().stringWidth(s) / 2 + 5;
                break;
            default:
                currentX = x;
                break;
        }

        int currentY = y;

        for (int i = 0; i < s.length(); i++) {
            if (i == 0) {
                ScriptManager.applyTag(charTags[i + startIndex], g);
            } else {
                if (charTags[i + startIndex] != charTags[i + startIndex - 1]) {
                    ScriptManager.applyTag(charTags[i + startIndex], g);
                }
            }

            g.drawString(s.substring(i, i + 1), currentX, currentY, anchor);
            // The advance uses defaultFont, not the Graphics font used for drawing.
            currentX += defaultFont.stringWidth(s.substring(i, i + 1));
        }
    }

    /**
     * anchor is ignored, and the whole text is drawn from x as with anchor 0.
     */
    public final void drawText(Graphics g, int x, int y, int anchor) {
        drawText(g, text, 0, x, y, 0);
    }

}

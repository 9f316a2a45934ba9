/*
 * Draws text with a one-pixel outline: three copies in firstColor shifted up and left, three in
 * secondColor shifted down and right, then the text in mainColor drawn last so it sits on top.
 */
package z.playw.util;

import javax.microedition.lcdui.Graphics;

import z.playw.rpg.Constants;

public final class OutlinedText implements Constants {

    public static void drawOutlinedText(Graphics g, int mainColor,
            int firstColor, int secondColor, String text, int x, int y,
            int anchor) {

        // A color below -1 skips that side's three copies.
        if (firstColor >= -1) {
            g.setColor(firstColor);
            g.drawString(text, x - 1, y, anchor);
            g.drawString(text, x, y - 1, anchor);
            g.drawString(text, x - 1, y - 1, anchor);
        }

        if (secondColor >= -1) {
            g.setColor(secondColor);
            g.drawString(text, x + 1, y, anchor);
            g.drawString(text, x, y + 1, anchor);
            g.drawString(text, x + 1, y + 1, anchor);
        }

        g.setColor(mainColor);
        g.drawString(text, x, y, anchor);
    }
}

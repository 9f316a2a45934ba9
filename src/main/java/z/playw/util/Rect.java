/*
 * Holds a mutable axis-aligned rectangle given by its top-left corner and size, with an overlap
 * test against another Rect.
 */
package z.playw.util;

public final class Rect {

    private int x;
    private int y;
    private int width;
    private int height;

    public Rect(int x, int y, int width, int height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    public final void setBounds(int x, int y, int width, int height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    public final int getHeight() {
        return height;
    }

    public final int getWidth() {
        return width;
    }

    public final int getX() {
        return x;
    }

    public final int getY() {
        return y;
    }

    /**
     * Edges are exclusive, so rectangles that only touch do not overlap: for (0,0,10,10) and
     * (10,0,5,5), the test 10 < 10 fails. A null argument returns false.
     */
    public final boolean intersects(Rect r) {
        if (r == null) {
            return false;
        }

        int t1x1 = x;
        int t1y1 = y;
        int t2x1 = r.x;
        int t2y1 = r.y;

        int t1x2 = x + width;
        int t1y2 = y + height;
        int t2x2 = r.x + r.width;
        int t2y2 = r.y + r.height;

        // Both rectangles' right and bottom edges must be above zero; a rectangle lying wholly at
        // or left of x=0 or at or above y=0 never intersects anything.
        if (t2x2 > 0 && t2y2 > 0 && t1x2 > 0 && t1y2 > 0) {
            if (t2x1 < t1x2 && t2y1 < t1y2 && t2x2 > t1x1 && t2y2 > t1y1) {
                return true;
            } else {
                return false;
            }
        }

        return false;
    }

}

package z.playw.model;

/**
 * Holds a dialog by id, or one of its entries with a type and wrapped lines.
 */
public final class DialogNode {

    public short id;

    public int type;

    public DialogNode[] children;

    public TaggedText[] lines;

    public DialogNode(int type, int index, TaggedText[] txt) {
        this.type = type;
        this.lines = txt;
    }

    public DialogNode(short id) {
        this.id = id;
    }
}

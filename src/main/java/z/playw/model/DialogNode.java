package z.playw.model;

/**
 * Holds a dialog by id, or one of its entries with a speaker and wrapped lines.
 */
public final class DialogNode {

    public short id;

    public int speaker;

    public DialogNode[] children;

    public TaggedText[] lines;

    public DialogNode(int speaker, int index, TaggedText[] txt) {
        this.speaker = speaker;
        this.lines = txt;
    }

    public DialogNode(short id) {
        this.id = id;
    }
}

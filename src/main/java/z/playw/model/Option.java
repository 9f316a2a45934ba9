package z.playw.model;

/**
 * Holds a text and its kind byte, both public and mutable.
 */
public final class Option {

    public String text;

    public byte kind;

    public Option(String text, byte kind) {
        this.text = text;
        this.kind = kind;
    }

}

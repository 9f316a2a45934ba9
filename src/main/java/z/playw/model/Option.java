package z.playw.model;

/**
 * Holds a text and the index of the branch it leads to, both public and mutable.
 */
public final class Option {

    public String text;

    public byte branch;

    public Option(String text, byte branch) {
        this.text = text;
        this.branch = branch;
    }

}

package z.playw.rpg.a;

/**
 * kind is set only by the constructor; indices stays null until assigned.
 */
public final class Chunk {
    public Chunk(byte type) {
        this.kind = type;
    }

    public byte kind;
    public short[] indices;
}

package z.playw.rpg;

/**
 * A shop: id is set only by the constructor; items (the ids of the items it sells) stays null
 * until assigned.
 */
public final class Chunk {
    public Chunk(byte id) {
        this.id = id;
    }

    public byte id;
    public short[] items;
}

package z.playw.model;

public class Entity {

    public int id;

    public byte type;

    public int value;

    public Entity[] steps;

    public Entity[] branches;

    public Option[] options;

    public String prompt = "";

    public boolean visited = false;

    public String choiceKey;

    public byte action;

    public short spawnX;
    public short spawnY;

    public Entity(int id, byte type) {
        this.id = id;
        this.type = type;
    }

    /**
     * Leaves id and type at zero. prompt still starts as an empty string, not null.
     */
    public Entity() {
    }

}

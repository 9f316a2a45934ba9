package z.playw.model;

public class Entity {

    public int id;

    public byte type;

    public int value;

    public Entity[] neighbors;

    public Entity[] exits;

    public Option[] options;

    public String label = "";

    public boolean visited = false;

    public String script;

    public byte category;

    public short sizeX;
    public short sizeY;

    public Entity(int id, byte type) {
        this.id = id;
        this.type = type;
    }

    /**
     * Leaves id and type at zero. label still starts as an empty string, not null.
     */
    public Entity() {
    }

}

/*
 * Map objects loaded from a binary stream, each drawn with a direction and a mirror transform and
 * able to block the hero. readFrom parses one record into a new instance: type id, direction, flag
 * byte, position in stats[17] and stats[18], a four-short bounds box and a variable list of short
 * params, the last of which sets solid. updateFlags unpacks the flag byte into booleans and a draw
 * transform. copyFrom lets a subclass start from a parsed template, sharing its bounds, params and
 * sprite, then runs updateFlags and init. drawSprite and isBlocking use that state each time the
 * object is drawn or tested.
 */
package z.playw.actor;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

import z.playw.rpg.GameScene;

public class EventObject extends Actor {
    /**
     * Loaded in order after the bounds. Subclasses read fixed positions from it, as WarpTrigger
     * reads indexes 0 to 3.
     */
    public short[] params;
    public short typeId;
    public byte direction;
    /**
     * Raw flag byte from the stream. The booleans and transform below hold their values only after
     * updateFlags runs.
     */
    private byte flags;
    private boolean mirrorX;
    public boolean hidden;
    private boolean mirrorY;
    public boolean animated;
    /**
     * Passed to drawFrame as the mirror transform. It is 0, 1 or 2, as set by updateFlags.
     */
    public int transform;

    public EventObject(int kind, int depth) {
        super(kind, depth);
    }

    public EventObject() {
        this.kind = 2;
    }

    /**
     * The bounds, params and sprite references are taken over rather than rebuilt. init runs after
     * world is set and before the sprite is copied, so the template's sprite replaces any sprite
     * an override of init assigns.
     */
    public final void copyFrom(EventObject src) {
        this.typeId = src.typeId;
        this.direction = src.direction;
        this.flags = src.flags;
        this.updateFlags();
        this.bounds = src.bounds;
        this.params = src.params;
        this.world = src.world;
        this.init();
        this.sprite = src.sprite;
        this.stats[17] = src.stats[17];
        this.stats[18] = src.stats[18];
        this.solid = src.solid;
    }

    public void init() {
    }

    /**
     * Flag bits: 0 is mirrorX, 1 is mirrorY, 3 is hidden, 6 is animated. transform is 2 when
     * only bit 0 is set and 1 when only bit 1 is set. Otherwise it is 0: for example flags 0x03
     * gives 0, 0x01 gives 2 and 0x02 gives 1.
     */
    public final void updateFlags() {
        this.mirrorX = (this.flags & 1) == 1;
        this.mirrorY = (this.flags >> 1 & 1) == 1;
        this.hidden = (this.flags >> 3 & 1) == 1;
        this.animated = (this.flags >> 6 & 1) == 1;
        if (this.mirrorX || this.mirrorY) {
            if (this.mirrorX && !this.mirrorY) {
                this.transform = 2;
                return;
            } else if (!this.mirrorX && this.mirrorY) {
                this.transform = 1;
                return;
            }
        }
        this.transform = 0;
    }

    /**
     * Record layout: one byte read and dropped, typeId, direction, flags, a byte param count, x
     * and y, four bounds shorts, then count param shorts.
     */
    public static EventObject readFrom(DataInputStream in) throws IOException {
        in.readByte();
        EventObject t = new EventObject();
        t.typeId = in.readShort();
        t.direction = in.readByte();
        t.flags = in.readByte();
        // The count is a signed byte, so a value above 127 reads as negative and the array
        // allocation below throws NegativeArraySizeException.
        byte paramCount = in.readByte();
        t.stats[17] = in.readShort();
        t.stats[18] = in.readShort();
        t.bounds = new short[4];
        t.bounds[0] = in.readShort();
        t.bounds[1] = in.readShort();
        t.bounds[2] = in.readShort();
        t.bounds[3] = in.readShort();
        t.params = new short[paramCount];

        for (int i = 0; i < paramCount; ++i) {
            t.params[i] = in.readShort();
        }
        // With zero params, solid keeps its default value.
        if (t.params.length > 0) {
            t.solid = t.params[t.params.length - 1] == 1;
        }
        return t;
    }

    public void onReset() {
    }

    public void drawSprite(Graphics g, int x, int y) {
        // A kind 6 object sets the world's pickupNearby flag each time it is drawn.
        if (this.kind == 6) {
            this.world.pickupNearby = true;
        }
        if (this.sprite != null) {
            this.frameIndex = this.sprite.drawFrame(g, this.direction, GameScene.elapsedTime(), x, y, this.transform, true);
        }
    }

    public boolean isBlocking() {
        // Outside camera mode 0 the object never blocks. Otherwise it blocks while its foot
        // rectangle overlaps the hero's.
        if (GameScene.cameraMode != 0) return false;
        if (GameScene.hero.getFootRect().intersects(this.getFootRect())) {
            return true;
        }
        return false;
    }
}

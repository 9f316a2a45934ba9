package z.playw.actor;

import javax.microedition.lcdui.Graphics;

import z.playw.rpg.GameScene;

public final class WarpTrigger extends EventObject {
    private int mapId;
    private int spawnX;
    private int spawnY;
    private int spawnDir;

    /**
     * The template must carry at least four params (map, spawn x, spawn y, spawn direction), or the reads
     * below throw ArrayIndexOutOfBoundsException.
     */
    public WarpTrigger(EventObject template) {
        this.copyFrom(template);
        this.kind = 9;
        this.mapId = this.params[0];
        this.spawnX = this.params[1];
        this.spawnY = this.params[2];
        this.spawnDir = this.params[3];
    }

    public final void drawSprite(Graphics graphics, int dx, int dy) {
    }

    /**
     * This always returns false, so a warp never blocks movement. While the map is unlocked,
     * overlapping the hero's feet only stages the destination on GameScene.
     */
    public final boolean isBlocking() {
        if (!TileMap.locked) {
            if (GameScene.hero.getFootRect().intersects(this.getBoundsRect())) {
                GameScene.stageId = this.mapId;
                GameScene.spawnX = this.spawnX;
                // stages 10 and 31 move the 160 spawn row down to 200
                if ((GameScene.stageId == 10 || GameScene.stageId == 31) && this.spawnY == 160) {
                    GameScene.spawnY = 200;
                } else {
                    GameScene.spawnY = this.spawnY;
                }
                GameScene.spawnDir = this.spawnDir;
            }
        }
        return false;
    }
}

package z.playw.actor;

import javax.microedition.lcdui.Graphics;

import z.playw.rpg.GameScene;

/**
 * Event object whose behavior is chosen by triggerKind, while kind is always 8.
 */
public final class Trigger extends EventObject
{
  public int triggerKind;
  public boolean used = false;
  public int value;
  public String key;
  public String label;
  public boolean once;
  public Actor usedBy;
  public short[] targetIds;

  public Trigger(EventObject eo, int type, String key2)
  {
    this.visible = false;

    // Copy first, since everything below reads params and overrides kind.
    copyFrom(eo);
    {
      this.kind = 8;

      // Kind 0 takes the type from params[0] and the value from params[1].
      if (type == 0)
      {
        this.triggerKind = this.params[0];
        this.value = this.params[1];
      }
      else this.triggerKind = type;

      if (key2 != null) this.key = new String(key2);

      switch (this.triggerKind)
      {
      case 11:
        this.value = this.params[1];

        TileMap.setTileVariant(this.value);
        this.solid = true;
        break;
      case 5:
        this.once = true;
        this.key = ("" + this.params[1]);
        this.label = ("" + this.params[0]);

        if (GameScene.hero.flagTable.containsKey("" + this.key)) this.solid = false;
        // Takes params[3] through the second-to-last entry: length 8 gives 4 shorts.
        this.targetIds = new short[this.params.length - 4];
        System.arraycopy(this.params, 3, this.targetIds, 0, this.targetIds.length);

        break;
      case 6:
        this.visible = true;

        if (GameScene.hero.flagTable.containsKey("" + this.key)) this.solid = false;
        // Takes params[1] through the second-to-last entry.
        this.targetIds = new short[this.params.length - 2];
        System.arraycopy(this.params, 1, this.targetIds, 0, this.targetIds.length);

        break;
      case 3:
        this.value = this.params[0];
        // A cutscene plays once: its stage is freed when it ends, and its key is recorded.
        this.once = true;
        break;
      case 1:
        this.once = false;
        break;
      case 10:
        this.once = false;
        this.visible = true;
        break;
      default:
        // Default triggers need at least 4 params. once is true unless params[3] is 1.
        this.once = this.params[3] != 1;
        this.key = ("" + this.params[2]);
        break;
      }
      // A trigger whose key is already in the hero's flagTable stops being solid. Kinds 10 and 1 are
      // exempt.
      if ((this.triggerKind != 10) && (this.triggerKind != 1) && 
        (GameScene.hero != null) && (GameScene.hero.flagTable.containsKey("" + this.key))) this.solid = false;
    }
  }

  public final void init()
  {
    try
    {
      if (this.params.length > 4)
      {
        // Takes params[4] through the second-to-last entry: length 9 gives indices 4..7. On any
        // exception targetIds stays as it was.
        this.targetIds = new short[this.params.length - 5];
        System.arraycopy(this.params, 4, this.targetIds, 0, this.targetIds.length);
      }
    }
    catch (Exception e) {
    }
  }

  public final void drawSprite(Graphics g, int clipX, int clipY)
  {
    if (this.visible) super.drawSprite(g, clipX, clipY);
  }

  public final boolean isBlocking()
  {
    // Only kind 10 blocks movement, by foot-rectangle overlap.
    if (this.triggerKind != 10) return false;

    return GameScene.hero.getFootRect().intersects(getFootRect());
  }
}

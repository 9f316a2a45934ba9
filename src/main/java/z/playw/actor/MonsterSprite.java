/*
 * Drives a monster that watches, approaches, attacks and retreats from the hero, and that dies and
 * triggers respawns when its health runs out. onReset measures the offset to the hero and calls
 * think, which keeps the static chasers list of monsters that see the hero. After thinkDelay, or
 * as soon as an attack or hurt animation ends, think calls decide to pick the next action.
 * Approaching asks assignSlot for a spot beside the hero, using the four static queues that
 * resetQueues rebuilds from chasers. walkToSlot and steer then walk the monster there one axis at
 * a time. receiveHit lowers health, shows the damage and knocks the monster back, and onStep
 * finishes a removal once drawResult is -1.
 */
package z.playw.actor;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import z.playw.util.OutlinedText;
import z.playw.util.TextUtil;
import z.playw.rpg.Constants;
import z.playw.rpg.GameScene;

public class MonsterSprite extends EventObject
  implements Constants
{
  /**
   * Selects the sight, aggro and cooldown values in setLevel and the branches in act, decide,
   * steer and drawSprite.
   */
  private int level;
  /**
   * Half-width of the box around the monster in which the hero counts as visible; sightY is the
   * half-height.
   */
  public int sightX;
  public int sightY;
  /**
   * The hero counts as in aggro range only when both axis distances are strictly below this value.
   */
  public int aggroRange;
  public int homeX;
  public int homeY;
  public int gold;
  /**
   * floatText is the damage number shown by drawFloatText, and floatTextTime is when it was set; a
   * time of 0 means no text is showing.
   */
  private String floatText = "";
  private long floatTextTime;
  /**
   * Monster position minus hero position, set by onReset; absDx and absDy hold their absolute
   * values.
   */
  int dx;
  int dy;
  int absDx;
  int absDy;
  int elapsed;
  /**
   * Milliseconds that must pass after lastMoveTime before think calls decide again; decide sets a
   * new random value each time.
   */
  int thinkDelay = 300;

  /**
   * Number of decide calls in a row that left action unchanged; it lowers the chance to keep
   * approaching and ends a retreat at 10.
   */
  int idleCount = 0;
  /**
   * Target point beside the hero chosen by assignSlot and walked to by walkToSlot.
   */
  int slotX;
  int slotY;
  /**
   * When true, steer moves along x (directions 2 and 3); when false, along y (directions 0 and 1).
   */
  private boolean flipped;
  /**
   * Counts steer calls for the current walk; a walk has at most two legs before steer returns to
   * idle.
   */
  private int step;
  /**
   * Retreat state: 0 means not yet retreated, 1 means retreating, and -1 means a retreat has
   * ended, which blocks another.
   */
  int phase = 0;
  /**
   * Shared by all monsters: each one that currently sees the hero.
   */
  private static Vector chasers = new Vector();

  /**
   * Indexed by route: 0 holds slots below the hero on y (positive offset), 1 above, 2 left on x
   * and 3 right, as resetQueues sorts them.
   */
  private static Vector[] queues = new Vector[4];
  private int textX;
  private int textY;
  public int speedX;
  public int speedY;

  public MonsterSprite() {}

  /**
   * stats[0] takes the health lowered by receiveHit and stats[1] the value it is compared with;
   * stats[5] scales the experience given in onStep.
   */
  public MonsterSprite(int type, int depth, int animSet, short[] paramArray, int level)
  {
    super(type, depth);
    this.params = paramArray;
    animsPerSet = 52;
    this.animSet = animSet;
    this.kind = 1;
    this.level = level;

    this.stats[19] = 3;
    this.stats[0] = paramArray[2];
    this.stats[1] = paramArray[2];
    this.stats[5] = paramArray[10];
    this.gold = paramArray[11];

    switch (type)
    {
    case 2:
      this.offsetX = 32;
      this.offsetY = 44;
      break;
    case 4:
      this.stats[0] = paramArray[2];
      this.stats[1] = paramArray[2];
      this.offsetX = 20;
      this.offsetY = 40;
    }

    // With stats[19] set to 3 above, both speeds are 6.
    this.speedX = (this.stats[19] << 1);
    this.speedY = (this.stats[19] << 1);

    setLevel(this.level);
    this.waitTime = TextUtil.randomInt(100);
  }

  /**
   * The sight box is params[8] * 16 on both axes, so params[8] = 5 gives 80. attackDelay is the
   * cooldown that timedOut() compares with elapsed time. An unlisted level keeps the previous
   * sight, aggro and attackDelay values.
   */
  public final void setLevel(int level)
  {
    this.level = level;
    this.animsPerSet = 52;
    switch (this.level)
    {
    case 0:
      this.sightX = (this.params[8] << 4);
      this.sightY = (this.params[8] << 4);
      this.aggroRange = 60;
      this.attackDelay = 800;
      break;
    case 1:
      this.sightX = (this.params[8] << 4);
      this.sightY = (this.params[8] << 4);
      this.aggroRange = 150;
      this.attackDelay = 4000;
      break;
    case 2:
      this.sightX = (this.params[8] << 4);
      this.sightY = (this.params[8] << 4);
      this.aggroRange = 16;
      this.attackDelay = 1600;
      break;
    case 3:
      this.sightX = (this.params[8] << 4);
      this.sightY = (this.params[8] << 4);
      this.aggroRange = 20;
      this.attackDelay = 1600;
      break;
    case 4:
      this.sightX = (this.params[8] << 4);
      this.sightY = (this.params[8] << 4);
      this.aggroRange = 30;
      this.attackDelay = 800;
      this.hitCount = 1;
      break;
    case 5:
      this.sightX = (this.params[8] << 4);
      this.sightY = (this.params[8] << 4);
      this.aggroRange = 100;
      this.attackDelay = 2400;
      break;
    case 6:
      this.sightX = (this.params[8] << 4);
      this.sightY = (this.params[8] << 4);
      this.aggroRange = 120;
      this.attackDelay = 2400;
    }

    // Restores walking speed after the knockback in receiveHit() raises it to 20.
    this.moveSpeed = 3;
  }

  public final void setHome(int x, int y)
  {
    this.homeX = x;
    this.homeY = y;
  }

  /**
   * Must run before think, because think, decide, facing, act and assignSlot all read dx, dy,
   * absDx and absDy.
   */
  public void onReset()
  {
    this.dx = (this.stats[17] - GameScene.hero.stats[17]);
    this.dy = (this.stats[18] - GameScene.hero.stats[18]);
    this.absDx = Math.abs(this.dx);
    this.absDy = Math.abs(this.dy);
    think();
  }

  public void think()
  {
    this.elapsed = (int)(GameScene.elapsedTime() - this.lastMoveTime);
    // Strict comparisons: with aggroRange 60, a hero 60 px away on either axis is not in range.
    boolean inAggroRange = (this.absDx < this.aggroRange) && (this.absDy < this.aggroRange);
    boolean heroVisible;
    if ((heroVisible = (this.absDx < this.sightX) && (this.absDy < this.sightY)))
    {
      if (!chasers.contains(this)) chasers.addElement(this);
    }
    else chasers.removeElement(this);
    boolean stuck = false;
    boolean canAct = true;
    // Actions 1 and 7 keep walking while the hero is visible; if the hero is lost, stuck forces
    // decide at once.
    switch (this.action)
    {
    case 1:
    case 7:
      if (heroVisible)       // If target in sight
      {
        walkToSlot(this.slotX, this.slotY);
        break;
      }

      stuck = true;
      break;
    case 2:
    case 3:
    case 5:
    case 9:
      // drawSprite stores drawAnimation's result in frameIndex. Here -1 ends the animation, and
      // the cooldown restarts from that moment.
      if (this.frameIndex == -1) {
        stuck = true;
        this.attackTimer = GameScene.elapsedTime();
      }
      canAct = false;
      break;
    default:
      canAct = true;
    }

    // Under Java precedence the test reads (elapsed > thinkDelay and canAct) or stuck, and states
    // 16, 17 and 6 never decide. For example, with thinkDelay 300, an idle monster 350 ms after
    // lastMoveTime decides, while one mid-attack waits for frameIndex -1.
    if ((this.action != 16) && (this.action != 17) && (this.action != 6) && 
      (((this.elapsed > this.thinkDelay) && (canAct) || (stuck)))) {
      decide(inAggroRange);
    }
  }

  public final void resetTimer()
  {
    this.attackTimer = GameScene.elapsedTime();
  }

  /**
   * Strict test, while act and actIdle use >=, so the two disagree only when exactly attackDelay
   * has passed.
   */
  public final boolean timedOut()
  {
    return GameScene.elapsedTime() - this.attackTimer > this.attackDelay;
  }

  public void decide(boolean inAggroRange)
  {
    byte dir = facing();
    boolean heroOutOfSight = (this.absDx > this.sightX) || (this.absDy > this.sightY);
    // Any case that leaves action at 2 goes to act, which attacks only once the cooldown allows.
    int action = 2;
    if (heroOutOfSight) action = 0;
    else
    {
      int roll = TextUtil.randomInt(100);

      switch (this.action)
      {
      case 0:
      case 22:
        // The attack chance grows with hero.stats[4]. With that stat at 10, a roll below 40
        // attacks and the rest approach.
        if ((inAggroRange) && (timedOut())) {
          action = roll < 4 * GameScene.hero.stats[4] ? 2 : 1;
        }
        else action = 1;
        break;
      case 1:
        if (!inAggroRange) {
          // Outside aggro range the monster keeps approaching with chance 100 - idleCount * 5 (80
          // after four repeats). Otherwise, or inside range, action stays 2.
          if (roll < 100 - this.idleCount * 5) action = 1;
        }
        break;
      case 3:
        // After a hit, the first time health is below a third of stats[1], phase goes to 1 and the
        // monster retreats; it keeps retreating while phase is 1.
        if (this.phase == 1) action = 7;
        else if (this.stats[0] < this.stats[1] / 3) {
          if (this.phase == 0) { action = 7; this.phase = 1; } else {
            action = 1;
          }
        }
        else action = 1;
        break;
      case 7:
        // A retreat lasts until 10 decisions in a row have kept action 7. phase then becomes -1,
        // and action 2 follows.
        if (this.idleCount < 10) {
          action = 7;
        }
        else this.phase = -1;
      }
    }
    this.thinkDelay = TextUtil.randomInRange(300, 700);
    byte oldAction = this.action;

    if (action == 1) {
      setAction((byte)1);
      assignSlot((byte)action, dir);
      this.thinkDelay = TextUtil.randomInRange(600, 1400);
    } else if (action == 7) {
      setAction((byte)7);
      assignSlot((byte)action, dir);
    } else if (action == 2) {
      act();
    }
    else if ((action != 0) && (this.level == 0)) setState(22, dir); else {
      setState(0, dir);
    }

    if (oldAction == this.action)
    {
      this.idleCount += 1;
    }
    else
    {
      this.idleCount = 0;
    }
  }

  /**
   * Only level 1 uses action 9. Levels 0, 2, 4, 5 and 6 go to actIdle(), and any other level does
   * nothing.
   */
  public final void act()
  {
    switch (this.level)
    {
    case 0:
    case 2:
    case 4:
    case 5:
    case 6:
      actIdle();
      break;
    case 1:
      if (GameScene.elapsedTime() - this.attackTimer >= this.attackDelay)
      {
        // Ties go horizontal here, while facing() sends ties to vertical.
        if (this.absDy > this.absDx)
        {
          if (this.dy > 0) this.setState(9, 1); else
            this.setState(9, 0);
        }
        else {
          if (this.dx < 0) this.setState(9, 3); else {
            this.setState(9, 2);
          }
        }
      }

      break;
    }
  }

  /**
   * Despite its name, it starts the state 2 attack toward the hero once the cooldown has run, and
   * act uses it for every level but 1.
   */
  public void actIdle()
  {
    if (GameScene.elapsedTime() - this.attackTimer >= this.attackDelay)
    {
      if (this.absDy > this.absDx)
      {
        if (this.dy > 0) setState(2, 1); else
          setState(2, 0);
      }
      else {
        if (this.dx < 0) setState(2, 3); else
          setState(2, 2);
      }
    }
  }

  /**
   * Each call sets only the direction (state -1) and advances step. The third call of a walk
   * returns to idle instead: state 22 for level 0, 0 otherwise.
   */
  private void steer(int dx, int dy)
  {
    if (this.step == 2)
    {
      if (this.level == 0) setState(22, facing()); else
        setState(0, facing());
      this.step = 0;
      return;
    }
    if (this.flipped)
    {
      if (dx > 0)
      {
        setState(-1, 2);
      }
      else
      {
        setState(-1, 3);
      }
    }
    else if (dy > 0)
    {
      setState(-1, 1);
    }
    else
    {
      setState(-1, 0);
    }

    this.step += 1;
  }

  /**
   * For dx = 10 and dy = -10 the axes tie, so the vertical branch returns 0.
   */
  public final byte facing()
  {
    int dirTemp = 0;
    if (this.absDx > this.absDy) {
      dirTemp = this.dx > 0 ? 2 : 3;
    } else {
      dirTemp = this.dy > 0 ? 1 : 0;
    }
    return (byte)dirTemp;
  }

  /**
   * The deltas are monster minus slot, the same sign convention steer uses to pick a direction.
   */
  public final void walkToSlot(int x, int y)
  {
    int deltaX = this.stats[17] - x;
    int deltaY = this.stats[18] - y;
    if (this.step == 0)
    {
      steer(deltaX, deltaY);
      return;
    }if ((this.step == 1) || (this.step == 2))
    {
      // Each case checks whether the delta on the current axis has changed sign from the one steer
      // used to pick dir, which means the slot was passed. The axis then flips and the next leg
      // starts.
      switch (this.dir)
      {
      case 0:
        if (deltaY > 0)
        {
          this.flipped = (!this.flipped);
          steer(deltaX, deltaY);
          return;
        }
        break;
      case 1:
        if (deltaY < 0)
        {
          this.flipped = (!this.flipped);
          steer(deltaX, deltaY);
          return;
        }
        break;
      case 2:
        if (deltaX < 0)
        {
          this.flipped = (!this.flipped);
          steer(deltaX, deltaY);
          return;
        }
        break;
      case 3:
        if (deltaX > 0)
        {
          this.flipped = (!this.flipped);
          steer(deltaX, deltaY);
        }
        break;
      }
    }
  }

  /**
   * Only formation 1 places a slot; for 7 nothing changes, so a retreating monster keeps its old
   * slot and axis.
   */
  public final void assignSlot(byte formation, byte playerDir)
  {
    if (formation == 1)
    {
      int route = 0;
      boolean inAggroRange = (this.absDx < this.aggroRange) && (this.absDy < this.aggroRange);
      int heroX = GameScene.hero.stats[17];
      int heroY = GameScene.hero.stats[18];
      if (inAggroRange)
      {
        // pick the less crowded side queue, weighted by how many already wait there
        if (playerDir < 2)
        {
          // Joins queue 3 with probability queue2 / (queue2 + queue3), which favors the shorter
          // queue. With sizes 3 and 1, a draw below 3 (3 in 4) picks queue 3.
          int leftCount = queues[2].size();
          int rightCount = queues[3].size();
          if (leftCount + rightCount == 0) route = TextUtil.randomInt(2); else
            route = TextUtil.randomInt(leftCount + rightCount) < leftCount ? 1 : 0;
          route += 2;
        }
        else {
          int belowCount = queues[0].size();
          int aboveCount = queues[1].size();
          if (belowCount + aboveCount == 0) route = TextUtil.randomInt(2); else
            route = TextUtil.randomInt(belowCount + aboveCount) < belowCount ? 1 : 0;
        }
      }
      else {
        // Outside aggro range the route is the hero's direction with its low bit flipped: 0 and 1
        // swap, and 2 and 3 swap.
        if (playerDir % 2 == 0) route = playerDir + 1; else {
          route = playerDir - 1;
        }
      }
      // The slot starts on the hero. Route 0 adds 15 to y, route 1 subtracts 15, route 2 subtracts
      // 28 from x and route 3 adds 28, which matches how resetQueues sorts slots.
      this.slotX = heroX;
      this.slotY = heroY;
      boolean xAdjust = true;
      int stepX = 28;
      int stepY = 15;

      if (route < 2)
      {
        xAdjust = true;
      }
      else
      {
        xAdjust = false;
      }
      if ((route == 2) || (route == 1))
      {
        stepX = -stepX;
        stepY = -stepY;
      }
      // The monster is not added to the queue here; resetQueues adds it from chasers.
      Vector uses = queues[route];
      int clashes = 0;

      if (xAdjust) this.slotY += stepY; else
        this.slotX += stepX;
      int size = uses.size();
      MonsterSprite m2;
      if (size != 0)
      {
        for (int i = 0; i < size; i++) {
          if ((m2 = (MonsterSprite)uses.elementAt(i)) != this)
          {
            int dx2 = Math.abs(m2.slotX - this.slotX);
            int dy2 = Math.abs(m2.slotY - this.slotY);
            // A queue member within 4 px on both axes moves the slot sideways by clashes * stride
            // with alternating sign: +28, then -56, giving center, +28, -28. From the third clash
            // on, the slot moves one row outward. The queue is rescanned after each move.
            if ((dx2 < 5) && (dy2 < 5))
            {
              clashes++;
              if (xAdjust)
              {
                if (clashes >= 3) this.slotY += stepY; else
                  this.slotX += stepX * clashes;
                stepX = -stepX;
              }
              else
              {
                if (clashes >= 3) this.slotX += stepX; else
                  this.slotY += stepY * clashes;
                stepY = -stepY;
              }
              i = -1;
            }
          }
        }
      }

      boolean onX = Math.abs(this.slotX - heroX) < 28;
      boolean onY = Math.abs(this.slotY - heroY) < 15;

      // Picks which axis steer() walks first. A slot nearly in line with the hero takes the other
      // axis; otherwise the axis of larger distance is taken. step is reset so the next walkToSlot()
      // starts afresh.
      if (onX)
      {
        this.flipped = false;
      }
      else
      {
        if (onY)
        {
          this.flipped = true;
        }
        else
        {
          // For a slot 40 px away on x and 20 on y, flipped is true and the monster walks along x
          // first.
          this.flipped = (Math.abs(this.slotX - this.stats[17]) > Math.abs(this.slotY - this.stats[18]));
        }
      }
      this.step = 0;
    }
  }

  public void drawSprite(Graphics g, int x, int y)
  {
    // Action 6 draws nothing and sets drawResult to -1, which onStep then treats as removal.
    if (this.action != 6) {
      // Level 4 caps its animation key at 20.
      if ((this.level == 4) && (GameScene.actorKey(this) > 20))
      {
        this.frameIndex = this.sprite.drawAnimation(g, 20, GameScene.elapsedTime(), x, y, Actor.interruptible[this.poseIndex]);
      }
      else {
        this.frameIndex = this.sprite.drawAnimation(g, GameScene.actorKey(this), GameScene.elapsedTime(), x, y, Actor.interruptible[this.poseIndex]);
      }
    }
    else if (this.action == 6) this.drawResult = -1;
    drawFloatText(g);
  }

  /**
   * The text shows for 600 ms after the hit and rises 2 px on every call, then is cleared.
   */
  public final void drawFloatText(Graphics g)
  {
    if (this.floatTextTime != 0L)
    {
      if (Math.abs(GameScene.elapsedTime() - this.floatTextTime) < 600L)
      {
        this.textY -= 2;
        OutlinedText.drawOutlinedText(g, -1, 0, 0, this.floatText, this.textX, this.textY, 0);

        return;
      }

      this.floatTextTime = 0L;
      this.floatText = "";
    }
  }

  /**
   * The hero takes stats[8] damage once waitTime reaches the hero's limit and the bodies overlap,
   * unless the hero's action is 3 or 8. Below the limit, only the attacking flag is set.
   */
  public void onBlocked()
  {
    if ((this.waitTime >= GameScene.hero.getWaitLimit()) && (getBodyRect().intersects(GameScene.hero.getSpriteRect())))
    {
      if ((GameScene.hero.action != 3) && (GameScene.hero.action != 8))
      {
        GameScene.hero.takeDamage(this.stats[8]);
      }
    }
    else if ((this.waitTime < GameScene.hero.getWaitLimit()) && (!this.attacking))
    {
      this.attacking = true;
    }
  }

  public final void receiveHit(Actor partner, int damage)
  {
    // A positive damage is applied as given. Zero or less uses the hero's attack, doubled on a
    // critical roll (attack 15 becomes 30), and only this path shows the number, 25 px above the
    // monster in screen space.
    if (damage > 0)
    {
      this.stats[0] -= damage;
    }
    else
    {
      int dmg2 = 0;
      if (TextUtil.randomInt(100) < GameScene.hero.getCritChance()) dmg2 = GameScene.hero.getAttack() << 1; else
        dmg2 = GameScene.hero.getAttack();
      this.stats[0] -= dmg2;
      this.floatText = ("" + dmg2);
      this.floatTextTime = GameScene.elapsedTime();
      this.textX = (this.stats[17] - TileMap.cameraX);
      this.textY = (this.stats[18] - TileMap.cameraY - 25);
    }
    // dying makes the death state fire only once. Later hits skip the knockback below.
    if ((this.stats[0] <= 0) && (!this.dying))
    {
      this.dying = true;
      this.lastHitTime = GameScene.elapsedTime();
      setState(16, -1);
    }
    else if ((partner.hitCount == 0) && (this.stats[0] > 0))
    {
      setState(3, -1);
    }
    if (this.dying) return;

    // Knockback: the monster faces the hero's direction, moves by a moveSpeed of 20, then turns
    // the opposite way to face the hero again.
    switch (GameScene.hero.dir)
    {
    case 0:
      setState(-1, 0);
      break;
    case 1:
      setState(-1, 1);
      break;
    case 2:
      setState(-1, 2);
      break;
    case 3:
      setState(-1, 3);
    }

    this.moveSpeed = 20;

    moveBy(this.moveSpeed, false);

    switch (GameScene.hero.dir)
    {
    case 0:
      setState(-1, 1);
      break;
    case 1:
      setState(-1, 0);
      break;
    case 2:
      setState(-1, 3);
      break;
    case 3:
      setState(-1, 2);
    }
  }

  /**
   * In a nonzero camera mode an overlap puts the monster in state 6, which never blocks and leads
   * to removal through drawResult -1. Otherwise only the foot rectangles decide.
   */
  public boolean isBlocking()
  {
    if ((GameScene.cameraMode != 0) && (GameScene.hero.getSpriteRect().intersects(getSpriteRect())))
    {
      setState(6, -1);
      return false;
    }

    return GameScene.hero.getFootRect().intersects(getFootRect());
  }

  public void onStep()
  {
    if (this.drawResult == -1)
    {
      this.world.removeActor(this);
      chasers.removeElement(this);
      // The reward is stats[5] times the world's difficulty; for example, 12 at difficulty 2 gives
      // 24.
      GameScene.gainExp(this.stats[5] * this.world.difficulty);
      this.world.spawnDrops(this);
      // The kill counts for the hero's kill quests, matched on this body's depth.
      GameScene.hero.onEntityEvent(this);

      if ((TileMap.locked) && (this.world.tileMap.pendingSpawners.containsKey("" + this.team)))
      {
        this.world.tileMap.pendingSpawners.remove("" + this.team);
      }
      // Each spawner whose record and body depth match this monster, that is not yet ready and
      // that has a positive respawnDelay starts its respawn timer from now.
      for (int i = 0; i < this.world.spawners.length; i++)
      {
        if ((this.world.spawners[i].recordIndex != this.team) || (this.world.spawners[i].bodyDepth != this.depth) || (this.world.spawners[i].ready) || 
          (this.world.spawners[i].respawnDelay <= 0)) continue;
        this.world.spawners[i].deathTime = GameScene.elapsedTime();
        this.world.spawners[i].ready = true;
      }

      // dying is cleared so the flag no longer blocks a later death state.
      this.solid = true;
      this.dying = false;
    }
  }

  /**
   * Only chasers whose slot lies within their own aggroRange of the hero are queued. The side
   * comes from the larger offset axis, and ties go to 0 or 1; for example, an offset of (28, 0)
   * goes to 3 and (0, -15) to 1.
   */
  public static void resetQueues()
  {
    queues[0].removeAllElements();
    queues[1].removeAllElements();
    queues[2].removeAllElements();
    queues[3].removeAllElements();
    Enumeration enumeration = chasers.elements();
    while (enumeration.hasMoreElements()) {
      MonsterSprite m;
      int x = (m = (MonsterSprite)enumeration.nextElement()).slotX - GameScene.hero.stats[17];
      int y = m.slotY - GameScene.hero.stats[18];
      int absDX = Math.abs(x);
      int absDY = Math.abs(y);
      if ((absDX >= m.aggroRange) || (absDY >= m.aggroRange))
        continue;
      byte route = 0;

      if (absDX > absDY)
      {
        route = x > 0 ? (byte)3 : 2;
      }
      else
      {
        route = y > 0 ? (byte)0 : 1;
      }
      queues[route].addElement(m);
    }
  }

  /**
   * Creates the four queues when the class loads, so assignSlot and resetQueues never see a null
   * queue.
   */
  static
  {
    for (int i = 0; i < 4; i++)
      queues[i] = new Vector();
  }
}

/*
 * Base class for scene objects. Each actor keeps its position and per-kind numbers in stats, turns
 * an action number into an animation pose, and moves pixel by pixel against the tile map and other
 * actors. It can also draw a bar and an effect over its sprite. update dispatches on action to
 * advance, tryFinish, onStep, or the shot and hit-recoil logic. Subclasses fill the empty hooks
 * and may override setState, drawSprite, tryFinish, isBlocking and touchesPlayer. A move runs
 * through moveBy, walkSteps, checkBlocked and probeTerrain, and ends by refocusing the scene on
 * the actor with focusOn.
 */
package z.playw.actor;

import javax.microedition.lcdui.Graphics;

import z.playw.engine.anim.AnimationPlayer;
import z.playw.rpg.Constants;
import z.playw.rpg.GameScene;
import z.playw.rpg.Mid;
import z.playw.util.TextUtil;
import z.playw.util.Rect;

public class Actor implements Constants {
    public Actor() {
        animsPerSet = 32;
    }

    public Actor(int kind, int depth) {
        animsPerSet = 32;
        this.kind = kind;
        this.depth = depth;
    }

    public final void setWorld(GameScene world) {
        this.world = world;
    }

    public void onReset() {
    }

    public final void setAction(byte action) {
        setState(action, dir);
    }

    /**
     * Passing -1 for either argument keeps its current value, so setState(-1, 2) only turns the
     * actor and setState(0, -1) only changes the action. The switch maps the action to poseIndex
     * and clears shotPhase or score for the shot and attack states. States it does not list keep
     * the old pose.
     */
    public void setState(int state, int dir) {
        if (dir == -1) {
            dir = this.dir;
        }
        if (state == -1) {
            state = action;
        }
        switch (state) {
            case 0:
                poseIndex = 0;
                break;
            case 1: case 7: case 19:
                poseIndex = 1;
                break;
            case 2:
            	poseIndex = 2;
            	shotPhase=0;
            	score=0;
                break;
            case 3: case 5:
            	if(kind==3){
            		poseIndex=0;
            	}else{
            		poseIndex=3;	
            	}
                break;
            case 6:
            	if(kind==3){poseIndex=3;}
                break;
            case 8:
            	shotPhase=0;
            	score = 0;
            	break;    	
            case 9:
            	poseIndex=5;
            	shotPhase=0;
            	break;
            case 10:
            	poseIndex=8;
            	shotPhase=0;
            	score = 0;
            	break;          	
            case 11:
            	poseIndex=6;
            	shotPhase=0;
            	score = 0;
            	break;
            case 12:
            	poseIndex=7;
                shotPhase=0;
            	break;
            case 16:
            	poseIndex=9;
               break;
            case 17:
             	poseIndex=10;
               	break;
            case 22:
             	poseIndex=12;
                break;
            default:
            	break;         
        }
        // For kind 1, the step length that advance reads from stats[19] comes from the
        // MonsterSprite's homeX for vertical moves (dir 0 or 1) and from homeY for horizontal
        // ones. Any kind-1 actor must therefore be a MonsterSprite for this cast to succeed.
        if(kind ==1){
        	if(dir<2){
        		stats[19]=((MonsterSprite)this).homeX;
        	}else{
        		stats[19]=((MonsterSprite)this).homeY;
        	}
        }
        // This test runs before action and dir are overwritten below. The animation restarts on a
        // turn, on a new action, or when the same action is entered again with a pose marked false
        // in interruptible. For example, state 2 (pose 2) restarts on every call, while state 0
        // (pose 0) does not.
        if (this.dir != dir || action != state||(action==state&&!interruptible[poseIndex])) {
            resetAnim();
        }
        // lastMoveTime is kept only while walking continues from state 1 to state 1, so it marks
        // when the current walk or the last other action began.
        if(action!=1||state!=1)	
        	lastMoveTime = GameScene.elapsedTime();
        action = (byte) state;
        // keepDir makes prevDir catch up even when the direction does not change.
        if (keepDir||dir != this.dir) {
            prevDir = this.dir;
            this.dir = (byte) dir;
        }
    }

    /**
     * Setting frameIndex to 0 marks the animation as running again, and tryFinish waits for -1.
     */
    public final void resetAnim() {
        if (sprite != null){ 
            sprite.reset();
            frameIndex=0;
        }
    }
    /**
     * Restarts the scene's shared effectPlayer2, so the effect that drawOverlay draws in state 3
     * plays from its start.
     */
    public static void refreshView(){
        if(Mid.gameScreen.world.effectPlayer2!=null)
        	Mid.gameScreen.world.effectPlayer2.reset();
        
    }
    /**
     * A -1 leaves that coordinate unchanged, so setPosition(-1, 40) moves the actor only
     * vertically.
     */
    public final void setPosition(int x, int y) {
        if (x != -1) {
            stats[17] = x;
        }
        if (y != -1) {
            stats[18] = y;
        }
    }

    /**
     * Returns one cached Rect per actor, which later calls overwrite. It is the current frame's
     * hitbox shifted by the position, or a copy of the sprite rectangle when the animation has no
     * hitboxes. Once created, it is not updated while frameIndex is -1.
     */
    public final Rect getBodyRect() {
        if (bodyRect == null) {
            if(sprite.animation.hitBoxes==null){
            	bodyRect=new Rect(getSpriteRect().getX(),getSpriteRect().getY(),getSpriteRect().getWidth(),getSpriteRect().getHeight());
            }else{
            	bodyRect = new Rect(sprite.animation.hitBoxes[sprite.frame][0] + stats[17], sprite.animation.hitBoxes[sprite.frame][1] + stats[18], sprite.animation.hitBoxes[sprite.frame][2], sprite.animation.hitBoxes[sprite.frame][3]);
            }
        } else if (frameIndex != -1) {
            if(sprite.animation.hitBoxes==null){
            	bodyRect.setBounds(getSpriteRect().getX(),getSpriteRect().getY(),getSpriteRect().getWidth(),getSpriteRect().getHeight());
            }else{
            	bodyRect.setBounds(sprite.animation.hitBoxes[sprite.frame][0] + stats[17], sprite.animation.hitBoxes[sprite.frame][1] + stats[18], sprite.animation.hitBoxes[sprite.frame][2], sprite.animation.hitBoxes[sprite.frame][3]);
            }
        }
        return bodyRect;
    }
    

    /**
     * A 20 by 10 box centred on x whose bottom edge lies on y, so a position of (100, 50) gives
     * (90, 40, 20, 10). Like the body rect, it is not refreshed while frameIndex is -1, and any
     * exception yields null.
     */
    public final Rect getFootRect() { 
        try {
            if (footRect == null) {
                footRect = new Rect(stats[17] - 10, stats[18] - 10, 20, 10);
            } else if (frameIndex != -1) {
                footRect.setBounds(stats[17] - 10, stats[18] - 10, 20, 10);
            }
            return footRect;
        } catch (Exception e) {
        
            return null;
        }
    }

    /**
     * The current frame's bounds, shifted to the actor's position and recomputed on every call
     * into one cached Rect.
     */
    public final Rect getSpriteRect() {
        if (spriteRect == null) {
            spriteRect = new Rect(sprite.animation.frameBounds[sprite.frame][0] + stats[17], sprite.animation.frameBounds[sprite.frame][1] + stats[18], sprite.animation.frameBounds[sprite.frame][2], sprite.animation.frameBounds[sprite.frame][3]);
        } else {
            spriteRect.setBounds(sprite.animation.frameBounds[sprite.frame][0] + stats[17], sprite.animation.frameBounds[sprite.frame][1] + stats[18], sprite.animation.frameBounds[sprite.frame][2], sprite.animation.frameBounds[sprite.frame][3]);
        }
        return spriteRect;
    }

    public void setSolid(boolean s) {
        solid = s;
    }

    public final void setDepth(int depth) {
        this.depth = depth;
    }

    public final void setOffset(int offsetX, int offsetY) {
        this.offsetX = offsetX;
        this.offsetY = offsetY;
    }

    /**
     * bounds holds left, top, right and bottom relative to the position. For example, {-8, -20, 8,
     * 0} at (100, 50) gives (92, 30, 16, 20). Without bounds, the sprite rectangle is returned
     * instead.
     */
    public final Rect getBoundsRect() {
        if (bounds == null) {
            return getSpriteRect();
        }
        if (boundsRect == null) {
            boundsRect = new Rect(bounds[0] + stats[17], bounds[1] + stats[18], bounds[2] - bounds[0], bounds[3] - bounds[1]);
        } else {
            boundsRect.setBounds(bounds[0] + stats[17], bounds[1] + stats[18], bounds[2] - bounds[0], bounds[3] - bounds[1]);
        }
        return boundsRect;
    }

    public final void drawOverlay(Graphics g, int x, int y) {
        drawSprite(g, x, y);
        
        // For kinds 12, 16 and 1 a 20 px bar sits above the sprite, except in states 16, 17 and 6.
        // Its red fill is 20 * stats[0] / stats[1] px wide, so 30 of 60 fills 10 px, and a white
        // outline follows.
        if ((kind==12||kind==16||kind==1) && (action != 16&& action != 17&& action != 6)) {
            g.setColor(16711680);
            g.fillRect(x - 10, y - sprite.animation.getHeight(dir), (stats[0] * 20) / stats[1], 5);
            g.setColor(-1);
            g.drawRect(x - 10, y - sprite.animation.getHeight(dir), 20, 5);
        }
        if (action == 3) {
            // State 3 draws the shared effectPlayer2 here. A -1 result resets that player so it
            // plays again, unless a level-up or effectActive is set.
            drawResult = Mid.gameScreen.world.effectPlayer2.drawAnimation(g, 0, GameScene.elapsedTime(), x, y - sprite.animation.getHeight(dir) / 2, false);
            if (drawResult == -1&&!GameScene.levelUp&&!Mid.gameScreen.world.effectActive) {
            	refreshView();
            }
        }
    }

    public void drawSprite(Graphics g, int x, int y) {

    }

    public void onBlocked() {
    }

    public void onHitBy(Actor attacker) {
    }

    public void receiveHit(Actor attacker, int damage) {
    }

    /**
     * A frameIndex of -1 means the current animation has ended. In that case kinds 1 and 16 draw a
     * new waitTime from TextUtil.randomInt(100), the actor returns to state 0 with the same
     * facing, and true tells update the action is over.
     */
    public boolean tryFinish() {
    	if ( frameIndex == -1) {
    		if(kind==1||kind==16){	
    			waitTime=TextUtil.randomInt(100);
    		}
            setState(0, -1);
            return true;
        }
        return false;
    }

    public boolean isBlocking() {
        return false;
    }

    /**
     * Compares this actor's foot rectangle with the hero's; checkBlocked relies on this for kinds
     * 1 and 5.
     */
    public boolean touchesPlayer(boolean adjust) {
        if (getFootRect().intersects(GameScene.hero.getFootRect())) {
            return true;
        }
        return false;
    }

    /**
     * Checks the tiles along the side of the foot rectangle that faces dir. Down (0) and right (3)
     * probe one pixel past the box, while up (1) and left (2) probe its own edge. Returns the
     * first positive tile id, or -1 when every probed tile is 0 or less.
     */
    public int probeTerrain() {
    	// While TileMap.locked is set, the player (kind 0) outside the 240 by 320 window at
    	// cameraX, cameraY gets 100. That ends its walk but matches no tile case in walkSteps.
    	if(TileMap.locked&&kind==0&&(stats[17]<TileMap.cameraX||stats[17]>TileMap.cameraX+240||stats[18]<TileMap.cameraY||stats[18]>TileMap.cameraY+320)){
    		return 100;
    	}
        Rect rect; 
    	// A null foot rectangle leads to one more call.
    	if((rect = getFootRect()) == null){
    	  	rect = getFootRect();
    	}
    	switch (dir) {
            case 0:
                for (int i = rect.getX(); i < rect.getX() + rect.getWidth(); i++) {
                    if (world.tileMap.tileAt(i, rect.getY() + rect.getHeight()) > 0) return world.tileMap.tileAt(i, rect.getY() + rect.getHeight());
                }
                break;
            case 1:
                    for (int i = rect.getX(); i < rect.getX() + rect.getWidth(); i++) {
                    if (world.tileMap.tileAt(i, rect.getY()) > 0) return world.tileMap.tileAt(i,rect.getY());
                }
                break;
            case 2:
                    for (int i = rect.getY(); i < rect.getY() + rect.getHeight(); i++) {
                    	if (world.tileMap.tileAt(rect.getX(), i) > 0)return world.tileMap.tileAt(rect.getX(), i);
                }
                break;
            case 3:
                    for ( int i = rect.getY(); i < rect.getY() + rect.getHeight(); i++) {
                    if (world.tileMap.tileAt(rect.getX() + rect.getWidth(), i) > 0) return world.tileMap.tileAt(rect.getX() + rect.getWidth(), i);
                }
                break;
        }
        return -1;
    }

    public void onStep() {
    }

    /**
     * Moves stats[19] pixels in the current direction with checks on; update calls this in states
     * 1, 7 and 19.
     */
    public void advance() {
    	moveBy(stats[19],true);
    }
    
    /**
     * Moves at most distance pixels and never past the map edge; for example, moving up (dir 1)
     * from y 3 with distance 5 tries only 3 steps. After each one-pixel step it tests
     * checkBlocked, then probeTerrain, and stops at the first hit.
     */
    private void walkSteps(int distance,boolean checkMap) {
        int x = stats[17];
        int y = stats[18];   
        int stepIndex =0;
        int tileId=0;
        // For the player in state 19, no walking or probing happens. The scene's moveSteps comes
        // from the selected actor, and this actor's own moveSteps is used unchanged below. Taken
        // before the walk, because touching a block during it switches the player to state 19.
        boolean pushing = kind==0&&action==19;
        if(pushing){
        	GameScene.hero.moveSteps=GameScene.actors[GameScene.hero.activeSlot].moveSteps;
        	
        }else 
        switch (dir) {
            case 0:
            	stepIndex=1;
                for (;stepIndex<=Math.min(world.tileMap.pixelHeight-y-1, distance); stepIndex++) {
                	stats[18] = y + stepIndex;
                	if (checkBlocked(this,checkMap)){break;}
                	if((tileId = probeTerrain())>0)break;
                }
                break;
            case 1:
            	stepIndex=1;
                for (;stepIndex<=Math.min(y, distance); stepIndex++) {
                	stats[18] = y - stepIndex;                	
                	if(checkBlocked(this,checkMap))break;
                	if((tileId = probeTerrain())>0)break;                	
                }
                break;
            case 2:
            	stepIndex=1;
                for (;stepIndex<=Math.min(x, distance); stepIndex++) {
                	stats[17] = x - stepIndex;
                	if(checkBlocked(this,checkMap))break;
                	if((tileId = probeTerrain())>0)break;
                }
                break;
            case 3:
            	stepIndex=1;
                for (;stepIndex<=Math.min(world.tileMap.pixelWidth-1-x, distance); stepIndex++) {
                	stats[17] = x + stepIndex;
                	if(checkBlocked(this,checkMap))break;
                	if((tileId = probeTerrain())>0)break;
                }
                break;
        }
        // A broken loop leaves stepIndex on the failing step, so moveSteps is the last clear step
        // (blocked at step 3 gives 2). A loop that runs out reaches its limit plus one, giving the
        // full limit.
        if(!pushing){
        	moveSteps = stepIndex-1;
        }
        // The position is rebuilt from the start point, which undoes the failing step taken inside
        // the loop. With 0 steps, the actor stays where it began.
        if (moveSteps > 0) {
            switch (dir) {
	            case 0:
	                stats[18] = y + moveSteps;
	                break;
	            case 1:
	                stats[18] = y - moveSteps;
	                break;
	            case 2:
	                stats[17] = x - moveSteps;
	                break;
	            case 3:
	                stats[17] = x + moveSteps;
	                break;
            }
        } else {
            stats[17] = x;
            stats[18] = y;
        }
        
        // tiles 2-5 deflect the move into a fixed direction at half the distance
        byte savedDir = dir;
        // tileId keeps the last probe result, and that result was not positive unless the probe
        // ended the walk. A blocked first step leaves it at 0, so only a tile that stopped the
        // walk reaches these cases.
        switch (tileId) {
            case 1:
            	// This runs for whichever actor's walk was stopped by tile 1.
            	world.onHeroDeath();
                break;
            case 2:
                // Halving the distance ends any chain of deflections, because a distance of 0
                // takes no step and leaves tileId at 0. dir is restored afterwards, so only the
                // position and moveSteps keep the deflected move.
                if (dir != 1) {
                    dir = 1;
                    walkSteps(distance >> 1,checkMap);
                    dir = savedDir;
                    return ;
                }
                break;
            case 3:
                if (dir != 0) {
                    dir = 0;
                    walkSteps(distance >> 1,checkMap);
                    dir = savedDir;
                    return ;
                }
                break;
            case 4:
                if (dir != 2) {
                    dir = 2;
                    walkSteps(distance >> 1,checkMap);
                    dir = savedDir;
                    return ;
                }
            	
                break;
            case 5:
                if (dir != 3) {
                    dir = 3;
                    walkSteps(distance >> 1,checkMap);
                    dir = savedDir;
                    return ;
                }
            	
                break;  
        }

    }
    
    /**
     * adjust reaches checkBlocked as checkMap, which only kinds 1 and 5 pass on to touchesPlayer.
     */
    public final void moveBy(int dist, boolean adjust) {   	
        walkSteps(dist,adjust);
        world.focusOn(this);   
    }

    public void update() {
        switch (action) {
            case 1:case 7:case 19:
            	advance();
                break;
            case 2:case 8:case 10:case 11:case 12:
            	// In attack states, tryFinish ends the action once its animation has finished;
            	// until then onBlocked runs on every update.
            	if (tryFinish()) {
            		this.attacking = false;
                } else {
                    onBlocked();
                }
                break;
            case 6:
            	onStep();
                break;     
            case 9:
            	// shotPhase goes from 0 to 2 once the animation is done or shows its last frame,
            	// then from 2 to 3 as the projectile spawns. One entry into state 9 therefore
            	// fires once, and setState(9) sets shotPhase back to 0.
            	if (shotPhase==0&&(frameIndex == -1||frameIndex==sprite.getFrameLength(GameScene.actorKey(this)) - 1)) {
                    shotPhase = 2;
                }              
                if(shotPhase==2){
                	shotPhase=3;
	                Actor obj = new Projectile(3, 8, 10, world, (byte) 0);
	                // The projectile starts 20 px below the actor when facing down, and offsetY
	                // plus 10 above when facing up. Facing left or right, it starts offsetX to the
	                // side at half of offsetY up.
	                switch (dir) {
	                    case 0:
	                        obj.setPosition(stats[17], stats[18] + 20);
	                        break;
	                    case 1:
	                        obj.setPosition(stats[17], stats[18] - offsetY - 10);
	                        break;
	                    case 2:
	                        obj.setPosition(stats[17] - offsetX, stats[18] - offsetY / 2);
	                        break;
	                    case 3:
	                        obj.setPosition(stats[17] + offsetX, stats[18] - offsetY / 2);
	                        break;
	                }
	                obj.setState(1, dir);
	                GameScene.addActor(obj);
	                setState(0, dir);
                }
                break;
            case 16:
            	// State 16 lasts 500 ms from lastHitTime and then becomes 17, which turns into 6
            	// once 900 ms have passed.
            	if( (GameScene.elapsedTime()-lastHitTime)>500){
            		this.setAction((byte)17);
            		break;
            	}
            	// Until then, a non-player actor with score other than 1 turns to the hero's
            	// facing and moves twice the hero's moveSpeed that way on each update, with
            	// checkMap false.
            	if(kind!=0&&score!=1){
	            	switch (GameScene.hero.dir) {
	                    case 0:
	                    	this.setState(-1, 0);
	                        break;
	                    case 1:
	                    	this.setState(-1, 1);
	                        break;
	                    case 2:
	                    	this.setState(-1, 2);
	                        break;
	                    case 3:
	                    	this.setState(-1, 3);
	                        break;
	                    
	                }
		            moveBy(GameScene.hero.moveSpeed<<1, false);
            	}
                break;
            case 17:
            	if((GameScene.elapsedTime()-lastHitTime)>900){
            		this.setAction((byte)6);
            		lastHitTime=0;
            	}  
            	break;
            default:
            	break;
        }
	}

    

    /**
     * For the player, another collidable, non-solid actor blocks when it is not in state 6, is not
     * kind 12, and its isBlocking returns true. isBlocking may act on contact, as FloatText does.
     * Kinds 1 and 5 are blocked by touching the player, and all other kinds are never blocked.
     */
    private boolean checkBlocked(Actor actor,boolean checkMap) {
    	if(actor.kind==0){
	    	for (int i = 0; i < GameScene.actorCount; i++) {
	    		if (i != GameScene.hero.slot && GameScene.actors[i] != null) {
	    			if(!GameScene.actors[i].collidable){
	    				continue;
	    			}
	    			if(GameScene.actors[i].solid){
	    				continue;
	    			}else 
		    		if (GameScene.actors[i].action != 6&&GameScene.actors[i].kind!=12&&GameScene.actors[i].isBlocking()) {
	                    return true;
	                }
	    		}
	    	}
	    	return false;
    	}else
    	if(actor.kind==1||actor.kind==5){
    		return actor.touchesPlayer(checkMap);
    	}
    	return false;
	}
    public void afterUpdate(){
    	
    }


    public String text;
    public String subtitle;
    public int kind;
    /**
     * Indices 17 and 18 hold the x and y position and 19 the step length used by advance; stats[0]
     * over stats[1] sets the overlay bar's fill.
     */
    public int stats[] = new int[20];
    public int variant;
    public int slot;
    public int team;
    public int scriptId;
    public boolean solid;
    public boolean visible;
    public boolean collidable = true;
    public byte action;
    public short bounds[];
    public short altBounds[];
    /**
     * Indexed by poseIndex; a false entry makes re-entering the same action restart its animation.
     */
    public static final boolean interruptible[] = {true, true, false, false, false, false, false, false, false, false, false, true, false, true};
    public static final boolean interruptibleAlt[]={true, true, false, false, false, false, false, false, false, false, false, true, false,false};
    public AnimationPlayer sprite;
    /**
     * -1 once the current animation has ended, as tryFinish checks; resetAnim sets it to 0.
     */
    public int frameIndex;
    public byte dir;
    public byte prevDir;
    public int drawResult;
    public boolean playerControlled=false;
    public int moveSpeed=5;
    public int poseIndex;
    public boolean removed;
    public int depth;
    public int offsetX;
    public int offsetY;
    public int animsPerSet;
    public boolean keepDir;
    public boolean dying;
    public int shotPhase;
    public GameScene world;
    public int moveSteps;
    public int attackDelay;
    public long attackTimer;
    public int animSet;
    private Rect boundsRect;
    private Rect spriteRect;
    private Rect bodyRect;
    private Rect footRect;
    public long lastHitTime;
    public boolean stunned;
    public boolean attacking;
    public int waitTime;
    public int score;
    public int hitCount;
    long lastMoveTime;
}

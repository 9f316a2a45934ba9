/*
 * Drives a kind 16 monster from timers and random rolls. think handles the rest timer and the
 * current action's checks, then calls decide once thinkDelay has passed or an attack or hit
 * animation has ended. decide picks the next action using rolls from TextUtil.randomInt(10000) and
 * counts repeated choices in idleCount. drawSprite stores the animation's frame result in
 * frameIndex, which tryFinish reads before starting the rest.
 */
package z.playw.actor;

import javax.microedition.lcdui.Graphics;

import z.playw.rpg.GameScene;
import z.playw.rpg.Mid;
import z.playw.util.TextUtil;

/**
 * Kind 16 monster. A restarted animation also resets the shared effect player. After each finished
 * action it rests 2000 ms in state 23.
 */
public final class Monster2 extends MonsterSprite {
    private static int waitDuration = 2000;
    private long restStart;
    /**
     * Indexed by poseIndex: whether the pose loops when drawn, and whether re-entering its action
     * keeps the animation running.
     */
    private static boolean[] animLoopFlags={true, true, false, false, false, false, true};
    public int sheetVariant;
    
    public final void setState(int state, int dir) {
        if (dir == -1) {
            dir = this.dir;
        }
        if (state == -1) {
            state = action;
        }
        // States not listed fall back to pose 0.
        switch (state) {
            case 0: case 4: case 13: case 15:
                poseIndex = 0;
                break;
            case 1: case 7: case 24:
                poseIndex = 1;
                break;
            case 2:
            	poseIndex = 2;
                break;
            case 3: 	
            	poseIndex=3;
                break;
            case 16:
            	poseIndex=4;
               break;
            case 17:
             	poseIndex=5;
               	break;
            case 23:
            	poseIndex=6;
            	break;
            default:
            	poseIndex=0;
                  
        }
       
        // Sets the step length for advance: homeX for vertical moves and homeY for horizontal
        // ones, both starting at 6.
        if(dir<2){
    		stats[19]=homeX;
    	}else{
    		stats[19]=homeY;
    	}
        if (this.dir != dir || action != state||(action==state&&!animLoopFlags[poseIndex])) {
            resetAnim();
            Actor.refreshView();
        }
        if(action!=1||state!=1)	
        	lastMoveTime = GameScene.elapsedTime();
        action = (byte) state;
        if (keepDir||dir != this.dir) {
            prevDir = this.dir;
            this.dir = (byte) dir;
        }
    }
   
    /**
     * stats[0] and stats[1] both take params[2], so the bar starts full.
     */
    public Monster2(EventObject obj) {
        copyFrom(obj);
        kind = 16;
        setLevel(5);
        stats[8]=40;
        stats[19]=6;
        this.homeY = 6;
        this.homeX = 6;
        offsetX=50;
        offsetY = 80;
        setState(0,0);
        sheetVariant = params[17];
        stats[5] = params[10];     
        stats[0]=params[2];
        stats[1]=params[2];
        
    }
    
    public final boolean isBlocking() {
    	
    	return false;
    }
    /**
     * Hits count only in the rest state 23 or in state 3, and are passed on with damage 0.
     */
    public final void onHitBy(Actor attacker) {
        if (action == 23||action==3) {
        	super.receiveHit(attacker, 0);
        }
    }
    public final boolean touchesPlayer(boolean adjust){
		if(this.action!=23){
			return false;
		}
		return super.touchesPlayer(adjust);
    }
    public final void drawSprite(Graphics g, int x, int y) {
    	if(action != 6){
        	// Each pose has four animations, one per direction; pose 2 facing dir 3 uses animation
        	// 11.
        	frameIndex=sprite.drawAnimation(g, (poseIndex<<2)+dir, GameScene.elapsedTime(), x, y,animLoopFlags[poseIndex]);
        }else{
        	// As in MonsterSprite: the dead body reports -1, which lets onStep remove it.
        	drawResult = -1;
        }
    }
    /**
     * super.tryFinish first sets state 0; this replaces it with the rest state 23 and starts the
     * rest clock.
     */
    public final boolean tryFinish(){
    	boolean ret = super.tryFinish();
    	if(ret){
    		setState(23, -1);
    		restStart = GameScene.elapsedTime();
    	}
    	return ret;
    }
    public final void think() {   
    	if(action ==23){
        	// After waitDuration ms in state 23 the monster returns to state 0; no decision is
        	// made during the rest.
        	if ((GameScene.elapsedTime() - restStart) >= waitDuration) {
        		setState(0, -1);
        	}
    		return;
    	}else{ 
    	elapsed = (int) (GameScene.elapsedTime() - lastMoveTime);

        // aggro compares absDx and absDy with aggroRange, and sight compares them with sightX and
        // sightY.
        boolean aggro= absDx < aggroRange && absDy < aggroRange;
        boolean sight = absDx < sightX && absDy < sightY;
        
        boolean ready=false;
        // while an attack or hit pose runs, only its end triggers a new decision
        boolean useTimer=true;
        
        switch (action) {
            case 1:
            	case 7:
            		if (sight) {
                		walkToSlot(slotX,slotY);
                	} else { 
                		ready=true;                		
                	};break;
            case 2:case 3:case 5:
            	if(frameIndex==-1){
            		ready=true;
            		this.resetTimer();
            	}
            	useTimer=false;
            	break;

            case 24:
            	// In state 24 both step lengths grow by 1 whenever lastMoveTime is a multiple of
            	// 5, until homeY reaches 6.
            	if(lastMoveTime%5==0&&homeY<6){
            		homeY++;
            		homeX++;
            	}break;

            	default:
                break;
        }
        // No decisions are made in states 16, 17 and 6.
        if(action!= 16&&action!= 17&&action!= 6&&(elapsed > thinkDelay && useTimer || ready)){
        	decide(aggro);
        }
    }
    }
    public final void decide(boolean pursue) { 
    	if(action==23){
    		return ;
    	}
        int value = TextUtil.randomInt(10000);
        byte dir = facing();
        int next = 2;
        // Out of sight, next is 0 and the monster only turns to dir; otherwise next defaults to 2,
        // an attack attempt.
        if(absDx > sightX || absDy > sightY){
        	next = 0;
        }else{

        	switch (action) {
	            case 0:
	            	if (pursue){
		            	if(timedOut()){
			            	// Once timedOut holds, rolls below 6666 (about two in three) try an
			            	// attack; every other case walks.
			            	if (value < 6666) {
			            		next = 2;
			            	} else next = 1;
		            	} else next = 1;
	            	}else next = 1;
	                break;
	            case 1:
	                if (!pursue) {
	                    // When not pursuing, rolls below 3000 switch to state 24 and rolls below
	                    // 10000 - 500 * idleCount keep walking. With idleCount 4, rolls from 8000
	                    // up try an attack. While pursuing, a walk always leads to an attack
	                    // attempt.
	                    if (value < 3000) {
	                        next = 24;
	                    }
	                    else if (value < 10000 - idleCount * 500) {
	                        next = 1;
	                    }
	                }
	                
	                break;
	            
	            case 3:
	            	if(phase==1) next=7;
	            	else
	            		if(stats[0]<stats[1]/3&&phase==0){
	            			next=7;
	            			phase=1;
	            	}else next=1;
	                break;
	            case 7:
		            		// State 7 repeats until idleCount reaches 10, then phase becomes -1
		            		// and an attack is tried.
		            		if(idleCount<10){
		            		next=7;
		            	}else phase=-1;
	            	break;
	            case 24:
	            	if (value < 8000) {
	                    next = 0;
	                 } 
	            	else next= 1;
	            	break;

	            
	        }
        }
        
        thinkDelay = TextUtil.randomInRange(300, 700);
        byte oldAction = action;
        if (next == 24) {
            setAction((byte) 24);
            thinkDelay = TextUtil.randomInRange(600, 1400);
        }
        else if (next == 1) {
            setAction((byte) 1);
            assignSlot((byte) next, dir);     
            thinkDelay = TextUtil.randomInRange(600, 1400);
        }else if(next==7){
        	
        	setAction((byte) 7);
        	assignSlot((byte) next, dir);
        }else if(next==2){
        	int attackRoll=TextUtil.randomInt(10000);
        	Mid.log("attack random point:"+attackRoll);
        	// Only 70 percent of attack attempts call act; the rest keep the current action, which
        	// counts as idle below.
        	if(attackRoll<7000){
			        	act();
        	}
        	
        }else{
        	setState(0, dir);
        }if (oldAction == action) {
            idleCount++;
        }else idleCount = 0;
    }
    

}

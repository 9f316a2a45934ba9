/*
 * A pickup that the player collects through the movement check. Actor.checkBlocked calls
 * isBlocking on each collidable, non-solid actor, and the overlap test there grants the reward.
 * drawSprite later shows the label and removes the pickup when the label expires.
 */
package z.playw.actor;

import javax.microedition.lcdui.Graphics;

import z.playw.engine.anim.AnimationPlayer;
import z.playw.rpg.GameScene;
import z.playw.rpg.GameScreen;
import z.playw.rpg.Mid;
import z.playw.model.ScriptManager;
import z.playw.util.OutlinedText;

/**
 * Kind 14 pickup. When the player's feet overlap it, it grants an item (itemId) or gold. Its label
 * then rises 3 px per draw for 600 ms, and the pickup removes itself.
 */
public final class FloatText extends EventObject{ 
	
    private byte mode;    
    public int itemId;
    /**
     * Stays -1 until a reward sets the label's x.
     */
    private int textX=-1;
    private int textOffset;
    private String  message="";
    public boolean collected;
    public int gold;
    private long showStart;
    public String key;
    
    /**
     * Uses the scene's bag icon and mode 1, in which overlap grants the reward but never blocks.
     */
    public FloatText(int x, int y,int itemId,GameScene scene) {
        super.stats[17] = x;
        super.stats[18] = y;
        sprite = new AnimationPlayer(Mid.gameScreen.world.bagIcon);
        kind = 14;
        mode=1;
        this.itemId=itemId;
        solid=false;
        world=scene;
    }
    /**
     * This constructor leaves mode at 0, so overlapping the player blocks the walk and grants
     * nothing. A key already in the hero's flagTable makes the pickup solid, and checkBlocked then
     * skips it.
     */
    public FloatText(EventObject obj,String key){
    	super();
    	copyFrom(obj);
    	this.kind=14;
    	this.key =key;
    	itemId=params[0];
    	if(GameScene.hero.flagTable.containsKey(key)){
    		this.solid=true;
    	}
    }
    public final void drawSprite(Graphics g, int x, int y) {
    	if(!collected){
    		// In mode 0, drawing it while uncollected sets world.pickupNearby.
    		if(mode==0) world.pickupNearby=true;
    		sprite.drawAnimation(g,0, GameScene.elapsedTime(), x, y,true);
    	}else{
    		if(mode==0) sprite.drawAnimation(g,1, GameScene.elapsedTime(), x, y,false);
    	}
    	if(this.showStart!=0){
    		int age =(int) Math.abs(GameScene.elapsedTime()-showStart);
    		// The label rises 3 px per draw, so its speed follows how often it is drawn.
    		if(age<600){  			
    			OutlinedText.drawOutlinedText(g,-1,0,0,message,this.textX,y-8-textOffset,0);
    			textOffset+=3;
    		}else{
    			textOffset=0;
    			showStart=0;
    			message="";
    			textX=-1;
    			GameScene.removeActor(this);
    		}

    	}

    }
    
    /**
     * Returns true only in mode 0 on overlap. In mode 1 the overlap grants the reward and the
     * player walks on.
     */
    public final boolean isBlocking() {
    	if(mode==0){
    		if(GameScene.hero.getFootRect().intersects(getFootRect())){
        		return true;
        	}
    	}else 
        if (GameScene.hero.getFootRect().intersects(getFootRect())) {

        	
        	// A negative itemId gives no item. If both an item and gold are set, only the item is
        	// given, because collected is already true when the gold check runs.
        	if(itemId>=0&&!this.collected){
        		Equipment eq=new Equipment(ScriptManager.getItem(itemId),1);
        		GameScene.hero.storeItem(eq);
        		showStart=GameScene.elapsedTime();
        		message=eq.text;
            	collected=true;
            	if(this.textX==-1) this.textX=stats[17];
        		// A negative position moves the label to x 5 and the pickup to y 20.
        		if(stats[17]<0) textX=5;
        		if(stats[18]<0) stats[18]=20;
        		// Keeps the label on a 240 px wide screen at 16 px per character. A 5-character
        		// message has a limit of 160, so x 200 places the label at 240 - 176 = 64.
        		if(stats[17]>240-(message.length()<<4)) textX=240-((message.length()+6)<<4);
        	}
    		if(gold>0&&!this.collected){
        		GameScene.hero.stats[7]+=gold;
        		showStart=GameScene.elapsedTime();
        		message=GameScreen.uiLabels[16]+gold;
        		collected=true;
            	if(this.textX==-1) this.textX=stats[17];
        		if(stats[17]<0) textX=5;
        		if(stats[18]<0) stats[18]=20;
        		if(stats[17]>240-(message.length()<<4)) textX=240-((message.length()+6)<<4);
        		
        	}
            return false;
        }
        return false;
    }


       
}

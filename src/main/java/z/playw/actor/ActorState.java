package z.playw.actor;

/**
 * Plain holder of per-actor UI and control values with getters and setters. None of the setters
 * check the values passed to them.
 */
public final class ActorState {
    private int kind;
    private int target;
    private int cooldown;
    private int delay;
    private int sortKey;
    private boolean hovered;
    private boolean pressed;
    private boolean locked ;
    private int lastAction;
        
    /**
     * target and lastAction start at -1, other counters at 0. sortKey and locked keep their Java
     * defaults (0 and false).
     */
    public ActorState() {
        this.kind = 0;
        this.target = -1;
        this.cooldown = 0;
        this.delay = 0;
        this.hovered = false;
        this.pressed = false;              
        this.lastAction = -1;
    }  
    public final int getKind() {
        return kind;
    }    
    public final void setKind(int kind) {
        this.kind = kind;
    }    
    
    public final boolean isHovered() {
        return hovered;
    }   
    public final void setHovered(boolean hovered) {
        this.hovered = hovered;
    }    
    public final boolean isPressed() {
        return pressed;
    }   
    public final void setPressed(boolean pressed) {
        this.pressed = pressed;
    }
    public final void setLocked(boolean locked) {
        this.locked = locked;
    }
    public final boolean isLocked(){
    	return this.locked;
    }
    public final int getCooldown() {
        return cooldown;
    }    
    public final void setCooldown(int cooldown) {
        this.cooldown = cooldown;
    }    
    
    public final void setDelay(int delay) {
        this.delay = delay;
    }   
    public final int getDelay() {
        return delay;
    }
    public final void setTarget(int target){
    	this.target=target;
    }
    public final int getTarget(){
    	return target;
    }
    public final void setSortKey(int sortKey) {
        this.sortKey = sortKey;
    }    
    public final int getSortKey() {
        return sortKey;
    }    
    public final void setLastAction(int lastAction) {
        this.lastAction = lastAction;
    }   
    public final int getLastAction() {
        return lastAction;
    }   
}

package z.playw.actor;

/**
 * One keyframe of a cutscene segment: its time in ticks, the animation to play, a text index, the
 * point it stands on, and its flags. None of the setters check the values passed to them.
 */
public final class ActorState {
    private int frameIndex;
    private int target;
    private int x;
    private int y;
    private int time;
    private boolean flipped;
    private boolean blank;
    private boolean endsBattle ;
    private int valueB;
        
    /**
     * target and valueB start at -1, other counters at 0. time and endsBattle keep their Java
     * defaults (0 and false).
     */
    public ActorState() {
        this.frameIndex = 0;
        this.target = -1;
        this.x = 0;
        this.y = 0;
        this.flipped = false;
        this.blank = false;              
        this.valueB = -1;
    }  
    public final int getFrameIndex() {
        return frameIndex;
    }    
    public final void setFrameIndex(int frameIndex) {
        this.frameIndex = frameIndex;
    }    
    
    public final boolean isFlipped() {
        return flipped;
    }   
    public final void setFlipped(boolean flipped) {
        this.flipped = flipped;
    }    
    public final boolean isBlank() {
        return blank;
    }   
    public final void setBlank(boolean blank) {
        this.blank = blank;
    }
    public final void setEndsBattle(boolean endsBattle) {
        this.endsBattle = endsBattle;
    }
    public final boolean endsBattle(){
    	return this.endsBattle;
    }
    public final int getX() {
        return x;
    }    
    public final void setX(int x) {
        this.x = x;
    }    
    
    public final void setY(int y) {
        this.y = y;
    }   
    public final int getY() {
        return y;
    }
    public final void setTarget(int target){
    	this.target=target;
    }
    public final int getTarget(){
    	return target;
    }
    public final void setTime(int time) {
        this.time = time;
    }    
    public final int getTime() {
        return time;
    }    
    public final void setValueB(int valueB) {
        this.valueB = valueB;
    }   
    public final int getValueB() {
        return valueB;
    }   
}

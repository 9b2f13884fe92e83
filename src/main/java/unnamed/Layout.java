package unnamed;

/**
 * Layout information, e.g. for determining the position.
 *
 */
final class Layout 
{
    /** X position   */
    private short posX;
    /** Y position   */
    private short posY;
    /** Width        */
    private short width;
    /** Height       */
    private short height;
    /**
     * showSlot scales it by 4/100 for the moving-image speed.
     */
    private byte  speed;
    /** Still (0) or moving */
    private byte  motion;
    /** Move time, percent of 5 s */
    private byte  duration;
  
    
    //GET AND SET METHODS
    
    public final short getPosX() {
        return posX;
    }
    public final void setPosX(short val) {
        posX = val;
    }
    public final short getPosY() {
        return posY;
    }
    public final void setPosY(short val) {
        posY = val;
    }
    public final short getWidth() {
        return width;
    }
    public final void setWidth(short val) {
        width = val;
    }
    public final short getHeight() {
        return height;
    }
    public final void setHeight(short val) {
        height = val;
    }
    /**
     * In showSlot, 0 selects a still image and any other value selects a moving one.
     */
    public final byte getMotion() {
        return motion;
    }
    public final void setMotion(byte val) {
        motion = val;
    }
    /**
     * showSlot reads this as a percentage of 5000.
     */
    public final byte getDuration() {
        return duration;
    }
    public final void setDuration(byte val) {
        duration = val;
    }
    public final byte getSpeed() {
        return speed;
    }
    public final void setSpeed(byte val) {
        speed = val;
    }
}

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
     * Read through getFlags; showItem scales it by 4/100 for the moving-image speed.
     */
    private byte  flag;
    /** X drawing    */
    private byte  alignX;
    /** Y drawing    */
    private byte  alignY;
  
    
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
     * In showItem, 0 selects a still image and any other value selects a moving one.
     */
    public final byte getAlignX() {
        return alignX;
    }
    public final void setAlignX(byte val) {
        alignX = val;
    }
    /**
     * showItem reads this as a percentage of 5000.
     */
    public final byte getAlignY() {
        return alignY;
    }
    public final void setAlignY(byte val) {
        alignY = val;
    }
    public final byte getFlags() {
        return flag;
    }
    public final void setFlags(byte val) {
        flag = (byte) val;
    }
}

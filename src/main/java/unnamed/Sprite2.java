package unnamed;

/**
 * Image stored in a spriteSheet.
 *
 */
final class Sprite2 
{
    /** x offset       */
	private short offsetX;
    /** y offset       */
	private short offsetY;
    /** Animation length or move offset */
	private short length;
    /** Line id        */
	private byte  kind;
    
 
    
    //GET AND SET METHODS
    public final short getOffsetX() {
        return offsetX;
    }
    public final void setOffsetX(short val) {
        offsetX = val;
    }
    public final short getOffsetY() {
        return offsetY;
    }
    public final void setOffsetY(short val) {
        offsetY = val;
    }
    /**
     * showSlot copies this into GameScreen.animType.
     */
    public final byte getKind() {
        return kind;
    }
    public final void setKind(byte val) {
        kind = val;
    }
    /**
     * showSlot uses this as the animation length and as the lower button's move offset.
     */
    public final short getLength() {
        return length;
    }
    public final void setLength(short val) {
        length = val;
    }
}

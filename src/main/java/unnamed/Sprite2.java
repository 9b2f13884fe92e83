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
    /** Frame id       */
	private short frameIndex;
    /** Line id        */
	private byte  kind;
    
 
    
    //GET AND SET METHODS
    public final short getOffsetX() {
        return offsetX;
    }
    public final void setOffsetX(short val) {
        offsetX = (short)val;
    }
    public final short getOffsetY() {
        return offsetY;
    }
    public final void setOffsetY(short val) {
        offsetY = (short)val;
    }
    /**
     * showItem copies this into GameScreen.animType.
     */
    public final byte getKind() {
        return kind;
    }
    public final void setKind(byte val) {
        kind = (byte)val;
    }
    /**
     * showItem uses this as the animation length and as the lower button's move offset.
     */
    public final short getFrameIndex() {
        return frameIndex;
    }
    public final void setFrameIndex(short val) {
        frameIndex = (short) val;
    }
}

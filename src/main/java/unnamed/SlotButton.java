package unnamed;

/**
 * A button of a slot: where it sits, its picture, whether it is the right answer (state 1) and the
 * side of its square.
 */
final class SlotButton {
    /** X position */
    private short x;
    /** Y position */
    private short y;
    /** Picture id */
    private byte image;
    /** 1 for the right answer */
    private byte state;
    /** Side of the square */
    private short size;

    //GET AND SET METHODS

    public final short getX() {
        return x;
    }
    public final void setX(short val) {
        x = val;
    }
    public final short getY() {
        return y;
    }
    public final void setY(short val) {
        y = val;
    }
    public final byte getImage() {
        return image;
    }
    public final void setImage(byte val) {
        image = val;
    }
    public final byte getState() {
        return state;
    }
    public final void setState(byte val) {
        state = val;
    }
    public final short getSize() {
        return size;
    }
    public final void setSize(short val) {
        size = val;
    }
}

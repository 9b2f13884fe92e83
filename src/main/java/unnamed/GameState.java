/*
 * Mutable holder for one object's screen position, slot, timer and state byte, read and written
 * through plain getters and setters; the byte slot is widened to int on read.
 */
package unnamed;

class GameState {					
	private short xPos, yPos;
	private byte slot;
	private int timer;
	private byte state;
	/**
	 * Ignores its argument, so every field starts at zero.
	 */
	private GameState(byte s) {
	}

	public final int getSlot() {
		return this.slot;
	}
	public final void setSlot(byte s){
		this.slot = s;
	}

	public final short getXPos() {
		return this.xPos;
	}
	public final void setXPos(short x) {
		this.xPos = x;
	}
	public final short getYPos() {
		return this.yPos;
	}
	public final void setYPos(short y) {
		this.yPos = y;
	}
	public final int getTimer() {
		return this.timer;
	}
	public final void setTimer(int t) {
		this.timer = t;
	}
	public final byte getState() {
		return this.state;
	}
	public final void setState(byte s) {
		this.state = s;
	}

	GameState() {
		this((byte)0);
	}
}

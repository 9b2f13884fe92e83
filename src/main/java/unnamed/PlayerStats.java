package unnamed;

/**
 * Plain holder; all fields start at zero because the private constructor ignores its argument.
 */
final class PlayerStats  {
	private byte lives;
	private byte mood;
	private byte slot; 
	
	private PlayerStats(byte s) {
	}

	/**
	 * Lives and slot are stored as bytes and widened to int on return.
	 */
	public final int getLives() {
		return this.lives;
	}
	public final void setLives(byte l) {
		this.lives = l;
	}
	public final int getSlot() {
		return this.slot;
	}
	public final void setSlot(byte s) {
		this.slot = s;
	}
	public final byte getMood() {
		return this.mood;
	}
	public final void setMood(byte m) {
		// Mood is kept as 0 or 1: any nonzero value, such as 5 or -3, becomes 1.
		this.mood = (m == 0) ? (byte)0 : (byte)1;
	}
	
	PlayerStats() {
		this((byte)0);
	}
}

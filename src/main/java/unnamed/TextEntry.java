package unnamed;

/**
 * One text of a mission: its parts, shown one after the other, the picture beside it and the slot
 * that places it.
 */
final class TextEntry {
    private String[] parts;
    /** Part shown; -1 until the text is first shown. */
    private int position = -1;
    private byte imageId;
    private byte slot;

    TextEntry(String[] parts, byte imageId, byte slot) {
        this.parts = parts;
        this.imageId = imageId;
        this.slot = slot;
    }

    public static int getPosition(TextEntry entry) {
        return entry.position;
    }

    /**
     * @return the part at the current position, or null before the first scroll.
     */
    public final String getText() {
        return position < 0 ? null : parts[position];
    }

    /**
     * Moves to the next part; the position stays on the last one.
     */
    public final void scroll() {
        if (position < parts.length - 1) {
            position++;
        }
    }

    public final byte getImageId() {
        return imageId;
    }

    public final byte getSlot() {
        return slot;
    }

    public final void release() {
        parts = null;
    }
}

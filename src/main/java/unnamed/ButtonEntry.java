package unnamed;

/**
 * A button command: its message and its type (1 stops the flow and shows the message).
 */
final class ButtonEntry {
    private String text;
    private byte type;

    ButtonEntry(String text, byte type) {
        this.text = text;
        this.type = type;
    }

    public final String getText() {
        return text;
    }

    public final byte getType() {
        return type;
    }

    public final void release() {
        text = null;
    }
}

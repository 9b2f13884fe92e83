package unnamed;

/**
 * The command sequence of a mission: one op letter per command (100 text, 108 item, 112 button,
 * 116 option), read in order.
 */
final class Script {
    private byte[] ops;
    private int position;

    Script(byte[] ops) {
        this.ops = ops;
    }

    /**
     * @return the op of the current command, or 0 once the sequence has ended.
     */
    public final byte getOp() {
        return isEnded() ? 0 : ops[position];
    }

    public final void next() {
        if (!isEnded()) {
            position++;
        }
    }

    /**
     * True once the position has moved past the last command.
     */
    public final boolean isEnded() {
        return ops == null || position >= ops.length;
    }

    public final void release() {
        ops = null;
    }
}

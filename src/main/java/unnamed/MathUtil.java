package unnamed;

/**
 * A fixed-point number with 16 fraction bits. Only set changes a value; the other operations
 * return a new one, so shared values such as SCREEN_EIGHTH stay as they are.
 */
public final class MathUtil {
    private static final int SHIFT = 16;
    public static final MathUtil ZERO = new MathUtil(0L);
    /** An eighth of the screen width, the unit of the help screen's touch zones. */
    public static final MathUtil SCREEN_EIGHTH = new MathUtil(40L);

    private long value;
    /** Width that compute wraps into; 0 for none. */
    private long width;

    public MathUtil(long whole) {
        value = whole << SHIFT;
    }

    private static MathUtil raw(long value, long width) {
        MathUtil m = new MathUtil(0L);
        m.value = value;
        m.width = width;
        return m;
    }

    /**
     * Copies another value into this one.
     */
    public final MathUtil set(MathUtil other) {
        value = other.value;
        width = other.width;
        return this;
    }

    public final MathUtil mul(long factor) {
        return raw(value * factor, width);
    }

    public final MathUtil div(long divisor) {
        return raw(value / divisor, width);
    }

    public final MathUtil addOffset(long whole) {
        return raw(value + (whole << SHIFT), width);
    }

    /**
     * Multiplies by w and remembers w as the width compute wraps into.
     */
    public final MathUtil mulWrapped(long w) {
        return raw(value * w, w);
    }

    /**
     * @return the whole part, wrapped into 0..width-1 when a width was given.
     */
    public final int compute() {
        long whole = value >> SHIFT;
        if (width > 0) {
            whole %= width;
            if (whole < 0) {
                whole += width;
            }
        }
        return (int) whole;
    }

    public final boolean isAtLeast(MathUtil other) {
        return value >= other.value;
    }

    public final boolean isAtMost(MathUtil other) {
        return value <= other.value;
    }

    public final boolean isAtLeast(long whole) {
        return value >= whole << SHIFT;
    }
}

package unnamed;

/**
 * A fixed-point number with 16 fraction bits. Only set changes a value; the other operations
 * return a new one, so shared values such as origin stay as they are.
 */
public final class MathUtil {
    private static final int SHIFT = 16;
    /** Zero. */
    public static final MathUtil EMPTY = new MathUtil(0L);
    /** An eighth of the screen width, the unit of the help screen's touch zones. */
    public static final MathUtil origin = new MathUtil(40L);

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
    public final MathUtil modWidth(long w) {
        return raw(value * w, w);
    }

    /**
     * Divides by the period p.
     */
    public final MathUtil modPeriod(long p) {
        return raw(value / p, width);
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

    public final boolean intersects(MathUtil other) {
        return value >= other.value;
    }

    public final boolean contains(MathUtil other) {
        return value <= other.value;
    }

    public final boolean isInsideX(long whole) {
        return value >= whole << SHIFT;
    }

    /**
     * @return the larger of the two.
     */
    public static long scale(long a, long b) {
        return a > b ? a : b;
    }

    public static long abs(long a) {
        return a < 0 ? -a : a;
    }
}

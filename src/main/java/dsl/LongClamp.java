package dsl;

public final class LongClamp {

    public static final LongClamp INSTANCE = new LongClamp();

    private LongClamp() {
    }

    /**
     * @return the larger of {@code value - margin} and {@code value} limited by {@code ceiling}
     */
    public final long clampBetween(long value, long margin, long ceiling) {
        // value 100, margin 30, ceiling 50 gives max(70, 50) = 70.
        return Math.max(value - margin, Math.min(value, ceiling));
    }
}

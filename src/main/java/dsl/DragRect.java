/*
 * Stores an element's rectangle as four edge coordinates and derives its center as the midpoint of
 * each pair of opposite edges. Equality and hashing cover all four doubles, so equal rectangles
 * behave as one key in sets and maps.
 */
package dsl;

/**
 * An element's rectangle, with its center.
 */
public final class DragRect {
    private final double left;
    private final double top;
    private final double right;
    private final double bottom;

    public DragRect(double left, double top, double right, double bottom) {
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
    }

    public final double getLeft() {
        return left;
    }

    public final double getTop() {
        return top;
    }

    public final double getRight() {
        return right;
    }

    public final double getBottom() {
        return bottom;
    }

    /**
     * Midpoint of left and right; for left 100 and right 300 the result is 200.
     */
    public final double centerX() {
        return (this.left + this.right) / 2.0;
    }

    /**
     * Midpoint of top and bottom; the edge order is not checked, so swapped edges give the same
     * center.
     */
    public final double centerY() {
        return (this.top + this.bottom) / 2.0;
    }

    @Override
    public String toString() {
        return "DragRect(left=" + left + ", top=" + top + ", right=" + right + ", bottom=" + bottom + ")";
    }

    @Override
    public int hashCode() {
        return ((Double.hashCode(left) * 31 + Double.hashCode(top)) * 31 + Double.hashCode(right)) * 31 + Double.hashCode(bottom);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof DragRect other)) {
            return false;
        }
        // Double.compare treats NaN as equal to NaN and 0.0 as different from -0.0, which matches
        // Double.hashCode.
        if (Double.compare(left, other.left) != 0) {
            return false;
        }
        if (Double.compare(top, other.top) != 0) {
            return false;
        }
        if (Double.compare(right, other.right) != 0) {
            return false;
        }
        if (Double.compare(bottom, other.bottom) != 0) {
            return false;
        }
        return true;
    }
}

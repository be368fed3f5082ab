/*
 * Stores a screen area as its top-left corner plus a width and height, with equality and hashing
 * over all four doubles.
 */
package dsl;

/**
 * The E2ePinchScreen.
 */
public final class PinchScreen {

    private final double left;

    private final double top;

    private final double width;

    private final double height;

    /**
     * Width and height are kept exactly as given; negative sizes are not rejected.
     */
    public PinchScreen(double left, double top, double width, double height) {
        this.left = left;
        this.top = top;
        this.width = width;
        this.height = height;
    }

    public final double getLeft() {
        return this.left;
    }

    public final double getTop() {
        return this.top;
    }

    public final double getWidth() {
        return this.width;
    }

    public final double getHeight() {
        return this.height;
    }

    @Override
    public String toString() {
        // The string is labelled E2ePinchScreen, not with the Java class name.
        return "E2ePinchScreen(left=" + left + ", top=" + top + ", width=" + width + ", height=" + height + ")";
    }

    @Override
    public int hashCode() {
        // Combines the four hashes with the factor 31 in field order, so equal areas hash alike.
        return ((Double.hashCode(left) * 31 + Double.hashCode(top)) * 31 + Double.hashCode(width)) * 31 + Double.hashCode(height);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof PinchScreen other)) {
            return false;
        }
        // Double.compare lets a NaN field still equal itself and keeps 0.0 apart from -0.0,
        // matching Double.hashCode.
        if (Double.compare(left, other.left) != 0) {
            return false;
        }
        if (Double.compare(top, other.top) != 0) {
            return false;
        }
        if (Double.compare(width, other.width) != 0) {
            return false;
        }
        if (Double.compare(height, other.height) != 0) {
            return false;
        }
        return true;
    }

}

/*
 * Names six relations between elements, each with its keyword and a flag. The flag is true only
 * for the four spatial ones: below, above, leftOf and rightOf.
 */
package dsl;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;
import kotlin.jvm.JvmName;

public enum RelativePosition {
    BELOW("below", true),

    ABOVE("above", true),

    LEFT_OF("leftOf", true),

    RIGHT_OF("rightOf", true),

    CONTAINS_CHILD("containsChild", false),

    SIBLING_OF("siblingOf", false);

    private static final EnumEntries entries = EnumEntriesKt.enumEntries(values());

    private final String keyword;

    private final boolean spatial;

    RelativePosition(String keyword, boolean spatial) {
        this.keyword = keyword;
        this.spatial = spatial;
    }

    /**
     * Exposed to Java as a; isSpatial is exposed as b.
     */
    @JvmName(
            name = "a"
    )
    public final String getKeyword() {
        return this.keyword;
    }

    @JvmName(
            name = "b"
    )
    public final boolean isSpatial() {
        return this.spatial;
    }
}

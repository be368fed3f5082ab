/*
 * Holds the two visibility words, visible and notVisible, in one shared set.
 */
package dsl;

import java.util.Set;

import kotlin.collections.SetsKt;

public final class VisibilityValues {

    private static final Set<String> values = SetsKt.setOf("visible", "notVisible");

    public static final Set getValues() {
        return values;
    }
}

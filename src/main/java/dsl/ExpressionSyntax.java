/*
 * Defines the two-character operator tokens and a table from duration unit suffixes to
 * milliseconds.
 */
package dsl;

import java.util.Map;
import java.util.Set;

import kotlin.TuplesKt;
import kotlin.collections.MapsKt;
import kotlin.collections.SetsKt;

/**
 * Two-character operators and duration units in milliseconds.
 */
public final class ExpressionSyntax {

    private static final Set<String> operators = SetsKt.setOf("==", "!=", "<=", ">=", "&&", "||");
    /**
     * Each value is the unit's length in milliseconds; for example, 30 of unit m is 30 * 60000 =
     * 1,800,000 ms.
     */
    private static final Map<String, Long> durationUnits = MapsKt.mapOf(TuplesKt.to("ms", 1L), TuplesKt.to("s", 1000L), TuplesKt.to("m", 60000L), TuplesKt.to("h", 3600000L), TuplesKt.to("d", 86400000L));

    public static final Set getOperators() {
        return operators;
    }

    public static final Map getDurationUnits() {
        return durationUnits;
    }
}

/*
 * Three severity levels; ordinal rises from ERROR (0) to HINT (2).
 */
package dsl;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum Severity {
    ERROR,
    WARNING,
    HINT;

    private static final EnumEntries<Severity> $ENTRIES = EnumEntriesKt.enumEntries(Severity.values());
}

/*
 * Enumerates eight statuses, MATCH first and CONFLICT last; getEntries returns them as Kotlin
 * EnumEntries in declaration order.
 */
package dsl;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum DiffStatus {
    MATCH,

    NEW,

    UPDATED,

    DIFFERS,

    SIZE_MISMATCH,

    MISSING,

    UNSTABLE,

    CONFLICT;

    private static final EnumEntries entries = EnumEntriesKt.enumEntries(values());

    public static EnumEntries<DiffStatus> getEntries() {
        return entries;
    }
}

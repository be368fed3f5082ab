/*
 * Ten value kinds; constants such as String, Map and List are enum constants here, not the Java
 * types.
 */
package dsl;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum ValueType {
    String,
    Int,
    Number,
    Bool,
    Enum,
    Selector,
    DurationMs,
    Commands,
    Map,
    List;

    private static final EnumEntries<ValueType> $ENTRIES = EnumEntriesKt.enumEntries(ValueType.values());
}

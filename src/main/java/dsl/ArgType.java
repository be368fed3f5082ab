/*
 * Enumerates ten argument kinds; the private entries field holds them as Kotlin EnumEntries, in
 * declaration order.
 */
package dsl;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

/**
 * The type of an argument.
 */
public enum ArgType {
    TEXT,

    INT,

    LONG,

    DOUBLE,

    BOOL,

    DIRECTION,

    ELEMENT,

    TARGET,

    ENTRIES,

    ITEMS;

    private static final EnumEntries entries = EnumEntriesKt.enumEntries(values());
}

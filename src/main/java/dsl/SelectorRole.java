/*
 * Four selector roles in a fixed declaration order, carrying no data besides their names.
 */
package dsl;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum SelectorRole {
    NONE,
    SELECTOR,
    TARGET,
    VALUE;

    private static final EnumEntries<SelectorRole> $ENTRIES = EnumEntriesKt.enumEntries(SelectorRole.values());
}

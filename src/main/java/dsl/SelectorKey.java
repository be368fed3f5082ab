/*
 * Seven selector kinds, each carrying a fixed key string that getKey returns; most keys are the
 * constant name in camel case.
 */
package dsl;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;
import kotlin.jvm.JvmName;

public enum SelectorKey {
    ID("id"),
    TEST_TAG("testTag"),
    LABEL("label"),
    TEXT("text"),
    CHILD_OF("childOf"),
    SIBLING_OF("siblingOf"),
    /**
     * The key here is "index" rather than a form of the constant's name.
     */
    POSITION("index");

    private final String key;
    private static final EnumEntries<SelectorKey> $ENTRIES = EnumEntriesKt.enumEntries(SelectorKey.values());

    SelectorKey(String key) {
        this.key = key;
    }

    @JvmName(name = "getKey")
    public final String getKey() {
        return this.key;
    }
}

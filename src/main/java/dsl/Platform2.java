/*
 * Three target platforms, each pairing an emoji with a display label fixed at construction.
 */
package dsl;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

/**
 * Target platform, with an emoji and a display label.
 */
public enum Platform2 {
    IOS("🍎", "iOS"),
    ANDROID("🤖", "Android"),
    BOTH("📱", "Both");

    private final String emoji;
    private final String label;
    /**
     * Read-only list of the constants in declaration order, built once at class initialization.
     */
    private static final EnumEntries<Platform2> $ENTRIES = EnumEntriesKt.enumEntries(Platform2.values());

    Platform2(String emoji, String label) {
        this.emoji = emoji;
        this.label = label;
    }
}

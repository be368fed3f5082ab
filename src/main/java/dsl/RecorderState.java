/*
 * Four recorder states; the enum itself encodes no transitions between them.
 */
package dsl;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum RecorderState {
    OFF,
    RECORDING,
    PAUSED,
    STOPPED;

    private static final EnumEntries<RecorderState> $ENTRIES = EnumEntriesKt.enumEntries(RecorderState.values());
}

/*
 * Holds the documentation entries for the clock chain's four settings, built once at class
 * initialisation and returned unchanged by getCommands.
 */
package dsl;

import java.util.List;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.JvmName;

/**
 * Docs of the clock chain's settings.
 */
public final class ClockCommandDocs {

    public static final ClockCommandDocs INSTANCE = new ClockCommandDocs();

    /**
     * Entries follow the order move, set, timezone, restore. Restore takes no argument, so its
     * signature and example are empty strings and its shape is NONE. Move's example is a duration,
     * and a negative duration goes back.
     */
    public static final List<DsChainSetting> commands = CollectionsKt.listOf(new DsChainSetting("move", "by: Duration", "Moves the device clock by this much; negative goes back", CommandProperties.INSTANCE.getMoveTime(), DsChainSetting.ArgShape.DURATION, "30m", CollectionsKt.emptyList(), CollectionsKt.emptyList(), null), new DsChainSetting("set", "time: String", "Sets the device clock: \"yyyy-MM-dd HH:mm\" (with :ss, or a date alone) in the device's time zone, or ISO-8601 with an offset", CommandProperties.INSTANCE.getSet(), DsChainSetting.ArgShape.TEXT, "\"2026-12-24 09:00\"", CollectionsKt.emptyList(), CollectionsKt.emptyList(), null), new DsChainSetting("timezone", "zone: String", "Sets the device time zone, by its IANA name (Europe/Berlin)", CommandProperties.INSTANCE.getTimezone(), DsChainSetting.ArgShape.TEXT, "\"Europe/Berlin\"", CollectionsKt.emptyList(), CollectionsKt.emptyList(), null), new DsChainSetting("restore", "", "Puts back the real time and time zone", CommandProperties.INSTANCE.getRestore(), DsChainSetting.ArgShape.NONE, "", CollectionsKt.emptyList(), CollectionsKt.emptyList(), null));

    private ClockCommandDocs() {
    }

    /**
     * Exposed to Java as a; it returns the shared static list.
     */
    @JvmName(
            name = "a"
    )
    public final List<DsChainSetting> getCommands() {
        return commands;
    }
}

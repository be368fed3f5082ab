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
     * Four settings in this order: move, set, timezone, restore. Restore takes no argument, so its
     * signature and example are empty strings.
     */
    private static final List<ChainSetting> commands = CollectionsKt.listOf(new ChainSetting("move", "by: Duration", "Moves the device clock by this much; negative goes back", CommandProperties.INSTANCE.getMoveTime(), ChainSetting.ArgShape.DURATION, "30m", null, null, null, 448, null), new ChainSetting("set", "time: String", "Sets the device clock: \"yyyy-MM-dd HH:mm\" (with :ss, or a date alone) in the device's time zone, or ISO-8601 with an offset", CommandProperties.INSTANCE.getSet(), ChainSetting.ArgShape.TEXT, "\"2026-12-24 09:00\"", null, null, null, 448, null), new ChainSetting("timezone", "zone: String", "Sets the device time zone, by its IANA name (Europe/Berlin)", CommandProperties.INSTANCE.getTimezone(), ChainSetting.ArgShape.TEXT, "\"Europe/Berlin\"", null, null, null, 448, null), new ChainSetting("restore", "", "Puts back the real time and time zone", CommandProperties.INSTANCE.getRestore(), ChainSetting.ArgShape.NONE, "", null, null, null, 448, null));

    private ClockCommandDocs() {
    }

    /**
     * From Java this getter is called a().
     */
    @JvmName(
            name = "a"
    )
    public final List<ChainSetting> getCommands() {
        return commands;
    }
}

/*
 * Holds one ordered list of documentation entries for the app chain's settings, built once when
 * the class is initialised. The list is shared through both the static field and the INSTANCE
 * getter. Each entry pairs a setting name with a signature, a description, the matching
 * CommandProperties value, an argument shape and an example written in that shape.
 */
package dsl;

import java.util.List;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.JvmName;

/**
 * Docs of the app chain's settings.
 */
public final class AppCommandDocs {

    /**
     * Singleton for callers that reach the list through getCommands instead of the static field.
     */
    public static final AppCommandDocs INSTANCE = new AppCommandDocs();

    /**
     * Nine entries, in the order listed. Every entry passes two empty lists and then null as its
     * last three arguments. Each example follows its ArgShape: APP_ID takes a quoted id,
     * PERMISSIONS takes name = Boolean pairs, and LIST takes comma-separated quoted strings.
     */
    public static final List<DsChainSetting> commands = CollectionsKt.listOf(new DsChainSetting("android", "appId: String", "The app id on Android", CommandProperties.INSTANCE.getAndroidAppId(), DsChainSetting.ArgShape.APP_ID, "\"com.shop.app\"", CollectionsKt.emptyList(), CollectionsKt.emptyList(), null), new DsChainSetting("iOS", "appId: String", "The app id (bundle id) on iOS", CommandProperties.INSTANCE.getIosAppId(), DsChainSetting.ArgShape.APP_ID, "\"com.shop.ios\"", CollectionsKt.emptyList(), CollectionsKt.emptyList(), null), new DsChainSetting("permissions", "permission = Boolean, \u2026", "Permissions to set before launch: true grants, false revokes", CommandProperties.INSTANCE.getPermissions(), DsChainSetting.ArgShape.PERMISSIONS, "camera = true", CollectionsKt.emptyList(), CollectionsKt.emptyList(), null), new DsChainSetting("clearState", "enabled: Boolean = true", "Clear app data before launching (no argument: true)", CommandProperties.INSTANCE.getClearState(), DsChainSetting.ArgShape.BOOLEAN, "true", CollectionsKt.emptyList(), CollectionsKt.emptyList(), null), new DsChainSetting("keepFiles", "files: List<String>", "With clearState: files or folders to keep (Android debug builds, iOS simulators, iPhones with the in-app SDK)", CommandProperties.INSTANCE.getKeepFiles(), DsChainSetting.ArgShape.LIST, "\"shared_prefs/a.xml\", \"b.db\"", CollectionsKt.emptyList(), CollectionsKt.emptyList(), null), new DsChainSetting("stopApp", "enabled: Boolean = true", "Stop a running app first; false brings it to the front as it is", CommandProperties.INSTANCE.getStopApp(), DsChainSetting.ArgShape.BOOLEAN, "false", CollectionsKt.emptyList(), CollectionsKt.emptyList(), null), new DsChainSetting("arguments", "name = String, \u2026", "Android intent extras, iOS launch arguments", CommandProperties.INSTANCE.getArguments(), DsChainSetting.ArgShape.EXTRAS, "mode = \"demo\"", CollectionsKt.emptyList(), CollectionsKt.emptyList(), null), new DsChainSetting("flags", "flags: List<String>", "iOS launch arguments that are words on their own", CommandProperties.INSTANCE.getFlags(), DsChainSetting.ArgShape.LIST, "\"UI-Testing\"", CollectionsKt.emptyList(), CollectionsKt.emptyList(), null), new DsChainSetting("environment", "name = String, \u2026", "Environment variables the app starts with (iOS)", CommandProperties.INSTANCE.getEnvironment(), DsChainSetting.ArgShape.EXTRAS, "SERVER_ENV = \"staging\"", CollectionsKt.emptyList(), CollectionsKt.emptyList(), null));

    private AppCommandDocs() {
    }

    /**
     * Exposed to Java under the name a; it returns the static list itself, not a copy.
     */
    @JvmName(
            name = "a"
    )
    public final List<DsChainSetting> getCommands() {
        return commands;
    }
}

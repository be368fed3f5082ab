package dsl;

import java.util.List;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.JvmName;

/**
 * Docs of the app chain's settings.
 */
public final class AppCommandDocs {

    public static final AppCommandDocs INSTANCE = new AppCommandDocs();

    private static final List<ChainSetting> commands = CollectionsKt.listOf(new ChainSetting("android", "appId: String", "The app id on Android", CommandProperties.INSTANCE.getAndroidAppId(), ChainSetting.ArgShape.APP_ID, "\"com.shop.app\"", null, null, null, 448, null), new ChainSetting("iOS", "appId: String", "The app id (bundle id) on iOS", CommandProperties.INSTANCE.getIosAppId(), ChainSetting.ArgShape.APP_ID, "\"com.shop.ios\"", null, null, null, 448, null), new ChainSetting("permissions", "permission = Boolean, \u2026", "Permissions to set before launch: true grants, false revokes", CommandProperties.INSTANCE.getPermissions(), ChainSetting.ArgShape.PERMISSIONS, "camera = true", null, null, null, 448, null), new ChainSetting("clearState", "enabled: Boolean = true", "Clear app data before launching (no argument: true)", CommandProperties.INSTANCE.getClearState(), ChainSetting.ArgShape.BOOLEAN, "true", null, null, null, 448, null), new ChainSetting("keepFiles", "files: List<String>", "With clearState: files or folders to keep (Android debug builds, iOS simulators, iPhones with the in-app SDK)", CommandProperties.INSTANCE.getKeepFiles(), ChainSetting.ArgShape.LIST, "\"shared_prefs/a.xml\", \"b.db\"", null, null, null, 448, null), new ChainSetting("stopApp", "enabled: Boolean = true", "Stop a running app first; false brings it to the front as it is", CommandProperties.INSTANCE.getStopApp(), ChainSetting.ArgShape.BOOLEAN, "false", null, null, null, 448, null), new ChainSetting("arguments", "name = String, \u2026", "Android intent extras, iOS launch arguments", CommandProperties.INSTANCE.getArguments(), ChainSetting.ArgShape.EXTRAS, "mode = \"demo\"", null, null, null, 448, null), new ChainSetting("flags", "flags: List<String>", "iOS launch arguments that are words on their own", CommandProperties.INSTANCE.getFlags(), ChainSetting.ArgShape.LIST, "\"UI-Testing\"", null, null, null, 448, null), new ChainSetting("environment", "name = String, \u2026", "Environment variables the app starts with (iOS)", CommandProperties.INSTANCE.getEnvironment(), ChainSetting.ArgShape.EXTRAS, "SERVER_ENV = \"staging\"", null, null, null, 448, null));

    private AppCommandDocs() {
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

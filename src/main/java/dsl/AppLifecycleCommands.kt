/*
 * Defines the DSL's App Lifecycle commands: launching, stopping, clearing state, opening links,
 * installing and uninstalling. Each private builder passes SpecFactory.createSpec its name,
 * category, hint text and parameter specs. It also passes a function that turns a parse context
 * into a command object, and a DsCall or DsLowered that describes how the call is written. catalog
 * collects the six specs once, when the object is first used. Only launchApp attaches a CommandDoc
 * with an option table and examples, and hands its parsing to parseLaunch.
 */
package dsl

object AppLifecycleCommands {
    /** The option table and examples for launchApp. */
    private val launchAppDoc: CommandDoc = CommandDoc(
        name = "launchApp",
        argumentHint = "app id for both platforms (default: the run's app)",
        options = listOf(
            SpecFactory.optionDoc(CommandProperties.androidAppId, kind = "text", desc = "Android package id"),
            SpecFactory.optionDoc(CommandProperties.iosAppId, kind = "text", desc = "iOS bundle id"),
            SpecFactory.optionDoc(CommandProperties.clearState, kind = "true or false", desc = "Clear app data before launching", default = "false"),
            SpecFactory.optionDoc(CommandProperties.keepFiles, kind = "list of text", desc = "With clearState: files or folders to keep (Android debug builds, iOS simulators, iPhones with the in-app SDK)"),
            SpecFactory.optionDoc(CommandProperties.stopApp, kind = "true or false", desc = "Stop a running app first; false brings it to the front as it is", default = "true"),
            SpecFactory.optionDoc(CommandProperties.permissions, kind = "args(camera = true, …)", desc = "Permissions to set before launch: true grants, false revokes"),
            SpecFactory.optionDoc(CommandProperties.arguments, kind = "args(name = \"value\", …)", desc = "Android intent extras, iOS launch arguments"),
            SpecFactory.optionDoc(CommandProperties.flags, kind = "list of text", desc = "iOS launch arguments that are words on their own; Android warns"),
            SpecFactory.optionDoc(CommandProperties.environment, kind = "args(name = \"value\", …)", desc = "Environment variables the app starts with (iOS); Android warns"),
        ),
        example = "launchApp(clearState = true, permissions = args(camera = true), arguments = args(mode = \"demo\"))\n" +
            "launchApp\n" +
            "launchApp(\"com.example.app\", clearState = true)\n" +
            "launchApp(androidAppId = \"com.example.app\", iosAppId = \"com.example.ios\")",
    )

    /**
     * Object properties are initialized in declaration order, and launchApp() reads launchAppDoc.
     * Keeping launchAppDoc declared above catalog makes it already set when the catalog is built;
     * declared below, launchApp() would read it before it is assigned.
     */
    val catalog: List<CommandSpec> = listOf(
        launchApp(),
        stopApp(),
        clearState(),
        openLink(),
        installApp(),
        uninstallApp(),
    )

    /**
     * appId is one of the parameters here and also the namedSubject of DsLowered. launchAppDoc
     * does not list appId as an option; its argumentHint describes it instead.
     */
    private fun launchApp(): CommandSpec {
        // The defaults "false" for clearState and "true" for stopApp are written both here and in
        // launchAppDoc's option table, so a change to one must be made in the other as well.
        val params = listOf(
            CommandProperties.appId.toSpec("App id used on both platforms"),
            CommandProperties.androidAppId.toSpec("Android package id"),
            CommandProperties.iosAppId.toSpec("iOS bundle id"),
            CommandProperties.clearState.toSpec("Clear app data before launching", default = "false"),
            CommandProperties.keepFiles.toSpec("With clearState: files or folders to keep, e.g. [shared_prefs/keys.xml] (Android debug builds, iOS simulators, iPhones with the in-app SDK)"),
            CommandProperties.stopApp.toSpec("Stop a running app before launching; false brings it to the front as it is", default = "true"),
            CommandProperties.permissions.toSpec("Permissions to set before launch: a map of permission name to true (grant) or false (revoke)"),
            CommandProperties.arguments.toSpec("Passed to the app at launch: Android intent extras, iOS launch arguments"),
            CommandProperties.flags.toSpec("iOS launch arguments that are words on their own, e.g. [UI-Testing]; Android warns"),
            CommandProperties.environment.toSpec("Environment variables the app starts with (iOS); Android warns"),
        )
        // Unlike the other builders, this one has no inline lambda. parseLaunch receives the
        // context and reads these parameters.
        return SpecFactory.createSpec(
            name = "launchApp",
            category = "App Lifecycle",
            description = "Launch the app",
            snippet = """launchApp("com.example.app")""",
            scalarHint = "App id for both platforms (default: the flow's appId)",
            params = params,
            function = ::parseLaunch,
            call = DsLowered(name = "launchApp", namedSubject = CommandProperties.appId),
            doc = launchAppDoc,
        )
    }

    /**
     * A blank raw value becomes null through nonBlankOrNull before stripQuotes runs, so a bare
     * stopApp yields a null app id. Per scalarHint, that null stands for the flow's appId.
     * stopApp("com.example.app") yields the quoted text passed through stripQuotes. The alias lets
     * killApp be written in place of stopApp.
     */
    private fun stopApp(): CommandSpec = SpecFactory.createSpec(
        name = "stopApp",
        category = "App Lifecycle",
        description = "Stop the app process",
        snippet = "stopApp\nstopApp(\"com.example.app\")",
        scalarHint = "App id (default: the flow's appId)",
        function = { context ->
            StopAppCommand(
                context.name,
                context.kind,
                context.rawValue.nonBlankOrNull()?.stripQuotes(),
            )
        },
        call = DsCall(name = "stopApp", subject = SelectorRole.VALUE, subjectName = CommandProperties.appId.key),
        aliases = mapOf("killApp" to "stopApp"),
    )

    /**
     * Follows the same pattern as stopApp: a blank raw value gives a null app id, and clearAppData
     * is accepted as an alias.
     */
    private fun clearState(): CommandSpec = SpecFactory.createSpec(
        name = "clearState",
        category = "App Lifecycle",
        description = "Clear app data and state",
        snippet = "clearState\nclearState(\"com.example.app\")",
        scalarHint = "App id (default: the flow's appId)",
        function = { context ->
            ClearStateCommand(
                context.name,
                context.kind,
                context.rawValue.nonBlankOrNull()?.stripQuotes(),
            )
        },
        call = DsCall(name = "clearState", subject = SelectorRole.VALUE, subjectName = CommandProperties.appId.key),
        aliases = mapOf("clearAppData" to "clearState"),
    )

    /**
     * A named link value takes precedence over the raw value, and only when it is absent does
     * rawValue fill in. No nonBlankOrNull runs here, so this command never gets a null link; a
     * blank raw value goes through stripQuotes as text. link is marked required in its parameter
     * spec.
     */
    private fun openLink(): CommandSpec = SpecFactory.createSpec(
        name = "openLink",
        category = "App Lifecycle",
        description = "Open a URL or deep link",
        snippet = """openLink("https://example.com")""",
        scalarHint = "The link",
        params = listOf(CommandProperties.link.toSpec("URL or deep link to open", required = true)),
        function = { context ->
            OpenLinkCommand(
                context.name,
                context.kind,
                (context.lookup.readText(CommandProperties.link) ?: context.rawValue).stripQuotes(),
            )
        },
        call = DsCall(name = "openLink", subject = SelectorRole.VALUE, valueKey = CommandProperties.link),
    )

    /**
     * Resolves its value the way openLink does: a named path takes precedence over rawValue, and
     * the result is always a non-null string after stripQuotes.
     */
    private fun installApp(): CommandSpec = SpecFactory.createSpec(
        name = "installApp",
        category = "App Lifecycle",
        description = "Install an APK or IPA on the device",
        snippet = """installApp("app-debug.apk")""",
        scalarHint = "Path of the APK or IPA",
        params = listOf(CommandProperties.path.toSpec("Path of the APK or IPA", required = true)),
        function = { context ->
            InstallAppCommand(
                context.name,
                context.kind,
                (context.lookup.readText(CommandProperties.path) ?: context.rawValue).stripQuotes(),
            )
        },
        call = DsCall(name = "installApp", subject = SelectorRole.VALUE, valueKey = CommandProperties.path),
    )

    /**
     * Reads an optional app id the way stopApp does, with blank mapping to null. Unlike stopApp
     * and clearState, it declares no alias.
     */
    private fun uninstallApp(): CommandSpec = SpecFactory.createSpec(
        name = "uninstallApp",
        category = "App Lifecycle",
        description = "Uninstall an app from the device",
        snippet = "uninstallApp(\"com.example.app\")\nuninstallApp",
        scalarHint = "App id (default: the flow's appId)",
        function = { context ->
            UninstallAppCommand(
                context.name,
                context.kind,
                context.rawValue.nonBlankOrNull()?.stripQuotes(),
            )
        },
        call = DsCall(name = "uninstallApp", subject = SelectorRole.VALUE, subjectName = CommandProperties.appId.key),
    )
}

package dsl

/**
 * Specs for the commands that launch, stop, reset, open links in, install and uninstall the app
 * under test.
 */
object AppLifecycleCommands {
    /** The option table and examples for launchApp. */
    private val launchAppDoc: CommandDoc = CommandDoc(
        kind = "launchApp",
        positional = "app id for both platforms (default: the run's app)",
        options = listOf(
            SpecFactory.optionDoc(CommandProperties.androidAppId, type = "text", meaning = "Android package id"),
            SpecFactory.optionDoc(CommandProperties.iosAppId, type = "text", meaning = "iOS bundle id"),
            SpecFactory.optionDoc(CommandProperties.clearState, type = "true or false", meaning = "Clear app data before launching", default = "false"),
            SpecFactory.optionDoc(CommandProperties.keepFiles, type = "list of text", meaning = "With clearState: files or folders to keep (Android debug builds, iOS simulators, iPhones with the in-app SDK)"),
            SpecFactory.optionDoc(CommandProperties.stopApp, type = "true or false", meaning = "Stop a running app first; false brings it to the front as it is", default = "true"),
            SpecFactory.optionDoc(CommandProperties.permissions, type = "args(camera = true, …)", meaning = "Permissions to set before launch: true grants, false revokes"),
            SpecFactory.optionDoc(CommandProperties.arguments, type = "args(name = \"value\", …)", meaning = "Android intent extras, iOS launch arguments"),
            SpecFactory.optionDoc(CommandProperties.flags, type = "list of text", meaning = "iOS launch arguments that are words on their own; Android warns"),
            SpecFactory.optionDoc(CommandProperties.environment, type = "args(name = \"value\", …)", meaning = "Environment variables the app starts with (iOS); Android warns"),
        ),
        examples = "launchApp(clearState = true, permissions = args(camera = true), arguments = args(mode = \"demo\"))\n" +
            "launchApp\n" +
            "launchApp(\"com.example.app\", clearState = true)\n" +
            "launchApp(androidAppId = \"com.example.app\", iosAppId = \"com.example.ios\")",
    )

    /**
     * Each builder runs once, when the object is first used, and the list keeps this order.
     */
    val catalog: List<CommandSpec.Core> = listOf(
        launchApp(),
        stopApp(),
        clearState(),
        openLink(),
        installApp(),
        uninstallApp(),
    )

    private fun launchApp(): CommandSpec.Core {
        // These parameter descriptions are kept apart from the option table in launchAppDoc, so a
        // new launchApp option shows up in both only if it is added to both lists. The table has
        // no appId row; its positional text covers the app id instead.
        val params = listOf(
            CommandProperties.appId.toSpec("App id used on both platforms"),
            CommandProperties.androidAppId.toSpec("Android package id"),
            CommandProperties.iosAppId.toSpec("iOS bundle id"),
            CommandProperties.clearState.toSpec("Clear app data before launching", defaultValue = "false"),
            CommandProperties.keepFiles.toSpec("With clearState: files or folders to keep, e.g. [shared_prefs/keys.xml] (Android debug builds, iOS simulators, iPhones with the in-app SDK)"),
            CommandProperties.stopApp.toSpec("Stop a running app before launching; false brings it to the front as it is", defaultValue = "true"),
            CommandProperties.permissions.toSpec("Permissions to set before launch: a map of permission name to true (grant) or false (revoke)"),
            CommandProperties.arguments.toSpec("Passed to the app at launch: Android intent extras, iOS launch arguments"),
            CommandProperties.flags.toSpec("iOS launch arguments that are words on their own, e.g. [UI-Testing]; Android warns"),
            CommandProperties.environment.toSpec("Environment variables the app starts with (iOS); Android warns"),
        )
        // The target lowers back to launchApp with appId as the named subject.
        return SpecFactory.createSpec(
            dslName = "launchApp",
            category = "App Lifecycle",
            description = "Launch the app",
            example = """launchApp("com.example.app")""",
            positional = "App id for both platforms (default: the flow's appId)",
            params = params,
            factory = ::parseLaunchApp,
            target = DsLowered(name = "launchApp", namedSubject = CommandProperties.appId),
            doc = launchAppDoc,
        )
    }

    /**
     * With no argument the command carries a null app id, and the positional text says the flow's
     * appId is then used. legacyNames maps the old name killApp to stopApp.
     */
    private fun stopApp(): CommandSpec.Core = SpecFactory.createSpec(
        dslName = "stopApp",
        category = "App Lifecycle",
        description = "Stop the app process",
        example = "stopApp\nstopApp(\"com.example.app\")",
        positional = "App id (default: the flow's appId)",
        factory = { context ->
            E2eStopAppCommand(
                context.id,
                context.location,
                argumentOrNull(context.argument)?.let { argumentValue(it) },
            )
        },
        target = DsCall(name = "stopApp", role = SelectorRole.VALUE, subjectName = CommandProperties.appId.key),
        legacyNames = mapOf("killApp" to "stopApp"),
    )

    /**
     * This has the same shape as stopApp: an optional app id, with clearAppData mapped to
     * clearState as a legacy name.
     */
    private fun clearState(): CommandSpec.Core = SpecFactory.createSpec(
        dslName = "clearState",
        category = "App Lifecycle",
        description = "Clear app data and state",
        example = "clearState\nclearState(\"com.example.app\")",
        positional = "App id (default: the flow's appId)",
        factory = { context ->
            E2eClearStateCommand(
                context.id,
                context.location,
                argumentOrNull(context.argument)?.let { argumentValue(it) },
            )
        },
        target = DsCall(name = "clearState", role = SelectorRole.VALUE, subjectName = CommandProperties.appId.key),
        legacyNames = mapOf("clearAppData" to "clearState"),
    )

    /**
     * A named link takes precedence over the positional argument, which is read only when no link
     * option is given.
     */
    private fun openLink(): CommandSpec.Core = SpecFactory.createSpec(
        dslName = "openLink",
        category = "App Lifecycle",
        description = "Open a URL or deep link",
        example = """openLink("https://example.com")""",
        positional = "The link",
        params = listOf(CommandProperties.link.toSpec("URL or deep link to open", required = true)),
        factory = { context ->
            E2eOpenLinkCommand(
                context.id,
                context.location,
                argumentValue(context.namedArgs.string(CommandProperties.link) ?: context.argument),
            )
        },
        target = DsCall(name = "openLink", role = SelectorRole.VALUE, subject = CommandProperties.link),
    )

    /**
     * As with openLink, a named path wins over the positional argument.
     */
    private fun installApp(): CommandSpec.Core = SpecFactory.createSpec(
        dslName = "installApp",
        category = "App Lifecycle",
        description = "Install an APK or IPA on the device",
        example = """installApp("app-debug.apk")""",
        positional = "Path of the APK or IPA",
        params = listOf(CommandProperties.path.toSpec("Path of the APK or IPA", required = true)),
        factory = { context ->
            E2eInstallAppCommand(
                context.id,
                context.location,
                argumentValue(context.namedArgs.string(CommandProperties.path) ?: context.argument),
            )
        },
        target = DsCall(name = "installApp", role = SelectorRole.VALUE, subject = CommandProperties.path),
    )

    /**
     * Unlike stopApp and clearState, this command declares no legacy name, and a missing argument
     * leaves the app id null.
     */
    private fun uninstallApp(): CommandSpec.Core = SpecFactory.createSpec(
        dslName = "uninstallApp",
        category = "App Lifecycle",
        description = "Uninstall an app from the device",
        example = "uninstallApp(\"com.example.app\")\nuninstallApp",
        positional = "App id (default: the flow's appId)",
        factory = { context ->
            E2eUninstallAppCommand(
                context.id,
                context.location,
                argumentOrNull(context.argument)?.let { argumentValue(it) },
            )
        },
        target = DsCall(name = "uninstallApp", role = SelectorRole.VALUE, subjectName = CommandProperties.appId.key),
    )
}

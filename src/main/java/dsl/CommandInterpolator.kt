package dsl

import ge.devtool.app.e2e.engine.E2eCommand

/** Maps strings (via a resolver) across commands and targets and renders command/target text. */
internal object CommandInterpolator {
    /**
     * Falls back to the registry name when mapCommandFields returns null, or when the renderer
     * yields null or no lines.
     */
    internal fun resolveCommandText(
        command: E2eCommand,
        resolve: (String) -> String = ::keepText,
    ): String =
        mapCommandFields(command, resolve)
            ?.let { ScriptRenderer.renderCommand(it)?.firstOrNull() }
            ?: RegistryTables.resolve(command.commandType)

    internal fun resolveTargetText(
        target: Selector,
        resolve: (String) -> String = ::keepTextCopy,
    ): String {
        // When no text field is set but k is, k is copied into a, so the formatter still has
        // something to show.
        val placeholdered =
            (mapTarget(target, resolve)).let {
                if (isEmptyTarget(it) && it.k != null) it.copy(a = it.k) else it
            }
        return DsFormatter.format(placeholdered)
    }

    /**
     * Typed text is resolved first and then shortened, so the length limit applies to the resolved
     * text.
     */
    private fun mapCommand(
        command: E2eCommand,
        resolve: (String) -> String,
    ): E2eCommand =
        when (command) {
            is TypeCommand ->
                command.copy(
                    c = truncateText(resolve(command.c)),
                    f = command.f?.let { mapTarget(it, resolve) },
                )

            is TypeCommandRandom -> command.copy(c = truncateText(resolve(command.c)))

            else -> command
        }

    /**
     * A null return sends the caller to the registry name. Clock and camera-pose commands render
     * unchanged.
     */
    private fun mapCommandFields(
        command: E2eCommand,
        resolve: (String) -> String,
    ): E2eCommand? =
        when (command) {
            is TapCommand -> command.copy(c = mapSource(command.c, resolve))
            is LongPressCommand -> command.copy(c = mapSource(command.c, resolve))
            is DoubleTapCommand -> command.copy(c = mapSource(command.c, resolve))
            is PinchInCommand -> command.copy(c = command.c?.let { mapSource(it, resolve) })
            is PinchOutCommand -> command.copy(c = command.c?.let { mapSource(it, resolve) })

            is TypeCommand -> mapCommand(command, resolve)

            is TypeCommandRandom -> mapCommand(command, resolve)

            is LaunchAppCommand -> command.copy(args = emptyMap(), env = emptyList(), extras = emptyMap())

            is AssertVisibleCommand -> command.copy(c = mapTarget(command.c, resolve))

            is AssertNotVisibleCommand -> command.copy(c = mapTarget(command.c, resolve))

            is MatchAssertCommand -> command.copy(c = mapTarget(command.c, resolve))

            is NoMatchAssertCommand -> command.copy(c = mapTarget(command.c, resolve))

            is ClockCommand, is E2eCameraPoseCommand -> {
                command
            }

            is AnimationCommand, is ForEachCommand, is ConditionNode, is IfBlock, is ContinueOnFailCommand,
            is StopAppCommand, is ClearStateCommand, is InstallAppCommand, is UninstallAppCommand,
            is PermissionsCommand, is OpenLinkCommand, is BackCommand, is HideKeyboardCommand, is PasteCommand,
            is PressKeyCommand, is EraseCommand, is CopyTextCommand, is ClearTextCommand, is FindAllCommand,
            is SetClipboardCommand, is RandomTextCommand, is RandomNumberCommand, is RandomEmailCommand,
            is RandomNameCommand, is TakeScreenshotCommand, is StartRecordingCommand, is StopRecordingCommand,
            is SetLocationCommand, is SetOrientationCommand, is SetFontScaleCommand, is SetLanguageCommand,
            is SetSystemPropertyCommand, is ShellCommand, is LogCommand, is OpenNotificationsCommand,
            is SwipeCommand, is AssertCheckedCommand, is AssertDisabledCommand, is AssertCountCommand,
            is AssertEnabledCommand, is AssertNotCheckedCommand, is AssertTextCommand,
            is AssertThatCommand, is AssertScreenshotCommand, is ExtractTextCommand,
            is ImportFlowCommand, is ChangeFileCommand, is ClearNotificationsCommand,
            is DeleteFileCommand, is PushFileCommand, is ReadFileCommand, is FileExistsCommand,
            is QrImageCommand, is AddMediaCommand, is AddContactCommand, is DeleteContactsCommand,
            is DismissDialogsCommand, is ClearFileCommand,
            -> null

            else -> null
        }

    /**
     * Nested selectors are mapped recursively with the same resolver. Null fields stay null.
     */
    private fun mapTarget(
        target: Selector,
        resolve: (String) -> String,
    ): Selector =
        target.copy(
            a = target.a?.let(resolve),
            b = target.b?.let(resolve),
            c = target.c?.let(resolve),
            d = target.d?.let(resolve),
            e = target.e?.let(resolve),
            m = target.m?.let(resolve),
            k = target.k?.let(resolve),
            i = target.i?.let { mapTarget(it, resolve) },
            o = target.o?.let { mapTarget(it, resolve) },
            p = target.p?.let { mapTarget(it, resolve) },
            q = target.q?.let { mapTarget(it, resolve) },
            r = target.r?.let { mapTarget(it, resolve) },
            s = target.s?.let { mapTarget(it, resolve) },
            t = target.t?.let { mapTarget(it, resolve) },
        )

    private fun isEmptyTarget(target: Selector): Boolean =
        target.a == null &&
            target.b == null &&
            target.c == null &&
            target.d == null &&
            target.e == null &&
            target.m == null &&
            target.f == null

    private fun mapSource(
        source: Point,
        resolve: (String) -> String,
    ): Point =
        when (source) {
            is NamedTarget -> source
            is ElementTarget -> source.copy(a = mapTarget(source.a, resolve))
        }

    /**
     * Text of up to 40 characters is kept as is. A 50-character text becomes its first 37
     * characters plus "…", 38 characters in all.
     */
    private fun truncateText(text: String): String = if (text.length <= 40) text else text.take(37) + "…"

    private fun keepText(it: String): String = it

    private fun keepTextCopy(it: String): String = it
}

/*
 * Produces display text for commands and selectors, with an optional resolver applied to each
 * string first. Command text comes from copying a supported command with its strings resolved,
 * then rendering that copy through ScriptRenderer. For commands without a mapping, or when
 * rendering gives nothing, the registry name of the command type is used instead. Selector text
 * goes through the same recursive selector mapping before DsFormatter formats it.
 */
package dsl

import ge.devtool.app.e2e.engine.E2eCommand

/** Maps strings (via a resolver) across commands and targets and renders command/target text. */
internal object CommandInterpolator {
    /**
     * The first rendered line is used. A null from mapCommandFields, or a null or empty render
     * result, falls back to RegistryTables.resolve(commandType).
     */
    internal fun resolveCommandText(
        command: E2eCommand,
        resolve: (String) -> String = ::keepText,
    ): String =
        mapCommandFields(command, resolve)
            ?.let { ScriptRenderer.renderCommand(it)?.firstOrNull() }
            ?: RegistryTables.resolve(command.commandType)

    /**
     * The resolver runs on every selector string, including nested relative selectors, before the
     * empty-target check.
     */
    internal fun resolveTargetText(
        target: Selector,
        resolve: (String) -> String = ::keepTextCopy,
    ): String {
        // When no text field is set but bodyText is, bodyText is copied into text, so the
        // formatter still has something to show.
        val placeholdered =
            (mapTarget(target, resolve)).let {
                if (isEmptyTarget(it) && it.bodyText != null) it.copy(text = it.bodyText) else it
            }
        return DsFormatter.selectorValue(placeholdered)
    }

    /**
     * Only TypeCommand is changed here: the typed text is resolved and then shortened, and the
     * optional selector is mapped. All other commands pass through unchanged.
     */
    private fun mapCommand(
        command: E2eCommand,
        resolve: (String) -> String,
    ): E2eCommand =
        when (command) {
            is TypeCommand ->
                command.copy(
                    text = truncateText(resolve(command.text)),
                    selector = command.selector?.let { mapTarget(it, resolve) },
                )

            else -> command
        }

    /**
     * A null result means "render by type name only". Clock and camera-pose commands are rendered
     * as-is, without resolving anything.
     */
    private fun mapCommandFields(
        command: E2eCommand,
        resolve: (String) -> String,
    ): E2eCommand? =
        when (command) {
            is InteractionCommand -> command.copy(target = mapSource(command.target, resolve))
            is LongPressCommand -> command.copy(target = mapSource(command.target, resolve))
            is DoubleTapCommand -> command.copy(target = mapSource(command.target, resolve))
            is PinchInCommand -> command.copy(target = command.target?.let { mapSource(it, resolve) })
            is PinchOutCommand -> command.copy(target = command.target?.let { mapSource(it, resolve) })

            is TypeCommand -> mapCommand(command, resolve)

            is LaunchAppCommand -> command.copy(arguments = emptyMap(), flags = emptyList(), environment = emptyMap())

            is AssertVisibleCommand -> command.copy(selector = mapTarget(command.selector, resolve))

            is AssertNotVisibleCommand -> command.copy(selector = mapTarget(command.selector, resolve))

            is WaitForCommand -> command.copy(selector = mapTarget(command.selector, resolve))

            is WaitUntilGoneCommand -> command.copy(selector = mapTarget(command.selector, resolve))

            is ClockCommand, is E2eCameraPoseCommand -> {
                command
            }

            is RetryCommand, is ForEachCommand, is ConditionNode, is IfBlock,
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
            is PushFileCommand, is ReadFileCommand, is FileExistsCommand,
            is QrImageCommand, is AddMediaCommand, is AddContactCommand, is DeleteContactsCommand,
            is DismissDialogsCommand,
            -> null

            else -> null
        }

    /**
     * Only the seven text-like fields are resolved; the seven relative selectors are mapped
     * recursively; className and any other fields are copied untouched.
     */
    private fun mapTarget(
        target: Selector,
        resolve: (String) -> String,
    ): Selector =
        target.copy(
            text = target.text?.let(resolve),
            containsText = target.containsText?.let(resolve),
            textRegex = target.textRegex?.let(resolve),
            id = target.id?.let(resolve),
            testTag = target.testTag?.let(resolve),
            label = target.label?.let(resolve),
            bodyText = target.bodyText?.let(resolve),
            childOf = target.childOf?.let { mapTarget(it, resolve) },
            below = target.below?.let { mapTarget(it, resolve) },
            above = target.above?.let { mapTarget(it, resolve) },
            leftOf = target.leftOf?.let { mapTarget(it, resolve) },
            rightOf = target.rightOf?.let { mapTarget(it, resolve) },
            containsChild = target.containsChild?.let { mapTarget(it, resolve) },
            siblingOf = target.siblingOf?.let { mapTarget(it, resolve) },
        )

    /**
     * bodyText is left out, so a selector with only bodyText counts as empty and gets it copied
     * into text. className counts as content even though it is never resolved.
     */
    private fun isEmptyTarget(target: Selector): Boolean =
        target.text == null &&
            target.containsText == null &&
            target.textRegex == null &&
            target.id == null &&
            target.testTag == null &&
            target.label == null &&
            target.className == null

    /**
     * Named points carry no selector, so only element targets have strings to resolve.
     */
    private fun mapSource(
        source: Point,
        resolve: (String) -> String,
    ): Point =
        when (source) {
            is NamedTarget -> source
            is ElementTarget -> source.copy(selector = mapTarget(source.selector, resolve))
        }

    /**
     * For a 50-character text, the first 37 characters plus "…" give 38 characters. Texts of 40
     * characters or fewer stay unchanged.
     */
    private fun truncateText(text: String): String = if (text.length <= 40) text else text.take(37) + "…"

    private fun keepText(it: String): String = it

    private fun keepTextCopy(it: String): String = it
}

/*
 * Turns an E2eCommand into lines of script text. renderCommand first tries propertyStatements, the
 * only path that can yield several lines, and otherwise walks a chain of renderers, keeping the
 * first non-null string. Most renderers build a call through CallFormatter.formatCall from an
 * unnamed leading pair followed by named pairs; an option at its default value gets a null value.
 * Some renderers hand unmatched commands on to others: textInputStatement to randomInputStatement,
 * and deviceStatement to the file, QR and notification renderers. No mutable state is kept; the
 * only field is a precompiled regex.
 */
package dsl

import ge.devtool.app.e2e.engine.E2eCommand

/**
 * Each renderer below returns null for command types it does not handle. That null is what lets
 * renderCommand move on to the next renderer in its chain.
 */
object ScriptRenderer {
    fun renderCommand(command: E2eCommand): List<String>? {
        // An empty list from propertyStatements, such as a FindAllCommand with no values, is
        // returned as is, because ?: only falls through on null. The chain's single result is
        // wrapped by listOfNotNull. When no renderer matches, the empty list is turned into null
        // by takeIf.
        return propertyStatements(command)
            ?: listOfNotNull(
                gestureStatement(command)
                    ?: textInputStatement(command)
                    ?: assertStatement(command)
                    ?: waitStatement(command)
                    ?: appStatement(command)
                    ?: deviceStatement(command)
                    ?: miscStatement(command)
            ).takeIf { it.isNotEmpty() }
    }

    /**
     * Shared by every renderer whose statement starts from a selector. Extra pairs land between
     * the selector's first piece and its remaining pieces.
     */
    private fun selectorCall(
        name: String,
        selector: Selector,
        vararg extra: Pair<String?, String?>,
    ): String {
        // The first piece becomes the unnamed leading argument. The rest is passed separately as
        // formatCall's third argument.
        val (first, rest) = DsFormatter.selectorParts(selector)
        return CallFormatter.formatCall(name, arrayOf(CallFormatter.toUnnamedPair(first)) + extra, rest)
    }

    private fun pointCall(name: String, point: Point, vararg extra: Pair<String?, String?>): String {
        // Same split as selectorCall, but for a Point, so a point-based call reads like a
        // selector-based one.
        val (first, rest) = DsFormatter.pointParts(point)
        return CallFormatter.formatCall(name, arrayOf(CallFormatter.toUnnamedPair(first)) + extra, rest)
    }

    /**
     * With no point the statement is the bare name, for example pinchIn with a null target renders
     * as just "pinchIn".
     */
    private fun optionalPointCall(name: String, point: Point?): String =
        point?.let { pointCall(name, it) } ?: name

    /**
     * A null duration stays null, so the option that would carry it gets no value.
     */
    private fun formatTimeout(ms: Long?): String? = ms?.let(DsFormatter::formatMillis)

    private fun gestureStatement(command: E2eCommand): String? {
        val c = command
        return when (c) {
            is InteractionCommand -> with(c) {
                // The count appears only when it is not 1, and quick only when it is true. offsetX
                // and offsetY are read independently from offset, so a null offset drops both. For
                // example, count 2 and quick false give a count of "2" and no quick value.
                pointCall(
                    "tap", target,
                    "count" to if (count != 1) count.toString() else null,
                    "timeout" to formatTimeout(timeoutMs),
                    "quick" to quick.takeIf { it }?.toString(),
                    "offsetX" to offset?.x?.toString(),
                    "offsetY" to offset?.y?.toString(),
                )
            }
            is DoubleTapCommand -> pointCall("doubleTap", c.target)
            is LongPressCommand -> pointCall("longPress", c.target, "duration" to formatTimeout(c.duration))
            is SwipeCommand ->
                CallFormatter.formatCall(
                    "swipe",
                    arrayOf(
                        CallFormatter.toUnnamedPair(c.direction?.name?.lowercase()),
                        "from" to c.from?.let(DsFormatter::selectorValue),
                        "duration" to formatTimeout(c.duration),
                    ),
                )
            is ScrollCommand ->
                CallFormatter.formatCall(
                    "scroll",
                    arrayOf(
                        CallFormatter.toUnnamedPair(c.direction?.name?.lowercase()),
                        "from" to c.from?.let(DsFormatter::selectorValue),
                        "speed" to c.speed?.let(CallFormatter::quoteName),
                        "distance" to c.distance?.let(DsFormatter::formatDouble),
                    ),
                )
            is DeviceEntry -> with(c) {
                // DeviceEntry is rendered as scrollTo. The selector leads, and each scrolling
                // option gets a value only when it is set.
                selectorCall(
                    "scrollTo", selector,
                    "direction" to direction?.name?.lowercase(),
                    "maxScrolls" to maxScrolls?.toString(),
                    "timeout" to formatTimeout(timeoutMs),
                    "speed" to speed?.let(CallFormatter::quoteName),
                    "duration" to formatTimeout(duration),
                    "from" to from?.let(DsFormatter::selectorValue),
                )
            }
            is DragCommand -> {
                // Unlike pointCall, the point's remaining pieces are concatenated onto the first
                // piece with no separator. This makes the whole from point one unnamed argument;
                // the to point below is flattened the same way.
                val (firstFrom, rest) = DsFormatter.pointParts(c.from)
                CallFormatter.formatCall(
                    "drag",
                    arrayOf(
                        CallFormatter.toUnnamedPair(firstFrom + rest.joinToString("")),
                        "to" to c.to?.let { pt ->
                            val (f, r) = DsFormatter.pointParts(pt)
                            f + r.joinToString("")
                        },
                        "direction" to c.direction?.name?.lowercase(),
                        "duration" to formatTimeout(c.duration),
                        "longPress" to c.longPress.takeIf { it }?.toString(),
                    ),
                )
            }
            is PinchInCommand -> optionalPointCall("pinchIn", c.target)
            is PinchOutCommand -> optionalPointCall("pinchOut", c.target)
            else -> null
        }
    }

    /**
     * Commands not matched here fall through to randomInputStatement. This method therefore
     * returns null only when neither of the two handles the command.
     */
    private fun textInputStatement(command: E2eCommand): String? {
        val c = command
        return when (c) {
            is TypeCommand -> CallFormatter.formatCall(
                "type",
                arrayOf(
                    CallFormatter.toUnnamedPair(DsFormatter.quote(c.text)),
                    "into" to c.selector?.let(::selectorText),
                    "clearFirst" to c.clearFirst.takeIf { it }?.toString(),
                    "hideKeyboard" to c.hideKeyboardAfter.takeIf { it }?.toString(),
                ),
            )
            is EraseCommand -> CallFormatter.formatCall("erase", arrayOf(
                CallFormatter.toUnnamedPair(c.count.toString())),
            )
            is ClearTextCommand -> selectorCall("clearText", c.selector)
            is CopyTextCommand -> selectorCall("copyText", c.selector)
            is PasteCommand -> "paste"
            is SetClipboardCommand -> CallFormatter.formatCall(
                "setClipboard",
                arrayOf(CallFormatter.toUnnamedPair(DsFormatter.quote(c.text))),
            )
            is ExtractTextCommand -> "val ${c.name} = ${if (c.isNumber) "numberOf" else "textOf"}(${selectorText(c.selector)})"
            else -> randomInputStatement(command)
        }
    }

    /**
     * Random generators are written as arguments to type, for example a RandomTextCommand with
     * length 8 becomes type(randomText(8)). The return inside PressKeyCommand leaves the whole
     * method with null when keyName rejects the key, so renderCommand goes on to the next
     * renderer.
     */
    private fun randomInputStatement(command: E2eCommand): String? {
        val c = command
        return when (c) {
            is RandomTextCommand -> "type(randomText(${c.length}))"
            is RandomNumberCommand -> "type(randomNumber(${c.length}))"
            is RandomEmailCommand -> "type(randomEmail(${DsFormatter.quote(c.domain)}))"
            is RandomNameCommand -> "type(randomName())"
            is PressKeyCommand -> CallFormatter.formatCall(
                "pressKey",
                arrayOf(CallFormatter.toUnnamedPair(keyName(c.key) ?: return null)),
            )
            is HideKeyboardCommand -> "hideKeyboard"
            is BackCommand -> "back"
            else -> null
        }
    }

    // Identifiers are written as-is, all-uppercase keys are quoted, anything else is rejected.
    private fun keyName(key: String): String? = when {
        // A key matching the identifier pattern is emitted unquoted.
        CallFormatter.identifierPattern.matches(key) -> key
        // This holds for any key whose uppercase form equals itself. Keys made only of digits or
        // symbols also pass and are quoted.
        key.uppercase() == key -> CallFormatter.quoteValue(key)
        else -> null
    }

    /**
     * Only a selector equal to Selector(text = it) is written as a plain quoted string. Any other
     * field set on it fails the equality check, and the full selector value is written instead.
     */
    private fun selectorText(selector: Selector): String =
        selector.text?.takeIf { selector == Selector(text = it) }?.let(DsFormatter::quote)
            ?: DsFormatter.selectorValue(selector)

    /**
     * AssertCountCommand passes its count as an unnamed extra pair, so it directly follows the
     * selector's first piece. Screenshot assertions are delegated to ScreenshotLowering.
     */
    private fun assertStatement(command: E2eCommand): String? {
        val c = command
        return when (c) {
            is AssertVisibleCommand -> selectorCall("assertVisible", c.selector)
            is AssertNotVisibleCommand -> selectorCall("assertNotVisible", c.selector)
            is AssertEnabledCommand -> selectorCall("assertEnabled", c.selector)
            is AssertDisabledCommand -> selectorCall("assertDisabled", c.selector)
            is AssertCheckedCommand -> selectorCall("assertChecked", c.selector)
            is AssertNotCheckedCommand -> selectorCall("assertNotChecked", c.selector)
            is AssertFocusedCommand -> selectorCall("assertFocused", c.selector)
            is AssertTextCommand -> selectorCall(
                "assertText", c.selector, "equals" to DsFormatter.quote(c.expected),
            )
            is AssertCountCommand -> selectorCall(
                "assertCount", c.selector, CallFormatter.toUnnamedPair(c.count.toString()),
            )
            is AssertThatCommand -> CallFormatter.formatCall(
                "assertThat",
                arrayOf(
                    CallFormatter.toUnnamedPair(ExpressionPrinter.print(c.expression)),
                    "tolerance" to c.tolerance?.let(DsFormatter::formatDouble),
                ),
            )
            is AssertScreenshotCommand -> ScreenshotLowering.renderScreenshot(c)
            else -> null
        }
    }

    /**
     * WaitForCommand and WaitUntilGoneCommand pass their timeout straight through. WaitCommand
     * goes through waitForStatement, which may pick a shorter form.
     */
    private fun waitStatement(command: E2eCommand): String? {
        val c = command
        return when (c) {
            is WaitForCommand -> selectorCall("waitFor", c.selector, "timeout" to formatTimeout(c.timeoutMs))
            is WaitUntilGoneCommand -> selectorCall("waitUntilGone", c.selector, "timeout" to formatTimeout(c.timeoutMs))
            is WaitCommand -> waitForStatement(c)
            is WaitForAnimationsCommand -> CallFormatter.formatCall("waitForAnimations", arrayOf("timeout" to formatTimeout(c.timeoutMs)))
            is WaitForIdleCommand -> CallFormatter.formatCall("waitForIdle", arrayOf("timeout" to formatTimeout(c.timeoutMs)))
            is WaitForValueCommand -> CallFormatter.formatCall(
                "waitForValue",
                arrayOf(
                    CallFormatter.toUnnamedPair(if (c.key.startsWith("@")) c.key else DsFormatter.quote(c.key)),
                    "equals" to c.equalsValue?.let(DsFormatter::quote),
                    "contains" to c.contains?.let(DsFormatter::quote),
                    "timeout" to formatTimeout(c.timeoutMs.takeIf { t -> t != 60_000L }),
                    "interval" to formatTimeout(c.intervalMs.takeIf { t -> t != 3_000L }),
                ),
            )
            else -> null
        }
    }

    /**
     * The order matters. The short wait("text") form comes first, then visible, then gone, and a
     * plain timed wait comes last. When both visible and gone are set, only visible is rendered.
     */
    private fun waitForStatement(command: WaitCommand): String {
        // The short form is checked first because it is the most specific. Its conditions are a
        // present text-only selector, no absent condition and the 10_000 default timeout.
        plainWaitText(command)?.let { plain ->
            return CallFormatter.formatCall("wait", arrayOf(
                CallFormatter.toUnnamedPair(CallFormatter.quoteValue(plain))))
        }
        // present is checked before absent. A condition with both set therefore renders only
        // waitFor and drops the gone part.
        command.condition?.present?.let {
            return selectorCall("waitFor", it, "timeout" to formatTimeout(command.timeoutMs))
        }
        command.condition?.absent?.let {
            return selectorCall("waitUntilGone", it, "timeout" to formatTimeout(command.timeoutMs))
        }
        // Reached when there is no condition, or one with neither side set. For example, timeoutMs
        // 2000 gives wait with formatMillis(2000) as its only argument.
        return CallFormatter.formatCall("wait", arrayOf(CallFormatter.toUnnamedPair(DsFormatter.formatMillis(command.timeoutMs))))
    }

    // A wait on a bare, non-numeric text with the default timeout is written as wait("text").
    private fun plainWaitText(command: WaitCommand): String? {
        // A missing condition, present selector or selector text each rule out the short form.
        val sel = command.condition?.present ?: return null
        val text = sel.text ?: return null
        // Only a selector made of the text alone qualifies, and only when no gone condition is
        // present.
        if (sel != Selector(text = text) || command.condition?.absent != null) return null
        // Traced examples: text Login with timeout 10_000 returns "Login". Text 42 returns null,
        // so waitFor is used. Text Login with timeout 5_000 also returns null.
        return text.takeIf {
            // Numeric texts and any timeout other than 10_000 keep the longer waitFor form, because
            // the short form carries no timeout.
            it.toLongOrNull() == null && command.timeoutMs == 10_000L
        }
    }

    /**
     * Each command type maps to a single call. An appId that is null gives the unnamed leading
     * pair a null value.
     */
    private fun appStatement(command: E2eCommand): String? {
        val c = command
        // Boolean options appear only when they differ from the default. clearState is written
        // only when true, and stopApp only as false, when the app is kept running. Empty lists
        // and maps are left out.
        return when (c) {
            is LaunchAppCommand -> CallFormatter.formatCall(
                "launchApp",
                arrayOf(
                    CallFormatter.toUnnamedPair(c.appId?.let(DsFormatter::quote)),
                    "androidAppId" to c.androidAppId?.let(DsFormatter::quote),
                    "iosAppId" to c.iosAppId?.let(DsFormatter::quote),
                    "clearState" to c.clearState.takeIf { it }?.toString(),
                    "keepFiles" to c.keepFiles.takeIf { it.isNotEmpty() }?.joinToString(", ", "[", "]", transform = DsFormatter::quote),
                    "stopApp" to if (!c.stopApp) "false" else null,
                    "permissions" to c.permissions.takeIf { it.isNotEmpty() }
                        ?.mapValues { entry -> permissionValue(entry.value) }
                        ?.let(CallFormatter::formatArgs),
                    "arguments" to c.arguments.takeIf { it.isNotEmpty() }?.let(CallFormatter::formatArgs),
                    "flags" to c.flags.takeIf { it.isNotEmpty() }?.joinToString(", ", "[", "]", transform = DsFormatter::quote),
                    "environment" to c.environment.takeIf { it.isNotEmpty() }?.let(CallFormatter::formatArgs),
                ),
            )
            is StopAppCommand -> CallFormatter.formatCall("stopApp", arrayOf(CallFormatter.toUnnamedPair(c.appId?.let(DsFormatter::quote))))
            is ClearStateCommand -> CallFormatter.formatCall("clearState", arrayOf(CallFormatter.toUnnamedPair(c.appId?.let(DsFormatter::quote))))
            is OpenLinkCommand -> CallFormatter.formatCall("openLink", arrayOf(CallFormatter.toUnnamedPair(DsFormatter.quote(c.url))))
            is InstallAppCommand -> CallFormatter.formatCall("installApp", arrayOf(CallFormatter.toUnnamedPair(DsFormatter.quote(c.path))))
            is UninstallAppCommand -> CallFormatter.formatCall("uninstallApp", arrayOf(CallFormatter.toUnnamedPair(c.appId?.let(DsFormatter::quote))))
            is AppActionCommand -> CallFormatter.formatCall(
                "appAction",
                arrayOf(
                    CallFormatter.toUnnamedPair(DsFormatter.quote(c.name)),
                    "timeout" to c.timeoutMs.takeIf { it != 60_000L }?.let(DsFormatter::formatMillis),
                    "args" to c.args.takeIf { it.isNotEmpty() }?.let(CallFormatter::formatArgs),
                ),
            )
            is PermissionsCommand -> CallFormatter.formatCall(
                "setPermissions",
                (c.permissions.map { (name, permission) ->
                    CallFormatter.quoteName(name) to permissionValue(permission)
                } + ("appId" to c.appId?.let(DsFormatter::quote))),
            )
            else -> null
        }
    }

    /**
     * Only Permission.GRANT maps to "true"; every other value maps to "false".
     */
    private fun permissionValue(permission: Permission): String =
        if (permission == Permission.GRANT) "true" else "false"

    /**
     * ActionSpec is rendered by LabelResolver.lookupLabel. Anything unmatched here is tried
     * against the file, QR and notification renderers in that order.
     */
    private fun deviceStatement(command: E2eCommand): String? {
        val c = command
        return when (c) {
            is ActionSpec -> LabelResolver.lookupLabel(c)
            is SetLocationCommand -> "setLocation(${DsFormatter.formatDouble(c.latitude)}, ${DsFormatter.formatDouble(c.longitude)})"
            is SetOrientationCommand -> CallFormatter.formatCall(
                "setOrientation", arrayOf(CallFormatter.toUnnamedPair(CallFormatter.quoteName(c.orientation))),
            )
            is SetFontScaleCommand -> CallFormatter.formatCall(
                "setFontScale", arrayOf(CallFormatter.toUnnamedPair(DsFormatter.formatDouble(c.scale))),
            )
            is AddContactCommand -> CallFormatter.formatCall(
                "addContact",
                arrayOf(
                    CallFormatter.toUnnamedPair(DsFormatter.quote(c.contact.name)),
                    "phone" to c.contact.phone?.let(DsFormatter::quote),
                    "email" to c.contact.email?.let(DsFormatter::quote),
                ),
            )
            is DeleteContactsCommand -> CallFormatter.formatCall("deleteContacts", arrayOf(CallFormatter.toUnnamedPair(DsFormatter.quote(c.name))))
            is AddMediaCommand -> CallFormatter.formatCall("addMedia", arrayOf(CallFormatter.toUnnamedPair(DsFormatter.quote(c.path))))
            is ClockCommand -> clockStatement(c)
            is E2eCameraPoseCommand -> cameraStatement(c)
            is DateCommand -> "val ${c.into} = ${DateOptions.toDateSyntax(c.format, DsFormatter::quote)}"
            else -> fileStatement(command) ?: qrStatement(command) ?: notificationStatement(command)
        }
    }

    /**
     * The size argument is left out at 50 percent. For example, sizePercent 75 adds ", size = 75%"
     * after the quoted text.
     */
    private fun qrStatement(command: E2eCommand): String? {
        val c = command
        return if (c is QrImageCommand)
            "val ${c.into} = qrImageFrom(${DsFormatter.quote(c.text)}${if (c.sizePercent == 50) "" else ", size = ${c.sizePercent}%"})"
        else null
    }

    /**
     * ChangeFileCommand calls the operation on the file selector. A null text yields empty
     * parentheses, so the call reads file(...).operation().
     */
    private fun fileStatement(command: E2eCommand): String? {
        val c = command
        return when (c) {
            is ReadFileCommand -> "val ${c.into} = ${fileSelectorCall("read", c.request)}"
            is FileExistsCommand -> "val ${c.into} = ${fileSelectorCall("file", c.request)}.exists()"
            is ChangeFileCommand -> "${fileSelectorCall("file", c.request)}.${c.operation.value}(${c.text?.let(DsFormatter::quote) ?: ""})"
            is PushFileCommand -> CallFormatter.formatCall(
                "pushFile",
                arrayOf(
                    CallFormatter.toUnnamedPair(c.name?.let(DsFormatter::quote)),
                    "content" to c.content?.let(DsFormatter::quote),
                    "path" to c.path?.let(DsFormatter::quote),
                    "appId" to c.appId?.let(DsFormatter::quote),
                ),
            )
            else -> null
        }
    }

    /**
     * The chain order is fixed: move, set, timezone, then restore, whatever order the options were
     * set in. A command with nothing set renders as just "clock()". For example, moveMs 5000 with
     * restore true gives clock().move(formatMillis(5000)).restore().
     */
    private fun clockStatement(command: ClockCommand): String = buildString {
        append("clock()")
        command.moveMs?.let { append(".move(${DsFormatter.formatMillis(it)})") }
        command.set?.let { append(".set(${DsFormatter.quote(it)})") }
        command.timezone?.let { append(".timezone(${DsFormatter.quote(it)})") }
        if (command.restore) append(".restore()")
    }

    private fun cameraStatement(command: E2eCameraPoseCommand): String = buildString {
        append("cameraPose()")
        // keepImage matters only when reset is true, where it turns reset() into reset(false).
        if (command.reset) append(if (command.keepImage) ".reset(false)" else ".reset()")
        command.imageSource?.let {
            // The on argument is added only inside imageSource, using the label of imageOn.
            val on = command.imageOn?.let { case -> ", on = ${case.label}" } ?: ""
            append(".imageSource(${DsFormatter.quote(it)}$on)")
        }
        // The four groups are always visited in the order set, turn, tilt, move. Each is appended
        // only when its map is non-empty, and jump is always last.
        listOf("set" to command.set, "turn" to command.turn, "tilt" to command.tilt, "move" to command.move).forEach { (group, values) ->
            if (values.isNotEmpty()) append(".$group(${values.entries.joinToString { formatMapEntry(it) }})")
        }
        if (command.jump) append(".jump()")
    }

    /**
     * Accepts an optional minus sign, digits and an optional fraction with digits after the dot.
     * "-3.5" matches, while "+2", ".5" and "1e5" do not.
     */
    private val numberPattern = Regex("""-?\d+(\.\d+)?""")

    /**
     * Values matching numberPattern are written bare, and all others are quoted.
     */
    private fun numericOrQuoted(value: String): String =
        if (numberPattern.matches(value)) value else DsFormatter.quote(value)

    /**
     * TakeScreenshotCommand renders its crop through DsFormatter.selectorValue. With no name, the
     * call has no leading argument.
     */
    private fun notificationStatement(command: E2eCommand): String? {
        val c = command
        return when (c) {
            is ClearNotificationsCommand -> "clearNotifications"
            is OpenNotificationsCommand -> "openNotifications"
            is TakeScreenshotCommand -> CallFormatter.formatCall(
                "screenshot",
                arrayOf(
                    CallFormatter.toUnnamedPair(c.name?.let(DsFormatter::quote)),
                    "crop" to c.crop?.let(DsFormatter::selectorValue),
                ),
            )
            is StartRecordingCommand -> CallFormatter.formatCall("startRecording", arrayOf(
                CallFormatter.toUnnamedPair(c.name?.let(DsFormatter::quote))))
            is StopRecordingCommand -> "stopRecording"
            is ShellCommand -> CallFormatter.formatCall(
                "shell", arrayOf(CallFormatter.toUnnamedPair(DsFormatter.quote(c.command))),
            )
            else -> null
        }
    }

    /**
     * ImportFlowCommand is written as use, and its argument comes from profileReference.
     */
    private fun miscStatement(command: E2eCommand): String? {
        val c = command
        return when (c) {
            is LogCommand -> CallFormatter.formatCall("log", arrayOf(CallFormatter.toUnnamedPair(DsFormatter.quote(c.message))))
            is ImportFlowCommand -> CallFormatter.formatCall("use", arrayOf(CallFormatter.toUnnamedPair(profileReference(c.profileName))))
            is SetLanguageCommand -> CallFormatter.formatCall(
                "setLanguage",
                arrayOf(
                    CallFormatter.toUnnamedPair(DsFormatter.quote(c.language)),
                    "app" to c.app?.let(DsFormatter::quote),
                ),
            )
            is DismissDialogsCommand -> CallFormatter.formatCall(
                "dismissInterruptingDialogs", arrayOf(CallFormatter.toUnnamedPair(c.enabled.toString())),
            )
            else -> null
        }
    }

    // Prefers the "@profile." reference when it resolves back to the same name.
    private fun profileReference(name: String): String {
        // The qualified form is kept only when ProfileStore.find resolves it back to the very same
        // name.
        val qualified = "@profile.$name"
        return when {
            // Otherwise the bare name is quoted. The second argument to quoteValue says whether
            // ProfileStore.find found the unqualified name.
            ProfileStore.find(qualified) == name -> qualified
            else -> CallFormatter.quoteValue(name, ProfileStore.find(name) != null)
        }
    }

    /**
     * For example, key yaw with value "90" becomes "yaw = 90", while value "left" is quoted.
     */
    private fun formatMapEntry(entry: Map.Entry<String, String>): CharSequence =
        "${entry.key} = ${numericOrQuoted(entry.value)}"

    private fun fileSelectorCall(name: String, request: FileRequest): String {
        val pairs = mutableListOf<Pair<String?, String?>>()
        // The path is preferred when present. Otherwise the pattern is wrapped in regex(...) as
        // the leading argument.
        pairs.add(CallFormatter.toUnnamedPair(request.path?.let(DsFormatter::quote) ?: "regex(${DsFormatter.quote(request.pattern ?: "")})"))
        // FileFolder.FILES gives folder a null value, and any other folder is written by its
        // value.
        pairs.add("folder" to request.folder.takeIf { it != FileFolder.FILES }?.value)
        pairs.add("appId" to request.appId?.let(DsFormatter::quote))
        return CallFormatter.formatCall(name, pairs.toTypedArray())
    }

    /**
     * This is the only renderer that can produce several statements, one per entry. An empty map
     * gives an empty list, which renderCommand returns as is.
     */
    private fun propertyStatements(command: E2eCommand): List<String>? {
        val c = command
        return when (c) {
            is FindAllCommand -> (c).values.map { (name, value) ->
                "val $name = ${ExpressionPrinter.print(value)}"
            }
            is SetSystemPropertyCommand -> (c).properties.map { (key, value) ->
                CallFormatter.formatCall(
                    "setSystemProperty",
                    arrayOf(
                        CallFormatter.toUnnamedPair(DsFormatter.quote(key)),
                        CallFormatter.toUnnamedPair(DsFormatter.quote(value)),
                    ),
                )
            }
            else -> null
        }
    }
}

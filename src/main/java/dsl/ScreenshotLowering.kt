/*
 * Turns an assertScreenshot call into an AssertScreenshotCommand, turns such a command back into
 * call text, and rejects a flow where two screenshots share a normalized name. lowerScreenshot
 * reads one string argument and the named options, and hands swipe options to toSource.
 * renderScreenshot writes the command back, leaving out a tolerance of 0.1, which is what lowering
 * fills in when none is given. checkUniqueNames takes a whole lowered flow and reaches nested
 * commands through collectScreenshots.
 */
package dsl

import ge.devtool.app.e2e.engine.E2eCommand

/** Lowers assertScreenshot and checks its option names. */
internal object ScreenshotLowering {
    // The options a screenshot accepts, so a typo is caught by its name.
    private fun allowedOptions(): Set<String> = RegistryTables.nestedNames.getValue("assertScreenshot").keys + SwipeUtils.names

    fun lowerScreenshot(
        call: CallExpr.Call,
        commandId: String,
        toSource: (Map<String, String>) -> CommandSource,
    ): AssertScreenshotCommand {
        val line = call.line
        // The call must have exactly one argument in args, and it must be a string literal;
        // anything else fails at the call's line.
        val name0 = call.args.singleOrNull() as? CallExpr.StringLiteral
            ?: fail(line, "assertScreenshot takes a picture name, e.g. assertScreenshot(\"home\")")
        // A name with a ${...} placeholder is not checked here.
        if ("\${" !in name0.value) {
            // checkName returns a message or null, and any message stops lowering.
            ScreenshotNameChecker.checkName(name0.value)?.let { fail(line, it) }
        }
        var tolerance: Double? = null
        var ignore: List<Selector> = emptyList()
        var crop: Selector? = null
        var timeout: Long? = null
        val swipe = mutableMapOf<String, String>()
        val allowed = allowedOptions()
        for ((key, raw) in call.namedArgs) {
            // Every key is checked against allowed before the when runs, so a typo fails here with
            // the full option list.
            if (key !in allowed) {
                fail(line, "assertScreenshot has no option '$key'. Its options: ${allowed.joinToString()}")
            }
            when (key) {
                // Only a percent whose text parses and lies from 0 to 100 inclusive is kept: 0.5%
                // gives 0.5, and 150% fails.
                CommandProperties.tolerance.key ->
                    tolerance = (raw as? CallExpr.Percent)?.text?.toDoubleOrNull()?.takeIf { !(it < 0.0 || it > 100.0) }
                        ?: fail(raw.line, "tolerance takes a percent from 0% to 100%, e.g. 0.5%")
                // A list gives one selector per item, and a single value is treated as a one-item
                // list.
                CommandProperties.ignore.key ->
                    ignore = ((raw as? CallExpr.ListStep)?.items ?: listOf(raw)).map { it.toSelector() }
                CommandProperties.crop.key -> crop = raw.toSelector()
                CommandProperties.timeout.key ->
                    timeout = (raw as? CallExpr.Duration)?.millis
                        ?: fail(line, "timeout takes a duration, e.g. 5s")
                else -> {
                    // This key passed the allowed check yet matches no branch, so the registry
                    // table and this when disagree; error throws instead of giving a user-facing
                    // fail.
                    if (key !in SwipeUtils.names) {
                        error("assertScreenshot's .ds entry lists '$key', which its lowering doesn't read")
                    }
                    swipe[key] = valueText(raw)
                }
            }
        }
        // Without a tolerance option, the command uses 0.1 percent.
        return AssertScreenshotCommand(
            commandId = commandId,
            source = toSource(swipe),
            name = name0.value,
            tolerancePercent = tolerance ?: 0.1,
            ignore = ignore,
            crop = crop,
            timeoutMs = timeout,
        )
    }

    fun renderScreenshot(cmd: AssertScreenshotCommand): String {
        // Because 0.1 turns to null here, a default tolerance is not written back.
        val tolerance = cmd.tolerancePercent.takeIf { it != 0.1 }
        val ignore = cmd.ignore.takeIf { it.isNotEmpty() }
        val crop = cmd.crop
        val timeout = cmd.timeoutMs

        return CallFormatter.formatCall(
            "assertScreenshot",
            arrayOf(
                null to DsFormatter.quote(cmd.name),
                CommandProperties.tolerance.key to tolerance?.let { "${it.fmtPct()}%" },
                CommandProperties.ignore.key to ignore?.joinToString(", ", "[", "]") { DsFormatter.selectorValue(it) },
                CommandProperties.crop.key to crop?.let { DsFormatter.selectorValue(it) },
                CommandProperties.timeout.key to timeout?.let { DsFormatter.formatMillis(it) },
            ),
        )
    }

    // Two assertScreenshot lines cannot point at the same reference picture.
    fun checkUniqueNames(flow: DsLoweredFlow) {
        // The value is the line of the earlier screenshot, or null when its source has no line,
        // and then the message names no line.
        val earlier = mutableMapOf<String, Int?>()
        // The main commands, onComplete and onError are checked together, so a name reused across
        // them also fails.
        for (cmd in collectScreenshots(flow.commands + flow.onComplete + flow.onError)) {
            val key = ScreenshotNameChecker.normalize(cmd.name)
            if (key in earlier) {
                val earlierLine = earlier[key]?.let { " on line $it" } ?: ""
                fail(
                    cmd.source.line ?: 0,
                    "\"${cmd.name}\" is already checked$earlierLine: give each screenshot its own name",
                )
            }
            earlier[key] = cmd.source.line
        }
    }

    // Walks whole blocks, so a picture inside a block's body is checked too.
    private fun collectScreenshots(list: List<E2eCommand>): List<AssertScreenshotCommand> =
        list.flatMap { command ->
            val direct = (command as? AssertScreenshotCommand)?.takeIf { "\${" !in it.name }
            // Recursing through childGroups reaches screenshots in block bodies; names holding a
            // ${ placeholder are left out by the line above.
            listOfNotNull(direct) + CommandLocator.childGroups(command).flatMap { collectScreenshots(it) }
        }

    // Reads a selector argument, as ignore and crop take.
    private fun CallExpr.toSelector(): Selector = DeviceParser.parseDevice("", ConfigReader(toSelectorMap(this)))

    /**
     * 2.0 prints as 2 and 0.5 prints as 0.5.
     */
    private fun Double.fmtPct(): String = if (this == toLong().toDouble()) toLong().toString() else toString()
}

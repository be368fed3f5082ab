/*
 * Turns an appAction spec into an AppActionCommand, then runs it by passing the name, extra
 * arguments and timeout to ctx.appActions. The values it returns are copied into ctx.variables.
 * Parsing rejects a blank name, or a timeout that isn't a positive number, before anything is
 * dispatched.
 */
package dsl

/** Parse an appAction command into an [AppActionCommand]. */
fun parseAppAction(spec: ValueSpec): AppActionCommand {
    // The name property wins; without it, the spec's raw value names the action.
    val rawName = spec.lookup.readText(CommandProperties.name) ?: spec.rawValue
    val name = TextUtils.stripQuotes(rawName)
    if (name.isBlank()) throw IllegalArgumentException("appAction command requires an action name")

    val rawTimeout = spec.lookup.readText(CommandProperties.timeout)
    val timeoutMs = rawTimeout?.let { TextUtils.stripQuotes(it) }?.let { t ->
        val ms = t.toLongOrNull()
            ?: throw IllegalArgumentException("appAction timeout must be a number of ms (got: '$t')")
        if (ms <= 0L) throw IllegalArgumentException("appAction timeout must be positive (got: $ms)")
        ms
    }

    // Keys in the set built by withKnownNames for the label are dropped, and so are blank keys;
    // every other property is passed on as an argument, unquoted.
    val reserved = SwipeUtils.withKnownNames(spec.label)
    val rawArgs = spec.lookup.textValues()
        .filter { it.key !in reserved && it.key.isNotBlank() }
        .mapValues { (_, v) -> TextUtils.stripQuotes(v) }

    // With no timeout property the action gets 60,000 ms.
    return AppActionCommand(spec.name, spec.kind, name, rawArgs, timeoutMs ?: 60_000L)
}

/** The `appAction(...)` handler: hands the action to the app through [ExecutionContext.appActions]. */
object AppActionCommands {
fun runAppAction(command: AppActionCommand, ctx: ExecutionContext): DispatchResult {
    val stored = ctx.appActions.dispatch(command.name, command.args, command.timeoutMs)
    if (stored.isEmpty()) return ResultFactory.emptyResult
    // the keys of values that look like secrets are handed to the warning callback
    val secretKeys = stored.filterValues(ValueChecks::isSecret).keys
    if (secretKeys.isNotEmpty()) ctx.onWarning(secretKeys)
    // This is collected before putAll, because afterwards every stored key would already be
    // present.
    val overwritten = stored.keys.filter(ctx.variables::containsKey)
    ctx.variables.putAll(stored)
    val result = mutableListOf(ResultFactory.buildCommandResult(ctx, command,
        "appAction ${command.name} set ${stored.keys.joinToString()}"))
    // A second event names the variables whose earlier value was replaced.
    if (overwritten.isNotEmpty()) result += ResultFactory.buildCommandResult(ctx, command,
        "Warning: appAction ${command.name} replaced the value of ${overwritten.joinToString()}")
    return DispatchResult(events = result)
}
}

package dsl

/**
 * A command's catalogue entry: its description and parameters ([info]), an optional parser ([factory]),
 * its DS statement form ([target]), an optional hand-written reference ([doc]) and its [aliases].
 */
class CommandSpec(
    val info: CommandDescriptor,
    val factory: CommandFactory?,
    val target: FlowNode?,
    val doc: CommandDoc?,
    val aliases: Map<String, String>,
) {
    /**
     * Always the name given to createSpec, never an alias key.
     */
    val name: String get() = info.name
}

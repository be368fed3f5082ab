package dsl

import ge.devtool.app.e2e.engine.E2eCommand

object CommandParserRegistry {

    private val parsers: Map<String, CommandFactory> =
        SpecFactory.allCommands.mapNotNull { spec ->
            spec.factory?.let { spec.name to it }
        }.toMap()

    /**
     * The parser is found by the command's name (the spec's label; its name is the step id). An
     * unknown command name fails before validation; validation runs before parsing.
     */
    fun parseCommand(spec: ValueSpec): E2eCommand =
        (parsers[spec.label]
            ?: error("No parser for engine command '${spec.label}'"))
            .also { ValueValidator.validate(spec) }
            .parse(spec)
}

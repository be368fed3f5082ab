package dsl

import ge.devtool.app.e2e.engine.E2eCommand

object CommandParserRegistry {

    private val parsers: Map<String, CommandFactory> =
        SpecFactory.allCommands.mapNotNull { spec ->
            spec.factory?.let { spec.name to it }
        }.toMap()

    /**
     * An unknown command name fails before validation; validation runs before parsing.
     */
    fun parseCommand(spec: ValueSpec): E2eCommand =
        (parsers[spec.name]
            ?: error("No parser for engine command '${spec.name}'"))
            .also { ValueValidator.validate(spec) }
            .parse(spec)
}

package dsl

/** Resolves the named arguments that a command also accepts positionally, from its authored spec. */
object ArgumentResolver {
    /** Named args recognized as the subject selector ("element", "target"). */
    private val selectorNames = setOf("element", "target")

    /** A command name's positional keys, in order. Built once from the specs; commands without
     * such keys are left out. */
    val aliasTable: Map<String, List<String>> by lazy {
        // Commands whose key list comes out empty are dropped, so namesFor returns empty for them.
        SpecFactory.allCommands.mapNotNull { spec ->
            when (val target = spec.target) {
                is DsCall -> target.name to aliasesFor(target)
                is DsSwitch -> target.name to listOf(CommandProperties.enabled.key)
                is DsLowered -> target.name to target.subjectNames
                else -> null
            }
        }.filter { it.second.isNotEmpty() }.toMap()
    }

    /** A command's positional keys, taken from what its spec leads with. */
    private fun aliasesFor(call: DsCall): List<String> = when (call.subject) {
        SelectorRole.NONE -> emptyList()
        SelectorRole.SELECTOR -> listOf("element")
        SelectorRole.TARGET -> listOf("target")
        // With neither valueKey nor subjectName set, the list is empty.
        SelectorRole.VALUE -> listOfNotNull(call.valueKey?.key ?: call.subjectName)
    }

    /** Positional keys for a command by name, in order, or empty. */
    fun namesFor(name: String): List<String> = aliasTable[name] ?: emptyList()

    /** Map a call's named args that have a position onto that position, so every consumer reads
     * positionally, whichever surface the declaration used. */
    fun normalize(call: CallExpr.Call): CallExpr.Call {
        val names = namesFor(call.name)

        // Only a command whose single positional key is a selector name has one; naming the other
        // selector name is then rejected.
        val dominant = names.singleOrNull()?.takeIf { it in selectorNames }
        if (dominant != null && call.namedArgs.any { it.first in selectorNames && it.first != dominant }) {
            fail(
                call.line,
                "${call.name} takes its element as $dominant = …",
            )
        }

        // When a key is named twice, toMap keeps the last value.
        val given = call.namedArgs.filter { it.first in names }.toMap()
        if (given.isEmpty()) return call
        val args = call.args.toMutableList()
        for ((index, key) in names.withIndex()) {
            val value = given[key] ?: continue
            // Checked against the original unnamed args, so a position already filled there cannot
            // also be named.
            if (index < call.args.size) {
                fail(
                    call.line,
                    "${call.name} takes its $key once: unnamed, or as $key = …",
                )
            }
            // Positions must be filled without gaps: with keys [a, b] and no unnamed args, naming
            // only b fails and asks for a.
            if (index > args.size) {
                val before = names[args.size]
                fail(
                    call.line,
                    "${call.name} takes $key after $before: give $before too, unnamed or as $before = …",
                )
            }
            args.add(value)
        }
        val rest = call.namedArgs.filterNot { it.first in names }
        return call.copy(args = args, namedArgs = rest)
    }
}

/*
 * Derives lookup tables lazily from SpecFactory.allCommands, sorting each spec by its target type
 * (DsCall, DsLowered, DsSwitch, DsBlock) and by its doc. Each table is built on its first access.
 * The private names map merges reversed handlers with the listAliases names, and resolve reads it
 * to map a name to its call or lowered target, falling back to the input.
 */
package dsl

/** Tables the lowering and the docs read from the command registry. */
object RegistryTables {

/**
 * Keyed by call name, with a DsLowered contributing its inner call; toMap keeps the last spec when
 * two share a call name.
 */
val handlers: Map<String, ParsedOption> by lazy {
    SpecFactory.allCommands.mapNotNull { spec ->
        val call = spec.target as? DsCall ?: (spec.target as? DsLowered)?.call ?: return@mapNotNull null
        call.name to ParsedOption(spec.name, call)
    }.toMap()
}

/** Maps each switch name to the spec names of its on and off forms. */
val argAliases: Map<String, Pair<String, String>> by lazy {
    val boolTargets = SpecFactory.allCommands.mapNotNull { spec ->
        val sw = spec.target as? DsSwitch ?: return@mapNotNull null
        sw to spec.name
    }
    fun find(name: String, on: Boolean) =
        boolTargets.single { (s, _) -> s.name == name && s.on == on }.second
    boolTargets.map { (s, _) -> s.name }.distinct().associateWith { n ->
        find(n, true) to find(n, false)
    }
}

val listAliases: Map<String, List<String>> by lazy {
    SpecFactory.allCommands.mapNotNull { spec ->
        val lowered = spec.target as? DsLowered ?: return@mapNotNull null
        lowered to spec.name
    }.groupBy({ it.first.name }) { (lowered, name) -> listOf(name) + lowered.alsoNamed }
        .mapValues { (_, names) -> names.flatten() }
}

private val names: Map<String, String> by lazy {
    // A spec name maps to the first call name carrying it, then listAliases names map to their
    // lowered name; on a clash the right side of + wins.
    handlers.entries.groupBy { it.value.name }.mapValues { it.value.first().key } +
        listAliases.flatMap { (target, names) -> names.map { it to target } }
}

val nestedNames: Map<String, Map<String, String>> by lazy {
    SpecFactory.allCommands.mapNotNull { spec ->
        val doc = spec.doc ?: return@mapNotNull null
        val lowered = spec.target as? DsLowered
        // The subjects are the lowered subject key, then doc option names excluding those starting
        // with "<" or in SwipeUtils.names; each maps to its engineKeys entry or to itself.
        val subjects = listOfNotNull(lowered?.namedSubject?.key) +
            doc.options.map { it.name }.filterNot { it.startsWith("<") || it in SwipeUtils.names }
        doc.name to subjects.associateWith { lowered?.engineKeys?.get(it) ?: it }
    }.toMap()
}

val docOptions: Map<String, OptionDef<*>> by lazy {
    SpecFactory.allCommands.mapNotNull { spec ->
        val lowered = spec.target as? DsLowered ?: return@mapNotNull null
        val subject = lowered.namedSubject ?: return@mapNotNull null
        lowered.name to subject
    }.toMap()
}

@JvmStatic
val reservedWords: Set<String> by lazy {
    // LinkedHashSet keeps block names in spec order and drops duplicates.
    SpecFactory.allCommands.mapNotNullTo(LinkedHashSet()) { spec ->
        (spec.target as? DsBlock)?.name
    }
}

val aliasLookup: Map<String, String> by lazy {
    // Keywords.aliases is inverted so each alias maps to its name, and on a clash these entries
    // override the spec aliases.
    SpecFactory.allCommands.flatMap { it.aliases.entries }.associate { it.key to it.value } +
        Keywords.aliases.entries.associate { (name, alias) -> alias to name }
}

fun resolve(name: String): String = names[name] ?: name

/** Maps each option's key to itself. */
fun indexOptions(vararg options: OptionDef<*>): Map<String, String> =
    options.associate { it.key to it.key }
}

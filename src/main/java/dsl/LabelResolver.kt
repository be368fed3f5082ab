package dsl

/** Renders the catalog label for a rule call */
object LabelResolver {
    private val labelCache: Map<String, String> by lazy { buildTrueFalseMap() }
    /**
     * If two handlers share a name, associate keeps the last entry.
     */
    private val entryCache: Map<String, Pair<String, ParsedOption>> by lazy { indexByValueType() }

    /**
     * Alias true/false names win over handler names, and the result is null when the name is in
     * neither map.
     */
    fun lookupLabel(spec: ActionSpec): String? =
        labelCache[spec.name] ?: entryCache[spec.name]?.let { (name, handler) ->
            buildLabel(name, handler, spec)
        }

    private fun buildLabel(name: String, handler: ParsedOption, spec: ActionSpec): String {
        val specDesc = RuleSpecs.specFor(spec.name)
        val args = spec.args
        // Only VALUE-kind handlers put args["value"] in the positional first slot; other kinds
        // pass null there.
        val primary = (args["value"]?.takeIf { handler.kind == SelectorRole.VALUE })?.let(DsFormatter::quote)
        return CallFormatter.formatCall(
            name,
            buildList {
                add(null to primary)
                handler.params.forEach { (paramKey, specKey) ->
                    add(paramKey to args[specKey]?.let { formatValue(it, specDesc?.findParam(specKey)?.type) })
                }
            },
        )
    }

    /** Numeric and boolean values stay bare; everything else quotes */
    private fun formatValue(s: String, type: ValueType?) = when {
        // An Int value stays bare only if it matches IntegerPattern, and a Bool only as exactly
        // "true" or "false", so "True" is quoted.
        type == ValueType.Int && IntegerPattern.getPattern().matches(s) -> s
        type == ValueType.Bool && (s == "true" || s == "false") -> s
        else -> DsFormatter.quote(s)
    }

    /** Maps each alias's true and false names to `key(true)` and `key(false)` labels */
    private fun buildTrueFalseMap() = RegistryTables.argAliases.flatMap { (key, value) ->
        listOf(value.first to "$key(true)", value.second to "$key(false)")
    }.toMap()

    /** Index handler entries by the handler's name */
    private fun indexByValueType() = RegistryTables.handlers.entries.associate { (internalName, handler) ->
        handler.name to (internalName to handler)
    }
}

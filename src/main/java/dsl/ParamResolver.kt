package dsl

internal class ParamResolver(
    val allowParams: Boolean,
) {
    var paramsReplaced = false
        private set

    // A param stays a bare name here; its value is filled in when the flow runs.
    fun resolveParam(expr: CallExpr.Identifier): String {
        // An identifier that carries an error always fails, with that error as the message, even
        // when params are allowed.
        expr.error?.let { fail(expr.line, it) }
        if (!allowParams) fail(
            expr.line,
            "${expr.name} has no value here: params in an expression are filled in when the flow runs",
        )
        return expr.name
    }

    fun walkExpr(expr: CallExpr) {
        when (expr) {
            is CallExpr.Identifier -> resolveParam(expr)
            is CallExpr.Call -> {
                expr.receiver?.let(::walkExpr)
                expr.args.forEach(::walkExpr)
                expr.namedArgs.forEach { (_, v) -> walkExpr(v) }
            }
            else -> {}
        }
    }

    /**
     * Needs params allowed, a leading "@", and checkReference passing over the whole string, from
     * 0 to its length.
     */
    fun isParamName(value: String): Boolean =
        allowParams && value.startsWith("@") && DsAtSyntax.checkReference(value, 0, value.length) == null

    // Swaps a param name for the placeholder and notes that a swap happened.
    fun replaceParam(value: String, placeholder: String): String {
        if (!isParamName(value)) return value
        paramsReplaced = true
        return placeholder
    }

    fun bindParams(command: String, bindings: Map<String, ParsedValue>): Map<String, ParsedValue> {
        val spec = RuleSpecs.find(command) ?: return bindings
        return bindings.mapValues { (name, value) ->
            val text = (value as? ParsedValue.TextValue)?.value
            val placeholder = when {
                text == null -> null
                else -> {
                    val param = spec.params.firstOrNull { name == it.name || name in it.aliases }
                    when {
                        // A key that matches no param is still swapped for "allowed" when the spec
                        // accepts other keys.
                        param == null && spec.otherKeys != null -> "allowed"
                        param != null -> placeholderFor(param)
                        else -> null
                    }
                }
            }
            // Non-text values, and values with no placeholder, pass through unchanged.
            if (text != null && placeholder != null) ParsedValue.TextValue(replaceParam(text, placeholder)) else value
        }
    }

    fun filterParams(command: String, bindings: Map<String, ParsedValue>): Map<String, ParsedValue> {
        val spec = RuleSpecs.find(command) ?: return bindings
        val kept = bindings.filterNot { (name, value) ->
            val param = spec.params.firstOrNull { name == it.name || name in it.aliases }
            val placeholder = param?.let(::placeholderFor)
            // A binding is dropped only when its param has a placeholder and its text is a param
            // name.
            placeholder != null && value is ParsedValue.TextValue && isParamName(value.value)
        }
        // Fewer entries means something was dropped; nothing here clears the flag.
        if (kept.size != bindings.size) paramsReplaced = true
        return kept
    }

    // A value of the param's type that stands in for it; null where the type has none.
    private fun placeholderFor(param: ParamDescriptor): String? = when (param.type) {
        ValueType.Int, ValueType.Number, ValueType.DurationMs -> "1"
        ValueType.Bool -> "true"
        // An Enum with no allowed values has no placeholder, so its value stays.
        ValueType.Enum -> param.allowedValues.firstOrNull()
        else -> null
    }

    companion object
}

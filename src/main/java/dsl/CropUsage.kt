package dsl

/** Each catalog definition's key, mapped to its label. */
val cropOptions: Map<String, String> =
    CommandCatalog.definitions.associate { it.doc.name to it.label }

/** The crop usage message, built on first use. */
val usage: String get() = cachedUsage()
private val usageLazy = lazy(::buildUsage)
private fun cachedUsage(): String = usageLazy.value

private fun buildUsage(): String {
    val keys = ParamCatalog.cropMap.keys.map(::keyForAttribute)
    // Keys are shown by selector name, e.g. keys a, b, c give "crop takes a, b and c".
    return "crop takes ${keys.dropLast(1).joinToString()} and ${keys.last()}"
}

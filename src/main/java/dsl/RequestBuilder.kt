/*
 * Turns a ValueSpec into an ActionSpec whose params are the descriptor values its ConfigReader
 * resolves, plus the unquoted raw value under "value" when that value is non-blank.
 */
package dsl

fun buildRequest(spec: ValueSpec, params: List<ParamDescriptor>): ActionSpec {
    val valueParam = spec.rawValue.nonBlankOrNull()?.let { mapOf("value" to it.stripQuotes()) } ?: emptyMap()
    // Map addition puts valueParam last, so it overrides a descriptor param also named "value".
    val params = readParams(spec.lookup, params) + valueParam
    return ActionSpec(spec.name, spec.kind, spec.label, params)
}

private fun readParams(lookup: ConfigReader, params: List<ParamDescriptor>): Map<String, String> =
    params.mapNotNull { param -> lookup.readSpec(param)?.let { param.name to it } }.toMap()

package dsl

private val names: Set<String> = RuleSpecs.all().mapTo(mutableSetOf()) { it.name }

internal fun getNames(): Set<String> = names

/**
 * Returns null when the spec has no text value, and throws when the text names no known direction.
 */
internal fun parseDirection(spec: ValueSpec): Direction? =
    textValue(spec.value)?.let { normalizeText(it) }?.let {
        Direction.fromName(it) ?: throw IllegalArgumentException(
            "${spec.name} ${CommandProperties.direction.propertyName} must be up, down, left or right (got: $it)",
        )
    }

internal fun withKnownNames(s: String) =
    (RuleSpecs.find(s)?.allKeys ?: emptySet()) + names

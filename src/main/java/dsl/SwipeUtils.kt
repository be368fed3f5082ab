/*
 * Parses direction values and merges a rule's keys with the option names every rule shares.
 */
package dsl

object SwipeUtils {
    /** The names of the options every command takes. */
    val names: Set<String> = RuleSpecs.all.mapTo(mutableSetOf()) { it.name }

/**
 * Quotes are stripped first. A blank value yields null, and an unknown one throws.
 */
internal fun parseDirection(spec: ValueSpec): Direction? =
    spec.rawValue.stripQuotes().nonBlankOrNull()?.let {
        Direction.fromName(it) ?: throw IllegalArgumentException(
            "${spec.label} ${CommandProperties.direction.key} must be up, down, left or right (got: $it)",
        )
    }

internal fun withKnownNames(s: String) =
    (RuleSpecs.find(s)?.allKeys ?: emptySet()) + names
}

package dsl

import kotlinx.serialization.Serializable

/**
 * Finds an element on the screen: by its text (exact, contained or a regex), id, test tag, class
 * name or label, narrowed by state, index and the elements around it. Unset fields don't count.
 */
@Serializable
data class Selector(
    val text: String? = null,
    val containsText: String? = null,
    val textRegex: String? = null,
    val id: String? = null,
    val testTag: String? = null,
    val className: String? = null,
    val isEnabled: Boolean? = null,
    val isClickable: Boolean? = null,
    val childOf: Selector? = null,
    val visible: Boolean? = null,
    /** The bare text the step was written with; the text when no text key is given. */
    val bodyText: String? = null,
    val index: Int? = null,
    val label: String? = null,
    val excludeSubtreesUnder: List<String>? = null,
    val below: Selector? = null,
    val above: Selector? = null,
    val leftOf: Selector? = null,
    val rightOf: Selector? = null,
    val containsChild: Selector? = null,
    val siblingOf: Selector? = null,
)

/** The element a forEach runs over. */
typealias Query = Selector

package dsl

/**
 * What a run may reach: the sub-flows it may call and the elements its commands may touch.
 * A disabled limit is not enforced.
 */
data class FlowLimits(
    val flows: List<FlowSpec> = emptyList(),
    val elements: List<UiElement> = emptyList(),
    val isDisabled: Boolean = false,
)

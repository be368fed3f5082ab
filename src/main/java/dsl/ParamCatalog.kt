/*
 * Builds the shared parameter specs that command descriptors draw on, each made by calling toSpec
 * on a CommandProperties entry with a description and sometimes a default. Larger lists are built
 * by joining smaller ones: SELECTOR_PARAMS ends with RELATIVE_PARAMS, elementParams puts text in
 * front of SELECTOR_PARAMS, and pointParams appends point. Object properties initialize from top
 * to bottom, so each list must be declared after the lists it uses; cropMap alone is lazy and can
 * read CROP_PARAMS, which is declared below it.
 */
package dsl

/** Shared parameter building blocks used across command descriptors. */
object ParamCatalog {

    // ─── Enum value lists ───
    val directions = listOf("UP", "DOWN", "LEFT", "RIGHT")
    val platforms = listOf("Android", "iOS")

    // ─── Common parameters ───

    val COMMON_PARAMS = listOf(
        CommandProperties.optional.toSpec(
            default = "false",
            description = "A failure is reported as a warning and the flow continues",
        ),
        CommandProperties.retryOnFail.toSpec(
            description = "Run the command again up to this many times when it fails",
        ),
    )

    /**
     * Declared before SELECTOR_PARAMS because that list appends this one while the object
     * initializes; placed after it, this value would still be unset when read.
     */
    val RELATIVE_PARAMS = listOf(
        CommandProperties.below.toSpec(description = "Element lies below this anchor; nearest first"),
        CommandProperties.above.toSpec(description = "Element lies above this anchor; nearest first"),
        CommandProperties.leftOf.toSpec(description = "Element lies left of this anchor; nearest first"),
        CommandProperties.rightOf.toSpec(description = "Element lies right of this anchor; nearest first"),
        CommandProperties.containsChild.toSpec(description = "Element has a direct child matching this selector"),
        CommandProperties.siblingOf.toSpec(description = "Element shares a parent with an element matching this selector"),
    )

    /**
     * The relative anchor keys come after the plain selector keys because RELATIVE_PARAMS is
     * appended at the end.
     */
    val SELECTOR_PARAMS = listOf(
        CommandProperties.id.toSpec(description = "Resource id (Android) or accessibility identifier (iOS)"),
        CommandProperties.testTag.toSpec(description = "Compose test tag"),
        CommandProperties.containsText.toSpec(description = "Text the element contains"),
        CommandProperties.textRegex.toSpec(description = "Regex the element text matches"),
        CommandProperties.label.toSpec(description = "Accessibility label (content description) or a text field's label, placeholder or hint"),
        CommandProperties.className.toSpec(description = "Element class name"),
        CommandProperties.index.toSpec(description = "0-based index when several elements match"),
        CommandProperties.enabled.toSpec(description = "Match only enabled (true) or disabled (false) elements"),
        CommandProperties.clickable.toSpec(description = "Match only clickable (true) or non-clickable (false) elements"),
        CommandProperties.visible.toSpec(description = "Match only visible (true) or hidden (false) elements"),
        CommandProperties.childOf.toSpec(description = "Ancestor the element must be inside: its text, or a nested selector"),
        CommandProperties.excludeSubtreesUnder.toSpec(
            description = "Comma-separated class names whose descendants are ignored",
        ),
    ) + RELATIVE_PARAMS

    /**
     * The same ordering rule applies: SELECTOR_PARAMS must be set by now, and pointParams in turn
     * builds on this list.
     */
    val elementParams = listOf(
        CommandProperties.text.toSpec(description = "Element text"),
    ) + SELECTOR_PARAMS

    /**
     * The resulting order is text, then the selector keys, then the relative keys, with point as
     * the last entry.
     */
    val pointParams = elementParams + listOf(
        CommandProperties.point.toSpec(description = "Screen point \"x,y\" in pixels or \"50%,75%\", instead of an element"),
    )

    /**
     * Holds only the from key and is not joined with any other list here.
     */
    val gestureParams = listOf(
        CommandProperties.from.toSpec(description = "Element the gesture starts on: its text, or a nested selector"),
    )

    // ─── Crop parameters ───

    /** Maps element param name -> corresponding crop param name by convention. */
    val cropMap: Map<String, String> by lazy {
        // Lazy so that CROP_PARAMS, declared further down, is already set on first access; an
        // eager initializer would run before it is set.
        buildMap {
            // The element key is the crop name with its leading crop removed and its first letter
            // lowercased, so cropContainsText maps from containsText and cropIndex maps from
            // index; a name without that prefix is only lowercased.
            CROP_PARAMS.forEach { cp ->
                val elementKey = cp.name
                    .removePrefix("crop")
                    .replaceFirstChar { it.lowercaseChar() }
                // If two crop names reduce to the same element key, put keeps the later one.
                put(elementKey, cp.name)
            }
        }
    }

    val CROP_PARAMS = listOf(
        CommandProperties.cropText.toSpec(description = "Crop to the element with this text"),
        CommandProperties.cropContainsText.toSpec(description = "Crop to the element containing this text"),
        CommandProperties.cropTextRegex.toSpec(description = "Crop to the element whose text matches this regex"),
        CommandProperties.cropId.toSpec(description = "Crop to the element with this id"),
        CommandProperties.cropTestTag.toSpec(description = "Crop to the element with this test tag"),
        CommandProperties.cropClassName.toSpec(description = "Crop to the element with this class name"),
        CommandProperties.cropIndex.toSpec(description = "0-based index when several crop elements match"),
    )
}

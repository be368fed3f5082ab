package dsl

/** Reads selectors, targets and offsets from a command's values. */
object DeviceParser {

// Builds a selector from the selector keys. When fromZeroParam is set, the raw
// body (quotes stripped) fills bodyText and is the fallback for text; otherwise
// text is null.
fun parseDevice(raw: String, l: ConfigReader, fromZeroParam: Boolean = true): Selector {
    val rawExprParam = if(fromZeroParam) raw else null
    // A blank raw value gives null here, so a blank body never becomes bodyText or text.
    val bodyText = rawExprParam?.nonBlankOrNull()?.stripQuotes()
    // An explicit text key wins over bodyText. isEnabled and isClickable accept only exact "true"
    // or "false", and anything else becomes null. A non-numeric index is null too. For
    // excludeSubtreesUnder, "a, ,b" yields [a, b].
    val selectorValue: Selector = Selector(
        text        = if (fromZeroParam) l.read(CommandProperties.text) ?: bodyText else null,
        containsText = l.read(CommandProperties.containsText),
        textRegex   = l.read(CommandProperties.textRegex),
        id          = l.read(CommandProperties.id),
        testTag     = l.read(CommandProperties.testTag),
        className   = l.read(CommandProperties.className),
        isEnabled   = l.readText(CommandProperties.enabled)?.toBooleanStrictOrNull(),
        isClickable = l.readText(CommandProperties.clickable)?.toBooleanStrictOrNull(),
        childOf     = l.read(CommandProperties.childOf),
        visible     = l.readText(CommandProperties.visible)?.parseBoolean(),
        bodyText    = bodyText,
        index       = l.readText(CommandProperties.index)?.toIntOrNull(),
        label       = l.read(CommandProperties.label),
        excludeSubtreesUnder = l.read(CommandProperties.excludeSubtreesUnder)
            ?.takeIf { it.isNotBlank() }
            ?.split(",")
            ?.map { it.trim() }
            ?.filter { it.isNotEmpty() },
        below           = l.read(CommandProperties.below),
        above           = l.read(CommandProperties.above),
        leftOf          = l.read(CommandProperties.leftOf),
        rightOf         = l.read(CommandProperties.rightOf),
        containsChild   = l.read(CommandProperties.containsChild),
        siblingOf       = l.read(CommandProperties.siblingOf),
    )

    return selectorValue
}

// Crop selector from the crop keys. Null when none of the six crop selector
// fields (text, containsText, textRegex, id, testTag, className) is set.
fun parseFields(l: ConfigReader): Selector? {
    val text = l.read(CommandProperties.cropText)
    val containsText = l.read(CommandProperties.cropContainsText)
    val textRegex = l.read(CommandProperties.cropTextRegex)
    val id = l.read(CommandProperties.cropId)
    val testTag = l.read(CommandProperties.cropTestTag)
    val className = l.read(CommandProperties.cropClassName)
    val index = l.readText(CommandProperties.cropIndex)?.toIntOrNull()
    // index alone never makes the result non-null. It is kept only alongside one of the six
    // fields.
    val sel =  Selector(text, containsText, textRegex, id, testTag, className, index = index)
    return if (listOf(text, containsText, textRegex, id, testTag, className).any { it != null }) sel else null
}
// An explicit `point` value wins; else a raw body matching the pair pattern is
// used as the point. Otherwise the raw body is parsed as a selector target.
fun parseTarget(raw: String, l: ConfigReader): Point {
    val point = l.read(CommandProperties.point) ?: if (pairPattern.matches(raw.trim().stripQuotes())) raw else null
    if (point != null && point.isNotBlank()) {
        val coordinates = point.stripQuotes().split(",").map { it.trim() }
        // Any other split, such as "1,2,3", falls through to a selector built from raw, even when
        // point came from an explicit key.
        if (coordinates.size == 2) {
            return NamedTarget(coordinates[0], coordinates[1])
        }
    }
    return ElementTarget(parseDevice(raw, l))
}

// Optional target: null for a blank body whose keys are all swipe keys (or
// when there are no keys); otherwise the parsed target.
fun parseOptionalTarget(raw: String, l: ConfigReader): Point? {
    if (raw.isBlank()){
        // With no keys this is vacuously true. Any key outside SwipeUtils.names sends the blank
        // body on to parseTarget.
        val isOnlySwipeRelatedParams = l.keys.all{ SwipeUtils.names.contains(it)}
        if (isOnlySwipeRelatedParams){
            return null
        }
    }
    return parseTarget(raw, l)
}


// Offset from the x/y keys; a missing axis is 0, null when both are missing.
fun parseRange(l: ConfigReader): TapOffset? {
    val x = l.readText(CommandProperties.offsetX)?.toIntOrNull()
    val y = l.readText(CommandProperties.offsetY)?.toIntOrNull()
    // For example, only x=5 gives TapOffset(5, 0). A non-numeric value counts as missing.
    return if (x == null && y == null) null else TapOffset(x ?: 0, y ?: 0)
}

// Comma-separated value list; empty entries become null and keep their slot.
fun splitCommaList(raw: String): List<String?> =
    raw.stripQuotes().split(",").map { it.trim().ifEmpty { null } }
}

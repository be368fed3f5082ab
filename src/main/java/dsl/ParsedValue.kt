package dsl

/**
 * Shape of one raw option value; ConfigReader throws when the shape doesn't fit the option's kind.
 */
sealed interface ParsedValue {

    data class Text(val value: String) : ParsedValue

    data class Element(val selector: Selector) : ParsedValue

    data class Entries(val values: Map<String, String>) : ParsedValue

    data class Items(val values: List<String>) : ParsedValue
}

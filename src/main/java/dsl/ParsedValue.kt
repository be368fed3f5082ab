/*
 * Closed set of value shapes stored per key, which ConfigReader checks before converting.
 */
package dsl

sealed interface ParsedValue {

    data class TextValue(val value: String) : ParsedValue

    data class ElementValue(val selector: Selector) : ParsedValue

    data class ArgsValue(val values: Map<String, String>) : ParsedValue

    data class ItemsValue(val values: List<String>) : ParsedValue
}

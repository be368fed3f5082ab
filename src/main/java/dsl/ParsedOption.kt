/*
 * Captures a DsCall's subject, keys, options, anchors and flags under a given option name, as
 * read-only properties.
 */
package dsl

class ParsedOption(name: String, call: DsCall) {
    val name: String = name
    val kind: SelectorRole = call.subject
    val value: String? = call.valueKey?.key
    val params: Map<String, String> = call.options
    val optionNames: Set<String> = call.anchors
    val repeatable: Boolean = call.upper
    val optional: Boolean = call.subjectOptional
    val defaultValue: String? = call.secondValueKey?.key

    /**
     * True only for a VALUE option whose value key is itself among optionNames; a null value gives
     * false.
     */
    val isNamedValueOption: Boolean
        get() = kind == SelectorRole.VALUE && value in optionNames
}

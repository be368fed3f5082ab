/*
 * Either edited sources with a call count, or a refusal reason.
 */
package dsl

sealed interface DsResult {
    data class Edits(val sources: Map<String, String>, val calls: Int) : DsResult
    data class Refused(val reason: String) : DsResult
}

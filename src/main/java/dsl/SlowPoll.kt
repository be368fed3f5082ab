/*
 * Value record with flow, command and step ids, an optional line, pollMs and an optional unit.
 */
package dsl

data class SlowPoll(val flowId: String, val commandId: String, val step: String, val line: Int?, val pollMs: Long, val unit: String? = null)

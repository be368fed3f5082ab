/*
 * The four ways a run can end, as reported in FlowOutcome.
 */
package dsl

enum class FlowStatus { PASSED, FAILED, TIMED_OUT, CANCELLED }

package dsl

/**
 * A selector function for the reference docs: its name, an example argument, what it selects, and
 * whether it is a member (a modifier written after an element, `.index(0)`).
 */
data class ApiMember(val name: String, val signature: String, val returnType: String, val isMember: Boolean)

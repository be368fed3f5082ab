package dsl

/** A named value or function of the DSL for the reference docs: its name, what it takes and what it gives. */
data class CommandSpec2(val name: String, val argument: String, val description: String)

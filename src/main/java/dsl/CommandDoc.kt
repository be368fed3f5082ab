package dsl

import ge.devtool.app.e2e.engine.ds.DsOptionDoc

/** A command's documentation: its argument hint, its options and an example. */
class CommandDoc(
    val name: String,
    /** What goes in the parentheses. */
    val argumentHint: String?,
    val options: List<DsOptionDoc>,
    val example: String,
    val description: String? = null,
)

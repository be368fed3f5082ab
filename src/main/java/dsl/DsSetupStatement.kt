package dsl

/** A setup statement's text and the index of the line it came from. */
data class DsSetupStatement(val lineIndex: Int, val text: String)

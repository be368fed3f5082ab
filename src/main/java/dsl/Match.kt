package dsl

/** A call found in a file: the file, its line and the line's text. */
data class Match(val file: String, val line: Int, val text: String)

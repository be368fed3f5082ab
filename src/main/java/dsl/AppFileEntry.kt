package dsl

/**
 * One file: its path and its last-modified time as whole seconds since the Unix epoch.
 */
data class AppFileEntry(
    val path: String,
    val modifiedEpochSeconds: Long,
)

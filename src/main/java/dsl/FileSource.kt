package dsl

/**
 * A file for `pushFile` to put on the device as [fileName]: a host file at [path], or else a new
 * file holding [content]. [appId] names the app whose folder gets it on iOS.
 */
data class FileSource(
    val fileName: String,
    val content: String? = null,
    val path: String? = null,
    val appId: String? = null,
)

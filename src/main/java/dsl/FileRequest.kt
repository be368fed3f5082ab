package dsl

import kotlinx.serialization.Serializable

/**
 * The file a file command works on, in an app's [folder]: a fixed [path], or else the newest file
 * whose name matches [pattern]. [appId] null means the flow's app.
 */
@Serializable
data class FileRequest(
    val path: String? = null,
    val pattern: String? = null,
    val folder: FileFolder = FileFolder.FILES,
    val appId: String? = null,
) {
    /** `'log.txt'`, or `matching 'log-.*'` for a pattern. */
    fun describeTarget(): String = path?.let { "'$it'" } ?: "matching '$pattern'"

    /** The request with `${name}` variables substituted in its texts. */
    fun resolve(variables: Map<String, String>): FileRequest = copy(
        path = path?.let { resolveVariables(it, variables) },
        pattern = pattern?.let { resolveVariables(it, variables) },
        appId = appId?.let { resolveVariables(it, variables) },
    )
}

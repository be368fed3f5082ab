/*
 * Abstracts the host's access to app files on the device. FileOperations calls it with an app id,
 * a folder and a path relative to that folder, and readText returns null to mean the file is
 * absent.
 */
package dsl

/**
 * The app's storage on the device, handed in by the host through [EngineConfig.fileStore]. Paths
 * are relative to the app's [FileFolder].
 */
interface FileStore {
    fun listFiles(appId: String, folder: FileFolder): List<AppFileEntry>

    /** The file's text; null when there is no such file. */
    fun readText(appId: String, folder: FileFolder, path: String): String?

    fun writeText(appId: String, folder: FileFolder, path: String, text: String)

    fun appendText(appId: String, folder: FileFolder, path: String, text: String)

    fun deleteFile(appId: String, folder: FileFolder, path: String)

    companion object {
        /** True for a relative path without empty, `.` or `..` parts, which can't leave its folder. */
        fun isSafeRelative(path: String): Boolean {
            // Backslashes count as separators too, so a..b written with backslashes is refused. An
            // empty path splits into one blank part and is refused, as is a path with a leading,
            // trailing or doubled slash.
            val parts = path.replace('\\', '/').split('/')
            return parts.none { it.isBlank() || it == "." || it == ".." }
        }
    }
}

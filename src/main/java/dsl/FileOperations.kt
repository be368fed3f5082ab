package dsl

import ge.devtool.app.e2e.engine.E2eExecutionException

/**
 * Read and change files in an app's [FileFolder], on top of [FileStore]. Text written by a
 * step can't be over 64 KB.
 */
class FileOperations(
    private val storage: FileStore,
    private val appId: String
) {

    /** The matching file's name and its content. */
    fun readFile(command: FileRequest): Pair<String, String> {
        // The error lists up to 20 of the folder's files so a wrong name or pattern can be spotted
        // in the log.
        val fileName = findFile(command)
            ?: throw E2eExecutionException(
                "read: no file ${command.describeTarget()} in $appId's ${command.folder.label} " +
                    "folder. It holds: ${describeFolder(command.folder)}"
            )
        // A null from readText gets the same message as a file that was never listed.
        val content = storage.readText(appId, command.folder, fileName)
            ?: throw E2eExecutionException(
                "read: no file ${command.describeTarget()} in $appId's ${command.folder.label} " +
                    "folder. It holds: ${describeFolder(command.folder)}"
            )
        return fileName to content
    }

    /** Whether a matching file is in the folder; errors only on a bad target. */
    fun exists(command: FileRequest): Boolean = findFile(command) != null

    /** Change or check a file; returns a short summary for the result line. */
    fun perform(command: FileRequest, operation: FileOperation, text: String?): String {
        // Size is checked before any lookup or write, so oversized text fails every operation,
        // even CLEAR and DELETE, which ignore it.
        if (text != null) checkTextSize(text)
        val existing = findFile(command)

        return when (operation) {
            FileOperation.CREATE -> {
                // Creating a file that already matches is not an error and leaves its content
                // untouched.
                if (existing != null) return "${command.describeTarget()} already exists"
                storage.writeText(appId, command.folder, requireName(command), "")
                "created ${command.describeTarget()}"
            }

            FileOperation.WRITE -> {
                // Overwrites the matched file, or creates one at the given path; null text writes
                // an empty file.
                val name = existing ?: requireName(command)
                storage.writeText(appId, command.folder, name, text.orEmpty())
                "wrote ${existing ?: command.describeTarget()}"
            }

            FileOperation.APPEND -> {
                val name = existing ?: requireName(command)
                storage.appendText(appId, command.folder, name, text.orEmpty())
                "appended to ${existing ?: command.describeTarget()}"
            }

            FileOperation.CLEAR -> {
                // Clearing or deleting a missing file is a no-op with a summary, not an error.
                if (existing == null) "${command.describeTarget()} doesn't exist, nothing to clear"
                else {
                    storage.writeText(appId, command.folder, existing, "")
                    "cleared $existing"
                }
            }

            FileOperation.DELETE -> {
                if (existing == null) "${command.describeTarget()} doesn't exist, nothing to delete"
                else {
                    storage.deleteFile(appId, command.folder, existing)
                    "deleted $existing"
                }
            }
        }
    }

    /**
     * Return the matching file's name, or null if none is there; errors on a bad target.
     */
    private fun findFile(command: FileRequest): String? {
        val files = storage.listFiles(appId, command.folder)
        // A given path is matched exactly and the pattern is then ignored; the path is checked
        // before matching.
        command.path?.let { given ->
            checkRelativePath(given)
            return if (files.any { it.path == given }) given else null
        }
        val pattern = command.pattern ?: ""
        val regex = compileRegex(pattern)
        // Match the full name, and failing that the base name too.
        val matching = files.filter { file ->
            regex.matches(file.path) || regex.matches(file.path.substringAfterLast('/'))
        }
        // Of several matches the most recently modified wins; on equal times the greater path
        // wins, so a.log and b.log give b.log.
        return matching.maxWithOrNull(compareBy<AppFileEntry> { it.modifiedEpochSeconds }.thenBy { it.path })?.path
    }

    /** File name for a change operation; a pattern alone can't name a new file. */
    private fun requireName(command: FileRequest): String = command.path
        ?: throw E2eExecutionException(
            "no file ${command.describeTarget()} in $appId's ${command.folder.label} " +
                "folder to change. It holds: ${describeFolder(command.folder)}"
        )

    private fun checkTextSize(text: String) {
        // The limit counts UTF-8 bytes, not characters; exactly 65536 bytes still passes.
        if (text.encodeToByteArray().size > MAX_FILE_CHANGE_BYTES) {
            throw E2eExecutionException(
                "file: the text is over ${MAX_FILE_CHANGE_BYTES / 1024} KB; a step writes less than that"
            )
        }
    }

    private fun describeFolder(folder: FileFolder): String {
        val names = storage.listFiles(appId, folder).map { it.path }.sorted()
        if (names.isEmpty()) return "nothing"
        // With 23 files this shows the first 20 sorted names, then "and 3 more".
        val shown = names.take(20).joinToString()
        return if (names.size > 20) "$shown and ${names.size - 20} more" else shown
    }

    private companion object {
        /**
         * 64 KB; the error message divides by 1024 to print 64.
         */
        const val MAX_FILE_CHANGE_BYTES = 65536
    }
}

/*
 * Gives a caller's push function a real file. That file is either the existing file at the
 * source's path or a temporary file written from the source's inline content.
 */
package dsl

import ge.devtool.app.e2e.engine.E2eExecutionException

import java.io.File
import java.nio.file.Files

object FilePusher {

    fun <T> push(file: FileSource, push: (File) -> T): T {
        val path = file.path
        if (path != null) {
            val source = File(path).absoluteFile
            if (!source.isFile) throw E2eExecutionException("pushFile: no file at ${source.path}")
            return push(source)
        }
        // Without a path, null content becomes an empty file in a fresh temp directory. The
        // finally block deletes that directory after push returns or throws, so push must not keep
        // using the file.
        val tempDir = Files.createTempDirectory("devtool-push-file").toFile()
        return try {
            val written = File(tempDir, file.fileName)
            written.writeText(file.content.orEmpty())
            push(written)
        } finally {
            tempDir.deleteRecursively()
        }
    }
}

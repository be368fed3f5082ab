// Stand-in for the app's storage on the device: keeps each app's folders in memory.
package stubs

import dsl.AppFileEntry
import dsl.FileFolder
import dsl.FileStore

class StubFileStore : FileStore {
    private class Stored(var text: String, var modified: Long)

    private val folders = mutableMapOf<Pair<String, FileFolder>, MutableMap<String, Stored>>()

    private fun folder(appId: String, folder: FileFolder) = folders.getOrPut(appId to folder) { linkedMapOf() }

    private fun now() = System.currentTimeMillis() / 1000

    override fun listFiles(appId: String, folder: FileFolder) =
        folder(appId, folder).map { (path, file) -> AppFileEntry(path, file.modified) }

    override fun readText(appId: String, folder: FileFolder, path: String) = folder(appId, folder)[path]?.text

    override fun writeText(appId: String, folder: FileFolder, path: String, text: String) {
        folder(appId, folder)[path] = Stored(text, now())
    }

    override fun appendText(appId: String, folder: FileFolder, path: String, text: String) {
        val file = folder(appId, folder).getOrPut(path) { Stored("", now()) }
        file.text += text
        file.modified = now()
    }

    override fun deleteFile(appId: String, folder: FileFolder, path: String) {
        folder(appId, folder).remove(path)
    }
}

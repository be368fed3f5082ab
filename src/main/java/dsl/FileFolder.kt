/*
 * Names the storage areas a file step can address, using their DS spelling.
 */
package dsl

import kotlinx.serialization.Serializable

/** Where in an app's storage a file is: files is Android's files/ and iOS's Documents/. */
@Serializable
enum class FileFolder(val value: String) {
    FILES("files"),
    CACHE("cache"),
    DATA("data"),
    EXTERNAL("external");

    /** The name shown in messages; the same as [value]. */
    val label: String get() = value

    companion object {
        /**
         * Trims and ignores case, so " Cache " finds CACHE; an unknown name gives null.
         */
        fun find(name: String): FileFolder? = entries.firstOrNull { it.value.equals(name.trim(), ignoreCase = true) }
    }
}

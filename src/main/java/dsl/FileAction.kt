/*
 * Lists the file changes a step can make and maps DS text to them. takesText marks the actions
 * that need the step's text, which are write and append. find accepts either the method name or
 * the enum name, e.g. write or WRITE, while byName accepts only the method name; both give null
 * for anything else.
 */
package dsl

import kotlinx.serialization.Serializable

/**
 * A change to a file: `file(…).createIfNotExists()`, `.write(text)`, `.append(text)`, `.clear()`
 * or `.delete()`. [value] is the method's name and the `change` option's value.
 */
@Serializable
enum class FileAction(val value: String, val takesText: Boolean) {
    CREATE("createIfNotExists", false),
    WRITE("write", true),
    APPEND("append", true),
    CLEAR("clear", false),
    DELETE("delete", false);

    /** The name shown in messages; the same as [value]. */
    val label: String get() = value

    companion object {
        /** The action for a `change` value, given as its [value] or as its enum name. */
        fun find(name: String): FileAction? = entries.firstOrNull { it.value == name || it.name == name }

        /** The action for a chained method name, e.g. `append`. */
        fun byName(name: String): FileAction? = entries.firstOrNull { it.value == name }

        fun all(): List<FileAction> = entries
    }
}

/** The operation FileOperations performs; the same enum. */
typealias FileOperation = FileAction

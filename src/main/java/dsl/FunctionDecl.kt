/*
 * Describes a declared DS function and derives the names used to call it, to scope it and to tell
 * its overloads apart.
 */
package dsl

/**
 * A `fun` of a functions file. [owner] is the file's `scope(…)` name, or null; [line] is the line
 * of `fun`, [startLine] the line of the body's `{`, and [bodyOffset] the offset just past it.
 */
data class FunctionDecl(
    val owner: String?,
    val name: String,
    val params: List<FunctionParam>,
    val body: String,
    val fileName: String,
    val line: Int,
    val startLine: Int,
    val bodyOffset: Int,
) {
    /**
     * Keeps declaration order and drops repeated names. key sorts the names, so fun f(a, b) and
     * fun f(b, a) share the key f(a, b) and clash.
     */
    val paramNames: Set<String> get() = params.mapTo(linkedSetOf()) { it.name }

    /** The scope it is declared in, or for a file without `scope(…)`, the file. */
    val scope: String get() = owner ?: fileName

    /** The name as a call writes it, with the parameter names. */
    val description: String get() = (owner?.let { "$it." } ?: "") + "$name(${params.joinToString { it.name }})"

    /** Overloads differ by their parameter names, so two declarations with one key clash. */
    val key: String get() = (owner?.let { "$it." } ?: "") + "$name(${paramNames.sorted().joinToString()})"
}

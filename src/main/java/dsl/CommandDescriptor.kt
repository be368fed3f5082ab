package dsl

/** Complete runtime description of a command: its params plus composition hints. */
data class CommandDescriptor(
    val name: String,
    val category: String,
    val description: String,
    val params: List<ParamDescriptor>,
    /** Keys that cannot be combined; each group means at most one may be set. */
    val mutuallyExclusiveGroups: List<Set<String>>,
    /** A minimal, copy-ready form of the command. */
    val snippet: String,
    /** Key that accepts a bare scalar value. */
    val scalarHint: String?,
    /** Catch-all key accepting arbitrary entries. */
    val otherKeys: String?,
) {
    /**
     * Holds every name and alias together; as a set, a key shared by two params appears once.
     */
    val allKeys: Set<String> by lazy {
        buildSet {
            params.forEach { p -> add(p.name); addAll(p.aliases) }
        }
    }

    /**
     * Returns the first param whose name or alias equals the key, or null when none matches.
     */
    fun findParam(key: String): ParamDescriptor? =
        params.find { it.name == key || key in it.aliases }
}

/*
 * The four parameter types a function declaration can name, each with its written label.
 */
package dsl

/** The type of a function parameter, written after its name: `user: string`. */
enum class ParamKind(val label: String) {
    BOOLEAN("boolean"),
    STRING("string"),
    NUMBER("number"),
    DURATION("duration");

    companion object {
        /**
         * Matching ignores case, so `String` gives STRING. An unknown label gives null.
         */
        fun fromLabel(label: String): ParamKind? = entries.firstOrNull { it.label.equals(label, ignoreCase = true) }
    }
}

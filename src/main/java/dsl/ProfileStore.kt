/*
 * Builds the regexes for each form of an `@` reference and pulls the profile name out of a keyless
 * `@profile.<name>`.
 */
package dsl

/** The forms of an `@` param reference, and the profile a `@profile.<name>` reference names. */
object ProfileStore {
    /**
     * An identifier made of ASCII only: a letter or underscore first, then letters, digits or
     * underscores.
     */
    private const val NAME = "[A-Za-z_][A-Za-z0-9_]*"

    /** `@profile.<name>.<key>` */
    fun completeReference(): Regex = Regex("@profile\\.($NAME)\\.$NAME")

    /** `@profile.<name>`, without the key. */
    fun keylessReference(): Regex = Regex("@profile\\.($NAME)")

    /** `@app.<key>` */
    fun appReference(): Regex = Regex("@app\\.$NAME")

    /** `@key` */
    fun keyReference(): Regex = Regex("@$NAME")

    /** The profile named by a `@profile.<name>` reference, or null for any other text. */
    fun find(reference: String): String? = keylessReference().matchEntire(reference)?.groupValues?.get(1)

    fun resolveProfile(rawValue: String): String? = find(rawValue.trim())
}

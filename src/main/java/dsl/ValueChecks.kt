/*
 * Judges by shape alone whether a value looks like a secret.
 */
package dsl

/** Checks on values a step hands back to the flow. */
object ValueChecks {
    private val jwt = Regex("""^[A-Za-z0-9_-]{8,}\.[A-Za-z0-9_-]{8,}\.[A-Za-z0-9_-]{8,}$""")
    /**
     * isSecret also requires a digit and a letter, so thirty a's in a row don't count.
     */
    private val token = Regex("""^[A-Za-z0-9+/_=-]{24,}$""")

    /** True for a value that looks like a token or key: a JWT, or a long run mixing letters and digits. */
    fun isSecret(value: String): Boolean =
        jwt.matches(value) || (token.matches(value) && value.any(Char::isDigit) && value.any(Char::isLetter))
}

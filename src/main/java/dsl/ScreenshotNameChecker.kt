package dsl

/** Validates screenshot names and gives the key they are tracked under. */
internal object ScreenshotNameChecker {
    /**
     * Must match the whole name, 1 to 100 characters.
     */
    private val NAME = Regex("[A-Za-z0-9._-]{1,100}")
    // Device names Windows reserves, with or without an extension.
    private val RESERVED = Regex("(con|prn|aux|nul|com[1-9]|lpt[1-9])(\\..*)?", RegexOption.IGNORE_CASE)

    /**
     * Returns the message for the first rule broken. For example, "CON.png" fails only the
     * reserved rule.
     */
    fun checkName(name: String): String? =
        if (!NAME.matches(name)) "\"$name\" can't name a screenshot: use letters, digits, '.', '_' and '-' (at most 100)"
        else if (name.startsWith(".")) "\"$name\" can't name a screenshot: it starts with '.'"
        else if (RESERVED.matches(name)) "\"$name\" can't name a screenshot: Windows reserves it"
        else null

    /** The case-insensitive key under which a name is tracked in `checkedNames`. */
    fun normalize(name: String): String = name.lowercase()
}

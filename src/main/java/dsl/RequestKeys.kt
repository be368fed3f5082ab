package dsl

/**
 * The Request keys from Profiles, handed in by the host through [EngineConfig.requestKeys]:
 * `waitForValue` reads a key again at each interval.
 */
interface RequestKeys {
    /** The key's value now; null when it has none. */
    fun read(key: String): String?
}

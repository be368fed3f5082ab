/*
 * Serializable platform choice, which decides among other things which app id launchApp uses.
 */
package dsl

import kotlinx.serialization.Serializable

/** The device platform a flow runs on. */
@Serializable
enum class Platform {
    ANDROID, IOS;

    /**
     * Compares against the enum names after trimming, so " IOS " gives IOS.
     */
    companion object {
        /** `android` or `ios`, in any case; null for any other name. */
        fun fromName(name: String): Platform? = entries.firstOrNull { it.name.equals(name.trim(), ignoreCase = true) }
    }
}

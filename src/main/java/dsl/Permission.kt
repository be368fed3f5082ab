/*
 * Serializable two-way permission setting, carrying both the text setPermissions writes and the
 * word a condition compares against.
 */
package dsl

import kotlinx.serialization.Serializable

/**
 * A permission's setting: granted or denied. setPermissions writes it as `true`/`false`
 * ([value]), and an `if` condition compares it as `allowed`/`denied` ([state]).
 */
@Serializable
enum class Permission(val value: String, val state: String) {
    GRANT("true", "allowed"),
    DENY("false", "denied");

    /**
     * Both lookups trim and lower-case the input, so " TRUE " gives GRANT and "Allowed" gives
     * GRANT; any other text gives null.
     */
    companion object {
        /** The setting written in setPermissions or launchApp: `true` or `false`. */
        fun fromValue(value: String): Permission? = entries.firstOrNull { it.value == value.trim().lowercase() }

        /** The state named in a condition: `allowed` or `denied`. */
        fun parse(text: String): Permission? = entries.firstOrNull { it.state == text.trim().lowercase() }
    }
}

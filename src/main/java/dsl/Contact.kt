package dsl

import kotlinx.serialization.Serializable

/** A contact added to the device's address book. */
@Serializable
data class Contact(
    val name: String,
    val phone: String? = null,
    val email: String? = null,
)

package dsl

data class E2eTapInterception(
    val texts: String,
    val cancelable: Boolean?
)

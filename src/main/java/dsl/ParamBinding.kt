package dsl

/** A script parameter: the [values] bound to it and its [name]. */
private class ParamBinding(val values: ArgSpec<String>, val name: String)

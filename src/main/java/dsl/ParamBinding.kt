package dsl

/** A script parameter: the [property] bound to it and its [description]. */
internal class ParamBinding(val property: OptionDef<String>, val description: String)

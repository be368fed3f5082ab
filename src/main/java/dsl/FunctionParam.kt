package dsl

/** Параметр функции: имя, тип и необязательное значение по умолчанию. */
data class FunctionParam(val name: String, val type: ParamKind, val default: String?)

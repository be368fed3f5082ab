package dsl

/** An operand: a numeric [Num.value] with its optional entered text, or a string. */
sealed interface Operand {

    /**
     * The entered text is kept so display can show exactly what was typed rather than the
     * quantity's own form.
     */
    data class Num(val value: Quantity, val text: String? = null) : Operand {

        /** The entered text if there is one, else the quantity's own display form. */
        override val displayText: String get() = text ?: value.display()
    }

    data class Str(val value: String) : Operand {

        /** Strings display as stored. */
        override val displayText: String get() = value
    }

    /** How the operand is displayed. */
    val displayText: String
}

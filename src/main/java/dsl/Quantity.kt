/*
 * Wraps BigDecimal so that flow arithmetic stays exact, except for division, and so that numbers
 * print without exponents or trailing zeros.
 */
package dsl

import java.math.BigDecimal
import java.math.MathContext

/** An exact decimal number, as flows compute and display them. */
class Quantity private constructor(private val value: BigDecimal) : Comparable<Quantity> {

    operator fun plus(other: Quantity) = Quantity(value + other.value)

    operator fun minus(other: Quantity) = Quantity(value - other.value)

    operator fun times(other: Quantity) = Quantity(value * other.value)

    /**
     * Rounds to 16 significant digits (DECIMAL64), so 1 / 3 gives 0.3333333333333333. A zero
     * divisor throws ArithmeticException.
     */
    operator fun div(other: Quantity) = Quantity(value.divide(other.value, MathContext.DECIMAL64))

    /**
     * Checks the sign, so 0.00 counts as zero too.
     */
    fun isZero(): Boolean = value.signum() == 0

    fun toDouble(): Double = value.toDouble()

    override fun compareTo(other: Quantity): Int = value.compareTo(other.value)

    /**
     * Equality ignores scale, so 2.5 equals 2.50. hashCode strips trailing zeros so that it agrees
     * with this.
     */
    override fun equals(other: Any?): Boolean = other is Quantity && compareTo(other) == 0

    override fun hashCode(): Int = value.stripTrailingZeros().hashCode()

    /** Without trailing zeros or exponent: 2.50 shows as 2.5, 1E+3 as 1000. */
    fun display(): String = if (isZero()) "0" else value.stripTrailingZeros().toPlainString()

    override fun toString(): String = display()

    /**
     * parse accepts only plain decimals. There is no exponent, plus sign or bare leading dot, so
     * "1e3" and ".5" both give null.
     */
    companion object {
        /** A plain decimal such as `-12.5`, or null. */
        fun parse(text: String): Quantity? =
            if (text.matches(Regex("-?[0-9]+(\\.[0-9]+)?"))) Quantity(BigDecimal(text)) else null
    }
}

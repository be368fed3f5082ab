/*
 * Holds three Long values, read as first, second and third.
 */
package dsl

class LongTriple(val first: Long, val second: Long, val third: Long)

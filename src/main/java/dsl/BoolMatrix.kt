/*
 * Holds a grid of flags; isSet reads cells by row y, then column x.
 */
package dsl

class BoolMatrix(val size: Int, private val cells: Array<BooleanArray>) {
    fun isSet(x: Int, y: Int) = cells[y][x]
}

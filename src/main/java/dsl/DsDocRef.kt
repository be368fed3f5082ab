/*
 * Pairs a CommandSpec2 document with a label.
 */
package dsl

class DsDocRef(val doc: CommandSpec2, val label: String)

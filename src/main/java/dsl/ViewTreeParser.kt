/*
 * Turns a recorded JSON view tree into ScriptNode values by recursing into children, tolerating
 * missing or malformed parts instead of failing.
 */
package dsl

import ge.devtool.app.devicehierarchy.UiBounds
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.intOrNull

/** Reads the view tree of a recorded event: `{attribute: value, bounds: [l,t,r,b], children: [...]}`. */
object ViewTreeParser {

    fun parse(node: JsonObject): ScriptNode {
        // Only primitive values become attributes, JsonNull included as the text null; the bounds
        // and children arrays drop out.
        val attributes = node.filterValues { it is JsonPrimitive }
            .mapValues { (it.value as JsonPrimitive).content }
        // Non-integer entries are dropped first, so [0,0,100] gives null bounds but [0,"a",0,1,2]
        // yields four values.
        val bounds = (node["bounds"] as? JsonArray)
            ?.mapNotNull { (it as? JsonPrimitive)?.intOrNull }
            ?.takeIf { it.size == 4 }
            ?.let { UiBounds(it[0], it[1], it[2], it[3]) }
        val children = (node["children"] as? JsonArray)
            ?.mapNotNull { it as? JsonObject }
            ?.map { parse(it) }
            .orEmpty()
        return ScriptNode(attributes, bounds, children)
    }
}

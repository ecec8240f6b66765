package dev.brirenia.sandbox

/** A node positioned in graph space (mutated in place by the layout). */
class GraphNode(val id: String, val label: String, val detail: String, val typeKey: String) {
    /**
     * All zero until the layout mutates them in place.
     */
    var x = 0f
    var y = 0f
    var vx = 0f
    var vy = 0f
    var deg = 0
}

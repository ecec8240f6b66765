/*
 * A labelled canvas node, which may name a parent node by id and carry a colour.
 */
package dev.brirenia.sandbox

data class CvNode(
    val id: String, val x: Float, val y: Float,
    val label: String, val parentId: String?,
    val colorHex: String?,
)

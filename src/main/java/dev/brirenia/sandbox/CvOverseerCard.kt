/*
 * A titled overseer card at a canvas position, with an optional column.
 */
package dev.brirenia.sandbox

data class CvOverseerCard(val title: String, val column: String?, val x: Float, val y: Float)

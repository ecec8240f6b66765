/*
 * Places the card with the given id at a canvas position.
 */
package dev.brirenia.sandbox

data class CvCardPin(val cardId: Int, val x: Float, val y: Float)

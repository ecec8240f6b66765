/*
 * One named canvas as fetched, with each kind of element kept in its own list.
 */
package dev.brirenia.sandbox

data class CanvasView(
    val name: String,
    val panels: List<CvPanel>,
    val sections: List<CvSection>,
    val overseerCards: List<CvOverseerCard>,
    val cardPins: List<CvCardPin>,
    val bubbles: List<CvBubble>,
    val nodes: List<CvNode>,
)

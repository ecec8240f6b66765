package dev.brirenia.sandbox

/**
 * The actions list may be empty, leaving a bubble with only its message.
 */
data class CvBubble(
    val x: Float, val y: Float,
    val message: String,
    val actions: List<CvBubbleAction>,
)

/** One answer a bubble offers: [label] is shown, [value] is sent. */
data class CvBubbleAction(val label: String, val value: String)

/*
 * Tells which kind of canvas element a hit landed on, carrying that element itself.
 */
package dev.brirenia.sandbox

sealed class CvHit {
    data class Panel(val p: CvPanel) : CvHit()
    data class OCard(val c: CvOverseerCard) : CvHit()
    data class Bubble(val b: CvBubble) : CvHit()
    data class Node(val n: CvNode) : CvHit()
}

package dev.brirenia.sandbox

/** A panel placed at (x, y), optionally tied to a session. */
data class CvPanel(val id: String, val x: Float, val y: Float,
                   val type: String, val sessionId: String?)

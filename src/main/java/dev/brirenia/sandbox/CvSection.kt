package dev.brirenia.sandbox

/** A labelled rectangular region. */
data class CvSection(val x: Float, val y: Float, val w: Float, val h: Float, val label: String)

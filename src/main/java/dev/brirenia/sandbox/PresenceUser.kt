/*
 * Holds one viewer decoded from a presence frame; x and y are null when the frame has no cursor
 * object.
 */
package dev.brirenia.sandbox

data class PresenceUser(val id: String, val name: String, val colorHex: String?, val x: Float?, val y: Float?)

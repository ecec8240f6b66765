package dev.brirenia.sandbox

/**
 * Role is any string and is never checked.
 */
internal data class ChatMsg(val role: String, val text: String)

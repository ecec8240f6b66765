package dev.brirenia.sandbox

/**
 * Visible only in this file; role is any string and is never checked.
 */
private data class ChatMsg(val role: String, val text: String)

package dev.brirenia.sandbox

/** One completed overseer interaction: what was sent, what came back. */
data class OverseerTurn(
    val userText: String,
    val overseerText: String?,
    val username: String,
)

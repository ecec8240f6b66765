package dev.brirenia.sandbox

/** Fire-and-forget: wraps the user gesture into a text message
 *  (`[User clicked: X] in view: T` / `[User toggled: X]`) and
 *  sends it to the overseer. Best-effort: failures are ignored. */
suspend fun reportAction(api: SandboxApi, action: String, title: String) {
    try {
        val body = when {
            // Toggle messages carry only the text after the "toggle:" prefix and omit the view
            // title; other actions include it.
            action.startsWith("toggle:") ->
                "[User toggled: ${action.removePrefix("toggle:")}]"
            else ->
                "[User clicked: $action] in view: $title"
        }
        api.overseerSend(body)
    } catch (_: Exception) {
        // Ignored on purpose; a lost action is not reported to the user.
    }
}

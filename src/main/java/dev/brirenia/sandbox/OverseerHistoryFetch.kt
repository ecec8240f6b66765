/*
 * Fetches the overseer turn history by delegating to the given SandboxApi.
 */
package dev.brirenia.sandbox

internal fun overseerHistoryFetch(api: SandboxApi): List<OverseerTurn> = api.overseerHistory()

/*
 * Fetches sessions first, then projects, and returns both as one pair.
 */
package dev.brirenia.sandbox

internal fun sandboxRefreshPair(api: SandboxApi): Pair<
    List<SbSession>,
    List<SbProject>,
> =
        api.listSessions() to api.listProjects()

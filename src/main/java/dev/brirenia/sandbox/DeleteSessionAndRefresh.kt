package dev.brirenia.sandbox

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal suspend fun deleteSessionAndRefresh(
    api: SandboxApi, s: SbSession, scope: CoroutineScope, loading: MutableState<Boolean>,
    error: MutableState<String?>, sessions: MutableState<List<SbSession>>, projects: MutableState<List<SbProject>>,
) { try { withContext(Dispatchers.IO) { api.deleteSession(s.id) } } catch (e: Exception) { error.value = e.message ?: e.toString(); return }; refresh(scope, loading, error, api, sessions, projects) }

/** Reloads sessions and projects off the main thread; a failure's message goes to [error]. */
internal fun refresh(
    scope: CoroutineScope, loading: MutableState<Boolean>, error: MutableState<String?>, api: SandboxApi,
    sessions: MutableState<List<SbSession>>, projects: MutableState<List<SbProject>>,
) {
    scope.launch {
        loading.value = true; error.value = null
        try {
            val (s, p) = withContext(Dispatchers.IO) { sandboxRefreshPair(api) }
            sessions.value = s; projects.value = p
        } catch (e: Exception) { error.value = e.message }
        loading.value = false
    }
}

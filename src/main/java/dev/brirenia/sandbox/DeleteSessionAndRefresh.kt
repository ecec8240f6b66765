package dev.brirenia.sandbox

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private suspend fun deleteSessionAndRefresh(
    api: SandboxApi, s: SbSession, scope: CoroutineScope, loading: MutableState<Boolean>,
    error: MutableState<String?>, sessions: MutableState<List<SbSession>>, projects: MutableState<List<SbProject>>,
) { try { withContext(Dispatchers.IO) { api.deleteSession(s.id) } } catch (_: Exception) {}; refresh(scope, loading, error, api, sessions, projects) }

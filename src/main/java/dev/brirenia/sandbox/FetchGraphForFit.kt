package dev.brirenia.sandbox

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Fetches the per-tab graph off the main thread for a reload. */
internal suspend fun fetchGraphForFit(api: SandboxApi, tabState: MutableState<String>): GraphData =
    withContext(Dispatchers.IO) { api.fetchGraph(tabState.value) }

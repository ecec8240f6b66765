package dev.brirenia.sandbox

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CancellationException

/**
 * Load the map for the active tab: fetch nodes+edges, run the layout in the background,
 * then show the laid-out graph and trigger a fit to view.
 */
internal suspend fun loadGraph(loadingState: MutableState<Boolean>, errorState: MutableState<String?>, api: SandboxApi, tabState: MutableState<String>, graphState: MutableState<GraphData?>, fittedState: MutableState<Boolean>) {
    // Clear the previous error so a retry does not keep showing a stale message.
    loadingState.value = true; errorState.value = null
    try {
        val g = fetchGraphForFit(api, tabState)
        runLayoutForFit(g)
        // Publish only after the layout, so nodes are never shown unpositioned; clearing
        // fittedState asks for a fresh fit.
        graphState.value = g; fittedState.value = false
        // A cancelled load leaves error and loading to the load that replaced it.
    } catch (e: CancellationException) { throw e } catch (e: Exception) { errorState.value = e.message }
    loadingState.value = false
}

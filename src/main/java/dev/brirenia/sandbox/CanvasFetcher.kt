/*
 * Suspends until the given API returns the canvas, then hands it back unchanged.
 */
package dev.brirenia.sandbox

import kotlinx.coroutines.CoroutineScope

suspend fun CoroutineScope.loadCanvas(api: SandboxApi): CanvasView =
    api.fetchCanvas()

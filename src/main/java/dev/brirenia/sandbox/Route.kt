package dev.brirenia.sandbox

// Navigation — a tiny hand-rolled router (no Navigation-Compose dep).
// The single Activity renders by state.
sealed class Route {
    object Sessions : Route()
    data class Chat(val sessionId: String, val title: String) : Route()
    object Space : Route()
    object Overseer : Route()
    object Graphs : Route()          // shared-canvas graph viewer
    object CanvasMap : Route()       // spatial pan/zoom canvas overlay
    data class ViewWeb(val viewId: String, val title: String) : Route() // a view's own web UI, in a panel
}

/*
 * Starts the app's Compose UI and routes between its screens. MainActivity holds the selected tab
 * and the theme name as state, turns the theme into ThemeVars and provides them through
 * LocalThemeVars to everything under Dock. Dock keeps its own route state and shows one screen at
 * a time; each screen changes the route only through the callbacks it is given. themeVarsFor
 * builds the backdrop from the top-level bg value, and Dock's Material colour scheme uses Teal and
 * Bg.
 */
package dev.brirenia.sandbox

import android.app.Activity
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalView
import androidx.core.view.WindowCompat

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        // Clear out any stale update before showing the UI.
        cleanupStaleUpdate(this)
        setContent {
            // These values live in remember slots, so every recomposition sees the same tab and
            // theme; changing either one recomposes this content and recomputes themeVars.
            var selectedTab by remember { mutableStateOf("pituba") }
            var theme by remember { mutableStateOf("Emerald") }
            val themeVars = themeVarsFor(theme)
            val view = LocalView.current
            // In edit mode the view's context need not be an Activity, so the cast below is
            // skipped there.
            if (!view.isInEditMode) {
                // Runs after each successful composition, so the status bar is set back to light
                // icons on a dark backdrop every time.
                SideEffect {
                    val window = (view.context as Activity).window
                    WindowCompat.getInsetsController(window, view).isAppearanceLightStatusBars = false
                }
            }
            CompositionLocalProvider(LocalThemeVars provides themeVars) {
                Box(Modifier.fillMaxSize().background(themeVars.bg)) {
                    Dock(
                        selectedTab = selectedTab,
                        onTabSelected = { selectedTab = it },
                        theme = theme,
                        onThemeChange = {
                            theme = it
                            android.util.Log.e("Sandbox", "Setting saved theme to: " + it)
                        },
                        modifier = Modifier.fillMaxSize()
                    )
                }
            }
        }
    }
}

// Palette
val Bg = Color(0xFF0A0C0B)
val Fg = Color(0xFFF1F3EE)
val Muted = Color(0xFF93A89C)
val Teal = Color(0xFF6FE0C0)
val LiveGreen = Color(0xFF6EE7A8)
// Lower-case names, read across the app; their JVM getters are renamed so they do not clash with the above.
@get:JvmName("bgColor") val bg = Bg
@get:JvmName("fgColor") val fg = Fg
@get:JvmName("mutedColor") val muted = Muted
@get:JvmName("tealColor") val teal = Teal
@get:JvmName("liveGreenColor") val liveGreen = LiveGreen
val CardBg = Color(0xFF141917)

/** The colours a theme gives the app's backdrop. */
data class ThemeVars(val bg: Color)

/** "Emerald", the default, is the palette above; no other theme is defined. */
fun themeVarsFor(theme: String): ThemeVars = ThemeVars(bg = bg)

/**
 * Readers with no provider above them get the Emerald vars; as a static local, a new provided
 * value recomposes the whole subtree under it rather than only the readers.
 */
val LocalThemeVars = staticCompositionLocalOf { themeVarsFor("Emerald") }

/** The app's routed UI; the tab and theme are held by MainActivity. */
@Composable
fun Dock(
    selectedTab: String,
    onTabSelected: (String) -> Unit,
    theme: String,
    onThemeChange: (String) -> Unit,
    modifier: Modifier = Modifier,
) {
    val activity = androidx.compose.ui.platform.LocalContext.current
    // Created once for this Dock composition and handed to every screen, so all screens share one
    // config.
    val cfg = remember { SandboxConfig(activity) }
    // Starts on the sessions list. Each back callback sets a fixed route rather than returning to
    // the previous screen.
    var route by remember { mutableStateOf<Route>(Route.Sessions) }

    MaterialTheme(colorScheme = darkColorScheme(primary = Teal, background = Bg, surface = Bg)) { Box(modifier) {
        // Binding the route to r lets the is-branches below smart-cast and read viewId and title,
        // which the delegated var itself cannot do.
        when (val r = route) {
            // onClose finishes the host only when the context is an Activity; otherwise the call
            // does nothing.
            Route.Sessions -> SandboxScreen(
                cfg,
                onOpen = { id, title -> route = Route.Chat(id, title) },
                onCanvas = { route = Route.CanvasMap },
                onSpace = { route = Route.Space },
                onGraphs = { route = Route.Graphs },
                onOverseer = { route = Route.Overseer },
                onClose = { (activity as? android.app.Activity)?.finish() },
            )
            Route.Overseer -> OverseerChatScreen(cfg, onBack = { route = Route.Sessions })
            Route.Graphs -> GraphsScreen(cfg, onBack = { route = Route.Sessions })
            // A chat opened from the map goes back to the sessions list, not to the map, because
            // ChatScreen's back always sets Route.Sessions.
            Route.CanvasMap -> CanvasScreen(
                cfg,
                onOpenChat = { id, title -> route = Route.Chat(id, title) },
                onBack = { route = Route.Sessions },
            )
            // A web view opened here goes back to Space, the one route whose back target is not
            // Sessions.
            Route.Space -> SpaceScreen(
                cfg,
                onOpenView = { id, title -> route = Route.ViewWeb(id, title) },
                onBack = { route = Route.Sessions },
            )
            is Route.ViewWeb -> ViewWebScreen(
                cfg,
                viewId = r.viewId,
                title = r.title,
                onBack = { route = Route.Space },
            )
            is Route.Chat -> ChatScreen(
                cfg,
                sessionId = r.sessionId,
                sessionTitle = r.title,
                onBack = { route = Route.Sessions },
            )
        }
    } }
}

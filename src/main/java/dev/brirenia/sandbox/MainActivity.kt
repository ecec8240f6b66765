package dev.brirenia.sandbox

import android.app.Activity
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalView
import androidx.core.view.WindowCompat

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        // Clear out any stale update before showing the UI.
        cleanupStaleUpdate(this)
        setContent {
            // Plain remember, so the tab and theme go back to these defaults when the activity is
            // recreated.
            var selectedTab by remember { mutableStateOf("pituba") }
            var theme by remember { mutableStateOf("Emerald") }
            val themeVars = themeVarsFor(theme)
            val view = LocalView.current
            // In edit mode the view's context is not an Activity, so the cast below would fail.
            if (!view.isInEditMode) {
                // Re-applied after every composition, keeping status bar icons light whatever the
                // theme.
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

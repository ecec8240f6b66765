/*
 * Renders one tappable project row for a lazy list: a colored dot, the project name with an
 * optional description, and a trailing "+" that becomes a spinner while a start is in progress.
 * Each row remembers its own starting flag and passes that MutableState to onToggle, so the caller
 * sets and clears it. While the flag is true the row ignores taps. parseHex turns the project's
 * color string into the dot color.
 */
package dev.brirenia.sandbox

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Declared on LazyItemScope, so it can only be called from inside a lazy list item block.
 */
@Composable
@Suppress("ModifierMissing")
internal fun LazyItemScope.SandboxProjectItem(
    p: SbProject,
    onToggle: (MutableState<Boolean>) -> Unit,
) {
    // Per-item flag, true while a session for this project is being started
    val starting = remember { mutableStateOf(false) }
    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
        modifier = Modifier
            .fillMaxWidth()
            .background(CardBg, RoundedCornerShape(14.dp))
            .clickable(enabled = !starting.value, onClick = { onToggle(starting) })
            .padding(14.dp),
    ) {
        Box(
            modifier = Modifier
                .size(10.dp)
                .background(parseHex(p.colorHex, teal), CircleShape),
        )
        Spacer(modifier = Modifier.width(10.dp))
        // weight(1f) lets the text take all leftover width, which pins the "+" or spinner to the
        // row's end.
        Column(modifier = Modifier.weight(1f)) {
            Text(p.name, color = fg, fontSize = 15.sp, fontWeight = FontWeight.Bold)
            // When description is null, the second line is omitted and the row holds only the
            // name.
            if (p.description != null)
                Text(p.description, color = muted, fontSize = 12.sp)
        }
        // The spinner replaces the "+" for exactly as long as starting is true, matching the
        // click-disabled period.
        if (starting.value) {
            CircularProgressIndicator(
                modifier = Modifier.size(16.dp),
                color = teal,
                strokeWidth = 2.dp,
            )
        } else {
            Text("+", color = teal, fontSize = 22.sp)
        }
    }
}

/** Parses `#rrggbb` (or `#aarrggbb`) into a Color; [fallback] when null or unparsable. */
internal fun parseHex(hex: String?, fallback: Color): Color =
    try { Color(android.graphics.Color.parseColor(hex ?: return fallback)) } catch (_: Exception) { fallback }

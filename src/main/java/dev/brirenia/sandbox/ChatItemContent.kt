/*
 * Draws one chat row by index. Status entries appear as small full-width text. Every other role
 * appears as a rounded bubble at most 300dp wide: user messages sit on the right with a green
 * fill, and all others sit on the left with the card background.
 */
package dev.brirenia.sandbox

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal class ChatItemContent(private val items: List<ChatMsg>) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must fall inside items; an index out of range throws instead of drawing an
        // empty row.
        val m = items[index]
        if (m.role == "status") {
            Text(
                text = m.text,
                color = muted,
                fontSize = 11.sp,
                modifier = Modifier.fillMaxWidth().padding(horizontal = 8.dp),
            )
        } else {
            // This outer full-width box gives the inner bubble room to align to either edge.
            Box(modifier = Modifier.fillMaxWidth()) {
                Box(
                    modifier = Modifier.align(
                        if (m.role == "user") Alignment.CenterEnd else Alignment.CenterStart,
                    ).widthIn(max = 300.dp).background(
                        color = if (m.role == "user") Color(0xFF1D4A3E) else CardBg,
                        shape = RoundedCornerShape(14.dp),
                    ).padding(horizontal = 12.dp, vertical = 9.dp),
                ) {
                    Text(text = m.text, color = fg, fontSize = 14.sp, lineHeight = 19.sp)
                }
            }
        }
    }
}

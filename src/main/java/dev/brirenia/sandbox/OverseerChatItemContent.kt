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

// One chat item: a status line or a message bubble.
internal class OverseerChatItemContent(private val items: List<ChatMsg>) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val m = items[index]
        if (m.role == "status") {
            Text(m.text, modifier = Modifier.fillMaxWidth().padding(horizontal = 8.dp),
                color = muted, fontSize = 11.sp)
        } else {
            Box(modifier = Modifier.fillMaxWidth()) {
                Box(modifier = Modifier
                    .align(if (m.role == "user") Alignment.CenterEnd else Alignment.CenterStart)
                    .widthIn(max = 300.dp)
                    .background(
                        if (m.role == "user") Color(0xFF1D4A3E) else CardBg,
                        RoundedCornerShape(14.dp),
                    )
                    .padding(horizontal = 12.dp, vertical = 9.dp)
                ) { Text(m.text, color = fg, fontSize = 14.sp, lineHeight = 19.sp) }
            }
        }
    }
}

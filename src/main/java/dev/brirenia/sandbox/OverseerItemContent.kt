/*
 * Renders one overseer message as a rounded card aligned to the start edge of a lazy list item,
 * capped at 300 dp wide, with a block glyph after the text.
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
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal class OverseerItemContent(private val text: String) {
    @Composable
    fun LazyItemScope.Content() {
        // The full-width outer box gives the card room to align to the start edge rather than
        // stretch or center.
        Box(Modifier.fillMaxWidth()) {
            Box(
                Modifier.align(Alignment.CenterStart)
                    .widthIn(max = 300.dp)
                    .background(CardBg, RoundedCornerShape(14.dp))
                    .padding(horizontal = 12.dp, vertical = 9.dp),
            ) {
                // The text always ends with a space and a block glyph, drawn like a cursor after
                // the last word.
                Text(text + " ▌", color = fg, fontSize = 14.sp, lineHeight = 19.sp)
            }
        }
    }
}

/*
 * Draws one session row of a lazy list, picked by index, as a rounded card with a status dot, a
 * title line and a folder-and-state line. Tapping the card calls the open-chat callback with the
 * session and its label. Tapping the cross only stores the session in a shared mutable state,
 * which leaves confirmation to whatever observes that state. The click handlers are small classes
 * kept with remember, so recompositions with the same session reuse them.
 */
package dev.brirenia.sandbox

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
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
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

class SessionItemContent(
    private val items: List<SbSession>,
    private val onOpenChat: (SbSession, String?) -> Unit,
    private val confirmDelete: MutableState<SbSession?>,
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope, index: Int) {
        // Throws if index is outside items, so the list must be the one the lazy list was given.
        val s = items[index]
        // Only the exact string "working" counts as busy; null or any other state shows the green
        // dot.
        val working = s.responseState == "working"
        // Keyed on the callback and the session, so a change to either makes a new handler instead
        // of keeping a stale capture.
        val onClick = remember(onOpenChat, s) { OpenChatAction(onOpenChat, s) }
        val deleteClick = remember(s) { DeleteSessionAction(s, confirmDelete) }
        Row(
            Modifier
                .fillMaxWidth()
                .background(CardBg, RoundedCornerShape(14.dp))
                .clickable(onClick = onClick)
                .padding(14.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Status dot: amber while working, green otherwise
            Box(
                Modifier
                    .size(10.dp)
                    .background(
                        if (working) Color(0xFFF5D98A) else liveGreen,
                        CircleShape,
                    )
            )
            Spacer(Modifier.width(10.dp))
            // Weight 1 gives the text column the remaining width, which pushes the cross to the
            // end.
            Column(Modifier.weight(1f)) {
                // Falls back to the first 8 characters of the id when there is no label, e.g.
                // "a1b2c3d4e5" shows "a1b2c3d4".
                Text(s.label ?: s.id.take(8), color = fg, fontSize = 15.sp, fontWeight = FontWeight.Bold)
                // The folder comes first, then "working…", responseState, status or empty, e.g.
                // cwd "/home/me/repo" with state "idle" gives "repo · idle".
                Text(
                    shortCwd(s.cwd) + " · " +
                        if (working) "working…" else (s.responseState ?: s.status ?: ""),
                    color = muted, fontSize = 12.sp,
                )
            }
            // Its own clickable inside the card's clickable means a tap on the cross requests
            // deletion instead of opening the chat.
            Text("✕", color = muted, fontSize = 16.sp,
                modifier = Modifier.clickable(onClick = deleteClick).padding(6.dp))
        }
    }
}

/** The last segment of a working directory, e.g. "/home/me/repo/" gives "repo"; "" for null. */
fun shortCwd(cwd: String?): String = cwd?.trimEnd('/')?.substringAfterLast('/').orEmpty()

/** Opens the session's chat, titled by its label when it has one. */
class OpenChatAction(
    private val onOpenChat: (SbSession, String?) -> Unit,
    private val s: SbSession,
) : () -> Unit {
    override fun invoke() = onOpenChat(s, s.label)
}

/** Asks the sessions screen to confirm deleting the session. */
class DeleteSessionAction(
    private val s: SbSession,
    private val confirmDelete: MutableState<SbSession?>,
) : () -> Unit {
    override fun invoke() {
        // Only records the request; nothing is removed here.
        confirmDelete.value = s
    }
}

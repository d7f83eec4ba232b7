package com.telronix.ui.browse

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.snap
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.unit.dp
import com.telronix.data.MediaItem
import com.telronix.i18n.Messages
import com.telronix.ui.components.Micro
import com.telronix.ui.components.rememberLessMotion
import com.telronix.ui.theme.Motion
import com.telronix.ui.theme.Tone

@Composable
@Suppress("CyclomaticComplexMethod", "NestedBlockDepth")
private fun RadioMark(
    chosen: Boolean,
    focused: Boolean,
    modifier: Modifier = Modifier,
) {
    val ink = if (focused) Tone.onFocusFill else Tone.text
    val ring = when {
        chosen && focused -> ink

        chosen -> Tone.accent

        else -> ink.copy(alpha = 0.5f)
    }
    Box(
        // On focus the ring and the dot follow ink.
        modifier = modifier.size(20.dp).clip(CircleShape).border(2.dp, ring, CircleShape),
        contentAlignment = Alignment.Center,
    ) {
        // The inner dot snaps when motion is reduced; otherwise it eases in with
        // Micro.release and out with the standard curve.
        val still = rememberLessMotion()
        val dot by animateFloatAsState(
            targetValue = if (chosen) 1f else 0f,
            animationSpec = when {
                still -> snap()
                chosen -> Micro.release()
                else -> Motion.standard(150)
            },
            label = "radioDot",
        )
        // Once the dot has shrunk to zero it is not drawn, leaving an unchosen mark as a bare
        // ring.
        if (dot > 0f) {
            val fill = if (focused) ink else Tone.accent
            // Scale the dot in and out.
            Box(
                modifier = Modifier
                    .size(10.dp)
                    .graphicsLayer {
                        scaleX = dot
                        scaleY = dot
                    }
                    .clip(CircleShape)
                    .background(fill),
            )
        }
    }
}

/**
 * The message shown when a picked item has more than one copy: the number of chats when the
 * copies span several chats, else the number of postings. `null` when there is only one copy.
 */
internal fun postedAgain(
    same: List<MediaItem>,
    s: Messages,
): String? {
    // An empty list also returns null, so a message always reports at least two.
    if (same.size <= 1) return null
    // Copies are counted by distinct chatId: three copies across two chats give the chats message
    // with 2, while three copies in one chat give the posted-times message with 3.
    val chats = same.map { it.chatId }.distinct().size
    return when {
        chats > 1 -> s.detailCopyInChats(chats)

        else -> s.detailCopyPostedTimes(same.size)
    }
}

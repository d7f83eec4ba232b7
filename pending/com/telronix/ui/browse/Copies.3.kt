package com.telronix.ui.browse

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.telronix.ui.components.BackdropSource
import com.telronix.ui.components.TraktLogo
import com.telronix.ui.components.UniversalBackdrop
import com.telronix.ui.theme.TextSecondary
import kotlinx.coroutines.delay

// ── Copies page ───────────────────────────────────────────────────────────────

/** TV experience: a FULL-SCREEN dialog that mimics a Follow-from-Home page — the
 *  shared image backdrop + Trakt logo, then the copies list (passed as a
 *  composable slot) pinned to the LEFT with the right side clear (like OnDeck),
 *  while the poster/backdrop art stays fixed. The list keeps its own picker
 *  dialog from firing on OK; BACK dismisses this dialog through the same close
 *  contract as the phone flow. */
@Composable
private fun TvCopiesPage(
    source: BackdropSource?, title: String, subtitle: String, onClose: () -> Unit,
    list: @Composable (FocusRequester) -> Unit,
) {
    // Remembered so recompositions keep the same requester the slot attached and the effect below
    // targets.
    val focus = remember { FocusRequester() }
    Dialog(
        onDismissRequest = onClose,
        properties = DialogProperties(usePlatformDefaultWidth = false),
    ) {
        Box(Modifier.fillMaxSize()) {
            // CenterEnd pins the 62%-wide backdrop to the right edge, leaving the left 38% solid
            // background behind the list.
            Box(Modifier.fillMaxSize().background(Color(0xFF06060A)), contentAlignment = Alignment.CenterEnd) {
                UniversalBackdrop(
                    source = source, seed = title, shape = RectangleShape,
                    modifier = Modifier.fillMaxWidth(0.62f).fillMaxHeight(),
                    cornerRadius = 0.dp, sharpCorners = true,
                )
                // Darkens the left side, where the title and list sit, fading out by 40% of the
                // width.
                Box(Modifier.fillMaxSize().background(Brush.horizontalGradient(
                    0f to Color(0xFF06060A), 0.18f to Color(0xFF06060A).copy(alpha = 0.72f),
                    0.40f to Color.Transparent, 1.0f to Color.Transparent,
                )))
                // Shades the top under the logo and fades the bottom to solid.
                Box(Modifier.fillMaxSize().background(Brush.verticalGradient(
                    0f to Color(0xFF06060A).copy(alpha = 0.55f), 0.22f to Color.Transparent,
                    0.76f to Color.Transparent, 1.0f to Color(0xFF06060A),
                )))
            }
            TraktLogo(Modifier.align(Alignment.TopEnd).padding(top = 28.dp, end = 36.dp).size(width = 92.dp, height = 52.dp))
            Column(
                Modifier.fillMaxWidth(0.55f).fillMaxHeight().padding(start = 60.dp, top = 80.dp, end = 24.dp, bottom = 6.dp),
                verticalArrangement = Arrangement.spacedBy(5.dp),
            ) {
                // Same column position as the OnDeck content (60dp margin),
                // title left-aligned above the list
                Text(title, color = Color.White, fontSize = 34.sp, fontWeight = FontWeight.Bold,
                    maxLines = 1, overflow = TextOverflow.Ellipsis)
                // A blank subtitle is skipped entirely, so no empty row or extra 5dp gap sits
                // above the list.
                if (subtitle.isNotBlank()) Text(subtitle, color = TextSecondary, fontSize = 13.sp,
                    fontWeight = FontWeight.Medium, letterSpacing = 0.8.sp, maxLines = 1,
                    overflow = TextOverflow.Ellipsis)
                // The slot must attach this requester to a focusable node, otherwise every retry
                // below fails.
                list(focus)
            }
        }
    }
    // Retry focusing the list a few times while the dialog window settles
    LaunchedEffect(Unit) {
        // requestFocus throws while the requester is not yet attached to a focusable node, so each
        // failure is swallowed and retried. Up to 5 tries, 60 ms apart, gives about 300 ms; if
        // every try fails, nothing gets focus and no error surfaces.
        repeat(5) { delay(60); if (runCatching { focus.requestFocus() }.isSuccess) return@LaunchedEffect }
    }
}

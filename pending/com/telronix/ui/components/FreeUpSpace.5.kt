package com.telronix.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.telronix.ui.i18n.LocalStrings
import com.telronix.ui.theme.Corner
import com.telronix.ui.theme.Tone

/**
 * Offer to turn on a downloads mode when storage runs low.
 */
data class LowStorageOffer(
    val mode: DownloadsMode,
    /** Byte count shown in the offer's detail line. */
    val windowBytes: Long,
    /** Whether the mode is already on; the line then only confirms it. */
    val on: Boolean,
    val onTurnOn: () -> Unit,
)

/**
 * Low-storage notice: once the offer is taken it shows a confirmation, otherwise
 * a title, a detail line and a button that turns the mode on.
 */
@Composable
internal fun LowStorageLine(offer: LowStorageOffer, pad: Dp, focus: FocusRequester?) {
    val s = LocalStrings.current
    /**
     * Modifier order matters: the first padding sits outside the clip and background, so it acts
     * as an outer margin, and the last padding insets the content inside the rounded surface.
     */
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = pad, vertical = 4.dp)
            .clip(RoundedCornerShape(Corner.medium))
            .background(Tone.surfaceHigh)
            .padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        // Once the mode is on, only the confirmation is shown; the button, and so the focus
        // requester, exist only in the other branch.
        if (offer.on) {
            Text(
                s.downloadsFreeLowStorageDone(offer.mode),
                color = Tone.text,
                style = MaterialTheme.typography.bodyMedium,
            )
        } else {
            Text(
                s.downloadsFreeLowStorage(offer.mode),
                color = Tone.text,
                fontWeight = FontWeight.SemiBold,
                style = MaterialTheme.typography.titleSmall,
            )
            // The byte count goes through the shared formatter rather than being shown raw.
            Text(
                s.downloadsFreeLowStorageDetail(s.formatter.bytes(offer.windowBytes)),
                color = Tone.muted,
                style = MaterialTheme.typography.bodySmall,
            )
            // The focus requester is attached only when one is passed, and the larger button is
            // used when isTouch() is false.
            ReviewButton(
                label = s.confirmTurnOn,
                icon = null,
                onClick = offer.onTurnOn,
                kind = ButtonKind.Quiet,
                modifier = if (focus != null) Modifier.focusRequester(focus) else Modifier,
                large = !isTouch(),
            )
        }
    }
}

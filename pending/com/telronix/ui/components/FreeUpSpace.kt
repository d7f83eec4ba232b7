package com.telronix.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.telronix.data.StorageChart
import com.telronix.ui.i18n.LocalStrings
import com.telronix.ui.icons.TmIcons
import com.telronix.ui.theme.Tone

// Tabular figures, so digits keep the same width as the numbers change.
private val Tabular = TextStyle(fontFeatureSettings = "tnum")

/**
 * The storage overview card: a device-usage ring, the usage headline, and the full-width
 * "Free up space" action.
 *
 * The numbers here are tabular (`Tabular`), so their width stays steady as the figures change.
 */
@Composable
fun StorageOverview(
    figures: StorageChart.Figures,
    measured: Boolean,
    nothingToFree: Boolean,
    onFreeUp: () -> Unit,
    modifier: Modifier = Modifier,
    busy: Boolean = false,
    result: String? = null,
    large: Boolean = !isTouch(),
    focus: FocusRequester? = null,
) {
    val s = LocalStrings.current
    val f = s.formatter
    Column(modifier = modifier, verticalArrangement = Arrangement.spacedBy(if (large) 16.dp else 14.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The ring grows with the large layout, alongside the wider spacing and bigger type.
            StorageRing(figures, measured, if (large) 76.dp else 64.dp)
            Spacer(Modifier.width(if (large) 20.dp else 16.dp))
            // Weight 1 gives the text whatever width the ring and spacer leave, so long figures
            // wrap or ellipsize instead of pushing the ring aside.
            Column(verticalArrangement = Arrangement.spacedBy(2.dp), modifier = Modifier.weight(1f)) {
                Text(
                    text = if (measured) s.downloadsOverviewUsing(f.bytes(figures.app)) else s.storageMeasuring,
                    color = Tone.text,
                    fontWeight = FontWeight.SemiBold,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                    style = (if (large) MaterialTheme.typography.titleLarge else MaterialTheme.typography.titleMedium).merge(Tabular),
                )
                // A zero device total means there are no device figures, so the free-of-total line
                // is dropped rather than showing zeros.
                if (measured && figures.deviceTotal > 0L) {
                    Text(
                        text = s.downloadsStorageFree(f.bytes(figures.deviceFree), f.bytes(figures.deviceTotal)),
                        color = Tone.muted,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                        style = (if (large) MaterialTheme.typography.bodyLarge else MaterialTheme.typography.bodyMedium).merge(Tabular),
                    )
                }
            }
        }

        // The button is disabled while busy, so repeated presses cannot start a second free-up;
        // only the label and spinner change.
        ReviewButton(
            label = if (busy) s.downloadsReviewFreeing else s.downloadsFreeUpSpace,
            icon = TmIcons.Delete,
            onClick = onFreeUp,
            kind = ButtonKind.Primary,
            modifier = Modifier.fillMaxWidth().then(if (focus != null) Modifier.focusRequester(focus) else Modifier),
            enabled = !busy,
            busy = busy,
            large = large,
        )

        // One status line: what the last free-up did, or that there is nothing to free. Hidden while busy.
        val status = when {
            // Busy wins over everything, so the last run's result is hidden while a new free-up is
            // running.
            busy -> null
            result != null -> result
            // The nothing-to-free note waits for measuring to finish, and a result from the last
            // run outranks it.
            measured && nothingToFree -> s.downloadsOverviewNothing
            else -> null
        }
        status?.let {
            Text(
                text = it,
                style = MaterialTheme.typography.bodyMedium,
                color = Tone.muted,
                textAlign = TextAlign.Center,
                modifier = Modifier.fillMaxWidth(),
            )
        }
    }
}

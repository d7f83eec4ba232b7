package com.telronix.ui.browse

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.telronix.data.MediaItem
import com.telronix.i18n.Messages
import com.telronix.ui.components.FloatingRoundButton
import com.telronix.ui.i18n.localStrings
import com.telronix.ui.icons.TmIcons
import com.telronix.ui.theme.FloatingTone
import com.telronix.ui.theme.Tone
import com.telronix.ui.theme.Tv
import kotlin.collections.listOfNotNull

/** Header band heights, phone and TV. */
private val COPIES_HEADER = 200.dp
private val COPIES_HEADER_TV = 140.dp

@Composable
private fun CopiesHeader(
    source: com.telronix.ui.components.BackdropSource,
    title: String,
    subtitle: String,
    onClose: () -> Unit,
    tv: Boolean = false,
) {
    // The wash uses the sheet colour, so the band's bottom edge matches the sheet body below it.
    val sheet = FloatingTone.sheet
    // The TV band is shorter, at 140dp against 200dp on phones.
    val h = if (tv) COPIES_HEADER_TV else COPIES_HEADER
    Box(
        Modifier
            .fillMaxWidth()
            .height(h)
            .clipToBounds(),
        contentAlignment = Alignment.TopStart,
    ) {
        // The item's art behind the band.
        com.telronix.ui.components.ArtBackdrop(
            source,
            Modifier.matchParentSize(),
        )
        // `sheet` wash, faint at the top edge, opaque at the bottom so the
        // backdrop dissolves into the body instead of showing a hard seam.
        Box(
            Modifier
                .matchParentSize()
                .background(
                    Brush.verticalGradient(
                        0f to sheet.copy(alpha = 0.15f),
                        0.55f to sheet.copy(alpha = 0.55f),
                        1f to sheet,
                    ),
                ),
        )
        // Close disc top-right.
        if (tv) {
            // TV: page disc inset by the TV safe margins.
            PageDiscButton(
                TmIcons.Close,
                localStrings.current.commonClose,
                onClick = onClose,
                Modifier
                    .align(Alignment.TopEnd)
                    .padding(horizontal = Tv.safeH, vertical = Tv.safeV),
            )
        } else {
            FloatingRoundButton(
                TmIcons.Close,
                localStrings.current.commonClose,
                onClick = onClose,
                Modifier
                    .align(Alignment.TopEnd)
                    .padding(12.dp),
            )
        }
        // Title (up to two lines, ellipsized) and subtitle at the bottom of the band.
        Column(
            Modifier
                .align(Alignment.BottomStart)
                .padding(horizontal = if (tv) Tv.safeH else 20.dp, vertical = 12.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                title,
                style = MaterialTheme.typography.headlineSmall,
                fontWeight = FontWeight.SemiBold,
                color = Tone.text,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
            Text(
                subtitle,
                style = MaterialTheme.typography.bodyMedium,
                color = Tone.muted,
                modifier = Modifier.padding(top = 2.dp),
            )
        }
    }
}

// ── header subtitle builder ─────────────────────────────────────────────────

/** "N versions · chat" header subtitle: the version count is the file count,
 *  followed by the single chat the copies come from, or the number of distinct
 *  chats when there are several. */
private fun copiesSubtitle(
    item: MediaItem,
    files: List<Pair<MediaItem, List<MediaItem>>>,
    chatTitle: String,
    s: Messages,
): String {
    // Chats for which copyChat returns null are dropped, and distinct() collapses repeats, so the
    // count below counts different chats, not copies.
    val chats = files.mapNotNull { (lead, _) -> copyChat(lead, item, chatTitle) }.distinct()
    return listOfNotNull(
        s.detailVersions(files.size),
        when {
            // With several chats only their count is shown. With none, the null is dropped by
            // listOfNotNull and the subtitle is just the version count.
            chats.size > 1 -> s.detailCopyInChats(chats.size)
            else -> chats.firstOrNull()
        },
    ).joinToString("  ·  ")
}

/** Formats a seconds string as an `H:MM:SS` timestamp, or null when it isn't a number. */
private fun parseDurationSeconds(sec: String): String? {
    val v = sec.toDoubleOrNull() ?: return null
    // The fraction is truncated and hours are not padded or capped; for example "3725.9" becomes
    // 3725, shown as 1:02:05.
    val total = v.toLong()
    return "%d:%02d:%02d".format(total / 3600, (total % 3600) / 60, total % 60)
}

internal data class CopyVersion(val file: MediaItem, val chats: List<MediaItem>)

/** Groups a list of concrete file rows — one row per (file, chat)
 *  membership — into one [CopyVersion] per distinct file, carrying
 *  every containing chat. A file in N chats becomes ONE card, not N.
 *
 *  Order is the order files are first seen in `members`; `chats` keeps
 *  the order in which each file's chats appear in `members`. */
internal fun dedupCopiesMembers(
    members: List<Pair<MediaItem, MediaItem>>,
): List<CopyVersion> {
    /**
     * LinkedHashMap keeps keys in insertion order, which gives the first-seen file order promised
     * above.
     */
    val byFile = LinkedHashMap<String, CopyVersion>()
    for ((file, chat) in members) {
        // Files are keyed by telegramFileUniqueId, falling back to telegramMessageId when that is
        // empty, so the same file reached through several chats merges into one entry.
        val key = file.telegramFileUniqueId.ifEmpty { file.telegramMessageId }
        val existing = byFile[key]
        if (existing == null) {
            // The first row for a file fixes which MediaItem represents it; later rows only add
            // chats.
            byFile[key] = CopyVersion(file = file, chats = listOf(chat))
        } else {
            // Same file surfaced through another chat — collect the route.
            byFile[key] = existing.copy(chats = existing.chats + chat)
        }
    }
    return byFile.values.toList()
}

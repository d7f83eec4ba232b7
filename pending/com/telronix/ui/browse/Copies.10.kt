package com.telronix.ui.browse

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.widthIn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.telronix.data.MediaItem
import com.telronix.data.QualityWish
import com.telronix.data.TelegramQualities
import com.telronix.data.VideoCopies
import com.telronix.data.copyQuality
import com.telronix.ui.i18n.localStrings

/**
 * The item's Telegram qualities: a summary line of the chosen (or uploaded) quality and an
 * expandable picker listing every quality. Hidden when there are none or the item is joined.
 */
@Composable
fun TelegramQualityLine(item: MediaItem) {
    val qualities = item.qualities
    if (qualities.isEmpty() || item.isJoined) return
    val s = localStrings.current
    // Survives recreation but starts closed for each new item.
    var open by rememberSaveable(item.id) { mutableStateOf(false) }
    // Seeded from the stored wish and keyed on the item, so another item starts from its own wish.
    // Plain remember, so it is read again from QualityWish after recreation.
    var chosen by remember(item.id) { mutableStateOf(QualityWish.peek(item.chatId, item.messageId)) }
    val uploadQuality = s.detailUploadQuality
    // The real upload's quality and size: the summary line when no Telegram quality is chosen.
    val uploadSummary = listOfNotNull(
        uploadQuality,
        VideoCopies.heightOf(item)?.let { copyQuality(item) },
        item.sizeBytes.takeIf { it > 0 }?.let { s.formatter.size(it) }
    ).joinToString("  ·  ")
    // The chosen Telegram quality, when the item has it, drives the summary line instead.
    val playing = qualities.firstOrNull { it.height == chosen }
    // When chosen matches no listed height, playing is null and the line falls back to the upload
    // summary.
    val summary = if (playing != null) {
        listOfNotNull(
            s.detailTelegramQuality(TelegramQualities.label(playing.height)),
            playing.sizeBytes.takeIf { it > 0 }?.let { s.formatter.size(it) }
        ).joinToString("  ·  ")
    } else uploadSummary
    val list = s.detailTelegramQualities + ": " + qualities.joinToString(", ") { TelegramQualities.label(it.height) }
    // Setting chosen makes the summary redraw at once, put stores the wish for this message, and
    // the picker closes after a pick.
    val pick = { height: Int ->
        chosen = height
        QualityWish.put(item.chatId, item.messageId, height)
        open = false
    }
    Column(
        modifier = Modifier.widthIn(max = 640.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp)
    ) {
        CopySummary(summary, list, if (open) s.detailCopyDone else s.detailCopyChange) { open = !open }
        AnimatedVisibility(visible = open) {
            telegramQualityDetails(item, s, playing, pick, qualities, this)
        }
    }
}

package com.telronix.ui.browse

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.selected
import com.telronix.data.MediaFacts
import com.telronix.data.MediaItem
import com.telronix.data.QualityWish
import com.telronix.data.TelegramQualities
import com.telronix.data.TelegramQuality
import com.telronix.data.VideoCopies
import com.telronix.data.copyQuality
import com.telronix.i18n.Messages
import com.telronix.ui.components.isTouch
import com.telronix.ui.components.riseIn

/** The radio dot's scale follows its animated value. */
private fun GraphicsLayerScope.drawDotScale(dot: State<Float>) {
    // Both axes take the same value, so the dot scales evenly.
    scaleX = dot.value; scaleY = dot.value
}

/** Marks the row as selected and names it by its heading. */
private fun SemanticsPropertyReceiver.setRowSemantics(chosen: Boolean, s: Messages, heading: String) {
    selected = chosen
    contentDescription = s.seriesCopy(heading)
}

/** Display label of a Telegram quality, by its height. */
private fun qualityLabel(quality: TelegramQuality): CharSequence =
    TelegramQualities.label(quality.height)

/** Stores the picked height, requests that quality for the item and closes the list. */
private fun onQualityPicked(item: MediaItem, chosen: MutableState<Int?>, open: MutableState<Boolean>, height: Int) {
    chosen.value = height
    QualityWish.request(item.chatId, item.messageId, height)
    open.value = false
}

/** The quality list: the upload itself first, then one row per Telegram quality. */
@Composable
private fun AnimatedVisibilityScope.qualityMenuContent(
    item: MediaItem,
    s: Messages,
    playing: TelegramQuality?,
    pick: (Int) -> Unit,
    qualities: List<TelegramQuality>,
) {
    val touch = isTouch()
    Column(Modifier, verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        // Each row takes the next index, so the upload row gets 0 and quality rows 1, 2, and so
        // on. riseIn receives them in list order.
        var row = 0

        // The original upload; picking it passes height 0.
        CopyOption(
            copy = item,
            title = s.detailUploadQuality,
            what = listOfNotNull(
                VideoCopies.heightOf(item)?.let { copyQuality(item) },
                MediaFacts.of(item).videoCodec,
            ).joinToString("  ·  "),
            facts = item.sizeBytes.takeIf { it > 0 }?.let(s.formatter::size).orEmpty(),
            chosen = playing == null,
            onClick = { pick(0) },
            modifier = riseIn(Modifier, row++, touch),
        )
        // Rows follow the order of qualities. An empty list leaves only the upload row.
        qualities.forEach { quality ->
            val label = s.detailTelegramQuality(TelegramQualities.label(quality.height))
            val detail = s.detailTelegramQualityDetail
            // The codec is uppercased before the replacements, so "h265" becomes "HEVC" and "h264"
            // becomes "H.264". A blank codec or a size of zero or less is dropped. If both are
            // dropped, the text is empty.
            val specs = listOfNotNull(
                quality.sizeBytes.takeIf { it > 0L }?.let(s.formatter::size),
                quality.codec.uppercase().replace("H265", "HEVC").replace("H264", "H.264").ifBlank { null },
            ).joinToString("  ·  ")
            // The row is marked chosen only when playing equals this quality. The upload row is
            // marked chosen only when playing is null.
            CopyOption(
                copy = item,
                title = label,
                what = detail,
                facts = specs,
                chosen = playing == quality,
                onClick = { pick(quality.height) },
                modifier = riseIn(Modifier, row++, touch),
            )
        }
    }
}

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

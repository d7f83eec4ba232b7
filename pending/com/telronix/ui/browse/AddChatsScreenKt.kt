package com.telronix.ui.browse

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ColorProducer
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.isSpecified
import com.telronix.data.ChatSuggestions
import com.telronix.ui.i18n.LocalStrings
import com.telronix.ui.theme.Tone

/** Maps the shape to text. One line of fixed height: a label, or a skeleton
 *  bar while counting. */
@Composable
private fun CountLine(
    shape: ChatSuggestions.CountShape,
    countWords: CountWords,
    ink: ColorProducer,
    tv: Boolean,
) {
    val s = LocalStrings.current
    val style = if (tv) MaterialTheme.typography.bodyMedium else MaterialTheme.typography.bodySmall
    val density = LocalDensity.current
    // Height of one text line, or 18.dp when the style has no line height.
    val height = remember(style, density) {
        // The isSpecified check is needed because an unspecified line height cannot be converted
        // to dp.
        with(density) { style.lineHeight.takeIf { it.isSpecified }?.toDp() ?: 18.dp }
    }
    // The fixed height keeps the row the same size for every shape, so swapping the skeleton for a
    // label does not shift the layout.
    Box(modifier = Modifier.fillMaxWidth().height(height), contentAlignment = Alignment.CenterStart) {
        when (shape) {
            // The skeleton bar is 60% of the line height, e.g. a 20.dp line gives a 12.dp bar.
            ChatSuggestions.CountShape.Counting -> Box(
                Modifier.width(if (tv) 120.dp else 96.dp).height(height * 0.6f)
                    .background(Tone.surfaceHigh, RoundedCornerShape(4.dp))
            )

            is ChatSuggestions.CountShape.Exact -> BasicText(countWords.about(shape.videos), style = style, maxLines = 1, color = ink)

            ChatSuggestions.CountShape.Many -> BasicText(s.pickerCountMany, style = style, maxLines = 1, color = ink)

            // Only this label ellipsizes; the other labels are cut to one line without an
            // ellipsis.
            ChatSuggestions.CountShape.Unknown -> BasicText(
                text = if (tv) s.pickerCountUnknownKeys else s.pickerCountUnknownTouch,
                style = style, color = ink, maxLines = 1, overflow = TextOverflow.Ellipsis,
            )
        }
    }
}

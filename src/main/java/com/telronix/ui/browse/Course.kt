/*
 * Builds one course header row from a CourseProgress: a weighted text column holds the name, a
 * count line and a bar, and a play button may follow it. The button only hands the next item back
 * through onPlay, and nothing is kept between recompositions.
 */
package com.telronix.ui.browse

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.telronix.data.CourseProgress
import com.telronix.ui.components.ProgressLine
import com.telronix.data.MediaItem
import com.telronix.ui.components.isTouch
import com.telronix.ui.i18n.localStrings
import com.telronix.ui.theme.Tone

/**
 * Header for a course: its name (falling back to [title] when blank), the
 * watched progress and a progress bar, with a play button for the next item
 * on the right when there is one.
 */
@Composable
fun CourseHeader(
    progress: CourseProgress,
    title: String,
    onPlay: (MediaItem) -> Unit,
    modifier: Modifier = Modifier,
) {
    val strings = localStrings.current
    // A non-touch device gets the larger titleMedium style for the course name.
    val tv = !isTouch()
    Row(
        modifier = modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(16.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            val course = progress.course.ifBlank { title }
            Text(
                text = course,
                style = if (tv) MaterialTheme.typography.titleMedium else MaterialTheme.typography.titleSmall,
                color = Tone.text,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // A finished course shows the all-watched text instead of the counts, and the line
            // turns accent-coloured once at least one item is watched.
            Text(
                text = if (progress.finished) strings.seriesAllWatched
                       else strings.seriesProgress(progress.watched, progress.total),
                style = MaterialTheme.typography.labelMedium,
                color = if (progress.watched > 0) Tone.accent else Tone.muted,
                maxLines = 1,
            )
            // A zero total is checked first, because 0f / 0 would give NaN; with 3 of 12 watched
            // the bar is at 0.25.
            ProgressLine(
                fraction = if (progress.total == 0) 0f else progress.watched.toFloat() / progress.total,
                modifier = Modifier.padding(top = 2.dp),
            )
        }
        // The button is shown only when both next and nextCode are non-null, so a next item
        // without a code leaves the row with text alone.
        progress.next?.let { next ->
            val code = progress.nextCode
            if (code != null) {
                // The branches are checked in order: with 2 watched and the next item not started,
                // the label is the continue text.
                val label = when {
                    progress.nextStarted -> strings.seriesResume(code)
                    progress.watched > 0 -> strings.seriesContinue(code)
                    else -> strings.seriesPlay(code)
                }
                PlayButton(label, onClick = { onPlay(next) })
            }
        }
    }
}

package com.telronix.ui.browse

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.telronix.ui.components.isTouch
import com.telronix.ui.theme.Tone

/**
 * Each run of dots, underscores or hyphens becomes one space, so "Show.Name__2019" reads "Show
 * Name 2019".
 */
private val JOINERS = Regex("""[._\-]+""")

@Composable
private fun TitleBlock(page: DetailPage, holds: Holds) {
    val item = page.item
    val meta = page.meta
    // Parsing reruns only when the item changes, not on every recomposition.
    val parsed = remember(item) { item.parsedName }
    // A blank metadata title counts as missing, so the parsed or raw name is used instead.
    val tmdbTitle = meta?.title?.takeIf { it.isNotBlank() }
    val heading = if (tmdbTitle != null) tmdbTitle
    else {
        // Falls back to the item's own title when parsing yields no title.
        val base = parsed.title.ifBlank { item.title }
        // Names without spaces use separators such as dots or underscores between words.
        if (' ' in base) base else base.replace(JOINERS, " ")
    }
    // Episode context (episode code · episode name), shown above the heading;
    // empty when neither is known, so the eyebrow doesn't render.
    val episodeName = meta?.episode?.name?.takeIf { it.isNotBlank() }
    val eyebrow = listOfNotNull(parsed.episodeCode, episodeName).joinToString("  ·  ")

    Column(
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        if (eyebrow.isNotEmpty()) {
            // The episode context line, accent-tinted.
            Text(
                text = eyebrow,
                style = MaterialTheme.typography.titleMedium,
                color = Tone.accent,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                fontWeight = FontWeight.SemiBold,
            )
        }
        // Non-touch devices are treated as TV and get the taller logo slot.
        val tv = !isTouch()
        val logoHeight = if (tv) TITLE_LOGO_HEIGHT_TV else TITLE_LOGO_HEIGHT
        TitleSlot(logoHeight, holds.title) {
            TitleSlotContent(tv, page, logoHeight, heading, meta)
        }
    }
}

/*
 * Renders a decorative mock row that previews the current appearance: a gradient colour swatch, a
 * title and a subtitle line, a partly filled progress bar and a pill-shaped play button. Colours
 * come from Tone and from MaterialTheme.colorScheme, and the text comes from LocalStrings. The
 * composable holds no state and takes only a modifier, which is applied before its own modifiers
 * on the outer row.
 */
package com.telronix.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.telronix.ui.i18n.LocalStrings
import com.telronix.ui.icons.TmIcons
import com.telronix.ui.theme.Tone

/**
 * Appearance preview mock.
 * Purely decorative: the whole row has its semantics cleared.
 */
@Composable
fun AppearancePreview(modifier: Modifier = Modifier) {
    // Strings come from the composition local, so the preview text follows whichever strings the
    // caller's composition provides.
    val s = LocalStrings.current
    // One shape serves both clip and border, so the outline traces the same 16dp corners as the
    // clipped background.
    val shape = RoundedCornerShape(16.dp)
    // Modifier order matters here: clip precedes background so the fill is rounded, and padding
    // follows border so the 12dp inset falls inside the outline. The empty clearAndSetSemantics
    // block drops the semantics of every child too, including the button label and icon.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .clip(shape)
            .background(Tone.surface)
            .border(1.dp, Tone.outline, shape)
            .padding(12.dp)
            .clearAndSetSemantics { },
        horizontalArrangement = Arrangement.spacedBy(14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Colour swatch
        val scheme = MaterialTheme.colorScheme
        // The swatch has a fixed 56 by 84dp size and no weight, so it keeps its width while the
        // middle column absorbs the leftover space.
        Box(
            Modifier
                .width(56.dp)
                .height(84.dp)
                .clip(RoundedCornerShape(10.dp))
                // Gradient from the theme's primary and tertiary containers.
                .background(
                    Brush.verticalGradient(
                        listOf(scheme.primaryContainer, scheme.tertiaryContainer),
                    ),
                ),
        )
        // weight(1f) gives this column all the width left after the swatch, the pill and the two
        // 14dp gaps.
        Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            // maxLines = 1 keeps the title on one line when the weighted column is narrow.
            Text(
                s.settingsAppearancePreviewTitle,
                color = Tone.text,
                maxLines = 1,
                style = MaterialTheme.typography.titleMedium.copy(fontWeight = FontWeight.SemiBold),
            )
            Text(
                s.settingsAppearancePreviewLine,
                color = Tone.muted,
                maxLines = 1,
                style = MaterialTheme.typography.bodySmall,
            )
            // The preview progress bar fill takes the accent colour.
            Box(
                Modifier
                    .fillMaxWidth()
                    .padding(top = 4.dp)
                    .height(4.dp)
                    .clip(RoundedCornerShape(2.dp))
                    .background(Tone.surfaceHigh),
            ) {
                // fillMaxWidth(0.4f) fills 40 percent of the track, so a 200dp track gets an 80dp
                // fill, and the track's clip rounds the fill's start edge.
                Box(
                    Modifier
                        .fillMaxWidth(0.4f)
                        .height(4.dp)
                        .background(Tone.accent),
                )
            }
        }
        // Preview mini-CTA
        Row(
            modifier = Modifier
                .clip(RoundedCornerShape(50))
                .background(Tone.accent)
                .padding(horizontal = 14.dp, vertical = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The null content description matches the cleared semantics above, and the onAccent
            // tint contrasts with the accent pill behind it.
            Icon(TmIcons.play, null, Modifier.size(16.dp), tint = Tone.onAccent)
            Text(s.commonPlay, color = Tone.onAccent, style = MaterialTheme.typography.labelLarge)
        }
    }
}

package com.telronix.ui.online

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.isSpecified

// --- Rendering ---------------------------------------------------------------

/**
 * Renders the title-art content for the current [picture]:
 *
 * - an [ImageBitmap] is drawn as the logo image;
 * - [TitleStep.Name] shows the title as [text];
 * - anything else shows a skeleton placeholder. The title [text] is laid out
 *   invisibly and without semantics behind it, so the block keeps the height of
 *   the title text; [skeletonHeight], when specified, sets a minimum height.
 */
@Composable
@Suppress("LongParameterList")
private fun titleArtContent(
    picture: Any,
    tint: ColorFilter?,
    maxWidth: Dp,
    maxHeight: Dp,
    alignment: Alignment,
    text: @Composable () -> Unit,
    skeletonHeight: Dp,
) {
    when (picture) {
        is ImageBitmap -> LogoImage(picture, tint, maxWidth, maxHeight, alignment)

        // Matched by equality, so any other step falls through to the skeleton.
        TitleStep.Name -> text()

        else ->
            Box(
                modifier =
                    Modifier
                        .fillMaxWidth()
                        .then(if (skeletonHeight.isSpecified) Modifier.heightIn(min = skeletonHeight) else Modifier),
                contentAlignment = alignment,
            ) {
                // Alpha 0 still measures and places the title, so the box takes its height without
                // drawing it; clearing semantics keeps screen readers from announcing a title
                // nobody can see.
                Box(Modifier.alpha(0f).clearAndSetSemantics {}) { text() }
                // matchParentSize takes the box's size after the other children are measured, so
                // the skeleton covers the text height or skeletonHeight without growing the box.
                LogoSkeleton(maxWidth, alignment, Modifier.matchParentSize())
            }
    }
}

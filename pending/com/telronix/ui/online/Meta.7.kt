package com.telronix.ui.online

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.sizeIn
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.Dp
import com.telronix.data.Thumbnails
import com.telronix.ui.components.SkeletonBox
import com.telronix.ui.components.rememberShimmer
import com.telronix.ui.theme.Corner

/** Shimmering placeholder sized like a logo. */
@Composable
private fun LogoSkeleton(maxWidth: Dp, alignment: Alignment, modifier: Modifier) {
    val shimmer = rememberShimmer()
    Box(modifier, contentAlignment = alignment) {
        // The bar takes two thirds of the available width, but never more than two thirds of
        // maxWidth. With maxWidth 240dp, it is at most 158.4dp wide.
        SkeletonBox(
            shimmer,
            Modifier.fillMaxWidth(0.66f)
                .widthIn(max = maxWidth * 0.66f)
                .fillMaxHeight(0.86f),
            RoundedCornerShape(Corner.medium),
        )
    }
}

@Composable
private fun LogoImage(
    picture: ImageBitmap,
    tint: ColorFilter?,
    maxWidth: Dp,
    maxHeight: Dp,
    alignment: Alignment,
) {
    // A zero-height bitmap would divide by zero, so height counts as at least 1. A 300×100 picture
    // gives a ratio of 3.0.
    val ratio = picture.width.toFloat() / picture.height.coerceAtLeast(1)
    Box(Modifier.fillMaxWidth(), contentAlignment = alignment) {
        // The inner box caps both dimensions, and the full-width outer box lets the alignment
        // place that capped box horizontally.
        Box(Modifier.sizeIn(maxWidth = maxWidth, maxHeight = maxHeight), contentAlignment = alignment) {
            Image(
                picture, contentDescription = null, filterQuality = Thumbnails.drawFilter,
                contentScale = ContentScale.Fit, alignment = alignment, colorFilter = tint,
                // A box wider than the picture is bounded by its height first.
                modifier = Modifier.aspectRatio(ratio, maxWidth / maxHeight > ratio),
            )
        }
    }
}

package com.telronix.ui.components

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * The size of the brand: the [mark]'s size, the wordmark's font size
 * ([name]) and the [gap] between the mark and the wordmark.
 */
class BrandSize private constructor(
    val mark: Dp,
    val name: TextUnit,
    val gap: Dp,
) {
    /**
     * The constructor is private, so these three presets are the only sizes; mark, font and gap
     * all grow together.
     */
    companion object {
        val Small = BrandSize(mark = 26.dp, name = 18.sp, gap = 10.dp)

        val Medium = BrandSize(mark = 44.dp, name = 26.sp, gap = 14.dp)

        val Large = BrandSize(mark = 64.dp, name = 36.sp, gap = 18.dp)
    }
}

@file:JvmName("TrackingKt")

package com.telronix.ui.theme

import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.TextUnitType
import androidx.compose.ui.unit.sp

/** [untracked] using the current layout direction. */
@Composable
fun TextStyle.trackedFor(text: String): TextStyle =
    untracked(this, text, LocalLayoutDirection.current == LayoutDirection.Rtl)

/**
 * Suppresses negative letter spacing when the layout is right-to-left or
 * [text] contains a joining-script character, since a negative letter-space
 * can separate glyphs that should join.
 *
 * Returns [style] unchanged when tracking is not a negative sp value, or
 * when neither condition applies. Taking the direction as a parameter
 * keeps this a pure function; [trackedFor] supplies it at the call site.
 */
fun untracked(
    style: TextStyle,
    text: String,
    rtl: Boolean,
): TextStyle {
    // Only a negative sp value counts; em or unspecified spacing passes through untouched.
    val tight = style.letterSpacing.let { it.type == TextUnitType.Sp && it.value < 0f }
    // With rtl true, joinsLetters never runs. Example: -0.5.sp on Latin text in a left-to-right
    // layout stays; the same style over an Arabic character becomes 0.sp.
    if (!tight || (!rtl && !joinsLetters(text))) return style
    return style.copy(letterSpacing = 0.sp)
}

/** True when [text] contains a character from a joining-script block
 * anywhere in the string. */
fun joinsLetters(text: String): Boolean = text.any { ch ->
    ch.code in 0x0600..0x06FF ||
        ch.code in 0x0700..0x074F ||
        ch.code in 0x0750..0x077F ||
        ch.code in 0x07C0..0x07FF ||
        ch.code in 0x0860..0x086F ||
        ch.code in 0x0870..0x08FF ||
        ch.code in 0x1800..0x18AF ||
        ch.code in 0xFB50..0xFDFF ||
        ch.code in 0xFE70..0xFEFF
}

/*
 * Maps an accent and a dark-or-light flag to a fixed AccentRoles palette. roles looks the accent
 * up in one of two private tables, and swatch reduces that to a single primary colour, falling
 * back to the base scheme's primary when there is no table. Both tables are built once, when the
 * object is first used, through the private roles overload, which turns thirteen ARGB longs into
 * Colors in constructor order.
 */
package com.telronix.ui.theme

import androidx.compose.ui.graphics.Color
import com.telronix.data.Accent

// ---- ACCENTS --------------------------------------------------------

/**
 * The fixed accent palettes, one table for the dark scheme and one for
 * the light. [Accent.Telegram] and [Accent.Custom] have no table.
 */
object TmAccents {

    /**
     * Telegram and Custom short-circuit to null before any lookup. Every other accent goes through
     * getValue, which throws NoSuchElementException instead of returning null, so an Accent value
     * missing from the chosen table fails here rather than falling back.
     */
    fun roles(accent: Accent, dark: Boolean): AccentRoles? = when (accent) {
        Accent.Telegram, Accent.Custom -> null
        else -> if (dark) darkRoles.getValue(accent) else lightRoles.getValue(accent)
    }

    /**
     * Gives one colour even for accents without a table. For example, Red in dark mode yields
     * 0xFFE50914, while Telegram in dark mode yields TmSchemes.dark.primary.
     */
    fun swatch(accent: Accent, dark: Boolean): Color =
        roles(accent, dark)?.primary ?: (if (dark) TmSchemes.dark else TmSchemes.light).primary

    /**
     * The Long is read as 0xAARRGGBB, so every literal below carries its alpha byte (FF) first.
     */
    private fun c(argb: Long) = Color(argb)

    // ARGB values, in the order of the AccentRoles constructor.
    private fun roles(
        p: Long, onP: Long, pc: Long, onPc: Long, inv: Long,
        s: Long, onS: Long, sc: Long, onSc: Long,
        t: Long, onT: Long, tc: Long, onTc: Long,
    ) = AccentRoles(
        c(p), c(onP), c(pc), c(onPc), c(inv),
        c(s), c(onS), c(sc), c(onSc),
        c(t), c(onT), c(tc), c(onTc),
    )

    /**
     * Holds eight accents, the same keys as lightRoles, so roles resolves the same set in both
     * modes. For all but Monochrome, the fifth value (inverse primary) equals that accent's
     * light-table primary; Red's 0xFFC0141C is one example.
     */
    private val darkRoles = mapOf(
        Accent.Red to roles(
            0xFFE50914, 0xFFFFFFFF, 0xFF8C1D18, 0xFFFFDAD5, 0xFFC0141C,
            0xFFE1BFB7, 0xFF432A24, 0xFF5C403A, 0xFFFEDBD3,
            0xFFD2C79A, 0xFF36310B, 0xFF4E4721, 0xFFEEE3B5,
        ),
        Accent.Orange to roles(
            0xFFFFB68D, 0xFF532200, 0xFF783100, 0xFFFFDBC9, 0xFF994710,
            0xFFDEC1B1, 0xFF412C20, 0xFF594235, 0xFFFBDDCD,
            0xFFC3CB9E, 0xFF2C340F, 0xFF424A24, 0xFFDFE7B9,
        ),
        Accent.Amber to roles(
            0xFFF0BF5E, 0xFF402D00, 0xFF5C4300, 0xFFFFDEA8, 0xFF7A5900,
            0xFFD4C4AD, 0xFF3A2F1C, 0xFF514531, 0xFFF1E0C8,
            0xFFACD0AB, 0xFF17371A, 0xFF2E4E2F, 0xFFC7ECC6,
        ),
        Accent.Emerald to roles(
            0xFF65DCA8, 0xFF003824, 0xFF005236, 0xFF82F9C3, 0xFF006C49,
            0xFFAFCDBE, 0xFF1C3529, 0xFF324C3F, 0xFFCBEAD9,
            0xFF89D1E3, 0xFF003640, 0xFF004E5B, 0xFFA7EDFF,
        ),
        Accent.Teal to roles(
            0xFF59DBC8, 0xFF003731, 0xFF005048, 0xFF78F7E4, 0xFF006B5F,
            0xFFA8CEC7, 0xFF133631, 0xFF2B4D47, 0xFFC4EAE3,
            0xFF94CEED, 0xFF003547, 0xFF004D66, 0xFFC0E8FF,
        ),
        Accent.Violet to roles(
            0xFFD6BAFF, 0xFF351D78, 0xFF513492, 0xFFEBDCFF, 0xFF6C4BAD,
            0xFFCDC2DB, 0xFF352D41, 0xFF4C4358, 0xFFE9DEF8,
            0xFFF4B6C2, 0xFF51212D, 0xFF6A3743, 0xFFFFD9E0,
        ),
        Accent.Pink to roles(
            0xFFFFB0CF, 0xFF640039, 0xFF8D0053, 0xFFFFD8E6, 0xFFAC276B,
            0xFFDFBECA, 0xFF432933, 0xFF5B3F4A, 0xFFFCDAE6,
            0xFFEDBCA3, 0xFF4A2715, 0xFF643D29, 0xFFFFDBCA,
        ),
        Accent.Monochrome to roles(
            0xFFE4E4E4, 0xFF1A1A1A, 0xFF474747, 0xFFF0F0F0, 0xFF3A3A3A,
            0xFFC6C6C6, 0xFF2F2F2F, 0xFF3D3D3D, 0xFFE2E2E2,
            0xFFBDBDBD, 0xFF292929, 0xFF404040, 0xFFE6E6E6,
        ),
    )

    /**
     * The primary here is the darker tone that the dark table uses as inverse primary, except for
     * Monochrome. Every entry puts white (0xFFFFFFFF) on primary, on secondary and on tertiary.
     */
    private val lightRoles = mapOf(
        Accent.Red to roles(
            0xFFC0141C, 0xFFFFFFFF, 0xFFFFDAD5, 0xFF410003, 0xFFFFB4AB,
            0xFF755751, 0xFFFFFFFF, 0xFFFEDBD3, 0xFF2D150F,
            0xFF675F37, 0xFFFFFFFF, 0xFFEEE3B5, 0xFF211C00,
        ),
        Accent.Orange to roles(
            0xFF994710, 0xFFFFFFFF, 0xFFFFDBC9, 0xFF2E1500, 0xFFFFB68D,
            0xFF72594C, 0xFFFFFFFF, 0xFFFBDDCD, 0xFF2A1709,
            0xFF5A623A, 0xFFFFFFFF, 0xFFDFE7B9, 0xFF1A1E00,
        ),
        Accent.Amber to roles(
            0xFF7A5900, 0xFFFFFFFF, 0xFFFFDEA8, 0xFF251A00, 0xFFF0BF5E,
            0xFF6A5D48, 0xFFFFFFFF, 0xFFF1E0C8, 0xFF241A03,
            0xFF456646, 0xFFFFFFFF, 0xFFC7ECC6, 0xFF022100,
        ),
        Accent.Emerald to roles(
            0xFF006C49, 0xFFFFFFFF, 0xFF82F9C3, 0xFF002114, 0xFF65DCA8,
            0xFF496457, 0xFFFFFFFF, 0xFFCBEAD9, 0xFF062015,
            0xFF106777, 0xFFFFFFFF, 0xFFA7EDFF, 0xFF001F26,
        ),
        Accent.Teal to roles(
            0xFF006B5F, 0xFFFFFFFF, 0xFF78F7E4, 0xFF00201C, 0xFF59DBC8,
            0xFF42655F, 0xFFFFFFFF, 0xFFC4EAE3, 0xFF00201C,
            0xFF236580, 0xFFFFFFFF, 0xFFC0E8FF, 0xFF001F2B,
        ),
        Accent.Violet to roles(
            0xFF6C4BAD, 0xFFFFFFFF, 0xFFEBDCFF, 0xFF17065F, 0xFFD6BAFF,
            0xFF645A70, 0xFFFFFFFF, 0xFFE9DEF8, 0xFF1F182B,
            0xFF844F5A, 0xFFFFFFFF, 0xFFFFD9E0, 0xFF380A18,
        ),
        Accent.Pink to roles(
            0xFFAC276B, 0xFFFFFFFF, 0xFFFFD8E6, 0xFF3E0021, 0xFFFFB0CF,
            0xFF735661, 0xFFFFFFFF, 0xFFFCDAE6, 0xFF2C141E,
            0xFF7E5540, 0xFFFFFFFF, 0xFFFFDBCA, 0xFF2F1500,
        ),
        Accent.Monochrome to roles(
            0xFF1F1F1F, 0xFFFFFFFF, 0xFFDADADA, 0xFF141414, 0xFFE4E4E4,
            0xFF5C5C5C, 0xFFFFFFFF, 0xFFE2E2E2, 0xFF1B1B1B,
            0xFF535353, 0xFFFFFFFF, 0xFFDCDCDC, 0xFF191919,
        ),
    )

}

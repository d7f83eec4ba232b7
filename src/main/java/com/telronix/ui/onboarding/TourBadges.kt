/*
 * Holds a fixed, read-only table of badge offsets keyed by a tour page and device form pair, and
 * answers lookups into it through `of`. Nothing is computed at runtime, and nothing in the table
 * can change after it is built. Any pair without an entry yields an empty list rather than null,
 * so callers can iterate the result directly.
 */
package com.telronix.ui.onboarding

import androidx.compose.ui.geometry.Offset
import com.telronix.data.DeviceForm

/** Badge positions for each tour page and device form. */
object TourBadges {
    /**
     * Has 19 keys, and every x and y value in it lies between 0 and 1. Most lists hold three
     * offsets, but TvHome keeps two and each Settings list keeps four, so callers must not assume
     * a fixed count. TvHome has a Tv entry only. List order is preserved as written, so reordering
     * an entry changes which offset comes at each index. A duplicate key in `mapOf` would silently
     * keep only the last list.
     */
    private val all: Map<Pair<TourPage, DeviceForm>, List<Offset>> = mapOf(
        (TourPage.Videos to DeviceForm.Phone) to listOf(
            Offset(0.065f, 0.140f), Offset(0.065f, 0.500f), Offset(0.606f, 0.922f),
        ),
        (TourPage.Videos to DeviceForm.Tv) to listOf(
            Offset(0.057f, 0.424f), Offset(0.335f, 0.065f), Offset(0.052f, 0.172f),
        ),
        (TourPage.Videos to DeviceForm.Desktop) to listOf(
            Offset(0.016f, 0.185f), Offset(0.016f, 0.273f), Offset(0.714f, 0.023f),
        ),
        (TourPage.Home to DeviceForm.Phone) to listOf(
            Offset(0.037f, 0.682f), Offset(0.111f, 0.446f), Offset(0.366f, 0.923f),
        ),
        (TourPage.Home to DeviceForm.Tv) to listOf(
            Offset(0.050f, 0.807f), Offset(0.058f, 0.398f), Offset(0.339f, 0.067f),
        ),
        (TourPage.Home to DeviceForm.Desktop) to listOf(
            Offset(0.016f, 0.650f), Offset(0.021f, 0.370f), Offset(0.450f, 0.900f),
        ),
        (TourPage.Player to DeviceForm.Phone) to listOf(
            Offset(0.468f, 0.822f), Offset(0.093f, 0.895f), Offset(0.633f, 0.036f),
        ),
        (TourPage.Player to DeviceForm.Tv) to listOf(
            Offset(0.471f, 0.839f), Offset(0.044f, 0.915f), Offset(0.734f, 0.909f),
        ),
        (TourPage.Player to DeviceForm.Desktop) to listOf(
            Offset(0.562f, 0.887f), Offset(0.023f, 0.932f), Offset(0.885f, 0.802f),
        ),
        (TourPage.Controls to DeviceForm.Phone) to listOf(
            Offset(0.037f, 0.333f), Offset(0.824f, 0.183f), Offset(0.398f, 0.400f),
        ),
        (TourPage.Controls to DeviceForm.Tv) to listOf(
            Offset(0.050f, 0.500f), Offset(0.042f, 0.043f), Offset(0.342f, 0.065f),
        ),
        (TourPage.Controls to DeviceForm.Desktop) to listOf(
            Offset(0.411f, 0.461f), Offset(0.856f, 0.936f), Offset(0.651f, 0.167f),
        ),
        (TourPage.Downloads to DeviceForm.Phone) to listOf(
            Offset(0.074f, 0.701f), Offset(0.074f, 0.478f), Offset(0.074f, 0.174f),
        ),
        (TourPage.Downloads to DeviceForm.Tv) to listOf(
            Offset(0.151f, 0.883f), Offset(0.224f, 0.215f), Offset(0.068f, 0.338f),
        ),
        (TourPage.Downloads to DeviceForm.Desktop) to listOf(
            Offset(0.312f, 0.213f), Offset(0.316f, 0.143f), Offset(0.021f, 0.148f),
        ),
        (TourPage.TvHome to DeviceForm.Tv) to listOf(
            Offset(0.054f, 0.089f), Offset(0.065f, 0.256f),
        ),
        (TourPage.Settings to DeviceForm.Phone) to listOf(
            Offset(0.078f, 0.317f), Offset(0.078f, 0.738f),
            Offset(0.078f, 0.830f), Offset(0.078f, 0.232f),
        ),
        (TourPage.Settings to DeviceForm.Tv) to listOf(
            Offset(0.074f, 0.381f), Offset(0.074f, 0.804f),
            Offset(0.074f, 0.910f), Offset(0.074f, 0.275f),
        ),
        (TourPage.Settings to DeviceForm.Desktop) to listOf(
            Offset(0.030f, 0.331f), Offset(0.030f, 0.672f),
            Offset(0.030f, 0.754f), Offset(0.030f, 0.237f),
        ),
    )

    /**
     * Looks up the key by Pair equality on both parts, and `?:` turns a missing key into an empty
     * list. For example, `of(TourPage.TvHome, DeviceForm.Phone)` finds no entry and returns
     * `emptyList()`, while `of(TourPage.Settings, DeviceForm.Tv)` returns its four offsets.
     */
    fun of(page: TourPage, form: DeviceForm): List<Offset> =
        all[page to form] ?: emptyList()
}

package com.telronix.ui.onboarding

import androidx.compose.foundation.Image
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.layout.ContentScale
import com.telronix.data.decodeImage
import com.telronix.ui.theme.localDarkTheme

/**
 * Inline desktop screenshot for a setup choice. Loads
 * `/onboarding/<shot>-<theme>.webp` from resources and draws it cropped.
 * Draws nothing when the choice has no shot or the resource is missing.
 */
@Composable
fun SetupShot(choice: SetupChoice, modifier: Modifier = Modifier) {
    val darkTheme = localDarkTheme.current
    // Keyed on the theme as well as the choice, so a theme switch reloads the image while plain
    // recompositions reuse the decoded bitmap.
    val image = remember(choice, darkTheme) { load(choice, darkTheme) } ?: return
    Image(bitmap = image, contentDescription = null, modifier = modifier, contentScale = ContentScale.Crop)
}

/**
 * The choice's resource name, or null where the choice carries no inline shot.
 */
internal fun setupImageName(choice: SetupChoice, darkTheme: Boolean): String? {
    val shot = when (choice) {
        SetupChoice.PostersOn -> "posters-on"
        SetupChoice.PostersOff -> "posters-off"
        SetupChoice.FullQuality -> "performance-full"
        SetupChoice.Lighter -> "performance-lighter"
        // Every choice is listed with no else branch, so a new SetupChoice will not compile until
        // it is given a shot or null here.
        SetupChoice.KeepWhilePlaying,
        SetupChoice.LowStorage,
        SetupChoice.SaveData,
        SetupChoice.NoLimits,
        SetupChoice.ApplyRecommended,
        SetupChoice.NotNow,
        SetupChoice.CrashReportsOff,
        SetupChoice.CrashReportsOn -> return null
    }
    val theme = if (darkTheme) "dark" else "light"
    // FullQuality in dark theme gives "performance-full-dark.webp".
    return "$shot-$theme.webp"
}

/**
 * A missing resource gives a null stream, which ends the chain with null. The stream is closed
 * after reading.
 */
private fun load(choice: SetupChoice, darkTheme: Boolean) =
    setupImageName(choice, darkTheme)
        ?.let { SetupChoice::class.java.getResourceAsStream("/onboarding/$it") }
        ?.use { it.readBytes() }
        ?.let { decodeImage(it) }

/**
 * Inline desktop screenshot for a tour page, scaled with [ContentScale.Fit]
 * so the image keeps its own aspect. Draws nothing for [TourPage.TvHome] or
 * when the page's resource is missing. Same load contract as [SetupShot].
 */
@Composable
fun TourShot(page: TourPage, modifier: Modifier = Modifier) {
    val image = tourImage(page) ?: return
    Image(bitmap = image, contentDescription = null, modifier = modifier, contentScale = ContentScale.Fit)
}

/**
 * The pixel size of the tour image for [page], or null where no image is
 * drawn. Uses the same `remember`ed decode as [TourShot].
 */
@Composable
fun tourShotSize(page: TourPage): Size? =
    tourImage(page)?.let { Size(it.width.toFloat(), it.height.toFloat()) }

/**
 * The page's resource name, or null for [TourPage.TvHome], which has no
 * inline shot.
 */
internal fun tourImageName(page: TourPage, darkTheme: Boolean): String? {
    // Checked before imageName is read, so TvHome never yields a file name.
    if (page == TourPage.TvHome) return null
    val theme = if (darkTheme) "dark" else "light"
    return "tour-${page.imageName}-$theme.webp"
}

@Composable
private fun tourImage(page: TourPage): ImageBitmap? {
    val darkTheme = localDarkTheme.current
    // Keyed on the theme so a theme switch picks the other file.
    return remember(page, darkTheme) {
        tourImageName(page, darkTheme)
            ?.let { TourPage::class.java.getResourceAsStream("/onboarding/$it") }
            ?.use { it.readBytes() }
            ?.let { decodeImage(it) }
    }
}

package com.telronix.ui.onboarding

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.relocation.bringIntoViewRequester
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.unit.dp

import com.telronix.data.DeviceFit
import com.telronix.data.DeviceFitRules
import com.telronix.data.DeviceForm
import com.telronix.data.LightSettings
import com.telronix.data.Recommendation
import com.telronix.data.SettingsStore
import com.telronix.i18n.Strings
import com.telronix.ui.components.deviceForm
import com.telronix.ui.i18n.LocalStrings
import com.telronix.ui.icons.TmIcons
import com.telronix.ui.theme.Tone
import com.telronix.ui.theme.floatingSurface

import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

private const val FOCUS_DELAY_MS = 400L

/** The human copy for one recommendation, in the catalog's language. */
fun Strings.recommendationCopy(recommendation: Recommendation): RecommendationCopy = when (recommendation) {
    Recommendation.LowStorageMode -> RecommendationCopy(settingsLowStorage, settingsLowStorageOn)
    Recommendation.NoSeekThumbnails -> RecommendationCopy(settingsTrickplay, settingsTrickplayOff)
    Recommendation.LighterPictures -> RecommendationCopy(settingsLighterPictures, settingsLighterPicturesOn)
    Recommendation.ReduceMotion -> RecommendationCopy(settingsReduceMotion, settingsReduceMotionOn)
}

/** The card headline for what the device is short of. */
fun Strings.fitHeadline(fit: DeviceFit): String = when {
    // Both flags are checked first, since either single check would also match. A fit short of
    // neither falls through to the memory headline.
    fit.shortOfMemory && fit.shortOfStorage -> deviceShortBoth
    fit.shortOfStorage -> deviceShortStorage
    else -> deviceShortMemory
}

/**
 * The recommendations that still apply for this device, computed fresh
 * from the live settings; empty while the settings are still loading.
 */
@Composable
fun rememberRecommendations(
    settings: SettingsStore,
    fit: DeviceFit = rememberDeviceFit(),
): List<Recommendation> {
    val now by settings.lightSettings.collectAsState(initial = null)
    val thumbnailsShown = rememberSeekThumbnailsShown()
    // The composable calls above run on every composition. Returning early here only skips the
    // remember below, so no rules are run until the stored settings arrive.
    val known = now ?: return emptyList()
    // The list is recomputed only when the fit, the settings snapshot or the thumbnail flag
    // changes. It is not recomputed when hasPictureSettings changes.
    return remember(fit, known, thumbnailsShown) {
        DeviceFitRules.recommendations(fit, known, thumbnailsShown, hasPictureSettings)
    }
}

/**
 * The recommendation set to show after a playback struggle: the device is
 * treated as short of memory, whatever was measured.
 */
fun recommendationsAfterStruggle(
    fit: DeviceFit,
    now: LightSettings,
    seekThumbnailsShown: Boolean,
): List<Recommendation> = DeviceFitRules.recommendations(
    fit.copy(shortOfMemory = true),
    now,
    seekThumbnailsShown,
    hasPictureSettings,
)

/** The shared recommendation rendering: a check, a title, a one-line why. */
@Composable
fun RecommendationList(
    recommendations: List<Recommendation>,
    modifier: Modifier = Modifier,
    postersNote: Boolean = true,
) {
    val s = LocalStrings.current
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // An empty list renders an empty column.
        recommendations.forEach { recommendation ->
            val copy = s.recommendationCopy(recommendation)
            Row(verticalAlignment = Alignment.Top) {
                Icon(
                    TmIcons.checkCircle,
                    contentDescription = null,
                    tint = Tone.accent,
                    modifier = Modifier
                        .padding(top = 1.dp)
                        .size(20.dp),
                )
                Spacer(Modifier.width(12.dp))
                // The weight gives the text all the width left after the 20dp icon and the 12dp
                // gap, so long copy wraps instead of pushing the row wider.
                Column(Modifier.weight(1f)) {
                    Text(copy.title, style = MaterialTheme.typography.titleSmall, color = Tone.text)
                    Text(copy.detail, style = MaterialTheme.typography.bodySmall, color = Tone.muted)
                }
            }
        }
    }
}

/**
 * The device-fit offer: what the device is short of, the recommendations,
 * and buttons to apply them all or dismiss. With [focusApply], the apply
 * button takes focus after a short delay and the card is scrolled into view.
 */
@Composable
fun DeviceFitCard(
    fit: DeviceFit,
    recommendations: List<Recommendation>,
    onApply: () -> Unit,
    onDismiss: () -> Unit,
    modifier: Modifier = Modifier,
    focusApply: Boolean = false,
) {
    val s = LocalStrings.current
    val apply = remember { FocusRequester() }
    val whole = remember { BringIntoViewRequester() }
    // The requester sits ahead of floatingSurface and padding, so the bounds brought into view
    // include the card's surface and its 16dp of padding.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .then(Modifier.bringIntoViewRequester(whole))
            .floatingSurface()
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text(s.deviceCardTitle, style = MaterialTheme.typography.titleMedium, color = Tone.accent)
        Text(s.fitHeadline(fit), style = MaterialTheme.typography.titleSmall, color = Tone.text)
        Text(s.deviceQuestion, style = MaterialTheme.typography.bodyMedium, color = Tone.muted)
        RecommendationList(recommendations)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            SetupButton(
                s.deviceApplyAll,
                primary = true,
                modifier = Modifier.focusRequester(apply),
                onClick = onApply,
            )
            SetupButton(s.deviceNotNow, onClick = onDismiss)
        }
    }
    if (focusApply) {
        // The Unit key runs this once while the card stays composed with focusApply set.
        // Recompositions do not restart the delay.
        LaunchedEffect(Unit) {
            // The pause gives the apply button time to attach its FocusRequester. requestFocus
            // throws if the requester is not attached yet, so each call is wrapped in runCatching.
            delay(FOCUS_DELAY_MS)
            // Focus goes first, then the whole card is scrolled into view, so the focused button
            // is shown with the text above it.
            runCatching { apply.requestFocus() }
            runCatching { whole.bringIntoView() }
        }
    }
}

/** A compact hint offering to apply the device-fit recommendations. */
@Composable
fun DeviceHintBar(
    onApply: () -> Unit,
    onNotNow: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val s = LocalStrings.current
    Column(
        modifier = modifier
            .widthIn(max = 560.dp)
            .floatingSurface()
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Text(s.deviceHintTitle, style = MaterialTheme.typography.titleMedium, color = Tone.text)
        Text(s.deviceHintBody, style = MaterialTheme.typography.bodyMedium, color = Tone.muted)
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.End),
        ) {
            // With End alignment both buttons sit on the right, "not now" to the left of apply.
            SetupButton(s.deviceNotNow, onClick = onNotNow)
            SetupButton(s.deviceApply, primary = true, onClick = onApply)
        }
    }
}

/** Whether this form is driven by a remote (TV/Tablet), or touched (Phone). */
@Composable
fun remoteDriven(): Boolean = deviceForm() != DeviceForm.Phone

/**
 * The Device Fit offer shown in settings; hidden once dismissed or when no
 * recommendation applies.
 */
@Composable
fun DeviceFitSettingsCard(
    settings: SettingsStore,
    onApplied: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Render nothing until every condition is known, so a strong device never
    // flashes the card.
    val fit = rememberDeviceFit()
    // A device short of nothing returns here, before the dismissal flag or the settings are
    // collected.
    if (!fit.any) return
    // Starting from true keeps the card hidden until the stored flag is read, so a card dismissed
    // earlier never shows for a frame.
    val dismissed by settings.deviceCardDismissed.collectAsState(initial = true)
    val recommendations = rememberRecommendations(settings, fit)
    if (dismissed || recommendations.isEmpty()) return
    val scope = rememberCoroutineScope()
    DeviceFitCard(
        fit = fit,
        recommendations = recommendations,
        onApply = {
            scope.launch { applyDeviceFitRecommendations(settings, recommendations) }
            onApplied()
        },
        onDismiss = {
            scope.launch { dismissDeviceFitCard(settings) }
        },
        modifier = modifier,
        focusApply = remoteDriven(),
    )
}

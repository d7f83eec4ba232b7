/*
 * Decides from online metadata whether a featured pick counts as complete, either from the cache
 * alone or through a suspending lookup. Both paths resolve the pick through its target entry and
 * treat a missing or refused target, or one with no query, as incomplete. Info must pass
 * HomeFeatured.isComplete before any match test. Small helpers read and write Compose state and
 * set layer alpha from animations.
 */
package com.telronix.ui.online

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.unit.IntSize
import com.telronix.data.FeaturedPick
import com.telronix.data.HomeFeatured
import com.telronix.online.MetaConfidence
import com.telronix.online.MetaResult
import com.telronix.online.MetaSettings
import com.telronix.online.OnlineMetadata

private fun titleArtBright(bright: MutableState<Boolean?>): Boolean? = bright.value

private fun setTitleArtBright(bright: MutableState<Boolean?>, value: Boolean?) {
    bright.value = value
}

private fun titleArtWaited(waited: MutableState<Boolean>): Boolean = waited.value

private fun setTitleArtWaited(waited: MutableState<Boolean>, value: Boolean) {
    waited.value = value
}

private fun prefetchSettings(settings: State<MetaSettings>): MetaSettings = settings.value

private fun prefetchStart(start: State<Int>): Int = start.value

// Answers from the cache only: true/false when the pick is known to be complete or not,
// null when a network lookup (or a runtime check) is still needed to decide.
internal fun completeFeaturedKnown(
    targets: Map<String, FeaturedTarget>,
    online: OnlineMetadata,
    pick: FeaturedPick
): Boolean? {
    val target = targets[pick.key] ?: return false
    if (target.refused) return false
    val query = target.query ?: return false
    return when (val answer = online.cachedAnswer(query)) {
        // A cache miss and a cached Unavailable both stay undecided, while Off and NoMatch settle
        // the pick as incomplete.
        null, MetaResult.Unavailable -> null
        MetaResult.Off, MetaResult.NoMatch -> false
        is MetaResult.Found -> {
            val info = answer.info
            when {
                !HomeFeatured.isComplete(info) -> false
                // A non-null peekMatched settles true; without one, null is kept only when
                // needsRuntime, given the item's durationSec, returns true, and every other case
                // is false.
                online.peekMatched(target.item, target.name, info) != null -> true
                MetaConfidence.needsRuntime(target.name, info, target.item.durationSec) -> null
                else -> false
            }
        }
    }
}

// Looks the pick up online; null when the service is unavailable.
internal suspend fun completeFeaturedAsk(
    targets: Map<String, FeaturedTarget>,
    online: OnlineMetadata,
    pick: FeaturedPick
): Boolean? {
    val target = targets[pick.key] ?: return false
    if (target.refused) return false
    val query = target.query ?: return false
    return when (val answer = online.lookup(query)) {
        is MetaResult.Found -> {
            val info = answer.info
            // Returning early means incomplete info never reaches matched.
            if (!HomeFeatured.isComplete(info)) return false
            online.matched(target.item, target.name, info) != null
        }
        // Only Unavailable leaves the answer open here, and lookup never yields null, so no branch
        // handles it.
        MetaResult.Unavailable -> null
        MetaResult.Off, MetaResult.NoMatch -> false
    }
}

// Records the laid-out width of the picture.
private fun recordDrawnWidth(drawn: MutableIntState, size: IntSize) {
    drawn.intValue = size.width
}

private fun GraphicsLayerScope.tinyInLayer(tinyIn: Animatable<Float, AnimationVector1D>) {
    // Reading the animation value inside the layer block updates alpha each frame of the fade.
    alpha = tinyIn.value
}

private fun GraphicsLayerScope.revealLayer(reveal: Animatable<Float, AnimationVector1D>) {
    alpha = reveal.value
}

// Title art is decorative; it exposes no semantics.
private fun SemanticsPropertyReceiver.noTitleArtSemantics() {
}

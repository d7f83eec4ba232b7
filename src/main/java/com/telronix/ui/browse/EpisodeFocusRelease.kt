/*
 * Acts as a Compose disposable effect result that detaches one episode row's focus requester from
 * episodeFocus when disposed.
 */
package com.telronix.ui.browse

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.ui.focus.FocusRequester
import com.telronix.data.SeriesEpisode

internal class EpisodeFocusRelease(
    private val episodeFocus: EpisodeFocus,
    private val episode: SeriesEpisode,
    private val rowFocus: FocusRequester,
) : DisposableEffectResult {
    /**
     * Compose calls this when the effect leaves composition or its keys change.
     */
    override fun dispose() {
        episodeFocus.detach(episode.item.id, rowFocus)
    }
}

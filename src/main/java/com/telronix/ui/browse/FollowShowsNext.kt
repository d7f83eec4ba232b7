package com.telronix.ui.browse

import com.telronix.data.NewEpisodes
import com.telronix.data.ResumeRecord
import com.telronix.data.WatchedRecord

// Episodes in progress, together with the keys of the touched shows.
internal class FollowShowsNext(
    private val resume: List<ResumeRecord>,
    private val watched: Collection<WatchedRecord>,
) {
    /**
     * Only the keys of touchTimes are kept; the times themselves are dropped here.
     */
    suspend operator fun invoke(): HomeViewModel.Tracked = HomeViewModel.Tracked(
        NewEpisodes.inProgress(resume, watched),
        NewEpisodes.touchTimes(resume, watched).keys,
    )
}

package com.telronix.ui.browse

import com.telronix.data.VideoFilter
import com.telronix.data.VideoSort

/** The current sort and filter of a video list and the callbacks that change them. */
class VideoMenuState(
    val sort: VideoSort,
    val filter: VideoFilter,
    val onSort: (VideoSort) -> Unit,
    val onFilter: (VideoFilter) -> Unit,
)

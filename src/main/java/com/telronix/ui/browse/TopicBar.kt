package com.telronix.ui.browse

import com.telronix.data.ForumTopicSummary

/**
 * The topic filter for a browse category: the topic tabs plus which one is
 * selected.
 */
data class TopicBar(val topics: List<ForumTopicSummary>, val selected: Int = 0) {
    /** Name of the topic with [id]; null for id 0 or an unknown id. */
    fun nameOf(id: Int): String? =
        if (id == 0) null else topics.firstOrNull { it.id == id }?.name
}

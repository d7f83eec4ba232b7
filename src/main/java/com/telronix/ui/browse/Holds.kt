package com.telronix.ui.browse

/**
 * Which detail lines are holding on a placeholder.
 */
internal class Holds(
    val title: Boolean,
    val metaLines: Boolean,
    val synopsis: Boolean,
    val trailer: Boolean,
    val yearInFacts: Boolean,
    val episodesFirst: Boolean,
    val onlineBackdrop: Boolean,
    val cast: Boolean,
)

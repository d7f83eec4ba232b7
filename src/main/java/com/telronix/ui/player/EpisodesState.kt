package com.telronix.ui.player

import com.telronix.data.MediaItem
import com.telronix.data.Series

/**
 * The data backing an [EpisodesPanel]: which [series] the panel lists, what is currently
 * [playing], and the optional [previous] and [next] continuations, each with its own card
 * label and matching code.
 */
data class EpisodesState(
  val series: Series,
  val playing: MediaItem,
  val previous: MediaItem? = null,
  /** Card label for the previous continuation. */
  val previousLabel: String? = null,
  val next: MediaItem? = null,
  /** Card label for the next continuation. */
  val nextLabel: String? = null,
  /** Code of the previous episode; null when unknown. */
  val previousCode: String? = null,
  /** Code of the next episode; null when unknown. */
  val nextCode: String? = null,
  /** Whether the next episode plays automatically. */
  val autoplay: Boolean = true,
)

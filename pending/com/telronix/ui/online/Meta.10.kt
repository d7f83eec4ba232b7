package com.telronix.ui.online

import com.telronix.data.FeaturedPick
import com.telronix.data.HomeFeatured
import com.telronix.data.SeriesShelf
import com.telronix.data.VideoCorrection
import com.telronix.data.VideoCorrections
import com.telronix.online.MetaQuery
import com.telronix.online.OnlineMetadata
import java.util.concurrent.CancellationException
import kotlin.time.TimeSource
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

private const val HERO_LOGO_BUDGET_MS = 1_500L

suspend fun completeFeatured(
  candidates: List<FeaturedPick>,
  scope: CoroutineScope,
  limit: Int = 5,
): Set<String> {
  val meta = OnlineMetadata.current ?: return emptySet()
  // Disabled metadata or no candidates means no keys come back.
  if (!meta.settings.value.enabled || candidates.isEmpty()) return emptySet()
  val started = TimeSource.Monotonic.markNow()
  // Each candidate's query takes the user's correction for its item into account.
  val corrections = VideoCorrections.state.value
  val targets = candidates.associate { pick ->
    pick.key to featuredTarget(pick, corrections[pick.item.id])
  }
  val withLogos = withContext(Dispatchers.IO) {
    HomeFeatured.completeKeys(
      candidates = candidates,
      isChecked = { key -> targets[key]?.let { target -> meta.cached(target.query) } != null },
      load = { key -> targets[key]?.let { target -> meta.info(target.query) } },
      scope = scope,
      backgroundDispatcher = Dispatchers.IO,
      limit = limit,
    )
  }
  // Prefetch the top pick's title logo within what is left of the time budget.
  val hero = candidates.firstOrNull { it.key in withLogos }
  val heroQuery = hero?.let { targets[it.key]?.query }
  // The budget counts from the start of the call, so key completion spends it first: if that took
  // 1,200 ms, the logo gets 300 ms, and none once 1,500 ms have passed.
  val left = HERO_LOGO_BUDGET_MS - started.elapsedNow().inWholeMilliseconds
  if (heroQuery != null && left > 0L) {
    withTimeoutOrNull(left) {
      try {
        val info = withContext(Dispatchers.IO) { meta.info(heroQuery) }
        if (info != null) prefetchTitleLogo(info)
      } catch (e: CancellationException) {
        // Rethrowing lets the timeout and the caller's cancellation end the block; any other
        // failure only drops the logo prefetch, never the result.
        throw e
      } catch (e: Exception) {
      }
    }
  }
  return withLogos
}

/**
 * Builds the lookup target of a featured pick: its metadata query, narrowed to shows for show
 * picks, the parsed episode name and whether the user marked the match as wrong.
 */
private fun featuredTarget(pick: FeaturedPick, correction: VideoCorrection?): FeaturedTarget {
  val item = pick.item
  val renamed = correction?.title
  // The clean title is what seeds the lookup: a renamed file opens its real title's art.
  val metadataQuery = if (renamed != null) MetaQuery.of(renamed, null) else item.metaQuery
  // A correction's poster pick may force the query, named after the corrected title or the
  // item's own.
  val predecided = correction?.pick?.forcing(metadataQuery, renamed ?: item.title) ?: metadataQuery
  // A null query stays null for show picks too.
  val query = predecided?.let {
    if (pick.isShow()) it.showOnly() else it
  }
  val name = SeriesShelf.episodeOf(item, onlyThis(item, correction))
  return FeaturedTarget(item, query, name, correction?.wrongMatch == true)
}

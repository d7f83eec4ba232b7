package com.telronix.ui.browse

import androidx.compose.ui.unit.dp
import com.telronix.data.DetailAction
import kotlin.text.Regex

/** How many times focus is re-requested after a hold. */
private const val FOCUS_AFTER_HOLD_TRIES = 10

/** The headline actions of the wide layout, plus Start over. */
private val WIDE_HEADLINE = HEADLINE_ACTIONS + DetailAction.StartOver

/** The content column's ceiling. */
private val ROOMY = 880.dp

/** The reading column's maximum width. */
internal val READING = 660.dp

/** The reading column's minimum width. */
internal val READING_MIN = 460.dp

/** The facts column's minimum width. */
internal val FACTS_MIN = 380.dp

/** The facts column's maximum width. */
internal val FACTS_MAX = 560.dp

/** The gutter between the two halves of the split. */
internal val COLUMN_GAP = 56.dp

/** The stacked layout's gap between its reading and facts columns. */
internal val STACK_GAP = 28.dp

/** The overview's visible lines in the stacked layout. */
private const val SYNOPSIS_LINES = 6

/** The hero text column's maximum width. */
private val HERO_TEXT = 760.dp

/** The hero bleed's share of the viewport. */
private const val HERO_SHARE = 0.74f

/** Where the detail frame ends over the hero's image, as a fraction of the
 *  image's height. */
private const val DETAIL_OVERHANG = 0.25f

/** The hero bleed's bounds. */
private val HERO_MIN = 320.dp
/**
 * With HERO_SHARE at 0.74, the share alone sets the bleed only for viewports between about 432dp
 * (320 / 0.74) and 1081dp (800 / 0.74). For example, a 1000dp viewport gives 740dp, and a 1200dp
 * viewport would give 888dp, above this ceiling.
 */
private val HERO_MAX = 800.dp

/** The hero's top inset. */
private val HERO_TOP = 88.dp

/** The height from which a window counts as tall. */
private val TALL_WINDOW = 760.dp

/** The title page's widest content width. */
private val TitlePageContentMax = 1280.dp

/** Where the wide two-column split begins. */
private val TWO_COLUMN = 1100.dp

/** The main column's share of the two-column row. */
private const val MAIN_SHARE = 0.6f

/** The gutter between the two columns. */
private val COLUMN_GAP_WIDE = 32.dp

/** The cover hero's share of the viewport in the two-column layout. */
private const val TWO_COLUMN_HERO_SHARE = 0.46f

/** The cover hero's bounds at the two-column breakpoint. */
private val TWO_COLUMN_HERO_MIN = 320.dp
/**
 * With TWO_COLUMN_HERO_SHARE at 0.46, the share alone sets the hero only between about 696dp (320
 * / 0.46) and 1217dp (560 / 0.46). For example, a 1000dp viewport gives 460dp.
 */
private val TWO_COLUMN_HERO_MAX = 560.dp

/** The widest the season tiles and episode rows get. */
private val SEASONS_LIST_MAX = 860.dp

/** The action row's minimum target height. */
private val WIDE_ACTION = 56.dp

/** Runs of joiner characters: dashes, underscores and dots. */
private val WIDE_JOINERS = Regex("[-_.]+")

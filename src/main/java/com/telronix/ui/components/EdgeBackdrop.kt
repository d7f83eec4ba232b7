package com.telronix.ui.components

import androidx.compose.animation.Crossfade
import androidx.compose.animation.core.DurationBasedAnimationSpec
import androidx.compose.animation.core.snap
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.BiasAlignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.blur
import androidx.compose.ui.draw.drawWithCache
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.CompositingStrategy
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.drawscope.scale
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.layout
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import com.telronix.data.Thumbnails
import com.telronix.ui.theme.Motion
import com.telronix.ui.theme.Tone

/** The fraction of a wide frame's width the picture takes by default. */
internal const val EDGE_SHARE = 1f
/** An overhang for callers of [EdgeBackdrop], as a fraction of the frame's height. */
internal const val EDGE_OVERHANG = 0.40f
/** How far across a wide band the side fade reaches. */
private const val START_FADE = 0.6f
/** The side fade's strength when the picture fills its whole share, so that edge
 *  never clears completely. */
private const val START_FADE_CAP = 0.78f
/** The strength of the fade at the top of the band. */
private const val TOP_FADE_CAP = 0.85f

/** The least share of the band's height the foot fade covers; also the top fade's
 *  reach over a small picture. */
private const val FOOT_FADE = 0.42f

/** The ground tint laid over the whole picture. */
private const val PICTURE_DIM = 0.1f

/** How far the top corner's glow is stretched sideways. */
private const val CORNER_STRETCH = 2.6f

/** How far past its own width a small picture may be drawn on a wide frame. */
private const val EDGE_SMALL_SCALE = 2f

/** How far past its own width a full-size picture may be drawn on a wide frame. */
const val EDGE_SOFT_SCALE = 1.5f

/** A cropped picture keeps its upper part. */
private val CROP_ANCHOR = BiasAlignment(0f, -0.5f)

/** A portrait picture stands over a blurred, faded copy of itself. */
private val UPRIGHT_FIELD_BLUR = 48.dp
private const val UPRIGHT_FIELD_ALPHA = 0.55f

/** A smoothstep ease from 0 to 1, sampled at eleven points. */
private val EASE: List<Pair<Float, Float>> =
    (0..10).map { i -> i / 10f to (i / 10f).let { it * it * (3f - 2f * it) } }

/**
 * A picture hugging the trailing edge of its frame, fading into the theme's ground.
 *
 * On a wide frame the picture takes up to [share] of the width and fades sideways; on
 * a narrower one it fills the frame. Its foot always fades out, and its top fades over
 * [topFade].
 *
 * @param source where the art comes from. Use [EdgeBackdropOf] to supply the art directly.
 * @param share the fraction of a wide frame's width the picture may take.
 * @param topFade space at the top the picture fades under.
 * @param topFadePx the same space read live, in pixels. Takes precedence over [topFade].
 * @param cornerShade the radius of a shade laid into the top-trailing corner; none at 0.dp.
 * @param overhang how far a wide band may extend below the frame, as a fraction of its
 *   height ([spillBelow]).
 * @param onPictured called once the art is available.
 */
@Composable
fun EdgeBackdrop(
    source: BackdropSource,
    modifier: Modifier = Modifier,
    share: Float = EDGE_SHARE,
    topFade: Dp = 0.dp,
    topFadePx: (() -> Float)? = null,
    cornerShade: Dp = 0.dp,
    overhang: Float = 0f,
    onPictured: (() -> Unit)? = null,
) {
    EdgeBackdropOf(
        source.cover,
        { width -> rememberBackdropArt(source, width) },
        modifier, share, topFade, topFadePx, cornerShade, overhang, onPictured,
    )
}

/**
 * [EdgeBackdrop] over art the caller supplies: [art] is asked for with the width in
 * pixels the picture may take. See [EdgeBackdrop] for the other parameters.
 */
@Composable
fun EdgeBackdropOf(
    cover: Cover,
    art: @Composable (pictureWidthPx: Int) -> BackdropArt?,
    modifier: Modifier = Modifier,
    share: Float = EDGE_SHARE,
    topFade: Dp = 0.dp,
    topFadePx: (() -> Float)? = null,
    cornerShade: Dp = 0.dp,
    overhang: Float = 0f,
    onPictured: (() -> Unit)? = null,
) {
    BoxWithConstraints(modifier) {
        val density = LocalDensity.current
        val frameW = constraints.maxWidth
        val frameH = constraints.maxHeight
        // Only a frame clearly wider than tall gives the picture a share of its width.
        val wide = frameW > frameH * WIDE_RATIO
        // Truncated to whole pixels; a narrow frame ignores share. Example: a 1920 px frame at
        // share 0.5 gives 960.
        val pictureW = if (wide) (frameW * share).toInt() else frameW
        // Remembered per width so SideEffect gets the same lambda while the width holds; a zero
        // width is not recorded.
        val drawnWidth = remember(pictureW) { { if (pictureW > 0) edgeDrawnWidth = pictureW } }
        // Records the width the picture is drawn at, after each composition.
        SideEffect(drawnWidth)
        // Asked for on every composition; while it is null, nothing is drawn.
        val backdrop = art(pictureW)
        val topFadeFixed = with(density) { topFade.toPx() }
        // When topFadePx reads Compose state, that read happens inside drawWithCache, so a change
        // rebuilds the brushes without recomposing. The fixed value is wrapped once per value so
        // the lambda stays the same between compositions.
        val topFadeOf = topFadePx ?: remember(topFadeFixed) { { topFadeFixed } }
        val rtl = LocalLayoutDirection.current == LayoutDirection.Rtl
        // Read through rememberUpdatedState so a new callback does not restart the effect.
        val pictured = rememberUpdatedState(onPictured)
        // Keyed on whether art exists, not on the art. The callback runs when art first arrives,
        // not when one picture replaces another, and runs again only after the art has gone back
        // to null.
        LaunchedEffect(backdrop != null) { backdrop?.let { pictured.value?.invoke() } }
        // No animated swap on television.
        val fade: DurationBasedAnimationSpec<Float> = if (Motion.television) snap() else Motion.standard()
        // Keyed on the art itself, so each new art fades over the old; a null step draws nothing,
        // so the first art fades in over the ground.
        Crossfade(backdrop, Modifier.fillMaxSize(), fade, "edgeBackdrop") { step ->
            if (step == null) return@Crossfade
            Box(Modifier.fillMaxSize()) {
                // The artwork when there is one, else the stand-in.
                val picture = step.picture ?: step.field
                val standIn = step.picture == null
                val small = wide && !standIn && picture != null && picture.width < 480
                val lowRes = picture != null && (standIn || picture.width < 480)
                // A small picture is never upright, so a small portrait is cropped instead.
                val upright = wide && !standIn && !small && picture != null &&
                    picture.height > picture.width
                // Only a wide band may spill, and a negative overhang counts as none. Example: a
                // 600 px frame with overhang 0.4 lets the band grow 240 px below.
                val extra = if (wide) (frameH * overhang.coerceAtLeast(0f)).toInt() else 0
                val (w, h) = edgeSize(
                    frameW, frameH, pictureW, wide,
                    picture?.width ?: 0, picture?.height ?: 0,
                    standIn, upright, extra,
                )
                // A picture narrower than its share fades fully at its side; otherwise the
                // side fade is capped.
                val startCap = if (wide && w < pictureW && !standIn) 1f else START_FADE_CAP
                val sized = with(density) { Modifier.size(w.toDp(), h.toDp()) }
                // Grows below the frame under an overhang — see [spillBelow].
                val spill = if (extra > 0) Modifier.spillBelow() else Modifier
                // The band fades into the theme's own ground.
                val ground = Tone.background
                val leaning = if (Motion.television) {
                    // On television the fades are painted over the picture in the ground
                    // colour, without an offscreen layer.
                    Modifier.drawWithCache {
                        val across = if (wide) {
                            val stops = fadeOut(START_FADE)
                            // The painted counterpart of the mask: ground at cap opacity at the
                            // leading edge, clear by START_FADE of the width.
                            val toward = if (rtl) reversedStops(stops, ground, startCap) else inStops(stops, ground, startCap)
                            Brush.horizontalGradient(*toward)
                        } else {
                            null
                        }
                        val foot = Brush.verticalGradient(*reversedStops(fadeOut(footReach(size.height, frameH)), ground))
                        val reach = if (small) FOOT_FADE else (topFadeOf() / size.height).coerceIn(0f, 1f)
                        val top = if (reach > 0f) {
                            Brush.verticalGradient(*inStops(fadeOut(reach), ground, TOP_FADE_CAP))
                        } else {
                            null
                        }
                        val dim = SolidColor(ground.copy(alpha = PICTURE_DIM))
                        onDrawWithContent {
                            drawContent()
                            if (across != null) drawRect(across)
                            drawRect(foot)
                            if (top != null) drawRect(top)
                            drawRect(dim)
                        }
                    }
                } else {
                    // Elsewhere the fades mask the picture in an offscreen layer (DstIn
                    // keeps it where a stop is opaque), and the dim is laid only over
                    // what remains of it (SrcAtop).
                    Modifier
                        .graphicsLayer(compositingStrategy = CompositingStrategy.Offscreen)
                        .drawWithCache {
                            val across = if (wide) {
                                val stops = fadeOut(START_FADE)
                                // The mask runs from 1 - cap at the leading edge up to 1 at
                                // START_FADE of the width; under the 0.78 cap the leading edge
                                // keeps 22% of the picture. Right-to-left mirrors it so the fade
                                // stays on the leading side.
                                val toward = if (rtl) reversedStops(stops, startCap) else inStops(stops, startCap)
                                Brush.horizontalGradient(*toward)
                            } else {
                                null
                            }
                            // The foot mask stays opaque down to 1 - reach and clears fully at the
                            // band's bottom. With a 600 px frame and a 240 px overhang the band is
                            // 840 px: reach = (840 - 348) / 840 ≈ 0.59, so the fade starts 348 px
                            // down, at 58% of the frame. A 400 px band would give 0.13, raised to
                            // FOOT_FADE.
                            val foot = Brush.verticalGradient(*reversedStops(fadeOut(footReach(size.height, frameH))))
                            // Example: a 120 px top fade over a 600 px band gives reach 0.2. A
                            // small picture ignores the caller's fade and uses FOOT_FADE.
                            val reach = if (small) FOOT_FADE else (topFadeOf() / size.height).coerceIn(0f, 1f)
                            val top = if (reach > 0f) {
                                // The mask starts at 1 - TOP_FADE_CAP, so 15% of the picture shows
                                // at the top edge, reaching full at reach.
                                Brush.verticalGradient(*inStops(fadeOut(reach), TOP_FADE_CAP))
                            } else {
                                null
                            }
                            val dim = SolidColor(ground.copy(alpha = PICTURE_DIM))
                            onDrawWithContent {
                                drawContent()
                                if (across != null) drawRect(across, blendMode = BlendMode.DstIn)
                                drawRect(foot, blendMode = BlendMode.DstIn)
                                if (top != null) drawRect(top, blendMode = BlendMode.DstIn)
                                drawRect(dim, blendMode = BlendMode.SrcAtop)
                            }
                        }
                }
                // spillBelow comes before the size so the size may exceed the frame's height; the
                // fades come after it so their gradients span the whole band, overhang included.
                val place = Modifier.align(if (small) Alignment.CenterEnd else Alignment.TopEnd).then(spill).then(sized).then(leaning)
                when {
                    // A portrait stands whole at the trailing side over a blurred copy of
                    // itself; the blur is left out on television.
                    picture != null && upright -> Box(place) {
                        if (!Motion.television) {
                            Image(
                                bitmap = picture,
                                contentDescription = null,
                                modifier = Modifier.fillMaxSize().blur(UPRIGHT_FIELD_BLUR),
                                contentScale = ContentScale.Crop,
                                alpha = UPRIGHT_FIELD_ALPHA,
                                filterQuality = Thumbnails.drawFilter,
                            )
                        }
                        // Drawn over the blurred copy and fitted whole, so the full portrait
                        // stands at the trailing side while the cropped copy fills the rest of the
                        // band.
                        Image(
                            bitmap = picture,
                            contentDescription = null,
                            modifier = Modifier.fillMaxSize(),
                            alignment = Alignment.CenterEnd,
                            contentScale = ContentScale.Fit,
                            filterQuality = Thumbnails.drawFilter,
                        )
                    }
                    // Cropped to the band; a low-resolution picture is blurred, except on
                    // television.
                    picture != null -> Image(
                        bitmap = picture,
                        contentDescription = null,
                        modifier = if (lowRes && !Motion.television)
                            place.then(Modifier.blur(STAND_IN_BLUR)) else place,
                        alignment = CROP_ANCHOR,
                        contentScale = ContentScale.Crop,
                        filterQuality = Thumbnails.drawFilter,
                    )
                    // No bitmap at all: the generated cover stands in.
                    else -> GeneratedCover(remember(cover) { cover.copy(number = null, chatInitial = null) }, place, false, false)
                }
            }
        }
        // Drawn after the Crossfade across the whole frame, so the shade lies above the picture
        // and is not masked by its fades.
        if (cornerShade > 0.dp) {
            // A radial shade in the top-trailing corner, in the theme's ground. The brush
            // is built in drawWithCache so it is not rebuilt every frame.
            val ground = Tone.background
            Box(
                Modifier.fillMaxSize().drawWithCache {
                    // The top corner, left or right per layout direction.
                    val anchor = Offset(if (rtl) 0f else size.width, 0f)
                    val radius = cornerShade.toPx()
                    // Opacity falls from 0.9 at the corner to clear at the radius, passing the
                    // side fade's cap half way.
                    val spine = arrayOf(
                        0.0f to ground.copy(alpha = 0.9f),
                        0.5f to ground.copy(alpha = START_FADE_CAP),
                        0.8f to ground.copy(alpha = 0.32f),
                        1.0f to Color.Transparent,
                    )
                    val spread = Brush.radialGradient(*spine, center = anchor, radius = radius)
                    onDrawBehind {
                        // Stretch the glow sideways about the corner.
                        scale(scaleX = CORNER_STRETCH, scaleY = 1f, pivot = anchor) {
                            // The circle is drawn in scaled space: with a 200 px radius it reaches
                            // 520 px sideways and 200 px down from the corner.
                            drawCircle(spread, radius, anchor)
                        }
                    }
                },
            )
        }
    }
}

/** How much wider than tall a frame must be to count as wide. */
private const val WIDE_RATIO = 1.4f

/** The ease compressed into the first [reach] of a gradient, then held at full. */
private fun fadeOut(reach: Float): List<Pair<Float, Float>> =
    EASE.map { (at, alpha) -> at * reach to alpha } + (1f to 1f)

/** Stops as black at each alpha, for masking the picture under DstIn. */
private fun inStops(stops: List<Pair<Float, Float>>): Array<Pair<Float, Color>> =
    stops.map { (at, alpha) -> at to Color.Black.copy(alpha = alpha) }.toTypedArray()

/** The same with the alpha held between `1 - cap` and 1, so the mask never clears fully. */
private fun inStops(stops: List<Pair<Float, Float>>, cap: Float): Array<Pair<Float, Color>> {
    // Example with cap 0.78: the floor is 0.22, so alpha 0 maps to 0.22 and alpha 1 stays 1. A cap
    // of 1 gives a mask that clears fully.
    val floor = 1f - cap
    return stops.map { (at, alpha) ->
        at to Color.Black.copy(alpha = floor + alpha * cap)
    }.toTypedArray()
}

/** Black stops mirrored, so the ease runs in from the far end. */
private fun reversedStops(stops: List<Pair<Float, Float>>): Array<Pair<Float, Color>> =
    stops.map { (at, alpha) -> (1f - at) to Color.Black.copy(alpha = alpha) }.reversed().toTypedArray()

/**
 * Mirrored like the plain version, with the alpha held between 1 - cap and 1 as in the capped
 * inStops.
 */
private fun reversedStops(stops: List<Pair<Float, Float>>, cap: Float): Array<Pair<Float, Color>> {
    val floor = 1f - cap
    return stops.map { (at, alpha) ->
        (1f - at) to Color.Black.copy(alpha = floor + alpha * cap)
    }.reversed().toTypedArray()
}

/** Stops as the ground colour at the inverse alpha, for painting over the picture;
 *  with [cap], that alpha is scaled down. */
private fun inStops(stops: List<Pair<Float, Float>>, ground: Color): Array<Pair<Float, Color>> =
    stops.map { (at, alpha) -> at to ground.copy(alpha = 1f - alpha) }.toTypedArray()

/**
 * (1 - alpha) * cap matches the masked floor + alpha * cap: at the clear end the ground is painted
 * at cap, leaving 1 - cap of the picture, as the mask would.
 */
private fun inStops(
    stops: List<Pair<Float, Float>>, ground: Color, cap: Float,
): Array<Pair<Float, Color>> =
    stops.map { (at, alpha) -> at to ground.copy(alpha = (1f - alpha) * cap) }.toTypedArray()

private fun reversedStops(
    stops: List<Pair<Float, Float>>, ground: Color,
): Array<Pair<Float, Color>> =
    stops.map { (at, alpha) -> (1f - at) to ground.copy(alpha = 1f - alpha) }.reversed().toTypedArray()

private fun reversedStops(
    stops: List<Pair<Float, Float>>, ground: Color, cap: Float,
): Array<Pair<Float, Color>> =
    stops.map { (at, alpha) -> (1f - at) to ground.copy(alpha = (1f - alpha) * cap) }.reversed().toTypedArray()

/** The share of the band's height the foot fade covers: the part of the band below
 *  `1 - FOOT_FADE` of the frame's height, and never less than [FOOT_FADE]. */
private fun footReach(pictureH: Float, frameH: Int): Float =
    if (pictureH <= 0f) FOOT_FADE
    else ((pictureH - frameH * (1f - FOOT_FADE)) / pictureH).coerceIn(FOOT_FADE, 1f)

/**
 * Lets the content grow taller than the incoming maximum height while reporting at
 * most that height, so the rest of it spills below the frame.
 */
private fun Modifier.spillBelow(): Modifier = layout { measurable, constraints ->
    val placeable = measurable.measure(constraints.copy(minHeight = 0, maxHeight = Int.MAX_VALUE))
    // The placeable sits at the top, so whatever is taller than the reported height lies below the
    // frame while the parent aligns by the reported height.
    layout(placeable.width, minOf(placeable.height, constraints.maxHeight)) { placeable.place(0, 0) }
}

/**
 * The band's size in pixels for a frame and the picture drawn in it ([picW] is 0
 * when there is none); [extra] is how far a wide band may grow below the frame.
 */
internal fun edgeSize(
    frameW: Int, frameH: Int, pictureW: Int,
    wide: Boolean, picW: Int, picH: Int,
    standIn: Boolean, upright: Boolean,
    extra: Int = 0,
): Pair<Int, Int> = when {
    // Nothing to size to: the whole share, at 16:9 when wide.
    picW == 0 -> pictureW to if (wide) minOf(frameH + extra, pictureW * 9 / 16) else frameH
    // A portrait takes the whole share at the frame's height.
    upright -> pictureW to frameH
    // A narrow frame is filled.
    !wide -> frameW to frameH
    // Wide: no wider than the share, nor than the picture may be stretched (a stand-in
    // has no such bound), at the picture's ratio (16:9 for a stand-in).
    else -> {
        // Example: a 320 px picture may be drawn up to 640 px wide, a 1280 px one up to 1920 px.
        val cap = if (standIn) Int.MAX_VALUE
        else if (picW < 480) (picW * EDGE_SMALL_SCALE).toInt()
        else (picW * EDGE_SOFT_SCALE).toInt()
        val width = minOf(pictureW, cap)
        width to minOf(frameH + extra, if (standIn) width * 9 / 16 else width * picH / picW.coerceAtLeast(1))
    }
}

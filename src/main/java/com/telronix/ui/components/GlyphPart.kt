package com.telronix.ui.components

import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.PathNode
import androidx.compose.ui.graphics.vector.VectorGroup
import androidx.compose.ui.graphics.vector.VectorPath
import androidx.compose.ui.graphics.vector.toPath

/**
 * One painted path of a glyph.
 *
 * [whole] is the full path, [strokes] the same path split at each MoveTo, and [width] the stroke
 * width read off the icon.
 */
internal class GlyphPart(
    val whole: Path,
    val strokes: List<Path>,
    val width: Float,
    /** Whether the path has a stroke. */
    val stroked: Boolean,
    /** Whether the path has a fill. */
    val filled: Boolean,
) {
    companion object {
        /** Break [icon] into its paths, in tree order. */
        fun of(icon: ImageVector): List<GlyphPart> = buildList { walk(icon.root) }

        private fun MutableList<GlyphPart>.walk(group: VectorGroup) {
            // Depth first, so nested paths keep their tree order. Only pathData is read, so group
            // transforms are not applied.
            for (node in group) when (node) {
                is VectorGroup -> walk(node)
                is VectorPath -> {
                    val runs = mutableListOf<MutableList<PathNode>>()
                    for (n in node.pathData) {
                        // A new run opens at every MoveTo. The isEmpty check gives nodes before
                        // any MoveTo a run of their own, and empty path data yields no strokes.
                        if (n is PathNode.MoveTo || runs.isEmpty()) runs.add(mutableListOf())
                        runs.last() += n
                    }
                    add(
                        GlyphPart(
                            node.pathData.toPath(),
                            runs.map { it.toPath() },
                            node.strokeLineWidth,
                            stroked = node.stroke != null,
                            filled = node.fill != null,
                        )
                    )
                }
            }
        }
    }
}

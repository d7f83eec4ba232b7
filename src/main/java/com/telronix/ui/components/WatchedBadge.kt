package com.telronix.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.telronix.ui.i18n.LocalStrings
import com.telronix.ui.icons.TmIcons
import com.telronix.ui.theme.Tone

/**
 * 全局统一的瓷砖徽章基线高度。
 */
val TileBadgeHeight: Dp = 20.dp

/** 统一的瓷砖徽章底色（半透明黑）。 */
val TileBadgeFill: Color = Color.Black.copy(alpha = 0.64f)

/** 瓷砖徽章距离所在角的统一内边距。 */
val TileBadgeInset: Dp = 6.dp

/**
 * 全局统一的"已看完"完成标记 —— 实心对勾圆钩。
 */
@Composable
fun WatchedBadge(
    modifier: Modifier = Modifier,
    size: Dp = TileBadgeHeight
) {
    val s = LocalStrings.current
    Box(
        modifier = modifier
            .size(size)
            .background(Tone.accent, CircleShape)
            .border(1.5.dp, Color.White.copy(alpha = 0.9f), CircleShape),
        contentAlignment = Alignment.Center
    ) {
        // At the default 20.dp this gives a 12.8.dp check, close to the 12.dp icon in TileBadge so
        // both badge kinds read at the same scale.
        Icon(
            imageVector = TmIcons.check,
            contentDescription = s.commonWatched,
            modifier = Modifier.size(size * 0.64f),
            tint = Tone.onAccent
        )
    }
}

/**
 * 瓷砖的标签徽章，统一使用半透明黑底 + 白图标/文字 + 居中对齐。
 */
@Composable
fun TileBadge(
    label: String,
    modifier: Modifier = Modifier,
    icon: ImageVector? = null,
    fill: Color = TileBadgeFill
) {
    // heightIn only sets a minimum, so larger text can grow the badge. CircleShape on a wider row
    // gives rounded pill ends. The start inset is narrower with an icon.
    Row(
        modifier = modifier
            .heightIn(min = TileBadgeHeight)
            .background(fill, CircleShape)
            .padding(start = if (icon != null) 5.dp else 8.dp, end = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        if (icon != null) {
            // Decorative: the label text beside it already carries the meaning, so screen readers
            // skip the icon.
            Icon(
                imageVector = icon,
                contentDescription = null,
                modifier = Modifier.size(12.dp),
                tint = Color.White
            )
        }
        // One line only, so a long label cannot grow the badge taller.
        Text(label, color = Color.White, maxLines = 1, style = MaterialTheme.typography.labelSmall)
    }
}

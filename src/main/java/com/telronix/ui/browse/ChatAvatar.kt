package com.telronix.ui.browse

import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawWithCache
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.clipPath
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.sp
import com.telronix.data.ChatBrief
import com.telronix.data.NameInitial
import com.telronix.ui.components.DrawnLetter
import com.telronix.ui.components.MediaArt
import com.telronix.ui.components.NameArt
import com.telronix.ui.components.NameArtTile
import com.telronix.ui.theme.Motion

internal fun Modifier.circleCrop(): Modifier =
    if (Motion.television) drawWithCache {
        // On TV the circle is cut with a path at draw time instead of a clip shape.
        val oval = Path().apply { addOval(Rect(Offset.Zero, Offset(size.width, size.height))) }
        // The oval fills the whole draw area, so a non-square size gives an ellipse. drawWithCache
        // rebuilds the path only when the size changes.
        onDrawWithContent { clipPath(oval) { this@onDrawWithContent.drawContent() } }
    } else clip(CircleShape)

/** A chat's picture cut to a circle; a chat with no picture shows its initial instead. */
@Composable
fun ChatAvatar(chat: ChatBrief?, size: Dp, modifier: Modifier = Modifier) =
    MediaArt(
        miniThumbnail = chat?.miniThumbnail,
        thumbnailFileId = chat?.photoFileId ?: 0,
        modifier = modifier.size(size).circleCrop(),
    ) {
        NameArtTile(chat?.title) {
            // A title with no initial leaves the tile with an empty letter.
            val letter = NameInitial.of(chat?.title) ?: ""
            // The letter is 40% of the avatar size, clamped to 11–40sp. For example, 20dp gives 8,
            // raised to 11sp, and 48dp gives 19.2sp.
            val style = MaterialTheme.typography.titleMedium.copy(fontSize = (size.value * 0.4f).coerceIn(11f, 40f).sp)
            if (Motion.television) DrawnLetter(letter, style.copy(color = NameArt.onLetter))
            else Text(letter, color = NameArt.onLetter, style = style)
        }
    }

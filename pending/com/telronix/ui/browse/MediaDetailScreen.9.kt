package com.telronix.ui.browse

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.WindowInsetsSides
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.only
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.layout.windowInsetsTopHeight
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.unit.dp
import com.telronix.ui.components.FloatingChrome
import com.telronix.ui.components.FloatingBackButton
import com.telronix.ui.components.isTouch
import com.telronix.ui.components.usesFloatingChrome
import com.telronix.ui.i18n.LocalStrings
import com.telronix.ui.icons.TmIcons
import com.telronix.ui.theme.Tone

/* The body stage: the landscape cinema composition on a wide stage, a
   tall stacked one otherwise. [firstPaint] gates whether the body is
   composed at all; the chrome on top is always shown. */
@Composable
private fun BoxWithConstraintsScope.MediaDetailScreenContent(
    firstPaint: Boolean,
    page: DetailPage,
    holds: Holds,
    onClose: () -> Unit,
    topEndAction: (@Composable () -> Unit)?,
) {
    // Strictly wider than tall counts as wide, so a square stage gets the stacked layout.
    val wide = maxWidth > maxHeight
    if (firstPaint) {
        if (wide) CinemaLayout(page, holds, maxHeight)
        else StackedLayout(page, holds, maxWidth, maxHeight)
    }

    if (usesFloatingChrome()) {
        // Gradient scrim behind the status bar, then the floating back button.
        Box(
            Modifier.align(Alignment.TopCenter)
                .fillMaxWidth()
                .windowInsetsTopHeight(WindowInsets.statusBars)
                .background(Brush.verticalGradient(listOf(Tone.background, Tone.background.copy(alpha = 0.6f)))),
        )
        // Composed after the scrim, so the button draws above it within the Box.
        FloatingBackButton(
            TmIcons.arrowBack,
            LocalStrings.current.commonBack,
            onClose,
            Modifier.align(Alignment.TopStart),
            buttonSize = FloatingChrome.pageButton,
            iconSize = FloatingChrome.pageButtonIcon,
        )
        // A null action leaves the top-end corner empty; the bottom inset is skipped because only
        // the top edge and sides can overlap this corner.
        topEndAction?.let { action ->
            Box(
                Modifier.align(Alignment.TopEnd)
                    .windowInsetsPadding(WindowInsets.safeDrawing.only(WindowInsetsSides.Top + WindowInsetsSides.Horizontal))
                    .padding(top = 10.dp, end = FloatingChrome.inset),
                contentAlignment = Alignment.TopStart,
            ) { action() }
        }
    } else {
        // The 24.dp margin applies only on a wide stage without touch input; touch or tall stages
        // use 12.dp. Safe-drawing insets come first, so this margin adds inside them.
        Row(
            Modifier.align(Alignment.TopEnd).windowInsetsPadding(WindowInsets.safeDrawing)
                .padding(if (wide && !isTouch()) 24.dp else 12.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The action sits left of the close button, 8.dp apart.
            topEndAction?.invoke()
            CloseButton(onClose)
        }
    }
}

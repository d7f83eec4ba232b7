/*
 * Empty-state cards for the Home browse screen, built with Jetpack Compose. Each card calls
 * isTouch() once and uses the result to choose between two widths, paddings, gaps and text styles.
 * FirstVideoCard and HomeOffCard share one layout: a centered column capped in width.
 * FavouritesHintCard and HomeNoneChosenCard share another: a full-width card inset by start and
 * end. All four draw on Tone colors and Corner radii, and the private IconChip draws the tinted
 * icon squares used by three of them.
 */
package com.telronix.ui.browse

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import com.telronix.ui.components.EmptyArt
import com.telronix.ui.components.isTouch
import com.telronix.ui.i18n.LocalStrings
import com.telronix.ui.icons.TmIcons
import com.telronix.ui.theme.Corner
import com.telronix.ui.theme.Tone

/**
 * An empty-state surface card: art, [title], [body], an optional [button] pill calling [onButton],
 * a divider and a hint row showing [more].
 */
@Composable
fun FirstVideoCard(
    title: String,
    body: String,
    more: String,
    button: String?,
    onButton: () -> Unit,
    modifier: Modifier = Modifier,
    focus: FocusRequester? = null,
) {
    // Every size below picks between two values from this flag. For example, the width cap is
    // 480dp on touch and 600dp otherwise.
    val touch = isTouch()
    // Modifier order matters here. widthIn comes before fillMaxWidth, so the card fills the space
    // only up to the cap. clip comes before background, so the surface color is rounded. padding
    // comes last, so it lands inside the colored area.
    Column(
        modifier = modifier
            .widthIn(max = if (touch) 480.dp else 600.dp)
            .fillMaxWidth()
            .clip(RoundedCornerShape(Corner.extraLarge))
            .background(Tone.surface)
            .padding(horizontal = if (touch) 20.dp else 32.dp, vertical = if (touch) 24.dp else 32.dp),
        verticalArrangement = Arrangement.spacedBy(if (touch) 12.dp else 16.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Shared empty-state art.
        EmptyArt(TmIcons.bookmark, size = if (touch) 72.dp else 88.dp)
        // The headline style is copied with bold weight, which leaves the theme's style object
        // unchanged.
        Text(
            title,
            style = (if (touch) MaterialTheme.typography.headlineSmall else MaterialTheme.typography.headlineMedium)
                .copy(fontWeight = FontWeight.Bold),
            color = Tone.text,
            textAlign = TextAlign.Center,
        )
        // The body is muted and centered, and uses a larger style off touch (titleMedium against
        // bodyLarge).
        Text(
            body,
            style = if (touch) MaterialTheme.typography.bodyLarge else MaterialTheme.typography.titleMedium,
            color = Tone.muted,
            textAlign = TextAlign.Center,
        )
        // The primary action, when a button label is set.
        if (button != null) {
            // The pill and its focus requester appear only when a label is given. With a null
            // button, focus is not used anywhere in this card.
            HeroPill(button, onButton, Modifier.padding(top = 4.dp), focus = focus, icon = null)
        }
        // The 8dp top padding adds to the column's 12dp or 16dp gap, which sets the hint row
        // further apart from the content above.
        HorizontalDivider(modifier = Modifier.padding(top = 8.dp), color = Tone.outline)
            Row(
                modifier = Modifier.fillMaxWidth().padding(top = 4.dp),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // IconChip gets no size argument here, so it stays at its 36dp default on both
                // touch and non-touch.
                IconChip(TmIcons.starOutline)
                // weight(1f) gives the text the width left after the chip and the 12dp gap, so
                // long hints wrap instead of pushing the row wider.
                Text(
                    more,
                    style = if (touch) MaterialTheme.typography.bodyMedium else MaterialTheme.typography.bodyLarge,
                    color = Tone.muted,
                    modifier = Modifier.weight(1f),
                )
            }
        }
}

/**
 * A quiet text card inset by [start] and [end]: an icon chip and one line of [text].
 */
@Composable
fun FavouritesHintCard(
    text: String,
    start: Dp,
    end: Dp,
    modifier: Modifier = Modifier,
) {
    val touch = isTouch()
    // The start and end padding comes before clip and background, so it acts as an outer inset.
    // The 16dp padding after background is the inner spacing.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .padding(start = start, end = end)
            .clip(RoundedCornerShape(Corner.large))
            .background(Tone.surface)
            .padding(horizontal = 16.dp, vertical = if (touch) 14.dp else 18.dp),
        horizontalArrangement = Arrangement.spacedBy(if (touch) 14.dp else 18.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // With the 56% ratio in IconChip, the icon is 20.16dp on touch and 24.64dp otherwise.
        IconChip(TmIcons.starOutline, size = if (touch) 36.dp else 44.dp)
        Text(
            text,
            style = if (touch) MaterialTheme.typography.bodyMedium else MaterialTheme.typography.bodyLarge,
            color = Tone.muted,
            modifier = Modifier.weight(1f),
        )
    }
}

/**
 * Shown when Home is turned off: art, title, body and a settings button that calls [onSettings].
 */
@Composable
fun HomeOffCard(
    onSettings: () -> Unit,
    modifier: Modifier = Modifier,
    focus: FocusRequester? = null,
) {
    // The strings come from the LocalStrings composition local, so this card's text follows
    // whatever strings the surrounding tree provides.
    val s = LocalStrings.current
    val touch = isTouch()
    // This repeats FirstVideoCard's sizing and modifier order, so both cards match when shown in
    // the same place.
    Column(
        modifier = modifier
            .widthIn(max = if (touch) 480.dp else 600.dp)
            .fillMaxWidth()
            .clip(RoundedCornerShape(Corner.extraLarge))
            .background(Tone.surface)
            .padding(horizontal = if (touch) 20.dp else 32.dp, vertical = if (touch) 24.dp else 32.dp),
        verticalArrangement = Arrangement.spacedBy(if (touch) 12.dp else 16.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Shared empty-state art.
        EmptyArt(TmIcons.home, size = if (touch) 72.dp else 88.dp)
        Text(
            s.homeOffTitle,
            style = (if (touch) MaterialTheme.typography.headlineSmall else MaterialTheme.typography.headlineMedium)
                .copy(fontWeight = FontWeight.Bold),
            color = Tone.text,
            textAlign = TextAlign.Center,
        )
        Text(
            s.homeOffBody,
            style = if (touch) MaterialTheme.typography.bodyLarge else MaterialTheme.typography.titleMedium,
            color = Tone.muted,
            textAlign = TextAlign.Center,
        )
        // Unlike FirstVideoCard, this pill is always shown and carries the settings icon.
        HeroPill(
            s.homeOpenSettings,
            onSettings,
            Modifier.padding(top = 4.dp),
            focus = focus,
            icon = TmIcons.settings,
        )
    }
}

/**
 * Shown when no chat is chosen for Home. The button calls [onAddChats], which by default asks
 * [AddChatsRequest] to open the chat picker.
 */
@Composable
fun HomeNoneChosenCard(
    start: Dp,
    end: Dp,
    modifier: Modifier = Modifier,
    focus: FocusRequester? = null,
    onAddChats: () -> Unit = { AddChatsRequest.ask() },
) {
    // onAddChats defaults to a lambda that calls AddChatsRequest.ask(), so a caller can override
    // it without touching that object.
    val s = LocalStrings.current
    val touch = isTouch()
    // An icon chip with one line of text, then the "choose chats" action.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .padding(start = start, end = end)
            .clip(RoundedCornerShape(Corner.large))
            .background(Tone.surface)
            .padding(horizontal = 16.dp, vertical = if (touch) 14.dp else 18.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        // The Row is nested in a Column with Start alignment, which puts the pill left-aligned
        // under the icon and text rather than beside them.
        Row(
            horizontalArrangement = Arrangement.spacedBy(if (touch) 14.dp else 18.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            IconChip(TmIcons.chatsMany, size = if (touch) 36.dp else 44.dp)
            Text(
                s.homeNoneAddedChosen,
                style = if (touch) MaterialTheme.typography.bodyMedium else MaterialTheme.typography.bodyLarge,
                color = Tone.muted,
                modifier = Modifier.weight(1f),
            )
        }
        // No padding modifier is passed, so the only gap above the pill is the column's 12dp
        // spacing.
        HeroPill(s.pickerChooseChats, onAddChats, focus = focus, icon = TmIcons.add)
    }
}

/**
 * A tinted rounded square (a circle when [round]) of [size] holding [icon] at 56% of that size.
 */
@Composable
private fun IconChip(icon: ImageVector, size: Dp = 36.dp, round: Boolean = false) {
    // Clipping before background keeps the 12% accent tint inside the rounded or circular shape.
    Box(
        modifier = Modifier
            .size(size)
            .clip(if (round) CircleShape else RoundedCornerShape(Corner.medium))
            .background(Tone.accent.copy(alpha = 0.12f)),
        contentAlignment = Alignment.Center,
    ) {
        // The icon is scaled from size. For example, a 44dp chip holds a 24.64dp icon. A null
        // contentDescription leaves the chip out of accessibility announcements as decoration.
        Icon(icon, contentDescription = null, modifier = Modifier.size(size * 0.56f), tint = Tone.accent)
    }
}

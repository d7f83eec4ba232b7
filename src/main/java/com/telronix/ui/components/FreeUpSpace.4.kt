package com.telronix.ui.components

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.LocalIndication
import androidx.compose.foundation.background
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.selection.triStateToggleable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.TriStateCheckbox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.state.ToggleableState
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.telronix.ui.theme.Corner
import com.telronix.ui.theme.Tone
import com.telronix.ui.theme.collectIsFocusVisibleAsState
import com.telronix.ui.theme.focusRing

// A row with a tri-state checkbox, a focus ring and caller-supplied content.
@Composable
private fun TickLine(
    state: ToggleableState,
    enabled: Boolean,
    onToggle: () -> Unit,
    pad: Dp,
    focus: FocusRequester? = null,
    indent: Dp = 0.dp,
    top: Dp = 0.dp,
    content: @Composable RowScope.(lit: Boolean) -> Unit,
) {
    val source = remember { MutableInteractionSource() }
    val focused by source.collectIsFocusVisibleAsState()
    val tv = !isTouch()
    // The fill is shown only on non-touch devices, and only while focus is visible.
    val lit = tv && focused
    val shape = RoundedCornerShape(Corner.medium)
    // tick receives true unless the line is already On, and runs before onToggle.
    val tick = rememberToggleTick()
    // Fades the highlight fill in and out.
    val fill by animateColorAsState((if (lit) Tone.focusFill else Color.Transparent), tween(140), label = "reviewLine")
    // Outer padding is pad - 8dp on each side and the inner horizontal padding adds 8dp back, so
    // content lines up with pad while the fill and ring reach 8dp past it. For example, pad 24dp
    // gives 16dp + 8dp. Compose rejects negative padding, so pad must be at least 8dp. clip comes
    // before background so the fill is rounded.
    Row(
        Modifier
            .fillMaxWidth()
            .padding(start = pad - 8.dp + indent, top = top, end = pad - 8.dp)
            .clip(shape)
            .then(if (focus != null) Modifier.focusRequester(focus) else Modifier)
            .focusRing(focused, shape)
            .background(fill)
            .triStateToggleable(
                state = state,
                interactionSource = source,
                indication = LocalIndication.current,
                enabled = enabled,
                role = Role.Checkbox,
                onClick = { tick(state != ToggleableState.On); onToggle() },
            ).alpha(if (enabled) 1f else 0.7f)
            .padding(horizontal = 8.dp, vertical = if (tv) 8.dp else 6.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // onClick = null keeps the checkbox from being its own click or focus target. The row
        // toggles instead.
        TriStateCheckbox(state, onClick = null, enabled = enabled)
        Spacer(Modifier.width(8.dp))
        content(lit)
    }
}

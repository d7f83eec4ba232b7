package com.telronix.ui.browse

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusState
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.disabled
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.telronix.data.ChatPicking
import com.telronix.data.DeviceForm
import com.telronix.i18n.Messages
import com.telronix.ui.components.GroupPlace
import com.telronix.ui.components.groupedCard
import com.telronix.ui.theme.Tone

/**
 * The start inset is kept smaller than the 10dp used on the row's other sides.
 */
private val ROW_INSET = 2.dp

// Shows the picker's question when there is one; otherwise the failure slot followed by a
// grouped card holding the tally and the done button.
@Composable
private fun ColumnScope.chatsContent(
    questionUi: (@Composable () -> Unit)?,
    failure: @Composable () -> Unit,
    form: DeviceForm,
    inFoot: MutableState<Boolean>,
    total: ChatPicking.Total,
    s: Messages,
    doneButton: @Composable () -> Unit,
) {
    // A pending question replaces the whole footer. No failure, tally or done button is drawn
    // while it is shown.
    if (questionUi != null) {
        questionUi()
        return
    }
    Column(
        Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        failure()
        // The failure sits outside the card, above it.
        val card = groupedCard(
            Modifier.fillMaxWidth().padding(top = 8.dp, bottom = if (form == DeviceForm.Phone) 12.dp else 0.dp),
            GroupPlace.Alone,
        )
        // hasFocus is true while the row or any child, such as the done button, holds focus. So
        // inFoot stays true as focus moves inside the row and turns false only when focus leaves
        // it.
        Row(
            card
                .onFocusChanged { inFoot.value = it.hasFocus }
                .padding(start = ROW_INSET, top = 10.dp, end = 10.dp, bottom = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // The tally takes the free width and is cut with an ellipsis past two lines.
            Text(
                totalLine(total, s), Modifier.weight(1f),
                color = Tone.Text, style = MaterialTheme.typography.bodyMedium,
                maxLines = 2, overflow = TextOverflow.Ellipsis,
            )
            doneButton()
        }
    }
}

private fun SemanticsPropertyReceiver.headingSemantics() { heading() }

/**
 * This follows the same rule as the row's onFocusChanged lambda: inFoot mirrors hasFocus, which
 * counts focus held by children.
 */
private fun inFootFocusChanged(inFoot: MutableState<Boolean>, it: FocusState) { inFoot.value = it.hasFocus }


private fun SemanticsPropertyReceiver.headingSemanticsNested() { heading() }


/**
 * Writes selected for both states, so an unchosen entry reports false rather than leaving it
 * unset.
 */
private fun SemanticsPropertyReceiver.railEntrySelected(chosen: Boolean) { selected = chosen }


private fun SemanticsPropertyReceiver.disabledSemantics() { disabled() }

/**
 * Forwards every argument unchanged, moving sc from the first place to the last in the call to
 * intoList.
 */
private fun intoListWrapper(sc: ChatPicking.Scope, model: AddChatsViewModel, scope: kotlinx.coroutines.CoroutineScope, lastIn: HashMap<Any?, Any?>, nowShown: State<*>, nowPlace: State<*>, jump: Array<kotlinx.coroutines.Job?>, settle: Array<kotlinx.coroutines.Job?>, racing: MutableState<*>, lazyIndex: HashMap<Any?, Any?>, listState: LazyListState, rowFocus: HashMap<Any?, Any?>) { intoList(model, scope, lastIn, nowShown, nowPlace, jump, settle, racing, lazyIndex, listState, rowFocus, sc) }

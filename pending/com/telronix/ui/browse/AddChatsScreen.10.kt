package com.telronix.ui.browse

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActionScope
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusEnterExitScope
import androidx.compose.ui.focus.FocusProperties
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.FocusState
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import com.telronix.i18n.Messages
import com.telronix.ui.theme.Corner
import com.telronix.ui.theme.Tone
import kotlinx.coroutines.CoroutineScope

private lateinit var ARROWS: Set<androidx.compose.ui.focus.FocusDirection>

// Back press: close an open question first, then on TV bring focus back to the top, then leave.
private fun handleBack(
    tv: Boolean,
    required: Boolean,
    onLeave: () -> Unit,
    model: AddChatsViewModel,
    onClose: () -> Unit,
    asking: MutableState<Ask?>,
    onRow: MutableState<Long?>,
    inFoot: MutableState<Boolean>,
    inSearch: MutableState<Boolean>,
    scope: CoroutineScope,
    listState: LazyListState,
    railFocus: Map<*, *>,
    chipFocus: FocusRequester,
    state: State<*>,
) {
    // An open question is closed before anything else, so back never leaves the screen while one
    // is showing.
    if (asking.value != null) {
        asking.value = null
    } else if (tv && (onRow.value != null || inFoot.value || inSearch.value)) {
        // On TV, focus on a row, the footer or the search field is first brought back to the top;
        // only a second back press goes further.
        toTop(scope, listState, tv, railFocus, chipFocus, state)
    } else if (required) {
        // A required screen leaves through onLeave and never asks about discarding.
        onLeave()
    } else if (model.changed) {
        // Unsaved changes ask first instead of closing.
        asking.value = Ask.Discard
    } else {
        onClose()
    }
}

// Arrow keys may not move focus out of this region.
private fun clearArrowExit(scope: FocusEnterExitScope) {
    val requested = scope.requestedFocusDirection
    // ARROWS must be assigned before any focus leaves this region, or reading the lateinit
    // property throws.
    if (requested in ARROWS) {
        // Only arrow moves are held back; other exit directions still pass.
        scope.cancelFocusChange()
    }
}

private fun focusPropertiesConfig(focusProperties: FocusProperties) {
    // onExit runs with the FocusEnterExitScope as its receiver, which is why this is passed on.
    focusProperties.onExit = {
        clearArrowExit(this)
    }
}

private fun onSearchFocusChanged(inSearch: MutableState<Boolean>, it: FocusState) {
    // hasFocus stays true while a child of the field holds focus, not only the field itself.
    inSearch.value = it.hasFocus
}

private fun onSearchTyped(model: AddChatsViewModel, typed: MutableState<String>, it: String) {
    // The field shows typed.value, so it must be updated on every change or the keystroke would
    // not appear.
    typed.value = it
    model.type(it)
}

private fun onSearchImeAction(compact: Boolean, toFirstRow: () -> Unit, scope: KeyboardActionScope) {
    when {
        // On compact layouts Search moves focus to the first row; elsewhere it runs the default
        // Done action.
        compact -> toFirstRow()
        else -> scope.defaultKeyboardAction(ImeAction.Done)
    }
}

@Composable
private fun searchPlaceholderText(s: Messages) {
    Text(s.commonSearch)
}

@Composable
private fun searchFieldContent(
    searchFocus: FocusRequester,
    inSearch: MutableState<Boolean>,
    typed: MutableState<String>,
    model: AddChatsViewModel,
    searchField: (@Composable (value: String, onValueChange: (String) -> Unit, placeholder: String, modifier: Modifier, onNext: () -> Unit) -> Unit)?,
    s: Messages,
    toFirstRow: () -> Unit,
    compact: Boolean,
) {
    val field = Modifier
        .fillMaxWidth()
        .focusRequester(searchFocus)
        .onFocusChanged { onSearchFocusChanged(inSearch, it) }
    Box(modifier = Modifier.padding(top = 12.dp), contentAlignment = Alignment.TopStart) {
        val onType: (String) -> Unit = {
            onSearchTyped(model, typed, it)
        }
        val slot = searchField
        when {
            // A custom field gets the same focus modifier, so inSearch and searchFocus keep
            // working.
            slot != null -> slot(typed.value, onType, s.commonSearch, field, toFirstRow)
            else ->
                OutlinedTextField(
                    value = typed.value,
                    onValueChange = onType,
                    modifier = field,
                    placeholder = { searchPlaceholderText(s) },
                    leadingIcon = { Icon(Icons.Filled.Search, contentDescription = null) },
                    keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
                    keyboardActions =
                        KeyboardActions(
                            onSearch = {
                                onSearchImeAction(compact, toFirstRow, this)
                            },
                        ),
                    singleLine = true,
                    shape = RoundedCornerShape(Corner.large),
                    colors =
                        OutlinedTextFieldDefaults.colors(
                            focusedContainerColor = Tone.surface,
                            unfocusedContainerColor = Tone.surface,
                            cursorColor = Tone.accent,
                            focusedBorderColor = Tone.accent,
                            unfocusedBorderColor = Tone.outline,
                        ),
                )
        }
    }
}

private fun headingSemantics(semantics: SemanticsPropertyReceiver) {
    semantics.heading()
}

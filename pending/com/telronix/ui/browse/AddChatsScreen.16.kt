package com.telronix.ui.browse

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.telronix.data.DeviceForm
import com.telronix.i18n.Messages
import com.telronix.ui.components.EdgeStep
import com.telronix.ui.settings.Confirm

// The chat list fills the rest of the column; phones get extra room above the first row.
@Composable
private fun ColumnScope.AddChatsList(
    tv: Boolean,
    listState: LazyListState,
    form: DeviceForm,
    content: LazyListScope.() -> Unit,
) {
    EdgeStep(24.dp, 24.dp, tv) {
        // weight(1f) needs the ColumnScope receiver, which is why this is an extension on
        // ColumnScope.
        LazyColumn(
            modifier = Modifier.weight(1f).fillMaxWidth(),
            state = listState,
            contentPadding = PaddingValues(
                top = if (form == DeviceForm.Phone) 16.dp else 0.dp,
                bottom = 8.dp,
            ),
            content = content,
        )
    }
}

// Confirming closes the screen; dismissing only clears the pending question.
@Composable
private fun DiscardQuestion(
    question: Ask,
    s: Messages,
    onClose: () -> Unit,
    asking: MutableState<Ask?>,
) {
    // Both the confirm and the dismiss action reset asking to null, so each question is answered
    // at most once.
    when (question) {
        Ask.Discard -> Confirm(
            s.pickerDiscardTitle,
            s.pickerDiscardBody,
            s.pickerDiscardYes,
            {
                // Clear the pending question before closing, so the dialog is not left showing if
                // the screen stays composed after onClose.
                asking.value = null
                onClose()
            },
            { asking.value = null },
        )
    }
}

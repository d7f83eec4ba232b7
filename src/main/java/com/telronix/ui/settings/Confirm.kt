package com.telronix.ui.settings

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import com.telronix.ui.components.TmAlertDialog
import com.telronix.ui.i18n.LocalStrings

/** Asks whether to go ahead; [onConfirm] goes ahead, [onDismiss] doesn't. */
@Composable
fun Confirm(title: String, body: String, confirm: String, onConfirm: () -> Unit, onDismiss: () -> Unit) =
    TmAlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = onConfirm) { Text(confirm) } },
        dismissButton = { TextButton(onClick = onDismiss) { Text(LocalStrings.current.commonCancel) } },
        title = { Text(title) },
        text = { Text(body) },
    )

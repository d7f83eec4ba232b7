package com.telronix.ui.about

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.Button
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.telronix.data.Release
import com.telronix.data.SettingsStore
import com.telronix.data.Updates
import com.telronix.ui.browse.browse
import com.telronix.ui.components.UpdateCard
import com.telronix.ui.i18n.LocalStrings
import com.telronix.ui.theme.Floating
import com.telronix.ui.theme.FloatingTone

/** Asks the release feed once and, when it names a newer version, offers it in a dialog: Get it opens its page, Not now closes. */
@Composable
fun UpdatePrompt(settings: SettingsStore) {
    val s = LocalStrings.current
    var release by remember { mutableStateOf<Release?>(null) }
    LaunchedEffect(settings) { release = Updates.offer(settings.updateFeed) }
    val shown = release ?: return
    Dialog({ release = null }, DialogProperties(usePlatformDefaultWidth = false)) {
        Surface(Modifier.padding(24.dp).widthIn(max = 560.dp), shape = Floating.dialogShape, color = FloatingTone.dialog) {
            UpdateCard(s.updateTitle(shown.version), s.updateInstalled(Updates.running), shown.notes, status = null) {
                Row(Modifier.align(Alignment.End), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    TextButton({ release = null }) { Text(s.updateNotNow) }
                    Button({ browse(shown.page); release = null }) { Text(s.updateGet) }
                }
            }
        }
    }
}

package com.telronix.ui.components

import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.telronix.ui.icons.TmIcons
import com.telronix.ui.theme.Tone

/** A titled group of choices in a popover. */
class ChoiceGroup(label: String, options: List<GroupedChoice>) {
    val title: String = label
    val choices: List<GroupedChoice> = options
}

/** The check mark beside the chosen row, in the accent. */
@Composable
fun choiceCheckMark() {
    Icon(TmIcons.check, contentDescription = null, tint = Tone.accent, modifier = Modifier.size(18.dp))
}

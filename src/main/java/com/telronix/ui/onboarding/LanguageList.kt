/*
 * Shows the interface language choices as a grid of equal-width rows and stores the picked tag in
 * the settings store. The saved tag is read as state to mark the selected entry. Each pick
 * launches the store write in a coroutine and then calls the caller's callback. An entry without a
 * name stands for the device language and shows that language's name, which systemLanguageName
 * works out through Translator and Languages. An optional help section with a translation link
 * follows the list.
 */
package com.telronix.ui.onboarding

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.unit.dp

import com.telronix.data.SettingsStore
import com.telronix.i18n.Languages
import com.telronix.i18n.Translator
import com.telronix.ui.components.ChoiceRow
import com.telronix.ui.i18n.LocalStrings
import com.telronix.ui.theme.Tone

import java.util.Locale

import kotlinx.coroutines.launch

/**
 * Pick the interface language. The choices are laid out in rows of
 * [columns] entries; picking one stores its tag and calls [onPicked].
 */
@Composable
fun LanguageList(
    settings: SettingsStore,
    columns: Int,
    helpTranslate: Boolean = true,
    /** Scroll region for the rows; null = rows follow the content without scrolling. */
    rows: Modifier? = null,
    onPicked: () -> Unit = {},
) {
    val s = LocalStrings.current
    val scope = rememberCoroutineScope()
    val uri = LocalUriHandler.current
    // Selection follows this collected tag, so it moves to a new entry once the store emits the
    // written value.
    val saved by settings.language.collectAsState(initial = "")
    val system = remember { systemLanguageName() }
    val choices = remember { Onboarding.languages() }

    // With a scroll region, dividers mark the top and bottom once the list overflows.
    val scroll = rememberScrollState()
    // Dividers appear only when a scroll region was given and its content is taller than the
    // region (maxValue above zero).
    val scrolls = rows != null && scroll.maxValue > 0
    if (scrolls) HorizontalDivider(color = Tone.outline)
    val rowsModifier = if (rows != null) rows.verticalScroll(scroll) else Modifier

    Column(modifier = rowsModifier) {
        // chunked needs columns of at least one, or it throws. For example, five choices with
        // columns = 2 give rows of 2, 2 and 1.
        for (row in choices.chunked(columns)) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                modifier = Modifier.fillMaxWidth(),
            ) {
                for (choice in row) {
                    val name = choice.name ?: s.onboardingLanguageSystem
                    // The keys rebuild the click lambda only when the choice, scope, store or
                    // callback changes.
                    val pick: () -> Unit = remember(choice, scope, settings, onPicked) {
                        {
                            // onPicked runs right after the write is launched, without waiting for
                            // the write to finish.
                            scope.launch { settings.setLanguage(choice.tag) }
                            onPicked()
                        }
                    }
                    ChoiceRow(
                        title = name,
                        onClick = pick,
                        detail = if (choice.name == null) system else null,
                        selected = saved.equals(choice.tag, ignoreCase = true),
                        modifier = Modifier.weight(1f),
                    )
                }
                // Pad a short last row so its entries keep the same width.
                repeat(columns - row.size) { Spacer(Modifier.weight(1f)) }
            }
        }
    }
    if (scrolls) HorizontalDivider(color = Tone.outline)

    if (helpTranslate) {
        Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
            val openTranslate: () -> Unit =
                remember(uri) { { runCatching { uri.openUri("https://app.example/translate/") } } }
            TextButton(onClick = openTranslate) {
                Text(s.onboardingHelpTranslate)
            }
            Text(
                s.onboardingHelpTranslateBody,
                color = Tone.muted,
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}

/** Name of the device locale's language, or null when it matches no known language. */
fun systemLanguageName(): String? {
    val tag = Translator.systemDefault(listOf(Locale.getDefault().toLanguageTag()))
    // This tag gets a fixed label before the lookup in Languages.
    if (tag == "en-XA") return "Pseudo-locale (en-XA)"
    return Languages.find(tag)?.name
}

package com.telronix.ui.auth

import androidx.compose.foundation.LocalIndication
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.ListItemDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import com.telronix.data.Country
import com.telronix.data.PhoneCountries
import com.telronix.data.Td
import com.telronix.data.from
import com.telronix.ui.components.IconTip
import com.telronix.ui.components.TipSide
import com.telronix.ui.components.isTouch
import com.telronix.ui.components.rememberHeldText
import com.telronix.ui.i18n.LocalStrings
import com.telronix.ui.icons.TmIcons
import com.telronix.ui.nav.BackHandler
import com.telronix.ui.theme.Tone

/** Screen edge padding, shared by the search field and the empty-result line. */
private val SIDE = 16.dp

/**
 * The sign-in country picker as a full screen over fixed [countries].
 *
 * [selected] decides the row the list opens on while the search is empty.
 */
@Composable
fun CountryPicker(
    countries: List<Country>,
    onPick: (Country) -> Unit,
    onDismiss: () -> Unit,
    selected: Country? = null,
) {
    val str = LocalStrings.current
    val touch = isTouch()
    var query by remember { mutableStateOf("") }
    val fieldFocus = remember { FocusRequester() }
    val rowFocus = remember { FocusRequester() }

    // Refiltered only when the list instance or the query changes. An empty query goes through
    // matches like any other.
    val shown = remember(countries, query) {
        countries.filter { PhoneCountries.matches(it, query) }
    }
    // With an empty search the list opens on the selected country.
    val startIndex = remember(shown, selected) {
        // indexOf gives -1 when selected is null or absent from the filtered list, so the list
        // then opens at the top.
        shown.indexOf(selected).coerceAtLeast(0)
    }
    // The saved state keeps its first index after creation, so this opening index only applies on
    // first entry. Later query edits do not scroll the list back.
    val listState = rememberLazyListState(
        initialFirstVisibleItemIndex = if (query.isEmpty()) startIndex else 0,
    )

    // Back dismisses the picker.
    BackHandler(onBack = onDismiss)

    // The page sits on the plain background colour.
    val canvas = Tone.background
    Scaffold(
        modifier = Modifier.fillMaxSize(),
        topBar = {
            TopAppBar(
                title = { Text(str.loginChooseCountry) },
                navigationIcon = {
                    IconTip(
                        label = str.loginCloseCountryList,
                        side = TipSide.Below,
                    ) {
                        IconButton(onClick = onDismiss) {
                            Icon(TmIcons.arrowBack, str.loginCloseCountryList)
                        }
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = Tone.background),
            )
        },
        containerColor = canvas,
    ) { pad ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(pad),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // Cap the width so the content stays readable in a wide window.
            // The list still scrolls inside it.
            val capped = Modifier.widthIn(max = PICKER_MAX_WIDTH).fillMaxWidth()

            // The field edits a held copy of the search text, which writes the
            // query back on each edit.
            val queryHeld = rememberHeldText(query)
            // Remembered per held text so the field gets the same callback on every recomposition.
            val onQuery = remember(queryHeld) {
                { next: TextFieldValue -> queryHeld.edit(next) { query = it } }
            }
            OutlinedTextField(
                value = queryHeld.value,
                onValueChange = onQuery,
                modifier = capped
                    .padding(horizontal = SIDE, vertical = 8.dp)
                    .focusRequester(fieldFocus),
                label = { Text(str.loginCountrySearch) },
                leadingIcon = { Icon(TmIcons.search, contentDescription = null) },
                trailingIcon = {
                    if (query.isNotEmpty()) {
                        IconTip(str.loginClearSearch) {
                            // Writes the query directly rather than through the held text.
                            IconButton(onClick = { query = "" }) {
                                Icon(TmIcons.close, str.loginClearSearch)
                            }
                        }
                    }
                },
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
                singleLine = true,
                shape = MaterialTheme.shapes.medium,
            )

            // An empty result needs a line of its own; a blank list reads as broken.
            if (shown.isEmpty()) {
                Text(
                    text = str.loginCountryNoMatch,
                    modifier = capped.padding(horizontal = SIDE, vertical = 8.dp),
                    color = Tone.muted,
                    style = MaterialTheme.typography.bodyLarge,
                )
            }

            LazyColumn(modifier = capped.fillMaxSize(), state = listState) {
                // Keys must be unique in a lazy list, so two countries with the same iso would
                // crash it. The key also keeps each row's interaction source tied to its country
                // while filtering.
                itemsIndexed(shown, key = { _, c -> c.iso }) { i, c ->
                    val rowSource = remember { MutableInteractionSource() }
                    // The source is shared with clickable below, which reports focus into it.
                    val focused by rowSource.collectIsFocusedAsState()
                    // The row the list opens on takes the initial focus.
                    val first = i == if (query.isEmpty()) startIndex else 0
                    ListItem(
                        modifier = (if (first) Modifier.focusRequester(rowFocus) else Modifier)
                            .clickable(
                                interactionSource = rowSource,
                                indication = LocalIndication.current,
                            ) { onPick(c) },
                        leadingContent = { Text(text = c.flag) },
                        headlineContent = { Text(text = c.name) },
                        trailingContent = { Text(text = "+${c.dialCode}", color = Tone.muted) },
                        colors = ListItemDefaults.colors(
                            containerColor = if (!touch && focused) {
                                MaterialTheme.colorScheme.surfaceVariant
                            } else {
                                Tone.background
                            },
                        ),
                    )
                }
            }
        }
    }

    // Touch devices focus the search field, others the opening row.
    LaunchedEffect(Unit) {
        // This runs once, right after the first composition. If the list is still empty, or the
        // search found nothing, no row carries rowFocus and requestFocus throws. The throw is
        // swallowed, and focus is not asked for again when the list fills.
        runCatching { if (touch) fieldFocus.requestFocus() else rowFocus.requestFocus() }
    }
}

/**
 * The sign-in country list, loaded asynchronously. It stays empty until the
 * list arrives, and falls back to an empty list rather than throwing.
 */
@Composable
fun rememberSignInCountries(): List<Country> {
    val countries by produceState(initialValue = emptyList<Country>()) {
        // A failed load and a list that is still loading both leave the picker empty.
        value = runCatching {
            PhoneCountries.from(Td.countries())
        }.getOrElse { emptyList() }
    }
    return countries
}

/**
 * Wide windows keep the field, the empty line and the list within this width.
 */
private val PICKER_MAX_WIDTH = 640.dp

package com.telronix.ui.browse

import androidx.compose.foundation.background
import androidx.compose.foundation.focusGroup
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusDirection
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import com.telronix.data.AddedChats
import com.telronix.data.ChatPicking
import com.telronix.data.ChatSummary
import com.telronix.data.DeviceForm
import com.telronix.ui.components.LoadMoreAhead
import com.telronix.ui.components.deviceForm
import com.telronix.ui.components.rememberJumpAheadListState
import com.telronix.ui.components.rememberToggleTick
import com.telronix.ui.i18n.LocalStrings
import com.telronix.ui.icons.TmIcons
import com.telronix.ui.nav.BackHandler
import com.telronix.ui.theme.Tone
import com.telronix.ui.theme.Tv
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** The scopes listed on the TV rail, in rail order. */
private val TV_RAIL = listOf(
    ChatPicking.Scope.All,
    ChatPicking.Scope.Channels,
    ChatPicking.Scope.Groups,
    ChatPicking.Scope.People,
    ChatPicking.Scope.Archived,
)
private val RAIL_WIDTH = 210.dp
private val PANEL_WIDTH = 240.dp

/** The four arrow directions. */
private val ARROWS: Set<FocusDirection> =
    setOf(FocusDirection.Up, FocusDirection.Down, FocusDirection.Left, FocusDirection.Right)

private val ROW_INSET = 16.dp

private const val HELD_ROWS = 5

/** Widths of the placeholder stubs. */
private val NAME_WIDTHS = floatArrayOf(0.55f, 0.4f, 0.65f, 0.35f, 0.5f)

private const val HOLD_REPEATS = 6

/**
 * How long [racing] stays set after the last focus jump.
 */
private const val RACE_SETTLE_MS = 400L

private const val ROW_TYPE = "row"

/**
 * The checklist of chats to add.
 *
 * On TV the list sits between a scope rail and a panel with the current choice and Done.
 *
 * @param chats the chats to choose from.
 * @param listComplete true when [chats] is the whole list.
 * @param starred the recommended chat ids.
 * @param required the first-run gate: Done needs at least one ticked chat.
 * @param onLeave defaults to [onClose].
 */
@Composable
fun AddChatsScreen(
    chats: List<ChatSummary>,
    listComplete: Boolean,
    starred: Set<Long>,
    model: AddChatsViewModel,
    onClose: () -> Unit,
    modifier: Modifier = Modifier,
    partial: Boolean = false,
    loadingMore: Boolean = false,
    onRetry: () -> Unit = {},
    onLoadMore: () -> Unit = {},
    sendLogs: (@Composable () -> Unit)? = null,
    searchField: (@Composable (String, (String) -> Unit, String, Modifier, () -> Unit) -> Unit)? = null,
    required: Boolean = false,
    onLeave: () -> Unit = onClose,
) {
    val s = LocalStrings.current
    val countWords = remember(s) { CountWords(s) }
    val form = deviceForm()
    val tv = form == DeviceForm.Tv
    val state by model.state.collectAsState()
    val choice by AddedChats.choice.collectAsState()
    val listState = rememberJumpAheadListState(tv)
    val searchFocus = remember { FocusRequester() }
    var asking by remember { mutableStateOf<Ask?>(null) }

    // Survives recreation, seeded from the model's query.
    var typed by rememberSaveable { mutableStateOf(state.query) }

    // Ticks on chats outside the loaded list still count.
    val everyId = remember(chats) { chats.mapTo(HashSet()) { it.id } }
    // Ticked ids that are not in the loaded chats, in tick order.
    val strays by remember(everyId) {
        derivedStateOf { state.ticked.filterTo(linkedSetOf()) { it !in everyId } }
    }
    val rows = remember(chats, state.query, state.scope, state.recommended, starred, listComplete, strays, choice.chats) {
        ChatPicking.rows(chats, strays, choice.chats, starred, state.recommended, state.query, state.scope, listComplete)
    }
    var onRow by remember { mutableStateOf<Long?>(null) }
    // Opened folds reset whenever the scope changes.
    var foldOpen by remember(state.scope) { mutableStateOf(emptySet<ChatPicking.Band>()) }
    // Groups fold only on TV and only without a name filter.
    val folding = tv && state.query.isBlank()
    val items by remember(rows, folding, foldOpen) {
        derivedStateOf { itemsFor(folding, rows, onRow, state, foldOpen) }
    }
    val visible = remember(items) { ChatPicking.visible(items.mapNotNull { (it as? ChatPicking.Item.Chat)?.row }) }
    val total = ChatPicking.total(state.ticked, state.counted)

    // While recommendations load on an unfiltered All list, only the saved band is shown.
    val holding = state.recommending && state.query.isBlank() && state.scope == ChatPicking.Scope.All
    val bands = remember(items) { items.groupBy { it.band } }
    val shown = remember(bands, holding) {
        // While holding, every band except Saved contributes no rows.
        bands.flatMap { (band, inBand) -> if (holding && band != ChatPicking.Band.Saved) emptyList() else inBand.map(::itemRow) }
    }
    // Row id -> position in [shown].
    val placeOf = remember(shown) {
        // Sized to avoid rehashing. If an id repeats, its last position wins.
        HashMap<Long, Int>(shown.size * 2).also { m -> shown.forEachIndexed { i, row -> m[row.id] = i } }
    }

    val scope = rememberCoroutineScope()
    val doneFocus = remember { FocusRequester() }
    val chipFocus = remember { FocusRequester() }
    // One requester per rail entry.
    val railFocus = remember { ChatPicking.Scope.entries.associateWith { FocusRequester() } }
    val railSearchFocus = remember { FocusRequester() }
    var inSearch by remember { mutableStateOf(false) }
    var searching by rememberSaveable { mutableStateOf(state.query.isNotBlank()) }
    var lastRow by remember { mutableStateOf<Long?>(null) }
    val lastIn = remember { HashMap<ChatPicking.Scope, Long>() }
    var foldFocus by remember { mutableStateOf<Long?>(null) }
    val rowFocus = remember { HashMap<Long, FocusRequester>() }
    // Row id -> lazy-list index.
    val lazyIndex = remember { HashMap<Long, Int>() }
    var inFoot by remember { mutableStateOf(false) }
    // Set once any key goes down, so the first-focus effect stops moving focus.
    var keyed by remember { mutableStateOf(false) }
    val rtl = LocalLayoutDirection.current == LayoutDirection.Rtl
    // Single-slot arrays hold mutable values across recompositions without triggering a
    // recomposition when written.
    val held = remember { IntArray(1) }
    val jump = remember { arrayOfNulls<Job>(1) }
    var racing by remember { mutableStateOf(false) }
    val settle = remember { arrayOfNulls<Job>(1) }
    // Coroutines launched by the focus helpers read the latest rows and positions, not the ones
    // captured when they were created.
    val nowShown by rememberUpdatedState(shown)
    val nowPlace by rememberUpdatedState(placeOf)
    val doneReady = !required || state.ticked.isNotEmpty()

    // Cancels any earlier jump and settle jobs, so only the latest request scrolls and focuses. An
    // index outside [shown] does nothing. [racing] stays true until RACE_SETTLE_MS after the last
    // call.
    fun focusRow(index: Int) {
        val row = nowShown.getOrNull(index) ?: return
        jump[0]?.cancel()
        settle[0]?.cancel()
        racing = true
        jump[0] = scope.launch {
            // Only rows composed at least once have a lazy index; for others the scroll is
            // skipped.
            lazyIndex[row.id]?.let { listState.scrollToItem(it) }
            // Waits one frame after scrolling so the target row is composed and its requester is
            // attached before focus is requested.
            withFrameNanos { }
            // The row's requester may be absent or not yet attached, so a failed request is
            // swallowed rather than thrown.
            runCatching { rowFocus[row.id]?.requestFocus() }
        }
        settle[0] = scope.launch {
            delay(RACE_SETTLE_MS)
            racing = false
        }
    }

    fun intoSearch() {
        searching = true
        scope.launch {
            withFrameNanos { }
            runCatching { searchFocus.requestFocus() }
        }
    }

    fun intoList(sc: ChatPicking.Scope) {
        model.setScope(sc)
        // Returns to the row last focused in that scope, or to the top.
        focusRow(lastIn[sc]?.let { nowPlace[it] } ?: 0)
    }

    fun backToRow() {
        focusRow(lastRow?.let { nowPlace[it] } ?: 0)
    }

    fun toFoot() {
        // Skipped while Done is disabled.
        if (doneReady) runCatching { doneFocus.requestFocus() }
    }

    // Does nothing on an empty list.
    val toFirstRow: () -> Unit = { if (nowShown.isNotEmpty()) focusRow(0) }

    // After recreation the saved text may differ from the model's query; this pushes it back into
    // the model.
    LaunchedEffect(Unit) { if (typed != state.query) model.type(typed) }
    // Keyed on emptiness, so start runs when chats first become non-empty, not on every list
    // change.
    LaunchedEffect(chats.isNotEmpty()) { if (chats.isNotEmpty()) model.start(chats) }
    DisposableEffect(model) { onDispose { model.stop() } }
    // Closes once the model reports the choice saved.
    LaunchedEffect(state.saved) { if (state.saved) onClose() }

    val firstId = shown.firstOrNull()?.id
    val startOnDone = tv && !state.recommending && state.recommended.isNotEmpty() &&
        state.ticked.isNotEmpty() && doneReady
    // First focus on TV: Done when the choice is ready, else the first row, else the rail.
    LaunchedEffect(firstId, startOnDone) {
        if (!tv || keyed) return@LaunchedEffect
        withFrameNanos { }
        withFrameNanos { }
        if (keyed) return@LaunchedEffect
        if (startOnDone && runCatching { doneFocus.requestFocus() }.isSuccess) return@LaunchedEffect
        val first = firstId?.let { rowFocus[it] }
        if (first != null && runCatching { first.requestFocus() }.isSuccess) return@LaunchedEffect
        runCatching { railFocus.getValue(state.scope).requestFocus() }
    }
    // Once a fold opens, this waits two frames for the new rows, then focuses the row by its new
    // position. It is reset to null so the same id can trigger it again.
    LaunchedEffect(foldFocus) {
        val id = foldFocus ?: return@LaunchedEffect
        withFrameNanos { }
        withFrameNanos { }
        nowPlace[id]?.let { focusRow(it) }
        foldFocus = null
    }
    LaunchedEffect(Unit) {
        // Forwards each change of [racing] to the model.
        snapshotFlow { racing }.collect { model.setRacing(it) }
    }
    LaunchedEffect(chats.isNotEmpty(), listComplete) {
        // Runs on TV only, once the whole list is loaded and non-empty.
        if (tv && listComplete && chats.isNotEmpty()) model.countRest(chats, 1, 5000L)
    }
    // Loads more only while the list is incomplete, not partial and not already loading.
    LoadMoreAhead(listState, !listComplete && !partial && !loadingMore, onLoadMore = onLoadMore)

    var wasAsking by remember { mutableStateOf(false) }
    // When a question closes on TV, focus moves to Done. [wasAsking] holds the previous value, so
    // the first run does nothing.
    LaunchedEffect(asking) {
        if (asking == null && wasAsking && tv) toFoot()
        wasAsking = asking != null
    }

    // Order matters. An open question is dismissed first. On TV, leaving a row, the panel or
    // search returns to the rail and scrolls the list to the top. The gate's own exit applies only
    // when nothing is ticked.
    val leave: () -> Unit = {
        when {
            asking != null -> asking = null
            tv && (onRow != null || inFoot || inSearch) -> {
                inSearch = false
                scope.launch { listState.scrollToItem(0) }
                runCatching { railFocus.getValue(state.scope).requestFocus() }
            }
            required && state.ticked.isEmpty() -> onLeave()
            else -> onClose()
        }
    }
    BackHandler(onBack = leave)

    val tick = rememberToggleTick()
    val compact = form != DeviceForm.Phone
    val outer = when (form) {
        DeviceForm.Tv -> Modifier.padding(horizontal = Tv.safeH, vertical = Tv.safeV)
        DeviceForm.Desktop -> Modifier.padding(horizontal = 40.dp, vertical = 28.dp)
        DeviceForm.Phone -> Modifier.windowInsetsPadding(WindowInsets.safeDrawing).padding(horizontal = 16.dp)
    }

    Box(
        modifier = modifier
            .fillMaxSize()
            .background(Tone.background)
            .pointerInput(Unit) { detectTapGestures { } }
            .focusProperties { onExit = { if (requestedFocusDirection in ARROWS) cancelFocusChange() } }
            .focusGroup()
            .onPreviewKeyEvent {
                // Returns false so the key still reaches its target; this only marks that the user
                // has pressed something.
                if (it.type == KeyEventType.KeyDown) keyed = true
                false
            }
            .then(outer),
        contentAlignment = Alignment.TopCenter,
    ) {
        val searchBox: @Composable () -> Unit = {
            val fieldModifier = Modifier.fillMaxWidth().focusRequester(searchFocus)
                .onFocusChanged { inSearch = it.hasFocus }
            val field = searchField
            if (field != null) {
                field(typed, { typed = it; model.type(it) }, s.commonSearch, fieldModifier, toFirstRow)
            } else {
                TextField(
                    value = typed,
                    onValueChange = { typed = it; model.type(it) },
                    singleLine = true,
                    placeholder = { Text(s.commonSearch) },
                    modifier = fieldModifier,
                )
            }
        }

        val listPane: @Composable ColumnScope.() -> Unit = {
            LazyColumn(
                state = listState,
                modifier = Modifier.weight(1f).fillMaxWidth(),
            ) {
                // Keying by id keeps focus and row state attached to a chat when rows reorder. A
                // single content type lets any row reuse another's layout.
                itemsIndexed(shown, key = { _, row -> row.id }, contentType = { _, _ -> ROW_TYPE }) { index, row ->
                    lazyIndex[row.id] = index
                    val requester = rowFocus.getOrPut(row.id) { FocusRequester() }
                    ChatRow(
                        row,
                        row.id in state.ticked,
                        { model.toggle(row.id) },
                        Modifier.focusRequester(requester).onFocusChanged {
                            // A focused row becomes the current row, the row to return to, and the
                            // row remembered for the current scope.
                            if (it.isFocused) {
                                lastRow = row.id
                                onRow = row.id
                                lastIn[state.scope] = row.id
                            }
                        },
                    )
                }
            }
        }

        val questionUi: (@Composable () -> Unit)? = asking?.let { question ->
            @Composable { AskPanel(question, s, onClose) { asking = null } }
        }

        val failure: @Composable () -> Unit = {
            val error = state.error
            if (error != null) {
                Text(error, color = Tone.muted, style = MaterialTheme.typography.bodySmall)
                // Retry restarts with the current chats.
                Button(onClick = { model.start(chats) }) { Text(s.commonRetry) }
                sendLogs?.invoke()
            }
        }

        val doneButton: @Composable () -> Unit = {
            Button(
                onClick = { model.save(chats) },
                enabled = !required || state.ticked.isNotEmpty(),
                modifier = Modifier.fillMaxWidth().focusRequester(doneFocus),
            ) { Text(s.commonDone) }
        }

        val footPane: @Composable ColumnScope.() -> Unit = {
            Column(
                modifier = Modifier.fillMaxWidth()
                    .padding(vertical = if (form == DeviceForm.Phone) 8.dp else 12.dp)
                    .onFocusChanged { inFoot = it.hasFocus },
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                if (questionUi != null) {
                    questionUi()
                } else {
                    Text(totalLine(total, s), color = Tone.text, style = MaterialTheme.typography.bodyLarge)
                    failure()
                    doneButton()
                }
            }
        }

        if (tv) {
            // Start and end follow the layout direction.
            val start = if (rtl) Key.DirectionRight else Key.DirectionLeft
            val end = if (rtl) Key.DirectionLeft else Key.DirectionRight
            // Recounted only when chats change. A scope with zero chats shows no count and is
            // disabled.
            val scopeCounts = remember(chats) {
                ChatPicking.Scope.entries.associateWith { sc -> chats.count { ChatPicking.inScope(it, sc) } }
            }
            val title = if (required) s.pickerGateTitle else s.pickerChooseChats
            Column(modifier = Modifier.fillMaxSize()) {
                Text(
                    title,
                    modifier = Modifier.semantics { heading() },
                    color = Tone.text,
                    style = MaterialTheme.typography.headlineSmall,
                )
                Row(
                    modifier = Modifier.weight(1f).fillMaxWidth().padding(top = 12.dp),
                    horizontalArrangement = Arrangement.spacedBy(16.dp),
                ) {
                    Column(
                        modifier = Modifier.width(RAIL_WIDTH).fillMaxHeight().focusGroup(),
                        verticalArrangement = Arrangement.spacedBy(4.dp),
                    ) {
                        for (sc in TV_RAIL) {
                            val n = scopeCounts.getValue(sc)
                            RailEntry(
                                scopeLabel(sc, s),
                                railIcon(sc),
                                if (n > 0) s.formatter.number(n) else null,
                                state.scope == sc,
                                n == 0,
                                { intoList(sc) },
                                Modifier.focusRequester(railFocus.getValue(sc)).onPreviewKeyEvent {
                                    // The end key enters the list for this scope and is consumed.
                                    if (it.type == KeyEventType.KeyDown && it.key == end) {
                                        intoList(sc)
                                        true
                                    } else {
                                        false
                                    }
                                },
                            )
                        }
                        RailEntry(
                            s.commonSearch,
                            TmIcons.search,
                            state.query.trim().ifBlank { null },
                            searching || state.query.isNotBlank(),
                            false,
                            { intoSearch() },
                            Modifier.focusRequester(railSearchFocus).onPreviewKeyEvent {
                                if (it.type == KeyEventType.KeyDown && it.key == end) {
                                    intoSearch()
                                    true
                                } else {
                                    false
                                }
                            },
                        )
                    }
                    Column(modifier = Modifier.weight(1f).fillMaxHeight()) {
                        // Search stays open while a query is set, even if [searching] is false.
                        if (searching || state.query.isNotBlank()) searchBox()
                        listPane()
                    }
                    Column(
                        modifier = Modifier.width(PANEL_WIDTH).fillMaxHeight()
                            .onFocusChanged { inFoot = it.hasFocus }
                            .onPreviewKeyEvent {
                                // From the panel, the start key returns to the last focused row.
                                if (it.type == KeyEventType.KeyDown && it.key == start) {
                                    backToRow()
                                    true
                                } else {
                                    false
                                }
                            },
                        verticalArrangement = Arrangement.spacedBy(10.dp),
                    ) {
                        val question = questionUi
                        if (question != null) {
                            question()
                        } else {
                            Text(
                                s.pickerYourChoice,
                                modifier = Modifier.semantics { heading() },
                                color = Tone.muted,
                                style = MaterialTheme.typography.titleMedium,
                            )
                            Text(
                                totalLine(total, s),
                                color = Tone.text,
                                overflow = TextOverflow.Ellipsis,
                                maxLines = 3,
                                style = MaterialTheme.typography.bodyLarge,
                            )
                            failure()
                            doneButton()
                            if (required) {
                                Text(
                                    s.pickerGateBody,
                                    color = Tone.muted,
                                    overflow = TextOverflow.Ellipsis,
                                    maxLines = 6,
                                    style = MaterialTheme.typography.bodySmall,
                                )
                            }
                            // The key hint is shown only when there are rows to move through.
                            if (shown.isNotEmpty()) {
                                Text(
                                    s.pickerTvKeys,
                                    color = Tone.muted,
                                    overflow = TextOverflow.Ellipsis,
                                    maxLines = 3,
                                    style = MaterialTheme.typography.bodySmall,
                                )
                            }
                        }
                    }
                }
            }
        } else {
            // Off TV the list sits above the footer, capped at 680dp wide.
            Column(modifier = Modifier.widthIn(max = 680.dp).fillMaxWidth().fillMaxHeight()) {
                listPane()
                footPane()
            }
        }
    }
}

/*
 * Builds the screen where the user ticks which chats to add. On phone and desktop it is a single
 * column: a lazy list holding the header, search box, scope chips and banded chat rows, with the
 * tally and Done below it. On TV the same list sits between a scope rail and a side panel.
 * AddChatsFed gathers chats, paging, connection and favourites from outside and hands them to
 * AddChatsScreen. AddChatsScreen reads the query, scope, ticks and counts from AddChatsViewModel,
 * sends typing, scope changes and Done back to it, turns ChatPicking rows into bands (folded on
 * TV), and flattens them into `shown`, whose positions drive all remote and keyboard navigation.
 * Focus moves run in coroutines that wait one or two frames for composition, keep their latest job
 * in one-slot arrays and raise a racing flag that is forwarded to the model.
 */
package com.telronix.ui.browse

import androidx.compose.foundation.LocalIndication
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.focusGroup
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.text.KeyboardActionScope
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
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
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawWithCache
import androidx.compose.ui.focus.FocusDirection
import androidx.compose.ui.focus.FocusEnterExitScope
import androidx.compose.ui.focus.FocusProperties
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.FocusState
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.geometry.center
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.ColorProducer
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.VectorPainter
import androidx.compose.ui.graphics.vector.rememberVectorPainter
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.semantics.CustomAccessibilityAction
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.customActions
import androidx.compose.ui.semantics.disabled
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.semantics.toggleableState
import androidx.compose.ui.state.ToggleableState
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.isSpecified
import com.telronix.data.AddedChats
import com.telronix.data.AddedChoice
import com.telronix.data.AddedMode
import com.telronix.data.ChatBrief
import com.telronix.data.ChatGate
import com.telronix.data.ChatKind
import com.telronix.data.ChatPicking
import com.telronix.data.ChatSuggestions
import com.telronix.data.ChatSummary
import com.telronix.data.DeviceForm
import com.telronix.data.KidsLock
import com.telronix.data.SettingsStore
import com.telronix.data.Td
import com.telronix.i18n.Messages
import com.telronix.i18n.Strings
import com.telronix.ui.components.EdgeStep
import com.telronix.ui.components.GroupPlace
import com.telronix.ui.components.LoadMoreAhead
import com.telronix.ui.components.SettingsSectionLabel
import com.telronix.ui.components.SkeletonBox
import com.telronix.ui.components.deviceForm
import com.telronix.ui.components.groupedCard
import com.telronix.ui.components.rememberJumpAheadListState
import com.telronix.ui.components.rememberShimmer
import com.telronix.ui.components.rememberToggleTick
import com.telronix.ui.i18n.LocalStrings
import com.telronix.ui.icons.TmIcons
import com.telronix.ui.nav.BackHandler
import com.telronix.ui.onboarding.QuietButton
import com.telronix.ui.onboarding.SetupButton
import com.telronix.ui.settings.Confirm
import com.telronix.ui.theme.Corner
import com.telronix.ui.theme.Tone
import com.telronix.ui.theme.Tv
import com.telronix.ui.theme.collectIsFocusVisibleAsState
import com.telronix.ui.theme.focusDrawn
import com.telronix.ui.theme.focusRing
import com.telronix.ui.theme.focusRingColor
import kotlinx.coroutines.CoroutineScope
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
/**
 * Fixed width of the TV scope rail; the list column between the rail and the panel takes all
 * remaining width through weight(1f).
 */
private val RAIL_WIDTH = 210.dp
/**
 * Fixed width of the TV side panel that holds the tally, any error, Done and the hints.
 */
private val PANEL_WIDTH = 240.dp

/** The four arrow directions. */
private val ARROWS: Set<FocusDirection> =
    setOf(FocusDirection.Up, FocusDirection.Down, FocusDirection.Left, FocusDirection.Right)

/**
 * Start and end padding of band labels and skeleton rows; it also opens the divider offset
 * computed in addChatsListContent.
 */
private val ROW_INSET = 16.dp

/**
 * Number of rows a held Up or Down arrow skips per step once HOLD_REPEATS is exceeded, e.g. from
 * position 12 a held Down goes to 17.
 */
private const val HELD_ROWS = 5

/** Widths of the placeholder stubs. */
private val NAME_WIDTHS = floatArrayOf(0.55f, 0.4f, 0.65f, 0.35f, 0.5f)

/**
 * Number of repeated arrow KeyDowns that still move one row at a time; the seventh consecutive
 * press without a KeyUp starts the HELD_ROWS jumps.
 */
private const val HOLD_REPEATS = 6

/**
 * Time after the latest programmatic row jump before racing falls back to false; each new jump
 * restarts this window.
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
    // Every label on the screen comes from this Messages instance, and helpers further down
    // receive it as `s`.
    val s = LocalStrings.current
    // Rebuilt only when the strings object changes, so a language switch gives the count lines new
    // wording without allocating one on every recomposition.
    val countWords = remember(s) { CountWords(s) }
    val form = deviceForm()
    val tv = form == DeviceForm.Tv
    // Kept as a State as well as a delegated value, so helpers such as handleBack, scopesItem and
    // EmptyMessage can read .value when they run instead of holding a value captured at this
    // composition.
    val stateDelegate = model.state.collectAsState()
    val state by stateDelegate
    // The current saved choice feeds ChatPicking.rows, so ids already chosen before this visit can
    // be placed in their own band.
    val choice by AddedChats.choice.collectAsState()
    val listState = rememberJumpAheadListState(tv)
    val searchFocus = remember { FocusRequester() }
    // Non-null while a question such as Discard is pending. It replaces the TV panel or the foot,
    // and Back clears it before doing anything else.
    val askingState = remember { mutableStateOf<Ask?>(null) }
    var asking by askingState

    // Survives configuration and process recreation and starts from the model's query; the first
    // LaunchedEffect below pushes a restored value back into the model when the two differ.
    val typedState = rememberSaveable { mutableStateOf(state.query) }
    var typed by typedState

    // Ticks on chats outside the loaded list still count.
    val everyId = remember(chats) { chats.mapTo(HashSet()) { it.id } }
    // Ticked ids missing from the loaded chats, in tick order thanks to the linked set. For
    // example, ticked {1, 2, 9} with loaded ids {1, 2, 3} gives strays {9}, which still reach
    // ChatPicking.rows and the total.
    val strays by remember(everyId) {
        derivedStateOf { state.ticked.filterTo(linkedSetOf()) { it !in everyId } }
    }
    // Recomputed only when one of its eight keys changes, so focus moves and fold toggles do not
    // rebuild the rows themselves.
    val rows = remember(chats, state.query, state.scope, state.recommended, starred, listComplete, strays, choice.chats) {
        ChatPicking.rows(chats, strays, choice.chats, starred, state.recommended, state.query, state.scope, listComplete)
    }
    // Id of the row that holds focus, or null. The rowFocus modifier sets and clears it; Back uses
    // it on TV, and itemsFor keeps that row out of a fold.
    val onRowState = remember { mutableStateOf<Long?>(null) }
    var onRow by onRowState
    // Keyed on the scope, so switching scope closes every opened fold.
    val foldOpenState = remember(state.scope) { mutableStateOf(emptySet<ChatPicking.Band>()) }
    var foldOpen by foldOpenState
    // Groups fold only on TV and only without a name filter.
    val folding = tv && state.query.isBlank()
    // derivedStateOf reads onRow and state itself, so focus moving to another row or new counts
    // and ticks recompute the items without extra remember keys.
    val items by remember(rows, folding, foldOpen) {
        derivedStateOf { itemsFor(folding, rows, onRow, state, foldOpen) }
    }
    val visible = remember(items) { ChatPicking.visible(items.mapNotNull { (it as? ChatPicking.Item.Chat)?.row }) }
    // Total from the ticked ids and the counted data, rendered by totalLine in both the TV panel
    // and the foot.
    val total = ChatPicking.total(state.ticked, state.counted)

    // While recommendations load on an unfiltered All list, only the saved band is shown.
    val holding = state.recommending && state.query.isBlank() && state.scope == ChatPicking.Scope.All
    // groupBy keeps bands in the order they first appear in items, and that order is the on-screen
    // band order.
    val bands = remember(items) { items.groupBy { it.band } }
    val shown = remember(bands, holding) {
        // For example, bands Saved [A, B], Recommended [C] and Chats [D, fold] give shown [A, B,
        // C, D, fold-row]; while holding, shown is just [A, B], matching the rows the list lays
        // out.
        bands.flatMap { (band, inBand) -> if (holding && band != ChatPicking.Band.Saved) emptyList() else inBand.map(::itemRow) }
    }
    // Row id -> position in [shown].
    val placeOf = remember(shown) {
        HashMap<Long, Int>(shown.size * 2).also { m -> shown.forEachIndexed { i, row -> m[row.id] = i } }
    }

    val scope = rememberCoroutineScope()
    val doneFocus = remember { FocusRequester() }
    val chipFocus = remember { FocusRequester() }
    // One requester per rail entry.
    val railFocus = remember { ChatPicking.Scope.entries.associateWith { FocusRequester() } }
    val railSearchFocus = remember { FocusRequester() }
    // True while the search field or something inside it has focus; on TV Back then returns to the
    // top instead of leaving.
    val inSearchState = remember { mutableStateOf(false) }
    var inSearch by inSearchState
    // Saved so the TV search box stays open after recreation. It starts open when a query already
    // exists, and intoSearch opens it.
    var searching by rememberSaveable { mutableStateOf(state.query.isNotBlank()) }
    // Last row that held focus in any scope; backToRow uses it to return from the panel to the
    // same row.
    val lastRowState = remember { mutableStateOf<Long?>(null) }
    var lastRow by lastRowState
    // Last focused row per scope, so re-entering a scope from the rail lands where the user left
    // it.
    val lastIn = remember { HashMap<ChatPicking.Scope, Long>() }
    // When set to a row id, the effect below focuses that row's position two frames later and then
    // clears the value.
    val foldFocusState = remember { mutableStateOf<Long?>(null) }
    var foldFocus by foldFocusState
    // Row id to its requester. A missing entry makes every focus request below a no-op rather than
    // an error.
    val rowFocus = remember { HashMap<Long, FocusRequester>() }
    // Row id -> lazy-list index.
    val lazyIndex = remember { HashMap<Long, Int>() }
    // True while the foot card or the TV panel holds focus; Back uses it on TV.
    val inFootState = remember { mutableStateOf(false) }
    var inFoot by inFootState
    // Set once any key goes down, so the first-focus effect stops moving focus.
    var keyed by remember { mutableStateOf(false) }
    val rtl = LocalLayoutDirection.current == LayoutDirection.Rtl
    // One-slot array so the key handler can count repeats without a state write or a
    // recomposition; the count returns to 0 on every KeyUp.
    val held = remember { IntArray(1) }
    // Latest focus jump and latest settle timer. Keeping them lets a new jump cancel or skip the
    // earlier one.
    val jump = remember { arrayOfNulls<Job>(1) }
    // True from a programmatic jump until RACE_SETTLE_MS after the latest one; every change is
    // sent to model.hold.
    val racingState = remember { mutableStateOf(false) }
    var racing by racingState
    val settle = remember { arrayOfNulls<Job>(1) }
    // rememberUpdatedState lets coroutines started earlier read the list of this composition, not
    // the one current when they were launched.
    val nowShownState = rememberUpdatedState(shown)
    val nowShown by nowShownState
    val nowPlaceState = rememberUpdatedState(placeOf)
    val nowPlace by nowPlaceState
    // Done may only take focus or be pressed once the gate, if any, has a ticked chat; the Done
    // button's enabled flag uses the same test.
    val doneReady = !required || state.ticked.isNotEmpty()

    // Unlike the top-level focusRow, this one cancels any running jump and settle timer, scrolls
    // exactly to the row's lazy index and does not clamp: an index outside `shown` returns
    // silently.
    fun focusRow(index: Int) {
        val row = nowShown.getOrNull(index) ?: return
        jump[0]?.cancel()
        settle[0]?.cancel()
        racing = true
        jump[0] = scope.launch {
            // A row missing from lazyIndex is not scrolled to, but focus is still tried after the
            // next frame.
            lazyIndex[row.id]?.let { listState.scrollToItem(it) }
            // Waits one frame so a row scrolled into view has composed and attached its requester.
            withFrameNanos { }
            runCatching { rowFocus[row.id]?.requestFocus() }
        }
        settle[0] = scope.launch {
            delay(RACE_SETTLE_MS)
            racing = false
        }
    }

    // The TV search box is composed only while searching is true, so the focus request waits one
    // frame for the field and its requester to exist.
    fun intoSearch() {
        searching = true
        scope.launch {
            withFrameNanos { }
            runCatching { searchFocus.requestFocus() }
        }
    }

    fun intoList(sc: ChatPicking.Scope) {
        // Changing the scope rebuilds rows and shown, which is why the focus step below waits two
        // frames before it looks up positions.
        model.scope(sc)
        // Once the new scope's rows are composed, returns to the row last focused in that scope,
        // or to the top.
        scope.launch {
            withFrameNanos { }
            withFrameNanos { }
            focusRow(lastIn[sc]?.let { nowPlace[it] } ?: 0)
        }
    }

    // Returns from the panel to the last focused row by its current position, or to position 0
    // when that row is no longer shown.
    fun backToRow() {
        focusRow(lastRow?.let { nowPlace[it] } ?: 0)
    }

    // With the gate unmet this does nothing, since a disabled Done cannot sensibly take focus.
    fun toFoot() {
        if (doneReady) runCatching { doneFocus.requestFocus() }
    }

    // Handed to the search box so Enter or the search action moves into the list; with nothing
    // shown it does nothing.
    val toFirstRow: () -> Unit = { if (nowShown.isNotEmpty()) focusRow(0) }

    // Runs once per composition entry: a saved query restored after recreation is typed into the
    // model again.
    LaunchedEffect(Unit) { if (typed != state.query) model.type(typed) }
    // Keyed on emptiness, not on the list, so the model starts once when the first chats arrive
    // rather than on every page load.
    LaunchedEffect(chats.isNotEmpty()) { if (chats.isNotEmpty()) model.start(chats) }
    // Stops the model when the screen leaves composition or a different model is passed in.
    DisposableEffect(model) { onDispose { model.stop() } }
    // Closes the screen as soon as the model reports the choice saved.
    LaunchedEffect(state.saved) { if (state.saved) onClose() }

    // Null when nothing is shown; a change here reruns the first-focus effect.
    val firstId = shown.firstOrNull()?.id
    // Done gets first focus only after recommendations finish, produce something and leave at
    // least one tick, and only when the gate is met.
    val startOnDone = tv && !state.recommending && state.recommended.isNotEmpty() &&
        state.ticked.isNotEmpty() && doneReady
    // First focus on TV: Done when the choice is ready, else the first row, else the rail.
    LaunchedEffect(firstId, startOnDone) {
        // Once the user has pressed any key, focus is theirs and this effect stays out of the way.
        if (!tv || keyed) return@LaunchedEffect
        // Two frames give the list and the panel time to compose and attach their requesters.
        withFrameNanos { }
        withFrameNanos { }
        // Checked again because a key may arrive during the two frames.
        if (keyed) return@LaunchedEffect
        // A failed request drops through to the next target instead of ending the effect.
        if (startOnDone && runCatching { doneFocus.requestFocus() }.isSuccess) return@LaunchedEffect
        val first = firstId?.let { rowFocus[it] }
        if (first != null && runCatching { first.requestFocus() }.isSuccess) return@LaunchedEffect
        runCatching { railFocus.getValue(state.scope).requestFocus() }
    }
    // Lets a row be focused after the fold change that reveals it has composed and been placed in
    // shown.
    LaunchedEffect(foldFocus) {
        val id = foldFocus ?: return@LaunchedEffect
        withFrameNanos { }
        withFrameNanos { }
        // A row that is not in shown after the two frames is skipped, but the request is still
        // cleared.
        nowPlace[id]?.let { focusRow(it) }
        foldFocus = null
    }
    // snapshotFlow emits each new racing value, so the model is told true when a jump begins and
    // false once it has settled.
    LaunchedEffect(Unit) {
        snapshotFlow { racing }.collect { model.hold(it) }
    }
    LaunchedEffect(chats.isNotEmpty(), listComplete) {
        // Background counting of the remaining chats starts only on TV, with a non-empty list that
        // is complete; both constants come from the model.
        if (tv && listComplete && chats.isNotEmpty()) model.countRest(chats, AddChatsViewModel.BACKGROUND_ON_TV, AddChatsViewModel.BATCH_ON_TV_MS)
    }
    // Asks for more chats near the list end only while the list is incomplete, has not failed
    // partway and no load or refresh is running.
    LoadMoreAhead(listState, !listComplete && !partial && !loadingMore, onLoadMore = onLoadMore)

    // Remembers whether a question was open on the previous change, so only the closing of a
    // question sends focus to Done on TV.
    var wasAsking by remember { mutableStateOf(false) }
    LaunchedEffect(asking) {
        if (asking == null && wasAsking && tv) toFoot()
        wasAsking = asking != null
    }

    // An open question is dismissed first. On TV, leaving a row, the panel or search returns to
    // the top. The gate's own exit applies whenever it is required; unsaved picks ask first.
    val leave: () -> Unit = {
        handleBack(
            tv, required, onLeave, model, onClose, askingState, onRowState, inFootState, inSearchState,
            scope, listState, railFocus, chipFocus, stateDelegate,
        )
    }
    // Every back press on this screen goes through handleBack with the state objects, so it reads
    // current values when pressed.
    BackHandler(onBack = leave)

    val tick = rememberToggleTick()
    // True on TV and desktop; then the search action moves into the list instead of running the
    // keyboard's default action.
    val compact = form != DeviceForm.Phone
    // TV gets its safe-area margins, desktop fixed margins, and phone the system insets plus side
    // padding.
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
                // Returns false so the key still reaches the rows, rail and panel handlers.
                if (it.type == KeyEventType.KeyDown) keyed = true
                false
            }
            .then(outer),
        contentAlignment = Alignment.TopCenter,
    ) {
        // One search box shared by both layouts: on TV it heads the middle column, elsewhere it is
        // a lazy list item.
        val searchBox: @Composable () -> Unit = {
            searchFieldContent(searchFocus, inSearchState, typedState, model, searchField, s, toFirstRow, compact)
        }

        // Most of the screen's state is passed into the list builder so each row can drive focus,
        // folding and ticking.
        val listPane: @Composable ColumnScope.() -> Unit = {
            AddChatsList(tv, listState, form) {
                addChatsListContent(
                    tv, required, s, compact, listComplete, partial, rows, bands, holding, leave, searchBox, model,
                    chipFocus, stateDelegate, onRetry, sendLogs, lazyIndex, listState, rowFocus, foldOpenState,
                    countWords, tick, racingState, lastIn, onRowState, lastRowState, held, rtl, nowPlaceState,
                    doneReady, doneFocus, scope, railFocus, nowShownState, jump, settle, foldFocusState,
                )
            }
        }

        // Null when no question is open; the panel and the foot then show their normal content.
        val questionUi: (@Composable () -> Unit)? = asking?.let { question ->
            @Composable { DiscardQuestion(question, s, onClose, askingState) }
        }

        // Empty while the model has no error; otherwise the error, a retry that saves again and
        // the optional send-logs action.
        val failure: @Composable () -> Unit = {
            val error = state.error
            if (error != null) {
                Text(error, color = Tone.muted, style = MaterialTheme.typography.bodySmall)
                // Retry saves the picks again.
                Button(onClick = { model.done(chats) }) { Text(s.commonRetry) }
                sendLogs?.invoke()
            }
        }

        // Disabled while the gate has no ticked chat. Pressing it hands the loaded chats to
        // model.done, and a saved result closes the screen through the effect above.
        val doneButton: @Composable () -> Unit = {
            Button(
                onClick = { model.done(chats) },
                enabled = !required || state.ticked.isNotEmpty(),
                modifier = Modifier.focusRequester(doneFocus),
            ) { Text(s.commonDone) }
        }

        // Off TV the foot sits under the list and shows the question, the failure and the tally
        // card.
        val footPane: @Composable ColumnScope.() -> Unit = {
            chatsContent(questionUi, failure, form, inFootState, total, s, doneButton)
        }

        if (tv) {
            // Start and end follow the layout direction.
            val start = if (rtl) Key.DirectionRight else Key.DirectionLeft
            val end = if (rtl) Key.DirectionLeft else Key.DirectionRight
            // How many loaded chats fall in each scope. For example, 0 archived chats leaves the
            // Archived entry dimmed with no count shown.
            val scopeCounts = remember(chats) {
                ChatPicking.Scope.entries.associateWith { sc -> chats.count { ChatPicking.inScope(it, sc) } }
            }
            // The gate uses its own title so the user sees a choice is required.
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
                    // The rail is its own focus group so moves inside it stay between rail entries
                    // before leaving.
                    Column(
                        modifier = Modifier.width(RAIL_WIDTH).fillMaxHeight().focusGroup(),
                        verticalArrangement = Arrangement.spacedBy(4.dp),
                    ) {
                        // Each entry opens its scope on click or on the end arrow; the arrow is
                        // consumed only when it triggers intoList.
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
                                    if (it.type == KeyEventType.KeyDown && it.key == end) {
                                        intoList(sc)
                                        true
                                    } else {
                                        false
                                    }
                                },
                            )
                        }
                        // The search entry is shown as chosen while search is open or a query
                        // exists, and its detail is the trimmed query, or nothing when blank.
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
                    // Middle column: the search box, only when search is open or a query remains,
                    // above the list.
                    Column(modifier = Modifier.weight(1f).fillMaxHeight()) {
                        if (searching || state.query.isNotBlank()) searchBox()
                        listPane()
                    }
                    // The panel records when it holds focus for Back, and the start arrow inside
                    // it returns to the last row.
                    Column(
                        modifier = Modifier.width(PANEL_WIDTH).fillMaxHeight()
                            .onFocusChanged { inFoot = it.hasFocus }
                            .onPreviewKeyEvent {
                                if (it.type == KeyEventType.KeyDown && it.key == start) {
                                    backToRow()
                                    true
                                } else {
                                    false
                                }
                            },
                        verticalArrangement = Arrangement.spacedBy(10.dp),
                    ) {
                        // A pending question takes over the whole panel until it is answered or
                        // dismissed.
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
                            // The gate's explanation is shown only when a choice is required.
                            if (required) {
                                Text(
                                    s.pickerGateBody,
                                    color = Tone.muted,
                                    overflow = TextOverflow.Ellipsis,
                                    maxLines = 6,
                                    style = MaterialTheme.typography.bodySmall,
                                )
                            }
                            // The remote key hints appear only when there are rows to use them on.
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
            // Off TV the list and foot share a column capped at 680.dp, so wide windows do not
            // stretch rows.
            Column(modifier = Modifier.widthIn(max = 680.dp).fillMaxWidth().fillMaxHeight()) {
                listPane()
                footPane()
            }
        }
    }
}

/**
 * Scope All has no case of its own and falls to the else branch with the general chats icon.
 */
private fun railIcon(scope: ChatPicking.Scope): ImageVector = when (scope) {    
    ChatPicking.Scope.Channels -> TmIcons.channel
    ChatPicking.Scope.Groups -> TmIcons.group
    ChatPicking.Scope.People -> TmIcons.person
    ChatPicking.Scope.Archived -> TmIcons.archive
    else -> TmIcons.chats
}

/**
 * The [ChatPicking.Row] underneath a list item: a folded band stands in as an
 * untitled row carrying that band.
 */
internal fun itemRow(item: ChatPicking.Item): ChatPicking.Row = when (item) {
    is ChatPicking.Item.Chat -> item.row
    is ChatPicking.Item.Folded -> ChatPicking.Row(
        // A band is not a chat; its id is taken from the bottom of the Long
        // range, one per band.
        id = Long.MIN_VALUE + item.band.ordinal,
        title = "",
        band = item.band,
    )
}

/**
 * A rail destination: an icon, its label and an optional detail, filled while
 * it carries focus or is chosen.
 */
@Composable
private fun RailEntry(
    label: String,
    icon: ImageVector,
    detail: String?,
    chosen: Boolean,
    dim: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Focus is read only while it is visible, so touch use never draws the filled focus state.
    val interactions = remember { MutableInteractionSource() }    
    val focused by interactions.collectIsFocusVisibleAsState()
    val round = RoundedCornerShape(12.dp)
    // Focus wins over dimming, so an empty scope stays readable while focused.
    val ink = when {
        focused -> Tone.onFocusFill
        dim -> Tone.muted
        else -> Tone.text
    }
    // The background order is focused fill, then chosen surface, then none, so a focused chosen
    // entry looks focused.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .clip(round)
            .background(
                when {
                    focused -> Tone.focusFill
                    chosen -> Tone.surface
                    else -> Color.Transparent
                },
            )
            .focusRing(focused, round)
            // A selectable tab: the chosen entry says so (not merely by colour)
            .semantics(mergeDescendants = true) {
                // Merging descendants makes the icon, label and detail one tab node for
                // accessibility.
                selected = chosen
            }
            .clickable(
                interactionSource = interactions,
                indication = null,
                role = Role.Tab,
                onClick = onClick,
            )
            .padding(horizontal = 14.dp, vertical = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The icon has no description because the merged label already names the entry.
        Icon(icon, contentDescription = null, tint = ink, modifier = Modifier.size(22.dp))
        Text(
            text = label,
            style = MaterialTheme.typography.titleMedium,
            fontWeight = if (chosen) FontWeight.Bold else FontWeight.Medium,
            color = ink,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            modifier = Modifier.weight(1f, fill = false),
        )
        // Detail is optional; scope entries pass a count only when it is above zero.
        if (detail != null) {
            Text(
                text = detail,
                style = MaterialTheme.typography.bodySmall,
                color = if (focused) Tone.onFocusFill else Tone.muted,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
}

// Horizontal inset of a list row's content.
private val FOLD_ROW_INSET = 0.dp

/**
 * A full-width clickable row showing [label] on a single line; clicking it calls [onOpen].
 * The row is highlighted while it has visible focus.
 */
@Composable
internal fun FoldRow(
    label: String,
    modifier: Modifier,
    onOpen: () -> Unit,
) {
    // A separate interaction source per row lets each row know only its own visible focus.
    val interactionSource = remember { MutableInteractionSource() }
    val focused by interactionSource.collectIsFocusVisibleAsState()
    val rowShape = RoundedCornerShape(12.dp)
    Row(
        modifier = modifier
            .fillMaxWidth()
            .clip(rowShape)
            .background(if (focused) Tone.focusFill else Color.Transparent)
            .focusRing(focused, rowShape)
            .clickable(
                interactionSource = interactionSource,
                indication = null,
                role = Role.Button,
                onClick = onOpen,
            )
            .padding(horizontal = FOLD_ROW_INSET, vertical = 16.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Muted text marks this as a control rather than a chat; it switches to the focus colour
        // while focused.
        Text(
            text = label,
            style = MaterialTheme.typography.titleSmall,
            color = if (focused) Tone.onFocusFill else Tone.muted,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

@Composable
private fun DisabledDone(label: String) {
    Box(
        modifier = Modifier
            .clip(CircleShape)
            .background(Tone.surfaceHigh)
            .semantics {  }
            .padding(horizontal = 18.dp, vertical = 10.dp),
    ) {
        Text(
            text = label,
            color = Tone.muted,
            style = MaterialTheme.typography.labelLarge,
        )
    }
}

// Horizontal inset of a pick row.
private val PICK_ROW_INSET = 20.dp

/**
 * PickRow - one chat on the pick list. A tap toggles [ticked]; Menu or a long press
 * counts a chat of unknown size again, and otherwise toggles the chat's star.
 */
@Composable
internal fun PickRow(
    row: ChatPicking.Row,
    ticked: Boolean,
    shape: ChatSuggestions.CountShape,
    countWords: CountWords,
    tv: Boolean,
    onToggle: () -> Unit,
    onCountAgain: () -> Unit,
    onToggleStar: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Strings are read here for the state description, the accessibility actions and the star's
    // description.
    val s = LocalStrings.current
    // Focus is only drawn while it is visible, e.g. from a remote or a keyboard.
    val interactions = remember { MutableInteractionSource() }
    // Kept as a State and read inside ColorProducer lambdas, so a focus change recolours the text
    // while drawing without recomposing this row.
    val focused = interactions.collectIsFocusVisibleAsState()
    val unknown = shape == ChatSuggestions.CountShape.Unknown
    val round = RoundedCornerShape(12.dp)
    val onFocus = Tone.onFocusFill
    val text = Tone.text
    val muted = Tone.muted
    // The remember keys include the colours, so a theme change builds new producers.
    val ink = remember(focused, onFocus, text) {
        ColorProducer { if (focused.value) onFocus else text }
    }
    val quiet = remember(focused, onFocus, muted) {
        ColorProducer { if (focused.value) onFocus else muted }
    }
    // The SemiBold copy is remembered per base style, so TV and other forms each build it once.
    val titleStyle = (if (tv) MaterialTheme.typography.titleMedium else MaterialTheme.typography.titleSmall)
        .let { remember(it) { it.copy(fontWeight = FontWeight.SemiBold) } }
    // Matches the avatar size used by GoneRow and by the skeleton and divider maths in
    // addChatsListContent.
    val avatarSize = if (tv) 52.dp else 44.dp

    // Menu counts a chat of unknown size again, or toggles the star of a counted one.
    val menuModifier = modifier.fillMaxWidth()
        .onPreviewKeyEvent { event ->
            if (event.type != KeyEventType.KeyDown) {
                false
            } else when {
                // Both Menu branches return true so the key is not also handled elsewhere; every
                // other key returns false and moves or clicks as usual.
                unknown && event.key == Key.Menu -> { onCountAgain(); true }
                !unknown && event.key == Key.Menu -> { onToggleStar(); true }
                else -> false
            }
        }
        .then(if (tv) Modifier else Modifier.clip(round))
        .focusDrawn(focused, focusRingColor(), round, Tone.focusFill)
        .semantics(mergeDescendants = true) {
            // The ticked state is spoken as text as well as drawn by the tick or checkbox.
            stateDescription = if (ticked) s.browseSelectedStateOn else s.browseSelectedStateOff
            // A chat without a known count gets no custom actions here; it is counted again
            // through Menu or a long press instead.
            if (!unknown) {
                customActions = buildList {
                    // A shaped row offers count-again first, and its star action reads as reset
                    // while it is starred; otherwise the star action is labelled from
                    // browseFavouriteState.
                    val shaped = row.shaped()
                    if (shaped) add(CustomAccessibilityAction(s.browseCountAgainAction) { onCountAgain(); true })
                    add(CustomAccessibilityAction(
                        when {
                            shaped && row.starred -> s.browseResetAction
                            else -> s.browseFavouriteState(row.starred)
                        },
                    ) { onToggleStar(); true })
                }
            }
        }

    // The padding follows combinedClickable, so the whole padded row is the tap and long-press
    // target.
    Row(
        modifier = menuModifier
            // A tap toggles the pick; a long press does what Menu does.
            .combinedClickable(
                interactionSource = interactions,
                indication = if (tv) null else LocalIndication.current,
                role = Role.Checkbox,
                onLongClick = if (unknown) onCountAgain else onToggleStar,
                onClick = onToggle,
            )
            .padding(horizontal = PICK_ROW_INSET, vertical = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The avatar comes from RowAvatar, which builds a brief even for rows without a loaded
        // chat.
        RowAvatar(row, avatarSize)
        Column(
            Modifier.weight(1f),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // A chat without a title shows its id instead.
                val title = row.title.ifBlank { row.id.toString() }
                BasicText(
                    title,
                    modifier = Modifier.weight(1f, fill = false),
                    style = titleStyle,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    color = ink,
                )
                // The star only appears on starred rows and reads the same focus State for its
                // tint.
                if (row.starred) {
                    RowStar(focused, s.browseFavourite)
                }
            }
            // The count line keeps a fixed height, so rows do not change height as counting
            // finishes.
            CountLine(shape, countWords, quiet, tv)
        }
        // TV draws its own compact tick; other forms show a checkbox that only displays the state,
        // since the row does the toggling.
        if (tv) {
            PickTick(ticked)
        } else {
            // The row handles the toggle; the checkbox only shows the state.
            Checkbox(checked = ticked, onCheckedChange = null)
        }
    }
}

/**
 * The star glyph shown in a chat row. Its tint depends on [focused]; `.value` is read inside
 * the draw lambda so a focus change only redraws instead of recomposing this body.
 */
@Composable
private fun RowStar(focused: State<Boolean>, description: String) {
    // The vector painter is remembered from the star icon and drawn directly, with no Icon
    // composable in between.
    val painter = rememberVectorPainter(TmIcons.star)

    val accent = Tone.accent
    val onFocus = Tone.onFocusFill
    Spacer(
        Modifier.size(14.dp).semantics {
            // Marked as not selected and given the favourite description, so the star is announced
            // as a label rather than a control.
            selected = false
            contentDescription = description
        }.drawWithCache {
            onDrawBehind {
                with(painter) {
                    draw(
                        size, colorFilter = ColorFilter.tint(
                            if (focused.value) onFocus else accent
                        )
                    )
                }
            }
        })
}

@Composable
private fun PickTick(ticked: Boolean) {
    // Colours are read during composition and captured by the draw lambda, which only chooses
    // between them.
    val fill = Tone.accent
    val outline = Tone.outline
    val mark = Tone.onAccent
    Spacer(
        Modifier.size(20.dp).drawWithCache {
            // Centre and radius come from the 20.dp box, so the mark scales with density.
            val c = size.center
            // Radius is half the smaller side; at density 2 the box is 40 px and r is 20 px.
            val r = size.minDimension / 2f
            onDrawBehind {
                // With r at 20 px the tick runs from 9 px left of centre to 2 px left and 7 px
                // down, then to 10 px right and 8 px up; the line width is a fixed 4 px.
                if (ticked) {
                    drawCircle(fill, r, c)
                    drawLine(
                        mark,
                        Offset(c.x - r * 0.45f, c.y),
                        Offset(c.x - r * 0.1f, c.y + r * 0.35f),
                        4f, StrokeCap.Round
                    )
                    drawLine(
                        mark,
                        Offset(c.x - r * 0.1f, c.y + r * 0.35f),
                        Offset(c.x + r * 0.5f, c.y - r * 0.4f),
                        4f, StrokeCap.Round
                    )
                } else {
                    // The ring's radius is r minus 2 with a 3 px stroke, so its outer edge sits at
                    // r minus 0.5 px and stays inside the box.
                    drawCircle(
                        outline,
                        r - 2f,
                        c,
                        style = Stroke(3f)
                    )
                }
            }
        })
}

private val GONE_ROW_INSET = 0.dp

/** A picked chat that is gone, with a button to remove it. */
@Composable
fun GoneRow(row: ChatPicking.Row, tv: Boolean, modifier: Modifier, onRemove: () -> Unit) {
    // GoneRow keeps the avatar and text sizes of PickRow, so removed chats line up with the
    // others.
    val s = LocalStrings.current
    Row(
        modifier
            .fillMaxWidth()
            .padding(horizontal = GONE_ROW_INSET, vertical = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Same avatar sizes as PickRow: 52.dp on TV, 44.dp elsewhere.
        RowAvatar(row, if (tv) 52.dp else 44.dp)
        Column(Modifier.weight(1f)) {
            // A blank title falls back to the chatsUntitled string for the id, whereas PickRow
            // shows the bare id.
            Text(
                row.title.ifBlank { s.chatsUntitled(row.id) },
                style = if (tv) MaterialTheme.typography.titleMedium
                else MaterialTheme.typography.titleSmall,
                color = Tone.text,
                fontWeight = FontWeight.SemiBold,
                maxLines = 1, overflow = TextOverflow.Ellipsis,
            )
            Text(
                s.pickerGoneDetail,
                style = if (tv) MaterialTheme.typography.bodyMedium
                else MaterialTheme.typography.bodySmall,
                color = Tone.muted,
                maxLines = 2, overflow = TextOverflow.Ellipsis,
            )
        }
        // Removal is left to the caller through onRemove.
        QuietButton(s.pickerRemove, onClick = onRemove)
    }
}

@Composable
private fun RowAvatar(row: ChatPicking.Row, size: Dp) {
    // Uses the row's chat when it has one; otherwise builds a brief from the id and title with
    // kind Group. Remembered per row.
    val brief = remember(row) {
        row.chat?.let { ChatBrief.of(it) } ?: ChatBrief(row.id, row.title, ChatKind.Group)
    }
    ChatAvatar(brief, size)
}

/**
 * This when has no else, so it covers every Scope entry: All, Channels, Groups, People and
 * Archived.
 */
private fun scopeLabel(scope: ChatPicking.Scope, s: Messages): String = when (scope) {
    ChatPicking.Scope.Channels -> s.browseFilterChannels
    ChatPicking.Scope.Groups -> s.browseFilterGroups
    ChatPicking.Scope.People -> s.browseFilterPeople
    ChatPicking.Scope.Archived -> s.browseFilterArchived
    ChatPicking.Scope.All -> s.browseFilterAll
}

@Composable
private fun BandLabel(label: String) {
    // Labels are marked as headings so screen readers can jump between bands.
    SettingsSectionLabel(
        text = label,
        modifier = Modifier
            .padding(start = ROW_INSET, top = 20.dp, end = ROW_INSET, bottom = 8.dp)
            .semantics { heading() },
    )
}

/** Placeholder rows shown while the picker loads. */
@Composable
private fun PickSkeleton(rows: Int, tv: Boolean, divider: Dp) {
    // One shimmer is shared by every placeholder shape in the block, so they move together.
    val shimmer = rememberShimmer()
    val avatar = if (tv) 52.dp else 44.dp
    // Announced once for the whole block instead of letting TalkBack walk
    // every decorative shape.
    val loading = LocalStrings.current.pickerLoading
    // The merged node carries the loading text, so the block is announced once.
    Column(Modifier.semantics(mergeDescendants = true) { contentDescription = loading }) {
        // The first and last rows get the card's top and bottom shape. Name bar widths cycle
        // through NAME_WIDTHS, so row 5 reuses the first width.
        repeat(rows) { i ->
            Row(
                Modifier.fillMaxWidth().groupedCard(GroupPlace(i == 0, i == rows - 1), divider)
                    .padding(horizontal = ROW_INSET, vertical = 10.dp),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                SkeletonBox(shimmer, Modifier.size(avatar), CircleShape)
                Column(
                    Modifier.weight(1f),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    SkeletonBox(
                        shimmer,
                        Modifier.fillMaxWidth(NAME_WIDTHS[i % NAME_WIDTHS.size]).height(if (tv) 16.dp else 14.dp),
                    )
                    SkeletonBox(shimmer, Modifier.width(if (tv) 120.dp else 96.dp).height(if (tv) 12.dp else 10.dp))
                }
                // The small square stands in for the tick or checkbox at the row end.
                SkeletonBox(shimmer, Modifier.size(20.dp), RoundedCornerShape(Corner.small))
            }
        }
    }
}

/**
 * Saved has no label, so the saved band never gets a heading even when several bands are shown.
 * This when covers every Band entry.
 */
private fun bandLabel(band: ChatPicking.Band, s: Messages): String? = when (band) {
    ChatPicking.Band.Saved -> null
    ChatPicking.Band.Recommended -> s.pickerBandRecommended
    ChatPicking.Band.Starred -> s.pickerBandStarred
    ChatPicking.Band.Chats -> s.browseFilterAllChats
    ChatPicking.Band.Archived -> s.browseFilterArchived
    ChatPicking.Band.Gone -> s.pickerBandGone
}

/** The picker's total line: no chats, chats only, or chats with a finished or still-counting video total. */
private fun totalLine(total: ChatPicking.Total, s: Messages): String = when {
    // Checks run in order. For example, 3 chats with none counted read as just 3 chats; once
    // counting has begun, whole decides between the finished and the still-counting video total.
    total.chats == 0 -> s.pickerTotalNone
    total.counted == 0 -> s.pickerTotal(total.chats)
    total.whole -> s.pickerTotalVideos(total.chats, total.videos)
    else -> s.pickerTotalCounting(total.chats, total.videos)
}

/**
 * The add-chats step, fed by the chat list model. [sendLogs] and [searchField] are optional.
 */
@Composable
fun AddChatsFed(
    settings: SettingsStore,
    chatsViewModel: ChatListViewModel,
    model: AddChatsViewModel,
    onClose: () -> Unit,
    modifier: Modifier = Modifier,
    sendLogs: (@Composable () -> Unit)? = null,
    searchField: (@Composable (text: String, onTextChange: (String) -> Unit, placeholder: String, modifier: Modifier, focusSearch: () -> Unit) -> Unit)? = null,
    required: Boolean = false,
    // Called when leaving the step; defaults to onClose
    onLeave: () -> Unit = onClose,
) {
    // Each flow is collected here, so any change in chats, paging, refresh, connection or the kids
    // lock recomposes this step.
    val everything by chatsViewModel.everything.collectAsState()
    val paging by chatsViewModel.paging.collectAsState()
    val refreshing by chatsViewModel.refreshing.collectAsState()
    val connected by Td.connected.collectAsState()
    val allowed by ChatGate.allowed.collectAsState()
    // Remembered per settings object so the favourites flow is not fetched again on every
    // recomposition; it starts as an empty set.
    val starred by remember(settings) { settings.favorites }.collectAsState(emptySet())
    // The picker shows only the chats the kids lock lets through
    val list = remember(everything, allowed) { KidsLock.chats(everything, allowed) }
    // Completeness is judged on the full, unfiltered list
    val listFinished = listComplete(everything, connected, refreshing, paging)
    // Load-more and retry both call loadMoreChats. remember keeps one function reference per
    // model, so the screen sees stable callbacks.
    AddChatsScreen(
        chats = list,
        listComplete = listFinished,
        starred = starred,
        model = model,
        onClose = onClose,
        modifier = modifier,
        partial = paging.partial,
        loadingMore = paging.loading || refreshing,
        onLoadMore = remember(chatsViewModel) { chatsViewModel::loadMoreChats },
        onRetry = remember(chatsViewModel) { chatsViewModel::loadMoreChats },
        sendLogs = sendLogs,
        searchField = searchField,
        required = required,
        onLeave = onLeave,
    )
}

/** Builds the model with live counts and opens it. */
fun newAddChatsViewModel(settings: SettingsStore): AddChatsViewModel =
    AddChatsViewModel(settings, LiveCounts()).apply { open() }

/**
 * An unanswered choice reads as zero chats chosen, using the same wording as a picked choice.
 */
fun chosenChatsDetail(choice: AddedChoice, s: Strings): String = when (choice.mode) {
    AddedMode.Picked -> s.pickerRowDetail(choice.chats.size)
    AddedMode.All -> s.pickerRowDetailAll
    AddedMode.Unanswered -> s.pickerRowDetail(0)
}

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
    railFocus: Map<ChatPicking.Scope, FocusRequester>,
    chipFocus: FocusRequester,
    state: State<AddChatsViewModel.State>,
) {
    // A pending question is only dismissed; the screen stays open.
    if (asking.value != null) {
        asking.value = null
    } else if (tv && (onRow.value != null || inFoot.value || inSearch.value)) {
        // On TV, Back from a row, the panel or search first scrolls to the top and focuses the
        // current scope's rail entry.
        toTop(scope, listState, tv, railFocus, chipFocus, state)
    } else if (required) {
        // The gate always leaves through onLeave and skips the discard question.
        onLeave()
    } else if (model.changed) {
        // Unsaved changes ask before closing; the answer is handled in DiscardQuestion.
        asking.value = Ask.Discard
    } else {
        // With nothing changed the screen simply closes.
        onClose()
    }
}

// Arrow keys may not move focus out of this region.
private fun clearArrowExit(scope: FocusEnterExitScope) {
    val requested = scope.requestedFocusDirection
    if (requested in ARROWS) {
        scope.cancelFocusChange()
    }
}

private fun focusPropertiesConfig(focusProperties: FocusProperties) {
    focusProperties.onExit = {
        clearArrowExit(this)
    }
}

/**
 * Reports whether the field or anything inside it holds focus, for the Back handling.
 */
private fun onSearchFocusChanged(inSearch: MutableState<Boolean>, it: FocusState) {
    inSearch.value = it.hasFocus
}

/**
 * Keeps the saveable copy and the model's query in step on every keystroke.
 */
private fun onSearchTyped(model: AddChatsViewModel, typed: MutableState<String>, it: String) {
    typed.value = it
    model.type(it)
}

/**
 * On TV and desktop the search action moves focus to the first row; on phone the keyboard's
 * default Done action runs.
 */
private fun onSearchImeAction(compact: Boolean, toFirstRow: () -> Unit, scope: KeyboardActionScope) {
    when {
        compact -> toFirstRow()
        else -> scope.defaultKeyboardAction(ImeAction.Done)
    }
}

/**
 * Placeholder shown while the field is empty.
 */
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
    // The same modifier goes to a supplied field and to the default one, so focus requests and
    // focus tracking work in both.
    val field = Modifier
        .fillMaxWidth()
        .focusRequester(searchFocus)
        .onFocusChanged { onSearchFocusChanged(inSearch, it) }
    Box(modifier = Modifier.padding(top = 12.dp), contentAlignment = Alignment.TopStart) {
        // Every change passes through onSearchTyped, so the screen and the model see the same
        // text.
        val onType: (String) -> Unit = {
            onSearchTyped(model, typed, it)
        }
        // Copied to a local so the null check and the call use one value.
        val slot = searchField
        when {
            // A supplied field gets the text, change callback, placeholder, modifier and the
            // callback that moves into the list.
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

/**
 * Passed as a function reference to the semantics of the heading item.
 */
private fun headingSemantics(semantics: SemanticsPropertyReceiver) {
    semantics.heading()
}

// Header item of the chat-adding step: a back button (unless the step is required),
// the heading, and the blurb below it.
internal fun LazyListScope.addChatsHeaderItem(
    blurbText: String,
    required: Boolean,
    messages: Messages,
    leave: () -> Unit,
    headingText: String,
) {
    // One item holds the back button, heading and blurb, so the compact layout scrolls them as one
    // block.
    item {
        Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The back button is left out when the step is required, since the gate cannot be
                // skipped.
                if (!required) QuietButton(messages.commonBack, true) { leave() }
                Text(
                    headingText,
                    modifier = Modifier.semantics(mergeDescendants = false) { heading() },
                    color = Tone.text,
                    style = MaterialTheme.typography.headlineMedium,
                )
            }
            Text(
                blurbText,
                color = Tone.muted,
                style = MaterialTheme.typography.bodyMedium,
            )
        }
    }
}

/**
 * Standalone back item used by the wide layout, above the title item.
 */
internal fun LazyListScope.addChatsBackItem(messages: Messages, leave: () -> Unit) {
    item { QuietButton(messages.commonBack, true) { leave() } }
}

// Lazy-list items for the heading with its blurb and for the search box.
@Composable
private fun LazyItemScope.addChatsHeadingItem(headingText: String, blurbText: String) {
    // Heading and blurb as one item; the heading node is not merged with its children.
    Column(
        modifier = Modifier.padding(top = 8.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Text(
            text = headingText,
            style = MaterialTheme.typography.headlineMedium,
            color = Tone.text,
            modifier = Modifier.semantics(mergeDescendants = false, properties = ::headingSemantics),
        )
        Text(
            text = blurbText,
            style = MaterialTheme.typography.bodyMedium,
            color = Tone.muted,
        )
    }
}

/**
 * Just hosts the shared search box inside the lazy list.
 */
@Composable
private fun LazyItemScope.addChatsSearchItem(searchBox: @Composable () -> Unit) {
    searchBox()
}

// The scrollable row of scope chips and the loading bar shown under it.
// scopeLabel(scope: ChatPicking.Scope, s: Messages): String is declared elsewhere in this file.
@Composable
private fun scopesItem(s: Messages, model: AddChatsViewModel, chipFocus: FocusRequester, state: State<AddChatsViewModel.State>) {
    // Delegated read, so the chips recompose when the scope changes.
    val screen by state
            Row(
                modifier = Modifier.fillMaxWidth().padding(horizontal = 0.dp, vertical = 10.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The chips scroll sideways when they do not fit the width.
                Row(
                    modifier = Modifier.weight(1f).horizontalScroll(rememberScrollState()),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // One chip per scope in enum order; a click sets the model's scope.
                    for (kind in ChatPicking.Scope.entries) {
                        CopyChip(
                            label = scopeLabel(kind, s),
                            selected = screen.scope == kind,
                            onClick = { model.scope(kind) },
                            // Only the selected chip takes focus requests.
                            modifier = if (screen.scope == kind) {
                                Modifier.focusRequester(chipFocus)
                            } else {
                                Modifier
                            },
                        )
                    }
                }
            }
}

@Composable
private fun loadingItem(s: Messages) {
            // A thin bar at the list top while chats are still arriving, described with the
            // loading text for screen readers.
            val words = s.pickerLoading
            LinearProgressIndicator(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(2.dp)
                    .semantics { contentDescription = words },
                color = Tone.accent,
                trackColor = Tone.track,
            )
}

// Shown when some chats could not be loaded: a warning, a retry button and,
// when available, a send-logs action.
@Composable
private fun ErrorFooter(
    messages: Messages,
    onRetry: () -> Unit,
    sendLogs: @Composable (() -> Unit)?,
) {
    // Shown as a list item when loading stopped partway; try-again calls onRetry.
    Column(
        Modifier
            .fillMaxWidth()
            .padding(vertical = 8.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Text(
            messages.chatsSomeNotLoaded,
            color = Tone.danger,
            style = MaterialTheme.typography.bodyMedium,
        )
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
            // The retry button is always there; send-logs appears only when that slot is supplied.
            SetupButton(messages.commonTryAgain, onClick = onRetry)
            sendLogs?.invoke()
        }
    }
}

// The empty-list message, shown only once the list is complete or partial.
@Composable
private fun EmptyMessage(
    state: State<AddChatsViewModel.State>,
    messages: Messages,
    listComplete: Boolean,
    partial: Boolean,
) {
    // A typed query picks the no-match text with the query trimmed; otherwise the plain empty
    // text.
    val query = state.value.query
    val text =
        if (query.isNotBlank()) {
            messages.chatsNoMatch(query.trim())
        } else {
            messages.pickerEmpty
        }
    // While the list is still loading this item is present but draws nothing, so no empty message
    // shows before the chats arrive.
    if (listComplete || partial) {
        Text(
            text,
            modifier = Modifier.padding(vertical = 16.dp),
            color = Tone.muted,
            style = MaterialTheme.typography.bodyMedium,
        )
    }
}

// A list item holding a group band label.
@Composable
private fun BandItem(label: String) {
    // Wrapper used by the lazy list so band headings share one item body.
    BandLabel(label)
}

// A muted, non-selectable picker hint.
@Composable
private fun PickerHint(messages: Messages) {
    // Hint shown under the recommended band's heading when the model sets belowBar.
    Text(
        messages.pickerBelowBar(20),
        modifier = Modifier.padding(start = 16.dp, end = 16.dp, bottom = 8.dp),
        color = Tone.muted,
        style = MaterialTheme.typography.bodySmall,
    )
}

// An item's stable key: the id of its row.
private fun itemKey(
    index: Int,
    item: ChatPicking.Item,
): Any = itemRow(item).id

// Lazy list content of the chat picker: off TV the header, search box and scope chips, then
// the loading, partial and empty states, and finally each band's label and rows.
internal fun LazyListScope.addChatsListContent(
    tv: Boolean,
    required: Boolean,
    s: Messages,
    compact: Boolean,
    listComplete: Boolean,
    partial: Boolean,
    rows: List<ChatPicking.Row>,
    bands: Map<ChatPicking.Band, List<ChatPicking.Item>>,
    holding: Boolean,
    leave: () -> Unit,
    searchBox: @Composable () -> Unit,
    model: AddChatsViewModel,
    chipFocus: FocusRequester,
    stateDelegate: State<AddChatsViewModel.State>,
    onRetry: () -> Unit,
    sendLogs: (@Composable () -> Unit)?,
    lazyIndex: HashMap<Long, Int>,
    listState: LazyListState,
    rowFocus: HashMap<Long, FocusRequester>,
    foldOpenState: MutableState<Set<ChatPicking.Band>>,
    countWords: CountWords,
    tick: (Boolean) -> Unit,
    racingState: MutableState<Boolean>,
    lastIn: HashMap<ChatPicking.Scope, Long>,
    onRowState: MutableState<Long?>,
    lastRowState: MutableState<Long?>,
    held: IntArray,
    rtl: Boolean,
    nowPlaceState: State<HashMap<Long, Int>>,
    doneReady: Boolean,
    doneFocus: FocusRequester,
    scope: CoroutineScope,
    railFocus: Map<ChatPicking.Scope, FocusRequester>,
    nowShownState: State<List<ChatPicking.Row>>,
    jump: Array<Job?>,
    settle: Array<Job?>,
    foldFocusState: MutableState<Long?>,
) {
    // Counts the items added so far, so each band's rows can be mapped to their lazy index.
    with(CountingScope(this)) {
        // TV has no header, search or chips inside the list, since the rail and title above take
        // their place.
        if (!tv) {
            val headingText = if (required) s.pickerGateTitle else s.pickerChooseChats
            val blurbText = if (required) s.pickerGateBody else s.pickerBlurbOnly
            // Compact forms get one combined header item; the wide layout adds separate back and
            // title items.
            if (compact) {
                addChatsHeaderItem(blurbText, required, s, leave, headingText)
            } else {
                if (!required) {
                    addChatsBackItem(s, leave)
                }
                item(key = "title") { addChatsHeadingItem(headingText, blurbText) }
            }
            // String keys keep these items stable and cannot clash with the Long ids of chat rows.
            item(key = "search") { addChatsSearchItem(searchBox) }
            item(key = "scopes") { scopesItem(s, model, chipFocus, stateDelegate) }
        }
        // The loading bar appears only while more chats may come and loading has not failed.
        if (!listComplete && !partial) {
            item(key = "loading") { loadingItem(s) }
        }
        if (partial) {
            item(key = "partial") { ErrorFooter(s, onRetry, sendLogs) }
        }
        // An empty rows list always adds this item; EmptyMessage decides whether it shows text.
        if (rows.isEmpty()) {
            item(key = "empty") { EmptyMessage(stateDelegate, s, listComplete, partial) }
        }

        // Equals the skeleton row's start padding, avatar and gap, where the text column starts:
        // 16 + 52 + 12 = 80.dp on TV and 16 + 44 + 12 = 72.dp elsewhere.
        val divider = 16.dp + (if (tv) 52.dp else 44.dp) + 12.dp

        // Bands come in the order of the grouped items, which is the order of `shown`.
        for ((band, inBand) in bands) {
            // While holding, only the saved band is listed; the recommended one shows a skeleton.
            if (holding && band != ChatPicking.Band.Saved) continue
            // A single band gets no heading unless recommendations are being held. For example, a
            // list with only the Chats band shows rows with no label above them.
            val label = if (bands.size <= 1 && !holding) null else bandLabel(band, s)
            if (label != null) {
                item(key = "band-$band") { BandItem(label) }
            }
            // The hint is added right after the recommended heading and before its rows.
            if (band == ChatPicking.Band.Recommended && stateDelegate.value.belowBar) {
                item(key = "below-bar") { PickerHint(s) }
            }
            // count already includes every header, status, heading and hint item, so base is the
            // lazy index of this band's first row. For example, on a compact phone with a complete
            // list, the saved band starts at index 3.
            val base = count
            inBand.forEachIndexed { i, entry ->
                lazyIndex[itemRow(entry).id] = base + i
            }
            // Keys are row ids, the same ids used by lazyIndex, placeOf and rowFocus, which lets
            // focusRow find a row among the visible items by key.
            itemsIndexed(inBand, key = { _, entry -> itemRow(entry).id }) { index, entry ->
                AddChatsItemContent(
                    inBand, listState, model, rowFocus, inBand.map(::itemRow), divider, s, rows, stateDelegate,
                    foldOpenState, tv, countWords, tick, racingState, lastIn, onRowState, lastRowState,
                    held, rtl, nowPlaceState, doneReady, doneFocus, scope, railFocus, chipFocus,
                    nowShownState, jump, settle, lazyIndex, foldFocusState,
                )(this, index)
            }
        }

        // While recommendations load, a heading and five placeholder rows stand in for the
        // recommended band after the saved rows.
        if (holding) {
            item(key = "band-recommended-held") {
                Column {
                    BandLabel(s.pickerBandRecommended)
                    PickSkeleton(5, tv, divider)
                }
            }
        }
    }
}

// The chat list fills the rest of the column; phones get extra room above the first row.
@Composable
private fun ColumnScope.AddChatsList(
    tv: Boolean,
    listState: LazyListState,
    form: DeviceForm,
    content: LazyListScope.() -> Unit,
) {
    // The lazy column fills the height the parent column leaves, and phones get 16.dp of extra
    // space above the first item.
    EdgeStep(24.dp, 24.dp, tv) {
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
    // Confirming clears the question and closes without saving; dismissing only clears it.
    when (question) {
        Ask.Discard -> Confirm(
            s.pickerDiscardTitle,
            s.pickerDiscardBody,
            s.pickerDiscardYes,
            {
                // Cleared before closing, so no question remains if the screen stays in
                // composition.
                asking.value = null
                onClose()
            },
            { asking.value = null },
        )
    }
}

/** Maps the shape to text. One line of fixed height: a label, or a skeleton
 *  bar while counting. */
@Composable
private fun CountLine(
    shape: ChatSuggestions.CountShape,
    countWords: CountWords,
    ink: ColorProducer,
    tv: Boolean,
) {
    // TV uses the larger body style for count lines, matching its larger titles.
    val s = LocalStrings.current
    val style = if (tv) MaterialTheme.typography.bodyMedium else MaterialTheme.typography.bodySmall
    val density = LocalDensity.current
    // Height of one text line, or 18.dp when the style has no line height.
    val height = remember(style, density) {
        // For example, a 20.sp line height at font scale 1 gives a 20.dp line, and the counting
        // bar is 12.dp tall.
        with(density) { style.lineHeight.takeIf { it.isSpecified }?.toDp() ?: 18.dp }
    }
    // The fixed height keeps the row the same size whether the line shows a bar, a number or a
    // hint.
    Box(modifier = Modifier.fillMaxWidth().height(height), contentAlignment = Alignment.CenterStart) {
        when (shape) {
            // While counting, a plain rounded bar stands in for the text; it has no shimmer.
            ChatSuggestions.CountShape.Counting -> Box(
                Modifier.width(if (tv) 120.dp else 96.dp).height(height * 0.6f)
                    .background(Tone.surfaceHigh, RoundedCornerShape(4.dp))
            )

            is ChatSuggestions.CountShape.Exact -> BasicText(countWords.about(shape.videos), style = style, maxLines = 1, color = ink)

            // Many and Exact both use a single line with the row's quiet colour producer.
            ChatSuggestions.CountShape.Many -> BasicText(s.pickerCountMany, style = style, maxLines = 1, color = ink)

            // A chat of unknown size tells TV users about the Menu key and touch users about a
            // long press.
            ChatSuggestions.CountShape.Unknown -> BasicText(
                text = if (tv) s.pickerCountUnknownKeys else s.pickerCountUnknownTouch,
                style = style, color = ink, maxLines = 1, overflow = TextOverflow.Ellipsis,
            )
        }
    }
}

/**
 * Moves focus to the row at [at] (clamped to the shown list). Does nothing
 * while an earlier jump is still running. [racing] stays true until 400 ms
 * after the latest jump; the row is scrolled into view only when it is not
 * already visible, and focus is requested one frame later.
 */
private fun focusRow(
    jump: Array<Job?>,
    settle: Array<Job?>,
    scope: CoroutineScope,
    nowShown: State<List<ChatPicking.Row>>,
    racing: MutableState<Boolean>,
    lazyIndex: HashMap<Long, Int>,
    listState: LazyListState,
    rowFocus: HashMap<Long, FocusRequester>,
    at: Int,
) {
    // Reads the latest list through the State, since this runs from a key handler that may outlive
    // the composition that built it.
    val shown = nowShown.value
    // While an earlier jump is still running, further held-key steps are dropped rather than
    // queued.
    if (shown.isEmpty() || jump[0]?.isActive == true) return
    // For example, with 3 rows shown a jump to position 7 lands on position 2 and a jump to -2
    // lands on 0.
    val row = shown[at.coerceIn(0, shown.lastIndex)]
    // The settle timer restarts on every accepted jump, so racing stays true through a run of held
    // jumps.
    racing.value = true
    settle[0]?.cancel()
    settle[0] = scope.launch {
        delay(RACE_SETTLE_MS)
        racing.value = false
    }
    // The scroll and the focus request run after this function returns, inside the jump job.
    jump[0] = scope.launch {
        val index = lazyIndex[row.id]
        // Looks up the row's key among the laid-out items, so a row already on screen is focused
        // without any scroll.
        if (index != null && listState.layoutInfo.visibleItemsInfo.none { it.key == row.id }) {
            // Keep one row of context above the target.
            listState.scrollToItem((index - 1).coerceAtLeast(0))
        }
        // Let the scrolled rows compose before asking for focus.
        withFrameNanos { }
        // A row with no requester, or a failed request, leaves focus where it was.
        rowFocus[row.id]?.let { runCatching { it.requestFocus() } }
    }
}

/**
 * Scrolls the list back to the top and, a frame later, focuses the rail
 * entry of the current scope on TV or the first chip otherwise.
 */
private fun toTop(
    scope: CoroutineScope,
    listState: LazyListState,
    tv: Boolean,
    railFocus: Map<ChatPicking.Scope, FocusRequester>,
    chipFocus: FocusRequester,
    state: State<AddChatsViewModel.State>,
) {
    // Scrolls first so the chips item exists off TV before the focus request.
    scope.launch {
        listState.scrollToItem(0)
        // One frame lets the scrolled content compose and attach the chip requester.
        withFrameNanos { }
        // On TV the current scope's rail entry takes focus; elsewhere the chosen chip does, and a
        // failure is ignored.
        runCatching {
            (if (tv) railFocus.getValue(state.value.scope) else chipFocus).requestFocus()
        }
    }
}

/**
 * Switches the model to [chosen] and, once the new list has had two frames
 * to compose, focuses the row last visited in that scope (or the first row).
 */
private fun intoList(
    model: AddChatsViewModel,
    scope: CoroutineScope,
    lastIn: HashMap<ChatPicking.Scope, Long>,
    nowShown: State<List<ChatPicking.Row>>,
    nowPlace: State<HashMap<Long, Int>>,
    jump: Array<Job?>,
    settle: Array<Job?>,
    racing: MutableState<Boolean>,
    lazyIndex: HashMap<Long, Int>,
    listState: LazyListState,
    rowFocus: HashMap<Long, FocusRequester>,
    chosen: ChatPicking.Scope,
) {
    // The scope change rebuilds rows and shown, so nothing is looked up until two frames have
    // passed.
    model.scope(chosen)
    scope.launch {
        withFrameNanos { }
        withFrameNanos { }
        // An empty scope leaves focus where it is.
        if (nowShown.value.isEmpty()) return@launch
        // Falls back to the first row when the scope has no remembered row or that row is no
        // longer shown.
        val back = lastIn[chosen]?.let { nowPlace.value[it] }
        focusRow(jump, settle, scope, nowShown, racing, lazyIndex, listState, rowFocus, back ?: 0)
    }
}

/**
 * Start inset of the foot card's content; the end and vertical padding are 10.dp.
 */
private val FOOT_ROW_INSET = 2.dp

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
    // A question takes over the foot entirely; the tally and Done come back once it is answered.
    if (questionUi != null) {
        questionUi()
        return
    }
    // The failure goes above the card, so the tally and Done stay together.
    Column(
        Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        failure()
        // The failure sits outside the card, above it.
        val card = Modifier.fillMaxWidth().padding(top = 8.dp, bottom = if (form == DeviceForm.Phone) 12.dp else 0.dp)
            .groupedCard(GroupPlace.Alone)
        // The focus check sits on the card, so focus on Done counts as being in the foot for Back.
        Row(
            card
                .onFocusChanged { inFoot.value = it.hasFocus }
                .padding(start = FOOT_ROW_INSET, top = 10.dp, end = 10.dp, bottom = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // The tally takes the free width and is cut with an ellipsis past two lines.
            Text(
                totalLine(total, s), Modifier.weight(1f),
                color = Tone.text, style = MaterialTheme.typography.bodyMedium,
                maxLines = 2, overflow = TextOverflow.Ellipsis,
            )
            doneButton()
        }
    }
}


private fun inFootFocusChanged(inFoot: MutableState<Boolean>, it: FocusState) { inFoot.value = it.hasFocus }


private fun SemanticsPropertyReceiver.headingSemanticsNested() { heading() }


private fun SemanticsPropertyReceiver.railEntrySelected(chosen: Boolean) { selected = chosen }


private fun SemanticsPropertyReceiver.disabledSemantics() { disabled() }

private fun intoListWrapper(sc: ChatPicking.Scope, model: AddChatsViewModel, scope: kotlinx.coroutines.CoroutineScope, lastIn: HashMap<ChatPicking.Scope, Long>, nowShown: State<List<ChatPicking.Row>>, nowPlace: State<HashMap<Long, Int>>, jump: Array<kotlinx.coroutines.Job?>, settle: Array<kotlinx.coroutines.Job?>, racing: MutableState<Boolean>, lazyIndex: HashMap<Long, Int>, listState: LazyListState, rowFocus: HashMap<Long, FocusRequester>) { intoList(model, scope, lastIn, nowShown, nowPlace, jump, settle, racing, lazyIndex, listState, rowFocus, sc) }

/**
 * Announces the row as a toggle, with a count-again action for rows without a count and a
 * favourite action otherwise.
 */
private fun Modifier.pickRowSemantics(
    row: ChatPicking.Row,
    checked: Boolean,
    unknown: Boolean,
    s: Messages,
    onToggleStar: () -> Unit,
    onCountAgain: () -> Unit,
): Modifier {
    return semantics {
        toggleableState = if (checked) ToggleableState.On else ToggleableState.Off
        customActions = if (unknown) {
            listOf(CustomAccessibilityAction(s.pickerCountAgain) {
                onCountAgain()
                true
            })
        } else {
            listOf(CustomAccessibilityAction(
                if (row.starred) s.browseRemoveFavourite
                else s.browseAddFavourite
            ) {
                onToggleStar()
                true
            })
        }
    }
}

private fun Modifier.rowStarSemantics(description: String): Modifier =
    semantics {
        contentDescription = description
        role = Role.Image
    }

private fun Modifier.rowStarDrawWithCache(
    accent: Color,
    onFocus: Color,
    painter: VectorPainter,
    focused: State<Boolean>,
): Modifier {
    return this.then(Modifier.drawWithCache {
        val shortcutTint = ColorFilter.tint(accent)
        val shortcutOnAccent = ColorFilter.tint(onFocus)

        onDrawBehind {
            // The tint follows the focus state on every draw.
            with(painter) {
                draw(
                    size = size,
                    colorFilter = if (focused.value) shortcutOnAccent else shortcutTint,
                )
            }
        }
    })
}

private fun Modifier.pickTickDrawWithCache(
    checked: Boolean,
    fill: Color,
    mark: Color,
    outline: Color,
): Modifier = drawWithCache {
    val stroke = 2.dp.toPx()
    val inset = stroke / 2                         // keep the ring inside the bounds
    val corner = 4.dp.toPx()
    val scale: Float = 14.dp.toPx() / 24f          // uniform, so both axes agree

    val origin = (size.width - 24f * scale) / 2    // centre the 24-unit coordinate system
    val tick = Path().apply {
        moveTo(origin + 5f * scale, origin + 14f * scale)     // M5 14
        lineTo(origin + 8.5f * scale, origin + 17.5f * scale) // L8.5 17.5
        lineTo(origin + 19f * scale, origin + 6.5f * scale)   // L19 6.5
    }
    val tickStroke = Stroke(
        width = 1.5f * scale,
        cap = StrokeCap.Round,
        join = StrokeJoin.Round,
    )
    val borderStroke = Stroke(width = stroke)

    onDrawBehind {
        if (checked) {
            drawRoundRect(fill, cornerRadius = CornerRadius(corner))
            drawPath(tick, mark, style = tickStroke)
        } else {
            val tl = Offset(inset, inset)
            val sz = Size(size.width - stroke, size.height - stroke)
            drawRoundRect(
                color = outline,
                topLeft = tl,
                size = sz,
                cornerRadius = CornerRadius(corner - inset),
                style = borderStroke,
            )
        }
    }
}

private fun Modifier.bandLabelSemantics(): Modifier =
    semantics { heading() }

private fun Modifier.pickSkeletonSemantics(words: String): Modifier =
    semantics { contentDescription = words }

/** Tracks the focused row, the last focused row and the last focused row of each scope. */
private fun Modifier.rowFocus(
    id: Long,
    lastIn: HashMap<ChatPicking.Scope, Long>,
    onRowDelegate: MutableState<Long?>,
    lastRowDelegate: MutableState<Long?>,
    stateDelegate: State<AddChatsViewModel.State>,
): Modifier = onFocusChanged {
    // Gaining focus records the row as current, as last overall and as last in the current scope.
    if (it.hasFocus) {
        onRowDelegate.value = id
        lastRowDelegate.value = id
        lastIn[stateDelegate.value.scope] = id
    } else if (onRowDelegate.value == id) {
        // Clears only when this row is still the recorded one, so when focus moves from A to B the
        // loss on A never wipes the gain on B, whatever order the callbacks run in.
        onRowDelegate.value = null
    }
}

/** The list's items: off TV every row; on TV a band's empty chats fold into one entry until opened. */
private fun itemsFor(
    folding: Boolean,
    rows: List<ChatPicking.Row>,
    onRow: Long?,
    state: AddChatsViewModel.State,
    foldOpen: Set<ChatPicking.Band>,
): List<ChatPicking.Item> {
    // Without folding, every row becomes a chat item in its original order.
    if (!folding) return rows.map { ChatPicking.Item.Chat(it) }
    // Folding works band by band, so each band gets at most one fold entry.
    return rows.groupBy { it.band }.flatMap { (band, inBand) ->
        // The focused row never folds away under the user.
        val folded = ChatPicking.foldedIn(inBand, state.counted, state.ticked, band).filter { it.id != onRow }
        // An opened band, or one with nothing to fold, lists every row.
        if (band in foldOpen || folded.isEmpty()) inBand.map { ChatPicking.Item.Chat(it) }
        else {
            val away = folded.mapTo(HashSet()) { it.id }
            // Unfolded rows keep their order, and the fold entry goes last in its band and carries
            // the folded count.
            inBand.filter { it.id !in away }.map { ChatPicking.Item.Chat(it) } + ChatPicking.Item.Folded(band, folded.size)
        }
    }
}

/**
 * A pick row's focus and keys: it keeps the row's requester, tracks where focus is (for Back and
 * the returns into the list), and a held arrow key runs [HELD_ROWS] rows at a time after
 * [HOLD_REPEATS] repeats. On TV the end arrow goes to Done and the start arrow to the rail.
 */
@Composable
internal fun rowModifier(
    lastIn: HashMap<ChatPicking.Scope, Long>,
    onRow: MutableState<Long?>,
    lastRow: MutableState<Long?>,
    state: State<AddChatsViewModel.State>,
    held: IntArray,
    listState: LazyListState,
    rtl: Boolean,
    tv: Boolean,
    nowPlace: State<HashMap<Long, Int>>,
    doneReady: Boolean,
    doneFocus: FocusRequester,
    scope: CoroutineScope,
    railFocus: Map<ChatPicking.Scope, FocusRequester>,
    chipFocus: FocusRequester,
    nowShown: State<List<ChatPicking.Row>>,
    jump: Array<Job?>,
    settle: Array<Job?>,
    racing: MutableState<Boolean>,
    lazyIndex: HashMap<Long, Int>,
    rowFocus: HashMap<Long, FocusRequester>,
    id: Long,
    requester: FocusRequester,
): Modifier = Modifier
    .focusRequester(requester)
    .rowFocus(id, lastIn, onRow, lastRow, state)
    .onPreviewKeyEvent { event ->
        if (event.type == KeyEventType.KeyUp) held[0] = 0
        // Only KeyDown moves focus; after the reset above, KeyUp and other event types fall
        // through unhandled.
        if (event.type != KeyEventType.KeyDown) return@onPreviewKeyEvent false
        // Positions come from nowPlace; a row no longer shown handles no keys.
        val at = nowPlace.value[id] ?: return@onPreviewKeyEvent false
        // Only Up and Down give a step; every other key gives 0 and never counts as a held repeat.
        val step = when (event.key) {
            Key.DirectionDown -> 1
            Key.DirectionUp -> -1
            else -> 0
        }
        when {
            // The end arrow goes to Done only when the gate is met; otherwise it falls through to
            // normal focus search, which the screen's exit rule cannot carry outside.
            tv && event.key == (if (rtl) Key.DirectionLeft else Key.DirectionRight) && doneReady ->
                runCatching { doneFocus.requestFocus() }.isSuccess
            // The start arrow always goes to the rail entry of the current scope.
            tv && event.key == (if (rtl) Key.DirectionRight else Key.DirectionLeft) ->
                runCatching { railFocus.getValue(state.value.scope).requestFocus() }.isSuccess
            // Off TV, Up from the first row goes to the scope chips instead of the header items
            // above them.
            step == -1 && at == 0 && !tv -> runCatching { chipFocus.requestFocus() }.isSuccess
            // The count grows only for arrow steps because of the short-circuit. For example, a
            // seventh Down without a KeyUp from position 12 jumps to 17, while the first six
            // presses move one row each through normal focus search.
            step != 0 && ++held[0] > HOLD_REPEATS -> {
                focusRow(jump, settle, scope, nowShown, racing, lazyIndex, listState, rowFocus, at + step * HELD_ROWS)
                true
            }
            else -> false
        }
    }

/** A [LazyListScope] that counts the items added through it. */
internal class CountingScope(private val scope: LazyListScope) : LazyListScope by scope {
    /**
     * Only this class writes the count; addChatsListContent reads it to turn band rows into lazy
     * indexes.
     */
    var count = 0
        private set

    /**
     * Counts one for every single item, including ones added by the header extension functions,
     * since they run on this scope.
     */
    override fun item(key: Any?, contentType: Any?, content: @Composable LazyItemScope.() -> Unit) {
        count++
        scope.item(key, contentType, content)
    }

    /**
     * Counts a whole block at once, so a band of n rows added with one items call adds n.
     */
    override fun items(
        count: Int,
        key: ((index: Int) -> Any)?,
        contentType: (index: Int) -> Any?,
        itemContent: @Composable LazyItemScope.(index: Int) -> Unit,
    ) {
        // The parameter named count shadows the property, so the property is reached through this.
        this.count += count
        scope.items(count, key, contentType, itemContent)
    }
}

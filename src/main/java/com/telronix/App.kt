/*
 * Builds the program's top-level Compose tree. App turns the stored settings into state, works out
 * the dark flag and accent roles, and provides the theme, strings and back stack to everything
 * below it. Screens then picks one of five outcomes: an empty start, the PIN pad, first-run setup,
 * sign-in, or the signed-in part. The proxy screen, connect banner, update prompt and loader are
 * layered over that choice in a single Box. SignedIn owns the view models and the flags for the
 * open chat, detail page, player, settings, about page and tour, and uses Kept so covered screens
 * stay composed but are not placed.
 */
package com.telronix

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.unit.dp
import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.ViewModelStoreOwner
import androidx.lifecycle.viewmodel.compose.viewModel
import com.telronix.data.Accent
import com.telronix.data.AddedChats
import com.telronix.data.AuthState
import com.telronix.data.ChatGate
import com.telronix.data.ChatSummary
import com.telronix.data.ChatsGate
import com.telronix.data.DeviceFitRules
import com.telronix.data.MediaItem
import com.telronix.data.SettingsStore
import com.telronix.data.Td
import com.telronix.data.ThemeChoice
import com.telronix.data.Thumbnails
import com.telronix.data.WatchedStore
import com.telronix.i18n.Translator
import com.telronix.online.OnlineMetadata
import com.telronix.platform.CrashReports
import com.telronix.ui.SettingsScreen
import com.telronix.ui.about.AboutScreen
import com.telronix.ui.about.UpdatePrompt
import com.telronix.ui.auth.SignInScreen
import com.telronix.ui.auth.rememberScanHold
import com.telronix.ui.browse.AddChatsFed
import com.telronix.ui.browse.AddChatsRequest
import com.telronix.ui.browse.AddChatsState
import com.telronix.ui.browse.ChatListViewModel
import com.telronix.ui.browse.ChatPage
import com.telronix.ui.browse.ClearHomeCache
import com.telronix.ui.browse.DetailHost
import com.telronix.ui.browse.GlobalSearchViewModel
import com.telronix.ui.browse.HomeViewModel
import com.telronix.ui.browse.LinkFlow
import com.telronix.ui.browse.LinkRequests
import com.telronix.ui.browse.LinkStepDialog
import com.telronix.ui.browse.MediaListViewModel
import com.telronix.ui.browse.NavFrame
import com.telronix.ui.browse.browse
import com.telronix.ui.browse.newAddChatsViewModel
import com.telronix.ui.browse.rememberChatsGate
import com.telronix.ui.browse.rememberDetailBackStack
import com.telronix.ui.browse.topicMemory
import com.telronix.ui.components.BrandLoaderHandOff
import com.telronix.ui.components.deviceForm
import com.telronix.ui.connect.ConnectBanner
import com.telronix.ui.connect.ProxyScreen
import com.telronix.ui.connect.ProxyScreenState
import com.telronix.ui.connect.handleSessionEnd
import com.telronix.ui.connect.signInBannerShown
import com.telronix.ui.i18n.LocalStrings
import com.telronix.ui.lock.PinPad
import com.telronix.ui.lock.PinPurpose
import com.telronix.ui.nav.BackHandler
import com.telronix.ui.nav.BackStack
import com.telronix.ui.nav.LocalBackStack
import com.telronix.ui.onboarding.CrashReporting
import com.telronix.ui.onboarding.Setup
import com.telronix.ui.onboarding.SetupAndTour
import com.telronix.ui.onboarding.TourOnly
import com.telronix.ui.onboarding.hasPictureSettings
import com.telronix.ui.onboarding.rememberDeviceFit
import com.telronix.ui.onboarding.rememberSeekThumbnailsShown
import com.telronix.ui.player.PlayRequest
import com.telronix.ui.player.PlayerScreen
import com.telronix.ui.theme.AccentRoles
import com.telronix.ui.theme.LocalDarkTheme
import com.telronix.ui.theme.Motion
import com.telronix.ui.theme.ProvideFallbackFonts
import com.telronix.ui.theme.TmAccents
import com.telronix.ui.theme.TmCustomAccent
import com.telronix.ui.theme.TmSchemes
import com.telronix.ui.theme.UiScaled
import com.telronix.ui.theme.localPureBlack
import com.telronix.ui.theme.rememberUiScale
import kotlinx.coroutines.launch

/** The shell: the theme, the strings and the back stack around the program's screens. */
@Composable
fun App(settings: SettingsStore, backStack: BackStack) {
    // Each collectAsState uses its given initial value until the store's flow emits, so the first
    // frame is built from ThemeChoice.default, Accent.default and the other defaults.
    val theme by settings.themeChoice.collectAsState(ThemeChoice.default)
    val pureBlack by settings.pureBlack.collectAsState(false)
    val accent by settings.accent.collectAsState(Accent.default)
    val custom by settings.customAccent.collectAsState(null)
    val language by settings.language.collectAsState(null)
    val reduceMotion by settings.reduceMotion.collectAsState(false)
    val strings by Translator.active.collectAsState()
    val scale by rememberUiScale(settings)
    // This reruns whenever language changes. A null language never calls Translator.use, so
    // strings keeps whatever Translator.active already holds.
    LaunchedEffect(language) { language?.let(Translator::use) }
    val lighter by settings.lighterPictures.collectAsState(false)
    // SideEffect runs after each successful composition, so these two objects outside Compose
    // always hold the latest setting values.
    SideEffect {
        Motion.reduced = reduceMotion
        Thumbnails.light = lighter
    }
    // This is keyed on settings, so the starts happen once per store. The collect suspends for as
    // long as the crashReports flow runs, so any line added after it would run only once that flow
    // ends.
    LaunchedEffect(settings) {
        AddedChats.start(settings)
        ChatGate.start(settings)
        settings.crashReports.collect { CrashReports.enable(it) }
    }
    // With System, the result follows the device's dark setting as it changes. The other two
    // choices ignore the device setting.
    val dark = when (theme) {
        ThemeChoice.System -> isSystemInDarkTheme()
        ThemeChoice.Dark -> true
        ThemeChoice.Light -> false
    }
    // With Accent.Custom and no stored custom colour, roles is null and `with` keeps the scheme's
    // own accent colours. Any other accent takes its roles from TmAccents for the current dark
    // flag.
    val roles = if (accent == Accent.Custom) custom?.let { TmCustomAccent.roles(Color(it), dark) }
        else TmAccents.roles(accent, dark)
    // These locals reach every screen below, which is where Screens reads LocalStrings.current.
    CompositionLocalProvider(
        LocalDarkTheme provides dark,
        localPureBlack provides pureBlack,
        LocalStrings provides strings,
        LocalBackStack provides backStack,
    ) {
        // The base scheme comes from dark and pureBlack, and the accent roles are then copied over
        // it.
        MaterialTheme(colorScheme = TmSchemes.of(dark, pureBlack).with(roles)) {
            ProvideFallbackFonts {
                UiScaled(scale) {
                    Screens(settings)
                }
            }
        }
    }
}

/**
 * Routes between the screens: first-run setup until it is done, sign-in until the service is
 * ready, then the settings; the proxy screen opens over any of them.
 */
@Composable
private fun Screens(settings: SettingsStore) {
    val s = LocalStrings.current
    val scope = rememberCoroutineScope()
    val setupDone by settings.setupDone.collectAsState(null)
    val auth by Td.auth.collectAsState()
    // A confirmed QR code stays in view for a moment before sign-in gives way.
    val signIn = rememberScanHold(auth)
    // Every auth state goes to handleSessionEnd. The forget action drops the Td cache and then
    // invokes whatever ClearHomeCache() returns.
    LaunchedEffect(settings) { Td.auth.collect { handleSessionEnd(it, settings, forget = { Td.dropCache(); ClearHomeCache()() }) } }
    // This is null until read, which keeps locked null and the loader text in place.
    val pinSet by settings.pinSet.collectAsState(null)
    // The lock is decided once, at start: a PIN set later doesn't lock the running program.
    var locked by remember { mutableStateOf<Boolean?>(null) }
    // The `locked == null` check makes only the first non-null pinSet count. For example, pinSet
    // true at start gives locked true and shows the PIN pad. After onDone, locked stays false even
    // if pinSet changes.
    LaunchedEffect(pinSet) { if (locked == null && pinSet != null) locked = pinSet }
    // This forces setup to show even when setupDone is true. It is set from the settings screen's
    // run-again action and cleared by setup's onDone.
    var setupAgain by remember { mutableStateOf(false) }
    // Before sign-in there are no chats to wait for.
    val setupShows = setupAgain ||
        Setup.decide(pending = setupDone == false, chatsLoaded = true) == Setup.Decision.Show
    Box {
        when {
            // The first matching branch wins, so the lock comes before setup and setup comes
            // before sign-in.
            setupDone == null || locked == null -> Unit
            // Only onDone leaves this branch, and the lock is never set back to true afterwards.
            locked == true -> PinPad(settings, PinPurpose.Check, s.lockEnterPin, onDone = { locked = false }, onCancel = null, brand = true)
            setupShows -> {
                val fit = rememberDeviceFit()
                // This is null until read. While it is null, recommendations is empty.
                val light by settings.lightSettings.collectAsState(null)
                val thumbnails = rememberSeekThumbnailsShown()
                // As they stood once the settings were read: the steps are fixed when the setup opens, so
                // applying the Device step's recommendations doesn't take that step away.
                val recommendations = remember(light != null) { light?.let { DeviceFitRules.recommendations(fit, it, thumbnails, hasPictureSettings) }.orEmpty() }
                // onDone clears the rerun flag and saves setupDone in a coroutine on scope.
                SetupAndTour(
                    settings,
                    Setup.stepsFor(deviceForm(), posters = OnlineMetadata.current != null, recommendations),
                    onDone = {
                        setupAgain = false
                        scope.launch { settings.setSetupDone(true) }
                    },
                    fit = fit,
                    recommendations = recommendations,
                    crashReporting = CrashReporting(available = true, onChange = CrashReports::enable),
                )
            }
            // This tests signIn rather than auth, so Ready takes effect only after the scan hold
            // lets it through.
            signIn !is AuthState.Ready -> SignInScreen(signIn, onOpenProxies = { ProxyScreenState.open = true })
            else -> SignedIn(settings, setupPending = setupDone == false, onRunSetupAgain = { setupAgain = true })
        }
        // The banner needs both a Ready state and signInBannerShown(), and it is drawn at the top
        // over whichever screen is showing.
        if (signIn is AuthState.Ready && signInBannerShown()) {
            ConnectBanner(onOpenProxies = { ProxyScreenState.open = true }, Modifier.align(Alignment.TopCenter).padding(16.dp))
        }
        // The proxy screen comes after the routing `when` in the same Box, so it draws above
        // whichever screen is routed.
        if (ProxyScreenState.open) ProxyScreen(onClose = { ProxyScreenState.open = false })
        // No update prompt appears while the lock is still undecided or the PIN pad is up.
        if (locked == false) UpdatePrompt(settings)
        // The loader gets the starting text only while setupDone or locked is still null.
        // Otherwise it gets null.
        BrandLoaderHandOff(if (setupDone == null || locked == null) s.loaderStarting else null)
    }
}

/** The signed-in part: the first-run chat gate and the picker, the navigation frame with Home and the chats, a chat's page, a video's detail page, the player, the settings. */
@Composable
private fun SignedIn(settings: SettingsStore, setupPending: Boolean, onRunSetupAgain: () -> Unit) {
    val scope = rememberCoroutineScope()
    // The view models below live in this store, so they are cleared when SignedIn leaves
    // composition.
    val owner = rememberViewModelOwner()
    val chats = viewModel(owner) { ChatListViewModel() }
    val home = viewModel(owner) { HomeViewModel() }
    val search = viewModel(owner) { GlobalSearchViewModel(onSearched = settings::addRecentSearch) }
    val watched = remember { WatchedStore() }
    val details = rememberDetailBackStack<MediaItem>(itemOf = { it }, rebuild = { item, _ -> item })
    // An id that is not among the loaded chats gets a summary with an empty title instead of null.
    val chatOf = { id: Long -> chats.everything.value.find { it.id == id } ?: ChatSummary(id, "") }
    val gate = rememberChatsGate(chats, setupPending)
    // take() consumes the request, so one request opens the picker once.
    LaunchedEffect(Unit) { AddChatsRequest.pending.collect { if (it && AddChatsRequest.take()) AddChatsState.open = true } }
    var settingsOpen by remember { mutableStateOf(false) }
    var aboutOpen by remember { mutableStateOf(false) }
    var tour by remember { mutableStateOf(false) }
    var openChat by remember { mutableStateOf<ChatSummary?>(null) }
    val snackbar = remember { SnackbarHostState() }
    var playing by remember { mutableStateOf<PlayRequest?>(null) }
    // A plain play resumes from the position stored in watched.
    val play = { item: MediaItem -> playing = PlayRequest.resuming(item, watched) }
    val links = remember {
        // A positive startSec starts at that second in milliseconds, so 90 gives 90000L. Zero or
        // less resumes from watched instead.
        LinkFlow(scope, onPlay = { playing = if (it.startSec > 0) PlayRequest(it.item, it.startSec * 1000L) else PlayRequest.resuming(it.item, watched) }, onOpenChat = { details.clear(); openChat = it },
            say = { scope.launch { snackbar.showSnackbar(it) } }, onOpenExternal = ::browse)
    }
    // Each emitted request is taken before it is opened, so the same link is not handled twice.
    LaunchedEffect(links) { LinkRequests.asked.collect { if (it != null) LinkRequests.take()?.let(links::open) } }
    LaunchedEffect(links) { LinkRequests.plays.collect { if (it != null) LinkRequests.takePlay()?.let(links::play) } }
    when {
        // A required pick from the gate and a user-opened picker share this branch. Only the
        // gate's case is required.
        gate == ChatsGate.Move.Pick || AddChatsState.open -> {
            val required = gate == ChatsGate.Move.Pick
            // Its own store: the picker's view model is cleared each time the picker closes.
            val picker = viewModel(rememberViewModelOwner()) { newAddChatsViewModel(settings) }
            // Leaving a required picker saves all chats instead of closing it. Leaving an optional
            // picker just closes it.
            AddChatsFed(
                settings, chats, picker,
                onClose = { AddChatsState.open = false },
                required = required,
                onLeave = { if (required) scope.launch { settings.setAllChats() } else AddChatsState.open = false },
            )
        }
        // No screen is drawn while the gate is in the None state.
        gate == ChatsGate.Move.None -> Unit
        // The frame stays beneath the page open over it, a chat's page beneath a detail page or the player,
        // and the settings beneath the tour, so Back finds them as they were.
        else -> Box {
            // The frame is placed only when no chat, detail page, player, settings or about page
            // covers it.
            Kept(playing == null && !aboutOpen && !settingsOpen && details.top == null && openChat == null) {
                NavFrame(
                    settings, chats, home, search, watched,
                    onOpenChat = { openChat = it },
                    onOpenItem = details::open,
                    onPlay = play,
                    onOpenSettings = { settingsOpen = true },
                )
            }
            // During the tour this whole layer stays composed but is hidden, which keeps the
            // settings as they were.
            Kept(!tour) {
                openChat?.let { chat ->
                    key(chat.id) {
                        Kept(playing == null && !aboutOpen && !settingsOpen && details.top == null) {
                            // The key gives each chat its own view model in the SignedIn store, so
                            // reopening a chat finds its earlier list until SignedIn leaves.
                            val videos = viewModel(owner, key = "chat:${chat.id}") { MediaListViewModel(chat.id, settings.topicMemory(), onSearched = settings::addRecentSearch) }
                            ChatPage(chat, videos, watched, onBack = { openChat = null }, onOpenItem = details::open, onPlay = play)
                        }
                    }
                }
                when {
                    // The branch order sets the priority: player, then about, then settings, then
                    // the detail page.
                    playing != null -> playing?.let { PlayerScreen(it, settings, watched, onPlay = { next -> playing = next }, onClose = { playing = null }) }
                    aboutOpen -> {
                        // This back handler exists only while this branch is composed.
                        BackHandler { aboutOpen = false }
                        AboutScreen()
                    }
                    settingsOpen -> {
                        BackHandler { settingsOpen = false }
                        SettingsScreen(settings, chats, onRunSetupAgain, onShowTour = { tour = true }, onOpenAbout = { aboutOpen = true })
                    }
                    details.top != null -> DetailHost(
                        details, watched,
                        chatTitleOf = { chatOf(it).title },
                        onPlay = { item, fromStart -> if (fromStart) playing = PlayRequest(item) else play(item) },
                        onOpenChat = { id -> details.clear(); openChat = chatOf(id) },
                        onClose = details::clear,
                    )
                }
            }
            // The tour is drawn last in this Box, so it sits above the kept layers.
            if (tour) TourOnly(onDone = { tour = false })
        }
    }
    // The dialog and snackbar host sit outside the `when`, so they are present whatever the gate
    // shows.
    LinkStepDialog(links)
    Box(Modifier.fillMaxSize(), Alignment.BottomCenter) { SnackbarHost(snackbar) }
}

/** [content] stays composed, its state kept, but is placed (seen, reached, focused, read out) only while [shown]. */
@Composable
private fun Kept(shown: Boolean, content: @Composable () -> Unit) {
    val focus = LocalFocusManager.current
    // Keys go to the focused node, placed or not.
    LaunchedEffect(shown) { if (!shown) focus.clearFocus() }
    // While hidden, the empty semantics block removes the content from accessibility.
    Layout(content, if (shown) Modifier else Modifier.clearAndSetSemantics {}) { measurables, constraints ->
        val placeables = measurables.map { it.measure(constraints) }
        // The size is always the full incoming maximum, whatever the content measures. Placement
        // is skipped when hidden.
        layout(constraints.maxWidth, constraints.maxHeight) { if (shown) placeables.forEach { it.place(0, 0) } }
    }
}

/** A view-model store that lives while the caller is composed, cleared when it leaves. */
@Composable
private fun rememberViewModelOwner(): ViewModelStoreOwner {
    // The remembered object keeps one store for as long as the caller stays composed.
    val owner = remember {
        object : ViewModelStoreOwner {
            override val viewModelStore = ViewModelStore()
        }
    }
    // Clearing on dispose ends every view model in the store when the caller leaves composition.
    DisposableEffect(owner) { onDispose { owner.viewModelStore.clear() } }
    return owner
}

/** The scheme with the accent's roles in place of its own; no roles keep the base accent. */
private fun ColorScheme.with(roles: AccentRoles?): ColorScheme = if (roles == null) this else copy(
    primary = roles.primary, onPrimary = roles.onPrimary,
    primaryContainer = roles.primaryContainer, onPrimaryContainer = roles.onPrimaryContainer,
    inversePrimary = roles.inversePrimary,
    secondary = roles.secondary, onSecondary = roles.onSecondary,
    secondaryContainer = roles.secondaryContainer, onSecondaryContainer = roles.onSecondaryContainer,
    tertiary = roles.tertiary, onTertiary = roles.onTertiary,
    tertiaryContainer = roles.tertiaryContainer, onTertiaryContainer = roles.onTertiaryContainer,
)

package com.telronix.ui.browse

import androidx.compose.ui.unit.dp
import com.telronix.data.CopyHandoff
import com.telronix.data.MediaFacts
import com.telronix.data.MediaItem
import com.telronix.data.MediaMapper
import com.telronix.data.SplitPieces
import com.telronix.data.VideoCopies
import com.telronix.data.copyQuality
import com.telronix.i18n.Messages
import java.util.Locale
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.animation.scaleOut
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.withFrameNanos
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.text.style.TextOverflow
import com.telronix.data.SeriesShelf
import com.telronix.ui.components.BackdropSource
import com.telronix.ui.components.Cover
import com.telronix.ui.components.SheetHost
import com.telronix.ui.components.rememberCover
import com.telronix.ui.components.isTouch
import com.telronix.ui.components.LocalSheetHost
import com.telronix.ui.i18n.LocalStrings
import com.telronix.ui.online.rememberMeta
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.height
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.text.font.FontWeight
import com.telronix.ui.components.FloatingRoundButton
import com.telronix.ui.i18n.localStrings
import com.telronix.ui.icons.TmIcons
import com.telronix.ui.theme.FloatingTone
import com.telronix.ui.theme.Tone
import com.telronix.ui.theme.Tv
import kotlin.collections.listOfNotNull
import androidx.compose.runtime.rememberCoroutineScope
import com.telronix.ui.components.rememberLessMotion
import com.telronix.ui.components.rememberStepTick
import com.telronix.ui.components.riseIn
import kotlinx.coroutines.launch
import kotlinx.coroutines.delay
import androidx.compose.animation.animateColorAsState
import androidx.compose.foundation.LocalIndication
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.material3.Icon
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import com.telronix.ui.theme.Corner
import com.telronix.ui.theme.Motion
import com.telronix.ui.theme.collectIsFocusVisibleAsState
import com.telronix.ui.theme.focusRing
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.snap
import androidx.compose.foundation.border
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.ui.graphics.graphicsLayer
import com.telronix.ui.components.Micro
import androidx.compose.ui.semantics.selected
import com.telronix.data.QualityWish
import com.telronix.data.TelegramQualities
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.MutableState
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import kotlinx.coroutines.CoroutineScope
import androidx.compose.runtime.State
import androidx.compose.ui.graphics.GraphicsLayerScope
import com.telronix.data.TelegramQuality

/**
 * The line under a listed copy, built from what the listing already carries: the resolution or
 * size, the segment count for a split copy, and what the file name says about codec, dynamic range
 * and source.
 */
fun copyHeading(copy: MediaItem): String {
    // A blank file name falls back to the title, so facts are read from the title instead.
    val name = copy.fileName.ifBlank { copy.title }

    val facts = MediaFacts.read(name, copy.width, copy.height)

    // The resolution only where a height is known; otherwise the size.
    val resolution = VideoCopies.heightOf(copy)?.let { copyQuality(copy) }

    // The size stands in for the resolution only when no height is known, and copyDetail shows the
    // size only when a height is known, so it never appears twice. Missing parts are dropped, so
    // the heading may be empty.
    return listOfNotNull(
        resolution ?: MediaMapper.formatSize(copy.sizeBytes).ifEmpty { null },
        SplitPieces.countLabel(copy),
        facts.videoCodec,
        facts.dynamicRange,
        facts.source,
    ).joinToString("  ·  ")
}

/**
 * What the copy sounds like: its languages by name, then the audio format.
 *
 * Null when the file name tells neither.
 */
fun copySound(copy: MediaItem, locale: Locale = Locale.getDefault()): String? {
    val name = copy.fileName.ifBlank { copy.title }

    val facts = MediaFacts.read(name, copy.width, copy.height)

    // Each code becomes its language name in the given locale, capitalized by that locale's rules,
    // e.g. "de" under English gives "German".
    val languages = facts.languages.map { code ->
        Locale.forLanguageTag(code).getDisplayLanguage(locale).replaceFirstChar { it.titlecase(locale) }
    }

    return (languages + listOfNotNull(facts.audio))
        .joinToString("  ·  ")
        .ifEmpty { null }
}

/**
 * The facts line for one copy: how it fits this device, size, length, posting date, source chat,
 * where it is kept, whether it was started and whether it can be saved.
 */
fun copyDetail(
    copy: MediaItem,
    s: Messages,
    chatTitle: String?,
    started: Boolean = false,
    among: List<MediaItem> = emptyList(),
): String = listOfNotNull(
    copyFit(copy, s, among),
    copy.sizeBytes.takeIf { it > 0 && VideoCopies.heightOf(copy) != null }?.let(s.formatter::size),
    copy.durationSec.takeIf { it > 0 }?.let(s.formatter::duration),
    copy.date.takeIf { it > 0 }?.let { s.detailCopyPosted(s.formatter.date(it * 1000L)) },
    chatTitle?.takeIf { it.isNotBlank() }?.let(s::detailCopyFrom),
    when (copy.locality) {
        MediaItem.Locality.Downloaded -> s.gridBadgeDownloaded
        MediaItem.Locality.Cached -> s.detailCopyOnDevice
        MediaItem.Locality.Remote -> null
    },
    started.takeIf { it }?.let { s.detailCopyStarted },
    if (!copy.canBeSaved) s.detailCopyNoSaving else null,
).joinToString("  ·  ")

/**
 * Whether this device should play the copy smoothly.
 *
 * Says it may stutter when it won't; says it plays smoothly only when another copy in [among]
 * would not. Null when it is not known.
 */
fun copyFit(copy: MediaItem, s: Messages, among: List<MediaItem>): String? {
    // An unknown fit shows nothing rather than a guess.
    val smooth = VideoCopies.playsSmoothlyHere(copy) ?: return null

    return when {
        !smooth -> s.detailCopyMayStutter(VideoCopies.deviceWord)

        // Only copies known to stutter count here; copies whose fit is unknown never make this one
        // worth calling smooth.
        among.any { VideoCopies.playsSmoothlyHere(it) == false } -> s.detailCopySmooth(VideoCopies.deviceWord)

        else -> null
    }
}

/**
 * The chat a copy comes from.
 *
 * When the copy is in the item's own chat this is [chatTitle], or null if that is blank; otherwise
 * it is the title of the copy's own chat.
 */
fun copyChat(copy: MediaItem, item: MediaItem, chatTitle: String): String? {
    // A blank title becomes null so copyDetail leaves out the source chat.
    if (copy.chatId == item.chatId) return chatTitle.ifBlank { null }

    return CopyHandoff.chatTitleOf(copy)
}

private const val CHOICE_SHOWN_MS = 220L

@Composable
fun Versions(
    item: MediaItem,
    onPick: ((MediaItem) -> Unit)?,
    chatTitle: String = "",
    started: (MediaItem) -> Boolean = { false },
) {
    // Hidden when there is at most one version or no pick handler, since a row would lead nowhere.
    if (item.versions.size <= 1 || onPick == null) return
    val files = remember(item.versions) { VideoCopies.distinctFiles(item.versions) }
    // Versions can share one underlying file; when they all collapse to a single distinct file
    // there is nothing to choose, so the block is hidden.
    if (files.size <= 1) return
    val s = LocalStrings.current
    // Keyed by item id so a different item starts closed; saveable so the open state outlives
    // recreation.
    val open = rememberSaveable(item.id) { mutableStateOf(false) }
    // Size shows only when positive and a height is known, e.g. a 1080-line copy of 2 GB gives
    // "heading · size · from chat" with a spaced middle dot between parts.
    val summary = remember(item, chatTitle, s) {
        listOfNotNull(
            copyHeading(item),
            item.sizeBytes
                .takeIf { it > 0L && VideoCopies.heightOf(item) != null }
                ?.let { s.formatter.size(it) },
            copyChat(item, item, chatTitle)?.let { s.detailCopyFrom(it) },
        ).joinToString("  \u00b7  ")
    }
    val tv = !isTouch()
    // On touch the list opens in the host's sheet (inline when there is none); on TV it opens as a full page.
    val sheet: SheetHost? = LocalSheetHost.current?.takeIf { !tv }
    val list: @Composable (Boolean, FocusRequester?) -> Unit =
        { header, focus -> versionsContent(header, focus, item, files, chatTitle, started, open, onPick) }
    Column(
        modifier = Modifier.widthIn(max = 640.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        CopySummary(
            summary,
            s.detailVersions(files.size),
            if (open.value && sheet == null && !tv) s.detailCopyDone else s.detailCopyChange,
            { open.value = !open.value },
        )
        // The inline animated list exists only on touch with no sheet host; the other two paths
        // render it as an overlay below.
        if (sheet == null && !tv) {
            AnimatedVisibility(visible = open.value) { versionsAnimatedContent(list) }
        }
    }
    if ((sheet != null || tv) && open.value) {
        val cover: Cover = rememberCover(item)
        val info = rememberMeta(item, true)
        val wide = info?.wideUrl
        val art = rememberArtItem(item)
        // Rebuilt whenever the item, artwork, cover or wide image changes, so the backdrop follows
        // late-loading metadata.
        val source = remember(item.id, art, cover, wide) {
            BackdropSource(art.miniThumbnail, art.thumbnailFileId, cover, wide)
        }
        if (tv) {
            val chosen = remember { FocusRequester() }
            tvCopiesPageBody(
                source, SeriesShelf.tileTitle(item), copiesSubtitle(item, files, chatTitle, s),
                { open.value = false }, { focus -> versionsFocusContent(list, focus) }, chosen,
            )
            LaunchedEffect(Unit) { withFrameNanos {}; runCatching { chosen.requestFocus() } }
            return
        }
        sheet!!.Sheet({ open.value = false }, true) { versionsSheet(source, item, files, chatTitle, s, open, list) }
    }
}

/** Header band heights, phone and TV. */
private val COPIES_HEADER = 200.dp
private val COPIES_HEADER_TV = 140.dp

@Composable
private fun CopiesHeader(
    source: com.telronix.ui.components.BackdropSource,
    title: String,
    subtitle: String,
    onClose: () -> Unit,
    tv: Boolean = false,
) {
    // The wash uses the sheet colour, so the band's bottom edge matches the sheet body below it.
    val sheet = FloatingTone.sheet
    // The TV band is shorter, at 140dp against 200dp on phones.
    val h = if (tv) COPIES_HEADER_TV else COPIES_HEADER
    Box(
        Modifier
            .fillMaxWidth()
            .height(h)
            .clipToBounds(),
        contentAlignment = Alignment.TopStart,
    ) {
        // The item's art behind the band.
        com.telronix.ui.components.ArtBackdrop(
            source,
            Modifier.matchParentSize(),
        )
        // `sheet` wash, faint at the top edge, opaque at the bottom so the
        // backdrop dissolves into the body instead of showing a hard seam.
        Box(
            Modifier
                .matchParentSize()
                .background(
                    Brush.verticalGradient(
                        0f to sheet.copy(alpha = 0.15f),
                        0.55f to sheet.copy(alpha = 0.55f),
                        1f to sheet,
                    ),
                ),
        )
        // Close disc top-right.
        if (tv) {
            // TV: page disc inset by the TV safe margins.
            PageDiscButton(
                TmIcons.close,
                localStrings.current.commonClose,
                onClick = onClose,
                Modifier
                    .align(Alignment.TopEnd)
                    .padding(horizontal = Tv.safeH, vertical = Tv.safeV),
            )
        } else {
            FloatingRoundButton(
                TmIcons.close,
                localStrings.current.commonClose,
                onClick = onClose,
                Modifier
                    .align(Alignment.TopEnd)
                    .padding(12.dp),
            )
        }
        // Title (up to two lines, ellipsized) and subtitle at the bottom of the band.
        Column(
            Modifier
                .align(Alignment.BottomStart)
                .padding(horizontal = if (tv) Tv.safeH else 20.dp, vertical = 12.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                title,
                style = MaterialTheme.typography.headlineSmall,
                fontWeight = FontWeight.SemiBold,
                color = Tone.text,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
            Text(
                subtitle,
                style = MaterialTheme.typography.bodyMedium,
                color = Tone.muted,
                modifier = Modifier.padding(top = 2.dp),
            )
        }
    }
}

// ── header subtitle builder ─────────────────────────────────────────────────

/** "N versions · chat" header subtitle: the version count is the file count,
 *  followed by the single chat the copies come from, or the number of distinct
 *  chats when there are several. */
private fun copiesSubtitle(
    item: MediaItem,
    files: List<Pair<MediaItem, List<MediaItem>>>,
    chatTitle: String,
    s: Messages,
): String {
    // Chats for which copyChat returns null are dropped, and distinct() collapses repeats, so the
    // count below counts different chats, not copies.
    val chats = files.mapNotNull { (lead, _) -> copyChat(lead, item, chatTitle) }.distinct()
    return listOfNotNull(
        s.detailVersions(files.size),
        when {
            // With several chats only their count is shown. With none, the null is dropped by
            // listOfNotNull and the subtitle is just the version count.
            chats.size > 1 -> s.detailCopyInChats(chats.size)
            else -> chats.firstOrNull()
        },
    ).joinToString("  ·  ")
}

/** Formats a seconds string as an `H:MM:SS` timestamp, or null when it isn't a number. */
private fun parseDurationSeconds(sec: String): String? {
    val v = sec.toDoubleOrNull() ?: return null
    // The fraction is truncated and hours are not padded or capped; for example "3725.9" becomes
    // 3725, shown as 1:02:05.
    val total = v.toLong()
    return "%d:%02d:%02d".format(total / 3600, (total % 3600) / 60, total % 60)
}

internal data class CopyVersion(val file: MediaItem, val chats: List<MediaItem>)

/** Groups a list of concrete file rows — one row per (file, chat)
 *  membership — into one [CopyVersion] per distinct file, carrying
 *  every containing chat. A file in N chats becomes ONE card, not N.
 *
 *  Order is the order files are first seen in `members`; `chats` keeps
 *  the order in which each file's chats appear in `members`. */
internal fun dedupCopiesMembers(
    members: List<Pair<MediaItem, MediaItem>>,
): List<CopyVersion> {
    /**
     * LinkedHashMap keeps keys in insertion order, which gives the first-seen file order promised
     * above.
     */
    val byFile = LinkedHashMap<String, CopyVersion>()
    for ((file, chat) in members) {
        // Files are keyed by telegramFileUniqueId, falling back to telegramMessageId when that is
        // empty, so the same file reached through several chats merges into one entry.
        val key = file.telegramFileUniqueId.ifEmpty { file.telegramMessageId }
        val existing = byFile[key]
        if (existing == null) {
            // The first row for a file fixes which MediaItem represents it; later rows only add
            // chats.
            byFile[key] = CopyVersion(file = file, chats = listOf(chat))
        } else {
            // Same file surfaced through another chat — collect the route.
            byFile[key] = existing.copy(chats = existing.chats + chat)
        }
    }
    return byFile.values.toList()
}

/**
 * Lists the copies of [item], grouped by picture quality. The row whose group holds the picked
 * copy (or, before a pick, [item] itself) is marked as chosen, and that row takes [chosenFocus]
 * when one is given. [header] adds the title and the sub-line above the table.
 */
@Composable
private fun CopyChooser(
    header: Boolean,
    item: MediaItem,
    files: List<Pair<MediaItem, List<MediaItem>>>,
    chatTitle: String,
    started: (MediaItem) -> Boolean,
    chosenFocus: FocusRequester? = null,
    onChoose: (MediaItem) -> Unit
) {
    val s = LocalStrings.current
    // One row per group, shown by the member matching the opened item or else the group lead.
    // Sorted tallest first, then largest. Keyed on files and item.id, so a new item rebuilds the
    // rows.
    val rows = remember(files, item.id) {
        files
            .map { (lead, members) -> (members.firstOrNull { it.id == item.id } ?: lead) to members }
            .sortedWith(
                compareByDescending<Pair<MediaItem, List<MediaItem>>> {
                    // A copy with unknown height sorts as 0, below every known height.
                    VideoCopies.heightOf(it.first) ?: 0
                }.thenByDescending { it.first.sizeBytes }
            )
    }
    /** Whether the copies were posted on different days; the posting date is only shown then. */
    val differentDays = remember(rows) { rows.map { it.first.date / 86_400 }.distinct().size > 1 }
    val chatLabel: (MediaItem) -> String? = { copy -> copyChatOf(item, chatTitle, copy) }
    /** The chats the copies come from; a row only names its chat when there is more than one. */
    val chatsHeard = remember(rows) { rows.mapNotNull { (copy, _) -> chatLabel(copy) }.distinct() }
    /** Rows grouped by quality label; copies without a known height come last. */
    val byQuality = remember(rows) {
        // Only copies with a known height get a quality label. sortedBy is stable and false sorts
        // before true, so the null bucket goes last and each bucket keeps the height/size order.
        rows.groupBy { (copy, _) -> VideoCopies.heightOf(copy)?.let { copyQuality(copy) } }
            .entries.sortedBy { (quality, _) -> quality == null }
    }

    val nativeTv = isTouch()
    val reduced = rememberLessMotion()
    val step = rememberStepTick()
    val chooseScope = rememberCoroutineScope()
    /** Which copy is being opened. */
    var picked by remember(item.id) { mutableStateOf<String?>(null) }
    // Only the first pick counts; later taps are ignored until item.id changes and resets picked.
    val onPick: (MediaItem) -> Unit = { copy ->
        if (picked == null) {
            picked = copy.id
            step()
            // step() has already run. With isTouch or less motion, onChoose is called inline;
            // otherwise it is launched in the composition's scope after CHOICE_SHOWN_MS, so the
            // chosen mark is seen first.
            if (nativeTv || reduced) onChoose(copy)
            else chooseScope.launch { delay(CHOICE_SHOWN_MS); onChoose(copy) }
        }
    }
    // Runs across all buckets, so each row gets its own stagger index for riseIn. It restarts at 0
    // on every composition.
    var rowIndex = 0
    Column {
        if (header) {
            Text(
                SeriesShelf.tileTitle(item),
                style = MaterialTheme.typography.titleLarge,
                color = Tone.text,
                fontWeight = FontWeight.SemiBold,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis
            )
        }
        if (header) {
            Text(
                copiesSubtitle(item, files, chatTitle, s),
                style = MaterialTheme.typography.bodyMedium,
                color = Tone.muted,
                modifier = Modifier.padding(top = 2.dp, bottom = 8.dp)
            )
        }

        // A null bucket is shown under the detailCopyOther label.
        byQuality.forEach { (bucket, bucketRows) ->
            Text(bucket ?: s.detailCopyOther, style = MaterialTheme.typography.labelLarge, color = Tone.accent, fontWeight = FontWeight.SemiBold, modifier = Modifier.padding(start = 4.dp, top = 16.dp, bottom = 4.dp))
            bucketRows.forEach { (copy, group) ->
            val facts = MediaFacts.of(copy)
            // A size of 0 or less falls back to copyHeading.
            val size = copy.sizeBytes.takeIf { it > 0 }?.let { SplitPieces.sizeFact(copy, s.formatter.size(it)) } ?: copyHeading(copy)
            val heard = listOf(facts.source, facts.videoCodec, facts.dynamicRange, copySound(copy))
                .filterNotNull().joinToString("  ·  ")
            val sub = listOfNotNull(
                copyFit(copy, s, rows.map { it.first }),
                copy.durationSec.takeIf { it > 0 }?.let { s.formatter.duration(it) },
                copy.date.takeIf { differentDays && it > 0 }?.let { s.detailCopyPosted(s.formatter.date(it * 1000L)) },
                chatLabel(copy)?.takeIf { chatsHeard.size > 1 }?.let { s.detailCopyFrom(it) },
                when (copy.locality) {
                    MediaItem.Locality.Downloaded -> s.gridBadgeDownloaded
                    MediaItem.Locality.Cached -> s.detailCopyOnDevice
                    MediaItem.Locality.Remote -> null
                },
                s.detailCopyStarted.takeIf { group.any(started) },
                postedAgain(group, s)
            ).joinToString("  ·  ")
            // Marked by id: the group holding the picked copy, or before a pick the opened item.
            val isChosen = picked?.let { id -> group.any { it.id == id } } ?: group.any { it.id == item.id }
            // Focus goes to the group holding the opened item, even after another copy is picked.
            CopyOption(copy, size, heard, sub, isChosen, { onPick(copy) }, Modifier.riseIn(rowIndex++, nativeTv), chosenFocus?.takeIf { group.any { it.id == item.id } })
            }
        }
    }
}

/**
 * One selectable copy, shown as a radio row: the title, an optional line saying
 * what sort of copy it is, an optional line of technical facts, and a lock when
 * the copy cannot be saved.
 */
@Composable
private fun CopyOption(
    copy: MediaItem,
    title: String,
    what: String,
    facts: String,
    chosen: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    focusRequester: FocusRequester? = null,
) {
    val s = LocalStrings.current
    // Anything not touch is treated as TV here, which turns off the ripple below.
    val tv = !isTouch()
    // The same source is handed to clickable below, so the focus state read here is the one
    // clickable reports. A fresh source per recomposition would lose it.
    val interaction = remember { MutableInteractionSource() }
    val focused by interaction.collectIsFocusVisibleAsState()
    val shape = RoundedCornerShape(Corner.medium)
    // Fill only the CHOSEN row, softly; focus already shows the ring.
    val tint by animateColorAsState(
        if (chosen) Tone.accent.copy(alpha = 0.12f) else Color.Transparent,
        animationSpec = Motion.standard(Motion.Fast),
        label = "copyTint",
    )
    // Clip comes before background so the fill keeps the rounded corners. While focused, the focus
    // fill replaces the chosen tint, so a chosen row under focus shows only the focus fill.
    Row(
        modifier = modifier
            .then(if (focusRequester != null) Modifier.focusRequester(focusRequester) else Modifier)
            .fillMaxWidth()
            .clip(shape)
            .background(if (focused) Tone.focusFill else tint)
            .focusRing(focused, shape)
            .semantics { copyOptionSemantics(chosen, s, copy) }
            .clickable(
                interactionSource = interaction,
                // No ripple on TV: the focus fill and ring are the cue; touch keeps
                // the local indication.
                indication = if (tv) null else LocalIndication.current,
                role = Role.RadioButton,
                onClick = onClick,
            )
            .padding(horizontal = 12.dp, vertical = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The background turns to the focus fill on focus, so the text switches to the ink meant
        // for that fill.
        val ink = if (focused) Tone.onFocusFill else Tone.text
        RadioMark(chosen, focused)
        // The weight lets the text take the remaining width, so the radio mark and the lock keep
        // their size and long lines ellipsize instead.
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(2.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            // Line 1: which copy.
            Text(
                text = title,
                color = ink,
                style = MaterialTheme.typography.titleMedium,
                fontWeight = FontWeight.SemiBold,
            )
            // Line 2: what sort of copy, when known.
            if (what.isNotEmpty()) {
                Text(
                    text = what,
                    style = MaterialTheme.typography.bodySmall,
                    color = if (focused) ink else Tone.muted,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                )
            }
            // Line 3: the technical facts, cut off after two lines.
            if (facts.isNotEmpty()) {
                // On focus the facts stay a step softer than the title, at 80% of the focus ink,
                // rather than the muted tone.
                Text(
                    text = facts,
                    style = MaterialTheme.typography.bodySmall,
                    color = if (focused) ink.copy(alpha = 0.8f) else Tone.muted,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 2,
                )
            }
        }
        // A lock marks a copy that cannot be saved.
        if (!copy.canBeSaved) {
            // A null description keeps the lock out of what is spoken; the row's own description
            // is what gets read.
            Icon(
                imageVector = TmIcons.lock,
                contentDescription = null,
                tint = if (focused) ink else Tone.muted,
                modifier = Modifier.size(18.dp),
            )
        }
    }
}

@Composable
@Suppress("CyclomaticComplexMethod", "NestedBlockDepth")
private fun RadioMark(
    chosen: Boolean,
    focused: Boolean,
    modifier: Modifier = Modifier,
) {
    val ink = if (focused) Tone.onFocusFill else Tone.text
    val ring = when {
        chosen && focused -> ink

        chosen -> Tone.accent

        else -> ink.copy(alpha = 0.5f)
    }
    Box(
        // On focus the ring and the dot follow ink.
        modifier = modifier.size(20.dp).clip(CircleShape).border(2.dp, ring, CircleShape),
        contentAlignment = Alignment.Center,
    ) {
        // The inner dot snaps when motion is reduced; otherwise it eases in with
        // Micro.release and out with the standard curve.
        val still = rememberLessMotion()
        val dot by animateFloatAsState(
            targetValue = if (chosen) 1f else 0f,
            animationSpec = when {
                still -> snap()
                chosen -> Micro.release()
                else -> Motion.standard(Motion.Fast)
            },
            label = "radioDot",
        )
        // Once the dot has shrunk to zero it is not drawn, leaving an unchosen mark as a bare
        // ring.
        if (dot > 0f) {
            val fill = if (focused) ink else Tone.accent
            // Scale the dot in and out.
            Box(
                modifier = Modifier
                    .size(10.dp)
                    .graphicsLayer {
                        scaleX = dot
                        scaleY = dot
                    }
                    .clip(CircleShape)
                    .background(fill),
            )
        }
    }
}

/**
 * The message shown when a picked item has more than one copy: the number of chats when the
 * copies span several chats, else the number of postings. `null` when there is only one copy.
 */
internal fun postedAgain(
    same: List<MediaItem>,
    s: Messages,
): String? {
    // An empty list also returns null, so a message always reports at least two.
    if (same.size <= 1) return null
    // Copies are counted by distinct chatId: three copies across two chats give the chats message
    // with 2, while three copies in one chat give the posted-times message with 3.
    val chats = same.map { it.chatId }.distinct().size
    return when {
        chats > 1 -> s.detailCopyInChats(chats)

        else -> s.detailCopyPostedTimes(same.size)
    }
}

// Clickable row with a summary, a count and an action label; it is filled and
// ringed while focus is visible, outlined otherwise. Non-touch devices get no
// ripple indication and taller vertical padding.
@Composable
private fun CopySummary(summary: String, count: String, action: String, onClick: () -> Unit) {
    val touch = isTouch()
    // The same source is passed to clickable, so this row's own focus drives the focused styling.
    // It is remembered so the state survives recomposition.
    val interaction = remember { MutableInteractionSource() }
    val focused by interaction.collectIsFocusVisibleAsState()
    val shape = RoundedCornerShape(Corner.medium)
    // Clip comes before background so the fill follows the rounded shape. The outline is dropped
    // while focused because the focus ring takes its place. Padding sits after clickable, so the
    // padded area is clickable too.
    Row(
        modifier =
            Modifier
                .fillMaxWidth()
                .clip(shape)
                .background(if (focused) Tone.focusFill else Color.Transparent)
                .then(if (focused) Modifier else Modifier.border(1.dp, Tone.outline, shape))
                .focusRing(focused, shape)
                .clickable(
                    interactionSource = interaction,
                    indication = if (touch) LocalIndication.current else null,
                    role = Role.Button,
                    onClick = onClick,
                ).padding(horizontal = 14.dp, vertical = if (touch) 10.dp else 12.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Text colors switch to the on-fill tone while focused, matching the filled background.
        val ink = if (focused) Tone.onFocusFill else Tone.text
        // Weight makes the column take the leftover width, so the action label keeps its natural
        // width at the end.
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(2.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                text = summary,
                color = ink,
                style = MaterialTheme.typography.bodyMedium,
                fontWeight = FontWeight.SemiBold,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
            // While focused, the count is the focused ink at 80% alpha instead of the muted tone.
            Text(
                text = count,
                color = if (focused) ink.copy(alpha = 0.8f) else Tone.muted,
                style = MaterialTheme.typography.labelMedium,
                maxLines = 1,
            )
        }
        Text(
            text = action,
            color = if (focused) ink else Tone.accent,
            style = MaterialTheme.typography.labelLarge,
            fontWeight = FontWeight.SemiBold,
            maxLines = 1,
        )
    }
}

/**
 * A single selectable copy. The whole row is the control; the mark shows which one is chosen, so a choice never hides
 * under the contents.
 */
@Composable
fun CopyRow(
    copy: MediaItem,
    detail: String,
    chosen: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    sound: String? = null,
    fileName: String? = null,
) {
    val s = LocalStrings.current
    // Anything not touch is treated as TV. TV rows get no ripple and taller vertical padding.
    val tv = !isTouch()
    // The same source goes to clickable, so the focus state read here follows this row's own
    // focus.
    val interactions = remember { MutableInteractionSource() }
    val focused by interactions.collectIsFocusVisibleAsState()
    val shape = RoundedCornerShape(Corner.medium)
    // The heading is rebuilt only when copy changes. It is reused as the row's content
    // description.
    val heading = remember(copy) { copyHeading(copy) }
    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        modifier =
            modifier
                .fillMaxWidth()
                .clip(shape)
                .background(
                    when {
                        // Focus wins over the chosen tint. While focused, the chosen state is
                        // still shown by RadioMark.
                        focused -> Tone.focusFill
                        chosen -> Tone.accent.copy(alpha = 0.12f)
                        else -> Color.Transparent
                    },
                )
                .focusRing(focused, shape)
                .border(1.dp, if (chosen && !focused) Tone.accent.copy(alpha = 0.5f) else if (focused) Color.Transparent else Tone.outline, shape)
                .semantics {
                    // Screen readers get the chosen state both as selected and as a spoken state
                    // text.
                    selected = chosen
                    contentDescription = heading
                    stateDescription = if (chosen) s.browseSelectedStateOn else s.browseSelectedStateOff
                }
                .clickable(
                    interactionSource = interactions,
                    // No ripple on TV.
                    indication = if (tv) null else LocalIndication.current,
                    role = Role.RadioButton,
                    onClick = onClick,
                )
                .padding(horizontal = 14.dp, vertical = if (tv) 12.dp else 10.dp),
    ) {
        // Text switches to onFocusFill so it stays readable on the focus fill.
        val ink = if (focused) Tone.onFocusFill else Tone.text
        RadioMark(chosen = chosen, focused = focused)
        Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            Text(
                text = heading,
                style = MaterialTheme.typography.titleSmall,
                fontWeight = FontWeight.SemiBold,
                color = ink,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            if (sound != null) {
                Text(
                    text = sound,
                    style = MaterialTheme.typography.labelMedium,
                    color = if (focused) ink else Tone.text,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            // An empty detail adds no line, so no blank gap is left in the spaced column.
            if (detail.isNotEmpty()) {
                Text(
                    text = detail,
                    style = MaterialTheme.typography.labelMedium,
                    color = if (focused) ink.copy(alpha = 0.8f) else Tone.muted,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            if (fileName != null) {
                Text(
                    text = fileName,
                    style = MaterialTheme.typography.labelSmall,
                    color = if (focused) ink.copy(alpha = 0.7f) else Tone.muted.copy(alpha = 0.8f),
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
        // Copies that can't be saved show a lock. It has no content description, so it is not
        // announced.
        if (!copy.canBeSaved) {
            Icon(
                TmIcons.lock,
                contentDescription = null,
                tint = if (focused) ink else Tone.muted,
                modifier = Modifier.size(18.dp),
            )
        }
    }
}

/**
 * The item's Telegram qualities: a summary line of the chosen (or uploaded) quality and an
 * expandable picker listing every quality. Hidden when there are none or the item is joined.
 */
@Composable
fun TelegramQualityLine(item: MediaItem) {
    val qualities = item.qualities
    if (qualities.isEmpty() || item.isJoined) return
    val s = localStrings.current
    // Survives recreation but starts closed for each new item.
    var open by rememberSaveable(item.id) { mutableStateOf(false) }
    // Seeded from the stored wish and keyed on the item, so another item starts from its own wish.
    // Plain remember, so it is read again from QualityWish after recreation.
    var chosen by remember(item.id) { mutableStateOf(QualityWish.peek(item.chatId, item.messageId)) }
    val uploadQuality = s.detailUploadQuality
    // The real upload's quality and size: the summary line when no Telegram quality is chosen.
    val uploadSummary = listOfNotNull(
        uploadQuality,
        VideoCopies.heightOf(item)?.let { copyQuality(item) },
        item.sizeBytes.takeIf { it > 0 }?.let { s.formatter.size(it) }
    ).joinToString("  ·  ")
    // The chosen Telegram quality, when the item has it, drives the summary line instead.
    val playing = qualities.firstOrNull { it.height == chosen }
    // When chosen matches no listed height, playing is null and the line falls back to the upload
    // summary.
    val summary = if (playing != null) {
        listOfNotNull(
            s.detailTelegramQuality(TelegramQualities.label(playing.height)),
            playing.sizeBytes.takeIf { it > 0 }?.let { s.formatter.size(it) }
        ).joinToString("  ·  ")
    } else uploadSummary
    val list = s.detailTelegramQualities + ": " + qualities.joinToString(", ") { TelegramQualities.label(it.height) }
    // Setting chosen makes the summary redraw at once, put stores the wish for this message, and
    // the picker closes after a pick.
    val pick = { height: Int ->
        chosen = height
        QualityWish.put(item.chatId, item.messageId, height)
        open = false
    }
    Column(
        modifier = Modifier.widthIn(max = 640.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp)
    ) {
        CopySummary(summary, list, if (open) s.detailCopyDone else s.detailCopyChange) { open = !open }
        AnimatedVisibility(visible = open) {
            qualityMenuContent(item, s, playing, pick, qualities)
        }
    }
}

// The copy list shown by the versions sheet. Picking a copy closes the sheet and,
// unless it is the copy already playing, hands it on as a version of `item`.
@Composable
private fun versionsContent(
    withHeader: Boolean,
    chosenFocus: FocusRequester?,
    item: MediaItem,
    files: List<Pair<MediaItem, List<MediaItem>>>,
    chatTitle: String,
    started: (MediaItem) -> Boolean,
    open: MutableState<Boolean>,
    onPick: (MediaItem) -> Unit,
) {
    // Keyed on open, item and onPick, so CopyChooser keeps the same callback across recompositions
    // until one of them changes.
    val onPickCopy: (MediaItem) -> Unit = remember(open, item, onPick) {
        { copy ->
            open.value = false
            // A copy with the same id as item only closes the sheet; nothing is handed on.
            if (copy.id != item.id) {
                onPick(copy.asVersion(item))
            }
        }
    }
    CopyChooser(withHeader, item, files, chatTitle, started, chosenFocus, onPickCopy)
}

// Content of the animated panel: the list with its header and no focus target.
@Composable
private fun AnimatedVisibilityScope.versionsAnimatedContent(
    list: @Composable (Boolean, FocusRequester?) -> Unit,
) {
    list(true, null)
}

// The list without header, focusing the chosen copy through `focus`.
@Composable
private fun versionsFocusContent(
    list: @Composable (Boolean, FocusRequester?) -> Unit,
    focus: FocusRequester,
) {
    // Header off here, unlike the animated panel which passes true.
    list(false, focus)
}

// Sheet body: a scrolling column with the copies header above the list.
@Composable
private fun ColumnScope.versionsSheet(
    source: BackdropSource,
    item: MediaItem,
    files: List<Pair<MediaItem, List<MediaItem>>>,
    chatTitle: String,
    messages: Messages,
    open: MutableState<Boolean>,
    list: @Composable (Boolean, FocusRequester?) -> Unit,
) = Column(modifier = Modifier
    .fillMaxWidth()
    .verticalScroll(rememberScrollState()),
) {
    val title = SeriesShelf.tileTitle(item)
    val subtitle = copiesSubtitle(item, files, chatTitle, messages)
    // Remembered per state holder so the header gets a stable close callback.
    val close: () -> Unit = remember(open) { { open.value = false } }
    CopiesHeader(source, title, subtitle, close)

    Column(modifier = Modifier.padding(horizontal = 16.dp).padding(bottom = 24.dp)) {
        // CopiesHeader above already shows the title, so the list is drawn without its own header
        // and without a focus target.
        list(false, null)
    }
}

// This file shows part of the top-level functions of the copies screen: the TV page body,
// the copy chooser's pick handling and the semantics of a copy option.
// Members used here, declared elsewhere in the file:
// fun copyHeading(copy: MediaItem): String
// fun copyChat(copy: MediaItem, item: MediaItem, chatTitle: String): String
// @Composable fun CopiesHeader(source: BackdropSource, title: String, subtitle: String, onClose: () -> Unit, tv: Boolean)

// MARK: - TV

/** Body of the TV copies page: header on top, then the scrolling list, which receives the focus target. */
@Composable
private fun tvCopiesPageBody(
    source: BackdropSource,
    title: String,
    subtitle: String,
    onClose: () -> Unit,
    list: @Composable (FocusRequester) -> Unit,
    chosen: FocusRequester,
) {
    Column(
        Modifier
            .fillMaxSize()
            .background(FloatingTone.sheet)
    ) {
        CopiesHeader(source, title, subtitle, onClose, tv = true)
        // weight(1f) gives this column only the height left below the header, so the list scrolls
        // while the header stays in place.
        Column(
            Modifier
                .weight(1f)
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = Tv.safeH)
                .padding(bottom = Tv.safeV)
        ) {
            // The list is at most 760dp wide; on narrower space it takes the width available.
            Column(Modifier.widthIn(max = 760.dp)) {
                list(chosen)
            }
        }
    }
}

// MARK: - Chooser

/** Label of a copy in the chooser. */
private fun copyChatOf(item: MediaItem, chatTitle: String, copy: MediaItem): String? =
    copyChat(copy, item, chatTitle)

private fun SemanticsPropertyReceiver.copyOptionSemantics(chosen: Boolean, s: Messages, copy: MediaItem) {
    selected = chosen
    contentDescription = s.seriesCopy(copyHeading(copy))
}

/** The quality list: the upload itself first, then one row per Telegram quality. */
@Composable
private fun AnimatedVisibilityScope.qualityMenuContent(
    item: MediaItem,
    s: Messages,
    playing: TelegramQuality?,
    pick: (Int) -> Unit,
    qualities: List<TelegramQuality>,
) {
    val touch = isTouch()
    Column(Modifier, verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        // Each row takes the next index, so the upload row gets 0 and quality rows 1, 2, and so
        // on. riseIn receives them in list order.
        var row = 0

        // The original upload; picking it passes height 0.
        CopyOption(
            copy = item,
            title = s.detailUploadQuality,
            what = listOfNotNull(
                VideoCopies.heightOf(item)?.let { copyQuality(item) },
                MediaFacts.of(item).videoCodec,
            ).joinToString("  ·  "),
            facts = item.sizeBytes.takeIf { it > 0 }?.let(s.formatter::size).orEmpty(),
            chosen = playing == null,
            onClick = { pick(0) },
            modifier = Modifier.riseIn(row++, touch),
        )
        // Rows follow the order of qualities. An empty list leaves only the upload row.
        qualities.forEach { quality ->
            val label = s.detailTelegramQuality(TelegramQualities.label(quality.height))
            val detail = s.detailTelegramQualityDetail
            // The codec is uppercased before the replacements, so "h265" becomes "HEVC" and "h264"
            // becomes "H.264". A blank codec or a size of zero or less is dropped. If both are
            // dropped, the text is empty.
            val specs = listOfNotNull(
                quality.sizeBytes.takeIf { it > 0L }?.let(s.formatter::size),
                quality.codec.uppercase().replace("H265", "HEVC").replace("H264", "H.264").ifBlank { null },
            ).joinToString("  ·  ")
            // The row is marked chosen only when playing equals this quality. The upload row is
            // marked chosen only when playing is null.
            CopyOption(
                copy = item,
                title = label,
                what = detail,
                facts = specs,
                chosen = playing == quality,
                onClick = { pick(quality.height) },
                modifier = Modifier.riseIn(row++, touch),
            )
        }
    }
}

/** A copy picked from [item]'s list, still offering the same versions to choose from. */
private fun MediaItem.asVersion(item: MediaItem): MediaItem = copy(versions = item.versions)

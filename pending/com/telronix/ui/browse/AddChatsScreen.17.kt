/*
 * Builds the add-chats flow from the view model's state flow inside a ScaffoldLayout made of a
 * back-navigation row, an intro header, an optional TV rail and a body. Until the state reports
 * canPick, the body is a loading view. After that it is a BrowseBody whose footer and error header
 * both call model.done with the current chats list. The remembered topCross hold state feeds the
 * row padding, the highlight flag, the extra top reveal and the add-row hold gesture, so one hold
 * drives all of these together.
 */
package com.telronix.ui.browse

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.telronix.i18n.Messages
import com.telronix.ui.onboarding.SetupButton
import com.telronix.ui.theme.Tone

/**
 * Add chats / Pick chats screen. When chats are required, Done stays disabled until at least one chat is ticked;
 * otherwise Done is always live. On error it shows the error with "Try again" and the optional send-logs slot.
 */
@Composable
fun AddChatsScreen(
    model: AddChatsViewModel,
    s: Messages,
    onBrowseRightTap: (() -> Unit)? = null,
    onSendLogs: (() -> Unit)? = null,
    sendLogs: (@Composable () -> Unit)? = null,
    isTv: Boolean = false,
    musicCounts: List<Int>,
    emptyFolders: Set<String> = emptySet(),
    musicDoneLabel: (Set<String>) -> String = { s.commonDone },
    musicTitle: (Int) -> String? = { null },
    muteMusicCount: Boolean = false
) {
    // Collects only while the lifecycle is at least started, and every read below comes from this
    // snapshot.
    val state by model.state.collectAsStateWithLifecycle()
    // Any requireCount of zero or less turns the Done gate off.
    val required = state.requireCount > 0
    val chats = state.chats
    // Remembered so the same requester survives recomposition; it is attached only to the enabled
    // Done button.
    val doneFocus = remember { FocusRequester() }

    // Keyed on model, so a new view model gets fresh hold state; its direction and holdProgress
    // are read several times in the body.
    val topCross = remember(model) { tvBodyCrossPads() }
    Column(Modifier.fillMaxSize().background(Tone.pageWash)) {
        ScaffoldLayout(
            navigation = {
                SetupNavRow(
                    onBack = model::backToIntro,
                    s = s,
                    filter = null,
                    batchActions = null,
                    onScanToPhone = null,
                    onSendLogs = onSendLogs,
                    onBrowseRightTap = null
                )
            },
            header = { AddChatsIntroBlock(state, s, model, musicCounts, emptyFolders, musicDoneLabel) },
            extra = { tvRail ->
                if (isTv && state.canPick && tvRail != null) {
                    // Shown only on TV, once picking is possible, and when the layout supplies a
                    // rail.
                    Row(
                        Modifier.fillMaxWidth().padding(horizontal = Dimens.PageGutter, vertical = 8.dp),
                        horizontalArrangement = Arrangement.End
                    ) {
                        // The rail gets onBrowseRightTap, which may be null, while the navigation
                        // row above always receives null for it.
                        tvRail(onBrowseRightTap)
                    }
                }
            },
            body = {
                when {
                    // While picking is unavailable, the loading view also carries any error, plus
                    // cancel and back actions.
                    !state.canPick -> PickMusicLoading(s, state.error, model::cancel, model::backToIntro)

                    else -> {
                        // True for any positive progress. It marks the add row as held and is the
                        // value restored by onCancel.
                        val live = topCross.holdProgress > 0f
                        // Rebuilt only when one of these four keys changes identity, so a caller
                        // passing new lambdas each time rebuilds it on every recomposition.
                        val framedUi = remember(musicCounts, emptyFolders, musicDoneLabel, musicTitle) {
                            PickUi(
                                framing = PickFraming(
                                    counts = musicCounts,
                                    emptyFolders = emptyFolders,
                                    doneLabel = musicDoneLabel
                                ),
                                titleOf = musicTitle
                            )
                        }
                        // Only a forward hold pushes. With direction 1 and progress 0.4 push is
                        // 0.4, with direction -1 it is 0. It is added to topReveal and passed as
                        // pickFraming.
                        val push = if (topCross.direction > 0) topCross.holdProgress else 0f
                        // Kept only when it has a gate, so local and gate are either both null or
                        // both set.
                        val local = model.localLibrary().takeIf { it.gate != null }
                        val gate = local?.gate
                        BrowseBody(
                            e = BrowseEngine.engine(model),
                            s = s,
                            ui = framedUi,
                            errorHeader = {
                                val failed = state.error
                                if (failed != null) {
                                    // Drawn only when the state carries an error message.
                                    Column(Modifier.fillMaxWidth().padding(top = 8.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                                        Text(failed, color = Tone.danger, style = MaterialTheme.typography.bodyMedium)
                                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                                            // Retry reruns done with the chats list from this
                                            // composition; the lambda is recreated when model or
                                            // chats change.
                                            val onTryAgain = remember(model, chats) { { model.done(chats) } }
                                            SetupButton(s.commonTryAgain, enabled = true, onClick = onTryAgain)
                                            // The optional send-logs slot sits beside the retry
                                            // button and draws nothing when null.
                                            sendLogs?.invoke()
                                        }
                                    }
                                }
                            },
                            footer = {
                                val none = state.ticked.isEmpty()
                                if (required && none) DisabledDone(s.pickerGateDoneNone)
                                else {
                                    // Reached when the gate is off or something is ticked. An
                                    // empty selection still finishes, using the pickerDoneNone
                                    // label.
                                    val label = if (none) s.pickerDoneNone else s.commonDone
                                    val onClick = remember(model, chats) { { model.done(chats) } }
                                    SetupButton(label, enabled = true, modifier = Modifier.focusRequester(doneFocus), onClick = onClick)
                                }
                            },
                            hasAddress = true,
                            boxPadding = rowHoldPads(direction = topCross.direction, amount = topCross.holdProgress),
                            rowHighlightActive = topCross.direction >= 0,
                            topReveal = model.treeTopReveal.collectAsState(initial = 0f).value + push,
                            onPop = model::browseBack,
                            addRowHeld = live,
                            onAddRowBand = model::setTreeAddRowBand,
                            addRowAction = Modifier.tvLiveHoldToFull(
                                onFire = model::addExistingLibrary,
                                enabled = model::setTreeHeldUp,
                                onCancel = { model.setTreeHeldUp(live) },
                                onLost = { model.setTreeHeldUp(false) }
                            ),
                            inFootBadge = when {
                                // With a gated local library the foot badge is cleared and the
                                // gate summary header is shown instead; without one the badge is
                                // on and no gate header is built.
                                local != null -> null

                                else -> true
                            },
                            gateHeader = gate?.let { g -> local?.let { l -> { GateSummary(l.count, g, s) } } },
                            modifier = Modifier.weight(1f),
                            pickFraming = push
                        )
                    }
                }
            }
        )
    }
}

/*
 * Shows the link flow's current step as an alert dialog and routes each button back to the flow; a
 * null step shows nothing. browse opens a URL in the desktop's browser.
 */
package com.telronix.ui.browse

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import com.telronix.ui.components.TmAlertDialog
import com.telronix.ui.i18n.LocalStrings
import java.awt.Desktop
import java.net.URI

/** The link [flow] is on, as a dialog: opening, an invite to join, a public chat to look into, or why it failed. */
@Composable
fun LinkStepDialog(flow: LinkFlow) {
    val step by flow.step.collectAsState()
    val s = LocalStrings.current
    // Button slots shared by several steps: one opens the link in the app, the other dismisses the
    // flow.
    val openInApp = @Composable { TextButton(flow::openInTelegram) { Text(s.linkOpenInApp) } }
    val cancel = @Composable { TextButton(flow::dismiss) { Text(s.commonCancel) } }
    // For an invite, a member gets Open in app as the confirm button with the linkKidsLock text.
    // Anyone else gets Join, with Open in app beside Cancel and the member count. For a public
    // chat, Open in app appears only when its info has a link.
    when (val shown = step) {
        null -> Unit
        is LinkStep.Opening -> TmAlertDialog(flow::dismiss, cancel, title = { Text(s.linkOpening) })
        is LinkStep.Invite -> TmAlertDialog(
            flow::dismiss,
            { if (shown.preview.alreadyMember) openInApp() else TextButton(flow::join) { Text(s.linkJoin) } },
            dismissButton = { if (!shown.preview.alreadyMember) openInApp(); cancel() },
            title = { Text(shown.preview.title) },
            text = { Text(if (shown.preview.alreadyMember) s.linkKidsLock else s.linkMembers(shown.preview.memberCount)) },
        )
        is LinkStep.Public -> TmAlertDialog(
            flow::dismiss,
            { TextButton(flow::look) { Text(s.linkLook) } },
            dismissButton = { if (shown.info.link != null) openInApp(); cancel() },
            title = { Text(shown.info.title) },
            text = { Text(s.linkJoinDetail) },
        )
        is LinkStep.Failed -> TmAlertDialog(
            flow::dismiss,
            { TextButton(flow::dismiss) { Text(s.commonClose) } },
            title = { Text(s.linkFailed) },
            text = { Text(shown.message) },
        )
    }
}

/** Opens [url] in the system's browser, where the desktop can. */
fun browse(url: String) {
    // Does nothing where the desktop can't browse. runCatching also swallows a malformed URL,
    // which the URI constructor rejects by throwing, and any failure of the browse call itself.
    if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) runCatching { Desktop.getDesktop().browse(URI(url)) }
}

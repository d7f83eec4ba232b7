package com.telronix

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeContentTestRule
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.printToString

/** Waits until a node shows [text] or is described by it (or, with [present] false, until none does); a timeout prints the tree. */
fun ComposeContentTestRule.waitFor(text: String, present: Boolean = true) = try {
    waitUntil(20_000) { onAllNodes(hasText(text, substring = true) or hasContentDescription(text)).fetchSemanticsNodes().isNotEmpty() == present }
} catch (e: Throwable) {
    throw AssertionError(onRoot().printToString(), e)
}

/** Clicks the first clickable node that shows [text] or is described by it, once there is one. */
fun ComposeContentTestRule.click(text: String) {
    val target = (hasText(text) or hasContentDescription(text)) and hasClickAction()
    waitFor(text)
    waitUntil(5_000) { onAllNodes(target).fetchSemanticsNodes().isNotEmpty() }
    onAllNodes(target)[0].performSemanticsAction(SemanticsActions.OnClick)
}

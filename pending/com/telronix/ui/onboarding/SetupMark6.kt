/*
 * Wraps a call to mark as a one-argument function: the two flags, the picks state and the focus
 * requester are fixed when the object is built, and each call supplies only the SetupChoice.
 */
package com.telronix.ui.onboarding

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import kotlin.jvm.internal.Intrinsics

private class SetupMark6(
    private val remote: Boolean,
    private val switches: Boolean,
    private val picks: MutableState<Map<SetupStep, SetupChoice>>,
    private val primaryFocus: FocusRequester,
) : kotlin.jvm.internal.FunctionReferenceImpl(
    1,
    Intrinsics.Kotlin::class.java,
    "mark",
    "SetupScreen\$mark(ZZLandroidx/compose/runtime/MutableState;Landroidx/compose/ui/focus/FocusRequester;Lcom/telronix/ui/onboarding/SetupChoice;)V",
    0
), kotlin.jvm.functions.Function1<SetupChoice, kotlin.Unit> {
    /**
     * Arguments reach mark in the order its signature string lists them, with the choice last.
     */
    override fun invoke(choice: SetupChoice) = mark(remote, switches, picks, primaryFocus, choice)
}

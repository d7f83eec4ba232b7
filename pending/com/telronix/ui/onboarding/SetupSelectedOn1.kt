/*
 * Wraps selectedOn as a one-argument function from SetupStep to a nullable SetupChoice, with the
 * SetupValues and the picks state fixed when the object is built, so callers pass only the step.
 */
package com.telronix.ui.onboarding

import androidx.compose.runtime.MutableState
import kotlin.jvm.internal.Intrinsics

private class SetupSelectedOn1(
    private val values: SetupValues,
    private val picks: MutableState<Map<SetupStep, SetupChoice>>,
) : kotlin.jvm.internal.FunctionReferenceImpl(
    1,
    Intrinsics.Kotlin::class.java,
    "selectedOn",
    "SetupScreen\$selectedOn(Lcom/telronix/ui/onboarding/SetupValues;Landroidx/compose/runtime/MutableState;Lcom/telronix/ui/onboarding/SetupStep;)Lcom/telronix/ui/onboarding/SetupChoice;",
    0
), kotlin.jvm.functions.Function1<SetupStep, SetupChoice?> {
    /**
     * The nullable result of selectedOn is returned as is.
     */
    override fun invoke(step: SetupStep) = selectedOn(values, picks, step)
}

package com.telronix.ui.onboarding

import androidx.compose.runtime.Composable
import com.telronix.ui.components.BrandLayout
import com.telronix.ui.components.BrandLockup

/** The brand mark laid out in a row, shown in the setup step chrome. */
val stepChromeLogo: @Composable () -> Unit = {
    BrandLockup(layout = BrandLayout.Row)
}

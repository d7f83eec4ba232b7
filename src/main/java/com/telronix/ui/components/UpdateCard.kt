package com.telronix.ui.components

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.gestures.animateScrollBy

import com.telronix.ui.theme.Motion

/** 以标准动效将变更列表向前滚动 [step]。*/
private suspend fun scrollForward(scroll: ScrollState, step: Float) {
    scroll.animateScrollBy(step, Motion.standard())
}

/** 以标准动效将变更列表向后滚动 [step]。*/
private suspend fun scrollBackward(scroll: ScrollState, step: Float) {
    // This is scrollForward with step negated, so a negative step scrolls forward instead.
    scroll.animateScrollBy(-step, Motion.standard())
}

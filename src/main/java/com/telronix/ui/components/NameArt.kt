package com.telronix.ui.components

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import com.telronix.data.NameColour
import com.telronix.ui.theme.Tone

object NameArt {

    val onLetter: Color
        @Composable get() = Tone.onArt

    @Composable
    fun brushFor(name: String): Brush = remember(name) {
        val (light, deep) = NameColour.pairOf(name)
        Brush.linearGradient(colors = listOf(Color(light), Color(deep)))
    }
}

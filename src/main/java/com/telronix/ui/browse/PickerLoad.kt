package com.telronix.ui.browse

import com.telronix.online.PosterChoice

// State of a poster-picker load. `Message` carries an empty-state line plus whether the dialog
// should offer a Retry.
sealed interface PickerLoad {
    data object Loading : PickerLoad
    /**
     * Choices are kept in the order the caller supplies them.
     */
    data class Ready(val choices: List<PosterChoice>) : PickerLoad
    data class Message(val text: String, val canRetry: Boolean) : PickerLoad
}

/*
 * Lists the calls to action a state can offer, each with its label string.
 */
package com.telronix.ui.components

import com.telronix.i18n.L

// A state's call to action.
enum class StateAction {
    KeepLooking,
    SearchAllChats,
    Refresh,
    AddChats,
    ;

    /**
     * A getter, so the label is looked up on every read rather than stored.
     */
    val label: String get() = when (this) {
        KeepLooking -> L.commonKeepLooking
        SearchAllChats -> L.searchAllChats
        Refresh -> L.commonRefresh
        AddChats -> L.pickerChooseChats
    }
}

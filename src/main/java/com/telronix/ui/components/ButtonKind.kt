package com.telronix.ui.components

/** The three button flavours. */
enum class ButtonKind { Primary, Quiet, Danger }

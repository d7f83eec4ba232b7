package com.telronix.ui.browse

import androidx.compose.ui.input.pointer.PointerInputEventHandler

// a pointer handler that does nothing with the events it gets
private val EmptyPointerHandler: PointerInputEventHandler = PointerInputEventHandler {
}

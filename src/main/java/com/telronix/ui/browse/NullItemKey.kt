package com.telronix.ui.browse

// Answers null for every item.
val NullItemKey: (Any?) -> Any? = { null }

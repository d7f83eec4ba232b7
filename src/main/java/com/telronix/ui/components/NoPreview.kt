package com.telronix.ui.components

/**
 * Private, so nothing outside this file can reference it.
 */
private object NoPreview

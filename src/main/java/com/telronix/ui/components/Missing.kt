package com.telronix.ui.components

/**
 * Private and memberless, so nothing outside this file can use it.
 */
private object Missing

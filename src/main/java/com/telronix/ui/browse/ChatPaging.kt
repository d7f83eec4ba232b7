/*
 * Immutable paging status; its three flags default to false, and failure defaults to null.
 */
package com.telronix.ui.browse

data class ChatPaging(val more: Boolean = false, val loading: Boolean = false, val failure: String? = null, val partial: Boolean = false)

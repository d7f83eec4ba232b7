package com.telronix.ui.browse

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.telronix.ui.theme.Tone

// Lazy-list items for the heading with its blurb and for the search box.
@Composable
private fun LazyItemScope.addChatsHeadingItem(headingText: String, blurbText: String) {
    // 8dp top padding separates this item from the one above; 6dp sits between heading and blurb.
    Column(
        modifier = Modifier.padding(top = 8.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        // Only this text gets headingSemantics; mergeDescendants is false, so the blurb stays
        // outside it.
        Text(
            text = headingText,
            style = MaterialTheme.typography.headlineMedium,
            color = Tone.text,
            modifier = Modifier.semantics(mergeDescendants = false, properties = ::headingSemantics),
        )
        Text(
            text = blurbText,
            style = MaterialTheme.typography.bodyMedium,
            color = Tone.muted,
        )
    }
}

@Composable
private fun LazyItemScope.addChatsSearchItem(searchBox: @Composable () -> Unit) {
    // The caller supplies the whole search box; this item adds no padding or wrapper.
    searchBox()
}

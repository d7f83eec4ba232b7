package com.telronix.ui.browse

import com.telronix.data.KidsLock
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

/** Watch the Kids-Lock allowed set and drop groups that no longer pass. */
class AllowedFilter(private val viewModel: GlobalSearchViewModel) : FlowCollector<Set<Long>?> {
    override suspend fun emit(allowed: Set<Long>?) {
        // A null set leaves the groups untouched. A group is dropped if any one of its copies'
        // chats fails the lock.
        if (allowed != null) viewModel._state.update { it.copy(groups = it.groups.filter { g -> g.copies.all { c -> KidsLock.allows(allowed, c.chatId) } }) }
    }
}

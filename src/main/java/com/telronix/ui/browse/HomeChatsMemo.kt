package com.telronix.ui.browse

import com.telronix.data.ChatSummary
import com.telronix.data.HomeLayout

/**
 * One memo entry holding a key together with the values built for it.
 */
internal class HomeChatsMemo {
    var key: List<Any?>? = null
    var home: List<ChatSummary>? = null
    var recentFrom: List<Long>? = null
    var built: List<Any?>? = null

    // Elements match by identity; booleans, numbers, sets and layouts also by equality.
    fun same(then: List<Any?>?, now: List<Any?>): Boolean {
        // A null previous key never matches.
        if (then == null) return false
        if (then.size != now.size) return false
        for (i in then.indices) {
            val a = then[i]
            val b = now[i]
            val ok = when {
                a === b -> true
                // Anything else, lists included, must be the same instance, so a rebuilt but equal
                // list counts as a change.
                a is Boolean || a is Number || a is Set<*> || a is HomeLayout -> a == b
                else -> false
            }
            if (!ok) return false
        }
        return true
    }
}

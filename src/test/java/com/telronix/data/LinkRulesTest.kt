/*
 * Checks that an active kids lock stops joining through links and lets only its own chats open. A
 * null set means no lock, while any set, even an empty one, forbids joining.
 */
package com.telronix.data

import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** What the kids lock lets links do. */
class LinkRulesTest {
    @Test
    fun theKidsLockRefusesJoiningAndChatsItDoesNotAllow() {
        assertTrue(LinkRules.mayJoin(null))
        assertFalse(LinkRules.mayJoin(setOf(1L)))
        assertFalse(LinkRules.mayJoin(emptySet()))
        assertTrue(KidsLock.allows(setOf(1L), 1))
        assertFalse(KidsLock.allows(setOf(1L), 2))
    }
}

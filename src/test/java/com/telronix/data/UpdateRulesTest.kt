/*
 * Checks compareVersions. Number parts compare as numbers, so 10 is above 9, and a missing part
 * counts like a zero. A pre-release suffix sorts below its own release but above any older
 * release.
 */
package com.telronix.data

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** Which of two versions is newer. */
class UpdateRulesTest {
    @Test
    fun versionsCompareByNumberPartsAndAPreReleaseComesBeforeItsRelease() {
        assertTrue(compareVersions("1.10.0", "1.9.2") > 0)
        assertTrue(compareVersions("1.0.0", "1.0.1") < 0)
        assertEquals(0, compareVersions("1.0", "1.0.0"))
        assertTrue(compareVersions("1.1.0-beta", "1.1.0") < 0)
        assertTrue(compareVersions("1.1.0-beta", "1.0.0") > 0)
    }
}

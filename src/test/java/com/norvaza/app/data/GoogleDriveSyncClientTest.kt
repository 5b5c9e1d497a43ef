package com.norvaza.app.data

import org.junit.Assert.assertEquals
import org.junit.Test

class GoogleDriveSyncClientTest {
    @Test
    fun stablePositiveIdIsStableAndPositive() {
        assertEquals(804213183, GoogleDriveSyncClient.stablePositiveId("1AbCdEf_drive"))
        assertEquals(804213183, GoogleDriveSyncClient.stablePositiveId("1AbCdEf_drive"))
        // "1Zx_file_0" hashes to -383564515: the sign bit is cleared.
        assertEquals(1763919133, GoogleDriveSyncClient.stablePositiveId("1Zx_file_0"))
        // "polygenelubricants" hashes to Int.MIN_VALUE and "" to 0: both mask to 0, which becomes 1.
        assertEquals(1, GoogleDriveSyncClient.stablePositiveId("polygenelubricants"))
        assertEquals(1, GoogleDriveSyncClient.stablePositiveId(""))
    }
}

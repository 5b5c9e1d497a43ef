/*
 * Holds only data: each sealed outcome has exactly three cases (success, a PendingIntent awaiting
 * user consent, or an error message), so a `when` over one can be exhaustive without an else
 * branch.
 */
package com.norvaza.app.data

import android.app.PendingIntent
import com.norvaza.app.model.DrawingRecord
import com.norvaza.app.model.Project
import com.norvaza.app.model.UserProfile

// Result types used for Drive sign-in outcomes and the Drive workspace load.
class GoogleDriveSyncClient {
    data class DriveWorkspaceResult(
        val user: UserProfile,
        val projects: List<Project>,
        val drawings: List<DrawingRecord>
    )

    sealed class DriveAuthOutcome {
        data class Connected(val user: UserProfile) : DriveAuthOutcome()
        data class NeedsConsent(val pendingIntent: PendingIntent) : DriveAuthOutcome()
        data class Error(val message: String) : DriveAuthOutcome()
    }

    sealed class OfflineBridgeAuthOutcome {
        /**
         * Success here carries a server auth code string rather than a user profile, unlike
         * Connected.
         */
        data class Ready(val serverAuthCode: String) : OfflineBridgeAuthOutcome()
        data class NeedsConsent(val pendingIntent: PendingIntent) : OfflineBridgeAuthOutcome()
        data class Error(val message: String) : OfflineBridgeAuthOutcome()
    }
}

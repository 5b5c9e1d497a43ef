/*
 * Fetches the Drive workspace, the team account status and the shared team workspace one after
 * another. It then merges the Drive and shared projects and drawings with the local store and
 * publishes them to the view model's state. In silent mode only the data changes; otherwise a
 * loading message and a summary banner are shown. A Drive failure still counts as connected if the
 * shared fetch returned anything.
 */
package com.norvaza.app.ui

import kotlin.collections.emptyList

suspend fun DrawingsViewModel.refreshCloudWorkspaceWork(silent: Boolean) {
    if (!silent) {
        isLoading = true
        loadingMessage = "Syncing Google Drive & shared team projects..."
    }

    val driveRes = driveClient.fetchWorkspace()
    val accountRes = teamBridge.fetchAccountStatus()
    // A failed status fetch keeps the previous teamAccountStatus.
    if (accountRes.isSuccess) {
        teamAccountStatus = accountRes.getOrThrow()
    }

    val bridgeRes = teamBridge.fetchSharedWorkspace()
    // The loading flag clears before merging, as soon as the network calls finish.
    if (!silent) isLoading = false

    // A failed shared fetch is treated as empty lists rather than as an error.
    val sharedProjects = bridgeRes.getOrNull()?.first ?: emptyList()
    val sharedDrawings = bridgeRes.getOrNull()?.second ?: emptyList()

    driveRes.onSuccess { snapshot ->
        isCloudConnected = true
        currentUser = snapshot.user
        val mergedProjects = snapshot.projects + sharedProjects
        val mergedDrawings = snapshot.drawings + sharedDrawings
        projects = localStore.mergeCloudAndLocalProjects(mergedProjects)
        drawings = localStore.mergeCloudAndLocalDrawings(mergedDrawings)
        if (!silent) {
            val sharedNote = if (sharedProjects.isNotEmpty()) {
                " + ${sharedProjects.size} shared team project(s)"
            } else ""
            // For example, 3 Drive projects, 2 shared projects, 10 Drive drawings and 4 shared
            // drawings give "Synced 3 Drive project(s) + 2 shared team project(s) & 14
            // drawing(s)".
            statusBannerMessage =
                "Synced ${snapshot.projects.size} Drive project(s)$sharedNote & ${mergedDrawings.size} drawing(s)"
        }
    }.onFailure { error ->
        if (sharedProjects.isNotEmpty() || sharedDrawings.isNotEmpty()) {
            isCloudConnected = true
            projects = localStore.mergeCloudAndLocalProjects(sharedProjects)
            drawings = localStore.mergeCloudAndLocalDrawings(sharedDrawings)
            if (!silent) {
                statusBannerMessage =
                    "Synced ${sharedProjects.size} shared team project(s) & ${sharedDrawings.size} drawing(s)"
            }
        } else {
            // With nothing from either source, projects and drawings keep their earlier values.
            isCloudConnected = false
            if (!silent) {
                statusBannerMessage =
                    "Google Drive offline — using local device cache (${error.message})"
            }
        }
    }
}

package com.norvaza.app.model

/**
 * LOCAL_ONLY: on the device only. CLOUD_ONLY: listed from the cloud, no local file.
 * SYNCED_CLOUD: the local copy matches the cloud. MODIFIED_OFFLINE: cloud-backed with edits not
 * yet synced.
 */
enum class StorageSyncState { LOCAL_ONLY, CLOUD_ONLY, SYNCED_CLOUD, MODIFIED_OFFLINE }

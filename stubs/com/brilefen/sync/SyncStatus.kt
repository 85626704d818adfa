// Stand-in for the BrileFen SDK (not served by any registry): the sync status of a database.
package com.brilefen.sync

import java.time.Instant

data class SyncStatus(
    val connected: Boolean = false,
    val connecting: Boolean = false,
    val downloading: Boolean = false,
    val uploading: Boolean = false,
    val lastSyncedAt: Instant? = null,
    val lastError: String? = null,
)

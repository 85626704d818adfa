// Stand-in for the BrileFen SDK (not served by any registry): the app's side of sync
// (credentials for the sync service, upload of queued local writes).
package com.brilefen.connectors

import com.brilefen.BrileFenDatabase

abstract class BrileFenBackendConnector {
    abstract suspend fun fetchCredentials(): BrileFenCredentials
    abstract suspend fun uploadData(database: BrileFenDatabase)
}

data class BrileFenCredentials(val endpoint: String, val token: String)

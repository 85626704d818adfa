// Stand-in for the BrileFen SDK (not served by any registry): queued local writes (CRUD entries),
// grouped per execute() call into transactions.
package com.brilefen.db.crud

enum class UpdateType { PUT, PATCH, DELETE }

/** PUT: all non-id columns of the new row; PATCH: the changed columns; DELETE: null. */
class CrudEntry(val op: UpdateType, val table: String, val id: String, val opData: Map<String, Any?>?)

class CrudTransaction(
    val crud: List<CrudEntry>,
    val transactionId: Long?,
    private val onComplete: suspend (String?) -> Unit,
) {
    /** Removes this transaction's entries from the queue. */
    suspend fun complete(writeCheckpoint: String?) = onComplete(writeCheckpoint)
}

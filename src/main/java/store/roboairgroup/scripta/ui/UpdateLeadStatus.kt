/*
 * Writes the given code as status of the Lead with l's id.
 */
package store.roboairgroup.scripta.ui

import store.roboairgroup.scripta.data.Db

internal suspend fun updateLeadStatus(code: String, l: LeadDetailRow) {
    Db.database.execute("UPDATE Lead SET status = ? WHERE id = ?", listOf<Any?>(code, l.id))
}

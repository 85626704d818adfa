/*
 * Wraps convertLead in a private suspend helper, passing the row unchanged.
 */
package store.roboairgroup.scripta.ui

private suspend fun convertLeadAction(row: LeadDetailRow) {
    convertLead(row)
}

/*
 * Pairs a required lead id with nullable name, email and status.
 */
package store.roboairgroup.scripta.ui

data class LeadRow(
    val id: String,
    val name: String?,
    val email: String?,
    val status: String?,
)

/*
 * Holds one lead's details; only id is required, and all other fields may be null.
 */
package store.roboairgroup.scripta.ui

data class LeadDetailRow(
    val id: String,
    val name: String?,
    val email: String?,
    val phone: String?,
    val source: String?,
    val status: String?,
    val message: String?,
)

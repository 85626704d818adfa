/*
 * Immutable project record; status, progress and companyName may be null.
 */
package store.roboairgroup.scripta.ui

data class ProjectRow(
    val id: String,
    val name: String,
    val status: String?,
    val progress: Long?,
    val companyName: String?
)

/*
 * Holds one project with its optional status, progress, due date, and linked company, contact and
 * deal names and ids.
 */
package store.roboairgroup.scripta.ui

data class ProjectDetailRow(
    val id: String,
    val name: String,
    val status: String?,
    val progress: Long?,
    val dueDate: String?,
    val companyName: String?,
    val contactName: String?,
    val dealTitle: String?,
    val companyId: String?,
    val dealId: String?,
)

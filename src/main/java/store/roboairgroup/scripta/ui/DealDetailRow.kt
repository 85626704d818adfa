/*
 * Holds one deal's full details; only id and title are required, and every other field may be
 * null.
 */
package store.roboairgroup.scripta.ui

data class DealDetailRow(
    val id: String,
    val title: String,
    val budget: Double?,
    val currency: String?,
    val description: String?,
    val expectedCloseAt: String?,
    val stageId: String?,
    val stageName: String?,
    val pipelineId: String?,
    val companyName: String?,
    val contactName: String?,
    val ownerName: String?,
    val companyId: String?,
    val contactId: String?,
)

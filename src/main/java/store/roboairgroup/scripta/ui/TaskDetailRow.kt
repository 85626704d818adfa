package store.roboairgroup.scripta.ui

/**
 * The task card's row: only id and title are non-null; projectName comes from the joined Project.
 */
data class TaskDetailRow(
    val id: String,
    val title: String,
    val description: String?,
    val status: String?,
    val priority: String?,
    val dueDate: String?,
    val projectName: String?,
    val projectId: String?,
)

/*
 * Dashboard task entry: title required, while status and due may be null.
 */
package store.roboairgroup.scripta.ui

data class DashboardTask(
    val id: String,
    val title: String,
    val status: String?,
    val due: String?,
)

package store.roboairgroup.scripta.ui

/**
 * progress may be null.
 */
data class ProjectLink(
    val id: String,
    val name: String,
    val progress: Long?
)

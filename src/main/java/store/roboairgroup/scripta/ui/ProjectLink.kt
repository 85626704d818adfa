package store.roboairgroup.scripta.ui

/**
 * Private to this file, so no other file can construct it; progress may be null.
 */
private data class ProjectLink(
    val id: String,
    val name: String,
    val progress: Long?
)

package store.roboairgroup.scripta.ui

/**
 * Private to this file; status may be null, while id and title are required.
 */
private data class SubTask(
    val id: String,
    val title: String,
    val status: String?
)

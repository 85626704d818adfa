package store.roboairgroup.scripta.ui

/**
 * status may be null, while id and title are required.
 */
data class SubTask(
    val id: String,
    val title: String,
    val status: String?
)

/*
 * Minimal task record for list display. Its status is nullable.
 */
package store.roboairgroup.scripta.ui

data class TaskRow(
  val id: String,
  val title: String,
  val status: String?
)

/*
 * Filter choices for the task list, each carrying its display label.
 */
package store.roboairgroup.scripta.ui

enum class TaskFilter(val label: String) {
  ALL("Все"),
  ACTIVE("Активные"),
  DONE("Выполненные")
}

/*
 * Writes the given status code to a task as-is, with no check here, and refreshes updatedAt.
 */
package store.roboairgroup.scripta.ui

import java.time.Instant
import store.roboairgroup.scripta.data.Db

internal suspend fun updateTaskStatus(code: String, t: TaskDetailRow) {
  Db.database.execute(
    "UPDATE Task SET status = ?, updatedAt = ? WHERE id = ?",
    listOf(code, Instant.now().toString(), t.id)
  )
}

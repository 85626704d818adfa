package store.roboairgroup.scripta.ui

import java.time.Instant
import store.roboairgroup.scripta.data.Db

internal suspend fun updateSubtaskStatus(checked: Boolean, task: SubTask) {
  Db.database.execute(
    "UPDATE Task SET status = ?, updatedAt = ? WHERE id = ?",
    listOf(if (checked) "DONE" else "TODO", Instant.now().toString(), task.id)
  )
}

/*
 * Saves an edited task's title, description, due date and project to the Task table, and stamps
 * updatedAt with the current time.
 */
package store.roboairgroup.scripta.ui

import androidx.compose.runtime.MutableState
import java.time.Instant
import store.roboairgroup.scripta.data.Db

internal suspend fun updateTask(
  task: TaskDetailRow,
  title: MutableState<String>,
  description: MutableState<String>,
  due: MutableState<String>,
  projectId: MutableState<String>
) {
  val now = Instant.now().toString()
  // A blank description or due date is stored as null. The title is trimmed but is kept even when
  // empty.
  Db.database.execute(
    "UPDATE Task SET title = ?, description = ?, dueDate = ?, projectId = ?, updatedAt = ? WHERE id = ?",
    listOf(
      title.value.trim(),
      description.value.trim().ifBlank { null },
      due.value.trim().ifBlank { null },
      projectId.value,
      now,
      task.id
    )
  )
}

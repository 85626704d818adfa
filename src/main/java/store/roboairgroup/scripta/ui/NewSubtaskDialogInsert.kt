package store.roboairgroup.scripta.ui

import androidx.compose.runtime.MutableState
import java.time.Instant
import java.util.UUID
import store.roboairgroup.scripta.data.Db

internal suspend fun insertSubtask(parentId: String, title: MutableState<String>) {
  val now = Instant.now().toString()
  // A fresh random UUID becomes the id, and createdAt and updatedAt share one timestamp.
  Db.database.execute(
    "INSERT INTO Task (id, title, status, priority, parentId, createdAt, updatedAt) VALUES (?, ?, 'TODO', 'MEDIUM', ?, ?, ?)",
    listOf(UUID.randomUUID().toString(), title.value.trim(), parentId, now, now)
  )
}

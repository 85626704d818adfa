/*
 * Shows one task from the local database as a Compose screen and lets the user change it. Two
 * watched queries feed the screen: one gives the task row with its project name, the other its
 * subtasks. Every change (status, subtask checkbox, edit, new subtask) is a SQL write launched on
 * the screen's coroutine scope, and no local copy is updated, so the new values appear only when
 * the watched queries emit again. Tapping a subtask shows the same screen again for that subtask
 * in place of the parent, and back closes it.
 */
package store.roboairgroup.scripta.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.clickable
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import com.brilefen.db.getString
import com.brilefen.db.getStringOptional

import java.util.UUID

import kotlinx.coroutines.launch

import store.roboairgroup.scripta.data.Db

/**
 * Keys are the status values stored in Task.status, and values are the labels shown. linkedMapOf
 * keeps insertion order, so the dropdown lists statuses in exactly this order.
 */
val TASK_STATUS = linkedMapOf(
    "TODO" to "К выполнению",
    "IN_PROGRESS" to "В работе",
    "IN_REVIEW" to "На проверке",
    "DONE" to "Готово",
)

/**
 * Used only for lookups. A stored priority that is not a key here is shown as its raw value.
 */
val TASK_PRIORITY = mapOf(
    "LOW" to "Низкий",
    "MEDIUM" to "Средний",
    "HIGH" to "Высокий",
    "URGENT" to "Срочный",
)

/**
 * Task detail ("карточка задачи"): title, status (changeable via dropdown), priority,
 * project, due date, description and subtasks.
 */
@Composable
fun TaskDetail(taskId: String, onBack: () -> Unit, modifier: Modifier = Modifier) {
    // The scope is cancelled when this composable leaves composition, so a write launched just
    // before leaving can be cut off.
    val scope = rememberCoroutineScope()
    // Id of a subtask opened as its own карточка.
    var openSubTaskId by remember { mutableStateOf<String?>(null) }
    // With a subtask open, the whole body is that subtask's screen and nothing below runs. Its
    // onBack clears openSubTaskId, which brings the parent back, and the subtask can open its own
    // subtasks the same way.
    openSubTaskId?.let { subId ->
        TaskDetail(subId, onBack = { openSubTaskId = null }, modifier = modifier)
        return
    }
    // This is reached only when no subtask is open, so back in a nested screen is handled by the
    // nested BackHandler and closes just that level.
    BackHandler(onBack = onBack)
    var editOpen by remember { mutableStateOf(false) }
    var subtaskOpen by remember { mutableStateOf(false) }

    // Keyed on taskId, so the query is rebuilt only when the id changes, not on each
    // recomposition. LEFT JOIN keeps a task with no project or a missing project, giving a null
    // projectName.
    val rowFlow = remember(taskId) {
        Db.database.watch(
            """
            SELECT t.id AS id, t.title AS title, t.description AS description,
                   t.status AS status, t.priority AS priority, t.dueDate AS dueDate,
                   p.name AS projectName, t.projectId AS projectId
              FROM Task t
              LEFT JOIN Project p ON p.id = t.projectId
             WHERE t.id = ?
            """.trimIndent(),
            parameters = listOf(taskId),
        ) { c ->
            TaskDetailRow(
                c.getString("id"), c.getString("title"), c.getStringOptional("description"),
                c.getStringOptional("status"), c.getStringOptional("priority"), c.getStringOptional("dueDate"),
                c.getStringOptional("projectName"), c.getStringOptional("projectId"),
            )
        }
    }
    // Until the first emission the list is empty, so the first frames show the "not found" text.
    val row by rowFlow.collectAsStateWithLifecycle(initialValue = emptyList())
    // The query filters on the id, so at most one row is expected, and firstOrNull gives null when
    // the task does not exist.
    val task = row.firstOrNull()

    // Subtasks are Task rows keyed by parentId.
    val subTasksFlow = remember(taskId) {
        Db.database.watch(
            "SELECT id, title, status FROM Task WHERE parentId = ? ORDER BY createdAt ASC",
            parameters = listOf(taskId),
        ) { c -> SubTask(c.getString("id"), c.getString("title"), c.getStringOptional("status")) }
    }
    // Oldest first, because the query sorts on createdAt.
    val subTasks by subTasksFlow.collectAsStateWithLifecycle(initialValue = emptyList())

    Column(modifier = modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
        // Header: back button + screen title.
        Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.padding(4.dp)) {
            IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Назад") }
            Text("Задача", style = MaterialTheme.typography.titleLarge)
        }

        if (task == null) {
            Text("Задача не найдена.", color = MaterialTheme.colorScheme.onSurfaceVariant, modifier = Modifier.padding(16.dp))
            // Leaves only this Column. The dialogs below check task != null again for the same
            // reason.
            return@Column
        }

        Column(modifier = Modifier.padding(horizontal = 16.dp)) {
            // Title with an Edit button.
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(task.title, style = MaterialTheme.typography.headlineSmall, modifier = Modifier.weight(1f))
                IconButton(onClick = { editOpen = true }) { Icon(Icons.Filled.Edit, contentDescription = "Редактировать") }
            }

            // Status button opening a dropdown of all statuses.
            var statusMenuOpen by remember { mutableStateOf(false) }
            Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.padding(top = 8.dp)) {
                // Label falls back step by step: "DONE" shows "Готово", an unknown "BLOCKED" shows
                // "BLOCKED", and a null status shows "Статус".
                Button(onClick = { statusMenuOpen = true }) { Text(TASK_STATUS[task.status] ?: task.status ?: "Статус") }
                DropdownMenu(expanded = statusMenuOpen, onDismissRequest = { statusMenuOpen = false }) {
                    TASK_STATUS.forEach { (key, label) ->
                        DropdownMenuItem(
                            text = { Text(label) },
                            onClick = {
                                statusMenuOpen = false
                                scope.launch {
                                    // task.id is captured from the row being shown. The button
                                    // label changes only after the watch flow emits the updated
                                    // row.
                                    Db.database.execute(
                                        "UPDATE Task SET status = ?, updatedAt = ? WHERE id = ?",
                                        listOf(key, nowIso(), task.id),
                                    )
                                }
                            },
                        )
                    }
                }
            }

            // DetailField receives nullable values: priority may be null, and projectName is null
            // when the LEFT JOIN found no project.
            DetailField("Приоритет", TASK_PRIORITY[task.priority] ?: task.priority)
            DetailField("Проект", task.projectName)
            // Shows the first ten characters, the YYYY-MM-DD part of an ISO timestamp.
            DetailField("Срок", task.dueDate?.take(10))
            DetailField("Описание", task.description)

            // Subtasks with a done counter; the checkbox toggles DONE, tapping the title
            // opens the subtask as its own карточка.
            val done = subTasks.count { it.status == "DONE" }
            Row(
                verticalAlignment = Alignment.CenterVertically,
                modifier = Modifier.fillMaxWidth().padding(top = 20.dp),
            ) {
                // The counter counts only the literal "DONE". With three subtasks, one of them
                // DONE, the header reads "Подзадачи (1/3)".
                Text(
                    if (subTasks.isEmpty()) "Подзадачи" else "Подзадачи (${done}/${subTasks.size})",
                    style = MaterialTheme.typography.titleSmall,
                    color = MaterialTheme.colorScheme.primary,
                    modifier = Modifier.weight(1f),
                )
                TextButton(onClick = { subtaskOpen = true }) { Text("+ Новая подзадача") }
            }
            subTasks.forEach { st ->
                Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.fillMaxWidth()) {
                    val isDone = st.status == "DONE"
                    Checkbox(
                        checked = isDone,
                        onCheckedChange = { checked ->
                            scope.launch {
                                Db.database.execute(
                                    "UPDATE Task SET status = ?, updatedAt = ? WHERE id = ?",
                                    listOf(if (checked) "DONE" else "TODO", nowIso(), st.id),
                                )
                            }
                        },
                    )
                    // weight(1f) lets the title take the remaining width beside the checkbox. A
                    // tap sets openSubTaskId, which swaps the whole screen to that subtask on the
                    // next recomposition.
                    Text(
                        st.title,
                        style = MaterialTheme.typography.bodyLarge,
                        color = if (isDone) MaterialTheme.colorScheme.onSurfaceVariant else MaterialTheme.colorScheme.onSurface,
                        textDecoration = if (isDone) TextDecoration.LineThrough else null,
                        overflow = TextOverflow.Ellipsis, // single-line
                        maxLines = 1,
                        modifier = Modifier.weight(1f).clickable { openSubTaskId = st.id }.padding(vertical = 8.dp),
                    )
                }
            }
            Spacer(Modifier.padding(bottom = 16.dp))
        }
    }

    // The dialogs sit outside the scrolling Column, and each opens only while the task row exists.
    if (editOpen && task != null) {
        EditTaskDialog(task = task, onDismiss = { editOpen = false })
    }
    if (subtaskOpen && task != null) {
        NewSubtaskDialog(taskId = task.id, onDismiss = { subtaskOpen = false })
    }
}

/** "+ Новая подзадача" — creates a child Task (parentId = taskId). */
@Composable
private fun NewSubtaskDialog(taskId: String, onDismiss: () -> Unit) {
    // Confirm stays disabled while the title is blank, so the trimmed title stored below is never
    // empty.
    var title by remember { mutableStateOf("") }
    val scope = rememberCoroutineScope()
    // onDismiss serves both Cancel and outside taps, and it is also handed to launchWrite together
    // with the insert block.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(
                enabled = title.isNotBlank(),
                onClick = {
                    scope.launchWrite(onDismiss) {
                        // One timestamp fills both createdAt and updatedAt. createdAt is what
                        // orders the subtask list on the parent screen.
                        val now = nowIso()
                        Db.database.execute(
                            "INSERT INTO Task (id, title, description, status, priority, projectId, parentId, hierarchyLevel, phase, createdAt, updatedAt) VALUES (?, ?, '', 'TODO', 'MEDIUM', '', ?, 1, '', ?, ?)",
                            listOf(UUID.randomUUID().toString(), title.trim(), taskId, now, now),
                        )
                    }
                },
            ) { Text("Создать") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Отмена") } },
        title = { Text("Новая подзадача") },
        text = {
            OutlinedTextField(
                value = title, onValueChange = { title = it },
                label = { Text("Название") }, singleLine = true, modifier = Modifier.fillMaxWidth(),
            )
        },
    )
}

/** Edit the current task: title, due date, description, project. */
@Composable
private fun EditTaskDialog(task: TaskDetailRow, onDismiss: () -> Unit) {
    // These remember calls have no key, so the fields take the task's values once, when the dialog
    // opens. Changes to the row while the dialog is open do not reach the fields.
    var title by remember { mutableStateOf(task.title) }
    var description by remember { mutableStateOf(task.description ?: "") }
    // dueDate arrives from the DB as an ISO timestamp; the field holds the editable YYYY-MM-DD slice.
    var dueDate by remember { mutableStateOf(task.dueDate?.take(10) ?: "") }
    // Project, by id.
    var projectId by remember { mutableStateOf(task.projectId) }
    val scope = rememberCoroutineScope()
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(
                enabled = title.isNotBlank(),
                onClick = {
                    scope.launchWrite(onDismiss) {
                        // A blank due date is stored as null, which clears it. A blank description
                        // is stored as an empty string, not null. The due date text is written as
                        // typed, after trimming.
                        Db.database.execute(
                            "UPDATE Task SET title = ?, description = ?, dueDate = ?, projectId = ?, updatedAt = ? WHERE id = ?",
                            listOf(title.trim(), description.trim(), dueDate.trim().ifBlank { null }, projectId, nowIso(), task.id),
                        )
                    }
                },
            ) { Text("Сохранить") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Отмена") } },
        title = { Text("Редактировать задачу") },
        text = {
            Column {
                OutlinedTextField(
                    value = title, onValueChange = { title = it },
                    label = { Text("Название") }, singleLine = true, modifier = Modifier.fillMaxWidth(),
                )
                OutlinedTextField(
                    value = dueDate, onValueChange = { dueDate = it },
                    label = { Text("Срок (ГГГГ-ММ-ДД, необязательно)") }, singleLine = true,
                    modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
                )
                OutlinedTextField(
                    value = description, onValueChange = { description = it },
                    label = { Text("Описание") }, modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
                )
                // The picker writes only the local projectId. It reaches the database only when
                // Сохранить runs the UPDATE above.
                ProjectPicker(projectId, Modifier.padding(top = 8.dp)) { projectId = it }
            }
        },
    )
}

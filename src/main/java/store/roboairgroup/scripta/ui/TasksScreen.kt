/*
 * Shows the root tasks from the local database as a live list. The user can filter and search that
 * list, mark tasks done or not done, open one in a detail view, and create new tasks through a
 * dialog. TasksList keeps the selected id, the dialog flag, the search query and the status filter
 * in Compose state. The watched query result is filtered in memory on every recomposition. Writes
 * run in coroutines from the composition scope, and the screen never edits rows itself; it only
 * shows what the watched query returns.
 */
package store.roboairgroup.scripta.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.ListItem
import androidx.compose.material3.LocalTextStyle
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
import kotlinx.coroutines.launch
import java.time.Instant
import store.roboairgroup.scripta.data.Db

/** Список задач + создание/переключение статуса + быстрый поиск, фильтр и pull-to-refresh. */
@Composable
fun TasksList(modifier: Modifier = Modifier) {
    val scope = rememberCoroutineScope()
    var selectedId by remember { mutableStateOf<String?>(null) }
    // Copied into a plain val because a delegated var cannot be smart-cast to non-null. While a
    // task is selected, the detail view replaces the whole list, and its back callback clears the
    // selection.
    val openId = selectedId
    if (openId != null) {
        TaskDetail(openId, onBack = { selectedId = null }, modifier = modifier)
        return
    }

    var showNewTask by remember { mutableStateOf(false) }
    // Только корневые задачи (без подзадач); выполненные в конце.
    val tasks = remember {
        Db.database.watch(
            "SELECT id, title, status FROM Task\n WHERE parentId IS NULL\n ORDER BY (status = 'DONE'), updatedAt DESC",
        ) { c ->
            TaskRow(c.getString("id"), c.getString("title"), c.getStringOptional("status"))
        }
    }
    // Stays null until the first query result arrives, which tells "still loading" apart from an
    // empty task list.
    val items by tasks.collectAsStateWithLifecycle(initialValue = null)
    val allTasks = items ?: run {
        LoadingHint(modifier)
        return
    }

    var query by remember { mutableStateOf("") }
    var filter by remember { mutableStateOf(TaskFilter.ALL) }

    // A row whose status is null counts as active, because null != "DONE". Such a row is hidden
    // under the DONE filter.
    val visible = allTasks.filter { t ->
        val statusOk = when (filter) {
            TaskFilter.ALL -> true
            TaskFilter.ACTIVE -> t.status != "DONE"
            TaskFilter.DONE -> t.status == "DONE"
        }
        statusOk && searchMatch(query, t.title)
    }

    fun toggle(t: TaskRow) {
        val next = if (t.status == "DONE") "TODO" else "DONE"
        scope.launch {
            Db.database.execute(
                "UPDATE Task SET status = ?, updatedAt = ? WHERE id = ?",
                listOf(next, Instant.now().toString(), t.id),
            )
        }
    }

    Box(modifier = modifier.fillMaxSize()) {
        Refreshable {
            Column(Modifier.fillMaxSize()) {
                // The search bar and chips are hidden only when there are no root tasks at all. If
                // the query or filter hides every row, they stay visible so the user can change
                // them.
                if (allTasks.isNotEmpty()) {
                    SearchBar(query = query, onQueryChange = { query = it }, placeholder = "Поиск задач")
                    Row(
                        modifier = Modifier
                            .horizontalScroll(rememberScrollState())
                            .padding(horizontal = 12.dp),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        TaskFilter.entries.forEach { f ->
                            FilterChip(
                                selected = filter == f,
                                onClick = { filter = f },
                                label = { Text(f.label) },
                            )
                        }
                    }
                }
                when {
                    // This branch is checked before the no-match branch, so an empty database
                    // shows the add hint rather than "nothing found".
                    allTasks.isEmpty() ->
                        EmptyHint("Пока нет задач. Нажмите + чтобы добавить.")

                    visible.isEmpty() ->
                        EmptyHint("Ничего не найдено.")

                    else -> LazyColumn(
                        modifier = Modifier.weight(1f),
                        contentPadding = PaddingValues(8.dp),
                    ) {
                        // Keying by id keeps each row's identity when a toggle changes its
                        // position in the sorted list.
                        items(visible, key = { it.id }) { t ->
                            val done = t.status == "DONE"
                            // Clicking the row opens its details. The checkbox ignores the value
                            // it is given, and toggle works out the next status from the row's
                            // stored status.
                            ListItem(
                                modifier = Modifier.clickable { selectedId = t.id },
                                leadingContent = {
                                    Checkbox(
                                        checked = done,
                                        onCheckedChange = { toggle(t) },
                                    )
                                },
                                headlineContent = {
                                    Text(
                                        text = t.title,
                                        maxLines = 2,
                                        overflow = TextOverflow.Ellipsis,
                                        style = if (done) LocalTextStyle.current.copy(textDecoration = TextDecoration.LineThrough) else LocalTextStyle.current,
                                        color = if (done) MaterialTheme.colorScheme.onSurfaceVariant else MaterialTheme.colorScheme.onSurface,
                                    )
                                },
                            )
                        }
                    }
                }
            }
        }

        FloatingActionButton(
            onClick = { showNewTask = true },
            modifier = Modifier
                .align(Alignment.BottomEnd)
                .padding(16.dp),
        ) { Icon(Icons.Filled.Add, contentDescription = null) }
    }

    // Drawn outside the Box. onDismiss clears the flag, which removes the dialog and its
    // remembered fields, so the next opening starts blank.
    if (showNewTask) NewTaskDialog(onDismiss = { showNewTask = false })
}

@Composable
private fun NewTaskDialog(onDismiss: () -> Unit) {
    // The field values live only inside the dialog, so cancelling throws them away without
    // touching the database.
    var title by remember { mutableStateOf("") }
    var description by remember { mutableStateOf("") }
    var projectId by remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()

    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(
                onClick = {
                    scope.launchWrite(onDismiss) {
                        Db.database.execute(
                            "INSERT INTO Task (id, title, description, status, projectId, updatedAt) VALUES (uuid(), ?, ?, 'TODO', ?, ?)",
                            listOf(title.trim(), description.trim(), projectId, Instant.now().toString()),
                        )
                    }
                },
                enabled = title.isNotBlank(),
            ) { Text("Сохранить") }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { Text("Отмена") }
        },
        title = { Text("Новая задача") },
        text = {
            Column {
                OutlinedTextField(
                    value = title,
                    onValueChange = { title = it },
                    label = { Text("Название") },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth(),
                )
                OutlinedTextField(
                    value = description,
                    onValueChange = { description = it },
                    label = { Text("Описание") },
                    singleLine = true,
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(top = 8.dp),
                )
                // The picker writes the chosen id into projectId, which the insert reads when Save
                // is pressed.
                ProjectPicker(
                    selectedId = projectId,
                    modifier = Modifier.padding(top = 8.dp),
                    onSelected = { projectId = it },
                )
            }
        },
    )
}

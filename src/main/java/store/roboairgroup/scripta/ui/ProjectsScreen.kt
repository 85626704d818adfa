/*
 * Shows projects from a database query as a searchable, status-filtered list of cards, and opens a
 * detail page for a tapped card. The query's flow is collected into a nullable state: null means
 * no result has arrived yet, and a list means rows to show. Search text and the chosen status chip
 * narrow that list in memory before it is drawn. A floating button opens a dialog that inserts a
 * new ACTIVE project with progress 0.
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
import androidx.compose.material.icons.filled.Folder
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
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
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import com.brilefen.db.getLongOptional
import com.brilefen.db.getString
import com.brilefen.db.getStringOptional

import java.util.UUID

import store.roboairgroup.scripta.data.Db

/** Проекты: список → выбор → детальная страница. */
@Composable
fun ProjectsList(modifier: Modifier = Modifier) {
    // While this is non-null, the whole screen becomes ProjectDetail for that id, and onBack sets
    // it to null to return to the list.
    var selectedId by remember { mutableStateOf<String?>(null) }
    if (selectedId != null) {
        ProjectDetail(
            projectId = selectedId!!,
            onBack = { selectedId = null },
            modifier = modifier,
        )
        // Returning here skips building the list and its query while a detail page is shown.
        return
    }

    var showDialog by remember { mutableStateOf(false) }
    // remember keeps one flow across recompositions; without it each recomposition would build a
    // new flow and collection would restart. The column aliases match the names read in the row
    // mapper. LEFT JOIN keeps projects without a company, giving a null companyName. COLLATE
    // NOCASE sorts names without regard to letter case.
    val projects = remember {
        Db.database.watch(
            """
            SELECT p.id AS id, p.name AS name, p.status AS status,
                   p.progress AS progress, c.name AS companyName
              FROM Project p
              LEFT JOIN Company c ON c.id = p.companyId
             ORDER BY p.name COLLATE NOCASE ASC
            """.trimIndent(),
        ) { row ->
            ProjectRow(
                id = row.getString("id"),
                name = row.getString("name"),
                status = row.getStringOptional("status"),
                progress = row.getLongOptional("progress"),
                companyName = row.getStringOptional("companyName"),
            )
        }
    }.collectAsStateWithLifecycle(initialValue = null).value

    // A null value means the flow has not emitted yet, which is different from an empty list, so a
    // loading hint is shown instead of the empty-state text.
    if (projects == null) {
        LoadingHint(modifier)
        return
    }

    var search by remember { mutableStateOf("") }
    var filterStatus by remember { mutableStateOf<String?>(null) }
    // A project passes when the chosen status matches exactly (or no status is chosen) and
    // searchMatch accepts it. searchMatch is given the name, the company and the displayed status
    // label, or the raw code when the code is not in PROJECT_STATUS.
    val filtered = projects.filter { p ->
        (filterStatus == null || p.status == filterStatus) &&
            searchMatch(search, p.name, p.companyName, PROJECT_STATUS[p.status] ?: p.status)
    }

    Box(modifier.fillMaxSize()) {
        // This checks the unfiltered list, so "no projects yet" is shown only when the table is
        // empty. A filter that hides every row falls through to the "nothing found" hint below.
        if (projects.isEmpty()) {
            EmptyHint("Пока нет проектов. Нажмите + чтобы добавить.", icon = Icons.Filled.Folder)
        } else {
            Refreshable {
                Column(modifier = Modifier.fillMaxSize()) {
                    SearchBar(
                        query = search,
                        onQueryChange = { search = it },
                        placeholder = "Поиск проектов",
                    )
                    Row(
                        Modifier
                            .horizontalScroll(rememberScrollState())
                            .padding(horizontal = 12.dp),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        // The "All" chip counts as selected exactly when no status filter is set.
                        FilterChip(
                            selected = filterStatus == null,
                            onClick = { filterStatus = null },
                            label = { Text("Все") },
                        )
                        // linkedMapOf keeps insertion order, so the chips appear in the declared
                        // order. Tapping the chip that is already selected clears the filter, the
                        // same as tapping "All".
                        PROJECT_STATUS.forEach { (code, label) ->
                            FilterChip(
                                selected = filterStatus == code,
                                onClick = { filterStatus = if (filterStatus == code) null else code },
                                label = { Text(label) },
                            )
                        }
                    }
                    if (filtered.isEmpty()) {
                        EmptyHint("Ничего не найдено.")
                    } else {
                        LazyColumn(
                            modifier = Modifier.weight(1f),
                            contentPadding = PaddingValues(12.dp),
                        ) {
                            // Keying items by project id keeps each card's identity stable when
                            // filtering or re-sorting changes their positions.
                            items(filtered, key = { it.id }) { p ->
                                Card(
                                    Modifier
                                        .fillMaxWidth()
                                        .padding(vertical = 4.dp)
                                        .clickable { selectedId = p.id },
                                ) {
                                    Column(Modifier.padding(12.dp)) {
                                        Text(
                                            p.name,
                                            style = MaterialTheme.typography.titleMedium,
                                            maxLines = 1,
                                            overflow = TextOverflow.Ellipsis,
                                        )
                                        // listOfNotNull drops a missing status or company. For
                                        // example, status ACTIVE with no company gives just
                                        // "Активный", and an unknown code such as "DRAFT" is shown
                                        // as is.
                                        val meta = listOfNotNull(
                                            PROJECT_STATUS[p.status] ?: p.status,
                                            p.companyName,
                                        ).joinToString(" · ")
                                        // When both status and company are null, meta is an empty
                                        // string and the line is left out.
                                        if (meta.isNotBlank()) {
                                            Text(
                                                meta,
                                                style = MaterialTheme.typography.bodySmall,
                                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                                            )
                                        }
                                        // A null progress counts as 0, and values are clamped to
                                        // 0..100. For example, 150 becomes 100 and draws 1.0f, and
                                        // -5 becomes 0.
                                        val pct = (p.progress ?: 0L).coerceIn(0L, 100L)
                                        LinearProgressIndicator(
                                            progress = { pct / 100f },
                                            modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
                                        )
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        // The button sits outside the empty/non-empty branch, so it is available even when there
        // are no projects. It is declared after the content, so it draws on top of it at the
        // bottom-end corner.
        FloatingActionButton(
            onClick = { showDialog = true },
            modifier = Modifier.align(Alignment.BottomEnd).padding(16.dp),
        ) { Icon(Icons.Filled.Add, contentDescription = "Новый проект") }
    }
    // The dialog is composed only while the flag is set, and its onDismiss clears the flag.
    if (showDialog) {
        NewProjectDialog(onDismiss = { showDialog = false })
    }
}

/** Статусы проекта → подпись. */
val PROJECT_STATUS = linkedMapOf(
    "ACTIVE" to "Активный",
    "ON_HOLD" to "На паузе",
    "COMPLETED" to "Завершён",
    "ARCHIVED" to "В архиве",
)

/**
 * Creates a project from the entered name. The Create button stays disabled while the name is
 * blank, and each click first clears the previous error. launchWrite receives onDismiss as onDone
 * and a handler that stores the exception message (or a fallback text) for display. The insert
 * uses a random UUID as id, the trimmed name, status ACTIVE and progress 0, and it sets no
 * companyId.
 */
@Composable
private fun NewProjectDialog(onDismiss: () -> Unit) {
    // These states live only while the dialog is composed, so the name and error start empty each
    // time the dialog is opened.
    var name by remember { mutableStateOf("") }
    var error by remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(
                onClick = {
                    error = null
                    scope.launchWrite(onDone = onDismiss, onError = { error = it.message ?: "Не удалось создать проект" }) {
                        // The trimmed name cannot be empty here, because the button is enabled
                        // only when the name is not blank.
                        Db.database.execute(
                            "INSERT INTO Project (id, name, status, progress) VALUES (?, ?, 'ACTIVE', 0)",
                            listOf(UUID.randomUUID().toString(), name.trim()),
                        )
                    }
                },
                enabled = name.isNotBlank(),
            ) { Text("Создать") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Отмена") } },
        title = { Text("Новый проект") },
        text = {
            Column {
                OutlinedTextField(
                    value = name,
                    onValueChange = { name = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("Название") },
                    singleLine = true,
                )
                // An error stays under the field until the next click on Create resets it.
                error?.let {
                    Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall, modifier = Modifier.padding(top = 8.dp))
                }
            }
        },
    )
}

/*
 * Shows one project from the local database as a live detail screen, with an inline status change
 * and a dialog for editing name, progress, company and deal. ProjectDetail watches a one-project
 * query that joins Project with its company, contact and deal, and redraws from whatever that
 * query yields. Writes go straight to the Project table and reach the screen only through that
 * watched query. Choosing a linked deal replaces the whole screen with DealDetail until its back
 * action clears the selection. EditProjectDialog copies the row's values when it opens and writes
 * all edited fields in one UPDATE on save.
 */
package store.roboairgroup.scripta.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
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
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.brilefen.db.getLongOptional
import com.brilefen.db.getString
import com.brilefen.db.getStringOptional
import kotlinx.coroutines.launch
import store.roboairgroup.scripta.data.Db

// -----------------------------------------------------------------------------
// Detail view
// -----------------------------------------------------------------------------

@Composable
fun ProjectDetail(
    projectId: String,
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Registered before the deal early-return below, so this handler is still composed while
    // DealDetail is on screen.
    BackHandler(onBack = onBack)
    val scope = rememberCoroutineScope()

    // Set by the edit icon and read at the end of this function, outside the scrolling Column.
    var showEdit by remember { mutableStateOf(false) }
    // Holds the dealId of the deal the user jumped to from this project
    var selectedDealId by remember { mutableStateOf<String?>(null) }

    // Returning here skips everything below, including the remembered query, so that state is
    // dropped while the deal is open and set up again once its back action sets the selection to
    // null.
    selectedDealId?.let { dealId ->
        DealDetail(dealId = dealId, onBack = { selectedDealId = null }, modifier = modifier)
        return
    }

    val flow = remember(projectId) {
        Db.database.watch(
            """
            SELECT p.id AS id, p.name AS name, p.status AS status, p.progress AS progress,
                   p.dueDate AS dueDate, c.name AS companyName,
                   TRIM(COALESCE(ct.firstName,'')||' '||COALESCE(ct.lastName,'')) AS contactName,
                   d.title AS dealTitle, p.companyId AS companyId, p.dealId AS dealId
              FROM Project p
              LEFT JOIN Company c ON c.id = p.companyId
              LEFT JOIN Contact ct ON ct.id = p.contactId
              LEFT JOIN Deal d ON d.id = p.dealId
             WHERE p.id = ?
            """.trimIndent(),
            parameters = listOf(projectId),
        ) { c ->
            ProjectDetailRow(
                id = c.getString("id"),
                name = c.getString("name"),
                status = c.getStringOptional("status"),
                progress = c.getLongOptional("progress"),
                dueDate = c.getStringOptional("dueDate"),
                companyName = c.getStringOptional("companyName"),
                contactName = c.getStringOptional("contactName"),
                dealTitle = c.getStringOptional("dealTitle"),
                companyId = c.getStringOptional("companyId"),
                dealId = c.getStringOptional("dealId"),
            )
        }
    }
    // Starts as an empty list, so until the first result arrives p is null and the not-found text
    // is shown.
    val row by flow.collectAsStateWithLifecycle(emptyList())
    // Only the first row is used; an id with no match leaves p null.
    val p = row.firstOrNull()

    Column(
        modifier = modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState()),
    ) {
        Row(
            modifier = Modifier.padding(4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            IconButton(onClick = onBack) { Icon(Icons.Default.ArrowBack, "Назад") }
            Text("Проект", style = MaterialTheme.typography.titleLarge)
        }
        // Covers both the not-yet-loaded state and an id with no Project row.
        if (p == null) {
            Text(
                "Проект не найден.",
                modifier = Modifier.padding(16.dp),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        } else {
            Column(modifier = Modifier.padding(horizontal = 16.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        p.name,
                        style = MaterialTheme.typography.headlineSmall,
                        modifier = Modifier.weight(1f),
                    )
                    IconButton(onClick = { showEdit = true }) {
                        Icon(Icons.Default.Edit, "Редактировать")
                    }
                }
                // Remembered inside the non-null branch, so the menu state is dropped if the
                // project row goes away.
                var showStatusMenu by remember { mutableStateOf(false) }
                Row(
                    modifier = Modifier.padding(top = 8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Button(onClick = { showStatusMenu = true }) {
                        // A known key shows its label, an unknown stored value shows as-is, and a
                        // null status falls through to the placeholder text.
                        Text(PROJECT_STATUS[p.status] ?: p.status ?: "Статус")
                    }
                    DropdownMenu(
                        expanded = showStatusMenu,
                        onDismissRequest = { showStatusMenu = false },
                    ) {
                        // Each entry becomes one menu item, and the stored value is the key, not
                        // the label. The menu closes before the write starts.
                        PROJECT_STATUS.forEach { (key, label) ->
                            DropdownMenuItem(
                                text = { Text(label) },
                                onClick = {
                                    showStatusMenu = false
                                    scope.launch {
                                        // Runs in the coroutine scope remembered by ProjectDetail;
                                        // the button label changes only when the watched query
                                        // reflects the new status.
                                        Db.database.execute(
                                            "UPDATE Project SET status = ? WHERE id = ?",
                                            listOf(key, p.id),
                                        )
                                    }
                                },
                            )
                        }
                    }
                }

                // A null progress counts as 0, and the value is clamped, so 150 shows as 100 and
                // -5 as 0. Dividing by 100f gives the 0..1 fraction the indicator takes, e.g. 40
                // becomes 0.4.
                val progress = (p.progress ?: 0L).coerceIn(0L, 100L)
                Text(
                    "Прогресс: $progress%",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.labelMedium,
                    modifier = Modifier.padding(top = 16.dp),
                )
                LinearProgressIndicator(
                    progress = { progress / 100f },
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(top = 4.dp),
                )

                DetailField("Компания", p.companyName)
                // A contact name that came back as an empty string is passed as null.
                DetailField("Контакт", p.contactName?.takeIf { it.isNotBlank() })
                // The link needs both an id and a non-blank title; a dealId whose Deal row is
                // missing has a null title and falls to the plain field.
                if (p.dealId != null && !p.dealTitle.isNullOrBlank()) {
                    DetailLinkField(
                        label = "Сделка",
                        value = p.dealTitle,
                        onClick = { selectedDealId = p.dealId },
                    )
                } else {
                    DetailField("Сделка", p.dealTitle)
                }
                // Keeps at most the first ten characters of the stored due date; shorter strings
                // pass unchanged.
                DetailField("Срок", p.dueDate?.take(10))
            }
        }
    }

    // Requires a loaded row, so the dialog cannot open before loading and is removed if the row
    // disappears while it is open.
    if (showEdit && p != null) {
        EditProjectDialog(p = p, onDismiss = { showEdit = false })
    }
}

@Composable
private fun EditProjectDialog(p: ProjectDetailRow, onDismiss: () -> Unit) {
    // These remember calls take no key, so the fields are seeded once when the dialog opens and
    // later emissions of the watched row do not overwrite edits in progress.
    var name by remember { mutableStateOf(p.name) }
    // Progress is edited as text; a null stored value starts as "0".
    var progress by remember { mutableStateOf((p.progress ?: 0L).toString()) }
    var companyId by remember { mutableStateOf(p.companyId) }
    var dealId by remember { mutableStateOf(p.dealId) }
    val scope = rememberCoroutineScope()

    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Редактировать проект") },
        text = {
            Column {
                OutlinedTextField(
                    value = name,
                    onValueChange = { name = it },
                    label = { Text("Название") },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth(),
                )
                OutlinedTextField(
                    value = progress,
                    onValueChange = { progress = it },
                    label = { Text("Прогресс (0..100)") },
                    singleLine = true,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(top = 8.dp),
                )
                // The pickers change only this dialog's local state; nothing is written until
                // Save.
                CompanyPicker(
                    companyId = companyId,
                    onChange = { companyId = it },
                    modifier = Modifier.padding(top = 8.dp),
                )
                DealPicker(
                    value = dealId,
                    onChange = { dealId = it },
                    modifier = Modifier.padding(top = 8.dp),
                )
            }
        },
        confirmButton = {
            TextButton(
                enabled = name.isNotBlank(),
                onClick = {
                    scope.launchWrite(onDismiss) {
                        // Text that is empty or not a whole number becomes null, so the column is
                        // set to NULL; "120" becomes 100 and "-3" becomes 0. Save stays disabled
                        // while the name is blank.
                        val progressLong = progress.toLongOrNull()?.coerceIn(0, 100)
                        // All four fields are written together, including unchanged ones, and the
                        // name is trimmed before saving.
                        Db.database.execute(
                            "UPDATE Project SET name = ?, progress = ?, companyId = ?, dealId = ? WHERE id = ?",
                            listOf<Any?>(
                                name.trim(),
                                progressLong,
                                companyId,
                                dealId,
                                p.id,
                            ),
                        )
                    }
                },
            ) { Text("Сохранить") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Отмена") } },
    )
}

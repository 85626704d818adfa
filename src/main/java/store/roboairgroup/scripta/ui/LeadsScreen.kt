/*
 * Shows leads from the local Lead table as a live list that can be searched, filtered by status
 * and sorted, and lets the user change a lead's status or add a new lead. LeadsList watches a
 * SELECT query and maps each row to a LeadRow. On every recomposition it filters and sorts that
 * snapshot in memory. While a lead id is open, it replaces the whole screen with LeadDetail.
 * Status changes pass through confirm before setLeadStatus runs, and NewLeadDialog inserts a row
 * whose status is always NEW.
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
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Badge
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.OutlinedButton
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
import com.brilefen.db.getString
import com.brilefen.db.getStringOptional
import store.roboairgroup.scripta.data.Db

/**
 * Keys are the codes stored in Lead.status and values are the display labels. mapOf keeps
 * insertion order, so this order is also the order of the filter chips and the status menu items.
 * Every lookup falls back to the raw code when a status is not a key here.
 */
internal val LEAD_STATUS = mapOf(
    "NEW" to "Новый", "QUALIFIED" to "Квалифицирован",
    "CONVERTED" to "Конвертирован", "REJECTED" to "Отклонён",
)


@Composable
fun LeadsList(modifier: Modifier = Modifier) {
    val scope = rememberCoroutineScope() // переживает рекомпозицию для записи
    var newLead by remember { mutableStateOf(false) } // диалог «+ Новый лид»
    // null → список; иначе id открытого лида на полноэкранной детали
    var openId by remember { mutableStateOf<String?>(null) }
    // This returns before the watch and the query, filter and sort state are remembered, so those
    // slots are dropped while the detail is shown. Going back to the list starts a new watch and
    // resets search, filter and sort.
    openId?.let { LeadDetail(it, { openId = null }, modifier); return }
    // The remembered watch is built once per stay in composition, not on each recomposition. Until
    // the flow emits, the null initial value shows LoadingHint and returns, so the code below
    // always has a loaded list, which may be empty. The newest-first SQL order is the order that
    // RECENT keeps.
    val leads = remember {
        Db.database.watch(
            "SELECT id, name, email, status FROM Lead ORDER BY createdAt DESC", mapper = {
                LeadRow(
                    id = it.getString("id"), name = it.getStringOptional("name"),
                    email = it.getStringOptional("email"),
                    status = it.getStringOptional("status"),
                )
            },
        )
    }.collectAsStateWithLifecycle(initialValue = null).value
        ?: run { LoadingHint(modifier); return }
    var query by remember { mutableStateOf("") }
    var filter by remember { mutableStateOf<String?>(null) } // null = все
    var sort by remember { mutableStateOf(LeadSort.RECENT) }
    // A lead stays when no filter is set or its status equals the filter exactly, and searchMatch
    // accepts the query against name, email and the status label. For example, filter "QUALIFIED"
    // keeps only rows whose status is "QUALIFIED".
    val visible = leads.filter { lead ->
        (filter == null || lead.status == filter) &&
        searchMatch(query, lead.name, lead.email,
            LEAD_STATUS[lead.status] ?: lead.status)
    }.let { all ->
        when (sort) {
            LeadSort.RECENT -> all
            // The sort key is the lowercased name, else the email, else "". Rows with neither come
            // first. sortedBy is stable, so ties keep the newest-first order. Example: a lead with
            // email "Anna@x" and no name sorts as "anna@x", ahead of "bob".
            LeadSort.NAME -> all.sortedBy { (it.name ?: it.email ?: "").lowercase() }
        }
    }
    Refreshable(modifier) {
    Column(Modifier.fillMaxSize()) {
    // The search bar and chips are hidden only when the table has no leads. When a filter hides
    // every row they stay visible, so the user can clear the filter from the "nothing found" hint.
    if (leads.isNotEmpty()) {
        SearchBar(query, onQueryChange = { query = it }, null, "Поиск лидов")
        Row(Modifier.horizontalScroll(rememberScrollState())
            .padding(horizontal = 12.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            SortMenu(sort, LeadSort.entries.map { it to it.label }) { sort = it }
            FilterChip(selected = filter == null, onClick = { filter = null },
                label = { Text("Все") })
            // Tapping the chip that is already selected sets the filter back to null, the same as
            // "Все".
            LEAD_STATUS.forEach { (code, name) ->
                FilterChip(selected = filter == code,
                    onClick = { filter = if (filter == code) null else code },
                    label = { Text(name) })
            }
        }
    }
    Box(Modifier.weight(1f).fillMaxWidth()) {
    if (leads.isEmpty()) {
        EmptyHint("Пока нет лидов. Нажмите + чтобы добавить.")
    } else if (visible.isEmpty()) {
        EmptyHint("Ничего не найдено.")
    } else {
        LazyColumn(contentPadding = PaddingValues(12.dp)) {
            // Keying by id keeps each row's remembered menu state attached to its own lead when
            // filtering or sorting moves rows.
            items(visible, key = { it.id }) { lead ->
                ListItem(
                    modifier = Modifier.clickable { openId = lead.id },
                    headlineContent = { Text(lead.name ?: lead.email ?: "(без имени)") },
                    supportingContent = { Text(lead.email ?: "") },
                    trailingContent = {
                        var open by remember { mutableStateOf(false) }
                        TextButton(onClick = { open = true }) { Badge { Text(
                            LEAD_STATUS[lead.status] ?: lead.status ?: "?") } }
                        DropdownMenu(expanded = open, onDismissRequest = { open = false }) {
                            // Picking a status does not write directly. It hands confirm a
                            // runMutation that wraps setLeadStatus, and the prompt names the lead
                            // by name, then email, then the first 8 characters of its id.
                            LEAD_STATUS.forEach { (code, name) -> DropdownMenuItem(
                                text = { Text(name) },
                                onClick = {
                                    open = false // смена статуса через диалог подтверждения
                                    confirm(scope, "Перевести «${lead.name ?: lead.email ?: lead.id.take(8)}» в «$name»?",
                                        runMutation { setLeadStatus(lead.id, code) })
                                },
                            ) }
                        }
                    },
                )
            }
        }
    }
    FloatingActionButton(onClick = { newLead = true }, modifier = Modifier.align(Alignment.BottomEnd).padding(16.dp)) { Text("+") }
    }
    }
    }
    // Clearing the flag on dismiss removes the dialog from composition, which discards its typed
    // fields, so the next "+" opens it empty.
    if (newLead) NewLeadDialog { newLead = false }
}

/**
 * Stores the code exactly as given. The code is not checked against LEAD_STATUS, and an id that
 * matches no row changes nothing.
 */
internal suspend fun setLeadStatus(id: String, code: String) {
    Db.database.execute(
        "UPDATE Lead SET status = ? WHERE id = ?",
        listOf(code, id),
    )
}

@Composable
private fun NewLeadDialog(onDismiss: () -> Unit) {
    var name by remember { mutableStateOf("") }
    var email by remember { mutableStateOf("") }
    var phone by remember { mutableStateOf("") }
    // A new lead starts with source "OTHER", and the insert also falls back to OTHER if source is
    // blank.
    var source by remember { mutableStateOf("OTHER") }
    val scope = rememberCoroutineScope()
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Новый лид") },
        text = {
            Column {
                OutlinedTextField(value = name, onValueChange = { name = it }, label = { Text("Имя") }, modifier = Modifier.fillMaxWidth(), singleLine = true)
                OutlinedTextField(value = email, onValueChange = { email = it }, label = { Text("Email") }, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email), modifier = Modifier.fillMaxWidth().padding(top = 8.dp), singleLine = true)
                OutlinedTextField(value = phone, onValueChange = { phone = it }, label = { Text("Телефон") }, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone), modifier = Modifier.fillMaxWidth().padding(top = 8.dp), singleLine = true)
                // Источник лида; по умолчанию OTHER.
                var menu by remember { mutableStateOf(false) }
                Box(Modifier.padding(top = 8.dp)) {
                    OutlinedButton(onClick = { menu = true }, modifier = Modifier.fillMaxWidth()) {
                        // Shows the label for the code, or the raw code when LEAD_SOURCE has no
                        // entry.
                        Text("Источник: " + (LEAD_SOURCE[source] ?: source))
                    }
                    DropdownMenu(expanded = menu, onDismissRequest = { menu = false }) {
                        // Each LEAD_SOURCE entry becomes a menu item. Choosing one stores its
                        // code, not its label, and closes the menu.
                        LEAD_SOURCE.forEach { (code, label) ->
                            DropdownMenuItem(text = { Text(label) },
                                onClick = { source = code; menu = false })
                        }
                    }
                }
            }
        },
        confirmButton = {
            TextButton(
                onClick = {
                    scope.launchWrite(onDismiss) {
                        // Trimmed blank fields are stored as NULL. The id comes from the SQL
                        // uuid() call and the status is fixed to NEW. sourceDetail reads "Добавлен
                        // вручную: " plus the source label when LEAD_SOURCE knows the code, and
                        // plain "Добавлен вручную" otherwise. Because the button is enabled only
                        // when name or email is non-blank, and trimming never empties a non-blank
                        // string, each inserted row has at least one of them.
                        Db.database.execute(
                            "INSERT INTO Lead (id, name, email, phone, source, sourceDetail, status) VALUES (uuid(), ?, ?, ?, ?, ?, 'NEW')",
                            listOf(
                                name.trim().ifBlank { null },
                                email.trim().ifBlank { null },
                                phone.trim().ifBlank { null },
                                source.ifBlank { "OTHER" },
                                LEAD_SOURCE[source]?.let { "Добавлен вручную: $it" }
                                    ?: "Добавлен вручную",
                            ),
                        )
                    }
                },
                enabled = name.isNotBlank() || email.isNotBlank(),
            ) { Text("Создать") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Отмена") } },
    )
}

/*
 * Shows a live contacts list, filters and sorts it in memory, opens a detail view for a tapped
 * row, and offers a dialog that inserts a new contact. ContactsList keeps the selected contact id
 * and swaps the whole screen for ContactDetail while it is set. Rows come from a watched SQL query
 * collected as state, where null means the first result has not arrived yet. The search text and
 * sort order only reorder or hide rows already loaded, while NewContactDialog writes straight to
 * the Contact table through launchWrite and closes itself when the write succeeds.
 */
package store.roboairgroup.scripta.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Contacts
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.FloatingActionButton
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
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.brilefen.db.getString
import com.brilefen.db.getStringOptional
import java.util.UUID
import store.roboairgroup.scripta.data.Db

// Contacts list + detail. UI strings are Russian.

/** Sort key shared by the search list so the header menu can re-sort locally. */
private fun sortKey(row: ContactRow): String = row.name.ifBlank { row.email.orEmpty() }.lowercase()

/**
 * Everything below depends on `selected`: with an id it renders the detail screen, otherwise the
 * list, search, sort and add button.
 */
@Composable
fun ContactsList(modifier: Modifier = Modifier) {
    // Holds the id of the tapped contact, or null while the list is shown; the detail's back
    // action resets it to null.
    var selected by remember { mutableStateOf<String?>(null) }
    // Returning here skips everything below, so the list, its query flow and the dialog are not
    // composed while a detail is open.
    selected?.let {
        ContactDetail(it, onBack = { selected = null }, modifier = modifier)
        return
    }

    var showDialog by remember { mutableStateOf(false) }

    // Wrapped in remember so watch is set up once for this composition rather than on every
    // recomposition. The SQL joins first and last name and trims the result, so firstName "Anna"
    // with a null lastName becomes "Anna". A contact with neither name yields an empty name. The
    // LEFT JOIN keeps contacts that have no company, with company set to null.
    val flow = remember {
        Db.database.watch(
            """
            SELECT ct.id AS id,
                   TRIM(COALESCE(ct.firstName, '') || ' ' || COALESCE(ct.lastName, '')) AS name,
                   ct.email AS email, c.name AS company
              FROM Contact ct
              LEFT JOIN Company c ON c.id = ct.companyId
             ORDER BY ct.firstName COLLATE NOCASE ASC
            """.trimIndent(),
        ) { cur ->
            ContactRow(
                id = cur.getString("id"),
                name = cur.getString("name"),
                email = cur.getStringOptional("email"),
                company = cur.getStringOptional("company"),
            )
        }
    }
    // The null initial value separates "still loading" from "loaded but empty", which take
    // different branches below.
    val rows by flow.collectAsStateWithLifecycle(initialValue = null)
    if (rows == null) {
        LoadingHint(modifier)
        return
    }
    // Search text and sort order live only in this composition; changing them never re-runs the
    // query.
    var query by remember { mutableStateOf("") }
    var sort by remember { mutableStateOf(ContactSort.AZ) }
    // Runs on each recomposition: filter by the search over name, email and company, then re-sort
    // with sortKey. This replaces the SQL's firstName ordering.
    val sorted = rows.orEmpty()
        .filter { searchMatch(query, it.name, it.email, it.company) }
        .let { list ->
            when (sort) {
                // sortKey falls back to the email when the name is blank, and to an empty string
                // when both are missing. Such rows sort first under AZ and last under ZA.
                ContactSort.AZ -> list.sortedBy(::sortKey)
                ContactSort.ZA -> list.sortedByDescending(::sortKey)
            }
        }

    Box(modifier = modifier.fillMaxSize()) {
        // Tests the unfiltered rows, so this hint appears only when the table itself is empty. A
        // search with no hits falls through to the "nothing found" hint instead.
        if (rows.isNullOrEmpty()) {
            EmptyHint("Пока нет контактов. Нажмите + чтобы добавить.", icon = Icons.Filled.Contacts)
        } else {
            Refreshable {
                Column(Modifier.fillMaxSize()) {
                    SearchBar(query, { query = it }, placeholder = "Поиск контактов")
                    Row(Modifier.padding(horizontal = 12.dp)) {
                        // Each enum entry is paired with its label to build the menu items.
                        SortMenu(sort, ContactSort.entries.map { it to it.label }, { sort = it })
                    }
                    if (sorted.isEmpty()) {
                        EmptyHint("Ничего не найдено.")
                    } else {
                        LazyColumn(
                            Modifier.weight(1f),
                            contentPadding = PaddingValues(12.dp),
                        ) {
                            // Keying items by contact id keeps each card's identity stable when
                            // the list is re-sorted or filtered.
                            items(sorted, key = { it.id }) { row ->
                                Card(
                                    modifier = Modifier
                                        .fillMaxWidth()
                                        .padding(vertical = 4.dp)
                                        .clickable { selected = row.id },
                                ) {
                                    Column(Modifier.padding(12.dp)) {
                                        // Title falls back to the email, then to a fixed
                                        // placeholder, when the joined name is blank.
                                        Text(
                                            row.name.ifBlank { row.email ?: "Без имени" },
                                            style = MaterialTheme.typography.titleMedium,
                                            maxLines = 1,
                                            overflow = TextOverflow.Ellipsis,
                                        )
                                        val subtitle = listOfNotNull(row.company, row.email)
                                            .joinToString(" · ")
                                        if (subtitle.isNotBlank()) {
                                            Text(
                                                subtitle,
                                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                                                style = MaterialTheme.typography.bodySmall,
                                            )
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        // Placed inside the Box after the list so it stays drawn above it in the bottom-end
        // corner, including in the empty state.
        FloatingActionButton(
            onClick = { showDialog = true },
            modifier = Modifier
                .align(Alignment.BottomEnd)
                .padding(16.dp),
        ) {
            AddContactIcon()
        }
    }

    // The dialog is composed only while showDialog is true; both its dismiss path and a successful
    // save set it back to false.
    if (showDialog) {
        NewContactDialog(onDismiss = { showDialog = false })
    }
}

/**
 * All field state is remembered inside the dialog, so it is discarded when the dialog leaves
 * composition and a reopened dialog starts blank. Saving is allowed when either name field has
 * text. On failure the dialog stays open with the error message; on success onDismiss closes it.
 */
@Composable
private fun NewContactDialog(onDismiss: () -> Unit) {
    var firstName by remember { mutableStateOf("") }
    var lastName by remember { mutableStateOf("") }
    var position by remember { mutableStateOf("") }
    var email by remember { mutableStateOf("") }
    var phone by remember { mutableStateOf("") }
    var companyId by remember { mutableStateOf<String?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()

    // Only the name fields gate saving; email, phone, position and company may all be empty.
    val canSave = firstName.isNotBlank() || lastName.isNotBlank()

    AlertDialog(
        onDismissRequest = onDismiss,
        title = { NewContactTitle() },
        text = {
            Column {
                OutlinedTextField(
                    value = firstName,
                    onValueChange = { firstName = it },
                    label = { FirstNameLabel() },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth(),
                )
                OutlinedTextField(
                    value = lastName,
                    onValueChange = { lastName = it },
                    label = { LastNameLabel() },
                    singleLine = true,
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(top = 8.dp),
                )
                OutlinedTextField(
                    value = position,
                    onValueChange = { position = it },
                    label = { PositionLabel() },
                    singleLine = true,
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(top = 8.dp),
                )
                OutlinedTextField(
                    value = email,
                    onValueChange = { email = it },
                    label = { EmailLabel() },
                    singleLine = true,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(top = 8.dp),
                )
                OutlinedTextField(
                    value = phone,
                    onValueChange = { phone = it },
                    label = { PhoneLabel() },
                    singleLine = true,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone),
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(top = 8.dp),
                )
                // companyId stays null unless a company is picked, and it is written as-is into
                // the insert.
                CompanyPicker(
                    companyId = companyId,
                    onChange = { companyId = it },
                    modifier = Modifier.padding(top = 8.dp),
                )
                // Shows the message from a failed write; pressing save again clears it before the
                // new attempt.
                error?.let {
                    Text(
                        it,
                        color = MaterialTheme.colorScheme.error,
                        style = MaterialTheme.typography.bodySmall,
                        modifier = Modifier.padding(top = 8.dp),
                    )
                }
            }
        },
        confirmButton = {
            TextButton(
                enabled = canSave,
                onClick = {
                    error = null
                    scope.launchWrite(
                        onDone = onDismiss,
                        onError = { error = it.message ?: "Не удалось создать контакт" },
                    ) {
                        // Each save press generates a fresh random id for the new row.
                        val id = UUID.randomUUID().toString()
                        // Parameters follow the column order in the statement, and other blank
                        // fields are stored as null. Because saving is allowed with only a last
                        // name, firstName "" with lastName "Ivanov" is stored as "—" and "Ivanov",
                        // and the list then shows "— Ivanov".
                        Db.database.execute(
                            "INSERT INTO Contact (id, firstName, lastName, position, email, phone, companyId) VALUES (?, ?, ?, ?, ?, ?, ?)",
                            listOf(
                                id,
                                // Fall back to an em dash when the user leaves the field blank.
                                firstName.trim().ifBlank { "—" },
                                lastName.trim().ifBlank { null },
                                position.trim().ifBlank { null },
                                email.trim().ifBlank { null },
                                phone.trim().ifBlank { null },
                                companyId,
                            ),
                        )
                    }
                },
            ) {
                // Label for the confirm button, which stays disabled until canSave is true.
                NewContactConfirmLabel()
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { NewContactCancelLabel() }
        },
    )
}

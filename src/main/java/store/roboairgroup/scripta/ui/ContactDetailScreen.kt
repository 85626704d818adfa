/*
 * Shows one contact's card with its company and deals, opens either of those as a nested card, and
 * edits the contact in a dialog. Two live queries keyed by contactId feed the card: one gives the
 * contact's fields and company name, the other the contact's deals, most recently updated first.
 * Local flags decide what is drawn. An open company or deal id replaces the whole card, while
 * showEdit adds the dialog on top of it. The dialog copies the row into its own states once.
 * Saving passes those states, together with the original row, to updateContact inside launchWrite.
 */
package store.roboairgroup.scripta.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.HorizontalDivider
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
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.brilefen.db.getDoubleOptional
import com.brilefen.db.getString
import com.brilefen.db.getStringOptional
import store.roboairgroup.scripta.data.Db

/** Карточка контакта: поля, компания (открывает её карточку), сделки контакта и редактирование. */
@Composable
fun ContactDetail(contactId: String, onBack: () -> Unit, modifier: Modifier = Modifier) {
    // System back leaves the card the same way as the top bar's arrow.
    BackHandler(onBack = onBack)
    // The dialog flag is separate from the two ids because the dialog is drawn over the card
    // rather than in its place.
    var showEdit by remember { mutableStateOf(false) }
    var openCompanyId by remember { mutableStateOf<String?>(null) }
    var openDealId by remember { mutableStateOf<String?>(null) }
    // A nested card replaces this screen; its back clears the selection and returns here.
    openCompanyId?.let { CompanyDetail(it, { openCompanyId = null }, modifier); return }
    // The company is checked first. Both ids are never set together, since opening either one
    // replaces the card whose taps set them.
    openDealId?.let { DealDetail(it, { openDealId = null }, modifier); return }

    // Keyed by contactId, so a different contact starts a new watch while the same contact keeps
    // its query.
    val rows by remember(contactId) {
        // name joins first and last name with a space and trims the result. A contact with only a
        // last name gets no leading space, and one with neither gets an empty string. The LEFT
        // JOIN keeps contacts without a company, with company null.
        Db.database.watch(
            """
            SELECT ct.id AS id,
                   TRIM(COALESCE(ct.firstName,'')||' '||COALESCE(ct.lastName,'')) AS name,
                   ct.firstName AS firstName, ct.lastName AS lastName, ct.email AS email,
                   ct.phone AS phone, ct.position AS position, c.name AS company,
                   ct.companyId AS companyId
              FROM Contact ct
              LEFT JOIN Company c ON c.id = ct.companyId
             WHERE ct.id = ?
            """.trimIndent(),
            parameters = listOf(contactId),
        ) { c ->
            ContactDetailRow(
                id = c.getString("id"),
                name = c.getString("name"),
                firstName = c.getStringOptional("firstName"),
                lastName = c.getStringOptional("lastName"),
                email = c.getStringOptional("email"),
                phone = c.getStringOptional("phone"),
                position = c.getStringOptional("position"),
                company = c.getStringOptional("company"),
                companyId = c.getStringOptional("companyId"),
            )
        }
    }.collectAsStateWithLifecycle(emptyList())
    // Empty until the first result, so "not found" shows briefly, as on the other cards.
    val contact = rows.firstOrNull()
    // Also keyed by contactId. It starts empty, so the deals section appears once rows arrive.
    val deals by remember(contactId) {
        Db.database.watch(
            "SELECT id, title, budget, budgetCurrency AS currency FROM Deal WHERE contactId = ? ORDER BY updatedAt DESC",
            parameters = listOf(contactId),
        ) { c -> RelatedDeal(c.getString("id"), c.getString("title"), c.getDoubleOptional("budget"), c.getStringOptional("currency")) }
    }.collectAsStateWithLifecycle(emptyList())

    // The whole card scrolls as one column, so every deal is composed at once rather than lazily.
    Column(modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
        Row(Modifier.padding(4.dp), verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onBack) {
                Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Назад")
            }
            Text("Контакт", style = MaterialTheme.typography.titleLarge)
            Spacer(Modifier.weight(1f))
            // The edit button appears only once the row has loaded, since the dialog fills its
            // fields from that row.
            if (contact != null) {
                IconButton(onClick = { showEdit = true }) {
                    Icon(Icons.Filled.Edit, contentDescription = "Редактировать")
                }
            }
        }
        if (contact == null) {
            Text("Контакт не найден.", modifier = Modifier.padding(16.dp), color = MaterialTheme.colorScheme.onSurfaceVariant)
        } else {
            Column(Modifier.padding(horizontal = 16.dp)) {
                // A contact whose joined name is blank, with both names missing or empty, gets a
                // placeholder title.
                Text(contact.name.ifBlank { "Без имени" }, style = MaterialTheme.typography.headlineSmall)
                DetailField("Должность", contact.position)
                DetailField("Email", contact.email)
                DetailField("Телефон", contact.phone)
                // Without a companyId there is no card to open, so the name shows as a plain field.
                if (contact.companyId != null) {
                    // The join leaves the company name null when companyId points to no Company
                    // row, so the link is shown with a null name.
                    DetailLinkField("Компания", contact.company) { openCompanyId = contact.companyId }
                } else {
                    DetailField("Компания", contact.company)
                }
                // With no deals, the divider and heading are left out entirely.
                if (deals.isNotEmpty()) {
                    HorizontalDivider(Modifier.padding(vertical = 16.dp))
                    Text("Сделки (${deals.size})", style = MaterialTheme.typography.titleSmall)
                    deals.forEach { d ->
                        Row(Modifier.fillMaxWidth().clickable { openDealId = d.id }.padding(vertical = 6.dp), verticalAlignment = Alignment.Top) {
                            Text(d.title, modifier = Modifier.weight(1f), color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.bodyLarge)
                            Text(formatMoney(d.budget, d.currency), color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium)
                        }
                    }
                }
            }
        }
    }

    // Requiring contact again removes the dialog if the watched row goes away while it is open.
    // showEdit stays true, so the dialog returns if the row does.
    if (showEdit && contact != null) {
        EditContactDialog(contact, onDismiss = { showEdit = false })
    }
}

/** Редактирование контакта; поля заполняются из строки один раз, при открытии диалога. */
@Composable
private fun EditContactDialog(contact: ContactDetailRow, onDismiss: () -> Unit) {
    // MutableState objects, not delegates: updateContact takes them as they are.
    val firstName = remember { mutableStateOf(contact.firstName ?: "") }
    val lastName = remember { mutableStateOf(contact.lastName ?: "") }
    val position = remember { mutableStateOf(contact.position ?: "") }
    val email = remember { mutableStateOf(contact.email ?: "") }
    val phone = remember { mutableStateOf(contact.phone ?: "") }
    // companyId keeps null, while the text fields turn null into empty strings.
    val companyId = remember { mutableStateOf(contact.companyId) }
    // The confirm button launches the write on this scope.
    val scope = rememberCoroutineScope()
    // Saving is enabled once either name has a non-blank character. For example, a first name of
    // "Иван" alone is enough, and every other field may stay empty.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Редактировать контакт") },
        confirmButton = {
            TextButton(
                onClick = {
                    scope.launchWrite(onDismiss) {
                        // The original row goes in alongside the edited states, so updateContact
                        // receives both the old and the new values.
                        updateContact(contact, firstName, lastName, position, email, phone, companyId)
                    }
                },
                enabled = firstName.value.isNotBlank() || lastName.value.isNotBlank(),
            ) { Text("Сохранить") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Отмена") } },
        text = {
            Column {
                // Each field writes straight into its own state, so edits survive recomposition
                // until the dialog closes.
                OutlinedTextField(firstName.value, { firstName.value = it }, label = { Text("Имя") }, singleLine = true, modifier = Modifier.fillMaxWidth())
                OutlinedTextField(lastName.value, { lastName.value = it }, label = { Text("Фамилия") }, singleLine = true, modifier = Modifier.fillMaxWidth().padding(top = 8.dp))
                OutlinedTextField(position.value, { position.value = it }, label = { Text("Должность") }, singleLine = true, modifier = Modifier.fillMaxWidth().padding(top = 8.dp))
                // Email and phone only choose the keyboard type; no format is checked here.
                OutlinedTextField(email.value, { email.value = it }, label = { Text("Email") }, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email), singleLine = true, modifier = Modifier.fillMaxWidth().padding(top = 8.dp))
                OutlinedTextField(phone.value, { phone.value = it }, label = { Text("Телефон") }, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone), singleLine = true, modifier = Modifier.fillMaxWidth().padding(top = 8.dp))
                // The picker gets the current id and reports a new one through the trailing
                // lambda.
                CompanyPicker(companyId = companyId.value, modifier = Modifier.padding(top = 8.dp)) { companyId.value = it }
            }
        },
    )
}

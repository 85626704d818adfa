/*
 * Shows one company by id and keeps it current: four watch queries feed the company row, its
 * contacts, its open deals and its projects. Each query result is collected as Compose state, so a
 * write such as the edit dialog's UPDATE re-emits the results and the screen recomposes. Three
 * remembered selection ids let a tap on a related item swap this screen for that item's detail
 * card. When the card's back callback clears the id, the company view is composed again.
 */
package store.roboairgroup.scripta.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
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
import com.brilefen.db.getLongOptional
import com.brilefen.db.getString
import com.brilefen.db.getStringOptional
import java.text.NumberFormat
import java.util.Locale
import store.roboairgroup.scripta.data.Db

/** Экран компании. «Назад» (кнопка и системный жест) вызывает onBack; нажатие на контакт/сделку/проект открывает его карточку. */
@Composable
fun CompanyDetail(companyId: String, onBack: () -> Unit, modifier: Modifier = Modifier) {
  // Registered before the early returns below, so it stays in composition even while a child card
  // is shown; in Compose, a BackHandler composed later takes precedence over this one.
  BackHandler(onBack = onBack)
  var showEdit by remember { mutableStateOf(false) }
  // These ids are checked in the order contact, deal, project, so if more than one were set, the
  // first non-null one wins.
  var selectedContactId by remember { mutableStateOf<String?>(null) }
  var selectedDealId by remember { mutableStateOf<String?>(null) }
  var selectedProjectId by remember { mutableStateOf<String?>(null) }
  // The early return also skips the remember calls below, so the watch flows are dropped while a
  // child card is open and are built again when its id is reset to null.
  selectedContactId?.let { ContactDetail(it, { selectedContactId = null }, modifier); return }
  selectedDealId?.let { DealDetail(it, { selectedDealId = null }, modifier); return }
  selectedProjectId?.let { ProjectDetail(it, { selectedProjectId = null }, modifier); return }
  // The flow is keyed on companyId, so recomposition reuses it and only a new id rebuilds the
  // query. Collection starts from emptyList, so until the first emission r is null and the "not
  // found" text is briefly shown.
  val rows by remember(companyId) {
    Db.database.watch(
      "SELECT id, name, industry, phone, website, address FROM Company WHERE id = ?",
      parameters = listOf(companyId),
    ) { c ->
      CompanyDetailRow(c.getString("id"), c.getString("name"), c.getStringOptional("industry"),
        c.getStringOptional("phone"), c.getStringOptional("website"), c.getStringOptional("address"))
    }
  }.collectAsStateWithLifecycle(emptyList())
  // An empty result, such as a deleted or unknown id, gives null, which hides the edit button and
  // shows the not-found message.
  val r = rows.firstOrNull()
  // Связанные сущности по companyId
  val contacts by remember(companyId) {
    Db.database.watch(
      """SELECT id, TRIM(COALESCE(firstName,'')||' '||COALESCE(lastName,'')) AS name, email
  FROM Contact WHERE companyId = ? ORDER BY firstName COLLATE NOCASE ASC""",
      parameters = listOf(companyId),
    ) { c -> CoContact(c.getString("id"), c.getString("name"), c.getStringOptional("email")) }
  }.collectAsStateWithLifecycle(emptyList())
  val deals by remember(companyId) {
    // Only deals with closedAt NULL are listed, most recently updated first.
    Db.database.watch(
      "SELECT id, title, budget, budgetCurrency AS currency FROM Deal WHERE companyId = ? AND closedAt IS NULL ORDER BY updatedAt DESC",
      parameters = listOf(companyId),
    ) { c -> CoDeal(c.getString("id"), c.getString("title"), c.getDoubleOptional("budget"), c.getStringOptional("currency")) }
  }.collectAsStateWithLifecycle(emptyList())
  val projects by remember(companyId) {
    Db.database.watch(
      "SELECT id, name, progress FROM Project WHERE companyId = ? ORDER BY name COLLATE NOCASE ASC",
      parameters = listOf(companyId),
    ) { c -> CoProject(c.getString("id"), c.getString("name"), c.getLongOptional("progress")) }
  }.collectAsStateWithLifecycle(emptyList())
  Column(modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
    Row(Modifier.padding(4.dp), verticalAlignment = Alignment.CenterVertically) {
      IconButton(onClick = onBack) {
        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Назад")
      }
      Text("Компания", style = MaterialTheme.typography.titleLarge)
      Spacer(Modifier.weight(1f))
      // Editing is offered only once a row exists, since the dialog needs it to pre-fill its
      // fields and to supply the id.
      if (r != null) {
        IconButton(onClick = { showEdit = true }) {
          Icon(Icons.Filled.Edit, contentDescription = "Редактировать")
        }
      }
    }
    if (r == null) {
      Text("Компания не найдена.", modifier = Modifier.padding(16.dp), color = MaterialTheme.colorScheme.onSurfaceVariant)
    } else {
      Column(Modifier.padding(horizontal = 16.dp)) {
        Text(r.name, style = MaterialTheme.typography.headlineSmall)
        DetailField("Отрасль", r.industry)
        DetailField("Телефон", r.phone)
        DetailField("Сайт", r.website)
        DetailField("Адрес", r.address)
        if (contacts.isNotEmpty()) {
          HorizontalDivider(Modifier.padding(vertical = 16.dp))
          Text("Контакты (${contacts.size})", style = MaterialTheme.typography.titleSmall)
          contacts.forEach { c ->
            Column(Modifier.fillMaxWidth().clickable { selectedContactId = c.id }.padding(vertical = 6.dp)) {
              // A blank name falls back to the email, then to a dash. The email line below is
              // shown only when the name is not blank and an email exists, so the email never
              // appears twice.
              Text(c.name.ifBlank { c.email ?: "—" }, color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.bodyLarge)
              if (!c.email.isNullOrBlank() && !c.name.isBlank()) {
                Text(c.email, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
              }
            }
          }
        }
        if (deals.isNotEmpty()) {
          HorizontalDivider(Modifier.padding(vertical = 16.dp))
          Text("Сделки (${deals.size})", style = MaterialTheme.typography.titleSmall)
          deals.forEach { d ->
            Row(Modifier.fillMaxWidth().clickable { selectedDealId = d.id }.padding(vertical = 6.dp), verticalAlignment = Alignment.Top) {
              Text(d.title, modifier = Modifier.weight(1f), color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.bodyLarge)
              Text(formatMoney(d.budget, d.currency), color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium)
            }
          }
        }
        if (projects.isNotEmpty()) {
          HorizontalDivider(Modifier.padding(vertical = 16.dp))
          Text("Проекты (${projects.size})", style = MaterialTheme.typography.titleSmall)
          projects.forEach { pr ->
            Row(Modifier.fillMaxWidth().clickable { selectedProjectId = pr.id }.padding(vertical = 6.dp), verticalAlignment = Alignment.Top) {
              Text(pr.name, modifier = Modifier.weight(1f), color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.bodyLarge)
              // A null progress counts as 0 and the value is clamped to 0..100, so 140 shows
              // "100%" and -5 shows "0%".
              Text("${(pr.progress ?: 0L).coerceIn(0, 100)}%", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium)
            }
          }
        }
      }
    }
  }
  // The dialog receives the row as it was when it was composed. Its fields are remembered without
  // a key, so later database changes do not refresh text that is already open.
  if (showEdit && r != null) {
    EditCompanyDialog(r, onDismiss = { showEdit = false })
  }
}

@Composable
private fun EditCompanyDialog(r: CompanyDetailRow, onDismiss: () -> Unit) {
  // Null optional fields start as empty strings so the text fields always have a value. The save
  // button stays disabled while the name is blank.
  var name by remember { mutableStateOf(r.name) }
  var industry by remember { mutableStateOf(r.industry ?: "") }
  var phone by remember { mutableStateOf(r.phone ?: "") }
  var website by remember { mutableStateOf(r.website ?: "") }
  var address by remember { mutableStateOf(r.address ?: "") }
  // This scope is tied to the dialog's composition and is handed to launchWrite together with
  // onDismiss.
  val scope = rememberCoroutineScope()
  AlertDialog(
    onDismissRequest = onDismiss,
    title = { Text("Редактировать компанию") },
    confirmButton = {
      TextButton(
        onClick = {
          scope.launchWrite(onDismiss) {
            // The name is trimmed, while the other fields are stored unchanged unless blank, in
            // which case they become NULL. For example, "  " for phone is saved as NULL, but "
            // Retail " keeps its spaces. The watch on Company then delivers the new row to the
            // screen.
            Db.database.execute(
              "UPDATE Company SET name = ?, industry = ?, phone = ?, website = ?, address = ? WHERE id = ?",
              listOf(name.trim(), industry.ifBlank { null }, phone.ifBlank { null }, website.ifBlank { null }, address.ifBlank { null }, r.id),
            )
          }
        },
        enabled = name.isNotBlank(),
      ) { Text("Сохранить") }
    },
    dismissButton = { TextButton(onClick = onDismiss) { Text("Отмена") } },
    text = {
      Column {
        OutlinedTextField(name, { name = it }, label = { Text("Название") }, singleLine = true, modifier = Modifier.fillMaxWidth())
        OutlinedTextField(industry, { industry = it }, label = { Text("Отрасль") }, singleLine = true, modifier = Modifier.fillMaxWidth().padding(top = 8.dp))
        OutlinedTextField(phone, { phone = it }, label = { Text("Телефон") }, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone), singleLine = true, modifier = Modifier.fillMaxWidth().padding(top = 8.dp))
        OutlinedTextField(website, { website = it }, label = { Text("Сайт") }, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Uri), singleLine = true, modifier = Modifier.fillMaxWidth().padding(top = 8.dp))
        // The address is the only field without singleLine, so it can take several lines.
        OutlinedTextField(address, { address = it }, label = { Text("Адрес") }, modifier = Modifier.fillMaxWidth().padding(top = 8.dp))
      }
    },
  )
}

/**
 * A null amount counts as 0, and toLong drops the fractional part toward zero, so 1234567.89 is
 * formatted as 1234567. The ru-RU integer format groups the digits with a space-like separator and
 * adds no decimals, and the text from currencySymbol(cur) follows after a space.
 */
internal fun formatMoney(v: Double?, cur: String?): String =
  "${NumberFormat.getIntegerInstance(Locale("ru", "RU")).format((v ?: 0.0).toLong())} ${currencySymbol(cur)}"

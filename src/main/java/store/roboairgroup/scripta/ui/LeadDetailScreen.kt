/*
 * Renders the full-screen card for one lead and runs the writes that edit it, change its status or
 * convert it into a contact plus a deal. LeadDetail watches a single Lead row by id and redraws on
 * every change. Edits and conversion go through dialogs that launch suspend writes on a
 * composition coroutine scope, and the watched query then shows the result with no manual refresh.
 * The status and source maps translate stored keys into labels, and any unknown key is shown raw.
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
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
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
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.brilefen.db.getString
import com.brilefen.db.getStringOptional
import store.roboairgroup.scripta.data.Db
import store.roboairgroup.scripta.data.Session
import java.time.Instant
import java.util.UUID
import kotlinx.coroutines.launch

// Human-readable labels for the predefined lead statuses (keys match the DB).
private val LEAD_STATUS_LABELS = linkedMapOf(
    "NEW" to "Новый",
    "QUALIFIED" to "Квалифицирован",
    "CONVERTED" to "Конвертирован",
    "REJECTED" to "Отклонён",
)

// Lead source keys (DB) → human-readable labels.
val LEAD_SOURCE = mapOf(
    "WEBSITE" to "Сайт",
    "TELEGRAM" to "Телеграм",
    "WHATSAPP" to "WhatsApp",
    "EMAIL" to "Email",
    "PHONE" to "Звонок",
    "SOCIAL" to "Соцсети",
    "ADS" to "Реклама",
    "REFERRAL" to "Рекомендация",
    "OTHER" to "Другой",
)

/**
 * Полноэкранная карточка лида: редактирование, смена статуса и конвертация.
 */
@Composable
fun LeadDetail(leadId: String, onBack: () -> Unit, modifier: Modifier = Modifier) {
    BackHandler(onBack = onBack)
    val scope = rememberCoroutineScope()
    var showEdit by remember { mutableStateOf(false) }
    var showConvert by remember { mutableStateOf(false) }

    // The flow is remembered per leadId, so recomposition reuses the same watch query and only a
    // new id builds a fresh one. Each emission is a list holding zero or one LeadDetailRow.
    val leadFlow = remember(leadId) {
        Db.database.watch(
            "SELECT id, name, email, phone, source, status, message FROM Lead WHERE id = ?",
            listOf(leadId),
        ) { c ->
            LeadDetailRow(c.getString("id"), c.getStringOptional("name"), c.getStringOptional("email"), c.getStringOptional("phone"), c.getStringOptional("source"), c.getStringOptional("status"), c.getStringOptional("message"))
        }
    }
    // The initial value is an empty list, so the first frame before the query emits shows the
    // not-found text. A deleted lead also falls back to that text.
    val lead = leadFlow.collectAsStateWithLifecycle(initialValue = emptyList()).value.firstOrNull()

    Column(modifier = modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
        Row(modifier = Modifier.padding(4.dp), verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onBack) { Icon(Icons.Default.ArrowBack, contentDescription = "Назад") }
            Text("Лид", style = MaterialTheme.typography.titleLarge)
            Spacer(Modifier.weight(1f))
            if (lead != null) {
                IconButton(onClick = { showEdit = true }) { Icon(Icons.Default.Edit, contentDescription = "Редактировать") }
            }
        }
        if (lead == null) {
            Text("Лид не найден.", modifier = Modifier.padding(16.dp), color = MaterialTheme.colorScheme.onSurfaceVariant)
        } else {
            Column(modifier = Modifier.padding(horizontal = 16.dp)) {
                Text(lead.name ?: lead.email ?: "Без имени", style = MaterialTheme.typography.headlineSmall)
                // Tap the status button to pick a new status.
                var menuOpen by remember { mutableStateOf(false) }
                Row(modifier = Modifier.padding(top = 12.dp), verticalAlignment = Alignment.CenterVertically) {
                    // The label is the mapped status label, else the raw stored status, else a
                    // placeholder. An unknown key such as "LOST" is shown as "LOST".
                    Button(onClick = { menuOpen = true }) { Text(LEAD_STATUS_LABELS[lead.status] ?: lead.status ?: "Статус") }
                    DropdownMenu(expanded = menuOpen, onDismissRequest = { menuOpen = false }) {
                        for ((key, label) in LEAD_STATUS_LABELS) {
                            // The menu closes before the write is launched, so it does not stay
                            // open while the coroutine runs. Every predefined key is offered,
                            // including the current status and CONVERTED.
                            DropdownMenuItem(text = { Text(label) }, onClick = { menuOpen = false; scope.launch { updateLeadStatus(key, lead) } })
                        }
                    }
                }
                DetailField("Email", lead.email)
                DetailField("Телефон", lead.phone)
                // A source key missing from LEAD_SOURCE is shown as stored, and a null source
                // hides the row through DetailField.
                DetailField("Источник", lead.source?.let { LEAD_SOURCE[it] ?: it })
                DetailField("Сообщение", lead.message)
                // Conversion is offered only while the status is not CONVERTED. Once convertLead
                // sets that status, the watched row hides this button.
                if (lead.status != "CONVERTED") {
                    Button(onClick = { showConvert = true }, modifier = Modifier.fillMaxWidth().padding(top = 20.dp)) {
                        Text("Конвертировать в сделку")
                    }
                }
            }
        }
    }

    // The dialogs are drawn outside the scrolling Column and only while the row exists. If the
    // lead vanishes, a dialog disappears even though its flag stays true.
    if (showEdit && lead != null) EditLeadDialog(lead) { showEdit = false }
    if (showConvert && lead != null) ConvertLeadDialog(lead) { showConvert = false }
}

// Split a lead's single `name` into a contact's firstName/lastName.
private fun splitName(name: String?): Pair<String, String?> {
    // The name is trimmed first, so "  Ivan  Petrov " becomes "Ivan  Petrov". The first space is
    // at index 4, giving "Ivan" and, after trimming the rest, "Petrov". A null or blank name gives
    // a dash as firstName and a null lastName. A single word becomes the firstName alone.
    val n = name?.trim().orEmpty()
    if (n.isBlank()) return "—" to null
    val i = n.indexOf(' ')
    if (i < 0) return n to null
    return n.substring(0, i) to n.substring(i + 1).trim().takeIf { it.isNotBlank() }
}

/**
 * Конвертировать лид в контакт + сделку: создаёт Contact и Deal в первой стадии
 * воронки по умолчанию, затем помечает лид CONVERTED и привязывает к нему контакт.
 */
internal suspend fun convertLead(lead: LeadDetailRow) {
    // All three lookups run before any write, so a missing pipeline, stage or user throws
    // IllegalStateException through error() and nothing is inserted. The thrown message is what
    // ConvertLeadDialog shows.
    val pipelineId = Db.database.getOptional(
        "SELECT id FROM Pipeline WHERE isDefault = 1 LIMIT 1",
    ) { it.getString("id") } ?: error("Нет воронки продаж. Дождитесь синхронизации и повторите.")
    // The first stage is the one with the lowest "order" value. The column is quoted because ORDER
    // is an SQL keyword.
    val stageId = Db.database.getOptional(
        "SELECT id FROM Stage WHERE pipelineId = ? ORDER BY \"order\" ASC LIMIT 1",
        listOf(pipelineId),
    ) { it.getString("id") } ?: error("В воронке нет стадий. Дождитесь синхронизации и повторите.")
    val userId = Session.userId() ?: error("Не удалось определить пользователя. Войдите заново.")
    // A single ISO-8601 timestamp is reused for stageChangedAt, createdAt and updatedAt, so the
    // three values match exactly.
    val now = Instant.now().toString()

    // 1. Контакт из данных лида.
    val contactId = UUID.randomUUID().toString()
    // The contact id is generated before the inserts because both the Deal row and the Lead update
    // reference it.
    val (first, last) = splitName(lead.name)
    Db.database.execute(
        "INSERT INTO Contact (id, firstName, lastName, email, phone) VALUES (?, ?, ?, ?, ?)",
        listOf(contactId, first, last, lead.email, lead.phone),
    )

    // 2. Сделка в первой стадии воронки по умолчанию, привязанная к контакту.
    val title = lead.name?.trim()?.takeIf { it.isNotBlank() } ?: lead.email ?: "Сделка по лиду"
    // The deal title reuses the trimmed name, else the email, else a fixed title. The currency is
    // always RUB, and the owner is the current session user.
    Db.database.execute(
        """INSERT INTO Deal (id, title, budgetCurrency, stageChangedAt,
                  pipelineId, stageId, ownerId, contactId, createdAt, updatedAt)
VALUES (?, ?, 'RUB', ?, ?, ?, ?, ?, ?, ?)""",
        listOf(UUID.randomUUID().toString(), title, now, pipelineId, stageId, userId, contactId, now, now),
    )

    // 3. Пометить лид конвертированным.
    Db.database.execute("UPDATE Lead SET status = 'CONVERTED', contactId = ? WHERE id = ?", listOf(contactId, lead.id))
}

/** Диалог «Конвертировать лид»: подтверждение и создание контакта и сделки. */
@Composable
private fun ConvertLeadDialog(lead: LeadDetailRow, onDismiss: () -> Unit) {
    // The error holds the text of the last failed attempt and is cleared at the start of each new
    // attempt.
    var error by remember { mutableStateOf<String?>(null) }
    // Set while a conversion runs, so a second tap cannot start another one.
    var busy by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    // The confirm handler sets busy before launching. The error callback passed to launchWrite
    // resets busy and stores the thrown message, falling back to a generic text when the message
    // is null, so the user can retry. Cancel is not disabled while busy.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(enabled = !busy, onClick = {
                error = null
                busy = true
                scope.launchWrite(onDismiss, { busy = false; error = it.message ?: "Не удалось конвертировать лид" }) { convertLead(lead) }
            }) { Text("Конвертировать") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Отмена") } },
        title = { Text("Конвертировать лид") },
        text = {
            Column {
                Text("Будут созданы контакт и сделка из данных лида, а лид помечен «Конвертирован».")
                error?.let { Text(it, modifier = Modifier.padding(top = 8.dp), color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall) }
            }
        },
    )
}

/** Редактирование основных полей лида (имя, email, телефон, сообщение). */
@Composable
private fun EditLeadDialog(lead: LeadDetailRow, onDismiss: () -> Unit) {
    // The fields are seeded from the lead once, when the dialog enters composition. Later changes
    // to the watched row do not overwrite what the user is typing.
    var name by remember { mutableStateOf(lead.name ?: "") }
    var email by remember { mutableStateOf(lead.email ?: "") }
    var phone by remember { mutableStateOf(lead.phone ?: "") }
    var message by remember { mutableStateOf(lead.message ?: "") }
    val scope = rememberCoroutineScope()
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = { scope.launchWrite(onDismiss) { updateLead(lead, name, email, phone, message) } }, enabled = name.isNotBlank() || email.isNotBlank()) { Text("Сохранить") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Отмена") } },
        title = { Text("Редактировать лид") },
        text = {
            Column {
                OutlinedTextField(value = name, onValueChange = { name = it }, modifier = Modifier.fillMaxWidth(), label = { Text("Имя") }, singleLine = true)
                OutlinedTextField(value = email, onValueChange = { email = it }, modifier = Modifier.fillMaxWidth().padding(top = 8.dp), label = { Text("Email") }, singleLine = true, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email))
                OutlinedTextField(value = phone, onValueChange = { phone = it }, modifier = Modifier.fillMaxWidth().padding(top = 8.dp), label = { Text("Телефон") }, singleLine = true, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone))
                OutlinedTextField(value = message, onValueChange = { message = it }, modifier = Modifier.fillMaxWidth().padding(top = 8.dp), label = { Text("Сообщение") })
            }
        },
    )
}

/** Подпись и значение; пустые значения не показываются. */
@Composable
fun DetailField(label: String, value: String?) {
    // A null or blank value hides the whole row, label included, so absent fields take no vertical
    // space.
    if (value.isNullOrBlank()) return
    Column(modifier = Modifier.fillMaxWidth().padding(top = 12.dp)) {
        Text(label, style = MaterialTheme.typography.labelMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
        Text(value, style = MaterialTheme.typography.bodyLarge)
    }
}

/** Как [DetailField], но значение выделено цветом и вся строка кликабельна. */
@Composable
fun DetailLinkField(label: String, value: String?, onClick: () -> Unit) {
    if (value.isNullOrBlank()) return
    // Because clickable comes before padding, the top padding is part of the tappable area. The
    // primary color marks the value as actionable.
    Column(modifier = Modifier.fillMaxWidth().clickable(onClick = onClick).padding(top = 12.dp)) {
        Text(label, style = MaterialTheme.typography.labelMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
        Text(value, style = MaterialTheme.typography.bodyLarge, color = MaterialTheme.colorScheme.primary)
    }
}

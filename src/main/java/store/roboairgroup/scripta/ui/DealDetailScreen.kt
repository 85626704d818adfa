/*
 * Shows one deal from the local database and lets the user change its stage or edit its header
 * fields. DealDetail runs three queries keyed by the deal id and the deal's pipeline, and renders
 * the first row of each result. Stage picks and dialog saves write UPDATEs on Deal and do not
 * change the local display state. Opening the linked project replaces the whole screen until its
 * back action clears openProjectId.
 */
package store.roboairgroup.scripta.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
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
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import com.brilefen.db.getDoubleOptional
import com.brilefen.db.getLongOptional
import com.brilefen.db.getString
import com.brilefen.db.getStringOptional

import java.time.Instant

import kotlinx.coroutines.launch

import store.roboairgroup.scripta.data.Db

// Деталка сделки: бюджет · стадия (свой StageSelector — стадии берутся из
// воронки-пайплайна сделки) · связанный проект с прогрессом · плоские поля
// (компания/контакт/ответственный/ожидаемое закрытие/описание) ·
// редактирование шапки. Клиент только записывает выбранную стадию.

private data class StageOpt(val id: String, val name: String)

/**
 * Composes the deal screen, or the linked project in its place when openProjectId is set.
 */
@Composable
fun DealDetail(
    dealId: String,
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
) {
    /**
     * While this screen is composed, the system back gesture runs the same onBack as the header
     * arrow.
     */
    BackHandler(onBack = onBack)
    val scope = rememberCoroutineScope()
    /**
     * showEdit and openProjectId are remembered before the early return below, so they keep their
     * values while the project view is shown.
     */
    var showEdit by remember { mutableStateOf(false) }
    // Связанный проект открывается на месте деталки; «назад» возвращает к сделке.
    var openProjectId by remember { mutableStateOf<String?>(null) }

    /**
     * Returning here means the queries below leave composition while the project is open and are
     * built again when openProjectId goes back to null.
     */
    openProjectId?.let { id ->
        ProjectDetail(id, onBack = { openProjectId = null }, modifier)
        return
    }

    /**
     * The flow is rebuilt only when dealId changes, and its collection starts from an empty list.
     * Until the first list arrives, d is null and the not-found text is shown. The LEFT JOINs keep
     * the deal even when its stage, company, contact or owner row is missing; those names then
     * come back null. With no contact at all, the contactName expression trims a single space down
     * to an empty string.
     */
    val rawDeal by remember(dealId) {
        Db.database.watch(
            """
            SELECT d.id AS id, d.title AS title, d.budget AS budget,
                   d.budgetCurrency AS currency, d.description AS description,
                   d.expectedCloseAt AS expectedCloseAt, d.stageId AS stageId,
                   d.pipelineId AS pipelineId, s.name AS stageName,
                   c.name AS companyName,
                   TRIM(COALESCE(ct.firstName,'')||' '||COALESCE(ct.lastName,'')) AS contactName,
                   u.name AS ownerName, d.companyId AS companyId, d.contactId AS contactId
              FROM Deal d
              LEFT JOIN Stage s ON s.id = d.stageId
              LEFT JOIN Company c ON c.id = d.companyId
              LEFT JOIN Contact ct ON ct.id = d.contactId
              LEFT JOIN User u ON u.id = d.ownerId
             WHERE d.id = ?
            """.trimIndent(),
            listOf(dealId),
        ) {
            // id and title are read as required columns, and every other column may be null.
            DealDetailRow(
                id = it.getString("id"),
                title = it.getString("title"),
                budget = it.getDoubleOptional("budget"),
                currency = it.getStringOptional("currency"),
                description = it.getStringOptional("description"),
                expectedCloseAt = it.getStringOptional("expectedCloseAt"),
                stageId = it.getStringOptional("stageId"),
                stageName = it.getStringOptional("stageName"),
                pipelineId = it.getStringOptional("pipelineId"),
                companyName = it.getStringOptional("companyName"),
                contactName = it.getStringOptional("contactName"),
                ownerName = it.getStringOptional("ownerName"),
                companyId = it.getStringOptional("companyId"),
                contactId = it.getStringOptional("contactId"),
            )
        }
    }.collectAsStateWithLifecycle(initialValue = emptyList())
    /**
     * The query filters on one id, so an empty list means the deal is not loaded yet or does not
     * exist.
     */
    val d = rawDeal.firstOrNull()

    /**
     * Keyed on the pipeline id, so the stage list is queried again once the deal row arrives or
     * its pipeline changes. Stages come back sorted by their "order" column.
     */
    val rawStages by remember(d?.pipelineId) {
        Db.database.watch(
            "SELECT id, name FROM Stage WHERE pipelineId = ? ORDER BY \"order\" ASC",
            listOf(d?.pipelineId ?: ""),
        ) { StageOpt(it.getString("id"), it.getString("name")) }
    }.collectAsStateWithLifecycle(initialValue = emptyList())

    /**
     * LIMIT 1 means only one project per deal is shown, even if several rows reference this deal.
     */
    val rawProject by remember(dealId) {
        Db.database.watch(
            "SELECT id, name, progress FROM Project WHERE dealId = ? LIMIT 1",
            listOf(dealId),
        ) { ProjectLink(it.getString("id"), it.getString("name"), it.getLongOptional("progress")) }
    }.collectAsStateWithLifecycle(initialValue = emptyList())
    val proj = rawProject.firstOrNull()

    Column(
        modifier = modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 16.dp, vertical = 8.dp),
    ) {
        // The title takes weight 1f, so it gets the space left over and the edit button stays at
        // the row's end.
        Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onBack) { Text("‹", style = MaterialTheme.typography.titleLarge) }
            Spacer(Modifier.width(4.dp))
            Text(
                text = d?.title ?: "Сделка",
                modifier = Modifier.weight(1f),
                style = MaterialTheme.typography.titleLarge,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
            // Editing is offered only once a deal row exists, because the dialog is seeded from
            // it.
            if (d != null) {
                IconButton(onClick = { showEdit = true }) { Text("✎") }
            }
        }

        if (d == null) {
            Text("Сделка не найдена.", color = MaterialTheme.colorScheme.onSurfaceVariant, modifier = Modifier.padding(top = 16.dp))
            // This leaves only the Column lambda; the dialog check after the Column still runs but
            // also requires d.
            return@Column
        }

        // Бюджет — главное, крупно.
        Text(formatMoney(d.budget, d.currency), style = MaterialTheme.typography.titleMedium, color = MaterialTheme.colorScheme.primary, modifier = Modifier.padding(top = 8.dp))

        // The button label comes from the deal query's stageName, not from the picked option.
        StageSelector(
            currentName = d.stageName,
            stages = rawStages,
            onPick = { stageId ->
                scope.launch {
                    // One timestamp in ISO-8601 UTC text is used for both stageChangedAt and
                    // updatedAt, so the two values match.
                    val now = Instant.now().toString()
                    // d is captured when the stage is picked, so the UPDATE targets the deal shown
                    // at that moment.
                    Db.database.execute(
                        "UPDATE Deal SET stageId = ?, stageChangedAt = ?, updatedAt = ? WHERE id = ?",
                        listOf(stageId, now, now, d.id),
                    )
                }
            },
        )

        if (proj != null) {
            // Null progress shows as 0 and values are clamped to 0..100, so 130 displays as "100%"
            // and -5 as "0%".
            DetailLinkField("Проект", "${proj.name} · ${(proj.progress ?: 0).coerceIn(0, 100)}%") { openProjectId = proj.id }
        }
        // Пустые плоские поля сделки не выводим.
        Field("Компания", d.companyName)
        // Blank names are turned into null, so a contact with no name parts produces no field.
        Field("Контакт", d.contactName?.takeIf { it.isNotBlank() })
        Field("Ответственный", d.ownerName)
        // Only the first ten characters are shown; for an ISO-8601 timestamp that is the
        // year-month-day part, and shorter text is shown whole.
        Field("Ожидаемое закрытие", d.expectedCloseAt?.take(10))
        Field("Описание", d.description)
    }

    /**
     * The dialog sits outside the Column, so it is composed even after the not-found branch
     * returns from the Column.
     */
    if (showEdit && d != null) {
        EditDealDialog(deal = d, onDismiss = { showEdit = false })
    }
}

/**
 * The menu lists stages in the order given; an empty list opens a menu with no items. A pick
 * closes the menu before passing the stage id to onPick.
 */
@Composable
private fun StageSelector(
    currentName: String?,
    stages: List<StageOpt>,
    onPick: (String) -> Unit,
) {
    var open by remember { mutableStateOf(false) }
    Row(modifier = Modifier.padding(top = 12.dp), verticalAlignment = Alignment.CenterVertically) {
        Button(onClick = { open = true }) { Text(currentName ?: "Выбрать стадию") }
        DropdownMenu(expanded = open, onDismissRequest = { open = false }) {
            stages.forEach { s ->
                DropdownMenuItem(
                    text = { Text(s.name) },
                    onClick = { open = false; onPick(s.id) },
                )
            }
        }
    }
}

/**
 * Each field is seeded from deal once, by remember with no key, so changes to the deal while the
 * dialog is open do not reset what the user typed.
 */
@Composable
private fun EditDealDialog(deal: DealDetailRow, onDismiss: () -> Unit) {
    val scope = rememberCoroutineScope()
    var title by remember { mutableStateOf(deal.title) }
    // The field starts from the whole budget, without a trailing ".0": 1500.75 or 1500.
    var budget by remember { mutableStateOf(deal.budget?.toBigDecimal()?.stripTrailingZeros()?.toPlainString() ?: "") }
    var description by remember { mutableStateOf(deal.description.orEmpty()) }
    var companyId by remember { mutableStateOf(deal.companyId) }
    var contactId by remember { mutableStateOf(deal.contactId) }

    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(
                enabled = !title.isBlank(),
                onClick = {
                    scope.launchWrite(onDismiss) {
                        // The UPDATE leaves the currency, stage and pipeline columns alone and
                        // sets updatedAt from the same kind of ISO-8601 UTC text as the stage
                        // change.
                        val now = Instant.now().toString()
                        // The budget is read as in the new-deal dialog; text that does not parse
                        // writes a null budget. A blank description is stored as null and the
                        // title is trimmed.
                        Db.database.execute(
                            "UPDATE Deal SET title = ?, budget = ?, description = ?, companyId = ?, contactId = ?, updatedAt = ? WHERE id = ?",
                            listOf(title.trim(), parseBudget(budget), description.trim().takeIf { it.isNotBlank() }, companyId, contactId, now, deal.id),
                        )
                    }
                },
            ) { Text("Сохранить") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Отмена") } },
        title = { Text("Редактировать сделку") },
        text = {
            Column {
                OutlinedTextField(value = title, onValueChange = { title = it }, label = { Text("Название *") }, singleLine = true, modifier = Modifier.fillMaxWidth())
                // KeyboardType.Number only picks the keyboard, so any text can still reach the
                // budget field and is parsed on save.
                OutlinedTextField(value = budget, onValueChange = { budget = it }, label = { Text("Бюджет") }, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number), singleLine = true, modifier = Modifier.fillMaxWidth().padding(top = 8.dp))
                OutlinedTextField(value = description, onValueChange = { description = it }, label = { Text("Описание") }, modifier = Modifier.fillMaxWidth().padding(top = 8.dp))
                // The pickers report a new id through the trailing lambda, which replaces the
                // value the UPDATE will write.
                CompanyPicker(companyId = companyId, modifier = Modifier.padding(top = 8.dp)) { companyId = it }
                ContactPicker(contactId = contactId, modifier = Modifier.padding(top = 8.dp)) { contactId = it }
            }
        },
    )
}

/**
 * Null or blank values compose nothing, so a missing field also leaves no 12.dp top gap.
 */
@Composable
private fun Field(label: String, value: String?) {
    if (value.isNullOrBlank()) return
    Column(modifier = Modifier.fillMaxWidth().padding(top = 12.dp)) {
        Text(label, style = MaterialTheme.typography.labelMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
        Text(value, style = MaterialTheme.typography.bodyLarge)
    }
}

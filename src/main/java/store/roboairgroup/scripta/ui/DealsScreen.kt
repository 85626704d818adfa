/*
 * Lists open deals with search, stage filtering and sorting, and lets the user add a new deal.
 * DealsList watches a SQL query over Deal joined to Stage and Company, then filters and reorders
 * the rows in memory on each recomposition; tapping a card shows DealDetail in place of the list.
 * NewDealDialog collects a title, budget, company and contact, and runs createDeal through
 * launchWrite, passing onDismiss and a callback that shows an error message. createDeal finds the
 * default pipeline and its lowest-ordered stage, then inserts the deal in RUB, using one timestamp
 * for its creation, update and stage-change times.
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
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Sort
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Handshake
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.AssistChip
import androidx.compose.material3.Card
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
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
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.brilefen.db.getDoubleOptional
import com.brilefen.db.getString
import com.brilefen.db.getStringOptional
import store.roboairgroup.scripta.data.Db
import store.roboairgroup.scripta.data.Session
import java.time.Instant
import java.util.UUID

/** Reads a typed budget: spaces (ru-RU grouping too) are dropped and a decimal comma is a point. */
internal fun parseBudget(text: String): Double? =
    text.filterNot { it.isWhitespace() }.replace(',', '.').toDoubleOrNull()

@Composable
fun DealsList(modifier: Modifier = Modifier) {
    // showNew controls the dialog drawn after the list; while openDealId is null the list is
    // shown, otherwise that deal's detail is.
    var showNew by remember { mutableStateOf(false) }
    var openDealId by remember { mutableStateOf<String?>(null) }

    // Drill-down: tapping a deal swaps the list for the detail screen.
    openDealId?.let {
        // onBack clears the id, so the next recomposition shows the list again; the return skips
        // the query and the list entirely.
        DealDetail(dealId = it, onBack = { openDealId = null }, modifier = modifier)
        return
    }

    // Open deals only; the LEFT JOINs keep a deal listed even when its stage
    // or company row is missing.
    val openDeals = remember {
        // remember has no keys, so one watch flow lives as long as this composable; collection
        // starts at null, so null means "no result yet", which is distinct from an empty list.
        Db.database
            .watch(
                """
                SELECT d.id AS id, d.title AS title, d.budget AS budget,
                       d.budgetCurrency AS currency, s.name AS stageName,
                       c.name AS companyName
                  FROM Deal d
                  LEFT JOIN Stage s ON s.id = d.stageId
                  LEFT JOIN Company c ON c.id = d.companyId
                 WHERE d.closedAt IS NULL
                 ORDER BY d.updatedAt DESC
                """.trimIndent(),
            ) { cursor ->
                DealRow(
                    id = cursor.getString("id"),
                    title = cursor.getString("title"),
                    budget = cursor.getDoubleOptional("budget"),
                    currency = cursor.getStringOptional("currency"),
                    stageName = cursor.getStringOptional("stageName"),
                    companyName = cursor.getStringOptional("companyName"),
                )
            }
    }
        .collectAsStateWithLifecycle(null)
        .value

    // Only the first emission is awaited here; an empty result falls through and gets its own
    // empty hint below.
    if (openDeals == null) {
        LoadingHint(modifier)
        return
    }

    var query by remember { mutableStateOf("") }
    var stageFilter by remember { mutableStateOf<String?>(null) }
    var sort by remember { mutableStateOf(DealSort.RECENT) }

    // Chips are the distinct stage names of the open deals, in first-seen updatedAt order; deals
    // without a stage add no chip and appear only under "Все".
    val stageChips = openDeals.mapNotNull { it.stageName }.distinct()
    // The stage match is exact by name; searchMatch gets the query plus title, company and stage
    // name, and each is checked on every recomposition.
    val filtered = openDeals
        .filter { d ->
            (stageFilter == null || d.stageName == stageFilter) &&
                searchMatch(query, d.title, d.companyName, d.stageName)
        }
        .let { list ->
            when (sort) {
                DealSort.RECENT -> list            // query is already ordered by updatedAt DESC
                // A null budget counts as 0.0, so budgets 500, null, 1200 sort as 1200, 500, null;
                // the sort is stable, so ties keep the updatedAt order.
                DealSort.BUDGET -> list.sortedByDescending { it.budget ?: 0.0 }
                // Titles are compared lowercased, so "alpha" and "Beta" sort as alpha, Beta
                // regardless of case.
                DealSort.TITLE -> list.sortedBy { it.title.lowercase() }
            }
        }

    Refreshable(modifier) {
    Column(Modifier.fillMaxSize()) {
        // The search bar and chips appear only when some open deal exists; when only the filter
        // empties the list they stay, so the user can widen the search.
        if (openDeals.isNotEmpty()) {
            SearchBar(query, { query = it }, placeholder = "Поиск сделок")
            Row(
                Modifier
                    .horizontalScroll(rememberScrollState())
                    .padding(horizontal = 12.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                Box {
                    // The menu flag lives inside this Box, so the dropdown anchors to the sort
                    // chip.
                    var sortMenu by remember { mutableStateOf(false) }
                    AssistChip(
                        onClick = { sortMenu = true },
                        label = { Text(sort.label) },
                        leadingIcon = { Icon(Icons.AutoMirrored.Filled.Sort, contentDescription = null) },
                    )
                    DropdownMenu(expanded = sortMenu, onDismissRequest = { sortMenu = false }) {
                        DealSort.entries.forEach { s ->
                            DropdownMenuItem(
                                text = { Text(s.label) },
                                onClick = { sort = s; sortMenu = false },
                            )
                        }
                    }
                }
                // "Все" is selected exactly when no stage filter is set, and tapping it clears the
                // filter.
                FilterChip(
                    selected = stageFilter == null,
                    onClick = { stageFilter = null },
                    label = { Text("Все") },
                )
                // Tapping a selected stage chip again clears the filter, so each chip toggles.
                stageChips.forEach { st ->
                    FilterChip(
                        selected = stageFilter == st,
                        onClick = { stageFilter = if (stageFilter == st) null else st },
                        label = { Text(st) },
                    )
                }
            }
        }
        // weight(1f) gives this Box the height left below the search row; the add button overlays
        // it in all three states, so it stays reachable when the list is empty.
        Box(Modifier.weight(1f).fillMaxWidth()) {
            when {
                // The total-empty check must come before the filtered-empty check; otherwise an
                // empty database would show "Ничего не найдено." instead of the add prompt.
                openDeals.isEmpty() -> EmptyHint(
                    "Пока нет открытых сделок. Нажмите + чтобы добавить.",
                    icon = Icons.Filled.Handshake,
                )
                filtered.isEmpty() -> EmptyHint("Ничего не найдено.")
                else -> LazyColumn(contentPadding = PaddingValues(12.dp)) {
                    // Keying items by deal id keeps each card's identity when sorting or filtering
                    // reorders the list.
                    items(filtered, key = { it.id }) { d ->
                        Card(
                            modifier = Modifier.fillMaxWidth().padding(vertical = 6.dp)
                                .clickable { openDealId = d.id },
                        ) {
                            Row(
                                modifier = Modifier.padding(12.dp).fillMaxWidth(),
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                Column(Modifier.weight(1f)) {
                                    Text(d.title, fontWeight = FontWeight.SemiBold)
                                    Text(
                                        d.stageName ?: "Без стадии",
                                        style = MaterialTheme.typography.bodySmall,
                                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                                    )
                                }
                                // A missing currency falls back to RUB, the same currency
                                // createDeal writes.
                                Text(formatMoney(d.budget, d.currency ?: "RUB"))
                            }
                        }
                    }
                }
            }
            FloatingActionButton(
                onClick = { showNew = true },
                modifier = Modifier.align(Alignment.BottomEnd).padding(16.dp),
            ) { Icon(Icons.Filled.Add, contentDescription = "Новая сделка") }
        }
    }
    }

    // The dialog is composed outside Refreshable, above the list, and closes through the same flag
    // that opened it.
    if (showNew) NewDealDialog(onDismiss = { showNew = false })
}

/**
 * Dialog for a new deal; the deal is created in the default pipeline's first stage.
 */
@Composable
private fun NewDealDialog(onDismiss: () -> Unit) {
    // Field state lives only in this dialog, so closing and reopening it starts from empty fields.
    var title by remember { mutableStateOf("") }
    var budget by remember { mutableStateOf("") }
    var companyId by remember { mutableStateOf<String?>(null) }
    var contactId by remember { mutableStateOf<String?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()

    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Новая сделка") },
        text = {
            Column {
                OutlinedTextField(
                    value = title,
                    onValueChange = { title = it },
                    label = { Text("Название сделки") },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth(),
                )
                OutlinedTextField(
                    value = budget,
                    onValueChange = { budget = it },
                    label = { Text("Бюджет, ₽") },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
                    keyboardOptions = KeyboardOptions(
                        keyboardType = KeyboardType.Number,
                    ),
                )
                CompanyPicker(
                    companyId = companyId,
                    modifier = Modifier.padding(top = 8.dp),
                    onChange = { companyId = it },
                )
                ContactPicker(
                    contactId = contactId,
                    modifier = Modifier.padding(top = 8.dp),
                    onChange = { contactId = it },
                )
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
                enabled = title.isNotBlank(),
                onClick = {
                    error = null
                    scope.launchWrite(onDismiss, { error = it.message ?: "Не удалось создать сделку" }) {
                        // The title is trimmed and the button is enabled only for a non-blank
                        // title; parseBudget turns "1 500,5" into 1500.5, and an unparsable budget
                        // such as "abc" becomes null and is stored as NULL without an error.
                        createDeal(title.trim(), parseBudget(budget), companyId, contactId)
                    }
                },
            ) { Text("Создать") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Отмена") } },
    )
}

/**
 * Each missing precondition throws IllegalStateException with a Russian message, which reaches the
 * dialog through the error callback passed to launchWrite; nothing is inserted until all three
 * checks pass.
 */
private suspend fun createDeal(title: String, budget: Double?, companyId: String?, contactId: String?) {
    // If several pipelines have isDefault = 1, the query has no ORDER BY, so which one is picked
    // is not fixed.
    val pipelineId: String = Db.database.getOptional(
        sql = "SELECT id FROM Pipeline WHERE isDefault = 1 LIMIT 1",
        mapper = { cursor -> cursor.getString("id") },
    ) ?: throw IllegalStateException("Нет воронки продаж. Дождитесь синхронизации и повторите.")
    // "order" is quoted because it is an SQL keyword; ascending order with LIMIT 1 picks the
    // pipeline's first stage.
    val stageId: String = Db.database.getOptional(
        sql = "SELECT id FROM Stage WHERE pipelineId = ? ORDER BY \"order\" ASC LIMIT 1",
        parameters = listOf(pipelineId),
        mapper = { cursor -> cursor.getString("id") },
    ) ?: throw IllegalStateException("В воронке нет стадий. Дождитесь синхронизации и повторите.")
    // The owner comes from the current session; without a user id the deal is not created.
    val ownerId = Session.userId() ?: throw IllegalStateException("Не удалось определить пользователя. Войдите заново.")
    // The id is generated on the client as a random UUID string, so no database round trip is
    // needed to get it.
    val id = UUID.randomUUID().toString()
    // Instant.toString gives an ISO-8601 UTC string; this single value fills stageChangedAt,
    // createdAt and updatedAt, so all three match exactly.
    val now = Instant.now().toString()
    // The eleven parameters follow the column list, skipping budgetCurrency, which is the literal
    // 'RUB'; companyId, contactId and budget may be null.
    Db.database.execute(
        sql = """
            INSERT INTO Deal (id, title, budget, budgetCurrency, stageChangedAt,
                              pipelineId, stageId, ownerId, companyId, contactId, createdAt, updatedAt)
            VALUES (?, ?, ?, 'RUB', ?, ?, ?, ?, ?, ?, ?, ?)
        """.trimIndent(),
        parameters = listOf(id, title, budget, now, pipelineId, stageId, ownerId, companyId, contactId, now, now),
    )
}

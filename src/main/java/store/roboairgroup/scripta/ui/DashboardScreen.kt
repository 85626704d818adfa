/*
 * Builds the overview from two live queries, one for open deals and one for open top-level tasks,
 * and shows a spinner until both have emitted once. Deals are totalled per currency overall and
 * again per stage. A missing currency is taken as RUB and a missing budget counts as zero. Tasks
 * are counted in full, but at most the first ten are listed, each marked overdue by comparing its
 * date to today as text. Every total is recomputed from the latest rows on each recomposition.
 */
package store.roboairgroup.scripta.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.brilefen.db.getDoubleOptional
import com.brilefen.db.getString
import com.brilefen.db.getStringOptional
import java.time.LocalDate
import store.roboairgroup.scripta.data.Db

/** Обзор: открытые сделки (число и сумма по стадиям) и открытые задачи со сроками. */
@Composable
fun DashboardScreen(modifier: Modifier = Modifier) {
    // Open means closedAt is null. The LEFT JOIN keeps deals whose stageId matches no Stage, with
    // stage null.
    val deals by remember {
        Db.database.watch(
            """
            SELECT d.id AS id, d.budget AS budget, d.budgetCurrency AS currency, s.name AS stage
              FROM Deal d
              LEFT JOIN Stage s ON s.id = d.stageId
             WHERE d.closedAt IS NULL
            """.trimIndent(),
        ) { c -> DashboardDeal(c.getString("id"), c.getDoubleOptional("budget"), c.getStringOptional("currency"), c.getStringOptional("stage")) }
    }.collectAsStateWithLifecycle(initialValue = null)
    // Root tasks that are not done; those without a due date come last.
    val tasks by remember {
        // A null status counts as open. On its own, status != 'DONE' would give NULL for such rows
        // and drop them. parentId IS NULL keeps only top-level tasks.
        Db.database.watch(
            """
            SELECT id, title, status, dueDate AS due
              FROM Task
             WHERE (status IS NULL OR status != 'DONE') AND parentId IS NULL
             ORDER BY dueDate IS NULL, dueDate ASC
            """.trimIndent(),
        ) { c -> DashboardTask(c.getString("id"), c.getString("title"), c.getStringOptional("status"), c.getStringOptional("due")) }
    }.collectAsStateWithLifecycle(initialValue = null)

    // The local copies let the null check smart-cast, which delegated state properties cannot.
    val d = deals
    val t = tasks
    // Both queries must have emitted, so deal totals never show while tasks are still loading, or
    // the other way round.
    if (d == null || t == null) {
        LoadingHint(modifier)
        return
    }
    // Dates are compared as yyyy-MM-dd text, so a due date earlier than today is overdue.
    val today = LocalDate.now().toString()

    Column(modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp)) {
        Text("Открытые сделки: ${d.size}", style = MaterialTheme.typography.titleMedium)
        // One total per currency; a deal without a currency counts as RUB, as in the deals list.
        val totals = d.groupBy { it.currency ?: "RUB" }
        // totals is empty only when there are no open deals, and then no total line is drawn.
        if (totals.isNotEmpty()) {
            // For example, deals of 100 RUB, 50 with no currency and 20 USD give two groups, 150
            // RUB and 20 USD. They are joined with " + " in the order each currency first appears.
            Text(
                totals.entries.joinToString(" + ") { (cur, list) -> formatMoney(list.sumOf { it.budget ?: 0.0 }, cur) },
                style = MaterialTheme.typography.headlineSmall,
                modifier = Modifier.padding(top = 4.dp),
            )
        }
        // Stages are listed in the order they first appear in the query result. Deals with no
        // stage gather under one label.
        d.groupBy { it.stage ?: "Без стадии" }.forEach { (stage, list) ->
            Row(Modifier.fillMaxWidth().padding(top = 8.dp), verticalAlignment = Alignment.Top) {
                Text(stage, modifier = Modifier.weight(1f), style = MaterialTheme.typography.bodyLarge)
                // These are the same per-currency sums as the total above, limited to this stage's
                // deals. The deal count comes before them.
                val sums = list.groupBy { it.currency ?: "RUB" }.entries
                    .joinToString(" + ") { (cur, l) -> formatMoney(l.sumOf { it.budget ?: 0.0 }, cur) }
                Text(
                    "${list.size} · $sums",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
        }

        HorizontalDivider(Modifier.padding(vertical = 16.dp))
        Text("Открытые задачи: ${t.size}", style = MaterialTheme.typography.titleMedium)
        // Only the first ten tasks are listed, while the heading counts all of them.
        t.take(10).forEach { task ->
            val due = task.due?.take(10)
            // take(10) keeps the yyyy-MM-dd part when due also carries a time. A task due today is
            // not overdue, because equal strings are not less.
            val overdue = due != null && due < today
            Row(Modifier.fillMaxWidth().padding(top = 8.dp), verticalAlignment = Alignment.Top) {
                Column(Modifier.weight(1f)) {
                    Text(task.title, style = MaterialTheme.typography.bodyLarge)
                    // The status shows its TASK_STATUS label, or the raw value when the map has
                    // none.
                    task.status?.let {
                        Text(
                            TASK_STATUS[it] ?: it,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                }
                // Tasks without a due date show no date column.
                if (due != null) {
                    Column(horizontalAlignment = Alignment.End) {
                        Text(
                            due,
                            color = if (overdue) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.bodyMedium,
                        )
                        if (overdue) {
                            Text("просрочено", color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
                        }
                    }
                }
            }
        }
    }
}


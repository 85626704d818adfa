/*
 * Shows the company list and, after a tap, the chosen company's card in its place. A remembered
 * selected id switches between the two. While it is set, only the card is drawn, and the card's
 * back action clears it. The list comes from a live query whose state is null until the first
 * emission. The search text and sort order are local state, applied in memory on every
 * recomposition: the search filters through searchMatch over name and industry, then the sort
 * orders the result.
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
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Business
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.brilefen.db.getString
import com.brilefen.db.getStringOptional
import store.roboairgroup.scripta.data.Db

/** Список компаний: поиск, сортировка А–Я / Я–А, нажатие открывает карточку компании. */
@Composable
fun CompaniesList(modifier: Modifier = Modifier) {
    // Id of the company whose card replaces the list; null shows the list.
    var selected by remember { mutableStateOf<String?>(null) }
    selected?.let {
        CompanyDetail(it, onBack = { selected = null }, modifier = modifier)
        // Returning here means none of the list code below runs while a card is open.
        return
    }

    // remember keeps one watch across recompositions; without it, each recomposition would start a
    // new query.
    val flow = remember {
        // Each row maps to a CompanyRow, with id and name read as required and industry allowed to
        // be null.
        Db.database.watch(
            "SELECT id, name, industry FROM Company ORDER BY name COLLATE NOCASE ASC",
        ) { c -> CompanyRow(c.getString("id"), c.getString("name"), c.getStringOptional("industry")) }
    }
    // null until the first result, so loading is told apart from an empty table.
    val rows by flow.collectAsStateWithLifecycle(initialValue = null)
    if (rows == null) {
        LoadingHint(modifier)
        return
    }
    var query by remember { mutableStateOf("") }
    // The list starts in A–Я order.
    var sort by remember { mutableStateOf(CompanySort.AZ) }
    // Filtering runs before sorting, and both run again on every recomposition. For example,
    // typing "стр" keeps companies whose name or industry contains it, and only then orders them.
    val sorted = rows.orEmpty()
        .filter { searchMatch(query, it.name, it.industry) }
        .let { list ->
            when (sort) {
                // Lowercasing puts "alpha" before "Beta". Without it, upper-case letters would
                // sort before all lower-case ones.
                CompanySort.AZ -> list.sortedBy { it.name.lowercase() }
                CompanySort.ZA -> list.sortedByDescending { it.name.lowercase() }
            }
        }

    // The empty hint checks the unfiltered rows; a search that matches nothing keeps the search bar.
    Box(modifier.fillMaxSize()) {
        if (rows.isNullOrEmpty()) {
            EmptyHint("Пока нет компаний.", icon = Icons.Filled.Business)
        } else {
            // Only a non-empty list gets pull-to-refresh; the empty hint above does not.
            Refreshable {
                Column(Modifier.fillMaxSize()) {
                    SearchBar(query, { query = it }, placeholder = "Поиск компаний")
                    Row(Modifier.padding(horizontal = 12.dp)) {
                        // Every CompanySort entry is offered with its label, and choosing one
                        // replaces sort.
                        SortMenu(sort, CompanySort.entries.map { it to it.label }) { sort = it }
                    }
                    if (sorted.isEmpty()) {
                        EmptyHint("Ничего не найдено.")
                    } else {
                        // weight(1f) gives the list the height left under the search bar and sort
                        // chip.
                        LazyColumn(Modifier.weight(1f), contentPadding = PaddingValues(12.dp)) {
                            // Keying by id keeps each card's item identity when a new query or
                            // sort moves it. A tap stores that id in selected.
                            items(sorted, key = { it.id }) { row ->
                                Card(
                                    modifier = Modifier
                                        .fillMaxWidth()
                                        .padding(vertical = 4.dp)
                                        .clickable { selected = row.id },
                                ) {
                                    Column(Modifier.padding(12.dp)) {
                                        Text(
                                            row.name,
                                            style = MaterialTheme.typography.titleMedium,
                                            maxLines = 1,
                                            overflow = TextOverflow.Ellipsis,
                                        )
                                        // A null or blank industry draws no second line.
                                        if (!row.industry.isNullOrBlank()) {
                                            Text(
                                                row.industry,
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
    }
}

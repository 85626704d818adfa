/*
 * Searches every section at once and opens the chosen result's card in place of the results. The
 * screen keeps the query and the opened hit. While a hit is set, the card for its type is drawn,
 * and that card's back action clears the hit, returning to the same query. Once the trimmed query
 * reaches two characters, SearchHits reads the titles and subtitles of all six tables through one
 * live query. It filters them in memory with searchMatch and lists the matches grouped by type.
 */
package store.roboairgroup.scripta.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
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

/**
 * Поиск по всем разделам: сделки, контакты, компании, лиды, задачи, проекты.
 * Нажатие на результат открывает его карточку; «назад» из карточки возвращает к результатам.
 */
@Composable
fun GlobalSearchScreen(modifier: Modifier = Modifier) {
    // Both live above the early return, so the query survives opening and closing a card.
    var query by remember { mutableStateOf("") }
    // The hit holds both type and id, since an id alone does not say which card to open.
    var opened by remember { mutableStateOf<SearchHit?>(null) }
    opened?.let { hit ->
        val back = { opened = null }
        // Each branch gives its card the same back action and modifier.
        when (hit.type) {
            EntityType.DEAL -> DealDetail(hit.id, back, modifier)
            EntityType.CONTACT -> ContactDetail(hit.id, back, modifier)
            EntityType.COMPANY -> CompanyDetail(hit.id, back, modifier)
            EntityType.LEAD -> LeadDetail(hit.id, back, modifier)
            EntityType.TASK -> TaskDetail(hit.id, back, modifier)
            EntityType.PROJECT -> ProjectDetail(hit.id, back, modifier)
        }
        return
    }

    Column(modifier.fillMaxSize()) {
        SearchBar(query, { query = it }, placeholder = "Поиск по всем разделам")
        Box(Modifier.weight(1f).fillMaxWidth()) {
            // Fewer than two non-blank characters run no query at all.
            if (query.trim().length < 2) {
                EmptyHint("Введите запрос", icon = Icons.Filled.Search)
            } else {
                // The trimmed query is what searchMatch receives.
                SearchHits(query.trim()) { opened = it }
            }
        }
    }
}

/**
 * One watch over all six tables; the match itself is done in Kotlin with searchMatch, since
 * SQLite's LIKE folds case for ASCII only and would miss Cyrillic. The watch lives only while a
 * query is entered.
 */
@Composable
private fun SearchHits(query: String, onOpen: (SearchHit) -> Unit) {
    // remember has no key, so the watch is created once. Typing further only filters its rows
    // again; the watch is not rebuilt.
    val rows by remember {
        // Every branch yields the same four columns, named by the first SELECT: type, id, title
        // and sub. NULLIF turns a blank contact name into NULL so the mapping below can fall back.
        // A lead without a name already falls back to its email here.
        Db.database.watch(
            """
            SELECT 'DEAL' AS type, d.id AS id, d.title AS title, s.name AS sub
              FROM Deal d LEFT JOIN Stage s ON s.id = d.stageId
            UNION ALL
            SELECT 'CONTACT', id, NULLIF(TRIM(COALESCE(firstName,'')||' '||COALESCE(lastName,'')), ''), email
              FROM Contact
            UNION ALL
            SELECT 'COMPANY', id, name, industry FROM Company
            UNION ALL
            SELECT 'LEAD', id, COALESCE(NULLIF(TRIM(name), ''), email), status FROM Lead
            UNION ALL
            SELECT 'TASK', id, title, status FROM Task
            UNION ALL
            SELECT 'PROJECT', id, name, status FROM Project
            """.trimIndent(),
        ) { c ->
            val type = EntityType.valueOf(c.getString("type"))
            // The type string comes from the SQL literals above, and EntityType.valueOf throws for
            // any that is not a constant name.
            val sub = c.getStringOptional("sub")
            // A contact with neither name gets its email as title and keeps the email as subtitle
            // too. With no email either, the title becomes "Без имени".
            SearchHit(
                type = type,
                id = c.getString("id"),
                // A contact without a name is titled by its email, as in the contacts list.
                title = c.getStringOptional("title")?.takeIf { it.isNotBlank() }
                    ?: (if (type == EntityType.CONTACT) sub else null) ?: "Без имени",
                subtitle = when (type) {
                    // Lead, task and project statuses go through their label maps, falling back to
                    // the raw status. Deal stages, emails and industries pass through unchanged.
                    EntityType.LEAD -> sub?.let { LEAD_STATUS[it] ?: it }
                    EntityType.TASK -> sub?.let { TASK_STATUS[it] ?: it }
                    EntityType.PROJECT -> sub?.let { PROJECT_STATUS[it] ?: it }
                    else -> sub
                },
            )
        }
    }.collectAsStateWithLifecycle(initialValue = null)
    // rows is null until the first emission, so loading shows a spinner rather than "nothing
    // found".
    val all = rows ?: run {
        LoadingHint()
        return
    }
    // Matching checks the shown title and subtitle. A status is found by its label, and by its raw
    // value only where the map has no label.
    val hits = all.filter { searchMatch(query, it.title, it.subtitle) }
    if (hits.isEmpty()) {
        EmptyHint("Ничего не найдено.")
        return
    }
    // Grouped in EntityType order, each group under its label; title order within a group.
    val groups = EntityType.entries.mapNotNull { t ->
        hits.filter { it.type == t }.sortedBy { it.title.lowercase() }.takeIf { it.isNotEmpty() }?.let { t to it }
    }
    // Headers and hits share one lazy list, with each header as an item of its own.
    LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(horizontal = 16.dp, vertical = 8.dp)) {
        // Header keys carry an "h:" prefix, and hit keys combine type name and id. A header never
        // collides with a hit, and the same id in two tables stays distinct.
        groups.forEach { (type, list) ->
            item(key = "h:${type.name}") {
                Text(
                    "${type.label} (${list.size})",
                    style = MaterialTheme.typography.titleSmall,
                    modifier = Modifier.padding(top = 12.dp, bottom = 4.dp),
                )
            }
            items(list, key = { "${it.type.name}:${it.id}" }) { hit ->
                Column(Modifier.fillMaxWidth().clickable { onOpen(hit) }.padding(vertical = 6.dp)) {
                    Text(
                        hit.title,
                        color = MaterialTheme.colorScheme.primary,
                        style = MaterialTheme.typography.bodyLarge,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                    // A blank subtitle draws no second line, such as for a company without an
                    // industry.
                    if (!hit.subtitle.isNullOrBlank()) {
                        Text(
                            hit.subtitle,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                }
            }
        }
    }
}

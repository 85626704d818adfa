/*
 * Shared pieces that the list, card and dashboard screens build on: loading and empty
 * placeholders, a search field and a sort chip, a text predicate for filtering, and small helpers
 * for refresh, writes, currency and timestamps. The composables keep almost no data of their own.
 * Only the sort menu's open flag and the refresh flag live here. The caller passes in the current
 * query or option and gets changes back through a callback. SearchBar and searchMatch are linked
 * only through that caller state: the screen keeps the typed query and filters its rows with
 * searchMatch on every recomposition.
 */
package store.roboairgroup.scripta.ui

import android.util.Log
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Sort
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.AssistChip
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import store.roboairgroup.scripta.data.Db
import java.time.Instant

@Composable
fun LoadingHint(modifier: Modifier = Modifier) {
    // Takes all the space it is given and centres the spinner, so a screen that returns early with
    // only this hint still covers its area.
    Box(modifier.fillMaxSize(), contentAlignment = Alignment.Center) { CircularProgressIndicator() }
}

@Composable
fun EmptyHint(text: String, icon: ImageVector? = null) {
    Column(
        Modifier.fillMaxSize().padding(24.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // With no icon only the text is drawn. The bottom padding sits inside the 48.dp size, so
        // the glyph itself is drawn in a 48 by 40 area.
        icon?.let {
            Icon(
                it,
                contentDescription = null,
                tint = MaterialTheme.colorScheme.onSurfaceVariant,
                modifier = Modifier.size(48.dp).padding(bottom = 8.dp),
            )
        }
        // Centring matters for hints that wrap onto several lines.
        Text(text, color = MaterialTheme.colorScheme.onSurfaceVariant, textAlign = TextAlign.Center)
    }
}

@Composable
fun SearchBar(
    query: String,
    onQueryChange: (String) -> Unit,
    icon: ImageVector? = null,
    placeholder: String = "Поиск",
) {
    // The field is fully controlled. It shows query, and its text changes only when the caller
    // feeds the new value back through onQueryChange.
    OutlinedTextField(
        value = query,
        onValueChange = onQueryChange,
        modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 8.dp),
        singleLine = true,
        placeholder = { Text(placeholder) },
        leadingIcon = { Icon(icon ?: Icons.Filled.Search, contentDescription = null) },
        // The clear button shows only while there is something to clear.
        trailingIcon = if (query.isEmpty()) null else {
            { IconButton(onClick = { onQueryChange("") }) { Text("✕") } }
        },
    )
}

/** A chip showing the current option's label; tapping it opens a menu of all options. */
@Composable
fun <T> SortMenu(current: T, options: List<Pair<T, String>>, onSelect: (T) -> Unit) {
    // Only the menu's expanded flag is kept here; the selected value belongs to the caller.
    var open by remember { mutableStateOf(false) }
    Box {
        // The label is the text paired with current. If current is not among the options, its
        // toString() is shown instead, such as an enum constant's name.
        AssistChip(
            onClick = { open = true },
            label = { Text(options.firstOrNull { it.first == current }?.second ?: current.toString()) },
            leadingIcon = { Icon(Icons.AutoMirrored.Filled.Sort, contentDescription = null) },
        )
        // Choosing an item closes the menu and reports the value. Dismissing the menu reports
        // nothing.
        DropdownMenu(expanded = open, onDismissRequest = { open = false }) {
            options.forEach { (value, label) ->
                DropdownMenuItem(text = { Text(label) }, onClick = { open = false; onSelect(value) })
            }
        }
    }
}

/** A blank query matches everything; else the trimmed query is a case-insensitive substring of a field. */
fun searchMatch(query: String, vararg fields: String?): Boolean {
    // Only the query is trimmed, not the fields. For example, " acme " becomes "acme" and matches
    // a name "Acme Ltd".
    val q = query.trim()
    if (q.isEmpty()) return true
    // Null fields are skipped, so a row whose fields are all null matches only a blank query.
    return fields.any { it != null && it.contains(q, ignoreCase = true) }
}

/** Pull to refresh: reconnects the sync, which downloads the server rows again. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun Refreshable(modifier: Modifier = Modifier, content: @Composable () -> Unit) {
    // The refresh runs on the composition's scope, so it is cancelled if this box leaves the
    // screen.
    val scope = rememberCoroutineScope()
    // The flag is set inside the coroutine and cleared in finally, so the indicator stays on for
    // the whole reconnect, whether it succeeds or fails.
    var refreshing by remember { mutableStateOf(false) }
    PullToRefreshBox(
        isRefreshing = refreshing,
        onRefresh = {
            scope.launch {
                refreshing = true
                try {
                    Db.reconnect()
                } catch (e: Exception) {
                    // A failed reconnect is only logged, and the rows already shown stay as they
                    // are.
                    Log.e("scripta.sync", "reconnect failed", e)
                } finally {
                    refreshing = false
                }
            }
        },
        modifier = modifier,
    ) { content() }
}

/** Wraps a write for confirm(): an Exception is logged, as launchWrite does, and not rethrown. */
fun runMutation(block: suspend () -> Unit): suspend () -> Unit = {
    try {
        // The returned lambda runs block only when it is invoked; calling runMutation itself does
        // nothing yet.
        block()
    } catch (e: Exception) {
        Log.e("scripta.write", "mutation failed", e)
    }
}

/**
 * A null code is shown as the rouble sign, matching the dashboard's RUB default for deals without
 * a currency. An unknown code is shown as is, so "GBP" stays "GBP".
 */
fun currencySymbol(code: String?): String = when (code) {
    null, "RUB" -> "₽"
    "USD" -> "$"
    "EUR" -> "€"
    "KZT" -> "₸"
    else -> code
}

/** The current instant as ISO-8601 UTC, the format the tables' timestamps use. */
fun nowIso(): String = Instant.now().toString()

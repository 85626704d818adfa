package store.roboairgroup.scripta.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.brilefen.db.getString
import com.brilefen.db.getStringOptional
import store.roboairgroup.scripta.data.Db

@Composable
fun CompanyPicker(companyId: String?, modifier: Modifier = Modifier, onChange: (String?) -> Unit) =
    RowPicker("Компания", "SELECT id, name FROM Company ORDER BY name COLLATE NOCASE", companyId, modifier, onChange)

@Composable
fun ContactPicker(contactId: String?, modifier: Modifier = Modifier, onChange: (String?) -> Unit) =
    RowPicker(
        "Контакт",
        """
        SELECT id, TRIM(COALESCE(firstName, '') || ' ' || COALESCE(lastName, '')) AS name
          FROM Contact ORDER BY name COLLATE NOCASE
        """.trimIndent(),
        contactId, modifier, onChange,
    )

@Composable
fun DealPicker(value: String?, modifier: Modifier = Modifier, onChange: (String?) -> Unit) =
    RowPicker("Сделка", "SELECT id, title AS name FROM Deal ORDER BY title COLLATE NOCASE", value, modifier, onChange)

@Composable
fun ProjectPicker(selectedId: String?, modifier: Modifier = Modifier, onSelected: (String?) -> Unit) =
    RowPicker("Проект", "SELECT id, name FROM Project ORDER BY name COLLATE NOCASE", selectedId, modifier, onSelected)

/**
 * A button "label: current name" opening a menu of "— нет —" (null) and the (id, name) rows of sql.
 * An id not among the rows (not yet synced) shows as "—".
 */
@Composable
private fun RowPicker(
    label: String,
    sql: String,
    selectedId: String?,
    modifier: Modifier,
    onChange: (String?) -> Unit,
) {
    val rows by remember(sql) {
        Db.database.watch(sql) { it.getString("id") to it.getStringOptional("name").orEmpty() }
    }.collectAsStateWithLifecycle(emptyList())
    var open by remember { mutableStateOf(false) }
    val current = rows.firstOrNull { it.first == selectedId }?.second?.ifBlank { null }

    Box(modifier.fillMaxWidth()) {
        OutlinedButton(onClick = { open = true }, modifier = Modifier.fillMaxWidth()) {
            Text("$label: ${current ?: "—"}", maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
        DropdownMenu(expanded = open, onDismissRequest = { open = false }) {
            DropdownMenuItem(text = { Text("— нет —") }, onClick = { open = false; onChange(null) })
            rows.forEach { (id, name) ->
                DropdownMenuItem(
                    text = { Text(name.ifBlank { "(без названия)" }) },
                    onClick = { open = false; onChange(id) },
                )
            }
        }
    }
}

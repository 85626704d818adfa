package store.roboairgroup.scripta.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import store.roboairgroup.scripta.data.Db

/** Небольшая отметка в верхней панели: состояние синхронизации локальной БД. */
@Composable
fun SyncStatusIndicator() {
    val s by Db.database.currentStatus.collectAsStateWithLifecycle()
    // An error wins over activity, and activity over a plain connection.
    val colors = MaterialTheme.colorScheme
    val (mark, state, color) = when {
        s.lastError != null -> Triple("⚠", "ошибка", colors.error)
        s.uploading || s.downloading || s.connecting -> Triple("⟳", "синхронизация", colors.onSurfaceVariant)
        s.connected -> Triple("●", "подключено", colors.primary)
        else -> Triple("○", "нет связи", colors.onSurfaceVariant)
    }
    Text(
        mark,
        color = color,
        style = MaterialTheme.typography.titleMedium,
        modifier = Modifier
            .padding(horizontal = 8.dp)
            .semantics { contentDescription = "Синхронизация: $state" },
    )
}

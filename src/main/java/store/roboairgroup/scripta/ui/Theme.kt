package store.roboairgroup.scripta.ui

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.Typography
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import store.roboairgroup.scripta.R

private val Inter = FontFamily(Font(R.font.inter))

// Body styles (and so the default text style) use Inter; titles keep the Material defaults.
private val AppTypography = Typography().let { t ->
    t.copy(
        bodyLarge = t.bodyLarge.copy(fontFamily = Inter),
        bodyMedium = t.bodyMedium.copy(fontFamily = Inter),
        bodySmall = t.bodySmall.copy(fontFamily = Inter),
    )
}

@Composable
fun ScriptaTheme(content: @Composable () -> Unit) {
    val bg = colorResource(R.color.window_bg)
    MaterialTheme(
        colorScheme = lightColorScheme(background = bg, surface = bg),
        typography = AppTypography,
    ) {
        Surface(Modifier.fillMaxSize(), color = bg) {
            content()
            // Composed after the content, so the confirm dialog overlays whatever screen is shown.
            ConfirmHost()
        }
    }
}

/** The pending confirmation: one at a time; a new confirm() replaces an unanswered one. */
private class PendingConfirm(val text: String, val scope: CoroutineScope, val action: suspend () -> Unit)

private val pendingConfirm = mutableStateOf<PendingConfirm?>(null)

/**
 * Asks "text" in a dialog hosted by ScriptaTheme; on "Да" launches action in scope. Callable from a
 * click handler (not composable). Wrap the action in runMutation so a failure is logged.
 */
fun confirm(scope: CoroutineScope, text: String, action: suspend () -> Unit) {
    pendingConfirm.value = PendingConfirm(text, scope, action)
}

@Composable
private fun ConfirmHost() {
    val p = pendingConfirm.value ?: return
    AlertDialog(
        onDismissRequest = { pendingConfirm.value = null },
        text = { Text(p.text) },
        confirmButton = {
            TextButton(onClick = {
                pendingConfirm.value = null
                p.scope.launch { p.action() }
            }) { Text("Да") }
        },
        dismissButton = { TextButton(onClick = { pendingConfirm.value = null }) { Text("Отмена") } },
    )
}

/*
 * Draws a "save" text button that, on click, launches a coroutine in the given scope to write the
 * four edit-field states to the lead's row, then calls onDone.
 */
package store.roboairgroup.scripta.ui

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
private fun EditLeadSaveButton(
    scope: CoroutineScope,
    onDone: () -> Unit,
    row: LeadDetailRow,
    nameState: MutableState<String>,
    emailState: MutableState<String>,
    phoneState: MutableState<String>,
    messageState: MutableState<String>
): Unit {
    TextButton(onClick = {
        scope.launch {
            updateLeadFromEditDialog(
                lead = row,
                nameState = nameState,
                emailState = emailState,
                phoneState = phoneState,
                messageState = messageState
            )
            // onDone runs only after the UPDATE returns, so if that call throws, the coroutine
            // fails and onDone is skipped.
            onDone()
        }
    }) { Text("Сохранить", color = ScriptaPalette.info) }
}

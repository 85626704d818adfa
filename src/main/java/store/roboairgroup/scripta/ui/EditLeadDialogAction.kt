package store.roboairgroup.scripta.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import store.roboairgroup.scripta.data.Db

/** Сохраняет поля лида из диалога редактирования; пустые значения записываются как NULL. */
internal suspend fun updateLeadFromEditDialog(
    lead: LeadDetailRow,
    nameState: MutableState<String>,
    emailState: MutableState<String>,
    phoneState: MutableState<String>,
    messageState: MutableState<String>,
) {
    // Every column is written, so a field cleared in the dialog becomes NULL. Whitespace-only
    // input also becomes NULL. An id with no matching row changes nothing.
    Db.database.execute(
        "UPDATE Lead SET name = ?, email = ?, phone = ?, message = ? WHERE id = ?",
        listOf<Any?>(
            nameState.value.trim().ifBlank { null },
            emailState.value.trim().ifBlank { null },
            phoneState.value.trim().ifBlank { null },
            messageState.value.trim().ifBlank { null },
            lead.id,
        ),
    )
}

/** The edit dialog's form of the same UPDATE, with the field values as plain strings. */
internal suspend fun updateLead(lead: LeadDetailRow, name: String, email: String, phone: String, message: String) =
    updateLeadFromEditDialog(lead, mutableStateOf(name), mutableStateOf(email), mutableStateOf(phone), mutableStateOf(message))

/*
 * Writes a contact's edited form fields back to the Contact table with one UPDATE statement. It
 * reads the current values from the Compose state holders passed in. The row is found by the id of
 * the given contact.
 */
package store.roboairgroup.scripta.ui

import androidx.compose.runtime.MutableState
import store.roboairgroup.scripta.data.Db

/** Сохраняет изменения контакта; пустые после trim поля записываются как NULL. */
suspend fun updateContact(
    contact: ContactDetailRow,
    firstName: MutableState<String>,
    lastName: MutableState<String>,
    position: MutableState<String>,
    email: MutableState<String>,
    phone: MutableState<String>,
    companyId: MutableState<String?>,
) {
    // Values bind to the ? marks in order, with contact.id last for the WHERE clause. companyId is
    // bound as given, without trimming, unlike the text fields.
    Db.database.execute(
        "UPDATE Contact SET firstName = ?, lastName = ?, position = ?, email = ?, phone = ?, companyId = ? WHERE id = ?",
        listOf(
            firstName.value.trim().ifBlank { null },
            lastName.value.trim().ifBlank { null },
            position.value.trim().ifBlank { null },
            email.value.trim().ifBlank { null },
            phone.value.trim().ifBlank { null },
            companyId.value,
            contact.id,
        ),
    )
}

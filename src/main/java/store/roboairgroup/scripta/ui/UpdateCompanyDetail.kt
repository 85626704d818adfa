/*
 * Writes the current text of five Compose states back to the Company row whose id matches the
 * given company, as one suspending update.
 */
package store.roboairgroup.scripta.ui

import androidx.compose.runtime.MutableState
import store.roboairgroup.scripta.data.Db

// Saves the edited company; blank optional fields are stored as NULL.
suspend fun updateCompanyDetail(
  company: CompanyDetailRow,
  name: MutableState<String>,
  industry: MutableState<String>,
  phone: MutableState<String>,
  website: MutableState<String>,
  address: MutableState<String>,
) {
  // Values bind to the placeholders by position, with id last; a blank name is still written,
  // unlike the optional fields.
  Db.database.execute(
    "UPDATE Company SET name = ?, industry = ?, phone = ?, website = ?, address = ? WHERE id = ?",
    listOf(
      name.value.trim(),
      industry.value.trim().ifBlank { null },
      phone.value.trim().ifBlank { null },
      website.value.trim().ifBlank { null },
      address.value.trim().ifBlank { null },
      company.id
    )
  )
}

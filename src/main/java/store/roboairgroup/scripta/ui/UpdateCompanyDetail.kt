package store.roboairgroup.scripta.ui

import androidx.compose.runtime.MutableState
import store.roboairgroup.scripta.data.Db

// Saves the edited company; blank optional fields are stored as NULL.
suspend fun updateCompanyDetail(
  company: CompanyDetailRow,
  nameDelegate: MutableState<String>,
  industryDelegate: MutableState<String>,
  phoneDelegate: MutableState<String>,
  websiteDelegate: MutableState<String>,
  addressDelegate: MutableState<String>,
) {
  // Values bind to placeholders in order, so this list must follow the SET columns with id last.
  // The name is trimmed but never turned into NULL, even when blank.
  Db.database.execute(
    "UPDATE Company SET name = ?, industry = ?, phone = ?, website = ?, address = ? WHERE id = ?",
    listOf(
      nameDelegate.value.trim(),
      industryDelegate.value.trim().ifBlank { null },
      phoneDelegate.value.trim().ifBlank { null },
      websiteDelegate.value.trim().ifBlank { null },
      addressDelegate.value.trim().ifBlank { null },
      company.id
    )
  )
}

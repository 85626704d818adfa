package store.roboairgroup.scripta.ui

/** Полная карточка контакта для detail-view. */
data class ContactDetailRow(
    val id: String,
    val name: String,
    val firstName: String?,
    val lastName: String?,
    val email: String?,
    val phone: String?,
    val position: String?,
    val company: String?,
    val companyId: String?,
)

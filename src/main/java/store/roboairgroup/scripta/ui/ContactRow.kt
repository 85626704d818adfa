package store.roboairgroup.scripta.ui

/** Элемент списка контактов. */
data class ContactRow(
    val id: String,
    val name: String,
    val email: String?,
    val company: String?,
)

package store.roboairgroup.scripta.ui

/**
 * Budget and currency are separately nullable, so either can be absent on its own.
 */
private data class RelatedDeal(
    val id: String,
    val title: String,
    val budget: Double?,
    val currency: String?
)

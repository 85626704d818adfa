/*
 * Immutable deal record; budget and currency may each be null.
 */
package store.roboairgroup.scripta.ui

data class RelatedDeal(
    val id: String,
    val title: String,
    val budget: Double?,
    val currency: String?
)

/*
 * Dashboard deal entry; budget, currency and stage may be null.
 */
package store.roboairgroup.scripta.ui

data class DashboardDeal(
    val id: String,
    val budget: Double?,
    val currency: String?,
    val stage: String?,
)

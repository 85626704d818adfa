/*
 * A compact deal row where id and title are required and the other fields are nullable.
 */
package store.roboairgroup.scripta.ui

data class DealRow(
    val id: String,
    val title: String,
    val budget: Double?,
    val currency: String?,
    val stageName: String?,
    val companyName: String?,
)

/*
 * Immutable search result tagged by EntityType; only subtitle may be null.
 */
package store.roboairgroup.scripta.ui

data class SearchHit(
    val type: EntityType,
    val id: String,
    val title: String,
    val subtitle: String?
)

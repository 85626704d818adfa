/*
 * Three deal sort orders, each with a Russian display label.
 */
package store.roboairgroup.scripta.ui

enum class DealSort(val label: String) {
    RECENT("Сначала свежие"),
    BUDGET("По бюджету"),
    TITLE("По названию"),
}

/*
 * Names two lead orderings, each carrying a fixed Russian label string.
 */
package store.roboairgroup.scripta.ui

enum class LeadSort(val label: String) {
    RECENT("Сначала свежие"),
    NAME("По имени");
}

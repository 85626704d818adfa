/*
 * Two contact sort orders, each with a label for display.
 */
package store.roboairgroup.scripta.ui

enum class ContactSort(val label: String) {
    AZ("А–Я"),
    ZA("Я–А"),
}

/*
 * Names two company sort orders, each with its own label string.
 */
package store.roboairgroup.scripta.ui

enum class CompanySort(val label: String) { AZ("А–Я"), ZA("Я–А") }

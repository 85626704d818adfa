/*
 * Holds one company's id and name, with an industry that may be null.
 */
package store.roboairgroup.scripta.ui

data class CompanyRow(
  val id: String,
  val name: String,
  val industry: String?
)

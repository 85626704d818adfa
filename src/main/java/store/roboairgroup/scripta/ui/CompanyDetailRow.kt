/*
 * Bundles a company's id and name with four nullable text details.
 */
package store.roboairgroup.scripta.ui

data class CompanyDetailRow(
 val id:String, val name:String, val industry:String?, val phone:String?, val website:String?, val address:String?)

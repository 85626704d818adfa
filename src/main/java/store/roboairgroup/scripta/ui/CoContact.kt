/*
 * Carries one contact's id, name and optional email as a value.
 */
package store.roboairgroup.scripta.ui

data class CoContact(val id:String,val name:String,val email:String?)

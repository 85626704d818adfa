/*
 * Holds one deal's id and title, with budget and currency possibly null.
 */
package store.roboairgroup.scripta.ui

data class CoDeal(val id:String,val title:String,val budget:Double?,val currency:String?)

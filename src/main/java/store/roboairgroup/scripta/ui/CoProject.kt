/*
 * Holds a project's id and name, plus a progress number that may be null.
 */
package store.roboairgroup.scripta.ui

data class CoProject(val id:String,val name:String,val progress:Long?)

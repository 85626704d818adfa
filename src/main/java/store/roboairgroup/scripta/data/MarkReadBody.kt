/*
 * JSON body with an optional id; an omitted id decodes to null.
 */
package store.roboairgroup.scripta.data

import kotlinx.serialization.Serializable

@Serializable
data class MarkReadBody(
    val id: String? = null
)

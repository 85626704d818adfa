/*
 * Login reply; any field missing from the JSON decodes to false or null.
 */
package store.roboairgroup.scripta.data

import kotlinx.serialization.Serializable

@Serializable
data class LoginResponse(
    val ok: Boolean = false,
    val token: String? = null,
    val error: String? = null
)

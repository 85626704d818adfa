/*
 * Serializable JSON body carrying the email and password credentials for login.
 */
package store.roboairgroup.scripta.data

import kotlinx.serialization.Serializable

@Serializable
data class LoginRequest(
    val email: String,
    val password: String
)

/*
 * Holds a single token string decoded through kotlinx.serialization.
 */
package store.roboairgroup.scripta.data

import kotlinx.serialization.Serializable

@Serializable data class TokenResponse(val token: String)

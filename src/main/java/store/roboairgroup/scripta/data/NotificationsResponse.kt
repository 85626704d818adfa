/*
 * Decoded notifications reply, where missing fields default to false, zero or empty.
 */
package store.roboairgroup.scripta.data

import kotlinx.serialization.Serializable

@Serializable
data class NotificationsResponse(val ok: Boolean = false, val unread: Int = 0, val items: List<NotificationItem> = emptyList())

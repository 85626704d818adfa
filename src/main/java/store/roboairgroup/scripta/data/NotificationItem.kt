package store.roboairgroup.scripta.data

import kotlinx.serialization.Serializable

/** Строка уведомления (контракт {id,title,body,link,isRead,createdAt} десктоп-API). */
@Serializable
data class NotificationItem(
    val id: String,
    val title: String,
    val body: String? = null,
    val link: String? = null,
    val isRead: Boolean = false,
    val createdAt: String,
)

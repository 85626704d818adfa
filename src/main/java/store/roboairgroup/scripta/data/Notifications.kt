package store.roboairgroup.scripta.data

import io.ktor.client.call.body
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType

/**
 * Доменный репозиторий уведомлений Desktop HTTP API.
 *
 * Ошибки сети НЕ пробрасываем: список уведомлений — best-effort, сбой не роняет UI.
 */
object Notifications {

    /** @return число непрочитанных + список; без токена или при сбое — 0 и пустой список. */
    suspend fun fetch(): Pair<Int, List<NotificationItem>> {
        // Without a session token no request is sent, so callers can't tell this apart from a
        // failed fetch.
        val token = Session.token() ?: return 0 to emptyList()
        return try {
            val r = http.get(Config.NOTIFICATIONS_URL) {
                header("Authorization", "Bearer $token")
            }.body<NotificationsResponse>()
            r.unread to r.items
        } catch (e: Exception) {
            // Any failure, including a body that doesn't parse as NotificationsResponse, gives the
            // same result as having no token.
            0 to emptyList()
        }
    }

    /** Пометить одно прочитанным (best-effort: сбой глушим). */
    suspend fun markRead(id: String) {
        val token = Session.token() ?: return
        try {
            // Same path as fetch; the POST method with a JSON body is what marks one item read.
            http.post(Config.NOTIFICATIONS_URL) {
                header("Authorization", "Bearer $token")
                contentType(ContentType.Application.Json)
                setBody(MarkReadBody(id))
            }
        } catch (e: Exception) { /* best-effort */ }
    }
}

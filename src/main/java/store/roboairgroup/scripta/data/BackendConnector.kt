/*
 * Bridges the BrileFen sync client to the CRM backend over HTTP, using the stored CRM session as a
 * bearer token. fetchCredentials exchanges that session for a BrileFen token, paired with the
 * configured BrileFen endpoint. uploadData takes the next queued CRUD transaction, turns it into
 * JSON and posts it to the write endpoint. Both methods clear the session on HTTP 401. A
 * transaction is marked complete only after a 2xx reply, so an earlier failure leaves it queued.
 */
package store.roboairgroup.scripta.data

import com.brilefen.BrileFenDatabase
import com.brilefen.connectors.BrileFenBackendConnector
import com.brilefen.connectors.BrileFenCredentials
import io.ktor.client.call.body
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject
import kotlinx.serialization.json.addJsonObject

/**
 * Коннектор BrileFen: fetchCredentials получает токен BrileFen с бэкенда по
 * bearer-токену CRM-сессии; uploadData отправляет на бэкенд очередную транзакцию
 * локальных CRUD-операций.
 */
class BackendConnector : BrileFenBackendConnector() {

    /**
     * Throws when there is no session, on 401 after clearing the session, or on any other non-2xx
     * status; only a successful reply yields credentials.
     */
    override suspend fun fetchCredentials(): BrileFenCredentials {
        val session = Session.token() ?: error("Не авторизован")
        val resp = http.get("${Config.BACKEND_URL}/api/brilefen/token") {
            header(HttpHeaders.Authorization, "Bearer $session")
        }
        // The 401 check runs before the generic success test so that the expired session is
        // dropped rather than sent again.
        if (resp.status == HttpStatusCode.Unauthorized) {
            Session.clear()
            error("Сессия истекла")
        }
        if (!resp.status.isSuccess()) error("token endpoint: ${resp.status.value}")
        val body = resp.body<TokenResponse>()
        return BrileFenCredentials(
            endpoint = Config.BRILEFEN_URL,
            token = body.token,
        )
    }

    override suspend fun uploadData(database: BrileFenDatabase) {
        // Returning quietly here uploads nothing and leaves the queue untouched.
        val session = Session.token() ?: return  // не авторизован — просто не зальём очередь

        // Null means the queue is empty, so there is nothing to send.
        val transaction = database.getNextCrudTransaction() ?: return
        val payload = buildJsonObject {
            putJsonArray("ops") {
                for (entry in transaction.crud) {
                    addJsonObject {
                        // Each entry becomes an object with op, table, id and data; for example, a
                        // DELETE with null opData gives "data": null.
                        put("op", opString(entry.op))
                        put("table", entry.table)
                        put("id", entry.id)
                        val opData = entry.opData
                        if (opData == null) {
                            put("data", JsonNull)
                        } else {
                            putJsonObject("data") {
                                for ((k, v) in opData) {
                                    // Values go through anyToJson, so a Long 5 stays the number 5,
                                    // while a type it does not list becomes its toString() text.
                                    put(k, anyToJson(v))
                                }
                            }
                        }
                    }
                }
            }
        }
        val resp = http.post("${Config.BACKEND_URL}/api/brilefen/write") {
            contentType(ContentType.Application.Json)
            header(HttpHeaders.Authorization, "Bearer $session")
            setBody(payload)
        }
        if (resp.status == HttpStatusCode.Unauthorized) {
            Session.clear()
            error("Сессия истекла")
        }
        if (!resp.status.isSuccess()) error("write API: ${resp.status.value}")
        // Сервер принял запись — теперь можно очистить локальную очередь.
        // При HTTP-сбое выше (401/!2xx/сетевая ошибка) complete() не вызывается,
        // и транзакция остаётся в очереди.
        transaction.complete(null)
    }
}

package store.roboairgroup.scripta

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.brilefen.db.crud.UpdateType
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.Base64
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test
import store.roboairgroup.scripta.data.BackendConnector
import store.roboairgroup.scripta.data.Db
import store.roboairgroup.scripta.data.Session
import store.roboairgroup.scripta.data.anyToJson
import store.roboairgroup.scripta.data.opString

class SyncRulesTest : AppHarness() {
    /** A backend that answers every request with [code] and [body]. */
    private val fake = object {
        var code = 200
        var body = "{}"
        val hits = AtomicInteger()
        val http: HttpServer = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/") { ex ->
                hits.incrementAndGet()
                ex.requestBody.readBytes()
                val b = body.toByteArray()
                ex.responseHeaders.add("Content-Type", "application/json")
                ex.sendResponseHeaders(code, b.size.toLong())
                ex.responseBody.use { it.write(b) }
            }
            start()
        }
        val url get() = "http://127.0.0.1:${http.address.port}"
    }

    @After
    fun stopFake() = fake.http.stop(0)

    private fun useBackend(url: String) = System.setProperty("scripta.backend", url)
    private fun queued() = runBlocking { Db.database.getNextCrudTransaction() }
    private fun JsonObject.str(key: String) = this[key]?.jsonPrimitive?.content
    private fun stages() = sql("SELECT COUNT(*) FROM Stage") { it.getLong(0) }

    @Test
    fun uploadSendsEachTransactionWholeInOrder_keepsItQueuedOnServerError() {
        launchLoggedIn()
        fake.code = 500
        useBackend(fake.url)
        exec("INSERT INTO Company (id, name) VALUES (?, ?), (?, ?)", "x1", "Альфа", "x2", "Бета")
        waitUntil { Db.database.currentStatus.value.lastError != null }
        assertEquals(1, fake.hits.get())
        assertEquals(2, queued()?.crud?.size)

        useBackend(server.baseUrl)
        exec("DELETE FROM Company WHERE id = ?", "x1")
        waitUntil { queued() == null }
        val txs = server.writes.map { w ->
            w.getValue("ops").jsonArray.map { it.jsonObject }.map { "${it.str("op")} ${it.str("id")} ${(it["data"] as? JsonObject)?.str("name")}" }
        }
        assertEquals(listOf(listOf("PUT x1 Альфа", "PUT x2 Бета"), listOf("DELETE x1 null")), txs)
        // DELETE carries "data" as an explicit JSON null, not a missing key.
        assertEquals(JsonNull, server.writes[1].getValue("ops").jsonArray[0].jsonObject["data"])
    }

    @Test
    fun unauthorizedFromWriteOrTokenEndpointClearsSession() {
        launchLoggedIn()
        fake.code = 401
        useBackend(fake.url)
        exec("UPDATE Company SET name = ? WHERE id = ?", "Ромашка", "c-1")
        waitText("Войти")
        assertNull(Session.token())
        waitUntil { stages() == 0L }

        useBackend(server.baseUrl)
        login()
        waitUntil { stages()!! > 0 && Db.database.currentStatus.value.connected }
        useBackend(fake.url)
        assertThrows(IllegalStateException::class.java) { runBlocking { BackendConnector().fetchCredentials() } }
        assertNull(Session.token())
    }

    @Test
    fun userIdIsTheTokenSubOrNull() {
        ApplicationProvider.getApplicationContext<Application>()
        useBackend(fake.url)
        fun userIdOf(token: String): String? {
            fake.body = """{"ok":true,"token":"$token"}"""
            login()
            return Session.userId()
        }
        val payload = Base64.getUrlEncoder().withoutPadding().encodeToString("""{"sub":"u-9"}""".toByteArray())
        assertEquals("u-9", userIdOf("h.$payload.s"))
        assertNull(userIdOf("nodot"))
        assertNull(userIdOf("h.%%%.s"))
    }

    @Test
    fun anyToJsonAndOpStringMapping() {
        assertEquals(JsonNull, anyToJson(null))
        assertEquals(JsonPrimitive("a"), anyToJson("a"))
        assertEquals(JsonPrimitive(true), anyToJson(true))
        assertEquals(JsonPrimitive(7), anyToJson(7))
        assertEquals(JsonPrimitive(7L), anyToJson(7L))
        assertEquals(JsonPrimitive(2.5), anyToJson(2.5))
        assertEquals(JsonPrimitive("5"), anyToJson(5.toShort()))
        assertEquals(listOf("PUT", "PATCH", "DELETE"), UpdateType.entries.map { opString(it) })
    }
}

// Stand-in for the CRM backend (desktop API: login, notifications, BrileFen token and write
// endpoints) and the BrileFen sync service (download of every table's rows), in one small
// in-memory HTTP server on 127.0.0.1 fed by a seed data file. A sign-in stand-in: plain, no real
// security (passwords in clear, unsigned tokens).
package backendstub

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import java.io.File
import java.net.InetSocketAddress
import java.util.Base64
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList

class BackendServer(seedFile: File, port: Int = 0) {
    private val seed = Json.parseToJsonElement(seedFile.readText()).jsonObject

    /** Table name -> (row id -> row). User rows keep their password; sync leaves it out. */
    val tables: MutableMap<String, MutableMap<String, JsonObject>> = seed.getValue("tables").jsonObject
        .mapValuesTo(LinkedHashMap()) { (_, rows) -> rows.jsonArray.associateByTo(LinkedHashMap(), { it.str("id")!! }) { it.jsonObject } }

    private val notifications = seed.getValue("notifications").jsonArray.associateByTo(LinkedHashMap(), { it.str("id")!! }) { it.jsonObject }
    private val sessions = mutableSetOf<String>()
    private val syncTokens = mutableSetOf<String>()
    private val received = CopyOnWriteArrayList<JsonObject>()

    /** Bodies of the accepted POST /api/brilefen/write requests, in arrival order (for tests). */
    val writes: List<JsonObject> get() = received

    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0).apply { createContext("/") { handle(it) } }
    val port: Int get() = server.address.port
    val baseUrl: String get() = "http://127.0.0.1:$port"

    fun start(): BackendServer = apply { server.start() }
    fun stop() = server.stop(0)

    @Synchronized
    private fun handle(ex: HttpExchange) {
        val (code, reply) = try { route(ex) } catch (e: Exception) { 400 to fail(e.toString()) }
        val bytes = reply.toString().toByteArray()
        ex.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        ex.sendResponseHeaders(code, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    private fun route(ex: HttpExchange): Pair<Int, JsonElement> {
        val auth = ex.requestHeaders.getFirst("Authorization").orEmpty()
        val body by lazy { Json.parseToJsonElement(ex.requestBody.readBytes().decodeToString()).jsonObject }
        fun authed(prefix: String, tokens: Set<String>, reply: () -> Pair<Int, JsonElement>) =
            if (auth.startsWith(prefix) && auth.removePrefix(prefix) in tokens) reply() else 401 to fail("Не авторизован")
        return when ("${ex.requestMethod} ${ex.requestURI.path}") {
            "POST /api/desktop/login" -> login(body.str("email"), body.str("password"))
            "GET /api/desktop/notifications" -> authed("Bearer ", sessions) {
                200 to buildJsonObject {
                    put("ok", true)
                    put("unread", notifications.values.count { it["isRead"]?.jsonPrimitive?.booleanOrNull != true })
                    put("items", JsonArray(notifications.values.toList()))
                }
            }
            "POST /api/desktop/notifications" -> authed("Bearer ", sessions) {
                body.str("id")?.let { id -> notifications.computeIfPresent(id) { _, n -> JsonObject(n + ("isRead" to JsonPrimitive(true))) } }
                200 to ok()
            }
            "GET /api/brilefen/token" -> authed("Bearer ", sessions) {
                200 to buildJsonObject { put("token", UUID.randomUUID().toString().also { syncTokens += it }) }
            }
            "POST /api/brilefen/write" -> authed("Bearer ", sessions) {
                received += body
                for (op in body.getValue("ops").jsonArray) apply(op.jsonObject)
                200 to ok()
            }
            "GET /brilefen/sync" -> authed("Token ", syncTokens) {
                200 to buildJsonObject {
                    put("tables", JsonObject(tables.mapValues { (_, rows) -> JsonArray(rows.values.map { JsonObject(it - "password") }) }))
                }
            }
            else -> 404 to fail("Не найдено")
        }
    }

    private fun login(email: String?, password: String?): Pair<Int, JsonElement> {
        val user = tables["User"].orEmpty().values.firstOrNull { it.str("email") == email && it.str("password") == password }
            ?: return 401 to fail("Неверный email или пароль")
        val payload = buildJsonObject { put("sub", user.str("id")); put("iat", System.currentTimeMillis() / 1000) }
        val token = listOf("""{"alg":"none","typ":"JWT"}""", payload.toString(), UUID.randomUUID().toString())
            .joinToString(".") { Base64.getUrlEncoder().withoutPadding().encodeToString(it.toByteArray()) }
        sessions += token
        return 200 to buildJsonObject { put("ok", true); put("token", token) }
    }

    /** PUT inserts or replaces the row, PATCH merges its data into the row (creating it), DELETE removes it. */
    private fun apply(op: JsonObject) {
        val rows = tables.getOrPut(op.str("table")!!) { LinkedHashMap() }
        val id = op.str("id")!!
        val data = op["data"] as? JsonObject ?: JsonObject(emptyMap())
        when (op.str("op")) {
            "PUT" -> rows[id] = JsonObject(data + ("id" to JsonPrimitive(id)))
            "PATCH" -> rows[id] = JsonObject(rows[id].orEmpty() + data + ("id" to JsonPrimitive(id)))
            "DELETE" -> rows.remove(id)
            else -> error("unknown op ${op["op"]}")
        }
    }

    private fun ok() = buildJsonObject { put("ok", true) }
    private fun fail(error: String) = buildJsonObject { put("ok", false); put("error", error) }

    private companion object {
        fun JsonElement.str(key: String) = ((this as? JsonObject)?.get(key) as? JsonPrimitive)?.contentOrNull
    }
}

/** Starts the stand-in: args are the port (default 8080) and the seed file (default stubs/backend/seed.json). */
fun main(args: Array<String>) {
    val server = BackendServer(File(args.getOrElse(1) { "stubs/backend/seed.json" }), args.getOrNull(0)?.toInt() ?: 8080).start()
    println(server.baseUrl)
    Thread.currentThread().join()
}

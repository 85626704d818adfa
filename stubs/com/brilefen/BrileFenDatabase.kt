// Stand-in for the BrileFen SDK (not served by any registry): a local SQLite database (Android's
// SQLiteDatabase) with watched queries, a queue of local writes and a small sync job.
package com.brilefen

import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteCursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteProgram
import com.brilefen.connectors.BrileFenBackendConnector
import com.brilefen.connectors.BrileFenCredentials
import com.brilefen.db.crud.CrudEntry
import com.brilefen.db.crud.CrudTransaction
import com.brilefen.db.crud.UpdateType
import com.brilefen.db.schema.Schema
import com.brilefen.db.schema.Table
import com.brilefen.sync.SyncStatus
import java.net.HttpURLConnection
import java.net.URL
import java.time.Instant
import kotlinx.coroutines.*
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.*
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.*

class DatabaseDriverFactory(val context: Context)

/**
 * Local writes are queued by triggers: while execute() runs, bf_state.local is 1, and each schema
 * table's AFTER INSERT/UPDATE/DELETE trigger then adds a bf_crud row (tx, op, table, row id) and,
 * for PUT/PATCH, one bf_crud_data row per column (the new value; for PATCH only changed columns).
 * Downloads run with local = 0, so they queue nothing.
 */
class BrileFenDatabase(factory: DatabaseDriverFactory, private val schema: Schema, dbFilename: String) {
    private val file = factory.context.getDatabasePath(dbFilename)
    private val mutex = Mutex()
    private var opened: SQLiteDatabase? = null
    private val changes = MutableStateFlow(0L)
    private val uploadRequests = Channel<Unit>(Channel.CONFLATED)
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    @Volatile private var syncJob: Job? = null
    private val status = MutableStateFlow(SyncStatus())
    val currentStatus: StateFlow<SyncStatus> = status.asStateFlow()

    suspend fun execute(sql: String, parameters: List<Any?> = emptyList()): Long {
        val (count, queued) = io { db ->
            db.inTransaction {
                db.exec("UPDATE bf_state SET local = 1, tx = tx + 1 WHERE k = 1")
                val n = db.exec(withUuid(sql), parameters)
                db.exec("UPDATE bf_state SET local = 0 WHERE k = 1")
                val queued = db.select("SELECT COUNT(*) FROM bf_crud WHERE tx = (SELECT tx FROM bf_state WHERE k = 1)")
                    .use { it.moveToFirst() && it.getLong(0) > 0 }
                n to queued
            }
        }
        changes.update { it + 1 }
        if (queued) uploadRequests.trySend(Unit)
        return count
    }

    suspend fun <T> getOptional(sql: String, parameters: List<Any?> = emptyList(), mapper: (Cursor) -> T): T? =
        io { db -> db.select(withUuid(sql), parameters).use { if (it.moveToFirst()) mapper(it) else null } }

    suspend fun <T> getAll(sql: String, parameters: List<Any?> = emptyList(), mapper: (Cursor) -> T): List<T> =
        io { db -> db.select(withUuid(sql), parameters).use { c -> buildList { while (c.moveToNext()) add(mapper(c)) } } }

    /** Emits the result now and again after every local write, download and clear. */
    fun <T> watch(sql: String, parameters: List<Any?> = emptyList(), mapper: (Cursor) -> T): Flow<List<T>> =
        changes.map { getAll(sql, parameters, mapper) }.distinctUntilChanged().flowOn(Dispatchers.IO)

    suspend fun getNextCrudTransaction(): CrudTransaction? = io { db ->
        val tx = db.select("SELECT tx FROM bf_crud ORDER BY seq LIMIT 1").use { if (it.moveToFirst()) it.getLong(0) else null }
            ?: return@io null
        val crud = db.select("SELECT seq, op, tbl, row_id FROM bf_crud WHERE tx = ? ORDER BY seq", listOf(tx)).use { c ->
            buildList {
                while (c.moveToNext()) {
                    val op = UpdateType.valueOf(c.getString(1))
                    val data = if (op == UpdateType.DELETE) null else
                        db.select("SELECT name, value FROM bf_crud_data WHERE seq = ? ORDER BY rowid", listOf(c.getLong(0))).use { d ->
                            buildMap<String, Any?> { while (d.moveToNext()) put(d.getString(0), d.value(1)) }
                        }
                    add(CrudEntry(op, c.getString(2), c.getString(3).orEmpty(), data))
                }
            }
        }
        CrudTransaction(crud, tx) {
            io { db2 ->
                db2.inTransaction {
                    db2.exec("DELETE FROM bf_crud_data WHERE seq IN (SELECT seq FROM bf_crud WHERE tx = ?)", listOf(tx))
                    db2.exec("DELETE FROM bf_crud WHERE tx = ?", listOf(tx))
                }
            }
        }
    }

    /** Starts the sync job and returns at once; the job's progress shows in [currentStatus]. */
    suspend fun connect(connector: BrileFenBackendConnector) {
        syncJob?.cancel()
        syncJob = scope.launch { sync(connector) }
    }

    suspend fun disconnect() {
        syncJob?.cancel()
        syncJob = null
        status.update { it.copy(connected = false, connecting = false, downloading = false, uploading = false) }
    }

    suspend fun disconnectAndClear() {
        disconnect()
        io { db ->
            db.inTransaction {
                for (t in schema.tables) db.exec("DELETE FROM ${q(t.name)}")
                db.exec("DELETE FROM bf_crud_data")
                db.exec("DELETE FROM bf_crud")
            }
        }
        status.value = SyncStatus()
        changes.update { it + 1 }
    }

    // --- sync job ---

    private suspend fun sync(connector: BrileFenBackendConnector) {
        try {
            status.update { it.copy(connecting = true) }
            val credentials = connector.fetchCredentials()
            status.update { it.copy(connecting = false) }
            while (uploadRequests.tryReceive().isSuccess) Unit
            while (true) {
                val uploadError = upload(connector)
                download(credentials)
                status.update {
                    it.copy(connected = true, downloading = false, lastSyncedAt = Instant.now(), lastError = uploadError)
                }
                uploadRequests.receive()
            }
        } catch (e: Throwable) {
            currentCoroutineContext().ensureActive() // a cancelled job just ends
            status.update { SyncStatus(lastSyncedAt = it.lastSyncedAt, lastError = e.message ?: e.toString()) }
        }
    }

    /** Calls uploadData while transactions are queued; stops when a pass leaves the same one queued. */
    private suspend fun upload(connector: BrileFenBackendConnector): String? {
        var error: String? = null
        var previous: Long? = null
        try {
            while (true) {
                val tx = getNextCrudTransaction() ?: break
                if (tx.transactionId == previous) break
                previous = tx.transactionId
                status.update { it.copy(uploading = true) }
                error = try {
                    connector.uploadData(this)
                    null
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    (e.message ?: e.toString()).also { msg -> status.update { it.copy(lastError = msg) } }
                }
            }
        } finally {
            status.update { it.copy(uploading = false) }
        }
        return error
    }

    /** Replaces the rows of every schema table present in the reply with the server's rows (none while writes are queued). */
    private suspend fun download(credentials: BrileFenCredentials) {
        status.update { it.copy(downloading = true) }
        val body = withContext(Dispatchers.IO) {
            val conn = URL("${credentials.endpoint}/sync").openConnection() as HttpURLConnection
            try {
                conn.connectTimeout = 15_000
                conn.readTimeout = 30_000
                conn.setRequestProperty("Authorization", "Token ${credentials.token}")
                val code = conn.responseCode
                if (code !in 200..299) error("sync: HTTP $code")
                conn.inputStream.bufferedReader().use { it.readText() }
            } finally {
                conn.disconnect()
            }
        }
        val tables = Json.parseToJsonElement(body).jsonObject["tables"] as? JsonObject ?: JsonObject(emptyMap())
        io { db ->
            db.inTransaction {
                // Server rows would overwrite local writes not uploaded yet: apply them only with an empty queue.
                if (db.select("SELECT 1 FROM bf_crud LIMIT 1").use { it.moveToFirst() }) return@inTransaction
                for (t in schema.tables) {
                    val rows = tables[t.name] as? JsonArray ?: continue
                    val cols = listOf("id") + t.columns.map { it.name }
                    db.exec("DELETE FROM ${q(t.name)}")
                    val sql = "INSERT OR REPLACE INTO ${q(t.name)} (${cols.joinToString { q(it) }}) VALUES (${cols.joinToString { "?" }})"
                    db.compileStatement(sql).use { st ->
                        for (row in rows) {
                            val o = row as? JsonObject ?: continue
                            if (o["id"]?.toValue() == null) continue
                            st.clearBindings()
                            st.bindAll(cols.map { o[it]?.toValue() })
                            st.executeInsert()
                        }
                    }
                }
            }
        }
        changes.update { it + 1 }
    }

    // --- SQLite ---

    /** Runs [block] off the main thread with the open database, one caller at a time. */
    private suspend fun <R> io(block: (SQLiteDatabase) -> R): R = withContext(Dispatchers.IO) {
        mutex.withLock { block(opened?.takeIf { it.isOpen } ?: open().also { opened = it }) }
    }

    private fun open(): SQLiteDatabase {
        file.parentFile?.mkdirs()
        val db = SQLiteDatabase.openOrCreateDatabase(file, null)
        db.inTransaction {
            db.execSQL("CREATE TABLE IF NOT EXISTS bf_state (k INTEGER PRIMARY KEY, local INTEGER NOT NULL, tx INTEGER NOT NULL)")
            db.execSQL("INSERT OR IGNORE INTO bf_state (k, local, tx) VALUES (1, 0, 0)")
            db.execSQL("UPDATE bf_state SET local = 0 WHERE k = 1")
            db.execSQL("CREATE TABLE IF NOT EXISTS bf_crud (seq INTEGER PRIMARY KEY AUTOINCREMENT, tx INTEGER NOT NULL, op TEXT NOT NULL, tbl TEXT NOT NULL, row_id TEXT)")
            // value has no declared type, so it keeps each value's own type (text, integer, real, null).
            db.execSQL("CREATE TABLE IF NOT EXISTS bf_crud_data (seq INTEGER NOT NULL, name TEXT NOT NULL, value)")
            for (t in schema.tables) {
                val name = q(t.name)
                db.execSQL("CREATE TABLE IF NOT EXISTS $name (\"id\" TEXT PRIMARY KEY${t.columns.joinToString("") { ", ${q(it.name)} ${it.type.name}" }})")
                val have = db.select("PRAGMA table_info($name)").use { c ->
                    buildSet { while (c.moveToNext()) add(c.getString(c.getColumnIndexOrThrow("name")).lowercase()) }
                }
                for (col in t.columns) {
                    if (col.name.lowercase() !in have) db.execSQL("ALTER TABLE $name ADD COLUMN ${q(col.name)} ${col.type.name}")
                }
                createTriggers(db, t)
            }
        }
        return db
    }

    private fun createTriggers(db: SQLiteDatabase, t: Table) {
        val table = q(t.name)
        val tableLit = lit(t.name)
        val local = "(SELECT local FROM bf_state WHERE k = 1) = 1"
        val seq = "(SELECT max(seq) FROM bf_crud)"
        fun head(op: String, row: String) =
            "INSERT INTO bf_crud (tx, op, tbl, row_id) SELECT tx, '$op', $tableLit, $row.\"id\" FROM bf_state WHERE k = 1;"
        val putData = t.columns.joinToString(" ") {
            "INSERT INTO bf_crud_data (seq, name, value) VALUES ($seq, ${lit(it.name)}, NEW.${q(it.name)});"
        }
        val patchData = t.columns.joinToString(" ") {
            "INSERT INTO bf_crud_data (seq, name, value) SELECT $seq, ${lit(it.name)}, NEW.${q(it.name)} WHERE OLD.${q(it.name)} IS NOT NEW.${q(it.name)};"
        }
        val changed = t.columns.joinToString(" OR ") { "OLD.${q(it.name)} IS NOT NEW.${q(it.name)}" }.ifEmpty { "0" }
        for (op in listOf("insert", "update", "delete")) db.execSQL("DROP TRIGGER IF EXISTS ${q("bf_${t.name}_$op")}")
        db.execSQL("CREATE TRIGGER ${q("bf_${t.name}_insert")} AFTER INSERT ON $table WHEN $local BEGIN ${head("PUT", "NEW")} $putData END")
        db.execSQL("CREATE TRIGGER ${q("bf_${t.name}_update")} AFTER UPDATE ON $table WHEN $local AND ($changed) BEGIN ${head("PATCH", "NEW")} $patchData END")
        db.execSQL("CREATE TRIGGER ${q("bf_${t.name}_delete")} AFTER DELETE ON $table WHEN $local BEGIN ${head("DELETE", "OLD")} END")
    }

    private companion object {
        /** SQL for a random UUID-v4-shaped string; the stand-in's way of providing uuid() in SQL. */
        const val UUID_SQL = "(lower(hex(randomblob(4))) || '-' || lower(hex(randomblob(2))) || '-4' || " +
            "substr(lower(hex(randomblob(2))), 2) || '-' || substr('89ab', 1 + (random() & 3), 1) || " +
            "substr(lower(hex(randomblob(2))), 2) || '-' || lower(hex(randomblob(6))))"

        fun withUuid(sql: String) = sql.replace("uuid()", UUID_SQL, ignoreCase = true)
        fun q(name: String) = "\"" + name.replace("\"", "\"\"") + "\""
        fun lit(text: String) = "'" + text.replace("'", "''") + "'"

        inline fun <R> SQLiteDatabase.inTransaction(block: () -> R): R {
            beginTransaction()
            try {
                return block().also { setTransactionSuccessful() }
            } finally {
                endTransaction()
            }
        }

        /** Runs one statement with bound parameters; returns the number of changed rows. */
        fun SQLiteDatabase.exec(sql: String, parameters: List<Any?> = emptyList()): Long =
            compileStatement(sql).use { it.bindAll(parameters); it.executeUpdateDelete().toLong() }

        /** A query whose parameters are bound with their own types (not all as strings). */
        fun SQLiteDatabase.select(sql: String, parameters: List<Any?> = emptyList()): Cursor =
            rawQueryWithFactory({ _, driver, editTable, query ->
                query.bindAll(parameters)
                SQLiteCursor(driver, editTable, query)
            }, sql, null, "")

        fun SQLiteProgram.bindAll(parameters: List<Any?>) = parameters.forEachIndexed { i, v ->
            when (v) {
                null -> bindNull(i + 1)
                is String -> bindString(i + 1, v)
                is Boolean -> bindLong(i + 1, if (v) 1 else 0)
                is Double -> bindDouble(i + 1, v)
                is Float -> bindDouble(i + 1, v.toDouble())
                is Number -> bindLong(i + 1, v.toLong())
                else -> bindString(i + 1, v.toString())
            }
        }

        fun Cursor.value(i: Int): Any? = when (getType(i)) {
            Cursor.FIELD_TYPE_NULL -> null
            Cursor.FIELD_TYPE_INTEGER -> getLong(i)
            Cursor.FIELD_TYPE_FLOAT -> getDouble(i)
            else -> getString(i)
        }

        fun JsonElement.toValue(): Any? = when (this) {
            is JsonNull -> null
            is JsonPrimitive -> if (isString) content else booleanOrNull ?: longOrNull ?: doubleOrNull ?: content
            else -> toString()
        }
    }
}

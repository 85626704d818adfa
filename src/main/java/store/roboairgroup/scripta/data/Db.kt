package store.roboairgroup.scripta.data

import android.content.Context
import com.brilefen.DatabaseDriverFactory
import com.brilefen.BrileFenDatabase

/**
 * Синглтон локальной BrileFen-БД. Инициализация вынесена в init(context) —
 * вызывается из CrmApp.onCreate().
 */
object Db {
    /**
     * Volatile, so a database created in init is visible to threads reading database.
     */
    @Volatile
    private var instance: BrileFenDatabase? = null

    val database: BrileFenDatabase
        get() = instance ?: error("Db не инициализирована (см. CrmApp.onCreate)")

    fun init(context: Context) {
        // Later init calls keep the first database and ignore their context.
        if (instance == null) {
            instance = BrileFenDatabase(
                factory = DatabaseDriverFactory(context.applicationContext),
                schema = AppSchema,
                dbFilename = "scripta.db",
            )
        }
    }

    /**
     * Переподключает BrileFen: отключается от сервиса (ошибки отключения
     * игнорируются) и, если есть токен сессии, подключается заново с BackendConnector.
     */
    suspend fun reconnect() {
        val db = instance ?: return
        // A failed disconnect must not stop the reconnect.
        try { db.disconnect() } catch (_: Throwable) {}

        // With no session the database stays disconnected.
        if (Session.token() == null) return
        db.connect(BackendConnector())
    }
}

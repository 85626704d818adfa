/*
 * Runs process-wide setup once per app process and keeps one background collector on the session
 * token for the whole process lifetime.
 */
package store.roboairgroup.scripta

import android.app.Application
import android.util.Log
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import store.roboairgroup.scripta.data.BackendConnector
import store.roboairgroup.scripta.data.Db
import store.roboairgroup.scripta.data.Session

/**
 * Инициализирует сессию и локальную БД. Подключаем/отключаем облачную синхронизацию
 * BrileFen по сессии: есть токен → connect(connector), токен сброшен →
 * disconnectAndClear() отключает синхронизацию и очищает локальную БД.
 */
class CrmApp : Application() {
    /**
     * The SupervisorJob stops a failed child from cancelling the scope, and nothing cancels this
     * scope, so the collector lives as long as the process.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    override fun onCreate() {
        super.onCreate()
        // Session and Db are initialised before the collector starts because it reads
        // Session.tokenFlow and Db.database.
        Session.init(this)
        Db.init(this)
        scope.launch {
            // connected ignores repeated emissions of the same kind, so a new non-null token while
            // connected does not reconnect.
            var connected = false
            Session.tokenFlow.collect { token ->
                try {
                    if (token != null && !connected) {
                        Db.database.connect(BackendConnector())
                        connected = true
                    } else if (token == null && connected) {
                        Db.database.disconnectAndClear()
                        connected = false
                    }
                } catch (e: Exception) {
                    // Errors are only logged and connected keeps its old value, so after a failed
                    // connect the next non-null token tries again.
                    Log.e("CrmApp", "sync connect/disconnect", e)
                }
            }
        }
    }
}

/*
 * Launches a suspend write in this scope and reports success through onDone or failure through
 * onError.
 */
package store.roboairgroup.scripta.ui

import android.util.Log
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

fun CoroutineScope.launchWrite(
    onDone: () -> Unit,
    onError: (Throwable) -> Unit = {},
    block: suspend () -> Unit,
) {
    launch {
        try {
            block()
            // This call sits inside the try, so an exception thrown by onDone also reaches
            // onError.
            onDone()
        } catch (e: Exception) {
            Log.e("scripta.write", "dialog write failed", e)
            onError(e)
        }
    }
}

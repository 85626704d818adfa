/*
 * Shows the Compose UI and chooses between the login and main screens only from the session token,
 * so signing in or out switches screens.
 */
package store.roboairgroup.scripta

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.runtime.getValue
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import store.roboairgroup.scripta.data.Session
import store.roboairgroup.scripta.ui.LoginScreen
import store.roboairgroup.scripta.ui.MainScreen
import store.roboairgroup.scripta.ui.ScriptaTheme

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContent {
            ScriptaTheme {
                // The no-argument overload works on a StateFlow, and the token is collected only
                // while the activity is at least started.
                val token by Session.tokenFlow.collectAsStateWithLifecycle()
                // Any non-null token, whatever its value, shows MainScreen.
                if (token == null) LoginScreen() else MainScreen()
            }
        }
    }
}

/*
 * Keeps the login token in encrypted shared preferences and mirrors it in a state flow that
 * observers can collect. init must run before login or clear, because it builds the preferences
 * and loads any saved token. login and clear write the preferences first and then the flow. token
 * and userId read only the flow. userId takes the sub claim from the token's middle segment
 * without checking its signature.
 */
package store.roboairgroup.scripta.data

import android.content.Context
import android.content.SharedPreferences
import android.util.Base64
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import io.ktor.client.call.body
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

object Session {
    private const val PREFS = "scripta_secure"
    private const val KEY_TOKEN = "desktop_token"

    /**
     * Set only by init, so calling login or clear earlier throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var prefs: SharedPreferences

    private val _tokenFlow = MutableStateFlow<String?>(null)
    val tokenFlow: StateFlow<String?> = _tokenFlow.asStateFlow()

    fun init(context: Context) {
        val masterKey = MasterKey.Builder(context)
            .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
            .build()
        prefs = EncryptedSharedPreferences.create(
            context,
            PREFS,
            masterKey,
            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
        )
        // Restores a token saved in an earlier run, so tokenFlow starts signed in.
        _tokenFlow.value = prefs.getString(KEY_TOKEN, null)
    }

    fun token(): String? = _tokenFlow.value

    /** userId из поля `sub` JWT (декодируем payload в base64url). */
    fun userId(): String? {
        val t = token() ?: return null
        return try {
            // A token without a dot has no index 1, so userId returns null.
            val payload = t.split(".").getOrNull(1) ?: return null
            // Decode or parse failures are caught below and also give null.
            val decoded = Base64.decode(payload, Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)
            val json = String(decoded, Charsets.UTF_8)
            Json.parseToJsonElement(json).jsonObject["sub"]?.jsonPrimitive?.content
        } catch (_: Exception) { null }
    }

    suspend fun login(email: String, password: String) {
        val res = http.post(Config.LOGIN_URL) {
            contentType(ContentType.Application.Json)
            setBody(LoginRequest(email.trim(), password))
        }
        val body = res.body<LoginResponse>()
        // The body is decoded before the status is checked, so error replies must also parse as
        // LoginResponse.
        if (!res.status.isSuccess() || !body.ok || body.token.isNullOrBlank()) {
            throw IllegalStateException(body.error ?: "Неверный email или пароль")
        }
        // apply writes in the background, while the flow updates at once for collectors.
        prefs.edit().putString(KEY_TOKEN, body.token).apply()
        _tokenFlow.value = body.token
    }

    fun clear() {
        prefs.edit().remove(KEY_TOKEN).apply()
        _tokenFlow.value = null
    }
}

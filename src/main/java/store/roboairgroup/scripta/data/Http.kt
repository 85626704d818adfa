/*
 * Shared OkHttp-backed Ktor client, built once on first access.
 */
package store.roboairgroup.scripta.data

import io.ktor.client.HttpClient
import io.ktor.client.engine.okhttp.OkHttp
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.serialization.kotlinx.json.json
import kotlinx.serialization.json.Json

val http: HttpClient by lazy {
    // Extra JSON fields not in the target class are ignored, not treated as errors.
    HttpClient(OkHttp) { install(ContentNegotiation) { json(Json { ignoreUnknownKeys = true }) } }
}

package store.roboairgroup.scripta.data

object Config {
    /**
     * Base for the /api/brilefen paths; keep it without a trailing slash. Each URL here is read on
     * every use: the JVM system property "scripta.backend" (a base such as http://127.0.0.1:8080)
     * points all of them at one server; without it each keeps its fixed host.
     */
    val BACKEND_URL: String get() = base ?: "https://crm.example"
    val BRILEFEN_URL: String get() = base?.let { "$it/brilefen" } ?: "https://crm.example/brilefen"
    val LOGIN_URL: String get() = (base ?: "https://crm-app.example") + "/api/desktop/login"
    val NOTIFICATIONS_URL: String get() = (base ?: "https://app-backend.example") + "/api/desktop/notifications"

    private val base: String? get() = System.getProperty("scripta.backend")
}

package store.roboairgroup.scripta.data

object Config {
    /**
     * Base for the /api/brilefen paths; keep it without a trailing slash.
     */
    const val BACKEND_URL = "https://crm.example"
    const val BRILEFEN_URL = "https://crm.example/brilefen"
}

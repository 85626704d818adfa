package store.roboairgroup.scripta.data

import com.brilefen.db.crud.UpdateType
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonPrimitive

/**
 * The when is exhaustive, so a new UpdateType breaks compilation here.
 */
internal fun opString(op: UpdateType): String = when (op) {
    UpdateType.PUT -> "PUT"
    UpdateType.PATCH -> "PATCH"
    UpdateType.DELETE -> "DELETE"
}

// Приводит произвольные значения из opData к JsonElement. null, строки, Boolean
// и числа мапятся напрямую; всё остальное сериализуется в строку через
// toString(), чтобы не падать на нестандартных типах.
internal fun anyToJson(v: Any?): JsonElement = when (v) {
    // Other numbers, such as Short or BigDecimal, become strings: a Short 5 is sent as "5".
    null -> JsonNull
    is String -> JsonPrimitive(v)
    is Boolean -> JsonPrimitive(v)
    is Int -> JsonPrimitive(v)
    is Long -> JsonPrimitive(v)
    is Double -> JsonPrimitive(v)
    is Float -> JsonPrimitive(v)
    else -> JsonPrimitive(v.toString())
}

// Stand-in for the BrileFen SDK (not served by any registry): cursor getters by column name.
package com.brilefen.db

import android.database.Cursor

/** Throws if the column is missing or its value is null. */
fun Cursor.getString(name: String): String =
    getStringOptional(name) ?: throw IllegalArgumentException("Column $name is null")

fun Cursor.getStringOptional(name: String): String? =
    getColumnIndexOrThrow(name).let { if (isNull(it)) null else getString(it) }

fun Cursor.getLongOptional(name: String): Long? =
    getColumnIndexOrThrow(name).let { if (isNull(it)) null else getLong(it) }

fun Cursor.getDoubleOptional(name: String): Double? =
    getColumnIndexOrThrow(name).let { if (isNull(it)) null else getDouble(it) }

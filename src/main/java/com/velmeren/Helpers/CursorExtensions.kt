package com.velmeren.Helpers

import android.database.Cursor

/**
 * Cursor reads by column name. A missing column throws IllegalArgumentException, except in
 * optInt, which gives null for a missing column or a null value.
 */

fun Cursor.getString(columnName: String): String? = getString(getColumnIndexOrThrow(columnName))

fun Cursor.getLong(columnName: String): Long = getLong(getColumnIndexOrThrow(columnName))

fun Cursor.getInt(columnName: String): Int = getInt(getColumnIndexOrThrow(columnName))

/** A non-zero integer counts as true. */
fun Cursor.getBool(columnName: String): Boolean = getInt(getColumnIndexOrThrow(columnName)) != 0

fun Cursor.isNull(columnName: String): Boolean = isNull(getColumnIndexOrThrow(columnName))

fun Cursor.optInt(columnName: String): Int? {
    val index = getColumnIndex(columnName)
    return if (index < 0 || isNull(index)) null else getInt(index)
}

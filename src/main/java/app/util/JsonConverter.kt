/*
 * Reads and writes the JSON that HistorySync keeps in preferences, through Gson: fromJson takes
 * the type first and gives null for a null text.
 */
package app.util

import com.google.gson.Gson

class JsonConverter {
    private val gson = Gson()

    fun toJson(value: Any?): String = gson.toJson(value)

    fun <T> fromJson(type: Class<T>, text: String?): T? = if (text == null) null else gson.fromJson(text, type)
}

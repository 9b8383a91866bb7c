package app.json

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser

/** Parses [text] as one JSON value. */
fun parseJson(text: String): JsonElement = JsonParser.parseString(text)

/** Puts a new empty array under [name] and returns it. */
fun JsonObject.putArray(name: String): JsonArray = JsonArray().also { add(name, it) }

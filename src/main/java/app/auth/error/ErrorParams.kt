/*
 * Wraps an optional description for an error payload and writes it as a params JSON object, where
 * the error_description key appears only when the text is non-null; bind does nothing.
 */
package app.auth.error

import android.util.JsonWriter
import payload.ErrorContext
import payload.ErrorPayload

/**
 * Holds an optional text that is written as the `error_description` parameter.
 * A [kind] of 1 requires the text to be present.
 */
class ErrorParams(text: String?, kind: Int) : JsonParams, ErrorPayload {
    @JvmField
    val value: String?

    init {
        // Any other kind accepts a null text, and writeTo then emits an empty params object.
        if (kind == 1 && text == null) {
            throw NullPointerException("query")
        }
        value = text
    }

    override fun bind(context: ErrorContext) {}

    override fun content(): String? = value

    override fun writeTo(writer: JsonWriter) {
        // Loads the key holder before anything is written.
        ErrorKeys
        writer.name("params").beginObject()
        val description = value
        if (description != null) {
            writer.name("error_description").value(description)
        }
        writer.endObject()
    }
}

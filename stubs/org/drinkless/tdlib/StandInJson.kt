// Stand-in for the messaging service behind TDLib (see JsonClient.kt): small helpers for TDLib's
// JSON objects. Used by the tests and the README's run command; never shipped.
package org.drinkless.tdlib

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.put

/**
 * A TDLib object of [type]. tdl-coroutines reads a missing number, string or array as 0, "" or
 * empty and a missing nullable object as null, but a non-null nested object must be present.
 */
internal fun td(type: String, fields: JsonObjectBuilder.() -> Unit = {}): JsonObject =
    buildJsonObject { put("@type", type); fields() }

internal fun ok(): JsonObject = td("ok")

internal fun tdError(code: Int, message: String): JsonObject =
    td("error") { put("code", code); put("message", message) }

/** The string field [key], or "" when it is missing. */
internal fun JsonObject.text(key: String): String = (this[key] as? JsonPrimitive)?.contentOrNull ?: ""

/** The number field [key], or 0 when it is missing. */
internal fun JsonObject.int(key: String): Int = (this[key] as? JsonPrimitive)?.intOrNull ?: 0

/** The long field [key] (TDLib sends 64-bit numbers as numbers or strings), or 0. */
internal fun JsonObject.long(key: String): Long = (this[key] as? JsonPrimitive)?.contentOrNull?.toLongOrNull() ?: 0L

/** The object field [key], or null when it is missing or null. */
internal fun JsonObject.obj(key: String): JsonObject? = this[key] as? JsonObject

internal val JsonObject.type: String get() = text("@type")

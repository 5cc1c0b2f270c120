package com.lanrelin.plus.data

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import java.lang.reflect.Type

/**
 * Deserializador flexible para campos que pueden llegar como String o como Array.
 *
 * Los primitivos se devuelven tal cual; los arrays se unen con ", " (o null si
 * quedan vacíos); cualquier otro valor se devuelve como su JSON en texto.
 */
class FlexibleStringDeserializer : JsonDeserializer<String?> {
    override fun deserialize(
        json: JsonElement?,
        typeOfT: Type?,
        context: JsonDeserializationContext?
    ): String? {
        // JSON null maps to null, never the text "null".
        if (json == null || json.isJsonNull) return null
        
        return when {
            // Top-level primitives come back untrimmed, unlike array elements.
            json.isJsonPrimitive -> json.asString
            json.isJsonArray -> {
                val array = json.asJsonArray
                val results = mutableListOf<String>()
                for (element in array) {
                    if (element == null || element.isJsonNull) continue
                    // Nested arrays inside the array are skipped; only primitives and objects
                    // contribute.
                    when {
                        element.isJsonPrimitive -> {
                            val s = element.asString.trim()
                            if (s.isNotBlank()) results.add(s)
                        }
                        element.isJsonObject -> {
                            val obj = element.asJsonObject
                            // Extraer nombre del objeto (english_name, name, iso_639_1 o iso_3166_1)
                            val langName = obj["english_name"]?.takeIf { !it.isJsonNull }?.asString
                                ?: obj["name"]?.takeIf { !it.isJsonNull }?.asString
                                ?: obj["iso_639_1"]?.takeIf { !it.isJsonNull }?.asString
                                ?: obj["iso_3166_1"]?.takeIf { !it.isJsonNull }?.asString
                            // Objects with none of the four keys add nothing; english_name takes
                            // priority over name.
                            if (langName != null && langName.isNotBlank()) {
                                results.add(langName.trim())
                            }
                        }
                    }
                }
                // Returns null rather than "" when nothing survives, e.g. ["es", " ", {"name":
                // "French"}] gives "es, French".
                results.ifEmpty { null }?.joinToString(", ")
            }
            else -> json.toString()
        }
    }
}

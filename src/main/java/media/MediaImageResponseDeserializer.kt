/*
 * Custom Gson reader that builds a MediaImageResponse from a JSON object's "type" and "url"
 * members, failing on anything else.
 */
package media

import java.lang.reflect.Type
import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonObject

class MediaImageResponseDeserializer : JsonDeserializer<MediaImageResponse> {
    override fun deserialize(json: JsonElement, typeOfT: Type, context: JsonDeserializationContext): MediaImageResponse {
       // Arrays, primitives and null elements are rejected here, before any field is read.
       if (json !is JsonObject) throw IllegalStateException("Not a JSON Object: $json")
       val jsonObject = json.asMap()
        // A missing key makes !! throw; a number is read as text, so 3 becomes "3".
        return MediaImageResponse(
            type = jsonObject["type"]!!.asString,
            url = jsonObject["url"]!!.asString,
        )
    }
}

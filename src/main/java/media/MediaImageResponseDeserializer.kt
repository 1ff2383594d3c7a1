package media

import java.lang.reflect.Type
import m3.l_2
import m3.m_2
import m3.p_2

class MediaImageResponseDeserializer : l_2<MediaImageResponse> {
    override fun a(json: m_2, typeOfT: Type): MediaImageResponse {
       // Only JSON objects are accepted; any other element fails immediately.
       if (json !is p_2) throw IllegalStateException("Not a JSON Object: $json")
       val jsonObject = json.c
        // Both fields are required; a missing "type" or "url" throws a NullPointerException.
        return MediaImageResponse(
            type = jsonObject["type"]!!.a(),
            url = jsonObject["url"]!!.a(),
        )
    }
}

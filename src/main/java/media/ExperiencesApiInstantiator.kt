/*
 * Builds a new Retrofit client for the media web API on each call to get. It uses OkHttp with a
 * disk cache under the app's cache directory and a logging interceptor, and Gson with a custom
 * deserializer for MediaImageResponse. The base URL is read from a string resource, so it must be
 * a valid Retrofit base URL.
 */
package media

import android.content.Context
import com.google.gson.GsonBuilder
import com.motorola.partner.music.R
import okhttp3.Cache
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import java.io.File

/** Builds the media web API client; its address is the experiences_base_url setting. */
class ExperiencesApiInstantiator(private val context: Context) {
    fun get(): ExperiencesApi {
        val httpClient = OkHttpClient.Builder()
            .cache(Cache(File(context.cacheDir, "http_cache"), CACHE_SIZE))
            .addInterceptor(NetworkCacheLogger())
            .build()
        val gson = GsonBuilder()
            .registerTypeAdapter(MediaImageResponse::class.java, MediaImageResponseDeserializer())
            .create()
        return Retrofit.Builder()
            .baseUrl(context.getString(R.string.experiences_base_url))
            .client(httpClient)
            .addConverterFactory(GsonConverterFactory.create(gson))
            .build()
            .create(ExperiencesApi::class.java)
    }

    private companion object {
        /**
         * 10 × 1024 × 1024 = 10,485,760 bytes of HTTP cache.
         */
        const val CACHE_SIZE = 10L * 1024 * 1024
    }
}

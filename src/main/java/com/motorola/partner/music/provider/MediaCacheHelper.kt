package com.motorola.partner.music.provider

import android.annotation.SuppressLint
import android.content.Context
import android.net.Uri
import android.util.Log
import com.bumptech.glide.Glide
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.File
import java.util.concurrent.TimeUnit

class MediaCacheHelper
private constructor(private val context: Context) {
    // Downloads targetUri through Glide and copies it to media_cache under localUri's path; a null
    // path or one escaping the directory leaves nothing cached.
    suspend fun copyToCache(localUri: Uri, targetUri: Uri) {
        val path = localUri.path ?: return

        val cacheDir = File(context.cacheDir, "media_cache")

        if (!cacheDir.exists()) {
            cacheDir.mkdirs()
        }

        val cacheFile = File(cacheDir, path)
        // Same containment rule as the provider, so a file is only ever written where the provider
        // will later read it.
        if (!cacheFile.canonicalPath.startsWith(cacheDir.canonicalPath + File.separator)) {
            Log.d(TAG, "invalid path: $path")
            return
        }

        // Execute download on a background thread using a coroutine.
        withContext(Dispatchers.IO) {
            try {

                // Use Glide to load the target URI
                val downloadedFile = Glide.with(context)
                    .asFile() // Ensure we get a file, not a bitmap or drawable
                    .load(targetUri)
                    .submit()
                    .get(100, TimeUnit.SECONDS) // Fetch the downloaded file

                // Copy the file to the desired location; Glide keeps its own
                downloadedFile.copyTo(cacheFile, overwrite = true)
            } catch (e: Exception) {
                Log.d(TAG, e.message.toString())
            }
        }

        Log.d(TAG, "file: $cacheFile")
    }

    // Lookup is by the exact URI string, so a different encoding or added query of the same URI
    // finds nothing.
    fun getOriginalUri(localUri: Uri): Uri? {
        return redirectMap[localUri.toString()]?.let { Uri.parse(it) }
    }

    object Holder {
        @SuppressLint("StaticFieldLeak")
        private var instance: MediaCacheHelper? = null

        /**
         * Not synchronized; two first calls at once can build two instances, which behave the same
         * because the map is shared in the companion.
         */
        fun get(context: Context): MediaCacheHelper =
            instance ?: MediaCacheHelper(context.applicationContext).also { instance = it }
    }

    companion object {
        const val TAG = "CliMusicMediaProviderHelper"

        /**
         * Process-wide and never cleared; a repeated registration for the same local URI replaces
         * the earlier target.
         */
        private val redirectMap: MutableMap<String, String> = mutableMapOf()

        fun registerUri(localUri: Uri, targetUri: Uri) {
            redirectMap[localUri.toString()] = targetUri.toString()
        }
    }
}

/*
 * Gives read access to media through a content provider whose only working entry point is
 * openAssetFile, while query, insert, update, delete and getType are inert and return null or 0.
 * Each request URI must first be registered in MediaCacheHelper's redirect map. The request's
 * authority then decides how it is served: either the registered target is reopened through the
 * content resolver, or a file that copyToCache wrote under the media_cache directory is returned.
 */
package com.motorola.partner.music.provider

import android.content.ContentProvider
import android.content.ContentValues
import android.content.res.AssetFileDescriptor
import android.database.Cursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.util.Log
import common.MediaProviderUris
import java.io.File
import java.io.FileNotFoundException

class CliMediaProvider : ContentProvider() {
    override fun onCreate(): Boolean {
        return true
    }

    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, selectionArgs: Array<out String>?, sortOrder: String?): Cursor? {
        return null
    }

    override fun getType(uri: Uri): String? {
        return null
    }

    override fun insert(uri: Uri, values: ContentValues?): Uri? {
        return null
    }

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int {
        return 0
    }

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?): Int {
        return 0
    }

    override fun openAssetFile(uri: Uri, mode: String): AssetFileDescriptor? {
        val context = context ?: return null

        // The lookup runs for both authorities, so an unregistered URI fails with
        // FileNotFoundException even when its cached file exists.
        val targetUri = MediaCacheHelper.Holder.get(context).getOriginalUri(uri) ?: throw FileNotFoundException()

        Log.d(TAG, "localUri: $uri")
        Log.d(TAG, "targetUri: $targetUri")

        return when (uri.authority) {
            MediaProviderUris.DASH_PROVIDER_URI.authority -> {
                // Opens the target read-only, whatever mode the caller asked for.
                context.contentResolver.openAssetFileDescriptor(targetUri, "r")
            }
            MediaProviderUris.CONTENT_CACHE_URI.authority -> {
                // Serve the file from the app's media cache directory
                Log.d(TAG, "authority: ${uri.authority}")
                val baseDir = File(context.cacheDir, "media_cache")
                val file = File(baseDir, uri.path ?: throw FileNotFoundException())
                // Rejects paths, for example ones with ../ segments, that resolve outside
                // media_cache.
                if (!isInsideDir(baseDir, file)) throw FileNotFoundException()
                Log.d(TAG, "path: ${uri.path}")
                val pfd = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY)
                AssetFileDescriptor(
                    pfd,
                    0,
                    AssetFileDescriptor.UNKNOWN_LENGTH
                )
            }
            else -> throw FileNotFoundException()
        }
    }

    /**
     * Appending the separator stops a sibling such as media_cache2/a from matching media_cache,
     * and it makes the base directory itself count as outside.
     */
    private fun isInsideDir(base: File, file: File): Boolean {
        val basePath = base.canonicalPath
        return file.canonicalPath.startsWith(basePath + File.separator)
    }

    companion object {
        const val TAG = "CliMusicMediaProvider"
    }
}

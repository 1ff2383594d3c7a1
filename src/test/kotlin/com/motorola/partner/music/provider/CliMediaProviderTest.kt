/*
 * Checks the app's media provider through the ContentResolver. A URI opens only after it is
 * registered with MediaCacheHelper. It then yields either the matching file under the cache's
 * media_cache folder or the file it was registered with. Paths that climb out of that folder are
 * expected to fail with FileNotFoundException.
 */
package com.motorola.partner.music.provider

import android.net.Uri
import common.MediaProviderUris
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File
import java.io.FileNotFoundException

@RunWith(RobolectricTestRunner::class)
class CliMediaProviderTest {
    private val application = RuntimeEnvironment.getApplication()
    private val resolver = application.contentResolver

    /**
     * appendEncodedPath adds the path without encoding it, so "../secret" reaches the provider as
     * a real parent segment.
     */
    private fun uri(base: Uri, path: String) = base.buildUpon().appendEncodedPath(path).build()

    private fun read(uri: Uri) = resolver.openInputStream(uri)!!.use { it.readBytes() }

    @Test
    fun registeredUrisOpenTheCachedFileOrTheirTarget() {
        // The file name matches the URI's last segment, so the provider finds it under media_cache
        // even though the URI was registered with an http target.
        val cached = File(application.cacheDir, "media_cache/recommendation_0")
        cached.parentFile!!.mkdirs()
        cached.writeBytes(byteArrayOf(1, 2, 3))
        val cacheUri = uri(MediaProviderUris.CONTENT_CACHE_URI, "recommendation_0")
        MediaCacheHelper.registerUri(cacheUri, Uri.parse("http://localhost/1.png"))
        assertArrayEquals(byteArrayOf(1, 2, 3), read(cacheUri))

        // The path is resolved against the working directory, so the test must run from the
        // project root.
        val art = File("stubs/data/spotify/art/1.png").absoluteFile
        val dashUri = uri(MediaProviderUris.DASH_PROVIDER_URI, "art/1.png")
        MediaCacheHelper.registerUri(dashUri, Uri.fromFile(art))
        assertArrayEquals(art.readBytes(), read(dashUri))
    }

    @Test
    fun unregisteredUrisAndPathsOutsideTheCacheAreNotFound() {
        assertThrows(FileNotFoundException::class.java) {
            read(uri(MediaProviderUris.CONTENT_CACHE_URI, "never_registered"))
        }
        // This file sits one folder above media_cache, so registering "../secret" must still not
        // let it be read.
        File(application.cacheDir, "secret").writeText("not art")
        val escaping = uri(MediaProviderUris.CONTENT_CACHE_URI, "../secret")
        MediaCacheHelper.registerUri(escaping, Uri.parse("http://localhost/1.png"))
        assertThrows(FileNotFoundException::class.java) { read(escaping) }
    }
}

/*
 * Collects the repository's playback and recommendation flows into two fields, then connects it
 * and runs the main looper so tests can read the latest results; close cancels the collectors.
 */
package testing

import android.app.Application
import b4.MediaBrowserRepository
import common.PluginResult
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import model.MediaSection
import model.PlaybackState
import standin.device.CoverPhone

/** Connects the app's repository as its holders do and keeps the latest results it gives. */
class RepositoryResults {
    /**
     * Under Robolectric, Main runs on the main looper, so the fields change only while the looper
     * runs, as in CoverPhone.settle.
     */
    private val scope = CoroutineScope(Dispatchers.Main)
    /**
     * Both fields stay null until their flow first emits.
     */
    var playback: PluginResult<PlaybackState>? = null
    var section: PluginResult<MediaSection>? = null

    fun connect(application: Application): MediaBrowserRepository {
        val repository = MediaBrowserRepository.getInstance(application)
        repository.playbackFlow.onEach { playback = it }.launchIn(scope)
        repository.recommendationFlow.onEach { section = it }.launchIn(scope)
        repository.connect("test")
        CoverPhone.settle()
        return repository
    }

    fun close() = scope.cancel()
}

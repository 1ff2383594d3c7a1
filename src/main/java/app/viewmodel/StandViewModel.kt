/*
 * Hands a screen the playback and recommendation streams of the one repository shared by the whole
 * process. The playback stream is also held as a StateFlow that collects at once in the view-model
 * scope and reads LoadingResult until the first value comes.
 */
package app.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import b4.MediaBrowserRepository
import common.PluginResult
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.stateIn
import model.PlaybackState

class StandViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * getInstance returns the same repository for every caller, so each view model reads the same
     * underlying streams.
     */
    val controller = MediaBrowserRepository.getInstance(application)

    val playbackFlow = controller.playbackFlow

    val recommendationsFlow = controller.recommendationFlow

    /** The latest playback result. */
    val resultFlow: StateFlow<PluginResult<PlaybackState>> =
        playbackFlow.stateIn(viewModelScope, SharingStarted.Eagerly, PluginResult.LoadingResult)
}

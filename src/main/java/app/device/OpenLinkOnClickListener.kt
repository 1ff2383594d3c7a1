/*
 * On click, reads the current playback state from the fragment's view model and passes its media
 * item's id to LinkOpener.open.
 */
package app.device

import android.view.View

import model.PlaybackState
import v3.LinkOpener

class OpenLinkOnClickListener(val fragment: RecommendationFragment) : View.OnClickListener {
    override fun onClick(view: View?) {
        val state = fragment.viewModel.resultFlow.value.getOrNull<PlaybackState?>()
        // A null state leaves the click without effect.
        if (state!=null){
            LinkOpener.open(fragment.requireContext(), state.mediaItem.id)
        }
    }
}

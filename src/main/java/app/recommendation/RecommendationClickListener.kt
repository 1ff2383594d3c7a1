package app.recommendation

import model.MediaItem
import android.view.View

/** Click listener passing the clicked media item to the adapter's callback.
 */
class RecommendationClickListener(
    private val adapter: RecommendationAdapter,
    private val mediaItem: MediaItem
): View.OnClickListener {
    /**
     * Each click invokes the adapter's mediaItemClicked callback with the item captured when the
     * row was bound.
     */
    override fun onClick(v: View?) {
       adapter.mediaItemClicked.invoke(mediaItem)
    }
}

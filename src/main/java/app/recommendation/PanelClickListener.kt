package app.recommendation

import model.MediaItem
import android.view.View

/** Click listener passing the clicked media item to the panel's callback.
 */
class PanelClickListener(
    private val panel: PanelAdapter,
    private val mediaItem: MediaItem
): View.OnClickListener {
    /**
     * Forwards the item fixed at bind time to the panel's onItemClicked callback.
     */
    override fun onClick(v: View?) {
        panel.onItemClicked(mediaItem)
    }
}

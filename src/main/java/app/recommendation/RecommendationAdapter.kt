package app.recommendation

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import app.artwork.CornerOutlineProvider
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.motorola.partner.music.R
import model.MediaItem
import model.MediaSection

/** Adapter class handling main panel recommendation rows.
 *  Arguments:
 *      context: Any context of the activity we're in.
 *      mediaItemClicked: Callback function for when an item has been clicked.
 */
class RecommendationAdapter(
    context: Context,
    val mediaItemClicked: (MediaItem) -> Unit,
): RecyclerView.Adapter<RecommendationViewHolder>() {

    // Section containing media items we'll display in this recyclerview.
    var section: MediaSection? = null
    // Corner provider for after we load the image
    val outlineProvider =
        CornerOutlineProvider(context, CornerOutlineProvider.OutlineShape.SQUARE)

    /**
     * Rows are capped at eight, so items past the eighth never show; zero when no section is set.
     */
    override fun getItemCount(): Int {
        val mediaItems = section?.items ?: return 0
        return minOf(mediaItems.size, 8)
    }

    /** Load all elements needed for this item.
     *  Arguments:
     *      holder: ViewHolder to bind element with.
     *      position: Position within the adapter.
     */
    override fun onBindViewHolder(holder: RecommendationViewHolder, position: Int) {
        // A missing section or a null entry leaves the recycled holder untouched, keeping whatever
        // it showed before.
        val mediaItems = section?.items ?: return
        val mediaItem = mediaItems[position] ?: return

        // Setup art elements
        val cover = holder.cover
        // Clipping is required for the shared outline provider's corners to cut the loaded image.
        cover.clipToOutline = true
        cover.outlineProvider = outlineProvider

        // Load the cover
        Glide.with(cover.context)
            .load(mediaItem.source.localUri)
            .apply(RequestOptions().override(cover.width, cover.width))
            .centerCrop()
            .into(cover)

        // Load text
        holder.title.text = mediaItem.title

        // Set container to be clickable.
        val container = holder.container
        // Both branches run on every bind because holders are recycled; without the else a
        // disabled row would keep an old item's listener.
        if (mediaItem.isPlayable) {
            container.isEnabled = true
            container.setOnClickListener(RecommendationClickListener(this, mediaItem))
        } else {
            container.isEnabled = false
            container.setOnClickListener(null)
        }
    }

    /** Creates a viewholder for this adapter.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecommendationViewHolder {
        // Inflated without attaching, since the RecyclerView adds the view itself.
        val layoutInflater = LayoutInflater.from(parent.context)
        return RecommendationViewHolder(layoutInflater.inflate(R.layout.item_main_recommendation, parent, false))
    }
}

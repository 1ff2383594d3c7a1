package app.recommendation

import model.MediaItem
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import app.artwork.CornerOutlineProvider
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.motorola.partner.music.R

/**
 * Adapter class for media browser panel being displayed within the music controller panel.
 */
class PanelAdapter(
    private val pluginContext: Context,
    val items: ArrayList<MediaItem>,
    val onItemClicked: (MediaItem) -> Unit
): RecyclerView.Adapter<PanelAdapter.PanelViewHolder>() {

    // Corner provider for after we load the image
    val outlineProvider = CornerOutlineProvider(pluginContext, CornerOutlineProvider.OutlineShape.SQUARE)

    /** Number of items we care about in this media browser.
     */
    override fun getItemCount(): Int {
        // Currently only show 5 items.
        return minOf(items.size, 5)
    }

    /** Bind all elements needed for this view.
     */
    override fun onBindViewHolder(holder: PanelViewHolder, position: Int) {
        // Safe to index directly only while getItemCount keeps position below items.size.
        val mediaItem = items[position]

        // Set up our cover properly.
        val cover = holder.cover
        cover.clipToOutline = true
        cover.outlineProvider = outlineProvider

        // Load cover artwork
        try {
            // Loads with the plugin context rather than the view's context; the requested size
            // uses cover.width twice, giving a square request.
            Glide.with(pluginContext)
                .load(mediaItem.source.localUri)
                .apply(RequestOptions().override(cover.width, cover.width))
                .centerCrop()
                .into(cover)
        } catch (e : Exception) {
            // Any exception from the image load is swallowed so the row still gets its click
            // listener below.
        }
        // Set the click listener.
        holder.itemView.setOnClickListener(PanelClickListener(this, mediaItem))
    }

    /** Creates new viewholder.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PanelViewHolder {
        // Inflates from the plugin context, so the layout resolves against that context's
        // resources.
        return PanelViewHolder(
            LayoutInflater.from(pluginContext)
                .inflate(R.layout.item_panel_recommendation, parent, false)
        )
    }

    /** Holds the element view to adapt.
     */
    class PanelViewHolder(view: View): RecyclerView.ViewHolder(view) {
        val cover : ImageView = view.findViewById(R.id.media_cover)
    }
}

package app.recommendation

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.motorola.partner.music.R

/**
 * Views are looked up once here so binding does not repeat findViewById for each row.
 */
class RecommendationViewHolder(view: View): RecyclerView.ViewHolder(view) {
    // Album art view
    val cover : ImageView = view.findViewById(R.id.media_cover)
    // Display title of the media_item.
    val title : TextView = view.findViewById(R.id.media_title)
    // Actual object where we click.
    val container : View = view.findViewById(R.id.media_item)
}

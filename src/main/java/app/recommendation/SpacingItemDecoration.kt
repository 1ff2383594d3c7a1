package app.recommendation

import android.content.Context
import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.motorola.partner.music.R

/** Simple item decorator to correctly adjust spacing for our items in the horizontal list.
 *
 *  We want to remove all margins, then add spacing to each leading edge.
 */
class SpacingItemDecoration(context: Context): RecyclerView.ItemDecoration() {
    /**
     * Read once at construction; changes to the dimension need a new decoration.
     */
    private val spacing = context.resources.getDimensionPixelSize(R.dimen.cli_panel_recommendation_spacer)

    override fun getItemOffsets(
        outRect: Rect,
        view: View,
        parent: RecyclerView,
        state: RecyclerView.State
    ) {
        // Uses the layout state's count, not the adapter's, matching what is being laid out.
        val recyclerTotalItem = state.itemCount
        if(recyclerTotalItem == 0) {
            return
        }
        // May be NO_POSITION (-1) for a view being removed; it then gets no spacing in LTR.
        val position = parent.getChildAdapterPosition(view)
        val isNormal = parent.layoutDirection != View.LAYOUT_DIRECTION_RTL

        // Clear out all offsets, this sets them to 0.
        outRect.right = 0
        // Every side is reset first because outRect can carry values from an earlier call.
        outRect.left = 0
        outRect.top = 0
        outRect.bottom = 0

        // Add spacing on the right in RTL layouts, otherwise on the left of every item but the first.
        if (!isNormal && position < recyclerTotalItem) {
            // In RTL every item below the count gets right spacing, the first included, unlike the
            // LTR branch.
            outRect.right = spacing
        } else if(position > 0) {
            // In LTR the first item stays flush; with three items, positions 1 and 2 get left
            // spacing.
            outRect.left = spacing
        }
    }
}

/*
 * Finishes the fragment's host activity on click; does nothing when detached.
 */
package app.device

import android.view.View

class CloseActivityOnClickListener(val fragment: RecommendationFragment) : View.OnClickListener {
    override fun onClick(view: View?) {
        fragment.activity?.finish()
    }
}

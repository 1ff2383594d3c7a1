/*
 * Finishes the hosting activity on click, skipping fragments without an attached activity.
 */
package app.device

import android.view.View

class FinishActivityOnClickListener(val fragment: RecommendationFragment) : View.OnClickListener {
    override fun onClick(view: View?) {
        fragment.activity?.finish()
    }
}

package com.motorola.partner.music.plugins.views

import android.content.Context
import android.view.View
import com.motorola.partner.music.R

/**
 *  View Holder for the media browser error state.
 *
 */

class MediaBrowserErrorViewHolder(context: Context) :
    PluginViewHolder(context, R.layout.plugin_view_browser_error) {

    /**
     * Nothing to bind here; the inflated error layout is shown as is.
     */
    override fun onViewCreated(view: View) {
    }

    override fun doOnDetach() {
    }
}

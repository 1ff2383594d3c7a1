/*
 * Inflates resId into the container given by setTargetView and keeps one inflated view there at a
 * time. attachView clears the container, adds the new view, calls onViewCreated and arranges for
 * doOnDetach to run when that view leaves the window.
 */
package com.motorola.partner.music.plugins.views

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.view.doOnDetach

/**
 * Base CLI Music view holder.
 */
abstract class PluginViewHolder(val pluginContext: Context, val resId: Int) {
    private var targetView: ViewGroup? = null
    var root: View? = null

    abstract fun onViewCreated(view: View)
    abstract fun doOnDetach()

    fun setTargetView(target: View?) {
        // The target must be a ViewGroup, because a null or any other view makes this cast throw.
        targetView = target as ViewGroup
    }

    fun attachView() {
        // A view that is still attached is kept, so it is not inflated again.
        if (root?.isAttachedToWindow == true) {
            return
        }

        val parent = targetView ?: return
        parent.removeAllViews()

        // Inflating with attachToRoot false returns the new view itself, which is then added
        // explicitly.
        root = LayoutInflater.from(pluginContext).inflate(resId, parent, false).also {
            if (it != null) {
                parent.addView(it)
                onViewCreated(it)
                it.doOnDetach {
                    doOnDetach()
                }
            }
        }
    }

    fun detachView() {
        targetView?.removeAllViews()
    }

    companion object {
        const val TAG = "CliMusicPluginViewHolder"
    }
}

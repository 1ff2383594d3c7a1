/*
 * Thin wrappers over android.util.Log. log writes at verbose level, d, w and e at their own
 * levels, and only e takes an optional throwable.
 */
package common

import android.util.Log

object Logger {
    fun log(tag: String, message: String) {
        Log.v(tag, message)
    }

    fun d(tag: String, message: String) {
        Log.d(tag, message)
    }

    fun w(tag: String, message: String) {
        Log.w(tag, message)
    }

    fun e(tag: String, message: String?, throwable: Throwable? = null) {
        Log.e(tag, message, throwable)
    }
}

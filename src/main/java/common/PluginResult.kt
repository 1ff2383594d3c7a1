package common

/**
 * The state of one stream of data: still loading, empty, loaded with a value, or failed.
 */
sealed class PluginResult<out T> {
    data class Loaded<out T>(val value: T) : PluginResult<T>()

    /**
     * These three use Nothing, so with out T each one fits any PluginResult<T>.
     */
    data object LoadingResult : PluginResult<Nothing>()

    data object EmptyResult : PluginResult<Nothing>()

    data class Error(val error: Exception) : PluginResult<Nothing>()

    /** The loaded value, or null for any other result. */
    @Suppress("UNCHECKED_CAST")
    fun <R> getOrNull(): R? = (this as? Loaded<*>)?.value as R?
}

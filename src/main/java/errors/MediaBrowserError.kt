/*
 * An exception with a fixed message for when the media web API could not be loaded.
 */
package errors

class MediaBrowserError : Exception("The media API could not be loaded")

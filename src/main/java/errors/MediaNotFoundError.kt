/*
 * The error whose presence makes the repository switch a stream to the web client.
 */
package errors

class MediaNotFoundError : Exception("The music app's media browser service was not found")

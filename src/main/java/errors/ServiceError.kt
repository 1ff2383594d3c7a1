/*
 * An exception with a fixed message for when children fail to load.
 */
package errors

class ServiceError : Exception("The media browser service failed to load its children")

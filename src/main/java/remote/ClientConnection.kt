/*
 * A connected service client: getService hands the service's proxy (a ServiceProxy).
 */
package remote

interface ClientConnection {
    fun getService(): Any?
}

/*
 * Reports a finished Glide load to its ImageRequest on the main thread: status 2 is a loaded
 * image, status 3 a failed one.
 */
package app.artwork

class RequestStatusRunnable(
    val request: ImageRequest,
    val status: Int
) : Runnable {

    override fun run() {
        request.complete(success = status == 2)
    }
}

package listener

/** Told of a view's place on screen and of its size changing. */
interface ViewListener {
    fun onDimensions(left: Int, top: Int, width: Int, height: Int)
    fun onStateChanged(oldWidth: Int, oldHeight: Int, newWidth: Int, newHeight: Boolean)
}

package resource

/** A loaded resource as the image library holds it; get() gives the resource itself. */
typealias ValueHolder = com.bumptech.glide.load.engine.Resource<*>

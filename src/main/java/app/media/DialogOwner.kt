package app.media

import android.adservices.topics.GetTopicsRequest

/** Starts the platform's topics requests, each naming the SDK that asks. */
object DialogOwner {
    /** The SDK name a request carries when its caller names none. */
    fun defaultContext(): String = ""

    fun newBuilder(adsSdkName: String): GetTopicsRequest.Builder =
        GetTopicsRequest.Builder().setAdsSdkName(adsSdkName)
}

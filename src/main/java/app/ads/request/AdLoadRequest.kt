package app.ads.request

import ads.client.AdRequestParcel

/** An ad request ready to load: [params] are what the ads SDK receives. */
open class AdLoadRequest(@JvmField val params: AdRequestParcel)

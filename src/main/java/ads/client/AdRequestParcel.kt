package ads.client

import com.google.android.gms.ads.AdRequest

/** The parameters of one ad request, as a load hands them to the ads SDK. */
class AdRequestParcel(@JvmField val request: AdRequest)

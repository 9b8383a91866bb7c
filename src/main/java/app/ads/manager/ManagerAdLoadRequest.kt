package app.ads.manager

import ads.client.AdRequestParcel
import app.ads.request.AdLoadRequest

/** An ad request for an ad manager unit. */
class ManagerAdLoadRequest(params: AdRequestParcel) : AdLoadRequest(params)

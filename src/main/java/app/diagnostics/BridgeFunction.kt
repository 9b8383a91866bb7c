/*
 * Adapts a bound two-argument function reference to one of several receivers chosen by label.
 * Labels 0 and 1 record a pair of strings in Diagnostics, and 2 forwards a voice event to a
 * WebView page. Label 3 starts a suspend probe on ConnectionRouter, while 4 and any other label
 * hand a string pair to PairHandler. The receiver fixed at construction must match the label, or
 * the cast in invoke fails.
 * Label 3 (the compiler's bridge for ConnectionRouter's private ::probe, which ConnectionRouter passes itself) is removed.
 */
package app.diagnostics

import app.handlers.PairHandler
import com.garvenix.orgs.data.remote.ApiClient
import com.garvenix.orgs.data.remote.ConnectionRouter
import com.garvenix.orgs.ui.companion.SahrawyActivity
import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.startCoroutineUninterceptedOrReturn
import kotlin.jvm.internal.FunctionReferenceImpl
import org.json.JSONObject

/**
 * Function reference taking two arguments; [label] picks the member of the bound receiver it calls.
 */
class BridgeFunction(
    arity: Int,
    receiver: Any?,
    owner: Class<*>,
    name: String,
    signature: String,
    flags: Int,
    private val label: Int,
) : FunctionReferenceImpl(arity, receiver, owner, name, signature, flags), (Any?, Any?) -> Any? {

    override fun invoke(p1: Any?, p2: Any?): Any? {
        return when (label) {
            0 -> {
                val first = p1 as String
                val second = p2 as String
                (receiver as Diagnostics).compiledFrame(first, second)
            }
            1 -> {
                val first = p1 as String
                val second = p2 as String
                (receiver as Diagnostics).compiledFrame(first, second)
            }
            2 -> {
                val event = p1 as String
                val data = p2 as JSONObject
                val activity = receiver as SahrawyActivity
                // The event is dropped unless the page is ready, its web view is not destroyed,
                // the activity is alive and the current account equals the hashed device id.
                if (activity.pageReady && !activity.webDestroyed && !activity.isFinishing && !activity.isDestroyed) {
                    if (activity.currentAccount == ApiClient.hashDeviceId()) {
                        // Only a recognized event adds a SahrawyVoice call, with data's text
                        // quoted as a JavaScript string literal. Because the call starts with
                        // "else if", it runs only when SahrawyVoiceEvent is absent.
                        val voiceCall = if (event == "recognized") {
                            "else if(window.SahrawyVoice)window.SahrawyVoice(" +
                                JSONObject.quote(data.optString("text")) + ");"
                        } else {
                            ""
                        }
                        // quote escapes the event name, while data is spliced in as its JSON text,
                        // which is also a valid JavaScript object literal.
                        activity.web.evaluateJavascript(
                            "if(window.SahrawyVoiceEvent)window.SahrawyVoiceEvent(" +
                                JSONObject.quote(event) + "," + data + ");" + voiceCall,
                            null
                        )
                    }
                }
                Unit
            }
            4 -> {
                val first = p1 as String
                val second = p2 as String
                (receiver as PairHandler).handle(first, second)
            }
            else -> {
                val first = p1 as String
                val second = p2 as String
                (receiver as PairHandler).handle(first, second)
            }
        }
    }
}

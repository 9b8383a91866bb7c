/*
 * Implements several activity-result contracts in one class, chosen by contractType: 0 picks
 * openable content by MIME type, 1 requests a set of permissions, 2 requests a single permission,
 * 3 passes an Intent through, and any other value launches an IntentSender request. Each override
 * switches on the same contractType, so a new type must be handled in createIntent,
 * getSynchronousResult and parseResult alike. Permission types can answer without launching when
 * everything is already granted; otherwise the returned code and Intent are turned into a Uri, a
 * map, a Boolean or an ActivityResult.
 */
package activity.result

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Log
import androidx.core.content.ContextCompat
import androidx.activity.result.ActivityResult
import androidx.activity.result.IntentSenderRequest
import androidx.activity.result.contract.ActivityResultContract

/**
 * contractType is fixed per instance; any value above 3 falls into the else branches, which expect
 * an IntentSenderRequest as input and return an ActivityResult.
 */
class ResultContract(val contractType: Int) : ActivityResultContract<Any, Any?>() {
    override fun createIntent(
        context: Context,
        input: Any
    ): Intent {
        when (this.contractType) {
            0 -> {
                // The cast throws ClassCastException unless input is a String; that string becomes
                // the MIME type filter of the picker.
                input as String
                return Intent("android.intent.action.GET_CONTENT")
                    .addCategory("android.intent.category.OPENABLE").setType(input)
            }

            1 -> {
                val strArr = input as Array<String>
                return Intent("androidx.activity.result.contract.action.REQUEST_PERMISSIONS")
                    .putExtra(
                        "androidx.activity.result.contract.extra.PERMISSIONS", strArr
                    )
            }

            2 -> {
                // Wraps the single permission in a one-element array, so both permission types
                // share the same request action and extra.
                val permissions = arrayOf(input as String)
                return Intent("androidx.activity.result.contract.action.REQUEST_PERMISSIONS")
                    .putExtra(
                        "androidx.activity.result.contract.extra.PERMISSIONS",
                        permissions
                    )
            }

            3 -> {
                // The caller's Intent is launched unchanged.
                return input as Intent
            }

            else -> {
                var intentSenderRequest = input as IntentSenderRequest
                val intent = Intent("androidx.activity.result.contract.action.INTENT_SENDER_REQUEST")
                val intentSenderRequest2 = intentSenderRequest
                val intent2 = intentSenderRequest2.fillInIntent
                // Moves the activity-options bundle out of the fill-in intent onto the outer
                // intent; removeExtra changes the caller's fill-in Intent in place.
                if (intent2 != null) {
                    val extra = intent2.getBundleExtra("androidx.activity.result.contract.extra.ACTIVITY_OPTIONS_BUNDLE")
                    if (extra != null) {
                        intent.putExtra("androidx.activity.result.contract.extra.ACTIVITY_OPTIONS_BUNDLE", extra)
                        intent2.removeExtra("androidx.activity.result.contract.extra.ACTIVITY_OPTIONS_BUNDLE")
                        // When this flag is set, the request is rebuilt with a null fill-in
                        // intent, keeping sender and flags; otherwise the original request is
                        // sent, minus the options bundle removed above.
                        if (intent2.getBooleanExtra("androidx.fragment.extra.ACTIVITY_OPTIONS_BUNDLE", false)) {
                            intentSenderRequest = IntentSenderRequest.Builder(
                                intentSenderRequest2.intentSender
                            ).setFillInIntent(
                                null
                            ).setFlags(intentSenderRequest2.flagsValues, intentSenderRequest2.flagsMask).build()
                        }
                    }
                }
                intent.putExtra("androidx.activity.result.contract.extra.INTENT_SENDER_REQUEST", intentSenderRequest)
                if (Log.isLoggable("FragmentManager", 2)) intent.toString()
                return intent
            }
        }
    }

    override fun getSynchronousResult(
        context: Context,
        input: Any
    ): SynchronousResult<Any?>? {
        // A null return means there is no immediate answer and the contract must be launched; a
        // non-null result is delivered without launching.
        when (this.contractType) {
            0 -> {
                // Content picking never has an immediate answer.
                input as String
                return null
            }

            1 -> {
                val permissions = input as Array<String>
                // An empty array answers at once with an empty map, so nothing is launched.
                if (permissions.isNotEmpty()) {
                    // Only answer synchronously when every permission is already granted
                    for (str in permissions) {
                        // A single permission not granted (checkPermission not 0) forces a real
                        // request for the whole set.
                        if (ContextCompat.checkSelfPermission(context, str) != 0) {
                            return null
                        }
                    }
                    val capacity = (permissions.size / 0.75f + 1f).toInt()
                    // The map is presized to at least 16 and keeps the order of the request array.
                    val map = LinkedHashMap<String, Boolean>(if (capacity < 16) 16 else capacity)
                    for (str in permissions) {
                        map[str] = true
                    }
                    return SynchronousResult(map)
                }
                return SynchronousResult(emptyMap<String, Boolean>())
            }

            2 -> {
                input as String
                // Granted means an immediate true; otherwise null makes the caller launch the
                // request.
                if (ContextCompat.checkSelfPermission(context, input) == 0) {
                    return SynchronousResult(true)
                }
                return null
            }

            else -> return super.getSynchronousResult(context, input)
        }
    }

    override fun parseResult(
        resultCode: Int,
        intent: Intent?
    ): Any? {
        when (this.contractType) {
            0 -> {
                var uri: Uri? = null
                // -1 is Activity.RESULT_OK; a cancelled pick or a missing intent yields null.
                if (resultCode == -1) {
                    uri = intent?.getData()
                }
                return uri
            }

            1 -> {
                if (resultCode == -1 && intent != null) {
                    val stringArrayExtra = intent.getStringArrayExtra("androidx.activity.result.contract.extra.PERMISSIONS")
                    val intArrayExtra =
                        intent.getIntArrayExtra("androidx.activity.result.contract.extra.PERMISSION_GRANT_RESULTS")
                    // Both arrays must be present; otherwise, like any non-OK code, the result is
                    // an empty map.
                    if (intArrayExtra != null && stringArrayExtra != null) {
                        val arrayList = ArrayList<Boolean>(intArrayExtra.size)
                        for (i in intArrayExtra) {
                            // A grant result of 0 (PERMISSION_GRANTED) maps to true, any other
                            // code to false.
                            arrayList.add(i == 0)
                        }
                        val names = stringArrayExtra.toList()
                        val nameIterator = names.iterator()
                        val resultIterator = arrayList.iterator()
                        val arrayList2 = ArrayList<Pair<String, Boolean>>(
                            Math.min(names.size, arrayList.size)
                        )
                        // Pairs names and results by position and stops at the shorter list, e.g.
                        // names [A, B, C] with results [0, -1] give A=true, B=false, and C is
                        // dropped.
                        while (nameIterator.hasNext() && resultIterator.hasNext()) {
                            arrayList2.add(Pair(nameIterator.next(), resultIterator.next()))
                        }
                        return arrayList2.toMap()
                    }
                }
                return emptyMap<String, Boolean>()
            }

            2 -> {
                var z = false
                // True as soon as any grant result is 0; a cancelled request, a missing array or
                // no granted entry gives false.
                if (intent != null && resultCode == -1) {
                    val intArrayExtra2 =
                        intent.getIntArrayExtra("androidx.activity.result.contract.extra.PERMISSION_GRANT_RESULTS")
                    if (intArrayExtra2 != null) {
                        for (i2 in intArrayExtra2) {
                            if (i2 == 0) {
                                z = true
                                break
                            }
                        }
                    }
                }
                return z
            }

            else -> return ActivityResult(resultCode, intent)
        }
    }
}

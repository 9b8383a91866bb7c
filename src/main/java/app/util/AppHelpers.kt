/*
 * Collects standalone static helpers for regex matching, request building, a newline-joined
 * signing string, numeric range checks and casts, big-endian decoding, country flag lookup,
 * tracing, font weight adjustment and lenient argument formatting. Most are independent pure
 * functions. The key-dispatch and tracing helpers instead share reflection handles kept in mutable
 * fields at the end of the object; each handle is looked up on first use and reused afterwards.
 * Key events from a window callback are routed by API level and callback type, falling back to
 * pending-view dispatch and then to the forwarder.
 * findMatchResult, createFailure and buildRequest, copies of kotlin-stdlib's regex, a failure factory and Media3's DataSpec building that nothing calls, are not kept.
 */
package app.util

import com.garvenix.orgs.R
import app.collections.IntArrayList
import android.app.Activity
import android.app.Dialog
import android.content.DialogInterface
import android.content.res.Configuration
import android.graphics.Typeface
import android.os.Build
import android.os.Trace
import android.util.SparseArray
import android.view.KeyEvent
import android.view.View
import android.view.Window
import android.widget.EditText
import app.data.CharUtils
import app.home.FlagKey
import androidx.core.view.KeyEventDispatcher.Component as KeyEventDispatcher
import app.player.support.ViewKeyCompat
import app.player.support.ViewTagHolder
import app.search.StringUtils
import com.google.common.base.Strings
import androidx.core.view.ViewCompat
import androidx.tracing.Trace as TraceCompat
import com.google.common.base.Preconditions
import java.lang.ref.WeakReference
import java.lang.reflect.Field
import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Method
import java.util.Collections
import java.util.logging.Level
import java.util.logging.Logger
import java.util.regex.Matcher

object AppHelpers {

  @JvmStatic
  fun asIntList(vararg values: Int): List<Int> {
    if (values.isEmpty()) {
      return Collections.emptyList()
    }

    return IntArrayList(0, values.size, values)
  }

  @JvmStatic
  fun beginTraceSection(name: String) {
    // Trace.beginSection rejects names longer than 127 characters, so longer names are cut to
    // their first 127.
    Trace.beginSection(if (name.length > 127) name.substring(0, 127) else name)
  }

  @JvmStatic
  fun buildSignedRequestString(baseUrl: String, method: String, encodedTarget: String, bodySha256: String, timestamp: String, nonce: String, urlHash: String): String {
    require(baseUrl.startsWith("https://") && !baseUrl.endsWith("/"))
    require(Regex("[A-Z]+").matches(method) && encodedTarget.startsWith("/"))

    // Line breaks would corrupt the newline-joined canonical string
    for (v in listOf(baseUrl, encodedTarget)) {
      require(!(StringUtils.contains(v, '\r') || StringUtils.contains(v, '\n')))
    }

    require(Regex("[a-f0-9]{64}").matches(bodySha256) && Regex("[a-f0-9]{64}").matches(urlHash))
    require(Regex("[0-9]{1,20}").matches(timestamp) && Regex("[a-f0-9]{32}").matches(nonce))

    val components = listOf(
      REQUEST_SIGNATURE_TAG,
      REQUEST_REGISTRY_PACKAGE,
      baseUrl,
      method,
      encodedTarget,
      bodySha256,
      timestamp,
      nonce,
      urlHash,
    )
    return components.joinToString("\n")
  }

  /**
   * Truncates first, then checks that widening back restores the input. For example, 2147483648
   * truncates to -2147483648, which differs, so the check fails and the value goes into the
   * message.
   */
  @JvmStatic
  fun checkedToInt(value: Long): Int {
    val result = value.toInt()
    Preconditions.checkArgument(result.toLong() == value, "Out of range: %s", value)
    return result
  }

  // Before API 28 the last dispatched event and captured keys are kept in a view tag
  @JvmStatic
  fun dispatchKeyToPendingViews(root: View, event: KeyEvent): Boolean {
    // From API 28 on, nothing is done and false is returned. Before that, a holder stored as a tag
    // on root remembers the last event through a weak reference. An event that was already seen is
    // skipped, so a second call with the same event returns false.
    val keyViews = ViewKeyCompat.keyViews
    var result = false
    if (Build.VERSION.SDK_INT < 28) {
      val regs = ViewTagHolder.pendingViewsList
      var info = root.getTag(R.id.tag_unhandled_key_event_manager) as ViewTagHolder?
      if (info == null) {
        // Created empty on first use and stored on root, so later events share the same
        // key-to-view map.
        info = ViewTagHolder()
        info.listenerViews = null
        info.viewsByKey = null
        info.lastEvent = null
        root.setTag(R.id.tag_unhandled_key_event_manager, info)
      }

      val registration = info.lastEvent
      if (registration == null || registration.get() !== event) {
        info.lastEvent = WeakReference(event)
        var views = info.viewsByKey
        if (views == null) {
          val map = SparseArray<WeakReference<View>>()
          info.viewsByKey = map
          views = map
        }

        var view: WeakReference<View>? = null
        // For action code 1 the entry for this key code is removed as it is read, so a captured
        // view is released once; other actions only look it up.
        if (event.action == 1) {
          val index = views.indexOfKey(event.keyCode)
          if (index >= 0) {
            view = views.valueAt(index)
            views.removeAt(index)
          }
        }

        if (view == null) {
          view = views.get(event.keyCode)
        }

        if (view != null) {
          val target = view.get() as View?
          if (target != null && target.isAttachedToWindow) {
            val listeners = target.getTag(R.id.tag_unhandled_key_listeners) as ArrayList<*>?
            if (listeners != null) {
              val i = listeners.size - 1
              if (i >= 0) {
                for (j in i downTo 0) if ((listeners[j] as ViewCompat.OnUnhandledKeyEventListenerCompat).onUnhandledKeyEvent(target, event)) break
              }
            }
          }

          // True whenever a view was registered for the key, even if it has since been collected
          // or detached.
          result = true
        }
      }
    }

    return result
  }

  @JvmStatic
  fun dispatchKeyEventCompat(forwarder: KeyEventDispatcher?, pendingView: View?, callback: Window.Callback?, event: KeyEvent): Boolean {
    // Without a forwarder the result is false, and from API 28 on the forwarder handles
    // everything. Earlier, Activity and Dialog callbacks get a hand-built dispatch sequence. Any
    // other callback first tries the pending view and then the forwarder.
    return if (forwarder == null) {
      false
    } else if (Build.VERSION.SDK_INT >= 28) {
      forwarder.superDispatchKeyEvent(event)
    } else if (callback is Activity) {
      val activity = callback as Activity
      activity.onUserInteraction()
      val window = activity.window
      var handled = false
      if (window.hasFeature(8)) {
        val ab = activity.actionBar
        // The menu key is first offered to the action bar through an onMenuKeyEvent method found
        // by reflection.
        if (event.keyCode == KeyEvent.KEYCODE_MENU && ab != null) {
          if (!menuMethodResolved) {
            try {
              onMenuKeyEventMethod = ab.javaClass.getMethod("onMenuKeyEvent", KeyEvent::class.java)
            } catch (ignored: NoSuchMethodException) {
            }
            // The flag is set even when the lookup failed, so a missing method is never searched
            // for again.
            menuMethodResolved = true
          }

          val menuMethod = onMenuKeyEventMethod
          if (menuMethod != null) {
            try {
              val invoked = menuMethod.invoke(ab, event)
              if (invoked != null) {
                // A null result or a reflection failure leaves handled false, and dispatch goes on
                // to the window.
                handled = invoked as Boolean
              }
            } catch (ignored: IllegalAccessException) {
            } catch (ignored: InvocationTargetException) {
            }

            if (handled) {
              return true
            }
          }
        }
      }

      // After the window, keys go to views on the decor view that wait for unhandled keys, and
      // finally to KeyEvent.dispatch with the activity as receiver.
      if (window.superDispatchKeyEvent(event)) {
        true
      } else {
        val decorView = window.decorView
        if (ViewKeyCompat.dispatchPendingKey(decorView, event)) {
          true
        } else {
          event.dispatch(activity, decorView?.keyDispatcherState, activity)
        }
      }
    } else if (callback is Dialog) {
      val dialog = callback as Dialog
      var listener: DialogInterface.OnKeyListener? = null
      // Dialog has no getter for its key listener, so the private field is read by reflection. The
      // lookup runs once, and a missing field only skips the listener step.
      if (!dialogListenerResolved) {
        try {
          dialogKeyListenerField = Dialog::class.java.getDeclaredField("mOnKeyListener").apply {
            isAccessible = true
          }
        } catch (ignored: NoSuchFieldException) {
        }

        dialogListenerResolved = true
      }

      val field = dialogKeyListenerField
      if (field != null) {
        try {
          listener = field.get(dialog) as DialogInterface.OnKeyListener?
        } catch (ignored: IllegalAccessException) {
        }
      }

      if (listener != null && listener.onKey(dialog, event.keyCode, event)) {
        true
      } else {
        val window = dialog.window!!
        if (window.superDispatchKeyEvent(event)) {
          true
        } else {
          val decorView = window.decorView
          if (ViewKeyCompat.dispatchPendingKey(decorView, event)) {
            true
          } else {
            event.dispatch(dialog, decorView?.keyDispatcherState, dialog)
          }
        }
      }
    } else if (pendingView == null || !ViewKeyCompat.dispatchPendingKey(pendingView, event)) {
      forwarder.superDispatchKeyEvent(event)
    } else {
      true
    }
  }

  @JvmStatic
  fun readBigEndianInt(buffer: ByteArray): Int {
    // Only the first four bytes are read and any extra bytes are ignored. The top byte keeps its
    // sign because shl 24 pushes the sign-extension bits out, while the other bytes are masked to
    // 0..255. For example, 01 02 03 04 gives 0x01020304, and FF 00 00 00 gives -16777216.
    if (buffer.size < 4) {
      throw IllegalArgumentException(Strings.lenientFormat("array too small: %s < %s", buffer.size, 4))
    }
    val b0 = buffer[0].toInt() shl 24
    val b1 = (buffer[1].toInt() and 255) shl 16
    val b2 = (buffer[2].toInt() and 255) shl 8
    val b3 = buffer[3].toInt() and 255
    return b0 or b1 or b2 or b3
  }

  @JvmStatic
  fun getCountryResources(code: String): FlagKey? {
    // Only these eight uppercase codes have a flag drawable and a name string; any other code,
    // including lowercase ones, returns null.
    return when (code) {
      "US" -> FlagKey(R.drawable.ic_flag_country_us, R.string.country_us)
      "KR" -> FlagKey(R.drawable.ic_flag_country_kr, R.string.country_kr)
      "JP" -> FlagKey(R.drawable.ic_flag_country_jp, R.string.country_jp)
      "CN" -> FlagKey(R.drawable.ic_flag_country_cn, R.string.country_cn)
      "TR" -> FlagKey(R.drawable.ic_flag_country_tr, R.string.country_tr)
      "IN" -> FlagKey(R.drawable.ic_flag_country_in, R.string.country_in)
      "EG" -> FlagKey(R.drawable.ic_flag_country_eg, R.string.country_eg)
      "SA" -> FlagKey(R.drawable.ic_flag_country_sa, R.string.country_sa)
      else -> null
    }
  }

  @JvmStatic
  fun indexOfInt(array: IntArray, target: Int, start: Int, end: Int): Int {
    // Scans the half-open range from start until end and returns the first match or -1. If start
    // is at or past end, the result is -1 without reading the array.
    var i = start

    while (i < end) {
      if (array[i] == target) {
        return i
      }
      ++i
    }

    return -1
  }

  @JvmStatic
  fun hasInputType(editText: EditText): Boolean {
    return editText.getInputType() != 0
  }

  @JvmStatic
  fun isTracingEnabled(): Boolean {
    // From API 29 on, the check goes through TraceCompat. Earlier, Trace.isTagEnabled and
    // TRACE_TAG_APP are found by reflection on the first call and cached in the fields below. A
    // lookup failure returns false. An exception thrown inside the invoked method is rethrown,
    // wrapped in RuntimeException if it is checked.
    return if (Build.VERSION.SDK_INT >= 29) {
      TraceCompat.isEnabled()
    } else {
      try {
        if (isTagEnabledMethod == null) {
          traceTagAppValue = Trace::class.java.getField("TRACE_TAG_APP").getLong(null)
          isTagEnabledMethod = Trace::class.java.getMethod("isTagEnabled", java.lang.Long.TYPE)
        }

        isTagEnabledMethod!!.invoke(null, traceTagAppValue) as Boolean
      } catch (ex: Exception) {
        if (ex is InvocationTargetException) {
          val target = ex.cause
          if (target is RuntimeException) {
            throw target
          } else {
            throw RuntimeException(target)
          }
        } else {
          false
        }
      }
    }
  }

  @JvmStatic
  fun adjustTypefaceWeight(configuration: Configuration, typeface: Typeface?): Typeface? {
    // Returns null when there is nothing to adjust: before API 31, when the adjustment is
    // undefined (Integer.MAX_VALUE) or zero, or when there is no typeface. Otherwise the
    // adjustment is added to the current weight and passed to CharUtils.clamp with bounds 1 and
    // 1000, so weight 400 with +300 asks for 700, keeping italic.
    return if (Build.VERSION.SDK_INT < 31
      || configuration.fontWeightAdjustment == Integer.MAX_VALUE
      || configuration.fontWeightAdjustment == 0
      || typeface == null
    ) {
      null
    } else {
      val weight = CharUtils.clamp(typeface.weight + configuration.fontWeightAdjustment, 1, 1000)
      Typeface.create(typeface, weight, typeface.isItalic)
    }
  }

  @JvmStatic
  fun saturatedCast(value: Long): Int {
    // Out-of-range values stick to the nearest Int bound instead of wrapping, so 3000000000 gives
    // 2147483647, whereas checkedToInt fails on it.
    return when {
      value > Int.MAX_VALUE -> Int.MAX_VALUE
      value < Int.MIN_VALUE -> Int.MIN_VALUE
      else -> value.toInt()
    }
  }

  @JvmStatic
  fun toIntArray(collection: Collection<*>): IntArray {
    // An IntArrayList copies only its start..end slice of the backing values. Any other collection
    // is copied to an array, and each element is cast to Number and truncated, so 2.9 becomes 2
    // and a null or non-numeric element throws.
    if (collection is IntArrayList) {
      val start = collection.start
      val end = collection.end
      return collection.values.copyOfRange(start, end)
    } else {
      val array = collection.toTypedArray<Any?>()
      val result = IntArray(array.size)

      for (i in array.indices) {
        result[i] = (array[i] as Number).toInt()
      }

      return result
    }
  }

  // Murmur3 mixing constants
  @JvmStatic
  fun smearHash(hash: Int): Int {
    // Multiplies, rotates left 15 bits and multiplies again, wrapping on Int overflow, so
    // differences in low bits spread into high bits.
    val k1 = Integer.rotateLeft((hash * -862048943).toInt(), 15) * 461845907
    return k1.toInt()
  }

  @JvmStatic
  fun lenientFormat(vararg values: Any?): String {
    // The vararg array itself is overwritten with string forms. Null becomes "null", and a
    // toString that throws is replaced by class name, @ and the identity hash, logged at WARNING.
    @Suppress("UNCHECKED_CAST")
    val args = values as Array<Any?>

    for (i in args.indices) {
      val v = args[i]
      args[i] = if (v == null) {
        "null"
      } else {
        try {
          v.toString()
        } catch (ex: Exception) {
          val string = v.javaClass.name + "@" + Integer.toHexString(System.identityHashCode(v))
          val logger = Logger.getLogger("com.google.common.base.Strings")
          logger.logp(Level.WARNING, "com.google.common.base.Strings", "lenientToString", "Exception during lenientFormat for $string", ex)
          "<" + string + " threw " + ex.javaClass.name + ">"
        }
      }
    }

    // This template has no %s, so the loop ends at once and every argument goes into the bracketed
    // tail; args (1, null) give "expected a non-null reference [1, null]".
    val template = "expected a non-null reference"
    // Reserves room for the template plus about 16 characters per argument, to cut down on
    // regrowth.
    val builder = StringBuilder(template.length + 16 * args.size)
    var templateStart = 0
    var i = 0

    var placeholderStart = -1
    // Each %s takes one argument in order, and templateStart skips the two placeholder characters.
    while (i < args.size && template.indexOf("%s", templateStart).also { placeholderStart = it } != -1) {
      builder.append(template, templateStart, placeholderStart)
      builder.append(args[i])
      templateStart = placeholderStart + 2
      ++i
    }

    builder.append(template, templateStart, template.length)
    if (i < args.size) {
      builder.append(" [")
      builder.append(args[i])

      for (argIndex in i + 1 until args.size) {
        builder.append(", ")
        builder.append(args[argIndex])
      }

      builder.append(']')
    }

    return builder.toString()
  }

  @JvmStatic
  fun findMatchingOrdinal(target: Int): Int {
    val values = intArrayOf(1, 2, 3)
    for (i in 0 until 3) {
      val value = values[i]
      val ordinal = value - 1
      if (value == 0) {
        throw NullPointerException()
      }

      if (ordinal == target) {
        return value
      }
    }

    return 1
  }

  @JvmStatic
  fun isUtf8CharStart(value: Byte): Boolean {
    // Continuation bytes 0x80..0xBF are -128..-65 as signed bytes and fail this test, while ASCII
    // and lead bytes pass; 0xC3 is -61 and passes, 0xA9 is -87 and does not.
    return value > -65
  }

  /**
   * Set after the first menu-method lookup, even a failed one, so a null onMenuKeyEventMethod
   * afterwards means the method is unavailable.
   */
  @JvmField
  var menuMethodResolved = false
  @JvmField
  var onMenuKeyEventMethod: Method? = null
  /**
   * Same once-only rule for the dialog field: after resolution, a null dialogKeyListenerField
   * means the key listener is skipped.
   */
  @JvmField
  var dialogListenerResolved = false
  @JvmField
  var dialogKeyListenerField: Field? = null
  /**
   * Leading fields of every signed request string; changing either one changes every string
   * produced.
   */
  private const val REQUEST_REGISTRY_PACKAGE = "com.example.app"
  private const val REQUEST_SIGNATURE_TAG = "SD-REGISTRY-REQUEST-V1"
  /**
   * Filled by the first pre-API-29 isTracingEnabled call. A null isTagEnabledMethod means the
   * lookup has not yet succeeded, so it is tried again.
   */
  @JvmField
  var traceTagAppValue: Long = 0
  @JvmField
  var isTagEnabledMethod: Method? = null
}

/*
 * Adapts callbacks from several library interfaces to one wrapped target, with the integer kind
 * choosing the path inside each override. Every path casts target to the type it expects, so a
 * kind paired with the wrong target fails with a ClassCastException when called. Kind 10 of apply
 * encodes an event as UTF-8 bytes. c turns a JSON reply into a handled flag, d turns a
 * location-settings task into a boolean or an error result, and onSuccess and p pass a location or
 * a failure to the handler.
 */
package provider.location

import android.location.Location
import android.util.Log

import com.google.android.gms.internal.measurement.n4_2
import com.google.android.gms.location.LocationSettingsStates

import org.json.JSONException
import org.json.JSONObject

import vc.p_2

import wa.l0_2
import wa.m0

/**
 * A couple of switches adapting library callbacks to the handlers they wrap.
 */
class CallbackAdapter(private val target: Any, private val kind: Int) :
  pd.b<Any?>, wc.c<Any?>, f4.e<Any?, Any?>, f8.c<Any?>, f8.e<Any?>, f8.d_2, pd.c<Any?, Any?> {

  override fun accept(obj: Any?) {
    when (this.kind) {
      0 -> (target as (Any?) -> Unit).invoke(obj)
      2, 3 -> (target as (Any?) -> Unit).invoke(obj)
      4, 5, 6, 7, 8 -> (target as (Any?) -> Unit).invoke(obj)
      16 -> (target as (Any?) -> Any?).invoke(obj)
      else -> (target as (Any?) -> Unit).invoke(obj)
    }
  }

  override fun apply(obj: Any?): Any? {
    when (this.kind) {
      10 -> {
        val event = obj as l0_2
        val encoded: String = m0.b_2.q(event)
        Log.d(
          "EventGDTLogger",
          "Session Event Type: ${event.a.name}"
        )
        return encoded.toByteArray(Charsets.UTF_8)
      }
      else -> return (target as (Any?) -> Any?).invoke(obj) as Int
    }
  }

  override fun c(obj: Any?) {
    var handled = false
    if (obj != null) {
      try {
        // A missing or non-boolean handled key throws JSONException, which is logged and leaves
        // handled false; a null reply also gives false.
        handled = (obj as JSONObject).getBoolean("handled")
      } catch (e: JSONException) {
        Log.e(
          "KeyEventChannel",
          "Unable to unpack JSON message: $e"
        )
      }
    }
    ((target as l0.d_2).b_2 as n4_2).d(handled)
  }

  override fun d(task: f8.h_2<Any?>) {
    val successful = task.g()
    val result = target as m6.a_2
    if (!successful) {
      val error = w2.c.locationServicesDisabled
      (result.b_2 as p_2).error(error.toString(), error.a(), null)
      return
    }
    val response = task.e() as y7.d_2?
    if (response != null) {
      val locationSettingsStates: LocationSettingsStates? = response.a.b
      // Either source is enough: the result is true if network or GPS location is usable, and a
      // null states object makes both false.
      val isNetworkLocationUsable = locationSettingsStates?.a ?: false
      val isGpsUsable = locationSettingsStates?.b ?: false
      (result.b_2 as p_2).success(isNetworkLocationUsable || isGpsUsable)
    } else {
      val error = w2.c.locationServicesDisabled
      (result.b_2 as p_2).error(error.toString(), error.a(), null)
    }
  }

  override fun onSuccess(obj: Any?) {
    when (this.kind) {
      12 -> {
        val settings = target as x2.e
        settings.h(settings.f_2)
      }
      else -> (target as bd.d_2).a(obj as Location)
    }
  }

  override fun p(e1: Exception) {
    Log.e(
      "Geolocator",
      "Error trying to get last the last known GPS location"
    )
    (target as bd.d_2).b(w2.c.errorWhileAcquiringPosition)
  }
}

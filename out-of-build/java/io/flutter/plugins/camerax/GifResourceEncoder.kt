/*
 * Implements many callback interfaces, mostly with empty bodies or fixed answers, and picks
 * behaviour in h by kind. g hands a read-only view of a drawable's buffer and a file to z3.b.b and
 * turns IOException into false. The HTTP/2 push callbacks accept and discard everything. c builds
 * a config whose first argument is now plus one hour. The companion turns strings and files into
 * streams.q paths through a buffer.
 */
package io.flutter.plugins.camerax

import android.graphics.Bitmap
import android.util.Log

import at.privatra.sdk.token.libraries.com.squareup.okhttp3.okhttp.internal.http2.Lib__ErrorCode
import at.privatra.sdk.token.libraries.com.squareup.okhttp3.okhttp.internal.http2.Lib__PushObserver
import at.privatra.sdk.token.libraries.com.squareup.okio.Lib__BufferedLibSource

import java.io.File
import java.io.IOException

import org.json.JSONObject

class GifResourceEncoder(@JvmField val kind: Int) : l9.e, m3.q, f8.d_2, Lib__PushObserver, d3.m_2, s3.f, f8.a_2, t9.d_2, y4.m_2, z9.c {
  override fun a() {}

  override fun b(options: d3.j): d3.c {
    return d3.c.SOURCE
  }

  override fun c(timeProvider: i9.b, json: JSONObject?): z9.a_2 {
    return createConfig(timeProvider)
  }

  override fun d(listener: s3.g) {}

  override fun e(): String? = null

  override fun endTracks() {}

  override fun f(listener: s3.g) {
    listener.onStart()
  }

  override fun g(data: Any, file: File, options: d3.j): Boolean {
    // Any data not wrapping a q3.c fails with ClassCastException, not false.
    val drawable = (data as f3.f0_2).get() as q3.c
    var success: Boolean
    try {
      // The read-only duplicate has its own position and limit, so the drawable's buffer is not
      // moved or changed here.
      z3.b.b(drawable.a.a.a.d.asReadOnlyBuffer(), file)
      success = true
    } catch (e: IOException) {
      if (Log.isLoggable("GifEncoder", Log.WARN)) {
        Log.w("GifEncoder", "Failed to encode GIF drawable data", e)
      }
      success = false
    }
    return success
  }

  override fun h(container: x9.c): Any {
    // Only kind 4 builds nb.h_2; every other kind, including INSTANCE's 13, fetches lb.a_2 from
    // the container and passes it to mb.b.
    return when (this.kind) {
      4 -> nb.h_2()

      else -> mb.b(container.c(lb.a_2::class.java))
    }
  }

  override fun i(bitmap: Bitmap, details: g3.a_2) {}

  override fun j() {}

  override fun k(value: y4.s_2) {}

  override fun l(task: f8.h_2): Any? = null

  override fun m(timestamp: Long, message: String) {}

  override fun onData(streamId: Int, source: Lib__BufferedLibSource, byteCount: Int, last: Boolean): Boolean {
    // Skipping consumes the pushed bytes from the source; returning true, under OkHttp's
    // PushObserver contract, asks for the pushed stream to be cancelled.
    source.skip(byteCount.toLong())
    return true
  }

  override fun onHeaders(streamId: Int, headers: List<*>, last: Boolean): Boolean = true

  override fun onRequest(streamId: Int, headers: List<*>): Boolean = true

  override fun onReset(streamId: Int, code: Lib__ErrorCode) {}

  override fun p(e: Exception) {
    Log.e("OptionalModuleUtils", "Failed to request modules install request", e)
  }

  override fun track(id: Int, type: Int): y4.v_2 {
    return y4.j()
  }

  companion object {
    @JvmField
    val INSTANCE: GifResourceEncoder = GifResourceEncoder(13)

    @JvmStatic
    fun createConfig(timeProvider: i9.b): z9.a_2 {
      val settings = gf.k_2(8)
      val flags = f3.k_2(true, false, false)
      // Valid for one hour from now
      val expiresAt = System.currentTimeMillis() + 3600000
      // 3600000 ms is 60 × 60 × 1000, so the first argument lies one hour past the current
      // wall-clock time.
      return z9.a_2(
        expiresAt,
        settings,
        flags,
        10.0,
        1.2,
        60
      )
    }

    @JvmStatic
    fun stringToPath(path: String, normalize: Boolean): streams.q {
      val separatorBytes = kf.b.a
      val buffer = streams.c()
      buffer.k(path)
      return kf.b.d(buffer, normalize)
    }

    @JvmStatic
    fun fileToPath(file: File): streams.q {
      val separator = streams.q.b_2
      val path = file.toString()
      // normalize is always false on this path.
      return stringToPath(path, false)
    }
  }
}

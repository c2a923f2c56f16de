/*
 * Registers a toggle channel and an isEnabled channel on the given messenger, both using the
 * lazily created shared codec. A non-null api is bound through handlers of kind 0 and kind 1, one
 * for each channel.
 */
package unnamed

import sa.s_2

import wc.f
import wc.m_2

object WakelockPlusApiSetup {
  /** The codec used by WakelockPlusApi. */
  val codec: m_2<Any?> by lazy {
    WakelockPlusCodec()
  }

  /** Sets up `api` to handle the WakelockPlusApi messages from the `binaryMessenger`. */
  @JvmOverloads
  fun setUp(binaryMessenger: f, api: gc.a_2?, messageChannelSuffix: String = "")
  {
    // An empty suffix keeps the base channel names, while a suffix such as main gives names ending
    // in .main, so several instances can register separately.
    val separatedMessageChannelSuffix = if (messageChannelSuffix.isNotEmpty()) ".$messageChannelSuffix" else ""
    run {
      val toggleChannel = s_2(binaryMessenger, "dev.flutter.pigeon.wakelock_plus_platform_interface.WakelockPlusApi.toggle$separatedMessageChannelSuffix", codec, null)
      if (api != null) {
        toggleChannel.K(WakelockMessageHandler(api, 0))
      } else {
        toggleChannel.K(null)
      }
    }
    run {
      val isEnabledChannel = s_2(binaryMessenger, "dev.flutter.pigeon.wakelock_plus_platform_interface.WakelockPlusApi.isEnabled$separatedMessageChannelSuffix", codec, null)
      if (api != null) {
        isEnabledChannel.K(WakelockMessageHandler(api, 1))
      } else {
        isEnabledChannel.K(null)
      }
    }
  }
}

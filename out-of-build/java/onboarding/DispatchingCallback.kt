/*
 * Adapts one target object to several callback interfaces, so an instance can act as a consumer, a
 * task body, a task continuation, a completion listener, a deferred-provider listener or an
 * activity-result callback. Each interface method casts target to the type it expects, so a
 * mismatched target fails with ClassCastException at that cast. Where a method branches on
 * bridgeArity, the code picks the body to run. Because bridgeArity is fixed at construction, an
 * instance always runs the same branch of each method. The branches share no state beyond target.
 */
package onboarding

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.Display
import androidx.activity.result.ActivityResultCallback
import at.privatra.sdk.ui.presentation.viewservices.permission.PermissionRequest
import at.privatra.sdk.ui.presentation.viewservices.permission.PermissionServiceImpl
import a7.v_2
import f8.h_2
import f8.p_2
import i4.q
import io.flutter.plugins.webviewflutter.l0_2
import java.io.IOException
import java.util.concurrent.CancellationException
import java.util.concurrent.CountDownLatch
import java.util.concurrent.ScheduledFuture
import p4.g
import q6.o_2
import r9.l_2
import sa.c0_2
import sa.e0
import sa.s_2
import app.messages.w1_2

/**
 * Routes library callbacks to the wrapped [target]; [bridgeArity] selects which callback body applies.
 */
class DispatchingCallback(@JvmField val target: Any?, @JvmField val bridgeArity: Int) :
  pd.b<Any?>, q4.b<Any?>, la.a_2<Any?>, ActivityResultCallback<Any>,
    f8.a_2<Any?, Any?>, f8.c<Any?> {

  /** Derives the frame durations from the display's refresh rate, or marks them unset. */
  fun updateDisplayRefreshRate(display: Display?) {
    val helper = target as o_2
    if (display != null) {
      // Converts the rate in hertz to a period in nanoseconds and sets l to 80 percent of that
      // period; at 60 Hz, 1E9 / 60 truncates to 16666666 ns and l becomes 16666666 * 80 / 100 =
      // 13333332 ns.
      val refreshPeriod = (1E9 / display.refreshRate).toLong()
      helper.k = refreshPeriod
      helper.l = refreshPeriod * 80L / 100L
    } else {
      p6.a_2.K("VideoFrameReleaseHelper", "Unable to query display refresh rate")
      // Without a display, a warning is logged first and both fields get the same sentinel instead
      // of a period.
      helper.k = -9223372036854775807L
      helper.l = -9223372036854775807L
    }
  }

  @Suppress("UNCHECKED_CAST")
  override fun accept(t: Any?) {
    when (bridgeArity) {
      // Codes 0 to 2 expect an OnboardingEventHandler, which is itself a one-argument function,
      // and every other code casts target to a plain function; the function's return value is
      // dropped.
      0, 1, 2 -> (target as OnboardingEventHandler).invoke(t)
      9 -> (target as (Any?) -> Any?).invoke(t)
      22, 23, 24, 25, 26, 27, 28 -> (target as (Any?) -> Any?).invoke(t)
      13 -> (target as (Any?) -> Any?).invoke(t)
      10, 11 -> (target as (Any?) -> Any?).invoke(t)
      else -> (target as (Any?) -> Any?).invoke(t)
    }
  }

  @Suppress("UNCHECKED_CAST")
  override fun execute(): Any? = when (bridgeArity) {
    // Reads every log_event_dropped row inside a transaction and passes the cursor to g.h,
    // together with a handler built over store, droppedByLogSource and builder. The result, cast
    // to l4.a_2, is returned only after the transaction is marked successful.
    3 -> {
      val store = target as g
      val builder = s_2(12, false)
      builder.c_2 = null
      builder.x = ArrayList<Any?>()
      builder.y = null
      builder.b_2 = ""
      val droppedByLogSource = HashMap<Any?, Any?>()
      val database = store.a()
      database.beginTransaction()
      try {
        val metrics = g.h(
          database.rawQuery("SELECT log_source, reason, events_dropped_count FROM log_event_dropped", arrayOf<String>()),
          androidx.camera.core.processing.b(store, droppedByLogSource, builder, 5),
        ) as l4.a_2
        database.setTransactionSuccessful()
        metrics
      } finally {
        // endTransaction runs even when the query or handler throws, and because
        // setTransactionSuccessful is then never reached, SQLite rolls the transaction back.
        database.endTransaction()
      }
    }
    4 -> {
      val store = target as g
      // The cutoff is store.b.a() minus store.x.d; the same one-element args array feeds both the
      // count query and the delete, so both use the same cutoff.
      val cutoff = store.b.a() - store.x.d
      val database = store.a()
      database.beginTransaction()
      try {
        val args = arrayOf(cutoff.toString())
        val cursor = database.rawQuery(
          "SELECT COUNT(*), transport_name FROM events WHERE timestamp_ms < ? GROUP BY transport_name",
          args,
        )
        try {
          while (cursor.moveToNext()) {
            val droppedCount = cursor.getInt(0)
            val transportName = cursor.getString(1)
            // Each transport with old events is reported once with its row count before those rows
            // are deleted; for example, 3 stale rows for one transport give a single store.e(3,
            // MESSAGE_TOO_OLD, name) call.
            store.e(droppedCount, l4.c.MESSAGE_TOO_OLD, transportName)
          }
        } finally {
          // The cursor is closed before the delete runs, even if store.e throws.
          cursor.close()
        }
        val deleted = database.delete("events", "timestamp_ms < ?", args)
        database.setTransactionSuccessful()
        // The branch returns the number of deleted rows, which is 0 when nothing is older than the
        // cutoff.
        deleted
      } finally {
        database.endTransaction()
      }
    }
    5 -> {
      val store = (target as o4.g).i as g
      val database = store.a()
      database.beginTransaction()
      try {
        // Clearing the dropped-event table and stamping last_metrics_upload_ms with store.b.a()
        // share one transaction, so either both apply or neither does.
        database.compileStatement("DELETE FROM log_event_dropped").execute()
        database.compileStatement("UPDATE global_log_event_state SET last_metrics_upload_ms=" + store.b.a())
          .execute()
        database.setTransactionSuccessful()
      } finally {
        database.endTransaction()
      }
      null
    }
    else -> {
      val scheduler = target as o4.h_2
      val database = (scheduler.b as g).a()
      database.beginTransaction()
      val list = try {
        // Selects each transport context that has at least one event, once per context because of
        // distinct, and maps the rows through l0_2(22).
        val contexts = g.h(
          database.rawQuery(
            "SELECT distinct t._id, t.backend_name, t.priority, t.extras FROM transport_contexts AS t, events AS e WHERE e.context_id = t._id",
            arrayOf<String>(),
          ),
          l0_2(22),
        ) as List<*>
        database.setTransactionSuccessful()
        contexts
      } finally {
        database.endTransaction()
      }
      // The scheduler is called only after the transaction has ended, once per context, always
      // with the arguments 1 and false.
      for (transportContext in list as List<q>) {
        scheduler.c.a(transportContext, 1, false)
      }
      null
    }
  }

  override fun l(task: h_2<Any?>): Any? = when (bridgeArity) {
    // When task.g() holds, this logs, tries to delete the report file and returns true; a failed
    // delete is only logged and the result stays true. Otherwise it logs task.d() and returns
    // false.
    14 -> {
      if (task.g()) {
        val report = task.e() as r9.b
        val logger = o9.b.a
        logger.c("Crashlytics report successfully enqueued to DataTransport: " + report.b)
        val reportFile = report.c
        if (reportFile.delete()) {
          logger.c("Deleted report file: " + reportFile.path)
        } else {
          logger.g("Crashlytics could not delete report file: " + reportFile.path, null)
        }
        true
      } else {
        Log.w("FirebaseCrashlytics", "Crashlytics report could not be enqueued to DataTransport", task.d())
        false
      }
    }
    15 -> {
      (target as CountDownLatch).countDown()
      null
    }
    // Ignores task and returns the h_2 produced by calling target.
    16 -> (target as l_2).call() as h_2<*>
    17 -> {
      (target as Runnable).run()
      // Runs target first, then returns w1_2.e(null).
      w1_2.e(null)
    }
    else -> {
      val taskImpl = task as p_2<*>
      // Reads the completed task's result, rethrowing IOExceptions as they are.
      val taskResult = synchronized(taskImpl.a) {
        // v_2.k receives taskImpl.c with the not-complete message before any other field is read;
        // a cancelled task throws before any stored exception is looked at.
        v_2.k(taskImpl.c, "Task is not yet complete")
        if (taskImpl.d) {
          throw CancellationException("Task is already canceled.")
        }
        if (IOException::class.java.isInstance(taskImpl.f)) {
          throw IOException::class.java.cast(taskImpl.f)
        }
        // Any other stored exception is wrapped in f8.f; when there is none, taskImpl.e is the
        // result.
        val exception = taskImpl.f
        if (exception != null) {
          throw f8.f(exception)
        }
        taskImpl.e
      }
      // A null result means no reply bundle and is reported as SERVICE_NOT_AVAILABLE.
      val bundle = taskResult as Bundle?
      if (bundle == null) {
        throw IOException("SERVICE_NOT_AVAILABLE")
      }
      // Keys are tried in the order registration_id, unregistered, error, and the first non-null
      // value of the first two is returned; for example, a bundle holding only unregistered="x"
      // returns "x".
      var value = bundle.getString("registration_id")
      if (value == null) {
        value = bundle.getString("unregistered")
        if (value == null) {
          val error = bundle.getString("error")
          // An error of RST maps to INSTANCE_ID_RESET and any other error string becomes the
          // exception message; a bundle with none of the three keys is logged with a stack trace
          // and treated as SERVICE_NOT_AVAILABLE.
          if ("RST" == error) {
            throw IOException("INSTANCE_ID_RESET")
          }
          if (error != null) {
            throw IOException(error)
          }
          Log.w("FirebaseMessaging", "Unexpected response: $bundle", Throwable())
          throw IOException("SERVICE_NOT_AVAILABLE")
        }
      }
      value
    }
  }

  override fun d(task: h_2<Any?>) {
    // The task argument is never read, and bridgeArity alone picks the action. Codes other than 19
    // and 20 cancel a ScheduledFuture with mayInterruptIfRunning false, so a run already in
    // progress finishes.
    when (bridgeArity) {
      19 -> c0_2.b(target as Intent)
      20 -> (target as e0).b.d(null)
      else -> (target as ScheduledFuture<*>).cancel(false)
    }
  }

  /**
   * Stores the component from provider into owner.b, first logging only when debug logging is
   * enabled for the FirebaseCrashlytics tag.
   */
  override fun f(provider: la.b<Any?>) {
    val owner = target as o9.a_2
    if (Log.isLoggable("FirebaseCrashlytics", Log.DEBUG)) {
      Log.d("FirebaseCrashlytics", "Crashlytics native component now available.", null)
    }
    val component = provider.get() as o9.a_2
    owner.b.set(component)
  }

  override fun onActivityResult(result: Any) {
    // Counts only true values, so the result is GRANTED only when every entry is true. One false
    // among three gives DENIED, and an empty map gives GRANTED because 0 equals 0. A non-Boolean
    // value throws at the cast, and nothing is reported when permissionRequest or its result is
    // null.
    val grants = result as Map<*, *>
    val service = target as PermissionServiceImpl
    val granted = ArrayList<Any?>()
    for (value in grants.values) {
      if (value as Boolean) {
        granted.add(value)
      }
    }
    if (granted.size == grants.size) {
      service.permissionRequest?.result?.invoke(PermissionRequest.PermissionResult.GRANTED)
    } else {
      service.permissionRequest?.result?.invoke(PermissionRequest.PermissionResult.DENIED)
    }
  }
}

/*
 * Bundles many unrelated callback, factory and reader roles into one class whose behaviour is
 * chosen by an integer kind and a single untyped value. Each constructor sets kind and value. Each
 * interface method then casts value to the type it needs, so an instance only works for the
 * methods that match what it was built with. Some methods also branch on kind, such as
 * buildLoader, onListen, onCancel and toString. Value is the only mutable state: onListen and
 * onCancel replace it for kind 19, and removeRoute guards the kind 28 set with the instance lock.
 */
package bridge

import actions.ValueAction
import android.content.ContentResolver
import android.content.res.AssetManager
import android.net.Uri
import android.os.BadParcelableException
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.NetworkOnMainThreadException
import android.os.Parcel
import android.os.RemoteException
import android.text.TextUtils
import android.util.Log
import android.util.Pair
import at.privatra.sdk.token.libraries.com.squareup.okhttp3.okhttp.Lib__Route
import at.privatra.sdk.ui.libraries.com.journeyapps.barcodescanner.Lib__CameraPreview
import at.privatra.sdk.ui.libraries.com.journeyapps.barcodescanner.Lib__RotationCallback
import callbacks.ResultCallback
import collecting.SafeCollector
import com.google.android.gms.common.moduleinstall.internal.ApiFeatureRequest
import com.google.android.gms.internal.measurement.a1_2
import com.google.android.gms.internal.measurement.k1_2
import com.google.android.gms.internal.measurement.n1_2
import com.google.android.gms.internal.measurement.x_2
import continuations.Resumable
import crypto.EngineSource
import crypto.EngineWrapper
import encoding.JsonEncoderConfig
import encoding.JsonEncoderContext
import events.EventSink
import events.StreamHandler
import flow.Flow
import flow.FlowCollector
import app.functional.ValueConsumer
import futures.Completion
import gmsapi.GmsClient
import hls.StreamPeriod
import imaging.EndOfStreamException
import imaging.HeaderReader
import json.ObjectConstructor
import listeners.MeasurementListener
import loading.AssetFetcherFactory
import loading.AssetLoader
import loading.Loader
import loading.LoaderFactory
import loading.MultiLoaderFactory
import loading.UriFetcherFactory
import loading.UriResourceLoader
import measurement.Component
import measurement.ConfigFlag
import measurement.ConfigFlags
import measurement.ConsentSettings
import measurement.ConsentStatus
import measurement.ErrorReporter
import measurement.EventFrontend
import measurement.LogChannel
import measurement.LoggingComponent
import measurement.MeasurementService
import measurement.NetworkCallback
import measurement.NetworkHandler
import media.LoadingCallback
import media.LoadingSource
import media.TrackBundle
import media.TrackBundleList
import moduleinstall.InstallApi
import moduleinstall.InstallCallback
import moduleinstall.InstallClient
import moduleinstall.InstallService
import parcels.ParcelWriter
import posting.DelayedTask
import remote.RemoteOperation
import tasks.BackgroundTask
import tasks.CompletionListener
import tasks.TaskImpl
import tasks.TaskSource
import java.io.IOException
import java.io.InputStream
import java.io.StringWriter
import java.lang.reflect.Field
import java.lang.reflect.ParameterizedType
import java.lang.reflect.Type
import java.security.NoSuchAlgorithmException
import java.util.EnumSet
import java.util.UUID
import javax.crypto.NoSuchPaddingException
import kotlin.coroutines.coroutineContext

@Suppress("UNCHECKED_CAST")
class TypedWrapper : Lib__RotationCallback, LoadingCallback, NetworkCallback, ErrorReporter, ValueConsumer, Flow<Any?>,
    RemoteOperation, EngineSource, StreamHandler, CompletionListener, ObjectConstructor, LoaderFactory,
    AssetFetcherFactory, UriFetcherFactory, ResultCallback, HeaderReader {
    /**
     * Fixed at construction; the constructor, buildLoader, onListen, onCancel and toString branch
     * on it.
     */
    val kind: Int
    /**
     * Payload whose type depends on kind; calling a method whose cast does not match it fails with
     * ClassCastException.
     */
    var value: Any? = null

    constructor(kind: Int) {
        this.kind = kind
        // Kind 16 owns a fresh TaskImpl, kind 19 leaves value null until onListen, and kind 28
        // owns an empty insertion-ordered set for removeRoute.
        when (kind) {
            16 -> value = TaskImpl()
            19 -> {
                // starts without a sink
            }
            28 -> value = LinkedHashSet<Any?>()
            else -> {
                // Any other kind nests a kind 16 wrapper, so value.value is a TaskImpl;
                // clearPending relies on this two-level shape.
                value = TypedWrapper(16)
            }
        }
    }

    constructor(value: Any?, kind: Int) {
        this.kind = kind
        this.value = value
    }

    /**
     * Kind 12 keeps only the request, which execute later writes into the outgoing parcel.
     */
    constructor(api: InstallApi, request: ApiFeatureRequest) {
        this.kind = 12
        this.value = request
    }

    constructor(registrations: Set<Registration>) {
        this.kind = 0
        this.value = HashMap<Any?, Any?>()
        for (registration in registrations) {
            (this.value as HashMap<Any?, Any?>).put(RegistrationKey::class.java, registration.entry)
        }
    }

    constructor(uuid: UUID, version: Int, data: ByteArray?) {
        this.kind = 17
        this.value = uuid
    }

    /**
     * Making the field accessible here lets later reflective access reach non-public fields
     * without repeating the call.
     */
    constructor(field: Field) {
        this.kind = 27
        this.value = field
        field.isAccessible = true
    }

    /**
     * Kind 11 holds the flow body that collect runs against a wrapped collector.
     */
    constructor(block: suspend FlowCollector<Any?>.() -> Unit) {
        this.kind = 11
        this.value = block
    }

    companion object {
        @JvmStatic
        fun fromSingleChar(s: String?): TypedWrapper {
            // Anything other than exactly one character maps to UNINITIALIZED, so null, "" and
            // "GD" give the same status, while "G" goes through statusFromChar('G'); the result is
            // always kind 5.
            return TypedWrapper(if (TextUtils.isEmpty(s) || s!!.length > 1) ConsentStatus.UNINITIALIZED else ConsentSettings.statusFromChar(s!![0]), 5)
        }
    }

    @Throws(IOException::class)
    override fun readUInt16(): Int {
        // Big-endian: the left operand is evaluated first, so the first byte read becomes the high
        // byte; bytes 0x12 then 0x34 give 0x1234, which is 4660.
        return (readUInt8().toInt() shl 8) or readUInt8().toInt()
    }

    override fun accept(item: Any?) {
        (this.value as ValueAction).invoke(item)
    }

    override fun reportError(origin: String?, name: String?, params: Bundle?) {
        val frontend = this.value as EventFrontend
        // Only an empty or null origin is accepted; errors are then logged as internal event
        // "_err" with origin "auto", stamped with the current wall-clock time.
        if (!TextUtils.isEmpty(origin)) {
            throw IllegalStateException("Unexpected call on client side")
        }
        frontend.logEventInternal("auto", "_err", params, true, true, System.currentTimeMillis())
    }

    override suspend fun collect(collector: FlowCollector<Any?>) {
        // The collector is wrapped together with the caller's coroutine context, and the finally
        // block releases it even when the block throws or is cancelled.
        val safeCollector = SafeCollector(collector, coroutineContext)
        try {
            (this.value as suspend FlowCollector<Any?>.() -> Unit).invoke(safeCollector)
        } finally {
            safeCollector.releaseIntercepted()
        }
    }

    // Resumes the waiting coroutine with the outcome of the finished task.
    override fun onComplete(task: BackgroundTask) {
        val exception = task.getException()
        // The exception is checked before cancellation, so a failed task resumes with failure even
        // if it is also marked canceled; the cast requires the task to be a TaskImpl.
        if (exception == null) {
            if ((task as TaskImpl).canceled) {
                (this.value as Resumable<Any?>).cancel(null)
            } else {
                (this.value as Resumable<Any?>).resumeWith(Result.success(task.getResult()))
            }
        } else {
            (this.value as Resumable<Any?>).resumeWith(Result.failure(exception))
        }
    }

    override fun onCompleted(url: String?, status: Int, error: IOException?, body: ByteArray?, headers: Map<String?, List<String?>?>?) {
        (this.value as NetworkHandler).onResponse(url, status, error, body, headers)
    }

    override fun onListen(arguments: Any?, sink: EventSink) {
        // Kind 19 stores the sink itself; any other kind sets the sink on the held queue and then
        // calls its a().
        if (this.kind != 19) {
            val queue = this.value as io.flutter.plugins.videoplayer.n
            queue.a = sink
            queue.a()
        } else {
            this.value = sink
        }
    }

    @Throws(IOException::class)
    override fun readUInt8(): Short {
        val read = (this.value as InputStream).read()
        // InputStream.read returns -1 at end of stream and otherwise 0 to 255, so the Short is
        // never negative.
        if (read == -1) {
            throw EndOfStreamException()
        } else {
            return read.toShort()
        }
    }

    override fun onContinueLoadingRequested(source: LoadingSource) {
        val period = this.value as StreamPeriod
        // Forwards to the period's own callback, passing the period rather than the source that
        // asked.
        period.callback.onContinueLoadingRequested(period)
    }

    override fun buildLoader(factory: MultiLoaderFactory): Loader {
        // Both loaders receive this wrapper as their fetcher factory, so the kind 23 instance must
        // hold an AssetManager and the other path expects buildFetcher(uri) to find a
        // ContentResolver in value.
        return when (kind) {
            23 -> AssetLoader(value as AssetManager, this)
            else -> UriResourceLoader(this)
        }
    }

    override fun buildFetcher(uri: Uri): com.bumptech.glide.load.data.e {
        return com.bumptech.glide.load.data.a_2(uri, value as ContentResolver, 1)
    }

    override fun buildFetcher(manager: AssetManager, path: String): com.bumptech.glide.load.data.e {
        return com.bumptech.glide.load.data.k_2(manager, path, 0)
    }

    @Throws(NoSuchAlgorithmException::class, NoSuchPaddingException::class)
    override fun getInstance(algorithm: String?): Any? {
        return (this.value as EngineWrapper).getInstance(algorithm, null)
    }

    @Synchronized
    fun removeRoute(route: Lib__Route?) {
        (this.value as LinkedHashSet<Any?>).remove(route)
    }

    override fun construct(): Any {
        val type = this.value as Type
        // Value must be a parameterized type whose first argument is a concrete class:
        // EnumSet<TimeUnit> yields an empty set of TimeUnit, while a raw EnumSet or EnumSet<T>
        // throws.
        if (type !is ParameterizedType) {
            throw com.google.gson.n("Invalid EnumSet type: " + type.toString())
        }
        val elementType = type.actualTypeArguments[0]
        if (elementType !is Class<*>) {
            throw com.google.gson.n("Invalid EnumSet type: " + type.toString())
        }
        return EnumSet.noneOf(elementType as Class<Nothing>)
    }

    override fun onCancel() {
        // Mirrors onListen: kind 19 drops its stored sink, other kinds clear the queue's sink and
        // call a() again.
        if (this.kind != 19) {
            val queue = this.value as io.flutter.plugins.videoplayer.n
            queue.a = null
            queue.a()
        } else {
            this.value = null
        }
    }

    public override fun onFailure(error: Throwable) {
        (this.value as Completion).completeExceptionally(error)
    }

    override fun onRotationChanged(rotation: Int) {
        (this.value as Lib__CameraPreview).c.postDelayed(DelayedTask(this, 4), 250L)
    }

    public override fun onSuccess(result: Any?) {
        (this.value as Completion).complete(null)
    }

    fun clearPending() {
        ((value as TypedWrapper).value as TaskImpl).trySetResult(null)
    }

    fun toJson(obj: Any?): String {
        val writer = StringWriter()

        try {
            val config = value as JsonEncoderConfig
            // Encoders and the null-handling flag come from the held config, so every call with
            // the same wrapper encodes the same way.
            val context = JsonEncoderContext(writer, config.objectEncoders, config.valueEncoders, config.fallbackEncoder, config.ignoreNullValues)
            context.add(obj)
            context.finish()
            context.jsonWriter.flush()
        } catch (ignored: IOException) {
            // the writer is in memory; whatever was written is returned
        }

        return writer.toString()
    }

    fun completeLoad() {
        val period = this.value as StreamPeriod
        // Every prepared child decrements the shared counter; only the call that brings it to zero
        // or below goes on to build the track list.
        if (--period.pendingPrepareCount > 0) {
            return
        }

        // First pass only sizes the array so the second pass can fill it without resizing.
        var totalCount = 0
        for (wrapper in period.wrappers) {
            wrapper.assertPrepared()
            totalCount += wrapper.trackBundles.length
        }

        val bundles = arrayOfNulls<TrackBundle>(totalCount)
        var index = 0
        // Bundles are copied in wrapper order: wrappers with 2 and 3 bundles fill slots 0 to 1 and
        // then 2 to 4 of a 5-slot array.
        for (wrapper in period.wrappers) {
            wrapper.assertPrepared()
            val count = wrapper.trackBundles.length
            var i = 0
            while (i < count) {
                wrapper.assertPrepared()
                bundles[index] = wrapper.trackBundles.get(i)
                ++i
                ++index
            }
        }

        period.trackBundles = TrackBundleList(bundles)
        // The callback fires only after trackBundles is set, so it sees the complete list.
        period.callback.onPrepared(period)
    }

    fun postOnMainThread(map: Map<*, *>?) {
        // A new main-looper Handler is made per call, so the runnable runs on the main thread
        // whichever thread calls this.
        Handler(Looper.getMainLooper()).post(androidx.browser.trusted.c(25, this, map))
    }

    @Throws(IOException::class)
    override fun skip(total: Long): Long {
        // Negative requests skip nothing and return 0.
        if (total < 0L) {
            return 0L
        } else {
            var remaining = total
            while (remaining > 0L) {
                val stream = this.value as InputStream
                val skipped = stream.skip(remaining)
                if (skipped > 0L) {
                    remaining -= skipped
                    continue
                }
                // skip() made no progress: read a single byte to detect the end of the stream
                if (stream.read() == -1) {
                    break
                }
                remaining -= 1L
            }

            // Returns the count actually skipped: asking for 10 with 3 bytes left returns 3.
            return total - remaining
        }
    }

    fun registerEventListener(listener: MeasurementListener) {
        val tracker = this.value as n1_2
        val listeners = tracker.e
        // The duplicate check and the insert share one lock so concurrent callers cannot both add
        // the same listener; equality is tested against the first element of each stored pair.
        val wrapper = synchronized(listeners) {
            for (i in 0 until listeners.size) {
                if (listener == (listeners[i] as Pair<*, *>).first) {
                    Log.w(tracker.a, "OnEventListener already registered.")
                    return
                }
            }
            val created = k1_2(listener)
            listeners.add(Pair(listener, created))
            created
        }
        // Registration through tracker.h happens outside the lock; if h is null, or it throws one
        // of the listed exceptions, the wrapper is handed to tracker.b instead, and any other
        // exception propagates.
        if (tracker.h != null) {
            try {
                tracker.h.registerOnMeasurementEventListener(wrapper)
                return
            } catch (error: Exception) {
                when (error) {
                    is RemoteException, is BadParcelableException, is IllegalArgumentException, is IllegalStateException,
                    is NetworkOnMainThreadException, is NullPointerException, is SecurityException,
                    is UnsupportedOperationException ->
                        Log.w(tracker.a, "Failed to register event listener on calling thread. Trying again on the dynamite thread.")
                    else -> throw error
                }
            }
        }
        tracker.b(a1_2(tracker, wrapper, 2))
    }

    override fun toString(): String {
        // Kind 14 wraps its string in angle brackets, so "abc" prints as "<abc>"; other kinds use
        // the default form.
        return if (kind == 14) "<${value as String}>" else super.toString()
    }

    fun logEvent(level: Int, message: String, args: List<Any?>, forService: Boolean, forDefault: Boolean) {
        val component: Component = this.value as LoggingComponent
        val channel: LogChannel
        // Level 1 goes to verbose, 2 to an error channel, 4 to debug, 5 to a warning channel, and
        // any other level to info; for 2 and 5 forService wins over forDefault, and neither flag
        // set picks the client channel.
        when (level - 1) {
            0 -> {
                val logger = (component.service as MeasurementService).logger
                MeasurementService.checkInitialized(logger)
                channel = logger.verbose
            }

            1 -> if (forService) {
                val logger = (component.service as MeasurementService).logger
                MeasurementService.checkInitialized(logger)
                channel = logger.serviceError
            } else if (!forDefault) {
                val logger = (component.service as MeasurementService).logger
                MeasurementService.checkInitialized(logger)
                channel = logger.clientError
            } else {
                val logger = (component.service as MeasurementService).logger
                MeasurementService.checkInitialized(logger)
                channel = logger.error
            }

            3 -> {
                val logger = (component.service as MeasurementService).logger
                MeasurementService.checkInitialized(logger)
                channel = logger.debug
            }

            4 -> if (forService) {
                val logger = (component.service as MeasurementService).logger
                MeasurementService.checkInitialized(logger)
                channel = logger.serviceWarning
            } else if (!forDefault) {
                val logger = (component.service as MeasurementService).logger
                MeasurementService.checkInitialized(logger)
                channel = logger.clientWarning
            } else {
                val logger = (component.service as MeasurementService).logger
                MeasurementService.checkInitialized(logger)
                channel = logger.warning
            }

            else -> {
                val logger = (component.service as MeasurementService).logger
                MeasurementService.checkInitialized(logger)
                channel = logger.info
            }
        }
        // One or two args are passed before the message and three after it; zero or more than
        // three args log the message alone, so a four-element list drops all its args.
        when (args.size) {
            1 -> channel.log(args[0], message)
            2 -> channel.log(args[0], message, args[1])
            3 -> channel.log(message, args[0], args[1], args[2])
            else -> channel.log(message)
        }
    }

    override fun execute(client: Any?, source: Any?) {
        val gmsClient: GmsClient = client as InstallClient
        // The callback wraps the caller's task source, so the outcome of the remote call reaches
        // that task.
        val callback = InstallCallback(0, source as TaskSource)
        val service: x_2 = gmsClient.getService() as InstallService
        val parcel = Parcel.obtain()
        // Parcel order is interface token, then callback binder, then the stored request, and it
        // is handed to service.b with code 1.
        parcel.writeInterfaceToken(service.c)
        ParcelWriter.writeBinder(parcel, callback)
        ParcelWriter.writeParcelable(parcel, value as ApiFeatureRequest)
        service.b(parcel, 1)
    }

    fun recordCampaignUrl(origin: String, params: Bundle) {
        val service = this.value as MeasurementService
        val scheduler = service.scheduler
        MeasurementService.checkInitialized(scheduler)
        // Must be called on the worker thread; recording only happens while isEnabled is false.
        scheduler.checkOnWorkerThread()
        if (!service.isEnabled()) {
            val url: String?
            if (params.isEmpty) {
                url = null
            } else {
                // An empty origin becomes path "auto", so origin "" with utm_source=x gives
                // "auto?utm_source=x"; each value is read with getString.
                val path = if (origin.isEmpty()) "auto" else origin
                val builder = Uri.Builder()
                builder.path(path)
                for (key in params.keySet()) {
                    builder.appendQueryParameter(key, params.getString(key))
                }
                url = builder.build().toString()
            }

            if (!TextUtils.isEmpty(url)) {
                val prefs = service.preferences
                MeasurementService.checkRegistered(prefs)
                // The URL and its timestamp are stored together; hasSessionStart and
                // isSessionExpired read that timestamp later.
                prefs.campaignUrl.set(url)
                val now = System.currentTimeMillis()
                prefs.campaignTimestamp.set(now)
            }
        }
    }

    fun hasSessionStart(): Boolean {
        val prefs = (this.value as MeasurementService).preferences
        MeasurementService.checkRegistered(prefs)
        // A zero timestamp means nothing has been recorded yet.
        return prefs.campaignTimestamp.get() > 0L
    }

    fun isSessionExpired(): Boolean {
        if (!hasSessionStart()) {
            return false
        }

        val service = this.value as MeasurementService
        val now = System.currentTimeMillis()
        val prefs = service.preferences
        MeasurementService.checkRegistered(prefs)
        val elapsed = now - prefs.campaignTimestamp.get()
        val flag: ConfigFlag = ConfigFlags.campaignExpiry
        // Compares age with the configured campaignExpiry: stored at 1000, now 5000 and a limit of
        // 3000 gives 4000 > 3000, which is expired.
        return elapsed > service.config.getLong(null, flag)
    }
}

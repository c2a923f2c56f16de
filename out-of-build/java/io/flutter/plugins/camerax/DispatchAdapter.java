/*
 * Gathers unrelated callback implementations in one class; where a method switches on the kind
 * given at construction, that kind picks the behaviour. It parses settings JSON with defaults and
 * requests the last known location over a binder in one of three variants. It also loads a time
 * offset once under locks, builds a decoder and container components, and points a
 * MediaMetadataRetriever at an asset's slice of a file. Three extractor callbacks throw
 * UnsupportedOperationException, and cancelLoad does nothing.
 */
package io.flutter.plugins.camerax;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.location.Location;
import android.media.MediaMetadataRetriever;
import android.os.Parcel;
import android.util.Log;

import com.google.android.gms.internal.location.zzee;
import com.google.android.gms.location.LastLocationRequest;

import java.io.IOException;
import java.io.InputStream;

import org.json.JSONException;
import org.json.JSONObject;

public final class DispatchAdapter implements loaders.LoaderFactory, components.ComponentFactory, media.DataSourceSetter, modules.ModuleVersions, tasks.ClientCall, loading.Loadable, listeners.FailureListener, extractor.TrackOutputSink, settings.SettingsParser {
    /**
     * Shared instance with kind 13, which takes the default branches of createComponent and
     * toString.
     */
    public static final DispatchAdapter INSTANCE = new DispatchAdapter(13);
    public final int kind;

    public DispatchAdapter(int kind) {
        this.kind = kind;
    }

    /**
     * Returns true when the file name does not match a .class ending under the matcher's flag
     * argument of true. For example, "Main.java" gives true and "Main.class" gives false.
     */
    public static final boolean isNotClassFile(streams.Path path) {
        streams.Path root = zip.FingerprintAuthenticator.rootPath;
        String name = path.fileName();
        return true ^ text.StringMatching.endsWith(name, ".class", true);
    }

    @Override
    public int checkModule(Context context, String name, boolean allowRemote) {
        return modules.ModuleLoader.checkModule(context, name, allowRemote);
    }

    @Override
    public settings.Settings parseSettings(time.TimeProvider timeProvider, JSONObject json) throws JSONException {
        json.optInt("settings_version", 0);
        // Defaults apply to absent keys: with no cache_duration, the expiry computed below is now
        // plus 3600 seconds.
        int cacheDuration = json.optInt("cache_duration", 3600);
        double uploadRate = json.optDouble("on_demand_upload_rate_per_minute", 10.0d);
        double backoffBase = json.optDouble("on_demand_backoff_base", 1.2d);
        int backoffStepSeconds = json.optInt("on_demand_backoff_step_duration_seconds", 60);
        // Without a "session" object, the limit falls back to 8, the same default used when the
        // object exists but lacks the key.
        session.SessionSettings sessionSettings = json.has("session") ? new session.SessionSettings(json.getJSONObject("session").optInt("max_custom_exception_events", 8)) : new session.SessionSettings(new JSONObject().optInt("max_custom_exception_events", 8));
        // Unlike the other keys, "features" is required. getJSONObject throws JSONException when
        // it is absent, and that exception leaves this method.
        JSONObject featuresJson = json.getJSONObject("features");
        flags.FeatureFlags featureFlags = new flags.FeatureFlags(featuresJson.optBoolean("collect_reports", true), featuresJson.optBoolean("collect_anrs", false), featuresJson.optBoolean("collect_build_ids", false));
        // Expiry is in milliseconds. An explicit expires_at wins; otherwise, for example,
        // cacheDuration 3600 gives currentTimeMillis plus 3,600,000.
        return new settings.Settings(json.has("expires_at") ? json.optLong("expires_at") : System.currentTimeMillis() + (cacheDuration * 1000L), sessionSettings, featureFlags, uploadRate, backoffBase, backoffStepSeconds);
    }

    @Override
    public void requestLastLocation(Object pigeon_instance, Object result) {
        try {
            tasks.SelectionResultSink sink = (tasks.SelectionResultSink) result;
            geo.LocationClient locationClient = (geo.LocationClient) pigeon_instance;
            // One request object is built here and written by both feature-gated branches below.
            LastLocationRequest request = new LastLocationRequest(Long.MAX_VALUE, 0, false, null);
            // Feature checks run newest first. In the first two branches, the result reaches the
            // sink through a callback binder instead of being read here.
            if (locationClient.supportsFeature(features.LocationFeatures.newerApi)) {
                com.google.android.gms.internal.measurement.x_2 service = (geo.LocationService) locationClient.getService();
                geo.LocationCallbackBinder callback = new geo.LocationCallbackBinder(1, sink);
                zzee registration = new zzee(4, null, callback, null, null);
                Parcel parcel = service.y();
                geo.ParcelHelper.writeParcelable(parcel, request);
                geo.ParcelHelper.writeParcelable(parcel, registration);
                service.M(parcel, 90);
            } else if (locationClient.supportsFeature(features.LocationFeatures.olderApi)) {
                com.google.android.gms.internal.measurement.x_2 service = (geo.LocationService) locationClient.getService();
                geo.LocationCallbackBinder callback = new geo.LocationCallbackBinder(1, sink);
                Parcel parcel = service.y();
                geo.ParcelHelper.writeParcelable(parcel, request);
                // This variant writes the callback binder straight into the parcel instead of
                // wrapping it in a registration object.
                parcel.writeStrongBinder(callback);
                service.M(parcel, 82);
            } else {
                // Fallback when neither feature is supported: a synchronous transaction whose
                // reply parcel holds the location, which is handed to the sink on this thread.
                com.google.android.gms.internal.measurement.x_2 service = (geo.LocationService) locationClient.getService();
                Parcel parcel = service.y();
                Parcel reply = Parcel.obtain();
                try {
                    service.b_2.transact(7, parcel, reply, 0);
                    reply.readException();
                } catch (RuntimeException error) {
                    // On a runtime failure, the reply parcel is recycled before rethrowing. The
                    // request parcel is recycled by finally on every path.
                    reply.recycle();
                    throw error;
                } finally {
                    parcel.recycle();
                }
                Location location = (Location) geo.ParcelHelper.readParcelable(reply, Location.CREATOR);
                // The reply is recycled only after the location has been read out of it.
                reply.recycle();
                sink.setResult(location);
            }
        } catch (Throwable thrown) {
            // Any failure, including one raised by the sink, leaves this method as the original
            // throwable, not wrapped in another exception.
            throw rethrow(thrown);
        }
    }

    // Passes checked binder exceptions through without declaring them.
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    @Override
    public void onAttach(extractor.SeekPoints seekPoints) {
        // Throws on every call; endTracks and track below do the same.
        throw new UnsupportedOperationException();
    }

    @Override
    public void onFailure(Exception exception) {
        Log.e("OptionalModuleUtils", "Failed to check feature availability", exception);
    }

    @Override
    public int checkAvailability(Context context, String lib) {
        return modules.ModuleLoader.checkAvailability(context, lib);
    }

    @Override
    public void load() throws IOException {
        // The outer lock makes concurrent callers load at most once between them. The inner
        // valueLock guards only the flag and the offset, so the slow loadOffset call runs without
        // holding it.
        synchronized (util.TimeSync.lock) {
            Object valueLock = util.TimeSync.valueLock;
            synchronized (valueLock) {
                if (util.TimeSync.initialized) {
                    // Once loaded, later calls return here without reading the offset again.
                    return;
                }
            }
            long offset = util.TimeSync.loadOffset();
            synchronized (valueLock) {
                util.TimeSync.offsetMs = offset;
                // The flag is set only after the offset is stored, and only when loadOffset
                // returned normally. An IOException therefore leaves the next call free to try
                // again.
                util.TimeSync.initialized = true;
            }
        }
    }

    @Override
    public void endTracks() {
        throw new UnsupportedOperationException();
    }

    @Override
    public void cancelLoad() {
    }

    @Override
    public extractor.TrackOutput track(int id, int type) {
        throw new UnsupportedOperationException();
    }

    @Override
    public loaders.Loader createDecoder(loaders.LoaderRegistry factories) {
        // Builds a stream loader from the registry's RemoteUrl-to-InputStream factory, passing 1
        // as given.
        return new loaders.StreamLoader(factories.build(loaders.RemoteUrl.class, InputStream.class), 1);
    }

    @Override
    public Object createComponent(injection.ComponentContainer container) {
        switch (this.kind) {
            // Kind 4 collects every registered VersionComponent. All other kinds, including the
            // shared INSTANCE, build a SessionGenerator from CoreConfig.
            case 4:
                return new versions.VersionRegistry(container.getAll(components.QualifiedType.of(versions.VersionComponent.class)));
            default:
                return new tracking.SessionGenerator((core.CoreConfig) container.get(core.CoreConfig.class));
        }
    }

    @Override
    public String toString() {
        switch (this.kind) {
            case 11:
                return "EmptyAction";
            default:
                return super.toString();
        }
    }

    @Override
    public void setDataSource(MediaMetadataRetriever retriever, Object source) {
        AssetFileDescriptor afd = (AssetFileDescriptor) source;
        // Passing the start offset and length makes the retriever read only the asset's slice of
        // the file descriptor, not the whole file.
        retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
    }
}

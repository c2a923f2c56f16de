/*
 * Gathers several unrelated callback implementations in one class, and a fixed kind value picks
 * the branch each interface method runs. The branches cover JSON parsing, encoding session
 * payloads or invoking a stored handler, and reflective lookup of media extractor constructors.
 * Others rebuild ad and track-group objects from Android Bundles, parse serialized HMAC and
 * AES-CMAC key protos into keys, and fetch Firebase session components. Each method reads kind on
 * its own, and any value not listed in a method's switch falls to that method's default branch. No
 * state is shared beyond kind.
 */
package app.parsing;

import ads.AdGroupEntry;
import ads.AdSchedule;

import android.net.Uri;
import android.os.Bundle;
import android.util.JsonReader;

import at.privatra.sdk.ui.features.tutorial.BCUiTutorialFragmentImpl;

import auth.FingerprintAuthenticator;

import builders.ParamsBuilder;

import bundles.BundleListUtil;

import callbacks.CallbackHolder;

import collect.ArrayBackedList;
import collect.ListCursor;
import collect.ListSupport;
import collect.ReadOnlyList;

import com.google.crypto.tink.shaded.protobuf.InvalidProtocolBufferException;
import com.google.crypto.tink.shaded.protobuf.i_2;
import com.google.crypto.tink.shaded.protobuf.r_2;
import com.google.firebase.sessions.FirebaseSessionsRegistrar;

import container.ComponentLookup;

import core.CryptoKey;
import core.KeyAccess;

import extractor.ChannelEventListener;

import factory.InstanceFactory;

import app.functional.ValueFunction;

import holders.CompositeHolder;

import internal.KeyParser;
import internal.ProtoKeyData;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.nio.charset.Charset;
import java.security.GeneralSecurityException;
import java.util.ArrayList;

import mac.CmacParams;
import mac.CmacVariantMapper;
import mac.HmacMapper;
import mac.HmacParams;
import mac.MacVariant;

import media.BundleValue;
import media.TextBuilder;
import media.TrackFormatInfo;

import proto.AesCmacKeyProto;
import proto.HmacKeyProto;
import proto.PrefixTypeProto;

import schema.PayloadSchema;

import secret.ProtectedBytes;

import sessions.SessionPayload;

import tracks.EventHolder;
import tracks.TrackGroupEntry;
import tracks.TrackGroupList;

import unnamed.StringUtil;

/**
 * Implements several callback interfaces at once; {@link #kind} selects the behaviour.
 */
public final class DispatchAdapter implements JsonValueParser, TextBuilder, FingerprintAuthenticator,
        ValueFunction, KeyParser, InstanceFactory {
    /**
     * Set once at construction and final; each switch below compares it against its own case
     * labels, so the same value can select different behaviour in different methods.
     */
    public final int kind;

    public DispatchAdapter(int kind) {
        this.kind = kind;
    }

    @Override
    public Object parse(JsonReader json) throws IOException {
        // Ignores kind: every instance delegates straight to JsonCodec.read.
        return JsonCodec.read(json);
    }

    @Override
    public Object apply(Object subject) {
        // Kind 8 passes the subject to the shared CallbackHolder handler and returns 0; every
        // other kind casts the subject to SessionPayload, so a subject of another type throws
        // ClassCastException.
        switch (kind) {
            default:
                SessionPayload payload = (SessionPayload) subject;
                PayloadSchema.instance.getClass();
                // Encodes the payload to a string with JsonCodec's shared encoder and returns that
                // string's UTF-8 bytes.
                return JsonCodec.encoder.encode(payload).getBytes(Charset.forName("UTF-8"));
            case 8:
                BCUiTutorialFragmentImpl.Companion companion = BCUiTutorialFragmentImpl.Companion;
                CallbackHolder.handler.invoke(subject);
                return 0;
        }
    }

    public void getManifestVersion(Object response) {
        ((EventHolder) response).target.getClass();
    }

    public Constructor loadExtractorConstructor()
            throws ClassNotFoundException, IllegalAccessException, NoSuchMethodException, InvocationTargetException {

        // Kind 9 probes an optional library before returning a constructor; other kinds load the
        // named class directly. A missing class throws ClassNotFoundException to the caller rather
        // than returning null.
        switch (kind) {
            default:
                // asSubclass throws ClassCastException if the loaded class does not implement
                // ChannelEventListener; the constructor returned here takes no arguments.
                Class<? extends ChannelEventListener> clazz = Class.forName("com.google.android.exoplayer2.decoder.midi.MidiExtractor")
                        .asSubclass(ChannelEventListener.class);
                return clazz.getConstructor();

            case 9:
                Class<?> flacLibraryClass =
                        Class.forName("com.google.android.exoplayer2.ext.flac.FlacLibrary");
                // isAvailable is static, so it is invoked with a null receiver; a null or false
                // result both make the method return null below.
                Boolean isFlacLibraryAvailable =
                        (Boolean) flacLibraryClass.getMethod("isAvailable").invoke(null);
                if (!Boolean.TRUE.equals(isFlacLibraryAvailable)) {
                    return null;
                }
                Class<? extends ChannelEventListener> flacExtractorClass =
                        Class.forName("com.google.android.exoplayer2.ext.flac.FlacExtractor")
                                .asSubclass(ChannelEventListener.class);
                // Unlike the default branch, this constructor takes one int parameter, so callers
                // must supply an int when instantiating.
                return flacExtractorClass.getConstructor(Integer.TYPE);
        }

    }

    @Override
    public BundleValue fromBundle(Bundle bundle) {

        BundleValue result;

        // Kind 6 builds an AdSchedule, 2 a TrackGroupEntry, 3 a TrackGroupList, and any other kind
        // an AdGroupEntry. Bundle getters return 0, false or null for absent keys, so missing
        // numeric fields become zero and missing arrays are handled per branch.
        switch (kind) {

            default:
                long adGroupTimeUs = bundle.getLong(AdGroupEntry.FIELD_AD_GROUP_TIME_US);
                int contentResumeOffsetCount = bundle.getInt(AdGroupEntry.FIELD_CONTENT_RESUME_OFFSET_COUNT);
                int adCount = bundle.getInt(AdGroupEntry.FIELD_AD_COUNT);
                ArrayList<Uri> adUriObjects = bundle.getParcelableArrayList(AdGroupEntry.FIELD_AD_URIS);
                int[] adDurations = bundle.getIntArray(AdGroupEntry.FIELD_AD_DURATIONS);
                long[] timesUs = bundle.getLongArray(AdGroupEntry.FIELD_TIMES_US);
                long durationUs = bundle.getLong(AdGroupEntry.FIELD_DURATION_US);
                boolean isServerSideInserted = bundle.getBoolean(AdGroupEntry.FIELD_SERVER_SIDE_INSERTED);
                // Null arrays are swapped for zero-length ones so the constructor receives no null
                // arrays; e.g. a bundle with no URIs yields an empty Uri array while adCount keeps
                // whatever value the bundle stored.
                result = new AdGroupEntry(adGroupTimeUs, contentResumeOffsetCount, adCount,
                        adDurations == null ? new int[0] : adDurations,
                        /* uris= */ adUriObjects == null ? new Uri[0] : (Uri[]) adUriObjects.toArray(new Uri[0]),
                        timesUs == null ? new long[0] : timesUs,
                        durationUs, isServerSideInserted);
                break;

            case 6:
                ArrayList<Bundle> adGroupBundleList = bundle.getParcelableArrayList(AdSchedule.FIELD_AD_GROUPS);
                // Sized to the bundle list so each nested bundle fills one slot; an absent list
                // gives zero groups.
                AdGroupEntry[] adGroups = adGroupBundleList == null
                        ? new AdGroupEntry[0]
                        : new AdGroupEntry[adGroupBundleList.size()];
                if (adGroupBundleList != null) {
                    for (int i = 0; i < adGroupBundleList.size(); i++) {
                        // Decodes each nested bundle with AdGroupEntry's own creator, keeping the
                        // list order.
                        adGroups[i] = (AdGroupEntry) AdGroupEntry.CREATOR.fromBundle(adGroupBundleList.get(i));
                    }
                }
                long adGroupTimesUs = bundle.getLong(AdSchedule.FIELD_AD_GROUP_TIMES_US, 0);
                // Explicit defaults apply when keys are absent: 0 for group times and the removed
                // count, and this fixed constant for the content duration.
                long contentDurationUs = bundle.getLong(AdSchedule.FIELD_CONTENT_DURATION_US, -9223372036854775807L);
                int removedAdGroupCount = bundle.getInt(AdSchedule.FIELD_REMOVED_AD_GROUP_COUNT, 0);
                result = new AdSchedule(adGroups, adGroupTimesUs, contentDurationUs, removedAdGroupCount);
                break;

            case 2:
                ArrayList<Bundle> list = bundle.getParcelableArrayList(TrackGroupEntry.FIELD_FORMATS);
                ReadOnlyList formats;
                // An absent formats list yields the shared empty list, giving a TrackGroupEntry
                // with zero formats; a missing adaptive support string likewise becomes empty.
                if (list == null) {
                    ListCursor emptyCursor = ListSupport.emptyCursor;
                    formats = ArrayBackedList.EMPTY;
                } else {
                    formats = BundleListUtil.fromBundleList(TrackFormatInfo.CREATOR, list);
                }
                String adaptiveSupport = bundle.getString(TrackGroupEntry.FIELD_ADAPTIVE_SUPPORT, "");
                result = new TrackGroupEntry(
                        adaptiveSupport, (TrackFormatInfo[]) formats.toArray(new TrackFormatInfo[0]));
                break;

            case 3:
                ArrayList<Bundle> groupBundles = bundle.getParcelableArrayList(TrackGroupList.FIELD_GROUPS);
                // Returns early with an empty list, skipping the shared return at the end of the
                // switch.
                if (groupBundles == null) {
                    return new TrackGroupList();
                }
                result = new TrackGroupList((TrackGroupEntry[]) BundleListUtil.fromBundleList(TrackGroupEntry.CREATOR,
                        groupBundles)
                        .toArray(new TrackGroupEntry[0]));
                break;
        }
        return result;

    }

    @Override
    public CryptoKey parseKey(ProtoKeyData serialized) throws GeneralSecurityException {

        // Kind 13 parses an AES-CMAC key; every other kind parses an HMAC key. In both, a wrong
        // type URL throws IllegalArgumentException before the try block, so it reaches the caller
        // unwrapped, while proto and builder failures inside the try become a
        // GeneralSecurityException.
        switch (kind) {
            default: {
                KeyAccess access = KeyAccess.instance;
                if (!((String) serialized.typeUrl).equals("type.googleapis.com/google.crypto.tink.HmacKey")) {
                    throw new IllegalArgumentException(
                            "Wrong type URL in call to HmacProtoSerialization.parseKey");
                }
                try {
                    HmacKeyProto protoKey =
                            HmacKeyProto.parseFrom(
                                    (i_2) serialized.value, r_2.a());
                    // This GeneralSecurityException is not in the catch list, so it propagates
                    // with its own message instead of the generic parse failure.
                    if (protoKey.getVersion() != 0) {
                        throw new GeneralSecurityException("Only version 0 keys are accepted");
                    }
                    // Fields are cleared and reset to defaults before being filled from the proto;
                    // the key size comes from the key bytes, e.g. a 32-byte key value gives
                    // keySize 32.
                    ParamsBuilder builder = new ParamsBuilder(23, false);
                    builder.keySize = null;
                    builder.tagSize = null;
                    builder.hashType = null;
                    builder.variant = MacVariant.DEFAULT_HMAC_VARIANT;
                    builder.keySize = protoKey.getKeyValue().size();
                    builder.tagSize = protoKey.getParams().getTagSize();
                    builder.hashType = HmacMapper.toHashType(protoKey.getParams().getHash());
                    // The output prefix type from the serialized wrapper, not from the proto,
                    // decides the variant.
                    builder.variant = HmacMapper.toVariant((PrefixTypeProto) serialized.outputPrefix);
                    HmacParams parameters = builder.build();
                    CompositeHolder keyBuilder = new CompositeHolder(27);
                    keyBuilder.first = null;
                    keyBuilder.second = null;
                    keyBuilder.third = parameters;
                    // The secret bytes are wrapped with the KeyAccess token, and the id
                    // requirement comes from the serialized wrapper.
                    keyBuilder.first = ProtectedBytes.of(protoKey.getKeyValue().i(), access);
                    keyBuilder.second = (Integer) serialized.idRequirement;
                    return keyBuilder.buildHmacKey();
                } catch (InvalidProtocolBufferException | IllegalArgumentException e) {
                    throw new GeneralSecurityException("Parsing HmacKey failed");
                }
            }
            case 13: {
                KeyAccess access = KeyAccess.instance;
                if (!((String) serialized.typeUrl).equals("type.googleapis.com/google.crypto.tink.AesCmacKey")) {
                    throw new IllegalArgumentException(
                            "Wrong type URL in call to AesCmacParameters.parseParameters");
                }
                try {
                    AesCmacKeyProto protoKey =
                            AesCmacKeyProto.parseFrom((i_2) serialized.value, r_2.a());
                    if (protoKey.getVersion() != 0) {
                        throw new GeneralSecurityException("Only version 0 keys are accepted");
                    }
                    CompositeHolder parametersBuilder = new CompositeHolder(26);
                    parametersBuilder.third = null;
                    parametersBuilder.first = null;
                    parametersBuilder.second = MacVariant.DEFAULT_CMAC_VARIANT;
                    parametersBuilder.setKeySize(protoKey.getKeyValue().size());
                    int tagSize = protoKey.getParams().getTagSize();
                    // Accepts tag sizes 10 through 16 inclusive; e.g. 16 passes while 9 or 17
                    // throws before any key is built.
                    if (tagSize < 10 || 16 < tagSize) {
                        throw new GeneralSecurityException(StringUtil.concat(tagSize,
                                "Invalid tag size for AesCmacParameters: "));
                    }
                    parametersBuilder.first = tagSize;
                    parametersBuilder.second = CmacVariantMapper.toVariant((PrefixTypeProto) serialized.outputPrefix);
                    CmacParams parameters = parametersBuilder.buildCmacParams();

                    // The key builder receives the finished parameters, the wrapped key bytes and
                    // the id requirement, in the same field layout as the HMAC branch.
                    CompositeHolder keyBuilder = new CompositeHolder(25);
                    keyBuilder.first = null;
                    keyBuilder.second = null;
                    keyBuilder.third = parameters;
                    keyBuilder.first = ProtectedBytes.of(protoKey.getKeyValue().i(), access);
                    keyBuilder.second = (Integer) serialized.idRequirement;
                    return keyBuilder.buildCmacKey();
                } catch (InvalidProtocolBufferException | IllegalArgumentException e) {
                    throw new GeneralSecurityException("Parsing AesCmacKey failed");
                }
            }
        }

    }

    @Override
    public Object getComponents(ComponentLookup container) {

        // Kind 4 uses FirebaseSessionsRegistrar.b; any other kind uses a, with the same container
        // passed.
        switch(kind) {
            default:
                return FirebaseSessionsRegistrar.a(container);
            case 4:
                return FirebaseSessionsRegistrar.b(container);
        }

    }

}

/*
 * Implements many single-method interfaces in one class, with field a choosing the behaviour
 * inside each method that switches on it. Each method reads only its own subset of codes, and any
 * unlisted code lands in that method's default branch. For example, a of 21 gives
 * TransportRegistrar.c in h, while in apply that same value runs the default card-event branch.
 * The methods b, authenticate, countLength and lookup ignore a entirely. No instance keeps state
 * beyond a, so any instance can be shared.
 */
package androidx.media3.extractor;

import securestore.CardStore;
import securestore.CipherFactory;

import android.content.Context;
import android.text.Editable;

import androidx.media3.common.text.Cue;
import androidx.media3.extractor.metadata.id3.Id3Decoder;
import androidx.media3.extractor.mp3.Mp3Extractor;
import androidx.media3.extractor.mp4.Mp4Extractor;
import androidx.media3.extractor.mp4.Track;
import androidx.media3.extractor.text.CuesWithTiming;
import androidx.media3.extractor.text.CuesWithTimingSubtitle;

import at.privatra.sdk.token.PathBuilder;
import at.privatra.sdk.token.libraries.com.squareup.okhttp3.okhttp.Lib__Authenticator;
import at.privatra.sdk.token.libraries.com.squareup.okhttp3.okhttp.Lib__Dns;
import at.privatra.sdk.token.libraries.com.squareup.okhttp3.okhttp.Lib__Request;
import at.privatra.sdk.token.libraries.com.squareup.okhttp3.okhttp.Lib__Response;
import at.privatra.sdk.token.libraries.com.squareup.okhttp3.okhttp.Lib__Route;
import at.privatra.sdk.ui.business.card.CardRepositoryImpl;
import at.privatra.sdk.ui.business.settings.SettingsRepositoryImpl;

import app.card.continuation.CardListMapper;
import app.card.continuation.CardModelValuesSelector;
import app.ui.actions.CardEventFilter;
import settings.ForegroundInverter;

import com.google.android.material.textfield.TextInputLayout;
import com.google.firebase.datatransport.TransportRegistrar;
import com.it_nomads.fluttersecurestorage.ciphers.f;
import com.it_nomads.fluttersecurestorage.ciphers.g;

import common.Unit;

import dependencies.DependencyContainer;

import functional.BundleConverter;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import javax.crypto.IllegalBlockSizeException;

import registry.FingerprintAuthenticator;

import app.functional.CombiningFunction;
import app.functional.PredicateInvoker;
import app.functional.ValueFunction;

public final class a_2 implements DefaultExtractorsFactory.ExtensionLoader.ConstructorSupplier, Id3Decoder.FramePredicate, BundleConverter, Lib__Authenticator, Lib__Dns, ValueFunction, PredicateInvoker, CombiningFunction, FingerprintAuthenticator, TextInputLayout.LengthCounter, com.it_nomads.fluttersecurestorage.ciphers.b, f {
    /**
     * Fixed at construction; which values are meaningful depends on the interface method the
     * caller invokes.
     */
    public final int a;

    public a_2(int a) {
        this.a = a;
    }

    @Override
    public CardStore a(Context context, CipherFactory cipherFactory) throws IOException, InvalidAlgorithmParameterException, InvalidKeyException,
            KeyStoreException, NoSuchAlgorithmException, CertificateException, IllegalBlockSizeException {
        // Code 27 builds a CardStore, and any other value builds the cipher library's g store,
        // with the same context and cipher factory.
        switch (a) {
            case 27:
                return new CardStore(context, cipherFactory);
            default:
                return new g(context, cipherFactory);
        }
    }

    @Override
    public Object apply(Object v) {
        // The side-effect cases at the end return this shared Unit, because the interface still
        // expects a value.
        Unit unit = Unit.INSTANCE;
        switch (a) {
            case 4:
                // Codes 4, 5 and 6 turn media objects into other forms. Codes 9 and 10 map card
                // lists, and 15, 17 and any other value only run a card-event function and discard
                // its result.
                return Mp4Extractor.a((Track) v);
            case 5:
                return ((Cue) v).toSerializableBundle();
            case 6:
                return CuesWithTimingSubtitle.a((CuesWithTiming) v);
            case 9:
                CardRepositoryImpl.Companion companion = CardRepositoryImpl.Companion;
                return (List) CardListMapper.cardIdMapper.invoke(v);
            case 10:
                companion = CardRepositoryImpl.Companion;
                return (List) CardListMapper.payableFilter.invoke(v);
            case 15:
                CardEventFilter.ignoreBooleanA.invoke(v);
                return unit;
            case 17:
                CardEventFilter.ignoreBooleanB.invoke(v);
                return unit;
            default:
                CardEventFilter.ignoreCardEvent.invoke(v);
                return unit;
        }
    }

    @Override
    public Lib__Request authenticate(Lib__Route route, Lib__Response response) {
        // Returning null from an OkHttp-style authenticator means the challenge is not answered,
        // so the client gives up instead of retrying with credentials.
        return null;
    }

    @Override
    public Object b(Object v1, Object v2) {
        CardRepositoryImpl.Companion companion = CardRepositoryImpl.Companion;
        // Combines the two values through the shared selector; a is never read here.
        return (Collection) CardModelValuesSelector.INSTANCE.invoke(v1, v2);
    }

    @Override
    public CipherFactory c(Context context) {
        // Code 25 yields a CipherFactory and any other value the library's c factory. Both receive
        // the same integer argument.
        switch (a) {
            case 25:
                return new CipherFactory(context, 17);
            default:
                return new com.it_nomads.fluttersecurestorage.ciphers.c(context, 17);
        }
    }

    @Override
    public int countLength(Editable editable) {
        // Delegates counting to TextInputLayout's own static length rule.
        return TextInputLayout.a(editable);
    }

    @Override
    public boolean evaluate(int v1, int v2, int v3, int v4, int v5) {
        // Code 2 applies the ID3 frame test, and any other value applies the MP3 one. The five
        // ints are passed through in order.
        switch (a) {
            case 2:
                return Id3Decoder.a(v1, v2, v3, v4, v5);
            default:
                return Mp3Extractor.b(v1, v2, v3, v4, v5);
        }
    }

    @Override
    public Constructor getConstructor() {
        // Code 0 and any other value pick between the two extension-loader constructors that
        // DefaultExtractorsFactory exposes.
        switch (a) {
            case 0:
                return DefaultExtractorsFactory.b();
            default:
                return DefaultExtractorsFactory.c();
        }
    }

    @Override
    public Object h(DependencyContainer v) {
        // Codes 21 and 22 select TransportRegistrar.c and b, and every other code selects a, each
        // built from the same container.
        switch (a) {
            case 21:
                return TransportRegistrar.c(v);
            case 22:
                return TransportRegistrar.b(v);
            default:
                return TransportRegistrar.a(v);
        }
    }

    @Override
    public List lookup(String hostname) throws UnknownHostException {
        // A null hostname is reported as an unknown host, so callers deal with a single checked
        // exception type.
        if (hostname == null) {
            throw new UnknownHostException("hostname == null");
        } else {
            try {
                // Arrays.asList returns a fixed-size list backed by the resolved address array.
                return Arrays.asList(InetAddress.getAllByName(hostname));
            } catch (NullPointerException e) {
                UnknownHostException exception = new UnknownHostException(PathBuilder.buildPath("Broken system behaviour for dns lookup of ", hostname));
                exception.initCause(e);
                throw exception;
            }
        }
    }

    @Override
    public boolean test(Object v) {
        // Codes 11, 14, 16 and 18 test card lists and events. Any other value runs the settings
        // foreground inverter, and each result is unboxed from Boolean.
        switch (a) {
            case 11:
                CardRepositoryImpl.Companion companion = CardRepositoryImpl.Companion;
                return (Boolean) CardListMapper.nonEmptyCheck.invoke(v);
            case 14:
                return (Boolean) CardEventFilter.negateBoolean.invoke(v);
            case 16:
                return (Boolean) CardEventFilter.identityBoolean.invoke(v);
            case 18:
                return (Boolean) CardEventFilter.scanClickedEvent.invoke(v);
            default:
                SettingsRepositoryImpl.Companion settingsCompanion = SettingsRepositoryImpl.Companion;
                return (Boolean) ForegroundInverter.instance.invoke(v);
        }
    }
}

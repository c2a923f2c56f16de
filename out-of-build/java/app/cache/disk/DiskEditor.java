/*
 * Reuses three Object fields and one flag for unrelated roles, chosen by the constructor or by
 * what a caller stores. As a disk cache editor, owner is the FingerprintAuthenticator, entry the
 * CacheEntry and extra the per-value written flags. As a bit-matrix reader, entry is a
 * Lib__BitMatrix, owner caches the format info, extra caches the version and flag swaps the
 * coordinates. Other roles are a serial task queue, a lifecycle tracker, a key-value holder, a
 * preferences-backed string and a spatializer check. Each method casts the fields to its own
 * role's types, so calling another role's method fails with ClassCastException.
 */
package app.cache.disk;

import a7.v_2;

import android.content.SharedPreferences;
import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.Spatializer;

import at.privatra.sdk.ui.libraries.com.google.zxing.Lib__FormatException;
import at.privatra.sdk.ui.libraries.com.google.zxing.common.Lib__BitMatrix;
import at.privatra.sdk.ui.libraries.com.google.zxing.qrcode.decoder.Lib__Version;

import b8.y0_2;

import java.io.File;
import java.io.IOException;
import java.util.ArrayDeque;
import java.util.Locale;
import java.util.concurrent.Executor;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.atomic.AtomicMarkableReference;
import java.util.concurrent.atomic.AtomicReference;

import nb.r_2;

import p6.x_2;

import sa.s_2;

import t4.n0_2;

import t9.o_2;

import x1.i_2;
import x1.l_2;

/**
 * Shared holder for several helpers; the constructor that is used decides what the fields hold.
 */
public final class DiskEditor {
    public Object entry;
    public Object owner;

    public Object extra;

    public boolean flag;


    /**
     * In the preferences role, owner is the y0_2 whose u() supplies the SharedPreferences and
     * entry is the key name; v_2.e runs on the name before it is stored.
     */
    public DiskEditor(y0_2 storage, String externalPackageName) {
        this.owner = (Object) storage;
        v_2.e(externalPackageName);
        this.entry = (Object) externalPackageName;

    }
    /**
     * In the key-value role, entry wraps a t9.e built with 8192 when isV8Interface is true and
     * 1024 otherwise, with its mark false. extra is the pending-task slot and starts at null.
     */
    public DiskEditor(x9.c adsActivity, boolean isV8Interface) {
        this.owner = (Object) adsActivity;
        this.extra = new AtomicReference(null);
        this.flag = isV8Interface;
        t9.e keys = new t9.e(isV8Interface ? 8192 : 1024);
        this.entry = new AtomicMarkableReference<>((t9.e) (keys), false);

    }
    public DiskEditor(FingerprintAuthenticator fingerprintAuthenticator, CacheEntry cacheEntry) {
        this.owner = fingerprintAuthenticator;
        this.entry = cacheEntry;
        // A readable entry gets null here, and getFile then never touches extra. Otherwise there
        // is one flag per value.
        this.extra = cacheEntry.readable ? null : new boolean[fingerprintAuthenticator.valueCount];
    }


    public void abort() throws IOException {
        var cache = (FingerprintAuthenticator) owner;
        // Ends the edit through completeEdit, passing false as its last argument.
        FingerprintAuthenticator.completeEdit(cache, this, false);
    }

    public DiskEditor() {

    }

    /**
     * Shifts the accumulator left and sets the low bit from the matrix. For example, 5 (binary
     * 101) becomes 11 when the bit is set and 10 when it is clear. When flag is true the
     * coordinates are swapped before the lookup.
     */
    public int readBit(int i, int j, int bitIndex) {
        var cond = this.flag;
        var bitMatrix = (Lib__BitMatrix) entry;
        var bit = cond ? bitMatrix.get(j, i) : bitMatrix.get(i, j);
        if (bit) return (bitIndex << 1) | 1;
        else return (bitIndex << 1);
    }


    /**
     * Only the entry's current editor may call this; anyone else gets IllegalStateException. It
     * always returns the dirty file of value 0, creating the cache directory first.
     */
    public File getFile() {

        var cache = (FingerprintAuthenticator) owner;
        synchronized (cache) {

            var cacheEntry = (CacheEntry) entry;
            var cond1 = cacheEntry.currentEditor == this;

            if (!cond1) {
                throw new IllegalStateException();
            }
            var cond2 = cacheEntry.readable;
            if (!(cond2)) {
                var boolArray = (boolean[]) extra;
                // Records that value 0 was written, which is needed only while the entry is not
                // yet readable.
                boolArray[0] = true;

            }
            var file = cacheEntry.dirtyFiles[0];
            var directory = ((FingerprintAuthenticator) owner).directory;
            directory.mkdirs();
            return file;
        }

    }


    /**
     * The result is cached in owner, so owner must be null or an l_2 before the first call. Each
     * copy is 15 bits: the first is 6 + 3 + 6 reads, the second 7 + 8.
     */
    public l_2 readFormatInfo() throws Lib__FormatException {
        var cachedFormatInfo = (l_2) this.owner;
        if (cachedFormatInfo != null) {
            return cachedFormatInfo;
        }
        var formatBits1 = 0;
        for (int i = 0; i < 6; i++) {
            formatBits1 = readBit(i, 8, formatBits1);
        }
        // The innermost call runs first, so the bits are read in the order (7,8), (8,8), (8,7).
        formatBits1 = readBit(8, 7, readBit(8, 8, readBit(7, 8, formatBits1)));
        for (int j = 5; j >= 0; j--) {
            formatBits1 = readBit(8, j, formatBits1);
        }

        var formatBits2 = 0;
        int height = ((Lib__BitMatrix) entry).getHeight();
        var limit = height - 7;
        for (int j = height - 1; j >= limit; j--) {
            formatBits2 = readBit(8, j, formatBits2);
        }
        for (int i = height - 8; i < height; i++) {
            formatBits2 = readBit(i, 8, formatBits2);
        }

        var freshFormatInfo = l_2.a(formatBits1, formatBits2);

        if (freshFormatInfo == null) {
            // retry with both copies unmasked
            freshFormatInfo = l_2.a(formatBits1 ^ 21522, formatBits2 ^ 21522);
        }
        // A null result is stored too, so a failed decode is not cached: the next call rereads the
        // matrix.
        this.owner = freshFormatInfo;
        if (freshFormatInfo == null) {
            throw Lib__FormatException.getFormatInstance();
        }
        return freshFormatInfo;
    }

    /**
     * extra caches a found version. The provisional number is (height - 17) / 4: height 21 gives 1
     * and height 45 gives 7. Up to 6, the version is looked up directly and not cached. Above
     * that, each copy is 18 bits (6 × 3), and the second copy swaps i and j.
     */
    public Lib__Version readVersion() throws Lib__FormatException {

        var cachedVersion = (Lib__Version) extra;

        if (cachedVersion != null) {
            return cachedVersion;
        }
        var bitMatrix = (Lib__BitMatrix) entry;
        var height = bitMatrix.getHeight();
        var provisionalVersion = (height - 17) / 4;

        if (provisionalVersion <= 6) {
            return Lib__Version.getVersionForNumber(provisionalVersion);
        }
        var minIndex = height - 11;

        // first copy of the version information
        var versionBits = 0;
        for (int j = 5; j >= 0; j--) {
            for (int i = height - 9; i >= minIndex; i--) {
                versionBits = readBit(i, j, versionBits);
            }
        }
        var version = Lib__Version.b(versionBits);
        // A decoded version whose size disagrees with the matrix counts as a miss, not an error,
        // until the second copy fails as well.
        if (version != null && version.getDimensionForVersion() == height) {
            this.extra = version;
            return version;
        }

        // second copy of the version information
        versionBits = 0;
        for (int i = 5; i >= 0; i--) {
            for (int j = height - 9; j >= minIndex; j--) {
                versionBits = readBit(i, j, versionBits);
            }
        }
        var secondVersion = Lib__Version.b(versionBits);
        if (secondVersion == null || secondVersion.getDimensionForVersion() != height) {
            throw Lib__FormatException.getFormatInstance();
        }
        this.extra = secondVersion;
        return secondVersion;
    }

    /**
     * Does nothing until readFormatInfo has set owner. The mask is chosen by the format info's b
     * field, and the loops assume a square matrix, using its height for both sides.
     */
    public void applyDataMask() {
        if ((l_2) owner == null) {
            return;
        }
        var dataMask = i_2.values()[((l_2) owner).b];
        var bitMatrix = (Lib__BitMatrix) entry;
        int dimension = bitMatrix.getHeight();
        for (int i = 0; i < dimension; i++) {
            for (int j = 0; j < dimension; j++) {
                if (dataMask.a(i, j)) {
                    bitMatrix.flip(j, i);
                }
            }
        }
    }


    /**
     * Runs tasks one at a time. While flag is set, a task is in flight and new tasks wait in the
     * ArrayDeque in extra. entry is the shared lock with runNext and must be non-null.
     */
    public void enqueue(Runnable runnable, Executor executor) {
        synchronized (this.entry) {
            if (this.flag) {
                ((ArrayDeque) this.extra).add(new r_2(runnable, executor));
                return;
            }
            this.flag = true;
        }
        // The task is started outside the lock.
        executeOn(runnable, executor);
    }

    /**
     * If the executor rejects the wrapped task, the queue moves to the next waiting task instead
     * of stalling with flag left set.
     */
    public void executeOn(Runnable runnable, Executor executor) {
        var task = new nb.l_2(2, this, runnable);

        try {
            executor.execute(task);
        } catch (RejectedExecutionException rejected) {
            runNext();
        }
    }


    /**
     * An empty queue clears flag, so the next enqueue starts at once. Otherwise the head is
     * removed and started, outside the lock, on its own executor.
     */
    public void runNext() {
        r_2 next;
        synchronized (this.entry) {
            var queue = (ArrayDeque) this.extra;
            if (queue.isEmpty()) {
                this.flag = false;
                return;
            }
            next = (r_2) queue.remove();
        }
        var nextExecutor = next.a;
        executeOn(next.b, nextExecutor);
    }

    /**
     * entry holds the last requested state, flag the last focus and extra the last state sent.
     * RESUMED without focus maps to INACTIVE, INACTIVE, HIDDEN, PAUSED and DETACHED pass through,
     * and other values map to null. A message such as "AppLifecycleState.inactive" is sent only
     * when the mapped state differs from extra.
     */
    public void setLifecycleState(vc.b state, boolean hasFocus) {
        var previousState = (vc.b) entry;
        if (previousState == state && hasFocus == this.flag) {
            return;
        }
        // With no state before or now, only the focus is recorded and nothing is sent.
        if (state == null && previousState == null) {
            this.flag = hasFocus;
            return;
        }

        vc.b newState;
        switch (state) {
            case RESUMED:
                newState = hasFocus ? vc.b.RESUMED : vc.b.INACTIVE;
                break;
            case INACTIVE:
            case HIDDEN:
            case PAUSED:
            case DETACHED:
                newState = state;
                break;
            default:
                newState = null;
                break;
        }
        this.entry = state;
        this.flag = hasFocus;

        if (newState == (vc.b) this.extra) {
            return;
        }
        var message = "AppLifecycleState." + newState.name().toLowerCase(Locale.ROOT);
        var channel = (s_2) this.owner;
        channel.I(message, null);
        this.extra = newState;
    }

    /**
     * Returns false, scheduling nothing, when b rejects the pair; otherwise the mark is set to
     * true. The loop lets only one task sit in extra. If the slot is already taken, it returns
     * true without scheduling another task.
     */
    public boolean setKeyValue(String key, String value) {
        synchronized (this) {
            if (!((t9.e) ((AtomicMarkableReference) this.entry).getReference()).b(key, value)) {
                return false;
            }
            var keys = (AtomicMarkableReference) this.entry;
            keys.set((t9.e) keys.getReference(), true);
        }
        var persistTask = new o_2(this, 1);
        var pending = (AtomicReference) this.extra;
        // only one persist task is scheduled at a time
        while (!pending.compareAndSet(null, persistTask)) {
            if (pending.get() != null) {
                return true;
            }
        }
        ((s9.e) ((x9.c) owner).c_2).b.a(persistTask);
        return true;
    }


    /**
     * Reads the key once. flag then marks extra as loaded, even when it is null because the key is
     * absent.
     */
    public String getString2() {
        if (!this.flag) {
            this.flag = true;
            this.extra = ((y0_2) owner).u().getString((String) entry, null);
        }
        return (String) extra;
    }


    public void setString(String string) {
        SharedPreferences.Editor editor = ((y0_2) owner).u().edit();
        editor.putString((String) entry, string);
        editor.apply();
        // Keeps the cached copy in step with what was just written.
        extra = string;
    }


    /**
     * For "audio/eac3-joc" with S equal to 16, the channel count becomes 12. The sample rate is
     * set only when T is not -1, and the Spatializer in entry gives the answer.
     */
    public boolean canSpatialize(n0_2 format, v4.d_2 audioAttributes) {
        boolean useImmersive = "audio/eac3-joc".equals(format.F) && format.S == 16;
        int channelCount = format.S;
        if (useImmersive) {
            channelCount = 12;
        }

        var formatBuilder = new AudioFormat.Builder().setEncoding(2).setChannelMask(x_2.o(channelCount));
        if (format.T != -1) {
            formatBuilder.setSampleRate(format.T);
        }
        var spatializerEntry = (Spatializer) entry;
        var audioAttributesValue = (AudioAttributes) audioAttributes.a().b_2;
        var builtFormat = formatBuilder.build();
        return spatializerEntry.canBeSpatialized(audioAttributesValue, builtFormat);
    }
}

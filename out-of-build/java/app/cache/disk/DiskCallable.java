/*
 * A Callable whose call() picks a branch by kind and casts target to the type that branch needs.
 * Kind 0 works on a FingerprintAuthenticator under its lock: it trims the cache and, when the
 * journal needs it, rebuilds the journal and resets redundantOpCount. Kinds 1, 3, 4 and any other
 * value build and return a value from their target. Kind 2 makes calls on an r1_2 and then throws.
 * A target whose type does not match its kind fails with ClassCastException.
 */
package app.cache.disk;

import a7.i_2;

import b8.d1_2;
import b8.e4_2;
import b8.r1_2;
import b8.t0_2;

import com.google.android.gms.internal.measurement.l4_2;
import com.google.android.gms.measurement.internal.zzbh;

import java.io.IOException;
import java.util.concurrent.Callable;

import t7.q;

import app.messages.eg;

import v7.na_2;

public final class DiskCallable implements Callable {
    public final int kind;
    public final Object target;

    /**
     * Fixes kind at 2, so call() casts target to r1_2.
     */
    public DiskCallable(r1_2 context, zzbh parcel, String packageName) {
        this.kind = 2;
        this.target = context;
    }

    @Override
    public final Object call() throws IOException {
        switch (kind) {

            case 0: {
                // Holding the cache's monitor keeps the trim and the rebuild from interleaving
                // with other code synchronized on the same object.
                synchronized ((FingerprintAuthenticator) target) {
                    var journalWriter = ((FingerprintAuthenticator) target).journalWriter;
                    // With no journal writer, nothing is trimmed or rebuilt, and the branch still
                    // returns null.
                    if (journalWriter != null) {
                        ((FingerprintAuthenticator) target).trimToSize();
                        if (((FingerprintAuthenticator) target).journalRebuildRequired()) {
                            ((FingerprintAuthenticator) target).rebuildJournal();
                            ((FingerprintAuthenticator) target).redundantOpCount = 0;
                        }
                    }
                }
                return null;
            }

            case 1: {
                d1_2 source = (d1_2) target;
                return new l4_2(source.E);
            }

            case 2: {
                r1_2 client = (r1_2) target;
                client.a.j();
                t0_2 connectable = client.a.B;
                e4_2.L(connectable);
                // This branch never returns normally: after these calls it always throws
                // IllegalStateException.
                connectable.p();
                throw new IllegalStateException("Unexpected call on client side");
            }
            case 3: {
                q source = (q) target;
                return i_2.c.a(source.a);
            }
            case 4: {
                eg source = (eg) target;
                return i_2.c.a(source.g);
            }
            default: {
                na_2 source = (na_2) target;
                return i_2.c.a(source.g);
            }
        }
    }

    /**
     * Kind 0 expects a FingerprintAuthenticator, 1 a d1_2, 2 an r1_2, 3 a q and 4 an eg. Any other
     * value, negative ones included, expects an na_2.
     */
    public DiskCallable(Object target, int kind) {
        this.kind = kind;
        this.target = target;
    }
}

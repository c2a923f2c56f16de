/*
 * Runnable that defers a call to one of two static ProfileInstaller methods, handing each the
 * stored callback, int argument and object unchanged.
 */
package androidx.profileinstaller;

public final class a_2 implements Runnable {
    // Selects which ProfileInstaller method is run.
    public final int a;
    public final ProfileInstaller.DiagnosticsCallback b;
    public final int c;
    public final Object x;

    public a_2(ProfileInstaller.DiagnosticsCallback dC, int arg, Object o,
               int type) {
        a = type;
        b = dC;
        c = arg;
        x = o;
    }


    @Override
    public final void run() {
        // Type 0 runs ProfileInstaller.a; every other value, negatives included, falls to
        // ProfileInstaller.b.
        switch (a) {
            case 0:
                ProfileInstaller.a(b, c, x);

                break;
            default:
                ProfileInstaller.b(b, c, x);

        }
    }
}

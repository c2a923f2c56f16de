/*
 * Singleton encoder that throws from a on every call; configure pairs it with ef_2.
 */
package app.messages;

public final class ThrowingEncoderNine implements ea.d_2 {

    public static final ThrowingEncoderNine INSTANCE = new ThrowingEncoderNine();

    static {
        // Only g0 values 1 and 2 are used, each with EncodeMarker.class and i0_2.DEFAULT.
        Class<EncodeMarker> type = EncodeMarker.class;
        i0_2 policy = i0_2.DEFAULT;
        z1_2.d(androidx.media2.session.a_2.l(type, new g0(1, policy)));
        Class<EncodeMarker> type1 = EncodeMarker.class;
        i0_2 policy1 = i0_2.DEFAULT;
        z1_2.d(androidx.media2.session.a_2.l(type1, new g0(2, policy1)));
    }

    @Override
    public final void a(Object obj, Object obj2) {
        throw z1_2.b(obj);
    }
}

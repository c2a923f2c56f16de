/*
 * Singleton encoder whose a method throws on every call; ByteArrayConverter.configure pairs it
 * with jd_2.
 */
package app.messages;

public final class ThrowingEncoderSeven implements ea.d_2 {

    public static final ThrowingEncoderSeven INSTANCE = new ThrowingEncoderSeven();

    static {
        // Class initialization passes EncodeMarker.class with g0 values 1, 2, 4, 5 and 6, skipping
        // 3, each under i0_2.DEFAULT, through a_2.l into z1_2.d.
        Class<EncodeMarker> type = EncodeMarker.class;
        i0_2 policy = i0_2.DEFAULT;
        z1_2.d(androidx.media2.session.a_2.l(type, new g0(1, policy)));
        Class<EncodeMarker> type1 = EncodeMarker.class;
        i0_2 policy1 = i0_2.DEFAULT;
        z1_2.d(androidx.media2.session.a_2.l(type1, new g0(2, policy1)));
        Class<EncodeMarker> type2 = EncodeMarker.class;
        i0_2 policy2 = i0_2.DEFAULT;
        z1_2.d(androidx.media2.session.a_2.l(type2, new g0(4, policy2)));
        Class<EncodeMarker> type3 = EncodeMarker.class;
        i0_2 policy3 = i0_2.DEFAULT;
        z1_2.d(androidx.media2.session.a_2.l(type3, new g0(5, policy3)));
        Class<EncodeMarker> type4 = EncodeMarker.class;
        i0_2 policy4 = i0_2.DEFAULT;
        z1_2.d(androidx.media2.session.a_2.l(type4, new g0(6, policy4)));
    }

    @Override
    public final void a(Object obj, Object obj2) {
        // The thrown value comes from z1_2.b(obj) alone; obj2 is unused.
        throw z1_2.b(obj);
    }
}

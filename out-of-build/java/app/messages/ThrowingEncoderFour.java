/*
 * Singleton encoder whose a method throws on every call; ByteArrayConverter.configure pairs it
 * with ka_2.
 */
package app.messages;

public final class ThrowingEncoderFour implements ea.d_2 {

    public static final ThrowingEncoderFour INSTANCE = new ThrowingEncoderFour();

    static {
        // On first use of the class, EncodeMarker.class is combined with g0 values 1 to 5, all
        // under i0_2.DEFAULT, and each result goes through a_2.l into z1_2.d.
        Class<EncodeMarker> type = EncodeMarker.class;
        i0_2 policy = i0_2.DEFAULT;
        z1_2.d(androidx.media2.session.a_2.l(type, new g0(1, policy)));
        Class<EncodeMarker> type1 = EncodeMarker.class;
        i0_2 policy1 = i0_2.DEFAULT;
        z1_2.d(androidx.media2.session.a_2.l(type1, new g0(2, policy1)));
        Class<EncodeMarker> type2 = EncodeMarker.class;
        i0_2 policy2 = i0_2.DEFAULT;
        z1_2.d(androidx.media2.session.a_2.l(type2, new g0(3, policy2)));
        Class<EncodeMarker> type3 = EncodeMarker.class;
        i0_2 policy3 = i0_2.DEFAULT;
        z1_2.d(androidx.media2.session.a_2.l(type3, new g0(4, policy3)));
        Class<EncodeMarker> type4 = EncodeMarker.class;
        i0_2 policy4 = i0_2.DEFAULT;
        z1_2.d(androidx.media2.session.a_2.l(type4, new g0(5, policy4)));
    }

    @Override
    public final void a(Object obj, Object obj2) {
        // The throwable comes from z1_2.b(obj); obj2 plays no part.
        throw z1_2.b(obj);
    }
}

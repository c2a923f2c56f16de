/*
 * Holds mode-tagged converter instances and a registration routine. configure hands a builder one
 * pairing per line, matching each class with either a static a field or a ThrowingEncoder
 * INSTANCE. apply casts its argument to byte[] and returns it. The static ensureInstance method
 * fills the like-named static field, while defaultInstance is built when the class initializes.
 * The instances differ only in mode, and apply gives the same result for every mode because both
 * of its branches perform the same cast.
 */
package app.messages;

public final class ByteArrayConverter implements f4.e {
    /**
     * Starts null; ensureInstance() is the only shown code that fills it, and it always uses a
     * mode-0 converter.
     */
    public static ByteArrayConverter ensureInstance;
    /**
     * Built during class initialization with mode 1, so it exists before any call to
     * ensureInstance() and, being final, is never null once the class is loaded.
     */
    public static final ByteArrayConverter defaultInstance = new ByteArrayConverter(1);
    /**
     * Selects a branch in apply. The values seen here are 0, 1 and 2, but apply returns the same
     * cast for each, so mode does not change its output.
     */
    public final int mode;

    /**
     * Stores any int as the mode without checking it; an unlisted value such as 7 falls to apply's
     * default branch.
     */
    public ByteArrayConverter(int a) {
        this.mode = a;
    }

    /**
     * The check-then-create runs under the class lock, so two threads calling at once cannot both
     * see null and each build a converter. Calls after the first leave the existing instance in
     * place.
     */
    public static synchronized void ensureInstance() {
        if (ensureInstance == null) {
            ensureInstance = new ByteArrayConverter(0);
        }
    }

    /**
     * Pairs each class literal with its value in line order, using builder only through its a
     * method, so every effect of this call lives in builder. Several abstract classes of this
     * package appear as keys, among them FirstNonNull, ModelBase, ModelSupport, SqlQuery and
     * MessagingPreferences.
     */
    public void configure(fa.a_2 builder) {
        builder.a(ArgumentHolder.class, q5_2.a);
        builder.a(df_2.class, i9_2.a);
        builder.a(sb_2.class, r5_2.a);
        builder.a(ub_2.class, t5.a);
        builder.a(tb_2.class, s5_2.a);
        builder.a(od.b.class, u5_2.a);
        builder.a(la_2.class, k4_2.a);
        // First use of ThrowingEncoderFour here runs its static initializer; its a method then
        // throws on every call.
        builder.a(ka_2.class, ThrowingEncoderFour.INSTANCE);
        builder.a(eb_2.class, f5_2.a);
        builder.a(AbstractMarkerOne.class, s8_2.a);
        builder.a(FirstNonNull.class, i4_2.a);
        builder.a(ia_2.class, h4_2.a);
        builder.a(cd_2.class, c7_2.a);
        builder.a(yf_2.class, y4_2.a);
        builder.a(ab_2.class, b5_2.a);
        builder.a(xa_2.class, x4_2.a);
        builder.a(dd_2.class, d7.a);
        builder.a(oe.class, p8_2.a);
        builder.a(pe_2.class, q8_2.a);
        builder.a(ne.class, o8_2.a);
        builder.a(ac_2.class, a6_2.a);
        builder.a(xf_2.class, r3_2.a);
        builder.a(bc_2.class, b6_2.a);
        builder.a(ld_2.class, l7_2.a);
        builder.a(nd_2.class, o7_2.a);
        builder.a(c7.b.class, n7_2.a);
        builder.a(md_2.class, m7_2.a);
        builder.a(wd_2.class, x7.a);
        builder.a(xd_2.class, y7_2.a);
        builder.a(zd.class, a8.a);
        builder.a(yd_2.class, z7_2.a);
        builder.a(xb_2.class, z5_2.a);
        builder.a(ae_2.class, b8_2.a);
        builder.a(be_2.class, c8_2.a);
        builder.a(ce_2.class, d8_2.a);
        builder.a(de_2.class, e8_2.a);
        builder.a(he_2.class, h8_2.a);
        builder.a(ge_2.class, i8_2.a);
        builder.a(vd_2.class, t7_2.a);
        builder.a(ib_2.class, k5_2.a);
        builder.a(td_2.class, v7_2.a);
        builder.a(sd_2.class, u7_2.a);
        builder.a(ud_2.class, w7_2.a);
        builder.a(qe.class, r8_2.a);
        builder.a(ModelSupport.class, o9_2.a);
        builder.a(x9_2.class, w3_2.a);
        builder.a(v9_2.class, u3_2.a);
        builder.a(u9_2.class, t3.a);
        builder.a(w9.class, v3_2.a);
        builder.a(z9_2.class, y3_2.a);
        builder.a(y9_2.class, x3_2.a);
        builder.a(aa_2.class, z3_2.a);
        builder.a(ba_2.class, a4_2.a);
        builder.a(ca_2.class, b4_2.a);
        builder.a(da_2.class, c4_2.a);
        builder.a(ea_2.class, d4.a);
        builder.a(SocketOpenListener.class, n3.a);
        builder.a(y1_2.class, p3.a);
        builder.a(InvalidTokenFormatException.class, o3_2.a);
        builder.a(gb_2.class, i5_2.a);
        builder.a(ma_2.class, l4_2.a);
        builder.a(p0_2.class, b2.a);
        builder.a(o0_2.class, c2_2.a);
        builder.a(va_2.class, v4_2.a);
        builder.a(r0_2.class, d2_2.a);
        builder.a(q0_2.class, e2.a);
        builder.a(TokenWebSocketManagerImpl.class, p2.a);
        builder.a(c1_2.class, q2_2.a);
        builder.a(t0_2.class, f2.a);
        builder.a(VideoPlayerState.class, g2_2.a);
        builder.a(i1_2.class, v2_2.a);
        builder.a(h1_2.class, w2_2.a);
        builder.a(ResultUnwrapper.class, z2_2.a);
        builder.a(AcknowledgeData.class, a3_2.a);
        builder.a(ee.ArrayToList.class, l3_2.a);
        builder.a(ee.z.class, m3_2.a);
        builder.a(TokenStorage.class, b3_2.a);
        builder.a(n1_2.class, c3_2.a);
        builder.a(q1_2.class, d3_2.a);
        builder.a(p1_2.class, e3_2.a);
        builder.a(AbstractMarkerTwo.class, v8_2.a);
        builder.a(kf_2.class, m4.a);
        builder.a(of.class, y5_2.a);
        builder.a(nf.class, x5_2.a);
        builder.a(lf_2.class, z4_2.a);
        builder.a(qf_2.class, u8_2.a);
        builder.a(pf_2.class, t8_2.a);
        builder.a(sf_2.class, w8_2.a);
        builder.a(mf_2.class, g5_2.a);
        builder.a(vf_2.class, q9_2.a);
        builder.a(uf_2.class, r9_2.a);
        builder.a(tf_2.class, p9_2.a);
        builder.a(te_2.class, y8_2.a);
        builder.a(fb_2.class, h5_2.a);
        builder.a(jb_2.class, l5_2.a);
        builder.a(t9_2.class, s3_2.a);
        builder.a(bb_2.class, c5_2.a);
        // hb_2 gets ThrowingEncoderFive, whose a method throws whatever arguments it receives.
        builder.a(hb_2.class, ThrowingEncoderFive.INSTANCE);
        builder.a(wa_2.class, w4_2.a);
        builder.a(oa_2.class, o4_2.a);
        builder.a(pa.class, p4_2.a);
        builder.a(na_2.class, n4_2.a);
        builder.a(qa_2.class, q4_2.a);
        builder.a(wb_2.class, w5_2.a);
        builder.a(vb_2.class, v5.a);
        builder.a(n0_2.class, a2_2.a);
        builder.a(gf_2.class, l9_2.a);
        builder.a(if__2.class, n9_2.a);
        builder.a(hf_2.class, m9_2.a);
        builder.a(s9_2.class, q3_2.a);
        builder.a(ha_2.class, g4_2.a);
        builder.a(ga_2.class, f4_2.a);
        builder.a(fa_2.class, e4_2.a);
        builder.a(zc_2.class, z6.a);
        builder.a(bd_2.class, b7_2.a);
        builder.a(ad_2.class, a7_2.a);
        builder.a(b1_2.class, n2.a);
        builder.a(a1_2.class, o2_2.a);
        builder.a(ed_2.class, e7_2.a);
        builder.a(hd_2.class, h7_2.a);
        builder.a(fd_2.class, f7.a);
        builder.a(gd_2.class, g7.a);
        builder.a(PushReplyListener.class, r2.a);
        builder.a(e1_2.class, s2_2.a);
        builder.a(ye_2.class, d9_2.a);
        builder.a(xe_2.class, c9_2.a);
        // ef_2 is paired with ThrowingEncoderNine, which throws from a on every call.
        builder.a(ef_2.class, ThrowingEncoderNine.INSTANCE);
        builder.a(ff.class, k9_2.a);
        builder.a(od_2.class, p7_2.a);
        builder.a(Checks.class, s7_2.a);
        builder.a(pd_2.class, q7_2.a);
        builder.a(qd_2.class, r7_2.a);
        builder.a(db_2.class, e5_2.a);
        builder.a(k1_2.class, x2_2.a);
        builder.a(SqlQuery.class, y2_2.a);
        builder.a(cb_2.class, d5_2.a);
        builder.a(ya_2.class, a5_2.a);
        builder.a(id_2.class, i7_2.a);
        builder.a(kd_2.class, k7_2.a);
        // jd_2 maps to ThrowingEncoderSeven; any call to its a method ends in an exception.
        builder.a(jd_2.class, ThrowingEncoderSeven.INSTANCE);
        builder.a(g1_2.class, t2_2.a);
        builder.a(com.google.crypto.tink.shaded.protobuf.w1_2.class, u2_2.a);
        builder.a(pc_2.class, p6_2.a);
        builder.a(qc_2.class, q6_2.a);
        builder.a(rc_2.class, r6_2.a);
        // x0_2 gets ThrowingEncoderTwo, whose a method throws instead of writing.
        builder.a(x0_2.class, ThrowingEncoderTwo.INSTANCE);
        builder.a(w0_2.class, k2.a);
        builder.a(mc_2.class, m6_2.a);
        builder.a(nc_2.class, n6_2.a);
        builder.a(oc_2.class, o6_2.a);
        builder.a(TokenManagerCore.class, h2.a);
        builder.a(u0_2.class, i2.a);
        builder.a(sc_2.class, s6_2.a);
        builder.a(tc_2.class, t6.a);
        builder.a(uc.class, u6_2.a);
        builder.a(vc_2.class, v6_2.a);
        builder.a(z0_2.class, l2.a);
        builder.a(y0_2.class, m2_2.a);
        builder.a(ve_2.class, z8_2.a);
        builder.a(ue_2.class, a9_2.a);
        builder.a(kb.class, m5_2.a);
        builder.a(mb_2.class, o5.a);
        builder.a(lb_2.class, n5_2.a);
        builder.a(nb_2.class, p5_2.a);
        // ie_2 gets ThrowingEncoderEight, another encoder that throws on every call.
        builder.a(ie_2.class, ThrowingEncoderEight.INSTANCE);
        builder.a(ModelBase.class, k8_2.a);
        builder.a(SocketErrorListener.class, h3_2.a);
        builder.a(t1_2.class, i3_2.a);
        builder.a(ze_2.class, e9_2.a);
        builder.a(ee_2.class, f8_2.a);
        builder.a(fe.class, g8_2.a);
        builder.a(s1_2.class, f3_2.a);
        builder.a(r1_2.class, g3_2.a);
        builder.a(we_2.class, b9_2.a);
        builder.a(lc_2.class, d6_2.a);
        builder.a(kc.class, l6_2.a);
        builder.a(hc_2.class, i6_2.a);
        builder.a(gc_2.class, h6.a);
        // ic_2 is paired with ThrowingEncoderSix, whose a method always throws.
        builder.a(ic_2.class, ThrowingEncoderSix.INSTANCE);
        builder.a(MessagingPreferences.class, k6_2.a);
        builder.a(fc_2.class, g6_2.a);
        builder.a(cc_2.class, c6_2.a);
        builder.a(ec_2.class, f6_2.a);
        builder.a(dc_2.class, e6_2.a);
        builder.a(xc_2.class, x6_2.a);
        builder.a(ta_2.class, t4_2.a);
        builder.a(wc_2.class, w6_2.a);
        builder.a(yc_2.class, y6_2.a);
        builder.a(sa_2.class, s4_2.a);
        builder.a(ua_2.class, u4_2.a);
        builder.a(se_2.class, x8_2.a);
        builder.a(ke_2.class, l8_2.a);
        builder.a(cf_2.class, h9_2.a);
        builder.a(me_2.class, n8_2.a);
        builder.a(le_2.class, m8_2.a);
        builder.a(af_2.class, f9_2.a);
        // ee.k_2 gets ThrowingEncoderThree; its a method throws for every input.
        builder.a(ee.k_2.class, ThrowingEncoderThree.INSTANCE);
        builder.a(TokenRequestHelper.class, k3_2.a);
        builder.a(bf_2.class, g9_2.a);
        builder.a(ra_2.class, r4_2.a);
    }

    @Override
    public Object apply(Object obj) {
        // Case 2 and default both cast obj to byte[] and return it, so apply(new byte[]{1, 2})
        // gives back that same array object in every mode. A null argument passes through as null,
        // and a non-array such as a String throws ClassCastException.
        switch (this.mode) {
            case 2:
                return (byte[]) obj;
            default:
                return (byte[]) obj;
        }
    }
}

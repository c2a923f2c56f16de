/*
 * Maps each k1_2 constant's ordinal to a fixed case number from 1 to 6, SD through HIGHEST, so
 * switch statements on k1_2 branch on stable numbers. Each assignment sits in its own try, so a
 * constant missing at run time leaves its slot at 0 without stopping the others.
 */
package io.flutter.plugins.camerax;

public abstract class QualitySwitchMap {
    public static final int[] $SwitchMap$io$flutter$plugins$camerax$k1_2 = new int[k1_2.values().length];

    static {
        try {
            $SwitchMap$io$flutter$plugins$camerax$k1_2[k1_2.SD.ordinal()] = 1;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$io$flutter$plugins$camerax$k1_2[k1_2.HD.ordinal()] = 2;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$io$flutter$plugins$camerax$k1_2[k1_2.FHD.ordinal()] = 3;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$io$flutter$plugins$camerax$k1_2[k1_2.UHD.ordinal()] = 4;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$io$flutter$plugins$camerax$k1_2[k1_2.LOWEST.ordinal()] = 5;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$io$flutter$plugins$camerax$k1_2[k1_2.HIGHEST.ordinal()] = 6;
        } catch (NoSuchFieldError e) {
        }
    }
}

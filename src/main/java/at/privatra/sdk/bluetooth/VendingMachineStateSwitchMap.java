/*
 * Lookup table from each BCVendingMachineState ordinal to a case number from 1 to 8, sized to the
 * enum's constant count. It gives each listed state a fixed number that does not depend on the
 * enum's declaration order, and any slot not set stays 0.
 */
package at.privatra.sdk.bluetooth;

public abstract class VendingMachineStateSwitchMap {

    /**
     * Index with state.ordinal(); for example TRYING_TO_CONNECT maps to 1 and SESSION_STARTED to
     * 8, wherever they sit in the enum.
     */
    public static final int[] $SwitchMap$at$privatra$sdk$bluetooth$BCVendingMachineState;

    static {
        $SwitchMap$at$privatra$sdk$bluetooth$BCVendingMachineState = new int[BCVendingMachineState.values().length];
        // Each entry has its own try so that a constant missing at run time, which raises
        // NoSuchFieldError, skips only that entry and leaves its slot at 0.
        try {
            $SwitchMap$at$privatra$sdk$bluetooth$BCVendingMachineState[BCVendingMachineState.TRYING_TO_CONNECT.ordinal()] = 1;
        } catch (NoSuchFieldError e) {
            // ignore
        }
        try {
            $SwitchMap$at$privatra$sdk$bluetooth$BCVendingMachineState[BCVendingMachineState.CONNECTED.ordinal()] = 2;
        } catch (NoSuchFieldError e) {
            // ignore
        }
        try {
            $SwitchMap$at$privatra$sdk$bluetooth$BCVendingMachineState[BCVendingMachineState.PRODUCT_SELECTED.ordinal()] = 3;
        } catch (NoSuchFieldError e) {
            // ignore
        }
        try {
            $SwitchMap$at$privatra$sdk$bluetooth$BCVendingMachineState[BCVendingMachineState.PAYMENT_DONE.ordinal()] = 4;
        } catch (NoSuchFieldError e) {
            // ignore
        }
        try {
            $SwitchMap$at$privatra$sdk$bluetooth$BCVendingMachineState[BCVendingMachineState.NOT_CONNECTED.ordinal()] = 5;
        } catch (NoSuchFieldError e) {
            // ignore
        }
        try {
            $SwitchMap$at$privatra$sdk$bluetooth$BCVendingMachineState[BCVendingMachineState.APP_PRODUCT_SELECTED.ordinal()] = 6;
        } catch (NoSuchFieldError e) {
            // ignore
        }
        try {
            $SwitchMap$at$privatra$sdk$bluetooth$BCVendingMachineState[BCVendingMachineState.APP_PRODUCT_SELECTION.ordinal()] = 7;
        } catch (NoSuchFieldError e) {
            // ignore
        }
        try {
            $SwitchMap$at$privatra$sdk$bluetooth$BCVendingMachineState[BCVendingMachineState.SESSION_STARTED.ordinal()] = 8;
        } catch (NoSuchFieldError e) {
            // ignore
        }
    }
}

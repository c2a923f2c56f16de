/*
 * Builds an int table, indexed by QRCodeAction ordinal, so a switch can branch on a fixed case
 * number instead of the enum. SILENT maps to 1, WEBVIEW to 2, WEBVIEW_INTERNAL to 3, SUCCESS to 4
 * and ERROR to 5. A slot that is never set stays 0.
 */
package at.privatra.sdk.token;

// Ordinal lookup table for switches over BCTokenQRCodeResponse.QRCodeAction
public abstract class QRCodeActionSwitchMap {
    public static final int[] $SwitchMap$at$privatra$sdk$token$BCTokenQRCodeResponse$QRCodeAction = new int[BCTokenQRCodeResponse.QRCodeAction.values().length];

    static {
        // Each entry has its own try. If a constant is missing at run time, NoSuchFieldError
        // leaves only that slot at 0, and the remaining slots are still filled.
        try {
            $SwitchMap$at$privatra$sdk$token$BCTokenQRCodeResponse$QRCodeAction[BCTokenQRCodeResponse.QRCodeAction.SILENT.ordinal()] = 1;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$at$privatra$sdk$token$BCTokenQRCodeResponse$QRCodeAction[BCTokenQRCodeResponse.QRCodeAction.WEBVIEW.ordinal()] = 2;
        } catch (NoSuchFieldError e2) {
        }
        try {
            $SwitchMap$at$privatra$sdk$token$BCTokenQRCodeResponse$QRCodeAction[BCTokenQRCodeResponse.QRCodeAction.WEBVIEW_INTERNAL.ordinal()] = 3;
        } catch (NoSuchFieldError e3) {
        }
        try {
            $SwitchMap$at$privatra$sdk$token$BCTokenQRCodeResponse$QRCodeAction[BCTokenQRCodeResponse.QRCodeAction.SUCCESS.ordinal()] = 4;
        } catch (NoSuchFieldError e4) {
        }
        try {
            $SwitchMap$at$privatra$sdk$token$BCTokenQRCodeResponse$QRCodeAction[BCTokenQRCodeResponse.QRCodeAction.ERROR.ordinal()] = 5;
        } catch (NoSuchFieldError e5) {
        }
    }
}

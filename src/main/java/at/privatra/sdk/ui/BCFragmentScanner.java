/*
 * Shows a camera barcode scanner with a flash toggle and a manual search button, and passes each
 * decoded text to a BCFragmentScannerCallback. When the token handler is unlocked, onViewCreated
 * either asks for camera permission or starts a single decode. The result reaches handleResult,
 * which sends texts containing the connect path to the vending machine search and all other texts
 * to onQRCodeScanned. The callback and card are set only in newInstance and are read by the click
 * handlers and by handleResult. In the staging environment, five taps on the camera text open a
 * debug dialog whose input goes through handleResult as if it had been scanned.
 */
package at.privatra.sdk.ui;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageButton;
import androidx.core.content.ContextCompat;

import at.privatra.sdk.token.BCCard;
import at.privatra.sdk.token.BCTokenManager;
import com.google.zxing.ResultPoint;
import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;

import java.util.List;

public class BCFragmentScanner extends BCPermissionFragment {

    public static final String BLUCODE_UI_SDK_FRAGMENT_SCANNER_TAG = "bcfragmentscannertag";

    /**
     * handleResult looks for this substring anywhere in the text, not only as the path of a parsed
     * URI.
     */
    private final String connectPath = "/connect?";
    private final String ssidParam = "ssid";
    private final String manualValue = "manual";

    private DecoratedBarcodeView barcodeView;
    private AppCompatImageButton manualButton;
    private AppCompatImageButton flashButton;
    private TextView cameraText;
    /** The served DecoratedBarcodeView does not report its torch, so the state is kept here. */
    private boolean torchOn;

    private BCFragmentScannerCallback callback;
    private BCCard card;

    /**
     * Text of the last result that was passed on. A repeat of the same text is dropped until
     * startScanning clears this field.
     */
    private String lastResult;
    /**
     * Created in onViewCreated, so it posts to the looper of the thread that set up the view.
     */
    private Handler handler;
    /**
     * True when newInstance got a non-null card wrapper. Without one, the manual button is hidden
     * once the token handler is unlocked.
     */
    private boolean cardPresent;

    //Num of taps for debug dialog.
    private int debugTapCount = 0;

    /**
     * The callback and card can only be set here. A scanner built with the empty constructor has
     * neither. card is null when bcCard is null, and cardPresent records the same fact.
     */
    public static BCFragmentScanner newInstance(
            BCFragmentScannerCallback callback, BCCardImpl bcCard) {
        BCFragmentScanner fragment = new BCFragmentScanner();
        fragment.callback = callback;
        fragment.card = bcCard != null ? bcCard.getBCCard() : null;
        fragment.cardPresent = bcCard != null;
        return fragment;
    }

    public BCFragmentScanner() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.privatra_sdk_ui_fragment_scanner, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        handler = new Handler();
        barcodeView = (DecoratedBarcodeView) view.findViewById(R.id.fragment_scanner_camera_preview);
        // The status text is cleared and the viewfinder hidden, so only the bare preview is shown.
        barcodeView.setStatusText("");
        barcodeView.getViewFinder().setVisibility(View.INVISIBLE);

        manualButton = (AppCompatImageButton) view.findViewById(R.id.fragment_scanner_manual);
        manualButton.getDrawable().setColorFilter(ContextCompat.getColor(getContext(), R.color.blue_code_blue), PorterDuff.Mode.SRC_ATOP);
        manualButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The manual search needs a card with isPrisanoEnabled(). It starts with a null
                // ssid, the same as a scanned connect code whose ssid is "manual". Without such a
                // card, onBluyBuyNotAllowed is called instead.
                if (card != null && card.isPrisanoEnabled()) {
                    cameraText.setVisibility(View.GONE);
                    callback.onSearchVendingMachines(null);
                } else {
                    callback.onBluyBuyNotAllowed();
                }
            }
        });

        flashButton = (AppCompatImageButton) view.findViewById(R.id.fragment_scanner_flash);
        flashButton.getDrawable().setColorFilter(ContextCompat.getColor(getContext(), R.color.blue_code_blue), PorterDuff.Mode.SRC_ATOP);
        flashButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (barcodeView != null) {
                    // torchOn mirrors the state this fragment last set. The button icon is swapped
                    // along with each change.
                    if (torchOn) {
                        barcodeView.setTorchOff();
                        torchOn = false;
                        flashButton.setImageResource(R.drawable.privatra_sdk_ui_ic_flash);
                    } else {
                        barcodeView.setTorchOn();
                        torchOn = true;
                        flashButton.setImageResource(R.drawable.privatra_sdk_ui_ic_flash_off);
                    }
                }
            }
        });
        cameraText = view.findViewById(R.id.fragment_scanner_camera_text);

        // Any exception while reading the environment is swallowed. That only means the debug tap
        // handler is not set.
        try {
            BCTokenManager.Environment env = BCTokenManager.Instance.get().getEnvironment();
            if (env == BCTokenManager.Environment.STAGING) {
                cameraText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        debugTapCount++;
                        // showDebugDialog resets the count to 0, so every fifth tap opens the
                        // dialog again.
                        if (debugTapCount >= 5) {
                            showDebugDialog();
                        }
                    }
                });
            }
        } catch (Exception ignored) {
        }

        // The scan and the manual button are set up only while the token handler is unlocked.
        // Otherwise no scan starts and the button is left as the layout defines it.
        if (BCUtilTokenHandler.getInstance().isUnlocked()) {
            if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA)
                    != PackageManager.PERMISSION_GRANTED) {
                requestCameraPermission();
            } else {
                startScanning();
            }
            if (!cardPresent) {
                manualButton.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // The preview follows the fragment lifecycle: it is resumed here and paused in onPause.
        if (barcodeView != null) {
            barcodeView.resume();
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        if (barcodeView != null) {
            barcodeView.pause();
        }
    }

    protected void requestCameraPermission() {
        // The app name fills the placeholder in the title and in the last message passed below.
        String app_name = getApplicationName(getContext());
        String title =
                String.format(
                        getString(R.string.privatra_sdk_ui_permission_request_camera_title),
                        app_name);
        PermissionManager.getInstance()
                .requestPermission(
                        this,
                        Manifest.permission.CAMERA,
                        new PermissionCallback() {
                            @Override
                            public void onGranted() {
                                // Granting the permission starts a scan. Denying it asks the
                                // callback to hide the scanner.
                                startScanning();
                            }

                            @Override
                            public void onDenied() {
                                callback.hideScannerFragment();
                            }
                        },
                        title,
                        getString(R.string.privatra_sdk_ui_permission_request_camera_message),
                        title,
                        String.format(
                                getString(
                                        R.string
                                                .privatra_sdk_ui_permission_activate_camera_message),
                                app_name));
    }

    private void startScanning() {
        lastResult = null;
        // decodeSingle reports one barcode and then stops. Another scan needs another
        // startScanning call, which also clears lastResult so the same code can be reported again.
        barcodeView.decodeSingle(barcodeCallback);
        barcodeView.setStatusText("");
    }

    private BarcodeCallback barcodeCallback =
            new BarcodeCallback() {
                @Override
                public void barcodeResult(BarcodeResult result) {
                    // A null text, or the same text as last time, is ignored. lastResult is
                    // cleared whenever startScanning runs.
                    if (result.getText() != null && !result.getText().equals(lastResult)) {
                        lastResult = result.getText();
                        handleResult(result.getText());
                    }
                }

                @Override
                public void possibleResultPoints(List<ResultPoint> resultPoints) {
                }
            };

    private void handleResult(String result) {
        if (result.contains(connectPath)) {
            // A connect code is accepted when there is no card at all or when the card allows it.
            // The manual button, in contrast, requires a card.
            if (card == null || card.isPrisanoEnabled()) {
                // getQueryParameter gives null when ssid is missing. A text ending in
                // /connect?ssid=Manual also becomes null, which matches the manual button.
                String ssid = Uri.parse(result).getQueryParameter(ssidParam);
                if ("manual".equalsIgnoreCase(ssid)) {
                    ssid = null;
                }
                callback.onSearchVendingMachines(ssid);
            } else {
                // The refusal is posted to handler rather than called directly, so it runs later
                // on that handler's thread.
                handler.post(
                        new Runnable() {
                            @Override
                            public void run() {
                                callback.onBluyBuyNotAllowed();
                            }
                        });
            }
        } else {
            // Only this branch checks callback for null.
            if (callback != null) {
                callback.onQRCodeScanned(result);
            }
        }
    }

    private void showDebugDialog() {
        debugTapCount=0;
        AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
        // Not cancelable, so only the two buttons close the dialog. Cancel does nothing more than
        // close it.
        alert.setCancelable(false);
        LayoutInflater layoutInflater = getLayoutInflater();
        View dialogView = layoutInflater.inflate(R.layout.privatra_sdk_ui_dialog_input, null);
        final EditText input = (EditText) dialogView.findViewById(R.id.privatra_sdk_ui_dialog_input_text);
        // Prefilled sample text. OK sends whatever is in the field through handleResult exactly as
        // a scan would, without the lastResult check.
        input.setText("test_silent");
        alert.setTitle("Debug QR-Code Scan:");
        alert.setView(dialogView)
                .setPositiveButton(R.string.privatra_sdk_ui_button_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        handleResult(input.getText().toString());
                    }
                })
                .setNegativeButton(R.string.privatra_sdk_ui_permission_dialog_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {

                    }
                });

        AlertDialog dialog = alert.create();
        dialog.show();
    }

    /**
     * Implemented by the host. hideScannerFragment is called when permission is denied,
     * onQRCodeScanned for any text without the connect path, onSearchVendingMachines with an ssid
     * or null, and onBluyBuyNotAllowed when the card does not allow the search.
     */
    public interface BCFragmentScannerCallback {

        void hideScannerFragment();

        void onQRCodeScanned(String data);

        void onSearchVendingMachines(String ssid);

        void onBluyBuyNotAllowed();

        void onUnknownBarcodeScanned(String data);
    }
}

/*
 * Wraps the scanner layout's views: inflate adds the layout straight into a parent and binds that
 * parent, while bind works on any already inflated view; both yield the root plus its required
 * DecoratedBarcodeView.
 */
package at.privatra.sdk.ui.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import at.privatra.sdk.ui.R;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;

public final class LibZxingCaptureBinding implements ViewBinding {
  @NonNull
  public final View rootView;

  @NonNull
  public final DecoratedBarcodeView zxingBarcodeScanner;

  public LibZxingCaptureBinding(@NonNull View rootView,
      @NonNull DecoratedBarcodeView zxingBarcodeScanner) {
    this.rootView = rootView;
    this.zxingBarcodeScanner = zxingBarcodeScanner;
  }

  @Override
  @NonNull
  public View getRoot() {
    return rootView;
  }

  @NonNull
  public static LibZxingCaptureBinding inflate(@NonNull LayoutInflater inflater,
      @NonNull ViewGroup parent) {
    // Null check comes first, since the layout is added directly into parent.
    if (parent == null) {
      throw new NullPointerException("parent");
    }
    // Attaching the inflated layout to parent makes parent itself the binding's root.
    inflater.inflate(R.layout.lib_zxing_capture, parent);
    return bind(parent);
  }

  @NonNull
  public static LibZxingCaptureBinding bind(@NonNull View rootView) {
    int id;
    // A missing view breaks out of this block, so the single path below reports the missing ID by
    // its resource name.
    missingId: {
      id = R.id.zxing_barcode_scanner;
      DecoratedBarcodeView zxingBarcodeScanner = ViewBindings.findChildViewById(rootView, id);
      if (zxingBarcodeScanner == null) {
        break missingId;
      }

      return new LibZxingCaptureBinding((View) rootView, zxingBarcodeScanner);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

/*
 * Binds the bcui_fragment_scan layout, which holds a barcode preview, a title, and Material
 * buttons including a toggle group. inflate builds the view tree, optionally attaches it to a
 * parent, and hands the root to bind. bind resolves six required children in a fixed order. It
 * either builds the binding with all of them or throws NullPointerException naming the first
 * missing id. The fields are final and set only by the constructor.
 */
package at.privatra.sdk.ui.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import at.privatra.sdk.ui.R;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.button.MaterialButtonToggleGroup;

public final class BcuiFragmentScanBinding implements ViewBinding {
  @NonNull
  public final ConstraintLayout rootView;

  @NonNull
  public final MaterialButton bluetoothButton;

  @NonNull
  public final MaterialButton cancelButton;

  @NonNull
  public final MaterialButton flashButton;

  @NonNull
  public final MaterialButtonToggleGroup flashButtonGroup;

  @NonNull
  public final DecoratedBarcodeView preview;

  @NonNull
  public final TextView title;

  public BcuiFragmentScanBinding(@NonNull ConstraintLayout rootView,
      @NonNull MaterialButton bluetoothButton, @NonNull MaterialButton cancelButton,
      @NonNull MaterialButton flashButton,
      @NonNull MaterialButtonToggleGroup flashButtonGroup,
      @NonNull DecoratedBarcodeView preview, @NonNull TextView title) {
    this.rootView = rootView;
    this.bluetoothButton = bluetoothButton;
    this.cancelButton = cancelButton;
    this.flashButton = flashButton;
    this.flashButtonGroup = flashButtonGroup;
    this.preview = preview;
    this.title = title;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static BcuiFragmentScanBinding inflate(@NonNull LayoutInflater inflater) {
    // Same as inflating with a null parent and no attaching, so the root gets no layout parameters
    // from a container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static BcuiFragmentScanBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Using false here keeps the returned view as the inflated root, and attaching is done
    // separately so bind always receives that root. attachToParent true requires a non-null
    // parent.
    View root = inflater.inflate(R.layout.bcui_fragment_scan, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static BcuiFragmentScanBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first required view that is missing.
    int id;
    missingId: {
      // The six lookups run top to bottom. With flashButton and title both absent, flashButton is
      // reported because its check comes first.
      id = R.id.bluetoothButton;
      MaterialButton bluetoothButton = ViewBindings.findChildViewById(rootView, id);
      if (bluetoothButton == null) {
        break missingId;
      }

      id = R.id.cancelButton;
      MaterialButton cancelButton = ViewBindings.findChildViewById(rootView, id);
      if (cancelButton == null) {
        break missingId;
      }

      id = R.id.flashButton;
      MaterialButton flashButton = ViewBindings.findChildViewById(rootView, id);
      if (flashButton == null) {
        break missingId;
      }

      id = R.id.flashButtonGroup;
      // flashButtonGroup is found by its own id, independently of flashButton, so each must carry
      // its own id in the layout.
      MaterialButtonToggleGroup flashButtonGroup = ViewBindings.findChildViewById(rootView, id);
      if (flashButtonGroup == null) {
        break missingId;
      }

      id = R.id.preview;
      DecoratedBarcodeView preview = ViewBindings.findChildViewById(rootView, id);
      if (preview == null) {
        break missingId;
      }

      // A missing title leaves id at R.id.title when the block is left, and the message below
      // resolves that id to its resource name.
      id = R.id.title;
      TextView title = ViewBindings.findChildViewById(rootView, id);
      if (title == null) {
        break missingId;
      }

      // The cast throws ClassCastException if the layout root is not a ConstraintLayout.
      return new BcuiFragmentScanBinding((ConstraintLayout) rootView, bluetoothButton, cancelButton,
          flashButton, flashButtonGroup, preview, title);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

/*
 * Binds the bcui_fragment_settings layout, which holds two RecyclerViews, cardItems and
 * walletItems. inflate builds the tree and bind looks both up below the root. bind throws
 * NullPointerException with the resource name of the first one missing.
 */
package at.privatra.sdk.ui.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import at.privatra.sdk.ui.R;

public final class BcuiFragmentSettingsBinding implements ViewBinding {
  @NonNull
  public final ConstraintLayout rootView;

  @NonNull
  public final RecyclerView cardItems;

  @NonNull
  public final RecyclerView walletItems;

  public BcuiFragmentSettingsBinding(@NonNull ConstraintLayout rootView,
      @NonNull RecyclerView cardItems, @NonNull RecyclerView walletItems) {
    this.rootView = rootView;
    this.cardItems = cardItems;
    this.walletItems = walletItems;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static BcuiFragmentSettingsBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent and without attaching.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static BcuiFragmentSettingsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attach is false, so the inflated root comes back rather than the parent. A null parent with
    // attachToParent true would throw at addView.
    View root = inflater.inflate(R.layout.bcui_fragment_settings, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static BcuiFragmentSettingsBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first required view that is missing.
    int id;
    missingId: {
      // cardItems is checked first, so when neither list is present the message names cardItems
      // only.
      id = R.id.cardItems;
      RecyclerView cardItems = ViewBindings.findChildViewById(rootView, id);
      if (cardItems == null) {
        break missingId;
      }

      id = R.id.walletItems;
      RecyclerView walletItems = ViewBindings.findChildViewById(rootView, id);
      if (walletItems == null) {
        break missingId;
      }

      // The root is cast to ConstraintLayout, throwing ClassCastException for any other root type.
      // Both lists are handed over as found, with no adapter or layout manager set here.
      return new BcuiFragmentSettingsBinding((ConstraintLayout) rootView, cardItems, walletItems);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

/*
 * Binds the card screen layout to a CardHeaderView and a FrameLayout as typed, non-null fields.
 * inflate inflates it unattached, adds it to the parent when asked and passes the root to bind.
 * bind looks up cardHeader, then cardPagerContainer, and throws a NullPointerException naming the
 * first one that is missing. The constructor is public and does no checks of its own.
 */
package at.privatra.sdk.ui.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import at.privatra.sdk.ui.R;
import at.privatra.sdk.ui.presentation.views.cardheader.CardHeaderView;

/**
 * Binding of the card screen: the card header above the card pager's container.
 */
public final class BcuiFragmentCardBinding implements ViewBinding {
  @NonNull
  public final LinearLayout rootView;

  @NonNull
  public final CardHeaderView cardHeader;

  @NonNull
  public final FrameLayout cardPagerContainer;

  public BcuiFragmentCardBinding(@NonNull LinearLayout rootView, @NonNull CardHeaderView cardHeader,
      @NonNull FrameLayout cardPagerContainer) {
    this.rootView = rootView;
    this.cardHeader = cardHeader;
    this.cardPagerContainer = cardPagerContainer;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static BcuiFragmentCardBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static BcuiFragmentCardBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attach is false so the card screen view is returned, not the parent.
    View root = inflater.inflate(R.layout.bcui_fragment_card, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static BcuiFragmentCardBinding bind(@NonNull View rootView) {
    int id;
    // id always carries the id last tried, so the break leads to an error about that view.
    missingId: {
      id = R.id.cardHeader;
      CardHeaderView cardHeader = ViewBindings.findChildViewById(rootView, id);
      if (cardHeader == null) {
        break missingId;
      }
      id = R.id.cardPagerContainer;
      FrameLayout cardPagerContainer = ViewBindings.findChildViewById(rootView, id);
      if (cardPagerContainer == null) {
        break missingId;
      }
      // A root of any class but LinearLayout makes this cast throw ClassCastException.
      return new BcuiFragmentCardBinding((LinearLayout) rootView, cardHeader, cardPagerContainer);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

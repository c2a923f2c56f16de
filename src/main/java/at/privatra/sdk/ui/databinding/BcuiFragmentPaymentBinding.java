/*
 * Gives typed access to the views of the bcui_fragment_payment layout. inflate builds the tree
 * under an optional parent and passes its root to bind. bind looks up each of ten required
 * children by id and builds the binding only if every one is found. The fields are final and set
 * once in the constructor. A missing child makes bind throw NullPointerException naming the first
 * missing id, so removing any of these ids from the layout breaks binding at runtime.
 */
package at.privatra.sdk.ui.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import at.privatra.sdk.ui.R;
import at.privatra.sdk.ui.features.payment.BCUiCustomFooterView;
import at.privatra.sdk.ui.features.payment.BCUiCustomHeaderView;
import at.privatra.sdk.ui.presentation.views.cardheader.CardHeaderView;

public final class BcuiFragmentPaymentBinding implements ViewBinding {
  @NonNull
  public final ConstraintLayout rootView;

  @NonNull
  public final BCUiCustomFooterView bcuiCustomFooter;

  @NonNull
  public final BCUiCustomHeaderView bcuiCustomHeader;

  @NonNull
  public final View bcuiWebViewError;

  @NonNull
  public final FrameLayout cardContainer;

  @NonNull
  public final View cardContainerDivider;

  @NonNull
  public final CardHeaderView cardHeader;

  @NonNull
  public final FrameLayout cardHeaderContainer;

  @NonNull
  public final FrameLayout footerContainer;

  @NonNull
  public final FrameLayout fragmentContainer;

  @NonNull
  public final FrameLayout headerContainer;

  /**
   * Refers to the same object as rootView and is taken from the root itself, not looked up among
   * its children.
   */
  @NonNull
  public final ConstraintLayout paymentRootContainer;

  public BcuiFragmentPaymentBinding(@NonNull ConstraintLayout rootView,
      @NonNull BCUiCustomFooterView bcuiCustomFooter, @NonNull BCUiCustomHeaderView bcuiCustomHeader,
      @NonNull View bcuiWebViewError, @NonNull FrameLayout cardContainer,
      @NonNull View cardContainerDivider, @NonNull CardHeaderView cardHeader,
      @NonNull FrameLayout cardHeaderContainer, @NonNull FrameLayout footerContainer, @NonNull FrameLayout fragmentContainer,
      @NonNull FrameLayout headerContainer, @NonNull ConstraintLayout paymentRootContainer) {
    this.rootView = rootView;
    this.bcuiCustomFooter = bcuiCustomFooter;
    this.bcuiCustomHeader = bcuiCustomHeader;
    this.bcuiWebViewError = bcuiWebViewError;
    this.cardContainer = cardContainer;
    this.cardContainerDivider = cardContainerDivider;
    this.cardHeader = cardHeader;
    this.cardHeaderContainer = cardHeaderContainer;
    this.footerContainer = footerContainer;
    this.fragmentContainer = fragmentContainer;
    this.headerContainer = headerContainer;
    this.paymentRootContainer = paymentRootContainer;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static BcuiFragmentPaymentBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent and without attaching, so the root gets no layout parameters from a
    // container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static BcuiFragmentPaymentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // With false, LayoutInflater returns the inflated root itself rather than the parent, so bind
    // always receives the layout root. When attachToParent is true, the root is added to parent
    // here instead, which needs a non-null parent or addView throws NullPointerException.
    View root = inflater.inflate(R.layout.bcui_fragment_payment, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static BcuiFragmentPaymentBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first required view that is missing.
    int id;
    missingId: {
      // The lookups run in a fixed order, which decides which id is reported. If both cardHeader
      // and footerContainer are absent, the message names cardHeader because its check comes
      // first.
      id = R.id.bcuiCustomFooter;
      // findChildViewById searches the root's children and their subtrees, not the root itself,
      // and yields null when no view has the id.
      BCUiCustomFooterView bcuiCustomFooter = ViewBindings.findChildViewById(rootView, id);
      if (bcuiCustomFooter == null) {
        break missingId;
      }

      id = R.id.bcuiCustomHeader;
      BCUiCustomHeaderView bcuiCustomHeader = ViewBindings.findChildViewById(rootView, id);
      if (bcuiCustomHeader == null) {
        break missingId;
      }

      id = R.id.bcuiWebViewError;
      View bcuiWebViewError = ViewBindings.findChildViewById(rootView, id);
      if (bcuiWebViewError == null) {
        break missingId;
      }

      id = R.id.cardContainer;
      FrameLayout cardContainer = ViewBindings.findChildViewById(rootView, id);
      if (cardContainer == null) {
        break missingId;
      }

      id = R.id.cardContainerDivider;
      View cardContainerDivider = ViewBindings.findChildViewById(rootView, id);
      if (cardContainerDivider == null) {
        break missingId;
      }

      id = R.id.cardHeader;
      CardHeaderView cardHeader = ViewBindings.findChildViewById(rootView, id);
      if (cardHeader == null) {
        break missingId;
      }

      id = R.id.cardHeaderContainer;
      FrameLayout cardHeaderContainer = ViewBindings.findChildViewById(rootView, id);
      if (cardHeaderContainer == null) {
        break missingId;
      }

      id = R.id.footerContainer;
      FrameLayout footerContainer = ViewBindings.findChildViewById(rootView, id);
      if (footerContainer == null) {
        break missingId;
      }

      id = R.id.fragmentContainer;
      FrameLayout fragmentContainer = ViewBindings.findChildViewById(rootView, id);
      if (fragmentContainer == null) {
        break missingId;
      }

      id = R.id.headerContainer;
      FrameLayout headerContainer = ViewBindings.findChildViewById(rootView, id);
      if (headerContainer == null) {
        break missingId;
      }

      // The root is reused under a second name. The casts throw ClassCastException if the layout
      // root is not a ConstraintLayout.
      ConstraintLayout paymentRootContainer = (ConstraintLayout) rootView;

      return new BcuiFragmentPaymentBinding((ConstraintLayout) rootView, bcuiCustomFooter,
          bcuiCustomHeader, bcuiWebViewError, cardContainer, cardContainerDivider, cardHeader,
          cardHeaderContainer, footerContainer, fragmentContainer, headerContainer, paymentRootContainer);
    }
    // Reached only through a break, so id still holds the resource id of the first missing view.
    // getResourceName turns it into a name of the form package:id/entry for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

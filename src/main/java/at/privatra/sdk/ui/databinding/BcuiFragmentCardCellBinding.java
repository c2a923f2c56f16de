/*
 * Binds the card cell layout, whose root is a FrameLayout, to nine required child views: five
 * frame containers and the custom barcode, card info, card overlay and payment overlay views.
 * inflate inflates the cell unattached, optionally adds it to the parent and hands the root to
 * bind. bind checks the ids in alphabetical order and throws a NullPointerException naming the
 * first absent one. Fields, constructor parameters and lookups all follow that same order, so a
 * new view has to be added to each of them. The public constructor does no checks of its own.
 */
package at.privatra.sdk.ui.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import at.privatra.sdk.ui.R;
import at.privatra.sdk.ui.features.card.cardinfo.CardInfoView;
import at.privatra.sdk.ui.features.card.cardoverlay.CardOverlayView;
import at.privatra.sdk.ui.features.card.paymentoverlay.PaymentOverlayView;
import at.privatra.sdk.ui.presentation.views.barcode.BarcodeView;

/**
 * Binding of a card cell: the barcode, info, overlay and payment sections and the waiting view.
 */
public final class BcuiFragmentCardCellBinding implements ViewBinding {
  @NonNull
  public final FrameLayout rootView;

  @NonNull
  public final FrameLayout barcodeContainer;

  @NonNull
  public final BarcodeView barcodeViewComponent;

  @NonNull
  public final FrameLayout cardInfoContainer;

  @NonNull
  public final CardInfoView cardInfoViewComponent;

  /**
   * Despite its name this field is a FrameLayout; the CardOverlayView itself is
   * cardOverlayViewComponent.
   */
  @NonNull
  public final FrameLayout cardOverlayView;

  @NonNull
  public final CardOverlayView cardOverlayViewComponent;

  @NonNull
  public final FrameLayout loadingContainerCardCell;

  /**
   * This is the PaymentOverlayView, while paymentOverlayView below is a plain FrameLayout, so the
   * two names cross.
   */
  @NonNull
  public final PaymentOverlayView overlayViewComponent;

  @NonNull
  public final FrameLayout paymentOverlayView;

  /**
   * Each argument is stored as given, and the NonNull annotations are not checked at run time.
   */
  public BcuiFragmentCardCellBinding(@NonNull FrameLayout rootView, @NonNull FrameLayout barcodeContainer, @NonNull BarcodeView barcodeViewComponent, @NonNull FrameLayout cardInfoContainer, @NonNull CardInfoView cardInfoViewComponent, @NonNull FrameLayout cardOverlayView, @NonNull CardOverlayView cardOverlayViewComponent, @NonNull FrameLayout loadingContainerCardCell, @NonNull PaymentOverlayView overlayViewComponent, @NonNull FrameLayout paymentOverlayView) {
    this.rootView = rootView;
    this.barcodeContainer = barcodeContainer;
    this.barcodeViewComponent = barcodeViewComponent;
    this.cardInfoContainer = cardInfoContainer;
    this.cardInfoViewComponent = cardInfoViewComponent;
    this.cardOverlayView = cardOverlayView;
    this.cardOverlayViewComponent = cardOverlayViewComponent;
    this.loadingContainerCardCell = loadingContainerCardCell;
    this.overlayViewComponent = overlayViewComponent;
    this.paymentOverlayView = paymentOverlayView;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static BcuiFragmentCardCellBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static BcuiFragmentCardCellBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attach false returns the cell rather than the parent. A null parent with
    // attachToParent true throws at addView.
    View root = inflater.inflate(R.layout.bcui_fragment_card_cell, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static BcuiFragmentCardCellBinding bind(@NonNull View rootView) {
    int id;
    // Each lookup sets id first, so the break out of this block reports the view that was not
    // found.
    missingId: {
      id = R.id.barcodeContainer;
      FrameLayout barcodeContainer = ViewBindings.findChildViewById(rootView, id);
      if (barcodeContainer == null) {
        break missingId;
      }
      id = R.id.barcodeViewComponent;
      BarcodeView barcodeViewComponent = ViewBindings.findChildViewById(rootView, id);
      if (barcodeViewComponent == null) {
        break missingId;
      }
      id = R.id.cardInfoContainer;
      FrameLayout cardInfoContainer = ViewBindings.findChildViewById(rootView, id);
      if (cardInfoContainer == null) {
        break missingId;
      }
      id = R.id.cardInfoViewComponent;
      CardInfoView cardInfoViewComponent = ViewBindings.findChildViewById(rootView, id);
      if (cardInfoViewComponent == null) {
        break missingId;
      }
      id = R.id.cardOverlayView;
      FrameLayout cardOverlayView = ViewBindings.findChildViewById(rootView, id);
      if (cardOverlayView == null) {
        break missingId;
      }
      id = R.id.cardOverlayViewComponent;
      CardOverlayView cardOverlayViewComponent = ViewBindings.findChildViewById(rootView, id);
      if (cardOverlayViewComponent == null) {
        break missingId;
      }
      // This view is checked like the rest. When several views are absent, the lookup order here,
      // not the layout order, decides which missing id is reported.
      id = R.id.loadingContainerCardCell;
      FrameLayout loadingContainerCardCell = ViewBindings.findChildViewById(rootView, id);
      if (loadingContainerCardCell == null) {
        break missingId;
      }
      id = R.id.overlayViewComponent;
      PaymentOverlayView overlayViewComponent = ViewBindings.findChildViewById(rootView, id);
      if (overlayViewComponent == null) {
        break missingId;
      }
      id = R.id.paymentOverlayView;
      FrameLayout paymentOverlayView = ViewBindings.findChildViewById(rootView, id);
      if (paymentOverlayView == null) {
        break missingId;
      }
      // The root is cast to FrameLayout, so a root of another type throws ClassCastException.
      return new BcuiFragmentCardCellBinding((FrameLayout) rootView, barcodeContainer, barcodeViewComponent, cardInfoContainer, cardInfoViewComponent, cardOverlayView, cardOverlayViewComponent, loadingContainerCardCell, overlayViewComponent, paymentOverlayView);
    }
    // getResourceName turns the missing int id into a package:type/entry name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

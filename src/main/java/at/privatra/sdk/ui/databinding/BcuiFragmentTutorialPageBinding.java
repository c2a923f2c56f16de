/*
 * Binds the bcui_fragment_tutorial_page layout. inflate builds the tree and passes the root to
 * bind. bind finds five required children (a button container, a guideline, an image and two text
 * views) and exposes the root twice, as rootView and tutorialPageRootContainer. A missing child
 * makes bind throw NullPointerException naming the first absent id in lookup order.
 */
package at.privatra.sdk.ui.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Guideline;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import at.privatra.sdk.ui.R;

public final class BcuiFragmentTutorialPageBinding implements ViewBinding {
  @NonNull
  public final ConstraintLayout rootView;

  @NonNull
  public final LinearLayout buttonContainer;

  /**
   * A ConstraintLayout positioning helper that draws nothing, yet bind still requires it to be
   * present.
   */
  @NonNull
  public final Guideline center;

  @NonNull
  public final ImageView image;

  @NonNull
  public final AppCompatTextView message;

  @NonNull
  public final TextView title;

  /**
   * Holds the same object as rootView, obtained by casting the root rather than by lookup.
   */
  @NonNull
  public final ConstraintLayout tutorialPageRootContainer;

  public BcuiFragmentTutorialPageBinding(@NonNull ConstraintLayout rootView,
      @NonNull LinearLayout buttonContainer, @NonNull Guideline center, @NonNull ImageView image,
      @NonNull AppCompatTextView message, @NonNull TextView title,
      @NonNull ConstraintLayout tutorialPageRootContainer) {
    this.rootView = rootView;
    this.buttonContainer = buttonContainer;
    this.center = center;
    this.image = image;
    this.message = message;
    this.title = title;
    this.tutorialPageRootContainer = tutorialPageRootContainer;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static BcuiFragmentTutorialPageBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static BcuiFragmentTutorialPageBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attach is false, so the root itself is returned. When attachToParent is true, the parent
    // must be non-null for addView.
    View root = inflater.inflate(R.layout.bcui_fragment_tutorial_page, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static BcuiFragmentTutorialPageBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first required view that is missing.
    int id;
    missingId: {
      // Lookups run buttonContainer, center, image, message, title. With image and title both
      // missing, the message names image.
      id = R.id.buttonContainer;
      LinearLayout buttonContainer = ViewBindings.findChildViewById(rootView, id);
      if (buttonContainer == null) {
        break missingId;
      }

      id = R.id.center;
      Guideline center = ViewBindings.findChildViewById(rootView, id);
      if (center == null) {
        break missingId;
      }

      id = R.id.image;
      ImageView image = ViewBindings.findChildViewById(rootView, id);
      if (image == null) {
        break missingId;
      }

      id = R.id.message;
      // The lookup result is cast to the declared type on assignment, so a view of another type
      // carrying this id throws ClassCastException here.
      AppCompatTextView message = ViewBindings.findChildViewById(rootView, id);
      if (message == null) {
        break missingId;
      }

      id = R.id.title;
      TextView title = ViewBindings.findChildViewById(rootView, id);
      if (title == null) {
        break missingId;
      }

      // The cast throws ClassCastException if the layout root is not a ConstraintLayout.
      ConstraintLayout tutorialPageRootContainer = (ConstraintLayout) rootView;

      return new BcuiFragmentTutorialPageBinding((ConstraintLayout) rootView, buttonContainer,
          center, image, message, title, tutorialPageRootContainer);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
